/*
 * Shows the Jolt tab: on first creation it puts an AppUpdateDetailsFragment for the Jolt release
 * app ID into a child container, and the inflated layout wires the uninstall button to open Jolt's
 * app settings through IntentLauncher.
 */
package com.nortarix.jps.internal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nortarix.jps.Constants;
import com.nortarix.jps.R;
import com.nortarix.jps.util.IntentLauncher;

public class JoltTabFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the child fragment manager restores the
        // existing child, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.joltUpdateDetailsContainer,
                    AppUpdateDetailsFragment.newInstance(Constants.JOLT_RELEASE_APP_ID));
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_jolt_tab, container, false);
        Button uninstallButton = root.findViewById(R.id.uninstallJoltButton);
        uninstallButton.setOnClickListener(this::uninstallJoltPressed);
        return root;
    }

    public void uninstallJoltPressed(View view) {
        IntentLauncher.launchJoltAppSettings();
    }

}
