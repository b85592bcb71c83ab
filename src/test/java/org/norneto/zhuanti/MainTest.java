/*
 * Runs the main screen under Robolectric against a local CircleServer and checks navigation, Back
 * handling, a denied permission, the update offer, the new-posts badge, and the WeChat login and
 * payment results. Before each test a fresh server starts and its URL is put in the "api.server"
 * system property. After each test the started screens are closed, the property is cleared and the
 * server is stopped. Most tests go through start(), which waits for the two start-up requests
 * before they act or assert.
 */
package org.norneto.zhuanti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.common.CommAboutActivity;
import org.norneto.common.broadcast.BroadcastActions;
import org.norneto.common.broadcast.BroadcastHelper;
import org.norneto.common.util.AppSettings;
import org.norneto.common.util.SessionManager;
import org.norneto.server.CircleServer;
import org.norneto.zhuanti.wxapi.WXEntryActivity;
import org.norneto.zhuanti.wxapi.WXPayEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import q.rorbin.badgeview.QBadgeView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * A new server for each test, so users, posts, the latest version and queued failures never
     * carry over from one test to the next.
     */
    private CircleServer server;

    @Before
    public void startServer() {
        server = CircleServer.start();
        System.setProperty("api.server", server.url());
    }

    @After
    public void stopServer() {
        // Screens close before the server stops, so no screen still holding a receiver sees the
        // next test's broadcasts.
        Pages.closeAll();
        System.clearProperty("api.server");
        server.stop();
    }

    /** Starts the main screen and waits for its start-up requests to be answered. */
    private MainActivity start() {
        MainActivity main = Pages.start();
        // The server records a form for each request it answers; both the "/app_check" form and
        // the "circle_has_new" form must be in before the screen counts as started.
        Pages.await(() -> server.lastForm("/app_check") != null && server.lastForm("circle_has_new") != null);
        // Gives the main looper one more idle pass, so replies that background threads posted back
        // after the requests are handled before the test goes on.
        Pages.await(() -> true);
        return main;
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void pagesFollowNavigationAndSwipes() {
        MainActivity main = start();
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        ViewPager pager = main.findViewById(R.id.viewpager);
        nav.setSelectedItemId(R.id.navigation_dict);
        Pages.idle();
        // The dict item maps to pager page 1. Swiping to page 2 then checks the circle item, so
        // the navigation follows the pager and the pager follows the navigation.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("字典", title(main));
        pager.setCurrentItem(2);
        Pages.idle();
        assertTrue(nav.getMenu().findItem(R.id.navigation_circle).isChecked());
        assertEquals("圈子", title(main));
        pager.setCurrentItem(0);
        assertEquals("篆体", title(main));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(CommAboutActivity.class.getName(), about.getComponent().getClassName());
        // Robolectric only records the started intent, so the about screen is built from that
        // intent to check what it shows.
        CommAboutActivity screen = Robolectric.buildActivity(CommAboutActivity.class, about).setup().get();
        assertEquals("篆体", ((TextView) screen.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals("版本 1.0", ((TextView) screen.findViewById(R.id.tvVersion)).getText().toString());
    }

    private static void back(MainActivity main) {
        // Both the down and the up event are sent, as a real key press does; the idle pass then
        // runs whatever the press posted.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Pages.idle();
    }

    /**
     * SecurityManager and System.setSecurityManager are deprecated for removal in newer JDKs,
     * which is why the warning is suppressed.
     */
    @SuppressWarnings("removal")
    @Test
    public void backPopsResultsThenAsksTwiceToExit() {
        MainActivity main = start();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dict);
        Pages.idle();
        ((EditText) main.findViewById(R.id.etCharacter)).setText("福");
        main.findViewById(R.id.btnCharacterQuery).performClick();
        Pages.idle();
        // One query pushes one back-stack entry. The first Back only pops it and shows no toast.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        back(main);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(ShadowToast.getLatestToast());

        // The field is static and lives on between tests. Setting it to 0 makes the next press
        // fall outside the two-second window, so it only warns.
        ExitHelper.lastBackPressTime = 0;
        back(main);
        assertEquals("再按一次返回键退出（2秒内）", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException. The test JVM
        // then survives the second Back, and the exit can be seen.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back(main);
            fail("the second Back exits");
        } catch (SecurityException expected) {
            // The screen is already finishing when exit is thrown, so finish runs before
            // System.exit.
            assertTrue(main.isFinishing());
        } finally {
            // The earlier manager is put back even when the assertions fail, so later tests run
            // without this one.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void aDeniedPermissionExplainsAndOpensSettings() {
        MainActivity main = start();
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. Denying only the storage permission
        // is enough for the toast, the settings screen and the finish.
        main.onRequestPermissionsResult(200, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0, -1});
        assertEquals("权限用于统计用户数和将字体保存成图片，请授权后重新打开应用。", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A "package:" URI opens the settings details page for this app's own package.
        assertEquals("package:org.norneto.zhuanti", settings.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckOffersANewerVersion() {
        start();
        // Start-up reports the app's package, version code 1 and version name 1.0. With the
        // server's default latest version, no dialog appears.
        assertEquals("org.norneto.zhuanti", server.lastForm("/app_check").get("package_name"));
        assertEquals("1", server.lastForm("/app_check").get("version_code"));
        assertEquals("1.0", server.lastForm("/app_check").get("version_name"));
        assertNull(ShadowDialog.getLatestDialog());

        // Version code 2 is above the app's 1, so the next start shows a dialog whose message is
        // the release notes.
        server.setLatestVersion(2, "2.0", "修正错误");
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("修正错误", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Searches the view tree depth first and returns the number on the first QBadgeView it finds.
     * Integer.MIN_VALUE means no badge was found, because 0 and -1 are both values the tests
     * expect.
     */
    private static int badge(View view) {
        if (view instanceof QBadgeView) {
            return ((QBadgeView) view).getBadgeNumber();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int found = badge(((ViewGroup) view).getChildAt(i));
                if (found != Integer.MIN_VALUE) {
                    return found;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    @Test
    public void newerPostsShowABadgeUntilTheListLoads() {
        String author = server.addUser("a@example.com", "pw", "作者");
        // The stored timestamp is one minute ago. With no posts yet the badge reads 0.
        AppSettings.getInstance().setTimestamp(System.currentTimeMillis() - 60000);
        MainActivity main = start();
        assertEquals(0, badge(main.findViewById(R.id.navigation)));

        // The post is newer than the stored timestamp, so a freshly started screen ends up with
        // the badge at -1 once its check is answered.
        server.addPost(author, "新动态");
        main = Pages.start();
        // Copied to a local variable that is not reassigned, because the lambda cannot capture
        // main, which is reassigned.
        MainActivity shown = main;
        Pages.await(() -> badge(shown.findViewById(R.id.navigation)) == -1);

        main = Pages.start();
        // The third screen shows -1 right after Pages.start, with no waiting on the server.
        assertEquals(-1, badge(main.findViewById(R.id.navigation)));
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_circle);
        MainActivity circle = main;
        Pages.await(() -> badge(circle.findViewById(R.id.navigation)) == 0);
        assertFalse(AppSettings.getInstance().isBadgeShown());
    }

    private static Intent carrying(BaseResp response) {
        // toBundle writes the response into extras, so the entry activities read it from their
        // intent as if it came from WeChat.
        Bundle extras = new Bundle();
        response.toBundle(extras);
        return new Intent().putExtras(extras);
    }

    @Test
    public void weChatLoginSignsIn() {
        MainActivity main = start();
        List<String> broadcasts = new ArrayList<>();
        BroadcastHelper.registerReceiver(main, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, BroadcastActions.ACTION_LOGIN_STATE_CHANGED);

        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A denied authorization finishes the entry screen during create, after showing the
        // failure toast.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, carrying(refused)).create().get().isFinishing());
        assertEquals("登录失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        // Makes the next request fail with HTTP 500. The login runs off the main thread, so the
        // test waits for a toast made of the failure text, a period and more text.
        server.failNext(500);
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "wx-code";
        Robolectric.buildActivity(WXEntryActivity.class, carrying(auth)).create();
        Pages.await(() -> ShadowToast.getTextOfLatestToast().startsWith("登录失败，请稍后重试."));
        assertFalse(SessionManager.getInstance().isLoggedIn());

        // The same code is sent again. This time the login succeeds and sends the code and the
        // "zhuanti" app name to "wechat_login".
        Robolectric.buildActivity(WXEntryActivity.class, carrying(auth)).create();
        Pages.await(SessionManager.getInstance()::isLoggedIn);
        Pages.await(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wx-code", server.lastForm("wechat_login").get("code"));
        assertEquals("zhuanti", server.lastForm("wechat_login").get("app_name"));
        // The receiver heard exactly one login-state broadcast, so neither failure sent one.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void weChatPayResultsToastAndClose() {
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        // A successful payment and a cancelled payment each finish the entry screen with their own
        // toast. A SendAuth response with its default fields does not finish it.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, carrying(paid)).setup().get().isFinishing());
        assertEquals("赞赏成功", ShadowToast.getTextOfLatestToast());

        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, carrying(cancelled)).setup().get().isFinishing());
        assertEquals("赞赏失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        SendAuth.Resp other = new SendAuth.Resp();
        assertFalse(Robolectric.buildActivity(WXPayEntryActivity.class, carrying(other)).setup().get().isFinishing());
    }
}
