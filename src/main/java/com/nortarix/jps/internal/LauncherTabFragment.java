/*
 * Builds the launcher tab, which lists download jobs, toggles whether Jolt auto-launches, launches
 * Jolt, stops the app and wipes its data. onCreate puts an update-details child fragment in place
 * once. onCreateView inflates the layout, fills it from AppState and DownloadService through
 * injectStateData, then wires the buttons. The downloads table is rebuilt from scratch on each
 * refresh, and clearing storage runs injectStateData again so the view shows the emptied state.
 */
package com.nortarix.jps.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nortarix.jps.Constants;
import com.nortarix.jps.R;
import com.nortarix.jps.service.AppStateService;
import com.nortarix.jps.service.DownloadJob;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.state.AppState;
import com.nortarix.jps.util.IntentLauncher;
import com.nortarix.jps.util.JPSChecksum;
import com.nortarix.jps.util.SystemServiceFetcher;

import java.util.Optional;

public class LauncherTabFragment extends Fragment {
    public static final String TAG = "JPS LauncherTabFragment";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation because the child fragment manager restores the existing child;
        // adding it again would give two.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.launcherUpdateDetailsContainer,
                    AppUpdateDetailsFragment.newInstance(Constants.LAUNCHER_APP_ID));
            transaction.commit();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_launcher_tab, container, false);
        // The switch is set before its listener is attached, and that listener reacts to clicks,
        // so the programmatic setChecked does not write back to AppState.
        injectStateData(root);
        configureUserInteractions(root);
        return root;
    }

    private void configureUserInteractions(View root) {
        Button refreshDownloadsButton = root.findViewById(R.id.refreshDownloadsButton);
        refreshDownloadsButton.setOnClickListener(v -> {
            loadDownloadsDetails(root);
        });

        Button cleanUpDownloadsButton = root.findViewById(R.id.cleanUpDownloadsButton);
        // Old downloads are removed before the table is rebuilt, so the refreshed rows reflect the
        // cleanup.
        cleanUpDownloadsButton.setOnClickListener(v -> {
            DownloadService.get().removeOldDownloads();
            loadDownloadsDetails(root);
        });

        Switch actLikeReleaseSwitch = root.findViewById(R.id.actLikeReleaseSwitch);
        actLikeReleaseSwitch.setOnClickListener(this::changeDefaultLaunchBehavior);

        Button launchJoltButton = root.findViewById(R.id.launchJoltButton);
        launchJoltButton.setOnClickListener(v -> {
            launchJoltPressed(getActivity());
        });

        Button forceStopButton = root.findViewById(R.id.forceStopButton);
        forceStopButton.setOnClickListener(this::forceStopPressed);

        Button clearStorageButton = root.findViewById(R.id.clearLauncherCacheButton);
        // Launcher state is cleaned first, then clearCacheAndStorage clears all of AppState and
        // the app's user data.
        clearStorageButton.setOnClickListener(v -> {
            AppState.cleanLauncher();
            clearCacheAndStorage(root);
        });

    }

    private void injectStateData(View root) {
        loadDownloadsDetails(root);
        Switch actLikeReleaseSwitch = root.findViewById(R.id.actLikeReleaseSwitch);
        actLikeReleaseSwitch.setChecked(AppState.get().shouldAutoLaunchJolt());

        // Reset the APK details
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.launcherUpdateDetailsContainer);
        // Detaching and then attaching with commitNow runs both transactions synchronously and
        // makes the child rebuild its view, so it shows the freshly loaded details; the instanceof
        // check skips this when no child is present.
        if (f instanceof AppUpdateDetailsFragment)
        {
            fragmentManager.beginTransaction().detach(f).commitNow();
            fragmentManager.beginTransaction().attach(f).commitNow();
        }
    }



    /**
     * Static and driven only by root, so the button lambdas that capture the view can call it.
     */
    private static void loadDownloadsDetails(View root) {
        TableLayout table = root.findViewById(R.id.downloadsTable);
        TableRow headerRow = root.findViewById(R.id.dlFilesHeaderRow);
        // removeAllViews also drops the header row; it was looked up beforehand so the same view
        // can be added back as the first row.
        table.removeAllViews();
        table.addView(headerRow);

        LayoutInflater layoutInflater = SystemServiceFetcher.getLayoutInflater();
        for (DownloadJob job : DownloadService.get().getAllDownloads()) {
            TableRow row = (TableRow) layoutInflater.inflate(R.layout.downloaded_files_row, null);

            TextView idCol = row.findViewById(R.id.idCol);
            idCol.setText(Integer.toString(job.getId()));

            TextView nameCol = row.findViewById(R.id.nameCol);
            String localUriString = job.getLocalUri();
            String name = "??";
            if (localUriString != null)
            {
                String pathFromURI = Uri.parse(job.getLocalUri()).getPath();
                // Keeps the last path segment: for /files/foo.apk the last '/' is at index 6,
                // giving foo.apk; a path with no '/' gives -1 + 1 = 0 and is kept whole.
                name = pathFromURI.substring(pathFromURI.lastIndexOf('/') + 1);
            }
            nameCol.setText(name);

            TextView hostCol = row.findViewById(R.id.hostCol);
            String host = "??";
            if (job.getRemoteUri() != null)
            {
                host = Uri.parse(job.getRemoteUri()).getHost();
            }
            hostCol.setText(host);

            TextView statusCol = row.findViewById(R.id.statusCol);
            statusCol.setText(job.getStatus().name());

            TextView appIdCol = row.findViewById(R.id.appIdCol);
            appIdCol.setText(job.getAppId());

            TextView versionCol = row.findViewById(R.id.versionCol);
            // Shows name and code together, for example version name 1.2 with code 12 as "1.2
            // (12)".
            versionCol.setText(job.getVersionName() + " (" + job.getVersionCode() + ')');

            TextView onDiskCol = row.findViewById(R.id.onDiskCol);
            onDiskCol.setText(job.isOnDisk() ? "Y" : "N");

            TextView md5Col = row.findViewById(R.id.md5Col);
            md5Col.setText(JPSChecksum.MD5(job));

            table.addView(row);
        }
    }


    /**
     * Registered as the switch's click listener, so view is the switch and isChecked already holds
     * the toggled value that gets stored.
     */
    public void changeDefaultLaunchBehavior(View view) {
        Switch actLikeReleaseSwitch = (Switch) view;
        AppState.get().setAutoLaunchJolt(actLikeReleaseSwitch.isChecked());
    }


    public void launchJoltPressed(Activity activity) {
        IntentLauncher.launchJolt(activity);
    }


    /**
     * Does nothing when the fragment is detached and getActivity returns null; otherwise finishes
     * every activity in the task and ends the process with exit code 0.
     */
    public void forceStopPressed(View view) {
        Optional.ofNullable(getActivity()).ifPresent(activity -> {
            activity.finishAffinity();
            System.exit(0);
        });
    }


    /**
     * AppState is cleared and recalculated before the platform data wipe, then the view is
     * refreshed from that state.
     */
    public void clearCacheAndStorage(View view) {
        AppState.get().clearAll();
        AppStateService.calculateCurrentState();
        ((ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE))
                .clearApplicationUserData();
        injectStateData(view);
    }


}
