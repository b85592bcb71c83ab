/*
 * Robolectric tests of the circle's account screens (login, registration, profile editing and the
 * list of the user's own posts), run against a local CircleServer. Each test starts the server and
 * points ApiClient at it through the api.server property, so requests naming any host reach it
 * with their paths unchanged. After each test the pages are closed, the property is cleared and
 * the server is stopped. Asynchronous results are awaited with Pages.await. A failing request is
 * produced by pointing api.server at port 1 on the local host.
 */
package org.norneto.common.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.common.R;
import org.norneto.common.circle.activity.CLoginActivity;
import org.norneto.common.circle.activity.DRegisterActivity;
import org.norneto.common.circle.activity.MyProfileEditActivity;
import org.norneto.common.circle.activity.MyTopicActivity;
import org.norneto.common.util.SessionManager;
import org.norneto.common.util.SettingsHelper;
import org.norneto.server.CircleServer;
import org.norneto.zhuanti.Pages;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private CircleServer server;
    /**
     * Id of the user the server creates for each test, whose nick name is 我.
     */
    private String me;

    @Before
    public void startServer() {
        server = CircleServer.start();
        // ApiClient's interceptor reads this property on every request and swaps in its scheme,
        // host and port, so all calls reach the test server.
        System.setProperty("api.server", server.url());
        me = server.addUser("me@example.com", "secret", "我");
    }

    @After
    public void stopServer() {
        Pages.closeAll();
        // Clearing the redirect keeps later tests from sending requests to this stopped server.
        System.clearProperty("api.server");
        server.stop();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The login screen as the circle page's button opens it for a signed-out user. */
    private Activity loginFromCirclePage() {
        // Opens the circle page while signed out; its fab starts the login screen for a result,
        // and the test builds that intent into a live activity to drive the real screen.
        CircleFragment page = Pages.open(CircleFragment.class);
        page.getView().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(CLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CLoginActivity.class, intent).setup().get();
    }

    @Test
    public void loginStoresTheSessionAndReturnsItsAction() {
        Activity login = loginFromCirclePage();
        // The email field is still empty, so forgot password only asks for an email address.
        login.findViewById(R.id.btnForgetPassword).performClick();
        assertEquals("请输入邮箱地址", ShadowToast.getTextOfLatestToast());

        type(login, R.id.etNickName, "me@example.com");
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password shows the server's error as a toast and leaves the screen open.
        Pages.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // With the right password the screen stores the session and finishes with RESULT_OK and a
        // finish_action extra of 1.
        type(login, R.id.etPassword, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        Pages.await(login::isFinishing);
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("finish_action", 0));
    }

    @Test
    public void registerSignsInAndClosesTheLogin() throws Exception {
        Activity login = loginFromCirclePage();
        login.findViewById(R.id.btnRegister).performClick();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity register = Robolectric.buildActivity(DRegisterActivity.class, intent).setup().get();
        type(register, R.id.etEmail, "new@example.com");
        type(register, R.id.etNickName, "新人");
        register.findViewById(R.id.btnCheckcode).performClick();
        // The check code is sent asynchronously, so the test waits until the server has recorded a
        // code for this address.
        Pages.await(() -> server.checkcodeFor("new@example.com") != null);

        // Types a code that surely differs from the real one: 111111 if the server chose 000000,
        // otherwise 000000.
        type(register, R.id.etCheckcode, "000000".equals(server.checkcodeFor("new@example.com")) ? "111111" : "000000");
        type(register, R.id.etPassword, "pw");
        type(register, R.id.etPassword2, "pw");
        register.findViewById(R.id.btnOk).performClick();
        Pages.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.etCheckcode, server.checkcodeFor("new@example.com"));
        register.findViewById(R.id.btnOk).performClick();
        Pages.await(register::isFinishing);
        assertTrue(SessionManager.getInstance().isLoggedIn());
        // Registration saved the nick name and signed the new user in. The session is then
        // dropped, and a fresh sign-in with the new password shows the account works.
        assertEquals("新人", server.profile(SettingsHelper.getPreferences().getString("user_id", null)).getNickName());
        SessionManager.getInstance().setSession(null);
        CircleTest.signIn("new@example.com", "pw");
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Hands the register screen's result to the login screen, which must then finish with
        // RESULT_OK too.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * Writes a 40 by 40 PNG into the cache directory to answer the logo chooser.
     */
    private File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Opens the country picker, runs the pending fragment transaction, and clicks the first list
     * row whose text contains the name; fails if no row matches.
     */
    private static void chooseCountry(MyProfileEditActivity screen, String name) {
        screen.findViewById(R.id.btnCountry).performClick();
        // Without this, the dialog fragment added by the click can't yet be found by its tag.
        screen.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = find(picker.getDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(name)) {
                list.performItemClick(null, i, i);
                Pages.idle();
                return;
            }
        }
        throw new AssertionError("no country " + name);
    }

    /**
     * Depth-first search of the view tree for the first ListView; returns null if there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void profileEditsCountryAreaLogoAndNickName() throws Exception {
        // Seeds the user's profile with country 中国 and an area before signing in, so the screen
        // has values to load.
        server.setProfile(me, 1, "中国", "浙江省", "杭州市");
        CircleTest.signIn("me@example.com", "secret");
        MyProfileEditActivity screen = Robolectric.buildActivity(MyProfileEditActivity.class).setup().get();
        TextView country = screen.findViewById(R.id.tvCountry);
        TextView area = screen.findViewById(R.id.tvArea);
        // The profile loads asynchronously; once the country field shows 中国, the other fields are
        // filled.
        Pages.await(() -> "中国".equals(country.getText().toString()));
        assertEquals("我", ((EditText) screen.findViewById(R.id.etNickName)).getText().toString());

        // The area button opens a province list and then a city list; picking item 0 and then item
        // 3 puts 北京市 海淀区 in the area field.
        screen.findViewById(R.id.btnArea).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(cities).clickOnItem(3);
        assertEquals("北京市 海淀区", area.getText().toString());

        // Choosing a country other than 中国 clears the area. The area button then only shows a
        // toast, and assertSame confirms no new dialog opened.
        chooseCountry(screen, "美国");
        assertEquals("美国", country.getText().toString());
        assertEquals("", area.getText().toString());
        screen.findViewById(R.id.btnArea).performClick();
        assertEquals("目前只支持中国填写地区信息", ShadowToast.getTextOfLatestToast());
        assertSame(cities, ShadowAlertDialog.getLatestAlertDialog());

        // The logo button requests content; the test answers with the PNG file's URI, as if the
        // user had chosen it.
        screen.findViewById(R.id.ivAdd).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));

        // An empty name and a 30-character name both break the 1-29 rule; each is refused before
        // any request, and the screen stays open.
        type(screen, R.id.etNickName, "");
        screen.findViewById(R.id.btnUpdate).performClick();
        assertEquals("昵称长度限定为1-29个字", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.etNickName, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
        screen.findViewById(R.id.btnUpdate).performClick();
        assertEquals("昵称长度限定为1-29个字", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        type(screen, R.id.etNickName, "新名字");
        // Port 1 makes the update request fail. The test waits for any new toast and checks that
        // the screen stays open.
        System.setProperty("api.server", "http://127.0.0.1:1");
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btnUpdate).performClick();
        Pages.await(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(screen.isFinishing());
        // With the server restored, the retry finishes the screen; the server saw one uploaded
        // file, the new nick name and the country 美国.
        System.setProperty("api.server", server.url());
        screen.findViewById(R.id.btnUpdate).performClick();
        Pages.await(screen::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.lastFileCount("my_wechat_profile_update"));
        assertEquals("新名字", server.profile(me).getNickName());
        assertEquals("美国", server.profile(me).getCountry());
    }

    @Test
    public void myTopicsListOnlyMyPosts() throws Exception {
        // Eleven posts by this user and one by another user; the first page shows 10 rows, and
        // load-more reaches 11, so the other user's post is never listed.
        String other = server.addUser("other@example.com", "secret", "他人");
        for (int i = 1; i <= 11; i++) {
            server.addPost(me, "我的" + i);
        }
        server.addPost(other, "别人的");
        CircleTest.signIn("me@example.com", "secret");
        MyTopicActivity topics = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
        RecyclerView list = topics.findViewById(R.id.swipe_target);
        Pages.await(() -> list.getAdapter().getItemCount() == 10);
        assertNotNull(server.lastForm("my_circle_list"));

        // Gives the list a real 1080 by 600 size so that scrolling moves rows and reaches the
        // bottom, which triggers load-more for page 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        list.scrollBy(0, 1000000);
        Pages.await(() -> list.getAdapter().getItemCount() == 11);

        server.addPost(me, "最新");
        // The support library keeps its pull listener in the private field mListener; calling it
        // directly simulates a pull gesture.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(topics.findViewById(R.id.swipeToLoad))).onRefresh();
        // A refresh requests page 1 again, so the list drops back to 10 rows even though this user
        // now has 12 posts.
        Pages.await(() -> list.getAdapter().getItemCount() == 10 && "1".equals(server.lastForm("my_circle_list").get("page_no")));

        // The profile menu item starts the profile edit screen.
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.action_my_profile));
        assertEquals(MyProfileEditActivity.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());
    }
}
