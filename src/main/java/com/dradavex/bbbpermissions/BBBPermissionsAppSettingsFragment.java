/*
 * Headless fragment that sends the user to this app's system details screen and reports the
 * permission state when they come back. Settings covering the activity pauses this fragment, which
 * sets hasLeft; the next onResume then calls BBBPermissions.HasPermissions with the arguments from
 * newInstance and removes the fragment. onStart only launches settings while hasLeft is false, so
 * a restart after returning does not open it again.
 */
package com.dradavex.bbbpermissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class BBBPermissionsAppSettingsFragment extends Fragment {
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private static final String APP_TAG = "BBBPermissions-N";
    private static boolean DEBUG = false;

    private static void Log_(String msg) {
        if (DEBUG) Log.d(APP_TAG, msg);
    }

    private String permission() {
        return getArguments().getString("permission");
    }
    private int permissionRequestCode() {
        return getArguments().getInt("permissionRequestCode");
    }
    /**
     * False on the onResume that directly follows the first onStart, so nothing is reported before
     * the user has actually left.
     */
    boolean hasLeft = false;

    public static BBBPermissionsAppSettingsFragment newInstance(String permission, int requestCode) {
        BBBPermissionsAppSettingsFragment fragment = new BBBPermissionsAppSettingsFragment();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        args.putInt("permissionRequestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onStart() {
        super.onStart();
        Log_( "fragment openAppSettings onStart");
        if(!hasLeft){
            Log_("Opening App Settings");
            //Open Settings
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI naming this app selects its own details page.
            Uri uri = Uri.fromParts("package", getActivity().getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        Log_( "fragment openAppSettings onPause");
        hasLeft = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        Log_( "fragment openAppSettings onResume");
        if(hasLeft) {
            // Reporting through HasPermissions reuses its never-ask-again logic and the stored
            // request flags.
            BBBPermissions.HasPermissions(permission(), permissionRequestCode());
            Log_("Remove openAppSettings fragement");
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }
}
