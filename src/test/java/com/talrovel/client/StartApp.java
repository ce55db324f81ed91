/*
 * Follows the launcher's chain of screens, building each activity the previous one started until
 * one starts none. It then draws the last screen to a bitmap and prints its visible texts.
 * StubServer runs throughout and is stopped in finally. Native graphics mode gives the views real
 * sizes to draw.
 */
package com.talrovel.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher as Android would, follows the screens it opens, lets the last one settle, then saves the
 * visible screen as target/start-screen.png and prints its texts. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // Stops when a screen starts nothing, or starts something through an intent with no
            // component.
            while (intent != null && intent.getComponent() != null) {
                System.out.println("start " + intent.getComponent().getClassName());
                activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                        .setup().get();
                ShadowLooper.idleMainLooper();
                // Only the first activity each screen started is followed.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // the screen's own background work (such as the register screen's internet probe) comes back first
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // Tasks still queued on AsyncTask's serial executor are drained before drawing.
            FreshApp.drainTasks();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a width or height of zero makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints TextViews that are shown. Children of a hidden
     * group are still visited but print nothing, because isShown also checks ancestors.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
