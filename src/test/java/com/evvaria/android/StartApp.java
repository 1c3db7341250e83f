package com.evvaria.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evvaria.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;

/**
 * The start command: boots the app under Robolectric as a phone would, with the replacement server
 * (stubs/server) on this machine. The Application from the manifest, then its launcher activity;
 * each screen is shown until it starts the next one, and the services it starts are run by this
 * host as Android would. It prints what each screen shows and saves the home screen, as it opens
 * and with its drawer open, as home.png and home-drawer.png in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void startsOnHomeScreenWithDrawer() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ch.blt.mobile.android.App);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = null;
        do {
            assertNotNull("no next screen", next);
            if (screen != null) {
                screen.pause().stop();
                if (screen.get().isFinishing()) {
                    screen.destroy();
                }
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
            print(screen.get());
            next = waitForNextScreen(screen.get());
        } while (!(screen.get() instanceof HomeActivity));
        HomeActivity home = (HomeActivity) screen.get();
        for (; next != null; next = shadowOf(home).getNextStartedActivity()) {
            System.out.println("-> started on top of it: " + next);
        }
        System.out.println("Saved " + savePng(home.getWindow().getDecorView(), "home.png"));

        home.getDrawerLayout().openDrawer(home.getDrawerList(), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.getDrawerLayout().isDrawerOpen(home.getDrawerList()));
        assertTrue(home.getDrawerList().getAdapter().getCount() > 0);
        System.out.println("Saved " + savePng(home.getWindow().getDecorView(), "home-drawer.png"));
    }

    /**
     * Lets the main looper run, and runs the services that were started, until the activity starts
     * another one or five seconds pass.
     */
    private static Intent waitForNextScreen(Activity activity) throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TestNetwork.runStartedServices();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + title + "\"");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Visible texts, and the rows of each list (those of a hidden one, such as a closed drawer, too).
     */
    private static void print(View view, String indent) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            String kind = view.isShown() ? "row " : "hidden row ";
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) view), row);
                System.out.println(indent + kind + i + ":" + row);
            }
        } else if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the view into a PNG in the build directory, the folder of the resource package that
     * the build hands Robolectric.
     */
    private static File savePng(View view, String name) throws Exception {
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File file = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), name);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
