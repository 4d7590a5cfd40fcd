/*
 * Headless fragment that performs one runtime permission request for BBBPermissions. newInstance
 * stores the short permission name and request code in its arguments; onStart translates the name
 * through BBBPermissions.permissionsMap, so BBBPermissions.init must have run, and asks the
 * system. The answer arrives in onRequestPermissionsResult, which forwards it to
 * BBBPermissions.RequestResult and then removes the fragment.
 */
package com.dradavex.bbbpermissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class BBBPermissionsFragment extends Fragment {
    private static final String APP_TAG = "BBBPermissions-N";
    private static boolean DEBUG = false;
    private Context context;
    private FragmentManager fragmentManager;

    private static void Log_(String msg) {
        if (DEBUG) Log.d(APP_TAG, msg);
    }

    private String permission() {
        return getArguments().getString("permission");
    }
    private int permissionRequestCode() {
        return getArguments().getInt("permissionRequestCode");
    }

    public static BBBPermissionsFragment newInstance(String permission, int requestCode) {
        BBBPermissionsFragment fragment = new BBBPermissionsFragment();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        args.putInt("permissionRequestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Exactly one permission per request; a name missing from the map puts null here.
        String[] permissions = new String[]{BBBPermissions.permissionsMap.get(permission())};
        Log_( "fragment RequestPermissions onStart "+permissions[0]);
        requestPermissions(permissions, permissionRequestCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log_( "onRequestPermissionsResult");
        // Results for other codes are ignored and leave the fragment attached.
        if (requestCode == permissionRequestCode()) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted
                Log_("Persmission Granted");
                BBBPermissions.RequestResult(requestCode,true, false);
            } else {
                // Permission has been denied
                Log_("Permission Denied");
                // After a denial, false here is reported by RequestResult as never ask again.
                boolean showRationale = shouldShowRequestPermissionRationale(BBBPermissions.permissionsMap.get(permission()));
                Log_("showRationale: "+showRationale);
                BBBPermissions.RequestResult(requestCode,false, showRationale);
            }
            Log_("Remove RequestPermissions fragement");
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }
}
