package org.norneto.zhuanti;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.server.CircleServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as the launcher does (ZhuantiApp, then MainActivity) with the
 * replacement server running, and writes the first screen to target/screenshot.png. Not part of
 * the tests: run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CircleServer server = CircleServer.start();
        System.setProperty("api.server", server.url());
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("org.norneto.zhuanti", MainActivity.class.getName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            Pages.idle();
            View screen = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + main.getTitle() + " against " + server.url() + "; screenshot: " + file.getAbsolutePath());
        } finally {
            System.clearProperty("api.server");
            server.stop();
        }
    }
}
