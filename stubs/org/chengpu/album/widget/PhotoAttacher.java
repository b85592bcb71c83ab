// Small replacement for the album library's photo attacher, written for this project: taps and long
// presses on an ImageView, no zooming.
package org.chengpu.album.widget;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoAttacher {

    public interface OnPhotoTapListener {
        /** x and y are fractions (0..1) of the shown picture's width and height. */
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    private final ImageView imageView;
    private OnPhotoTapListener tapListener;
    private float lastX = -1, lastY = -1;

    public PhotoAttacher(ImageView imageView) {
        this.imageView = imageView;
        // The touch listener only remembers where the finger went down; the click that follows
        // (or performClick in a test, which taps the centre) reports the tap.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return false;
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float x = lastX >= 0 ? lastX : v.getWidth() / 2f;
                float y = lastY >= 0 ? lastY : v.getHeight() / 2f;
                lastX = lastY = -1;
                tap(x, y);
            }
        });
    }

    private void tap(float x, float y) {
        if (tapListener == null) {
            return;
        }
        // The picture's rectangle on screen; with no picture yet the whole view counts as it.
        RectF rect = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageView.getImageMatrix().mapRect(rect);
            rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        }
        if (rect.isEmpty()) {
            tapListener.onPhotoTap(imageView, 0.5f, 0.5f);
        } else if (rect.contains(x, y)) {
            tapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
        } else {
            tapListener.onOutsidePhotoTap();
        }
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.tapListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        imageView.setOnLongClickListener(listener);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /** Recomputes the image matrix after the drawable changed (ImageView does so on layout). */
    public void update() {
        imageView.requestLayout();
        imageView.invalidate();
    }
}
