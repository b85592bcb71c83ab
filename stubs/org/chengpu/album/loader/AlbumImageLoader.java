// Small replacement for the album library's image loader, written for this project: a sampled
// decode of a local file into an ImageView.
package org.chengpu.album.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class AlbumImageLoader {

    private static final AlbumImageLoader INSTANCE = new AlbumImageLoader();

    public static AlbumImageLoader getInstance() {
        return INSTANCE;
    }

    /** Decodes path at the largest power-of-two reduction still covering width x height. */
    public void loadImage(ImageView imageView, String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width
                && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        imageView.setImageBitmap(bitmap);
    }
}
