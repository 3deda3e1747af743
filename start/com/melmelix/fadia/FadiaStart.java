package com.melmelix.fadia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, its host here: launches FadiaFragmentActivity through the real
 * manifest and FadiaApplication, runs the services it starts as the device would, and saves what
 * the window shows to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FadiaStart extends FadiaTestCase {
    @Test
    public void start() throws Exception {
        launch();
        System.out.println("Services run: " + names(runServices()));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
