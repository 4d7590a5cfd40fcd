/*
 * Bridges a Unity game to Android runtime permissions and reports each result back to Unity
 * through UnitySendMessage as "requestCode:RESULT". init must run first: it stores the Unity
 * receiver object and method names, the activity used for every check, the preferences file and
 * the map from short names to manifest permissions. HasPermissions answers at once;
 * RequestPermissions and openAppSettings attach headless fragments, which later call back into
 * RequestResult or HasPermissions. All state is static, so the fragments share it with this class.
 */
package com.dradavex.bbbpermissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class BBBPermissions {
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private static final String APP_TAG = "BBBPermissions-N";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String PERMISSION_NEVER_ASK_AGAIN = "PERMISSION_NEVER_ASK_AGAIN";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    /**
     * Keys are the short names Unity passes as permission; only the two entries put in init exist,
     * and any other name looks up null.
     */
    public static Map<String,String> permissionsMap;
    private static String callbackActivityName_;
    private static String callbackMethodName_;
    /**
     * Cast to Activity in every check and request, so init must receive an Activity.
     */
    private static Context context_;
    /**
     * Holds one boolean per request code, keyed by the code as text, set once a request with that
     * code has returned a result.
     */
    private static SharedPreferences mSharedPrefs;
    private static boolean DEBUG = false;

    private static void Log_(String msg) {
        if (DEBUG) Log.d(APP_TAG, msg);
    }

    public static void init(String callbackActivityName, String callbackMethodName, Context context){
        callbackActivityName_ = callbackActivityName;
        Log_("init Callback Activity Name:" + callbackActivityName_);
        callbackMethodName_= callbackMethodName;
        Log_("init Callback Method Name:" + callbackMethodName_);
        context_ = context;
        mSharedPrefs = UnityPlayer.currentActivity.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
        //if you like to add Android Permsissions
        permissionsMap = new HashMap<String, String>();
        permissionsMap.put("GET_ACCOUNTS", Manifest.permission.GET_ACCOUNTS);
        permissionsMap.put("WRITE_EXTERNAL_STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void HasPermissions(String permission, int requestCode){
        Log_( "HasPermissions");
        String result = PERMISSION_GRANTED;
        // Below API 23 permissions are granted at install time, so the result stays
        // PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (((Activity) context_).checkSelfPermission(permissionsMap.get(permission)) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is also false before the first request, so
                // the stored flag separates never asked from permanently denied: with code 5 and
                // no flag the result is PERMISSION_DENIED, while with the flag set and no
                // rationale it is PERMISSION_NEVER_ASK_AGAIN.
                if(mSharedPrefs.getBoolean(requestCode +"", false) && !((Activity) context_).shouldShowRequestPermissionRationale(permissionsMap.get(permission))){
                    result = PERMISSION_NEVER_ASK_AGAIN;
                } else {
                    result = PERMISSION_DENIED;
                }
            }
        }
        Log_( "HasPermissions Result:" + permission +" : " +result);
        sendResponse(requestCode,result);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void RequestPermissions(String permission, int requestCode){
        BBBPermissionsFragment fragment = BBBPermissionsFragment.newInstance(permission,requestCode);
        FragmentManager fragmentManager = ((Activity) context_).getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Container id 0 adds the fragment without a view; its onStart issues the request.
        ft.add(0, fragment);
        ft.commit();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void openAppSettings(String permission, int requestCode){
        BBBPermissionsAppSettingsFragment fragment = BBBPermissionsAppSettingsFragment.newInstance(permission,requestCode);
        FragmentManager fragmentManager = ((Activity) context_).getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(0, fragment);
        ft.commit();
    }

    public static void RequestResult(int requestCode, boolean hasPermission, boolean showRationale){
        SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
        // Marking the code as asked before replying lets later HasPermissions calls report never
        // ask again.
        prefsEditor.putBoolean(requestCode +"",true);
        prefsEditor.commit();
        Log_("RequestResult: "+hasPermission +"  NeverAskAgain:"+(showRationale==false));
        if(hasPermission){
            sendResponse(requestCode,PERMISSION_GRANTED);
        } else {
            if(showRationale == false){
                sendResponse(requestCode,PERMISSION_NEVER_ASK_AGAIN);
            } else {
                sendResponse(requestCode,PERMISSION_DENIED);
            }
        }
    }
    private static void sendResponse(int requestCode, String result) {
        // For code 5 after a plain denial the payload reads "5:PERMISSION_DENIED".
        UnityPlayer.UnitySendMessage(callbackActivityName_, callbackMethodName_, requestCode+":"+result);
    }
}
