package org.norneto.common.circle.activity;

import a.ab;
import a.p;
import a.w;
import a.z;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c_2;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.f.a.t;

import java.io.IOException;
import java.lang.reflect.Type;

import org.norneto.common.R;
import org.norneto.common.circle.CircleConfig;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.WechatUserInfo;
import org.norneto.common.util.AppLog;
import org.norneto.common.util.CloseUtils;
import org.norneto.common.util.HttpClientHolder;
import org.norneto.common.util.SessionManager;

public class ProfileActivity extends c_2{

    private static final String TAG = ProfileActivity.class.getSimpleName();

    private android.support.v7.app.a_2 actionBar;
    private ImageView avatarView;
    private TextView nickNameView;
    private ImageView sexView;
    private TextView countryView;
    private TextView areaView;
    private String userId;

    public static void start2(Activity from,String userId){
        Intent intent = new Intent(from,ProfileActivity.class);
        intent.putExtra("user_id",userId);
        from.startActivity(intent);
    }

    //加载Profile
    public void loadProfile(){
        new Thread(){
            @Override
            public void run() {
                String data = null;
                w call = HttpClientHolder.getClient();
                p _body = new p.a_2()
                        .a("session_id", SessionManager.getInstance().getSessionId())
                        .a("user_id",userId)
                        .a();
                AppLog.debug(TAG, "url:"+ "http://circle.example/service/wechat_profile");
                z req = new z.a_2()
                        .a("http://circle.example/service/wechat_profile")
                        .a(_body)
                        .b();
                ab resp = null;
                try {
                    Type type = new com.c.a.c.a_2<JsonResult<WechatUserInfo>>(){}.b();
                    resp = call.a(req).a();
                    if(resp.c()){
                        data = resp.f().f();
                        if(data!=null){
                            final JsonResult<WechatUserInfo> jsonResult = new com.c.a.e().a(data,type);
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
                                            String area = "";
                                            if(userInfo.getProvince() != null){
                                                area = userInfo.getProvince() + " ";
                                            }
                                            if(userInfo.getCity() != null){
                                                area += userInfo.getCity() + " ";
                                            }
                                            areaView.setText(area);

                                            if (userInfo.getLocalImageUrl() != null) {
                                                String isUrl = "http://circle.example/service" + userInfo.getLocalImageUrl() + "?v=" + userInfo.getLocalImageVersion();
                                                AppLog.debug(TAG, "userInfo.getLocalImageUrl():" + isUrl);
                                                t.a(ProfileActivity.this)
                                                        .a(isUrl)
                                                        .a(CircleConfig.AVATAR_SIZE, CircleConfig.AVATAR_SIZE)
                                                        .b()
                                                        .a(avatarView);
                                            }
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
                                    if (!success) {
                                        Toast.makeText(ProfileActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }else{
                        Log.e(TAG,"url:http://circle.example/service/wechat_profile, server response http code:" + resp.b());
                    }
                }catch (IOException e){
                    Log.e(TAG,e.getMessage(), e);
                }catch (Exception e){
                    Log.e(TAG,"data:" + data, e);
                }finally {
                    CloseUtils.closeQuietly(resp);
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        actionBar = g_();
        if(actionBar != null){
            actionBar.a(true);
        }
        userId = getIntent().getStringExtra("user_id");
        avatarView = (ImageView)findViewById(R.id.ivLogo);
        nickNameView = (TextView)findViewById(R.id.tvNickName);
        sexView = (ImageView)findViewById(R.id.ivSex);
        countryView = (TextView)findViewById(R.id.tvCountry);
        areaView = (TextView)findViewById(R.id.tvArea);
        loadProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if(item.getItemId() == android.R.id.home){
            finish();
            ret = true;
        }else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
