/*
 * Runs on a Timer's thread. It posts the app name and the time of the last list load, then parses
 * the JSON answer. Only when the answer has code 0 and a true result does it send the local
 * broadcast that shows the badge; every failure is only logged.
 */
package org.norneto.common.circle;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.norneto.common.broadcast.BroadcastActions;
import org.norneto.common.broadcast.BroadcastHelper;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.AppSettings;
import org.norneto.common.util.Logger;
import org.norneto.common.util.ParamUtils;

/**
 * Asks the server whether posts newer than the circle list's last load exist, and when they do
 * broadcasts ACTION_SHOW_BADGE.
 */
public class PollingTask extends TimerTask {

    private static final String TAG = PollingTask.class.getSimpleName();

    private final Context context;

    public PollingTask(Context context) {
        // Keeps the application context, so a task that may run for as long as the app holds no
        // screen.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        FormBody form = new FormBody.Builder()
                .add("app_name", ParamUtils.safeString(CircleConfig.getInstance().getAppName()))
                .add("timestamp", String.valueOf(AppSettings.getInstance().getTimestamp())).build();
        Request request = new Request.Builder().url("https://circle.example/service/circle_has_new").post(form).build();
        // A blocking execute is acceptable here because a Timer runs its tasks off the main
        // thread. Try-with-resources closes the response on every path.
        try (Response response = ApiClient.getHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                JsonResult<Boolean> result = new Gson().fromJson(response.body().string(),
                        new TypeToken<JsonResult<Boolean>>() {}.getType());
                if (result.retCode == 0 && Boolean.TRUE.equals(result.result)) {
                    BroadcastHelper.sendBroadcast(context, BroadcastActions.ACTION_SHOW_BADGE);
                }
            }
        } catch (Exception e) {
            // Everything is caught because an exception that left run would end the Timer's thread
            // and stop every later poll.
            Logger.logInfoWithThrowable(TAG, "polling failed", e);
        }
    }
}
