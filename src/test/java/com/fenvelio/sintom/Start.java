/*
 * Starts the server replacement and a phone, then launches the launcher activity and follows the
 * first activity it asks for into a real Robolectric activity. That activity's decor view is drawn
 * into a bitmap, which is written as a PNG, and then the visible texts of its view tree are
 * printed depth-first. The screen is whichever class the launcher's intent names, loaded by
 * reflection, so the output shows what the launcher actually chose.
 */
package com.fenvelio.sintom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvelio.sintom.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): starts the server replacement, then the launcher activity on a
 * phone, which sends the user to the login screen; writes that screen to target/start.png and
 * prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        ReplacementServer.start();
        Phone.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If the launcher starts nothing, this is null and the next line throws
        // NullPointerException.
        Intent login = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(login.getComponent().getClassName())
                .asSubclass(Activity.class), login).setup().get();
        View root = screen.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so this needs
        // setup to have laid the view out; native graphics mode makes the drawn pixels real.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is true only when the view and all its ancestors are visible; empty texts are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in index order, so texts print in the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
