/*
 * Pages through full-screen previews of pictures given as local file paths or as remote addresses.
 * For each page, bindImage loads the picture twice with Picasso: once into a SizeCaptureTarget to
 * record its pixel size, and once into the view, optionally mirrored. After the load it chooses
 * crop or fit by comparing the picture's aspect ratio with the screen's. A tap closes the hosting
 * activity or dialog. The button on each page flips the adapter-wide mirrored flag and rebinds
 * that page. On remote pictures, a long press opens a menu whose save item writes the shown view
 * to external storage as a JPEG.
 */
package org.norneto.common.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import org.chengpu.album.widget.PhotoAttacher;
import org.norneto.common.R;
import org.norneto.common.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CirclePreviewPagerAdapter extends PagerAdapter {

    private static final String TAG = CirclePreviewPagerAdapter.class.getSimpleName();
    private List<String> pictures;
    /**
     * Used only when activity is null, to dismiss the preview and to supply a context; one of the
     * two must be set.
     */
    private android.support.v7.app.AppCompatDialog dialog;
    /**
     * True means paths are file-system paths loaded as File objects; false means they are loaded
     * as strings and can be saved from the long-press menu.
     */
    private boolean localFile;
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * Shared by all pages, so toggling it on one page also affects later binds of the other pages.
     */
    private boolean mirrored = false;

    public CirclePreviewPagerAdapter(List<String> pictures, android.support.v7.app.AppCompatActivity activity,
            android.support.v7.app.AppCompatDialog dialog, boolean localFile) {
        this.pictures = pictures;
        this.activity = activity;
        this.dialog = dialog;
        this.localFile = localFile;
    }

    // Records the size of the loaded bitmap
    class SizeCaptureTarget implements Target {

        /**
         * Stays 0 until onBitmapLoaded runs; bindImage treats a width of 0 as an unknown size.
         */
        int width;
        int height;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }

    // Returns 0 when saved, 1 when saving failed, 2 when external storage is not mounted
    private int saveImage(ImageView imageView) {

        // Captures what the view currently draws, including any mirroring and scaling, not the
        // source file.
        imageView.buildDrawingCache();
        Bitmap bitmap = imageView.getDrawingCache();

        // 获取保存的文件夹个路径
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return 2; // external storage is not mounted
        }

        // Files go into a folder named after the app at the external storage root, created on
        // first save.
        File externalDir = Environment.getExternalStorageDirectory();
        File file = new File(externalDir.getAbsolutePath() + "/" + AppUtils.getAppName());
        if (!file.exists()) {
            file.mkdirs();
        }

        Date date = new Date();
        // Names have one-second resolution, so two saves in the same second produce the same file
        // name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        FileOutputStream out = null;
        String targetFile = "";
        boolean res = false;
        try {
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap
                    .getConfig());
            Canvas canvas = new Canvas(newBitmap);
            // The white fill gives transparent parts of the picture a white background, since JPEG
            // has no alpha channel.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            targetFile = file.getAbsolutePath() + "/" + formatter.format(date) + ".jpg";
            out = new FileOutputStream(targetFile);

            // Quality 100 is the highest JPEG setting; res keeps the result of compress, so a
            // false result returns 1.
            res = newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            res = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (res) {
            try {
                // After a successful write, hands the file to MediaStore.Images.Media.insertImage
                // with the app name as the title, then broadcasts a media-scan intent for its file
                // URI.
                MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                        targetFile, AppUtils.getAppName(), "");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 最后通知图库更新
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .parse("file://" + targetFile)));
            return 0;
        }
        return 1;
    }

    private void bindImage(ViewGroup group, final ImageView imageView, final String path, final View anchor) {
        // Wraps the image view so taps and long presses are routed through the listeners set
        // below.
        final PhotoAttacher photoAttacher = new PhotoAttacher(imageView);
        photoAttacher.setOnPhotoTapListener(new PhotoAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Closes whichever container hosts the pager: the activity if one was given,
                // otherwise the dialog.
                if (activity != null) {
                    activity.finish();
                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void onOutsidePhotoTap() {

            }
        });

        photoAttacher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!localFile) {
                    Context context = getContext();
                    PopupMenu popupMenu = new PopupMenu(context, anchor, Gravity.TOP);
                    popupMenu.setOnMenuItemClickListener(new PictureMenuListener(localFile, imageView, path));
                    popupMenu.inflate(R.menu.menu_picture_preview);
                    popupMenu.show();
                    return true;
                }
                // Local files show no menu, and returning false leaves the long press unconsumed.
                return false;
            }
        });

        Picasso picasso = Picasso.with(group.getContext());
        RequestCreator creator = null;
        // Local paths are wrapped in File so Picasso reads them from disk; other paths are passed
        // through as addresses.
        if (localFile) {
            creator = picasso.load(new File(path));
        } else {
            creator = picasso.load(path);
        }
        Logger.logInfo(TAG, "ScreenUtils.getScreenWidth():" + ScreenUtils.getScreenWidth()
                + ", ScreenUtils.getScreenHeight():" + ScreenUtils.getScreenHeight());

        final SizeCaptureTarget target = new SizeCaptureTarget();
        // A separate request whose only job is to fill target.width and target.height for the
        // scale decision in onSuccess.
        creator.into(target);

        // The transform is added after the size request, so the recorded size is of the unmirrored
        // bitmap; a horizontal flip keeps width and height anyway.
        if (mirrored) {
            creator = creator.transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    Matrix matrix = new Matrix();
                    // Scale x by -1 and y by 1: a horizontal mirror with no translation.
                    matrix.setValues(new float[]{-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f});
                    Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source
                            .getHeight(), matrix, true);
                    // When a new bitmap is returned the source is recycled, which Picasso expects
                    // of transformations.
                    if (result != source) {
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    // Picasso uses this key in its cache key, so mirrored and unmirrored loads of
                    // one path are cached apart.
                    return "transform";
                }
            });
        }

        creator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Refreshes the attacher once the drawable has changed, before the scale type is
                // set.
                photoAttacher.update();
                int height = target.height;
                int width = target.width;

                // Crop only pictures that are relatively taller than the screen
                if (width == 0
                        || (height > width && ((double) height / width) >= ((double) ScreenUtils.getScreenHeight() /
                        ScreenUtils.getScreenWidth()))) {
                    // On a 1080 x 1920 screen (ratio about 1.78), a 1000 x 3000 picture (ratio 3)
                    // is cropped, while 1080 x 1440 or any landscape picture is fitted.
                    photoAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    photoAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Prefers the activity; otherwise it relies on dialog being non-null.
     */
    private Context getContext() {
        if (activity != null) {
            return activity;
        } else {
            return dialog.getContext();
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View viewItem = inflater.inflate(R.layout.item_circle_preview, container, false);
        final ImageView imageView = (ImageView) viewItem.findViewById(R.id.ivContent);
        // The inflated page is added to the container and returned as its key, which
        // isViewFromObject and destroyItem rely on.
        container.addView(viewItem);

        final String path = pictures.get(position);
        final View anchor = viewItem.findViewById(R.id.tvAnchor);
        FloatingActionButton fab = (FloatingActionButton) viewItem.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMirror();
                // Rebinding starts a new load, so the flipped flag takes effect on this page right
                // away.
                bindImage(container, imageView, path, anchor);
            }
        });

        bindImage(container, imageView, path, anchor);
        return viewItem;
    }

    public void toggleMirror() {
        this.mirrored = !this.mirrored;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return pictures == null ? 0 : pictures.size();
    }

    /**
     * Handles the long-press menu; its localFile argument is not stored.
     */
    class PictureMenuListener implements PopupMenu.OnMenuItemClickListener {

        ImageView imageView;
        String path;

        public PictureMenuListener(boolean localFile, ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (item.getItemId() == R.id.menu_picture_save) {
                int res = saveImage(imageView);
                String msg = null;
                // Codes 1 and 2 from saveImage both show the failure message.
                if (res == 0) {
                    msg = "图片保存成功";
                } else {
                    msg = "图片保存失败";
                }
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }

            // Returns false for every item, including the save item it handles.
            return false;
        }
    }
}
