/*
 * Draws the typed text in a chosen seal-script font as a grid of characters in an image view, and
 * saves that image to external storage. initViews loads the asset fonts into typefaces, wires the
 * font and size spinners and the text box so each change calls updatePreview, and then finds the
 * image view. updatePreview reads the shared fontIndex, fontSizeIndex and reversed fields and
 * draws a fresh bitmap each time. The options menu toggles reversed or opens the save dialog,
 * whose confirm button calls saveImage to write the bitmap now shown, register it with the gallery
 * and return a code that the dialog turns into a toast.
 */
package org.norneto.zhuanti.character;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norneto.zhuanti.R;
import org.norneto.zhuanti.ValueHolder;

/**
 * 篆体符号Fragment
 */
public class CharacterTabFragment extends Fragment {
    private EditText editText;

    private ImageView imageView;

    private Spinner fontSpinner;

    /**
     * fontNames and fontPaths are parallel arrays picked by the same fontIndex, and index 3 (繁角篆)
     * gets the unspaced layout in updatePreview.
     */
    private String[] fontNames = { "小篆", "金文大篆", "繁篆书", "繁角篆" };

    private String[] fontPaths = { "fonts/fangzheng.ttf", "fonts/dazhuan.ttf",
            "fonts/fanzhuanshu.ttf", "fonts/dfjz.ttf" };

    /**
     * Filled in fontPaths order by initViews, skipping any font that fails to load; updatePreview
     * indexes it with fontIndex.
     */
    private List<Typeface> typefaces = new ArrayList<Typeface>();

    private int fontIndex = 0;

    /**
     * Entries are sp sizes read with Integer.parseInt in updatePreview, so each one must be a
     * plain integer string.
     */
    private String[] fontSizes = { "15", "20", "40", "60", "80", "100", "120",
            "150", "200", "300" };

    private int fontSizeIndex = 0;

    /**
     * Toggled by the reverse menu item; when true, the preview is mirrored left to right before
     * display, and saveImage stores that mirrored image.
     */
    private boolean reversed = false;

    private static final String logTag = CharacterTabFragment.class.getName();

    /**
     * 保存图片
     * 
     * @return 结果码：0：成功，1：失败，2：SD卡无法访问
     */
    private int saveImage(ValueHolder<String> path, int imgFormatId) {
        // Saves whatever bitmap updatePreview last set on the image view.
        BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = bd.getBitmap();
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return 2;
        }

        File sDcardFile = Environment.getExternalStorageDirectory();

        // 创建文件夹
        File myPicPath = new File(sDcardFile.getAbsolutePath() + "/zhuanti");
        if (!myPicPath.exists()) {
            myPicPath.mkdirs();
        }

        String localPath = "";
        Date now = new Date();
        // The file name is the current time in this pattern plus .png or .jpg, placed in the
        // zhuanti folder.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        FileOutputStream fout = null;
        boolean success = true;

        try {

            // The preview has a transparent background. Drawing it onto a white-filled copy gives
            // white behind the strokes in both formats, since JPEG stores no alpha channel.
            Bitmap pictureBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(pictureBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // Any other id, including -1 when no button is checked, saves as JPEG; both formats
            // use quality 100.
            if (imgFormatId == R.id.radio_png) {
                localPath = myPicPath.getAbsolutePath() + "/" + sdf.format(now)
                        + ".png";
                fout = new FileOutputStream(localPath);
                success = pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);

            } else {
                localPath = myPicPath.getAbsolutePath() + "/" + sdf.format(now)
                        + ".jpg";
                fout = new FileOutputStream(localPath);
                success = pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            }

        }
        catch (FileNotFoundException en) {
            en.printStackTrace();
            success = false;
        }
        finally {
            // The stream is closed whether or not compress succeeded; a close failure is only
            // printed and leaves the result code unchanged.
            try {
                if (fout != null) {
                    fout.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 返回保存结果
        if (success) {
            // path.value is set only on success, so callers should read it only for code 0.
            path.value = localPath;

            // 加入系统图库并通知媒体扫描
            try {
                // Inserts the file into the system gallery with title 篆体字 and the input text as
                // description, then broadcasts a scan request for the same file URI. An insert
                // failure is only printed, and the result is still 0.
                MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                        localPath, "篆体字", editText.getText().toString());
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + localPath)));
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * Flips a bitmap either vertically or horizontally.
     * 
     * @param image bitmap to flip.
     * @param type Flip type vertical or horizontal.
     * @return new flipped bitmap.
     */
    public static Bitmap flipBitmap(Bitmap image, int type) {
        float[] matrixValues = null;
        // Type 0 negates x, mirroring left-right; type 1 negates y, mirroring top-bottom.
        // Bitmap.createBitmap applies the matrix with filtering and returns a new bitmap of the
        // same size. Any other type returns null.
        if (type == 0) {
            matrixValues = new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
        }
        else if (type == 1) {
            matrixValues = new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1 };
        }

        if (matrixValues != null) {
            Matrix matrix = new Matrix();
            matrix.setValues(matrixValues);
            return Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                    image.getHeight(), matrix, true);
        }

