/*
 * Builds MainActivity from the package's launch intent, then idles in 50 rounds so the grid and
 * its images can settle. After that it prints the title of every cell, or "(off screen)" for a
 * position that findViewHolderForAdapterPosition gives as null because no view was laid out for
 * it. Finally it draws the decor view into an ARGB_8888 bitmap and writes that bitmap as a PNG;
 * the NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.ixdato.roqya.Sheikhs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here, as Android's launcher would: opens the launcher
 * screen, prints its cells and saves a picture of it to target/launcher.png. Not a test; run it with
 * mvn -B test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixdato.roqya.Sheikhs");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int i = 0; i < 50; i++) Broadcasts.idleFor(20);
        System.out.println("Screen: " + activity.getTitle());
        RecyclerView grid = activity.findViewById(R.id.grid);
        for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
            RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(position);
            System.out.println("Cell " + position + ": " + (cell != null ? ((TextView) cell.itemView.findViewById(R.id.title)).getText() : "(off screen)"));
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already have been
        // laid out; at the default density, w360dp-h640dp gives 360 by 640 px.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist. PNG is lossless, so the quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/launcher.png");
    }
}
