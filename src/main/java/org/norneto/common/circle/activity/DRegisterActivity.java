/*
 * Drives a two-step sign-up: first request a check code for an email address, then submit email,
 * code, both passwords and a nickname. Each request runs on its own background thread with OkHttp,
 * parses the JSON reply with Gson and posts a Runnable to the UI thread. The check-code reply only
 * toasts its message. On retCode 0, the register reply stores the SessionInfo in SessionManager
 * and finishes with RESULT_OK, which CLoginActivity treats as a finished login. A failed request
 * or parse is logged and leaves the result null, so the user sees no message.
 */
package org.norneto.common.circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.norneto.common.R;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.SessionManager;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.SessionInfo;

public class DRegisterActivity extends AppCompatActivity{
    private static final String TAG = DRegisterActivity.class.getSimpleName();
    // UI references.
    EditText emailInput;
    EditText checkcodeInput;
    EditText passwordInput;
    EditText password2Input;
    EditText nickNameInput;

    /**
     * Handles the register reply on the UI thread. A null result shows nothing, any other result
     * toasts retMsg, and retCode 0 also saves the session and returns RESULT_OK.
     */
    private Runnable makeFinishRunnable(final String nickName, final JsonResult<SessionInfo> jsonResult){
        return new Runnable() {
            @Override
            public void run() {
                if (jsonResult != null) {
                    Toast.makeText(DRegisterActivity.this, jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                    if (jsonResult.retCode == 0) {
                        Intent intent = new Intent();
                        SessionInfo loginInfo = jsonResult.result;
                        SessionManager.getInstance().setSession(loginInfo);
                        // The intent carries no extras. CLoginActivity adds its own finish_action
                        // when it passes the result on.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        };
    }

    /**
     * Generic because only retMsg is read, so the same Runnable serves replies with any payload
     * type.
     */
    private <T> Runnable makeToastRunnable(final JsonResult<T> jsonResult){
        return new Runnable() {
            @Override
            public void run() {
                if (jsonResult != null) {
                    Toast.makeText(DRegisterActivity.this, jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Asks the server to send a check code for the given address. The reply is read as
     * JsonResult<String> and only its message is shown.
     */
    public void requestCheckcode(final String email){
        new Thread() {
            public void run() {
                OkHttpClient client = ApiClient.getHttpClient();
                String url = "https://api.example/service/genCheckcode";
                FormBody requestBody = new FormBody.Builder()
                        .add("app_name", "zhuanti")
                        .add("email_address", email)
                        .build();
                Logger.logInfo(TAG, "url:"+url);
                Request okRequest = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
                JsonResult<String> jsonResult = null;
                String data = null;
                // The TypeToken keeps the generic type so Gson reads the payload as a String.
                Type t = new TypeToken<JsonResult<String>>() {}.getType();
                Response response = null;
                try {
                    response = client.newCall(okRequest).execute();
                    // A non-2xx status only logs the code and leaves jsonResult null, so no toast
                    // follows.
                    if (response.isSuccessful()) {
                        data = response.body().string();
                        if (data != null) {
                            Gson gson = new Gson();
                            jsonResult = gson.fromJson(data, t);
                        }
                    } else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Closes the response on every path. response is still null if execute()
                    // threw.
                    IoUtils.closeQuietly(response);
                }
                runOnUiThread(makeToastRunnable(jsonResult));
            }
        }.start();
    }

    /**
     * Sends all five fields exactly as typed, with no local check that the passwords match or that
     * fields are non-empty. The server's retCode and retMsg decide the outcome.
     */
    public void register(final String email, final String checkcode,final String password, final String password2, final String nickName) {
        new Thread() {
            public void run() {
                OkHttpClient client = ApiClient.getHttpClient();
                String url = "https://api.example/service/register";
                FormBody.Builder builder = new FormBody.Builder()
                        .add("app_name", "zhuanti")
                        .add("email_address", email)
                        .add("checkcode", checkcode)
                        .add("password", password)
                        .add("password2", password2)
                        .add("nick_name", nickName);

                FormBody requestBody = builder.build();

                Logger.logInfo(TAG, "url:"+url);
                Request okRequest = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
                JsonResult<SessionInfo> jsonResult = null;
                String data = null;
                Type t = new TypeToken<JsonResult<SessionInfo>>() {}.getType();
                Response response = null;
                try {
                    // Blocking call, which is why this runs off the UI thread.
                    response = client.newCall(okRequest).execute();
                    if (response.isSuccessful()) {
                        data = response.body().string();
                        if (data != null) {
                            Gson gson = new Gson();
                            jsonResult = gson.fromJson(data, t);
                        }
                    } else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(response);
                }
                // The UI-thread step either closes the screen on retCode 0 or leaves the form
                // filled in so the user can retry.
                runOnUiThread(makeFinishRunnable(email, jsonResult));
            }
        }.start();
    }

    /**
     * The email text is sent as-is. An empty field still triggers a request.
     */
    public void btnCheckcodeOnClick(View view){
        String email = emailInput.getText().toString();
        requestCheckcode(email);
    }

    /**
     * Reads the fields in the parameter order that register expects.
     */
    public void btnOkOnClick(View view){
        String email = emailInput.getText().toString();
        String checkcode = checkcodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String password2 = password2Input.getText().toString();
        String nickName = nickNameInput.getText().toString();
        register(email, checkcode, password, password2, nickName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findViewById lookups below must follow setContentView, because they search the
        // layout inflated here.
        setContentView(R.layout.activity_d_register);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the registration form.
        emailInput = (EditText) findViewById(R.id.etEmail);
        checkcodeInput = (EditText) findViewById(R.id.etCheckcode);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        password2Input = (EditText) findViewById(R.id.etPassword2);
        nickNameInput = (EditText) findViewById(R.id.etNickName);
    }

}
