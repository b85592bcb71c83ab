/*
 * Robolectric tests of the circle page against a local CircleServer, covering paging, refresh and
 * the cached list, comments and replies, deleting posts and comments, pictures and their preview,
 * profile links and awards. Setup starts the server, redirects ApiClient to it through api.server,
 * sets the app name and adds two users; teardown closes pages, clears the property and stops the
 * server. Helpers find a post's row, a comment's text view or a popup menu item by its text,
 * laying out and scrolling the list as needed. signIn stores a session the way the login screen
 * does, so tests can skip the login UI.
 */
package org.norneto.common.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.common.R;
import org.norneto.common.circle.activity.CirclePicPreviewActivity;
import org.norneto.common.circle.activity.UserProfileActivity;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.SessionInfo;
import org.norneto.common.circle.pay.AwardActivity;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.norneto.common.util.ApiClient;
import org.norneto.common.util.SessionManager;
import org.norneto.server.CircleServer;
import org.norneto.zhuanti.Pages;
import org.norneto.zhuanti.ZhuantiTabTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CircleTest {

    private CircleServer server;
    private String me;
    private String other;

    @Before
    public void startServer() {
        server = CircleServer.start();
        System.setProperty("api.server", server.url());
        CircleConfig.getInstance().setAppName("zhuanti");
        me = server.addUser("me@example.com", "secret", "我");
        other = server.addUser("other@example.com", "secret", "他人");
    }

    @After
    public void stopServer() {
        Pages.closeAll();
        System.clearProperty("api.server");
        server.stop();
    }

    /** Signs in through the server's login, as the login screen does. */
    static void signIn(String email, String password) throws Exception {
        // Any host works here: the interceptor sends the request to the test server, keeping the
        // path /service/login.
        Request request = new Request.Builder().url("http://api.example/service/login")
                .post(new FormBody.Builder().add("user_id", email).add("password", password).build()).build();
        try (Response response = ApiClient.getHttpClient().newCall(request).execute()) {
            JsonResult<SessionInfo> result = new Gson().fromJson(response.body().string(),
                    new TypeToken<JsonResult<SessionInfo>>() {}.getType());
            // If the reply carries no result, setSession(null) signs out instead.
            SessionManager.getInstance().setSession(result.result);
        }
    }

    private CircleFragment page;
    private RecyclerView list;

    private RecyclerView open() {
        // Each call opens a new circle page and replaces page and list, so the helpers always use
        // the latest page.
        page = Pages.open(CircleFragment.class);
        list = page.getView().findViewById(R.id.swipe_target);
        return list;
    }

    private int rows() {
        return list.getAdapter().getItemCount();
    }

    /** The laid-out row of the post whose text starts with this. */
    private View row(String text) {
        // Checks the rows laid out now, then once more after scrolling 2000 pixels down; a post
        // further away fails the test.
        for (int i = 0; i < 2; i++) {
            Pages.texts(list);
            for (int j = 0; j < list.getChildCount(); j++) {
                View row = list.getChildAt(j);
                // Requiring a dot right before the text keeps 我的 from matching the row of 也是我的.
                if (((TextView) row.findViewById(R.id.tvMsg)).getText().toString().contains("." + text)) {
                    return row;
                }
            }
            list.scrollBy(0, 2000);
        }
        throw new AssertionError("no row " + text);
    }

    private static int comments(View row) {
        return ((RecyclerView) row.findViewById(R.id.recyclerComments)).getAdapter().getItemCount();
    }

    /** Taps the middle of the link with this text as a finger does, through the view's movement method. */
    private static void clickSpan(TextView view, String text) {
        int start = view.getText().toString().indexOf(text);
        assertTrue("no link " + text + " in " + view.getText(), start >= 0);
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(start);
        // x is halfway between the link's start and end offsets and y is the middle of its line,
        // both shifted by the view's padding, so the touch lands inside the span.
        float x = view.getTotalPaddingLeft()
                + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + text.length())) / 2;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // A down and then an up at the same point is what the view's movement method turns into a
        // click on the span.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        Pages.idle();
    }

    private static TextView comment(View row, String text) {
        RecyclerView comments = row.findViewById(R.id.recyclerComments);
        Pages.texts(comments);
        for (int i = 0; i < comments.getChildCount(); i++) {
            TextView message = comments.getChildAt(i).findViewById(R.id.tvTextMsg);
            if (message.getText().toString().contains(text)) {
                return message;
            }
        }
        throw new AssertionError("no comment " + text);
    }

    private static ListView popup() {
        // The latest popup's content is either the ListView itself or holds one under
        // android.R.id.list.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return content instanceof ListView ? (ListView) content : (ListView) content.findViewById(android.R.id.list);
    }

    /**
     * Clicks the first item whose text equals the title, then lets the main looper run; fails if
     * the popup has no such item.
     */
    private static void chooseFromPopup(String title) {
        ListView items = popup();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                Pages.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void listPagesRefreshesCachesAndShowsEmpty() throws Exception {
        open();
        // With no posts on the server, the empty text is shown.
        Pages.await(() -> page.getView().findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);

        for (int i = 1; i <= 12; i++) {
            server.addPost(other, "动态" + i);
        }
        SwipeToLoadLayout swipe = page.getView().findViewById(R.id.swipeToLoad);
        // mListener is the support library's private pull listener; calling it simulates a pull to
        // refresh.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        // Twelve posts, but one page holds 10, and the newest, 动态12, is among them.
        Pages.await(() -> rows() == 10);
        assertEquals(View.GONE, page.getView().findViewById(R.id.tvEmpty).getVisibility());
        assertNotNull(row("动态12"));

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        // The next request fails with 500, so the first scroll to the bottom loads nothing and the
        // list keeps 10 rows.
        server.failNext(500);
        list.scrollBy(0, 1000000);
        Thread.sleep(300);
        Pages.idle();
        assertEquals(10, rows());
        // Scrolling up and back down creates a new downward scroll that reaches the end, which is
        // what starts load-more again.
        list.scrollBy(0, -1000000);
        list.scrollBy(0, 1000000);
        Pages.await(() -> rows() == 12);
        // The retry asked for page 2 and added the last 2 posts.
        assertEquals("2", server.lastForm("circle_list").get("page_no"));
        // A further attempt once all 12 rows show adds nothing; the sleep gives any request time
        // to land.
        list.scrollBy(0, -1000000);
        list.scrollBy(0, 1000000);
        Pages.idle();
        Thread.sleep(300);
        Pages.idle();
        assertEquals(12, rows());
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        // A refresh resets the list to page 1 with 10 rows, and load-more then brings it back to
        // 12.
        Pages.await(() -> rows() == 10);
        list.scrollBy(0, -1000000);
        list.scrollBy(0, 1000000);
        Pages.await(() -> rows() == 12);

        // With the server unreachable, a newly opened page still shows the 12 rows from the last
        // loaded list.
        System.setProperty("api.server", "http://127.0.0.1:1");
        open();
        Thread.sleep(300);
        Pages.idle();
        assertEquals(12, rows());
    }

    @Test
    public void aListShorterThanAPageLoadsNoMore() throws Exception {
        // Seven posts fit within one page of 10, so scrolling to the end requests no page 2, and
        // the last request stays page 1.
        for (int i = 1; i <= 7; i++) {
            server.addPost(other, "动态" + i);
        }
        open();
        Pages.await(() -> rows() == 7);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        list.scrollBy(0, 1000000);
        Thread.sleep(300);
        Pages.idle();
        assertEquals(7, rows());
        assertEquals("1", server.lastForm("circle_list").get("page_no"));
    }

    @Test
    public void commentsAndRepliesWhenSignedIn() throws Exception {
        long post = server.addPost(other, "问题");
        server.addComment(post, other, null, "第一条");
        open();
        Pages.await(() -> rows() == 1);
        // Tapping a commenter's name while signed out only asks the user to log in.
        clickSpan(comment(row("问题"), "第一条"), "他人");
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());

        signIn("me@example.com", "secret");
        open();
        Pages.await(() -> rows() == 1);
        View row = row("问题");
        row.findViewById(R.id.ivComment).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.llComment).getVisibility());
        ((EditText) row.findViewById(R.id.etComment)).setText("我的评论");
        // The first send fails with 500. Once the button is clickable again, the same text is
        // sent, the comment is added and the input area hides.
        server.failNext(500);
        row.findViewById(R.id.btnComment).performClick();
        Pages.await(() -> row.findViewById(R.id.btnComment).isClickable());
        row.findViewById(R.id.btnComment).performClick();
        Pages.await(() -> comments(row) == 2);
        assertEquals(View.GONE, row.findViewById(R.id.llComment).getVisibility());
        // Rebinding the rows shows the new comment is in the adapter's data, not just in this
        // row's view.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(2, comments(row("问题")));

        // Tapping a comment makes the next one a reply to its author, shown in the hint; the sent
        // reply reads 我回复他人：回答.
        comment(row, "第一条").performClick();
        assertEquals("回复他人", ((EditText) row.findViewById(R.id.etComment)).getHint().toString());
        ((EditText) row.findViewById(R.id.etComment)).setText("回答");
        row.findViewById(R.id.btnComment).performClick();
        Pages.await(() -> comments(row) == 3);
        assertTrue(comment(row, "回答").getText().toString().startsWith("我回复他人：回答"));
    }

    @Test
    public void ownCommentsCanBeDeletedOrCopied() throws Exception {
        long post = server.addPost(other, "问题");
        server.addComment(post, me, null, "我说的");
        server.addComment(post, other, null, "他说的");
        signIn("me@example.com", "secret");
        open();
        Pages.await(() -> rows() == 1);
        View row = row("问题");

        // A long press is handled only on the user's own comment; on another user's comment it
        // returns false.
        assertFalse(comment(row, "他说的").performLongClick());
        assertTrue(comment(row, "我说的").performLongClick());
        // Copy puts only the comment's text on the clipboard.
        chooseFromPopup("复制");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("我说的", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        comment(row, "我说的").performLongClick();
        // Delete removes the comment from the row and from the server.
        chooseFromPopup("删除");
        Pages.await(() -> comments(row) == 1);
        assertEquals(1, server.posts().get(0).getCommentList().size());
        list.getAdapter().notifyDataSetChanged();
        assertEquals(1, comments(row("问题")));
    }

    @Test
    public void ownPostsCanBeDeleted() throws Exception {
        server.addPost(other, "别人的");
        server.addPost(me, "我的");
        server.addPost(me, "也是我的");
        signIn("me@example.com", "secret");
        open();
        Pages.await(() -> rows() == 3);
        TextView alsoMine = row("也是我的").findViewById(R.id.tvDelete);
        TextView theirs = row("别人的").findViewById(R.id.tvDelete);
        // Only the user's own posts show the delete text; tapping the other user's empty one
        // removes nothing.
        assertEquals("", theirs.getText().toString());
        theirs.performClick();
        TextView mine = row("我的").findViewById(R.id.tvDelete);
        assertEquals("删除", mine.getText().toString());
        // Both of the user's own posts are deleted, leaving only the other user's post, on the
        // server and in the list.
        alsoMine.performClick();
        mine.performClick();
        Pages.await(() -> rows() == 1);
        assertEquals(1, server.posts().size());
        assertEquals("别人的", server.posts().get(0).getTextMsg());
        assertNotNull(row("别人的"));
    }

    /** A JPEG of this size, red on its left half and blue on its right. */
    private static byte[] jpeg(int width, int height) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The picture the view shows, once Picasso delivers it: it batches results on a delay of the host's clock. */
    private static Bitmap shown(View view) {
        // Advances the main looper's clock by 50 ms so that a delayed batch delivery runs before
        // the drawable is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    @Config(shadows = ZhuantiTabTest.Gallery.class)
    public void picturesComeFromTheServerToThePreviewAndAreSaved() throws Exception {
        // Two pictures of different shapes, 40 by 30 and 20 by 50, served by the test server at
        // the paths the post names.
        server.addFile("/pictures/1.jpg", jpeg(40, 30));
        server.addFile("/pictures/2.jpg", jpeg(20, 50));
        server.addPost(other, "有图", "/pictures/1.jpg", "/pictures/2.jpg");
        open();
        Pages.await(() -> rows() == 1);
        RecyclerView pictures = row("有图").findViewById(R.id.recyclerPictures);
        // Lays out the picture list so both child views exist.
        Pages.texts(pictures);
        Pages.await(() -> shown(pictures.getChildAt(0)) != null && shown(pictures.getChildAt(1)) != null);
        pictures.getChildAt(0).performClick();
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(CirclePicPreviewActivity.class.getName(), intent.getComponent().getClassName());

        CirclePicPreviewActivity preview = Robolectric.buildActivity(CirclePicPreviewActivity.class, intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        ImageView first = pager.getChildAt(0).findViewById(R.id.ivContent);
        Pages.await(() -> shown(first) != null);
        Bitmap picture = shown(first);
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
        // Masking with 0xf0f0f0 tolerates small JPEG colour errors, so the top-left pixel only has
        // to be mostly red.
        assertEquals(0xf00000, picture.getPixel(1, 1) & 0xf0f0f0);
        pager.setCurrentItem(1);
        Pages.await(() -> pager.getChildCount() == 2 && shown(pager.getChildAt(1).findViewById(R.id.ivContent)) != null);
        assertEquals(50, shown(pager.getChildAt(1).findViewById(R.id.ivContent)).getHeight());
        // After the fab click the view gets a different bitmap of the same 40-pixel width.
        pager.getChildAt(0).findViewById(R.id.fab).performClick();
        Pages.await(() -> shown(first) != null && shown(first) != picture);
        assertEquals(40, shown(first).getWidth());

        // Saving needs mounted external storage; the result is one non-empty JPEG in the 篆体
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(first.performLongClick());
        chooseFromPopup("保存");
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "篆体").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        // A tap on the picture closes the preview.
        first.performClick();
        assertTrue(preview.isFinishing());
    }

    /**
     * The drawable resource the row's logo came from; tests use it to tell the default avatar from
     * a loaded picture.
     */
    private static int logoRes(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivLogo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void namesOpenProfilesWhenSignedIn() throws Exception {
        // Uploads a logo for the other user through the profile update, using a session opened
        // directly on the server, so that user's rows can show a real picture.
        Request upload = new Request.Builder().url("http://app.example/service/my_wechat_profile_update")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("session_id", server.openSession(other)).addFormDataPart("nick_name", "他人")
                        .addFormDataPart("logo_content", "logo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg(40, 40)))
                        .build()).build();
        ApiClient.getHttpClient().newCall(upload).execute().close();
        // The profile set here is what the profile screen shows below, including the area 浙江 杭州
        // with a trailing space.
        server.setProfile(other, 2, "中国", "浙江", "杭州");
        long post = server.addPost(other, "你好");
        server.addComment(post, other, null, "欢迎");
        signIn("me@example.com", "secret");
        open();
        Pages.await(() -> rows() == 1);
        clickSpan(comment(row("你好"), "欢迎"), "他人");
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
        row("你好").findViewById(R.id.ivLogo).performClick();
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());

        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        Pages.await(() -> "他人".equals(((TextView) profile.findViewById(R.id.tvNickName)).getText().toString()));
        assertEquals("中国", ((TextView) profile.findViewById(R.id.tvCountry)).getText().toString());
        assertEquals("浙江 杭州 ", ((TextView) profile.findViewById(R.id.tvArea)).getText().toString());
        assertEquals(R.drawable.female, shadowOf(((android.widget.ImageView) profile.findViewById(R.id.ivSex)).getDrawable()).getCreatedFromResId());

        // Waits until the other user's uploaded logo replaces the default avatar; a new post by
        // the user without a logo keeps the default after the refresh.
        Pages.await(() -> logoRes(row("你好")) != R.drawable.default_nor_avatar);
        server.addPost(me, "无头像");
        ((CircleAdapter) list.getAdapter()).refresh(page.getView().findViewById(R.id.swipeToLoad));
        // Refreshing through the adapter reloads from the server, giving 2 rows.
        Pages.await(() -> rows() == 2);
        assertEquals(R.drawable.default_nor_avatar, logoRes(row("无头像")));
    }

    @Test
    public void awardsAskForAnOrderThatStaysUnpaid() throws Exception {
        long post = server.addPost(other, "问题");
        server.addComment(post, other, null, "好答案");
        signIn("me@example.com", "secret");
        open();
        Pages.await(() -> rows() == 1);
        // The 赞赏 link on a comment opens the award screen.
        clickSpan(comment(row("问题"), "好答案"), "赞赏");
        Intent intent = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(AwardActivity.class.getName(), intent.getComponent().getClassName());

        AwardActivity award = Robolectric.buildActivity(AwardActivity.class, intent).setup().get();
        // The second button requests an order with fee 500, which the server leaves unpaid; the
        // button is enabled again once the request ends.
        award.findViewById(R.id.award_btn_2).performClick();
        Pages.await(() -> award.findViewById(R.id.award_btn_2).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("正常调起支付"));
        assertEquals("500", server.lastForm("pay_unified_order").get("fee"));
        assertEquals(1, server.unpaidOrderCount());

        // Once signed out, the same request returns an error asking the user to log in first.
        SessionManager.getInstance().setSession(null);
        award.findViewById(R.id.award_btn_1).performClick();
        Pages.await(() -> award.findViewById(R.id.award_btn_1).isEnabled());
        assertEquals("返回错误请先登录", ShadowToast.getTextOfLatestToast());
    }
}
