// HttpManager for the update check, written for this project: posts the params as a form through the
// app's OkHttp client and answers on the main thread.
package com.vector.update_app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.norneto.common.util.ApiClient;

/**
 * Entries with a null key or value are left out of the form. Success and failure both reach the
 * callback on the main thread. A non-2xx status, or a response with no body, arrives as onError
 * with "HTTP " and the status code, for example "HTTP 404".
 */
public class OkHttpUpdateManager implements HttpManager {

    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void asyncPost(String url, Map<String, String> params, final Callback callBack) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        ApiClient.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(callBack, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        answer(callBack, r.body().string(), null);
                    } else {
                        answer(callBack, null, "HTTP " + r.code());
                    }
                } catch (IOException e) {
                    answer(callBack, null, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private void answer(final Callback callBack, final String result, final String error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callBack.onResponse(result);
                } else {
                    callBack.onError(error);
                }
            }
        });
    }
}
