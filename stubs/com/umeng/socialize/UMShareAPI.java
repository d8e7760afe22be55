// Stand-in for Umeng's social SDK, which is not served. Login and share ask the platform's app itself
// (startActivityForResult); its reply, handed on by the activity's onActivityResult, answers the listener.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.umeng.socialize.bean.SHARE_MEDIA;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final int REQUEST_AUTH = 0x7501;
    private static final int REQUEST_SHARE = 0x7502;
    private static final int ACTION_GET_INFO = 2;
    private static final int ACTION_DELETE = 1;
    private static UMShareAPI instance;

    private SHARE_MEDIA pending;
    private UMAuthListener authListener;
    private UMShareListener shareListener;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    /**
     * Does nothing in this stub, whereas Umeng's setShareConfig applies the given settings to
     * later logins.
     */
    public void setShareConfig(UMShareConfig config) {
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSupport(Activity activity, SHARE_MEDIA platform) {
        return isInstall(activity, platform);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_MAIN).setPackage(platform.packageName), REQUEST_AUTH);
            release();
            pending = platform;
            authListener = listener;
        } catch (ActivityNotFoundException e) {
            listener.onError(platform, ACTION_GET_INFO, e);
        }
    }

    /**
     * Reports success at once with an empty map and clears nothing, unlike Umeng's deleteOauth,
     * which removes the platform's stored authorization.
     */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
    }

    public void share(Activity activity, SHARE_MEDIA platform, String title, String text, String url, UMShareListener listener) {
        listener.onStart(platform);
        Intent send = new Intent(Intent.ACTION_SEND).setPackage(platform.packageName).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        try {
            if (!isInstall(activity, platform)) throw new ActivityNotFoundException(platform.packageName + " is not installed");
            activity.startActivityForResult(send, REQUEST_SHARE);
            release();
            pending = platform;
            shareListener = listener;
        } catch (ActivityNotFoundException e) {
            listener.onError(platform, e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SHARE_MEDIA platform = pending;
        if (requestCode == REQUEST_AUTH && authListener != null) {
            UMAuthListener listener = authListener;
            release();
            if (resultCode == Activity.RESULT_OK) {
                Map<String, String> map = new HashMap<>();
                Bundle extras = data == null ? null : data.getExtras();
                if (extras != null) for (String key : extras.keySet()) map.put(key, String.valueOf(extras.get(key)));
                listener.onComplete(platform, ACTION_GET_INFO, map);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                listener.onCancel(platform, ACTION_GET_INFO);
            } else {
                listener.onError(platform, ACTION_GET_INFO, new Exception("result code " + resultCode));
            }
        } else if (requestCode == REQUEST_SHARE && shareListener != null) {
            UMShareListener listener = shareListener;
            release();
            if (resultCode == Activity.RESULT_OK) listener.onResult(platform);
            else if (resultCode == Activity.RESULT_CANCELED) listener.onCancel(platform);
            else listener.onError(platform, new Exception("result code " + resultCode));
        }
    }

    /** The stand-in keeps nothing that must outlive the activity. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Forgets the request under way, and with it the listener that holds the activity. */
    public void release() {
        pending = null;
        authListener = null;
        shareListener = null;
    }
}