        return null; // return null if wrong !
    }

    /**
     * 显示保存对话框
     */
    private void showSaveDialog() {

        // The text is trimmed first, so input made only of whitespace is also refused.
        String inputText = editText.getText().toString().trim();

        if (inputText.length() == 0) {

            Toast.makeText(getContext(), "当前篆体字内容为空，保存失败", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());
        builder.setTitle("篆体字保存成图片");

        LayoutInflater factory = LayoutInflater.from(getContext());
        final View textEntryView = factory.inflate(R.layout.dialog_save, null);

        // Final so the confirm listener can read the checked format when the button is pressed,
        // not when the dialog is built.
        final RadioGroup radioGroup = (RadioGroup) textEntryView
                .findViewById(R.id.radioGroup_picformat);

        builder.setView(textEntryView);

        // 确定
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ValueHolder<String> path = new ValueHolder<String>();
                int rtnCode = saveImage(path, radioGroup.getCheckedRadioButtonId());

                if (rtnCode == 0) {

                    Toast.makeText(getContext(), "图片保存成功保存到" + path.value,
                            Toast.LENGTH_LONG).show();
                }
                else if (rtnCode == 1) {
                    Toast.makeText(getContext(), "图片保存失败", Toast.LENGTH_LONG)
                            .show();
                }
                else if (rtnCode == 2) {
                    Toast.makeText(getContext(), "sd卡不能访问导致图片保存失败",
                            Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });

        // 取消
        builder.setNegativeButton("取消", null);

        builder.show();
    }

    /**
     * 各个控件初始化
     */
    public void initViews(View v) {
        AssetManager mgr = getActivity().getAssets();

        // A font that fails to load shows a toast and the loop goes on, so typefaces can end up
        // shorter than fontNames.
        for (int i = 0; i < fontPaths.length; i++) {

            try {
                Typeface tf = Typeface.createFromAsset(mgr, fontPaths[i]);
                typefaces.add(tf);
            }
            catch (Exception ex) {
                Toast.makeText(getActivity(), fontPaths[i] + "载入失败", Toast.LENGTH_LONG)
                        .show();
            }
        }

        fontSpinner = (Spinner) v.findViewById(R.id.spinner_font);

        // 简单字符串数据适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, fontNames);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        fontSpinner.setAdapter(adapter);

        fontSpinner.setOnItemSelectedListener(
                new android.widget.AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int pos, long id) {
                        // Picking a font or size redraws and hides the keyboard, while typing
                        // redraws with the keyboard left open.
                        fontIndex = pos;
                        updatePreview(true);
                    }
                });
        fontSpinner.setPrompt("请选择字体");

        // Font size
        Spinner fontSizeSpinner = (Spinner) v
                .findViewById(R.id.spinner_font_size);

        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item,
                fontSizes);

        sizeAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        fontSizeSpinner.setAdapter(sizeAdapter);

        fontSizeSpinner.setOnItemSelectedListener(
                new android.widget.AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int pos, long id) {
                        fontSizeIndex = pos;
                        updatePreview(true);
                    }
                });

        fontSizeSpinner.setPrompt("请选择字体大小");
        // (10 - 1) / 2 + 1 = 5, so the size spinner starts at "100".
        fontSizeSpinner.setSelection((fontSizes.length - 1) / 2 + 1);

        editText = (EditText) v.findViewById(R.id.edittext_intput);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s,
                    int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                    int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePreview(false);
            }
        });

        // image view init
        imageView = (ImageView) v.findViewById(R.id.imageview_show);

    }

    /**
     * 更新显示
     */
    public void updatePreview(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // 获取初始化实际所占用的宽和高
        int width = imageView.getWidth();
        int height = imageView.getHeight();

        // Before layout the view reports a width or height of 0; no bitmap can be made at that
        // size, so the method logs and leaves the preview as it is.
        if ((width > 0) && (height > 0)) {
            Bitmap bmp = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint();
            paint.setTypeface(typefaces.get(fontIndex));

            WindowManager wm = getActivity().getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // The entry is in sp and is converted to pixels with the display metrics, so the same
            // entry gives larger text on denser screens or with a larger font scale.
            float textSize = Integer.parseInt(fontSizes[fontSizeIndex]);
            textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, textSize,
                    dm);

            paint.setTextSize(textSize);
            paint.setAntiAlias(true);

            float textSizeWidth;
            float textSizeHeight;

            // 去除editText中的键盘联想内容

            Editable text = editText.getText();
            // While an input method is composing, the composing span holds text that is not yet
            // committed, and it is cut out so only committed characters are drawn. For "abcde"
            // with span 3..5 the drawn text is "abc"; with span 1..3 it is "ade".
            int composingStart = BaseInputConnection
                    .getComposingSpanStart(text);
            int composingEnd = BaseInputConnection.getComposingSpanEnd(text);

            StringBuilder b = new StringBuilder();
            if (composingStart != -1 && composingEnd != -1) {
                b.append(text.subSequence(0, composingStart).toString());

                if (composingEnd != text.length()) {
                    b.append(text.subSequence(composingEnd, text.length()));
                }
            }
            else {
                b.append(text.toString());
            }

            String inputText = b.toString();

            // A cell width of 0.7 and a line height of 0.9 of the text size pack characters
            // tighter than their full size; a 40 px size gives 28 by 36 px cells.
            textSizeWidth = textSize * 0.7f;

            // 平行行间距，增加间距
            textSizeHeight = textSize * 0.9f;

            // 繁角篆不需要间距
            if (fontIndex == 3) {
                textSizeWidth = textSize;
                textSizeHeight = textSizeWidth;
            }

            // Both counts are truncated. Characters beyond columnCount × rowCount are not drawn,
            // and a size wider than the view gives columnCount = 0 and an empty image.
            int columnCount = (int) (width / textSizeWidth);
            int rowCount = (int) (height / textSizeHeight);

            // Centers the columns in the leftover width, then shifts them left by 0.2 of the size
            // for every font except 繁角篆. Example: width 300 and cell 28 give columnCount 10 and
            // (300 % 28) / 2 = 10, minus 8 for a 40 px size, so the offset is 2.
            float leftOffset = (width % textSizeWidth) / 2;

            // 根据字体位置调整水平偏移
            if (fontIndex != 3) {
                leftOffset -= textSize * 0.2f;
            }

            boolean done = false;

            // Characters fill left to right, row by row, at index j * columnCount + i. done stops
            // both loops once the text runs out. Each baseline sits at textSizeHeight * (j + 1),
            // so the first row is one line height down.
            for (int j = 0; j < rowCount && !done; j++) {
                for (int i = 0; i < columnCount; i++) {
                    int index = j * columnCount + i;

                    if (index >= inputText.length()) {
                        done = true;
                        break;
                    }

                    canvas.drawText(String.valueOf(inputText.charAt(index)),
                            leftOffset + textSizeWidth * i,
                            textSizeHeight * (j + 1),
                            paint);

                }
            }

            if (reversed) {
                // Mirrors the whole drawn grid left to right, so the character order is reversed
                // as well.
                bmp = flipBitmap(bmp, 0);
            }

            imageView.setImageBitmap(bmp);
        }
        else {
            Log.i(logTag, "width:" + width + ", height:" + height
                    + ", return.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_zhuanti, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_a_zhuanti, container, false);

        initViews(v);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reverse redraws and returns true. The save item opens the dialog, then breaks out and
        // returns false.
        switch (item.getItemId()) {

        // 切换翻转状态
        case R.id.menu_reverse:
            reversed = !reversed;
            updatePreview(false);
            return true;

        case R.id.menu_save_picture:
            showSaveDialog();

            break;
        }

        return false;
    }
}
