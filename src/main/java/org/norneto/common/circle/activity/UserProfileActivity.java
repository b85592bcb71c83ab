/*
 * Shows one user's profile, named by the user_id extra that start puts in. onCreate finds the
 * views and reads the id, then calls loadProfile. Its background thread posts the session id and
 * the user id to the profile service, parses the JSON answer and hands it to the main thread to
 * fill the views. A non-zero code shows the server's message in a toast, and a missing profile
 * shows a fixed message. Network and parse failures are only logged, leaving the views empty.
 */
package org.norneto.common.circle.activity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Type;

import org.norneto.common.R;
import org.norneto.common.circle.CircleConfig;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.WechatUserInfo;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.SessionManager;

public class UserProfileActivity extends AppCompatActivity{

    private static final String TAG = UserProfileActivity.class.getSimpleName();

    private android.support.v7.app.ActionBar actionBar;
    private ImageView avatarView;
    private TextView nickNameView;
    private ImageView sexView;
    private TextView countryView;
    private TextView areaView;
    private String userId;

    public static void start(Activity from,String userId){
        Intent intent = new Intent(from,UserProfileActivity.class);
        intent.putExtra("user_id",userId);
        from.startActivity(intent);
    }

    //加载Profile
    public void loadProfile(){
        // Uses a plain thread because execute blocks, and Android forbids network calls on the
        // main thread.
        new Thread(){
            @Override
            public void run() {
                String data = null;
                OkHttpClient client = ApiClient.getHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("user_id",userId)
                        .build();
                Logger.logInfo(TAG, "url:"+ "https://circle.example/service/wechat_profile");
                Request req = new Request.Builder()
                        .url("https://circle.example/service/wechat_profile")
                        .post(formBody)
                        .build();
                Response resp = null;
                try {
                    // The TypeToken keeps the generic type that a class literal would lose, so
                    // Gson builds a WechatUserInfo inside the result.
                    Type type = new TypeToken<JsonResult<WechatUserInfo>>(){}.getType();
                    resp = client.newCall(req).execute();
                    if(resp.isSuccessful()){
                        data = resp.body().string();
                        if(data!=null){
                            final JsonResult<WechatUserInfo> jsonResult = new Gson().fromJson(data,type);
                            // Views may be touched only on the main thread, so all work with the
                            // parsed answer moves there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = false;
                                    String errorInfo = "";
                                    if (jsonResult.retCode == 0) {
                                        WechatUserInfo userInfo = jsonResult.result;
                                        if (userInfo != null) {
                                            nickNameView.setText(userInfo.getNickName());
                                            if(userInfo.getCountry() != null){
                                                countryView.setText(userInfo.getCountry());
                                            }
                                            // Each present part is followed by a space. Province A
                                            // with city B gives "A B ", city B alone gives "B ",
                                            // and neither leaves the label empty.
                                            String area = "";
                                            if(userInfo.getProvince() != null){
                                                area = userInfo.getProvince() + " ";
                                            }
                                            if(userInfo.getCity() != null){
                                                area += userInfo.getCity() + " ";
                                            }
                                            areaView.setText(area);

                                            if (userInfo.getLocalImageUrl() != null) {
                                                // The version goes into the query, so a new version
                                                // gives a new URL and the new picture is loaded
                                                // rather than a cached copy of the old one.
                                                String imageUrl = "http://circle.example/service" + userInfo.getLocalImageUrl() + "?v=" + userInfo.getLocalImageVersion();
                                                Logger.logInfo(TAG, "userInfo.getLocalImageUrl():" + imageUrl);
                                                Picasso.with(UserProfileActivity.this)
                                                        .load(imageUrl)
                                                        .resize(CircleConfig.AVATAR_SIZE, CircleConfig.AVATAR_SIZE)
                                                        .centerCrop()
                                                        .into(avatarView);
                                            }
                                            // Any sex value other than 1 or 2 leaves the image as
                                            // the layout sets it.
                                            if (userInfo.getSex() == 1) { // 男
                                                sexView.setImageDrawable(getResources().getDrawable(R.drawable.male));
                                            } else if (userInfo.getSex() == 2) {// 女
                                                sexView.setImageDrawable(getResources().getDrawable(R.drawable.female));
                                            }
                                            success = true;
                                        } else {
                                            errorInfo = "获取用户资料失败";
                                        }
                                    } else {
                                        errorInfo = jsonResult.retMsg;
                                    }
                                    // Only failures raise a toast; a profile that was filled in
                                    // shows none.
                                    if (!success) {
                                        Toast.makeText(UserProfileActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }else{
                        // A non-success status is only logged, and the screen keeps its empty
                        // views.
                        Log.e(TAG,"url:https://circle.example/service/wechat_profile, server response http code:" + resp.code());
                    }
                }catch (IOException e){
                    Log.e(TAG,e.getMessage(), e);
                }catch (Exception e){
                    Log.e(TAG,"data:" + data, e);
                }finally {
                    // Runs on every path, so the response is closed whether or not its body was
                    // read.
                    IoUtils.closeQuietly(resp);
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Read before loadProfile, because its thread posts this id.
        userId = getIntent().getStringExtra("user_id");
        avatarView = (ImageView)findViewById(R.id.ivLogo);
        nickNameView = (TextView)findViewById(R.id.tvNickName);
        sexView = (ImageView)findViewById(R.id.ivSex);
        countryView = (TextView)findViewById(R.id.tvCountry);
        areaView = (TextView)findViewById(R.id.tvArea);
        // Called last, because the answer's callback writes to every view found above.
        loadProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The action bar's up arrow only closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            ret = true;
        }else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
