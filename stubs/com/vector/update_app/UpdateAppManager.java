// Small replacement for the update library's manager, written for this project: asks the update url
// and shows the news of a newer version in a dialog; it downloads nothing.
package com.vector.update_app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's manager, which can download and install a new version, this one only posts
 * the params. It shows a dialog only when update is "Yes" and version_code exceeds the installed
 * versionCode; for example, 12 shows a dialog over 11, but 11 does not. A null activity, url or
 * HttpManager, a network error, an unreadable answer or a finishing activity shows nothing.
 */
public class UpdateAppManager {

    private final Activity activity;
    private final String updateUrl;
    private final Map<String, String> params;
    private final HttpManager httpManager;

    private UpdateAppManager(Builder builder) {
        activity = builder.activity;
        updateUrl = builder.updateUrl;
        params = builder.params;
        httpManager = builder.httpManager;
    }

    /** Posts params to the update url; the answer {"update":"Yes","version_code":n,...} may open a dialog. */
    public void update() {
        if (activity == null || updateUrl == null || httpManager == null) {
            return;
        }
        httpManager.asyncPost(updateUrl, params, new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                showIfNewer(result);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void showIfNewer(String result) {
        try {
            JSONObject json = new JSONObject(result);
            @SuppressWarnings("deprecation")
            int ownCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (!"Yes".equals(json.optString("update")) || json.optInt("version_code") <= ownCode
                    || activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + json.optString("new_version"))
                    .setMessage(json.optString("update_log"))
                    .setNegativeButton("关闭", null)
                    .show();
        } catch (PackageManager.NameNotFoundException | org.json.JSONException e) {
            // An unreadable answer means no update.
        }
    }

    public static class Builder {
        private Activity activity;
        private String updateUrl;
        private Map<String, String> params = new HashMap<>();
        private HttpManager httpManager;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
