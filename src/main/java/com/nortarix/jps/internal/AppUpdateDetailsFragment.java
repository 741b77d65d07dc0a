/*
 * Shows and edits the update state of one managed app, chosen by the app ID argument. onCreateView
 * builds the preset channel buttons, fills every field from the app's persisted state and then
 * wires the controls, which write straight to that state and to the task scheduling service.
 * Channel switches run on a single background thread and then hop back to the UI thread. Redraws
 * work by detaching and reattaching the fragment. A separate install process handles branch and
 * release installs and reports search errors into a hidden text view.
 */
package com.nortarix.jps.internal;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortarix.jps.AppUpdateDetails;
import com.nortarix.jps.AppUpdateProcess;
import com.nortarix.jps.Constants;
import com.nortarix.jps.JoltUpdateDetails;
import com.nortarix.jps.LauncherUpdateDetails;
import com.nortarix.jps.R;
import com.nortarix.jps.UpdateChannel;
import com.nortarix.jps.service.DownloadService;
import com.nortarix.jps.service.TaskSchedulingService;
import com.nortarix.jps.state.AppInfo;
import com.nortarix.jps.state.UpdateableAppState;
import com.nortarix.jps.util.FileSizeFormatter;
import com.nortarix.jps.util.IntentLauncher;
import com.nortarix.jps.util.JPSChecksum;
import com.nortarix.jps.util.TimeFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUpdateDetailsFragment extends Fragment {

    private static final String TAG = "JPS AppUpdateDetailsFragment";

    /**
     * Display order of preset channel names; a name not listed here gets rank 1000 and sorts after
     * these.
     */
    private static final Map<String, Integer> PRESET_KEY_ORDER;
    static {
        Map<String, Integer> localPresetKeyOrder = new HashMap<>();
        localPresetKeyOrder.put("Prod", 1);
        localPresetKeyOrder.put("Stage", 2);
        localPresetKeyOrder.put("Nightly", 3);
        PRESET_KEY_ORDER = Collections.unmodifiableMap(localPresetKeyOrder);
    }

    /**
     * Subtracts the two ranks, e.g. Stage (2) vs Nightly (3) gives -1, so Stage sorts first; two
     * unlisted names give 0. The ranks are small, so the subtraction cannot overflow.
     */
    private static int comparePresets(UpdateChannel first, UpdateChannel second) {
        return PRESET_KEY_ORDER.getOrDefault(first.getName(), 1000)
            - PRESET_KEY_ORDER.getOrDefault(second.getName(), 1000);
    }

    private static final String ARG_APP_ID = "appId";

    /**
     * A single thread, so channel switches run in submission order and never overlap; it is shut
     * down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private AppUpdateDetails appDetails;
    private AppUpdateProcess updateProcess;

    public AppUpdateDetailsFragment() {}

    public static AppUpdateDetailsFragment newInstance(String appId) {
        AppUpdateDetailsFragment fragment = new AppUpdateDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APP_ID, appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            String appId = getArguments().getString(ARG_APP_ID);
            // The launcher ID selects launcher details; both internal IDs and any other ID get the
            // other details type.
            switch (appId) {
                case Constants.LAUNCHER_APP_ID:
                    appDetails = new LauncherUpdateDetails(getActivity().getApplicationContext());
                    break;
                case Constants.JOLT_RELEASE_APP_ID:
                case Constants.JOLT_INTERNAL_APP_ID:
                default:
                    appDetails = new JoltUpdateDetails(getActivity().getApplicationContext());
                    break;
            }

            // The built process redraws this screen whenever it refreshes the current state, and
            // it opens the APK install prompt once a download is ready.
            updateProcess = AppUpdateProcess.startBuilding(appDetails)
                .onCurrentStateRefreshed(this::backgroundRefresh)
                .ignoreRemoteLastModified()
                .onReadyToInstall((uri) -> IntentLauncher.launchApkInstallPrompt(getActivity(), uri))
                .build();
        }
    }

    @Override
    public void onDestroy() {
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_update_details, container, false);

        // Fields are filled before the text watcher is added, so the initial setText of the URL
        // does not write it back into the state.
        createDynamicElements(view, getContext());
        injectStateData(view);
        configureUserInteractions(view);

        return view;
    }

    private void createDynamicElements(View view, Context context) {

        LinearLayout presetList = view.findViewById(R.id.appPresetUpdateUrlsList);
        EditText updateUrl = view.findViewById(R.id.appDetailsUpdateUrlEdit);

        // One button per preset channel, in comparePresets order; each click switches to that
        // channel and later puts its URL into the edit field.
        appDetails.getPresetUpdateChannels().stream()
            .sorted(AppUpdateDetailsFragment::comparePresets)
            .map((preset) -> {
                Button button = new Button(context);
                button.setText(preset.getName());
                button.setOnClickListener((_view) -> onChangeUpdateChannel(preset, updateUrl));
                return button;
            })
            .forEach(presetList::addView);
    }

    private void configureUserInteractions(View view) {

        Button refreshDetails = view.findViewById(R.id.appDetailsRefreshButton);
        refreshDetails.setOnClickListener((_view) -> refresh());

        // All five radios share one handler, which maps the clicked view's ID to an interval.
        Arrays.asList(
                (RadioButton) view.findViewById(R.id.checkEvery7HRadio),
                (RadioButton) view.findViewById(R.id.checkEvery1HRadio),
                (RadioButton) view.findViewById(R.id.checkEvery30MRadio),
                (RadioButton) view.findViewById(R.id.checkEvery10MRadio),
                (RadioButton) view.findViewById(R.id.checkNeverRadio)
            ).forEach((button -> button.setOnClickListener(this::onUpdateIntervalChanged)));

        Button checkForAppUpdates = view.findViewById(R.id.checkForAppUpdatesButton);
        checkForAppUpdates.setOnClickListener((_view) -> {

            // Reset the last update prompt time before an explicit update check
            appDetails.getState().setLastUpdatePromptTime(0L);

            // Run update check now directly
            TaskSchedulingService.get().runUpdateAvailabilityCheckNow(updateProcess);
        });

        EditText updateUrlEdit = view.findViewById(R.id.appDetailsUpdateUrlEdit);
        // Every edit, each keystroke included, is written to the state at once with no save step;
        // the setText from a channel switch also lands here, which is how the preset URL gets
        // persisted.
        updateUrlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Persist the edited update URL directly in the app state
                appDetails.getState().setUpdateUrl(editable.toString());
            }
        });

        TextView nexusInstallError = view.findViewById(R.id.nexusInstallError);
        EditText branchNameEdit = view.findViewById(R.id.branchNameEdit);
        // The never radio, clicked from code below to stop scheduled checks before an install.
        RadioButton interval = view.findViewById(R.id.checkNeverRadio);
        // Shared by both install buttons; the error callback posts its text update to the UI
        // thread before showing the error view.
        NexusInstallProcess nexusProcess = NexusInstallProcess.startBuilding()
            .onReadyToInstall((uri) -> IntentLauncher.launchApkInstallPrompt(getActivity(), uri))
            .onSearchFailed((errorMessage) -> {
                getActivity().runOnUiThread(() -> {
                    nexusInstallError.setText(errorMessage);
                    nexusInstallError.setVisibility(View.VISIBLE);
                });
            })
            .build();

        Button installBranch = view.findViewById(R.id.installBranchButton);
        installBranch.setOnClickListener((_view) -> {

            // Hide any earlier error message
            nexusInstallError.setVisibility(View.GONE);

            // Both install paths point the state at the release app ID before starting.
            appDetails.getState().setAppId(Constants.JOLT_RELEASE_APP_ID);
            // performClick goes through onUpdateIntervalChanged, which cancels checks only if the
            // stored interval was not already NEVER.
            interval.performClick();  // Turns off the app's scheduled update checks
            String branchName = branchNameEdit.getText().toString();
            // The branch name is read on the UI thread and captured by value, so the task never
            // touches the view.
            TaskSchedulingService.get().runSimpleTask(() -> nexusProcess.kickOffForDevBranch(branchName));
        });

        EditText releaseVersionEdit = view.findViewById(R.id.releaseVersionEdit);
        Button installRelease = view.findViewById(R.id.installReleaseButton);
        installRelease.setOnClickListener((_view) -> {

            // Hide any earlier error message
            nexusInstallError.setVisibility(View.GONE);

            appDetails.getState().setAppId(Constants.JOLT_RELEASE_APP_ID);
            interval.performClick();  // Turns off the app's scheduled update checks
            String version = releaseVersionEdit.getText().toString();
            TaskSchedulingService.get().runSimpleTask(() -> nexusProcess.kickOffForRelease(version));
        });
    }

    /**
     * Detaching and reattaching with commitNow recreates the view synchronously, so onCreateView
     * reruns and rereads all state. This must run on the UI thread, so background callers go
     * through backgroundRefresh.
     */
    private void refresh() {
        getParentFragmentManager().beginTransaction()
            .detach(this)
            .commitNow();
        getParentFragmentManager().beginTransaction()
            .attach(this)
            .commitNow();
    }

    private void injectStateData(View view) {

        UpdateableAppState state = appDetails.getState();
        AppInfo appInfo = state.getInstalledAppInfo();

        ((TextView) view.findViewById(R.id.appIdToLaunchText)).setText(state.getAppId());
        ((TextView) view.findViewById(R.id.appDetailsVersionText)).setText(appInfo.isInstalled() ? appInfo.getVersionName() : getString(R.string.not_installed));
        ((TextView) view.findViewById(R.id.appDetailsInstalledOnText)).setText(appInfo.getLastInstalledAt());
        ((TextView) view.findViewById(R.id.appDetailsInstalledMD5)).setText(appInfo.getMD5());

        ((TextView) view.findViewById(R.id.appDetailsUpdateIntervalText)).setText(TimeFormatter.toRecurringTiming(state.getUpdateCheckInterval(), Constants.UPDATE_CHECK_INITIAL_DELAY));
        // Only the five known intervals check a radio; any other stored value leaves all five
        // unchecked while the text above still shows it.
        RadioButton checkedRadio = null;
        if (state.getUpdateCheckInterval() == Constants.SEVEN_HOUR_DURATION_MILLIS) {
            checkedRadio = view.findViewById(R.id.checkEvery7HRadio);

        } else if (state.getUpdateCheckInterval() == Constants.ONE_HOUR_DURATION_MILLIS) {
            checkedRadio = view.findViewById(R.id.checkEvery1HRadio);

        } else if (state.getUpdateCheckInterval() == Constants.THIRTY_MINUTES_DURATION_MILLIS) {
            checkedRadio = view.findViewById(R.id.checkEvery30MRadio);

        } else if (state.getUpdateCheckInterval() == Constants.TEN_MINUTES_DURATION_MILLIS) {
            checkedRadio = view.findViewById(R.id.checkEvery10MRadio);

        } else if (state.getUpdateCheckInterval() == Constants.NEVER) {
            checkedRadio = view.findViewById(R.id.checkNeverRadio);
        }

        if (checkedRadio != null) {
            checkedRadio.setChecked(true);
        }

        TextView lastUpdateCheckText = view.findViewById(R.id.appDetailsLastUpdateCheckText);
        // A time of 0 means no check has happened yet, so the never string is shown.
        if (state.getLastUpdateCheckTime() == 0) {
            lastUpdateCheckText.setText(R.string.never);
        } else
            lastUpdateCheckText.setText(TimeFormatter.toIsoTimestampInDeviceTimeZone(state.getLastUpdateCheckTime()));

        ((EditText) view.findViewById(R.id.appDetailsUpdateUrlEdit)).setText(state.getUpdateUrl());
        ((TextView) view.findViewById(R.id.appDetailsUpdateAvailableText)).setText(state.getUpdateAvailableToDownload() ? "Yes" : "No");
        ((TextView) view.findViewById(R.id.appDetailsUpdateSizeText)).setText(FileSizeFormatter.toHumanReadableSize(state.getUpdateSize()));

        TextView lastUpdateText = view.findViewById(R.id.appDetailsUpdateLastModifiedText);
        // As above, 0 means no last-modified time has been recorded.
        if (state.getUpdateLastModified() == 0) {
            lastUpdateText.setText(R.string.never);
        } else
            lastUpdateText.setText(TimeFormatter.toIsoTimestampInDeviceTimeZone(state.getUpdateLastModified()));

        ((TextView) view.findViewById(R.id.appDetailsUpdateVersionText)).setText(state.getUpdateVersion());
        ((TextView) view.findViewById(R.id.appDetailsUpdateETAG)).setText(state.getMD5());
        ((TextView) view.findViewById(R.id.appDetailsUpdateDownloadedText)).setText(state.getUpdateAvailableToInstall() ? "Yes" : "No");
        ((TextView) view.findViewById(R.id.appDetailsDownloadedSizeText)).setText(FileSizeFormatter.toHumanReadableSize(state.getDownloadSize()));
        ((TextView) view.findViewById(R.id.appDetailsDownloadedVersionText)).setText(state.getDownloadVersionName());
        ((TextView) view.findViewById(R.id.appDetailsDownloadIdText)).setText(Long.toString(state.getDownloadId()));
        ((TextView) view.findViewById(R.id.appDetailsDownloadPathText)).setText(state.getDownloadPath());
        ((TextView) view.findViewById(R.id.appDetailsDownloadUriText)).setText(state.getDownloadUri());
        ((TextView) view.findViewById(R.id.appDetailsDownloadMD5)).setText(JPSChecksum.MD5(state.getDownloadPath()));

        // The branch and release install section is hidden on the launcher's own screen.
        if (Constants.LAUNCHER_APP_ID.equals(appDetails.getAppId())) {
            view.findViewById(R.id.nexusInstallsSection).setVisibility(View.GONE);
        }
    }

    /**
     * Posts refresh to the UI thread, because the fragment transactions it commits must run there.
     */
    private void backgroundRefresh() {
        getActivity().runOnUiThread(this::refresh);
    }

    /**
     * Maps the clicked radio ID to an interval, and any view not matched falls to NEVER. Nothing
     * happens when the target equals the stored value, so clicking the radio that is already
     * checked neither cancels nor reschedules.
     */
    public void onUpdateIntervalChanged(View view) {

        long targetIntervalMillis;
        long currentInterval = appDetails.getState().getUpdateCheckInterval();

        if (view.getId() == R.id.checkEvery7HRadio) {
            targetIntervalMillis = Constants.SEVEN_HOUR_DURATION_MILLIS;

        } else if (view.getId() == R.id.checkEvery1HRadio) {
            targetIntervalMillis = Constants.ONE_HOUR_DURATION_MILLIS;

        } else if (view.getId() == R.id.checkEvery30MRadio) {
            targetIntervalMillis = Constants.THIRTY_MINUTES_DURATION_MILLIS;

        } else if (view.getId() == R.id.checkEvery10MRadio) {
            targetIntervalMillis = Constants.TEN_MINUTES_DURATION_MILLIS;

        } else {
            targetIntervalMillis = Constants.NEVER;
        }

        if (targetIntervalMillis != currentInterval) {

            // It says "interval" but it also represents when to stop checking for updates (when it is 0)
            appDetails.getState().setUpdateCheckInterval(targetIntervalMillis);

            // NEVER cancels the app's checks; any other value reschedules them with the fixed
            // initial delay and the new period.
            if (targetIntervalMillis == Constants.NEVER) {
                Log.i(TAG, "Turning off update checks for app " + appDetails.getAppId());
                TaskSchedulingService.get().cancelUpdateAvailabilityChecksForApp(appDetails.getAppId());

            } else {
                Log.i(TAG, "Rescheduling update checks for app " + appDetails.getAppId() + " to be: "
                    + TimeFormatter.toRecurringTiming(targetIntervalMillis, Constants.UPDATE_CHECK_INITIAL_DELAY));
                TaskSchedulingService.get().modifyUpdateAvailabilityCheckTiming(
                    appDetails.getAppId(),
                    Constants.UPDATE_CHECK_INITIAL_DELAY,
                    targetIntervalMillis
                );
            }
        }
    }

    /**
     * The background steps finish before the UI part runs. The URL field is set only after the
     * state is cleared, so the text watcher then writes the preset URL into the fresh state rather
     * than having clear() wipe it.
     */
    private void onChangeUpdateChannel(UpdateChannel preset, EditText updateUrl) {

        // Switches to the preset: cancels the old update checks, removes any previous download and resets the state
        backgroundExecutor.submit(() -> {

            // Read before the state is reset below, so the checks of the app being switched away
            // from can be cancelled.
            final String oldAppId = appDetails.getAppId();
            final String newAppId = preset.getAppId();
            UpdateableAppState state = appDetails.getState();

            TaskSchedulingService.get().cancelUpdateAvailabilityChecksForApp(oldAppId);

            long oldDownloadId = state.getDownloadId();
            // NO_DOWNLOAD marks that no download is recorded, so there is nothing to remove.
            if (oldDownloadId != Constants.NO_DOWNLOAD) {
                DownloadService.get().removeDownload(oldDownloadId);
            }

            // Clear the old state persisted from another update preset
            state.clear();
            state.setAppId(newAppId);

            if (preset.isContinuousUpdateChecks()) {

                // A new process without the state-refresh callback, so scheduled checks for the
                // new channel do not redraw this screen.
                AppUpdateProcess updateProcess = AppUpdateProcess.startBuilding(appDetails)
                    .onReadyToInstall((uri) -> IntentLauncher.launchApkInstallPrompt(getActivity(), uri))
                    .build();

                TaskSchedulingService.get().scheduleUpdateAvailabilityCheck(appDetails.getAppId(), updateProcess);
            }

            // The view updates and the redraw go back to the UI thread.
            getActivity().runOnUiThread(() -> {
                updateUrl.setText(preset.getUrl());
                refresh();
            });
        });
    }
}
