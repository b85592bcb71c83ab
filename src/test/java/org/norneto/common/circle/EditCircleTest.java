/*
 * Drives the circle post editor end to end under Robolectric against a local CircleServer. Each
 * test opens the editor through the circle page's add button and fills in text, pictures, an award
 * choice or a position. It then sends through the options menu and checks the form the server
 * recorded. Setup starts the server, points the api.server system property at it and signs in.
 * Teardown restores the award switch, closes pages and clears the property, because the
 * CircleConfig singleton and system properties outlive a single test.
 */
package org.norneto.common.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.common.R;
import org.norneto.common.circle.activity.BEditCircleActivity;
import org.norneto.server.CircleServer;
import org.norneto.zhuanti.Pages;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditCircleTest {

    /** The stand-ins make their own Geocoder, so every Geocoder answers these addresses. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so every Geocoder instance returns the same list; it stays null until a test
         * assigns it.
         */
        static List<Address> found;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and the maximum count and returns the same list for every
            // lookup.
            return found;
        }
    }

    private CircleServer server;
    private BEditCircleActivity editor;
    private CircleFragment page;
    /**
     * The intent the page started for a result; postsText hands the editor's result back against
     * it.
     */
    private Intent opened;

    @Before
    public void startServer() throws Exception {
        server = CircleServer.start();
        System.setProperty("api.server", server.url());
        CircleConfig.getInstance().setAppName("zhuanti");
        // The user must exist on the server before CircleTest.signIn uses these credentials.
        server.addUser("me@example.com", "secret", "我");
        CircleTest.signIn("me@example.com", "secret");
    }

    @After
    public void stopServer() {
        // CircleConfig is a singleton, so a test that turns awards off would otherwise carry that
        // into the next test.
        CircleConfig.getInstance().awardEnabled = true;
        Pages.closeAll();
        System.clearProperty("api.server");
        server.stop();
    }

    /** Opens the editor as the circle page's add button does. */
    private void open() {
        page = Pages.open(CircleFragment.class);
        page.getView().findViewById(R.id.fab).performClick();
        opened = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        // Each call builds a new editor from the intent the add button started, replacing editor
        // and opened, so a test can open the editor several times.
        editor = Robolectric.buildActivity(BEditCircleActivity.class, opened).setup().get();
        Pages.idle();
    }

    private RoboMenuItem send() {
        RoboMenuItem item = new RoboMenuItem(R.id.menu_circle_send);
        editor.onOptionsItemSelected(item);
        // Sending must disable the item at once; the tests later wait for it to be enabled again
        // as the sign that the request finished or was refused.
        assertFalse(item.isEnabled());
        return item;
    }

    /** Sends the text and what else is chosen; the server keeps the post and the editor closes. */
    private Map<String, String> sent(String text) {
        ((EditText) editor.findViewById(R.id.etMsg)).setText(text);
        // Counting before sending proves that exactly one new post arrived.
        int before = server.posts().size();
        send();
        // The editor finishes only after a successful post, so the result code and the post count
        // are checked after this wait.
        Pages.await(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(before + 1, server.posts().size());
        // Returns the fields of the most recent post_circle form as the server parsed them.
        return server.lastForm("post_circle");
    }

    /**
     * Collects the radio button labels in child order; choosePosition relies on this order
     * matching the group's children.
     */
    private List<String> positions() {
        RadioGroup group = editor.findViewById(R.id.rgPositionType);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private void choosePosition(String text) {
        RadioGroup group = editor.findViewById(R.id.rgPositionType);
        // Selects by label. A label that is not offered gives index -1, getChildAt returns null
        // and the click throws.
        group.getChildAt(positions().indexOf(text)).performClick();
    }

    @Test
    public void postsText() {
        open();
        sent("今天写了篆书");
        assertEquals("今天写了篆书", server.posts().get(0).getTextMsg());
        // Feeds the editor's result intent back to the circle page as if the editor had closed;
        // the list must then reach exactly one item.
        shadowOf(page.getActivity()).receiveResult(opened, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        RecyclerView list = page.getView().findViewById(R.id.swipe_target);
        Pages.await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void picksPreviewsDropsAndSendsPictures() throws Exception {
        open();
        RecyclerView grid = editor.findViewById(R.id.recyclerPictures);
        // The returned texts are not used; the call is made on the grid before a view holder is
        // looked up.
        Pages.texts(grid);
        // With no pictures yet, tapping position 0 starts the picture picker for a result.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        ClipData clip = null;
        for (int i = 0; i < 9; i++) {
            // Nine real 8x8 PNG files are written to the cache dir, so the file URIs in the
            // ClipData point at readable images.
            File file = new File(editor.getCacheDir(), "p" + i + ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) {
                clip = new ClipData("pictures", new String[]{"image/png"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, data);
        // Nine pictures are returned by the picker, but the grid is expected to show eight tiles,
        // so the tile count is not simply the number picked.
        assertEquals(8, grid.getAdapter().getItemCount());

        Pages.texts(grid);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping the tile at position 1 opens the preview dialog on pager page 1.
        PickerDialog dialog = (PickerDialog) ShadowDialog.getLatestDialog();
        CheckBox box = dialog.findViewById(R.id.cbChecked);
        ViewPager pager = dialog.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // The check box follows the current page. The first click leaves p1 unchecked, as the
        // later assertion on page 1 shows. Page 3 still shows p3 checked, and unchecking it is
        // remembered separately, so each choice is kept per picture.
        box.performClick();
        pager.setCurrentItem(3);
        assertTrue(box.isChecked());
        box.performClick();
        pager.setCurrentItem(1);
        assertFalse(box.isChecked());
        // Dismissing applies the choices: p1 and p3 leave, so p2 and p4 move to indices 1 and 2
        // and the grid drops from eight tiles to seven.
        dialog.dismiss();
        Pages.idle();
        List<String> kept = ((CirclePictureAdapter) grid.getAdapter()).getPictures();
        assertTrue(kept.get(1).endsWith("p2.png") && kept.get(2).endsWith("p4.png"));
        assertEquals(7, grid.getAdapter().getItemCount());

        // Empty text is accepted here because pictures are attached; the form's picture_size and
        // the number of uploaded files must agree at 6.
        assertEquals("6", sent("").get("picture_size"));
        assertEquals(6, server.lastFileCount("post_circle"));
    }

    @Test
    public void sendsAwardChoiceUnlessAwardsAreOff() {
        open();
        ((RadioButton) editor.findViewById(R.id.rbHasAward)).performClick();
        // Selecting rbHasAward sends award as the string "true".
        assertEquals("true", sent("谁能认出这个字").get("award"));

        // Restored in stopServer. The next open() reads it and must hide both the award group and
        // the pay tip.
        CircleConfig.getInstance().awardEnabled = false;
        open();
        assertEquals(View.GONE, editor.findViewById(R.id.rgAward).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.tv_paytips).getVisibility());
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void offersAndSendsPositions() {
        open();
        // Before a location fix and a geocoder result exist, 不显示位置 is the only choice.
        assertEquals(Arrays.asList("不显示位置"), positions());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setLocality("北京市");
        address.setSubLocality("海淀区");
        address.setFeatureName("中关村");
        address.setThoroughfare("中关村大街");
        address.setLatitude(39.99);
        address.setLongitude(116.32);
        // The address sits at 39.99, 116.32, slightly off the fix at 39.98, 116.31, so the sent
        // coordinates show which of the two the editor used.
        FixedGeocoder.found = Arrays.asList(address);
        open();
        // Offered labels are the locality, locality plus sub-locality, and locality plus feature
        // name, after 不显示位置.
        assertEquals(Arrays.asList("不显示位置", "北京市", "北京市海淀区", "北京市中关村"), positions());
        choosePosition("北京市中关村");
        Map<String, String> form = sent("在这里");
        // With feature 中关村 differing from thoroughfare 中关村大街, type 3 sends the fix's coordinates
        // 39.98 and 116.31.
        assertEquals(Arrays.asList("3", "北京市中关村", "39.98", "116.31"), Arrays.asList(form.get("address_type"),
                form.get("address"), form.get("latitude"), form.get("longitude")));

        // Making the feature name equal the thoroughfare switches the sent coordinates to the
        // address's own 39.99 and 116.32.
        address.setFeatureName("中关村大街");
        open();
        assertEquals(Arrays.asList("不显示位置", "北京市", "北京市海淀区", "北京市中关村大街"), positions());
        choosePosition("北京市中关村大街");
        form = sent("在这里");
        assertEquals(Arrays.asList("3", "北京市中关村大街", "39.99", "116.32"), Arrays.asList(form.get("address_type"),
                form.get("address"), form.get("latitude"), form.get("longitude")));
        open();
        choosePosition("北京市中关村大街");
        // Choosing twice shows that only the last choice is sent; type 2 sends the sub-locality
        // label and no latitude.
        choosePosition("北京市海淀区");
        form = sent("在这里");
        assertEquals(Arrays.asList("2", "北京市海淀区", null), Arrays.asList(form.get("address_type"),
                form.get("address"), form.get("latitude")));
        open();
        choosePosition("北京市中关村大街");
        choosePosition("不显示位置");
        form = sent("不说在哪");
        // Type 0 sends an empty address string and no latitude field at all.
        assertEquals(Arrays.asList("0", "", null), Arrays.asList(form.get("address_type"),
                form.get("address"), form.get("latitude")));
    }

    @Test
    public void staysOpenOnServerError() {
        open();
        ((EditText) editor.findViewById(R.id.etMsg)).setText("发不出去");
        // The next request is answered with 500; the editor must re-enable sending and stay open.
        server.failNext(500);
        RoboMenuItem item = send();
        Pages.await(() -> item.isEnabled());
        Pages.idle();
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.etMsg)).setText("");
        RoboMenuItem empty = send();
        Pages.await(() -> empty.isEnabled());
        Pages.idle();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // Port 1 on the loopback address makes the next request fail without reaching this server,
        // and the editor must report 发送超时.
        System.setProperty("api.server", "http://127.0.0.1:1");
        RoboMenuItem offline = send();
        Pages.await(() -> offline.isEnabled());
        Pages.idle();
        assertEquals("发送超时", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // None of the three attempts left a post on the server.
        assertTrue(server.posts().isEmpty());
    }
}
