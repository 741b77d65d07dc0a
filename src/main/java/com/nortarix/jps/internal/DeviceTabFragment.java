/*
 * Shows device facts read once when the view is created: the device name, whether the launcher
 * package is device owner, whether its admin receiver is active, the rollout value as a percentage
 * and the account count. It also holds a factory reset button guarded by a switch. Toggling the
 * switch sets whether the button is enabled, and a click wipes the device through the device
 * policy manager, clearing reset protection data too.
 */
package com.nortarix.jps.internal;

import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nortarix.jps.Constants;
import com.nortarix.jps.JpsDeviceAdminReceiver;
import com.nortarix.jps.R;
import com.nortarix.jps.state.AppState;

public class DeviceTabFragment extends Fragment {

    private static final String TAG = "JPS DeviceTabFragment";

    /**
     * The switch handler reaches the button through this field, so it must be set before the
     * switch can be clicked.
     */
    private Button resetButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_tab, container, false);

        FragmentActivity activity = getActivity();
        DevicePolicyManager devicePolicy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Null when the global setting is unset, in which case the text view shows empty text.
        String deviceName = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);

        ((TextView) view.findViewById(R.id.deviceNameAnswer)).setText(deviceName);
        ((TextView) view.findViewById(R.id.isDeviceOwnerAnswer)).setText(Boolean.toString(devicePolicy.isDeviceOwnerApp(Constants.LAUNCHER_APP_ID)));
        ((TextView) view.findViewById(R.id.isRecAdminAnswer)).setText(Boolean.toString(devicePolicy.isAdminActive(JpsDeviceAdminReceiver.getComponentName(activity))));
        ((TextView) view.findViewById(R.id.deviceRolloutValueAnswer)).setText(Integer.toString(AppState.get().getCurrentDeviceRolloutValue()) + "%");
        ((TextView) view.findViewById(R.id.userCountAnswer)).setText(Integer.toString(AccountManager.get(activity).getAccounts().length));

        view.findViewById(R.id.allowResetSwitch).setOnClickListener(this::onEnableResetToggle);

        resetButton = view.findViewById(R.id.factoryResetButton);
        resetButton.setOnClickListener(this::onWipeClick);

        return view;
    }

    public void onWipeClick(View view) {
        Log.e(TAG, "Wiping all data");
        DevicePolicyManager devicePolicy = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Throws a SecurityException when the app lacks the admin wipe policy; the flag also
        // erases factory reset protection data.
        devicePolicy.wipeData(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA);
    }

    public void onEnableResetToggle(View view) {

        // The cast relies on this listener being attached only to the switch; after each click the
        // button's enabled state follows the switch's checked state.
        Switch allowReset = (Switch) view;
        resetButton.setEnabled(allowReset.isChecked());
    }
}
