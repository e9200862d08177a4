/*
 * Runs the app inside Robolectric from the intent a launcher or a browser would send. It follows
 * each activity the app starts by itself, then prints the last screen's title, its visible texts
 * and any showing dialog, and writes a PNG of it. The link property chooses between the package's
 * launch intent and a browsable VIEW intent resolved to one of the app's activities. start builds
 * each activity through its full lifecycle, and screenshot draws the window with the dialog laid
 * over it.
 */
package com.mibetor.uploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Service;

/**
 * Starts the app as a launcher or a browser would (not a test): mvn test -Dtest=Launch
 * [-Dlink=URL], with the stand-ins of stubs/ running. Prints the screen that shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Both are set up before any activity is built, because the first activity runs its whole
        // setup as soon as start is called.
        Service.start(new File("target/uploads"));
        Media.register();
        String link = System.getProperty("link");
        Intent intent;
        // An unset or empty link means a launcher start. Otherwise the link becomes a VIEW intent
        // in the browsable category, as a browser sends it.
        if (link == null || link.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            // resolveActivity picks the activity whose filter accepts the link. Its component is
            // then set explicitly, because start loads the class from the component name. When no
            // activity accepts the link, info is null and the run stops with an exception.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }

        Activity activity = start(intent);
        // Follows the screens that the app opens by itself, as a person would see them.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null
                && next.getComponent() != null; ) {
            activity = start(next);
        }
        // Runs the work still posted to the main looper, so the printed texts and the screenshot
        // show the last screen as it settles.
        ShadowLooper.idleMainLooper();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage()
                    : dialog.getClass().getSimpleName()));
        }
        screenshot(activity, dialog, new File("target/screen.png"));
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, so an empty form still lists what each
            // field asks for. The isShown check above skips hidden views and their whole subtree.
            CharSequence value = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (value != null && value.length() > 0) {
                System.out.println("  " + value);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, Dialog dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least one pixel in each direction, since
        // createBitmap rejects a zero size when the view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 dims the screen by about half, as a dialog's backdrop does. The
            // translate then centres the dialog's window: a 1080x1920 root and a 900x600 dialog
            // give an offset of (90, 660).
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Creates target/ if it does not exist yet, so the output stream can open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
