/*
 * Main screen: a three-page ViewPager kept in step with a bottom navigation bar, a badge on the
 * last tab, and a polling task that runs once a minute. A broadcast receiver registered in
 * onCreate turns login-code broadcasts into a background login request. It turns badge broadcasts
 * into badge changes that are also saved in AppSettings, which onCreate reads back at the next
 * start. onCreate also requests missing permissions, whose outcome onRequestPermissionsResult
 * handles, and starts an app-update check. onDestroy unregisters the receiver and stops the timer
 * that onCreate started.
 */
package org.norneto.zhuanti;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.vector.update_app.OkHttpUpdateManager;
import com.vector.update_app.UpdateAppManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import q.rorbin.badgeview.QBadgeView;

import org.norneto.common.CommAboutActivity;
import org.norneto.common.broadcast.BroadcastActions;
import org.norneto.common.broadcast.BroadcastHelper;
import org.norneto.common.circle.CircleConfig;
import org.norneto.common.circle.PollingTask;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.SessionInfo;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.AppSettings;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.SessionManager;
import org.norneto.zhuanti.adapter.FragmentListPagerAdapter;
import org.norneto.zhuanti.character.FragmentFactory;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private ActionBar actionBar;
    private MenuItem checkedMenuItem;
    private ViewPager viewPager;

    /**
     * The currently scheduled task. A new one is made on each start, because a cancelled TimerTask
     * cannot be scheduled again.
     */
    private PollingTask updateTask;
	/**
	 * One timer per activity. Once onDestroy cancels it, it accepts no more tasks.
	 */
	private final Timer timer = new Timer();
    /**
     * Polling period: 60 * 1000 = 60,000 ms, one minute between runs.
     */
    private final long intervalMillis = 60 * 1000;
    /**
     * Prevents a second task from being scheduled while one is active.
     */
    private boolean timerStarted = false;

    private QBadgeView badgeView;

    static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Schedules a new PollingTask after delayMillis and then every intervalMillis. A call while
	 * one is already scheduled does nothing.
	 */
	private void startTimer(long delayMillis) {
		if (!timerStarted) {
			updateTask = new PollingTask(this);
			timer.schedule(updateTask, delayMillis, intervalMillis);
            timerStarted = true;
		}
	}

    /**
     * Adds pages in the order 1, 2, 3. That order must match the navigation indices 0, 1, 2 used
     * by navListener and onPageSelected.
     */
    private void setupViewPager(ViewPager viewPager) {
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FragmentFactory.createFragment(1));
        adapter.addFragment(FragmentFactory.createFragment(2));
        adapter.addFragment(FragmentFactory.createFragment(3));
        viewPager.setAdapter(adapter);
    }

	/**
	 * Cancels only the task. The timer itself stays usable, so startTimer could schedule again.
	 */
	private void stopTimer() {
        if (timerStarted) {
			updateTask.cancel();
            timerStarted = false;
		}
	}

    /**
     * Maps the three nav items to pages 0 to 2. Returning true lets the tapped item show as
     * selected, while an unknown id returns false and leaves the selection alone.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_zhuanti:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_dict:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_circle:
                    viewPager.setCurrentItem(2);
                    return true;
            }
            return false;
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            // A login code delivered by broadcast starts the server login. loginWithCode itself
            // ignores a null or empty code.
            if ("CODE_EVENT".equals(action)) {
                String code = intent.getStringExtra("code");
                loginWithCode(code);
            } else if (BroadcastActions.ACTION_SHOW_BADGE.equals(action)) {
                // Shows the badge with number -1 and saves the flag, so onCreate shows it again
                // after a restart. The hide branch below clears the flag the same way.
                badgeView.setBadgeNumber(-1);
                AppSettings.getInstance().setBadgeShown(true);
            } else if (BroadcastActions.ACTION_HIDE_BADGE.equals(action)) {
                badgeView.hide(false);
                AppSettings.getInstance().setBadgeShown(false);
            }
        }
    };

    /**
     * Exchanges a login code for a session on a background thread. A retCode of 0 stores the
     * returned session. For any parsed reply, success or not, the login-state broadcast is sent
     * and the server message is shown. A non-2xx status shows a generic failure toast, while
     * network and parse errors are only logged.
     */
    public void loginWithCode(final String code) {
        if (code == null || code.length() == 0) return;
        new Thread(){
            @Override
            public void run() {
                OkHttpClient httpClient = ApiClient.getHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("app_name", CircleConfig.getInstance().getAppName())
                        .add("code", code).build();

                String url = "https://appserver.example/service/wechat_login";
                final Request request = new Request.Builder().url(url).post(formBody).build();
                Response response = null;
                String responseData = null;
                try {
                    Type type = new TypeToken<JsonResult<SessionInfo>>() {
                    }.getType();
                    response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        responseData = response.body().string();
                        if (responseData == null) {
                            return;
                        }
                        Logger.logInfo(TAG, "url:https://appserver.example/service/wechat_login, response received");
                        final JsonResult<SessionInfo> result = new Gson().fromJson(responseData, type);
                        if (result.retCode == 0) {
                            SessionManager.getInstance().setSession(result.result);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BroadcastHelper.sendLoginStateChangedAction(MainActivity.this);
                                Toast.makeText(MainActivity.this, result.retMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "登录失败，请稍后重试.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "data:" + responseData, e);
                } finally {
                    IoUtils.closeQuietly(response);
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        actionBar = getSupportActionBar();
        // loginWithCode sends the app name set here, so it must be set before any login broadcast
        // is handled.
        CircleConfig.getInstance().setAppName("zhuanti");
        CircleConfig.getInstance().enabled = true;

        // Registers for the three actions the receiver handles. onDestroy unregisters it.
        BroadcastHelper.registerReceiver(this, receiver, "CODE_EVENT", BroadcastActions.ACTION_SHOW_BADGE, BroadcastActions.ACTION_HIDE_BADGE);

        // Collects only the permissions not yet granted, so the request covers just those and is
        // skipped when all are held.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.size() > 0) {
            // Request code 200 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this,
                    permissions.toArray(new String[0]), 200);
        }

        final BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(navListener);

        // 构建右上角消息数图标
        if (navView.getChildCount() > 0) {
            final BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);
            final BottomNavigationItemView lastItemView = (BottomNavigationItemView) menuView.getChildAt(menuView.getChildCount() - 1);
            badgeView = new QBadgeView(this);
            // Places the badge at the item's top end, offset by 40 and 8 with the third argument
            // true, and starts it hidden.
            badgeView.setBadgeGravity(Gravity.END | Gravity.TOP).setGravityOffset(40f, 8f, true).bindTarget(lastItemView).hide(false);
            // The badge is shown when the stored timestamp is still 0 or the last badge broadcast
            // was a show.
            if(AppSettings.getInstance().getTimestamp() == 0 || AppSettings.getInstance().isBadgeShown()) {
                badgeView.setBadgeNumber(-1);
            }
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Unchecks the previous item. Before the first page change there is none, so item
                // 0, which the bar checks by default, is unchecked instead.
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(false);
                } else {
                    navView.getMenu().getItem(0).setChecked(false);
                }
                // The page index is used as the menu index. For example, swiping to page 2 checks
                // the third item and sets the title to its label.
                checkedMenuItem = navView.getMenu().getItem(position);
                checkedMenuItem.setChecked(true);
                if (actionBar != null) {
                    actionBar.setTitle(checkedMenuItem.getTitle());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setupViewPager(viewPager);

        //检查更新
        Map<String, String> params = new HashMap<>();
        params.put("package_name", AppUtils.getAppPackageName());
        params.put("version_code", String.valueOf(AppUtils.getAppVersionCode()));
        params.put("version_name", AppUtils.getAppVersionName());

        // 检查版本更新
        new UpdateAppManager.Builder().setActivity(this)
                .setUpdateUrl("https://appserver.example/app_check").setParams(params)
                .setHttpManager(new OkHttpUpdateManager()).build().update();

		// A delay of 0 runs the first poll at once, then once a minute.
		startTimer(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_common, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastHelper.unregisterReceiver(this, receiver);
        // Stops the polling task and the timer's thread together with the activity.
        stopTimer();
        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key goes to ExitHelper only when the fragment back stack is empty. Otherwise, or
        // when ExitHelper returns false, the default handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && ExitHelper.handleBackPress(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the about item is handled. Other ids return false so the event can go on to other
		// handlers.
		if (item.getItemId() == R.id.action_about) {
			startActivity(new Intent(this, CommAboutActivity.class));
			return true;
		} else {
			return false;
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page timing begun in onResume under the same TAG.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                // Any single denial sets anyDenied. An empty grantResults, which arrives when the
                // request is interrupted, counts as no denial and changes nothing.
                boolean anyDenied = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        anyDenied = true;
                        break;
                    }
                }
                // On denial the user is told why the permissions are needed and sent to this app's
                // system settings page. The activity then finishes, so the app has to be reopened
                // after granting.
                if (anyDenied) {
                    Toast.makeText(this, "权限用于统计用户数和将字体保存成图片，请授权后重新打开应用。", Toast.LENGTH_LONG).show();

                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(settingsIntent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts analytics page timing under TAG, paired with the end call in onPause.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }
}
