/*
 * Tests the character page, reached through Pages.open, with two shadows installed.
 * RecordingCanvas logs each drawText call as "text|font family|size" in place of drawing. Gallery
 * logs each insertImage call and returns a numbered content URI. The drawn list is cleared before
 * each test. The inserted list is never cleared, so the save checks only test that it contains an
 * entry.
 */
package org.norneto.zhuanti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.zhuanti.character.CharacterTabFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

/**
 * Both shadows apply to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ZhuantiTabTest.RecordingCanvas.class, ZhuantiTabTest.Gallery.class})
public class ZhuantiTabTest {

    /** Records each character drawn, with the font file and the size it was drawn in. */
    @Implements(Canvas.class)
    public static class RecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Static and shared across tests, which is why open() clears it first. Each entry is
         * "text|family|size in px", for example "福|fonts/fangzheng.ttf|100.0".
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // The typeface's font description gives the family name, which the assertions expect
            // to be the font asset path.
            ShadowLegacyTypeface font = Shadow.extract(paint.getTypeface());
            drawn.add(text + "|" + font.getFontDescription().getFamilyName() + "|" + paint.getTextSize());
        }
    }

    /** The gallery: legacy graphics here cannot decode the saved file, so it only takes note. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        /**
         * Entries pile up across saves and tests, and the size of the list numbers the returned
         * URI, so one save gives ".../media/1".
         */
        static final List<String> inserted = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String title, String description) {
            inserted.add(path + "|" + title + "|" + description);
            return "content://media/external/images/media/" + inserted.size();
        }
    }

    private CharacterTabFragment page;
    private ImageView preview;

    @Before
    public void open() {
        RecordingCanvas.drawn.clear();
        // Starts a new main screen and steps through the navigation items until a
        // CharacterTabFragment is the page whose menu is visible.
        page = Pages.open(CharacterTabFragment.class);
        preview = page.getView().findViewById(R.id.imageview_show);
    }

    @After
    public void close() {
        Pages.closeAll();
    }

    private float px(int sp) {
        // Converts sp to px with the page's display metrics, the unit Paint.getTextSize reports.
        // For example, at a scaledDensity of 1, 100 sp gives 100.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, page.getResources().getDisplayMetrics());
    }

    private Bitmap shown() {
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    @Test
    public void typedTextIsDrawnInTheChosenFontAndSizeAndMirrors() {
        ((EditText) page.getView().findViewById(R.id.edittext_intput)).setText("福寿");
        // Setting the text alone redraws, one drawText per character in order. The defaults are
        // the fangzheng font at 100 sp.
        assertEquals("福|fonts/fangzheng.ttf|" + px(100), RecordingCanvas.drawn.get(0));
        assertEquals("寿|fonts/fangzheng.ttf|" + px(100), RecordingCanvas.drawn.get(1));
        assertEquals(preview.getWidth(), shown().getWidth());

        RecordingCanvas.drawn.clear();
        ((Spinner) page.getView().findViewById(R.id.spinner_font)).setSelection(3);
        ((Spinner) page.getView().findViewById(R.id.spinner_font_size)).setSelection(1);
        Pages.idle();
        // Each spinner change redraws "福寿", so the earlier entries may carry an in-between font
        // and size. The second-to-last entry is the "福" of the final redraw, as "寿" comes last.
        assertEquals("福|fonts/dfjz.ttf|" + px(20), RecordingCanvas.drawn.get(RecordingCanvas.drawn.size() - 2));

        // The shadow bitmap's description notes "using matrix" when the bitmap was made through a
        // matrix. Reverse mirrors the image, and a second reverse brings back an unmirrored one.
        assertFalse(shadowOf(shown()).getDescription().contains("matrix"));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reverse));
        assertTrue(shadowOf(shown()).getDescription().contains("using matrix"));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reverse));
        assertFalse(shadowOf(shown()).getDescription().contains("matrix"));
    }

    private File save(int format) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((EditText) page.getView().findViewById(R.id.edittext_intput)).setText("福");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_picture));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup_picformat)).check(format);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片保存成功保存到"));
        // The saved path is what follows the success prefix in the toast.
        File file = new File(toast.substring("图片保存成功保存到".length()));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "zhuanti"), file.getParentFile());
        assertTrue(file.length() > 0);
        // Each save adds its file to the gallery with the title "篆体字" and the typed text as the
        // description.
        assertTrue(Gallery.inserted.contains(file.getPath() + "|篆体字|福"));
        return file;
    }

    @Test
    public void savesPngOrJpeg() throws Exception {
        assertTrue(save(R.id.radio_png).getName().endsWith(".png"));
        Thread.sleep(1000);
        assertTrue(save(R.id.radio_jpg).getName().endsWith(".jpg"));
    }

    @Test
    public void emptyTextIsNotSaved() {
        ((EditText) page.getView().findViewById(R.id.edittext_intput)).setText("  ");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_picture));
        assertEquals("当前篆体字内容为空，保存失败", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
