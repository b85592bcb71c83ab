/*
 * Collects a nickname and password and posts them as a form to the login endpoint on a background
 * thread. Gson parses the JSON reply into JsonResult<SessionInfo>, which goes to a UI-thread
 * Runnable. On retCode 0 that Runnable stores the session in SessionManager and finishes with
 * RESULT_OK, returning finishAction to the caller. A successful registration started from here
 * with request code 104 ends this screen the same way.
 */
package org.norneto.common.circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.norneto.common.R;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.SessionManager;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.SessionInfo;

/**
 * A login screen that offers login via email/password.
 */
public class CLoginActivity extends AppCompatActivity {
    private static final String TAG = CLoginActivity.class.getSimpleName();

    // UI references.
    Button registerButton;
    EditText nickNameInput;
    EditText passwordInput;

    /**
     * Returned to the caller under "finish_action" on success. It is 2 unless onCreate finds that
     * extra in the launching intent, so the caller chooses the value it gets back.
     */
    private int finishAction = 2;

    /**
     * Builds the UI-thread step for a login reply. A null result (non-2xx status or no body) shows
     * nothing. Any non-null result toasts retMsg, including the -100 exception case, and only
     * retCode 0 stores the session and closes the screen.
     */
    private Runnable makeLoginResultTask(String nickName, final JsonResult<SessionInfo> jsonResult){
        return new Runnable() {
            @Override
            public void run() {
                if (jsonResult != null) {
                    Toast.makeText(CLoginActivity.this, jsonResult.retMsg, Toast.LENGTH_SHORT).show();
                    if (jsonResult.retCode == 0) {
                        Intent intent = new Intent();
                        SessionInfo loginInfo = jsonResult.result;
                        // The session goes into the SessionManager singleton before setResult and
                        // finish, so it is already in place when the caller receives RESULT_OK.
                        SessionManager.getInstance().setSession(loginInfo);
                        intent.putExtra("finish_action", finishAction);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        };
    }

    /**
     * OkHttp's execute() blocks, so each call runs on a new thread. The outcome returns through
     * runOnUiThread because Toast and finish must run on the UI thread. Each tap starts its own
     * thread and request.
     */
    public void login(final String nickName, final String password) {
        new Thread() {
            public void run() {
                OkHttpClient client = ApiClient.getHttpClient();
                String url = "https://api.example/service/login";
                FormBody requestBody = new FormBody.Builder()
                        .add("app_name", "zhuanti")
                        .add("user_id", nickName)
                        .add("password", password)
                        .build();
                Request okRequest = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
                JsonResult<SessionInfo> jsonResult = null;
                String data = null;
                // The TypeToken keeps the full generic type, so Gson fills result as a SessionInfo
                // rather than a generic map.
                Type t = new TypeToken<JsonResult<SessionInfo>>() {}.getType();
                Response response = null;
                try {
                    response = client.newCall(okRequest).execute();
                    // A non-2xx status only logs the code and leaves jsonResult null, so the UI
                    // step shows nothing.
                    if (response.isSuccessful()) {
                        data = response.body().string();
                        if (data != null) {
                            Gson gson = new Gson();
                            jsonResult = gson.fromJson(data, t);
                        }
                    } else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    }
                } catch (Exception e) {
                    // Any exception, whether from the network or malformed JSON, becomes a result
                    // with retCode -100 and the exception message. The user sees a toast, and
                    // because -100 is not 0 the screen stays open.
                    jsonResult = new JsonResult<>();
                    jsonResult.retCode = -100;
                    jsonResult.retMsg = e.getMessage();
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Runs on every path. response is still null here if execute() threw.
                    IoUtils.closeQuietly(response);
                }
                runOnUiThread(makeLoginResultTask(nickName, jsonResult));
            }
        }.start();
    }

    /**
     * Shows a toast prompt when the nickname field is empty.
     */
    public void btnForgetPassword(View view){
        String nickName = nickNameInput.getText().toString();
        if(nickName == null || nickName.length() == 0){
            Toast.makeText(this, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
        }
    }

    public void btnLoginOnClick(View view) {
        String nickName = nickNameInput.getText().toString();
        String password = passwordInput.getText().toString();
        login(nickName, password);
    }

    public void btnRegisterOnClick(View view){
        Intent intent = new Intent(this, DRegisterActivity.class);
        // Request code 104 is the value onActivityResult matches below.
        startActivityForResult(intent, 104);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // DRegisterActivity stores the new session before returning RESULT_OK. This branch then
        // passes finishAction back and closes the login screen, just as a direct login would.
        if(requestCode == 104 && resultCode == RESULT_OK){
            Intent intent = new Intent();
            intent.putExtra("finish_action", finishAction);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_login);

        // Falls back to the current value, 2, when the launching intent has no "finish_action"
        // extra.
        finishAction = getIntent().getIntExtra("finish_action", finishAction);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the login form.
        nickNameInput = (EditText) findViewById(R.id.etNickName);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        registerButton = (Button) findViewById(R.id.btnRegister);
    }

}
