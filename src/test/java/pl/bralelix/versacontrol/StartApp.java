package pl.bralelix.versacontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.versacontrol.activity.SplashActivity_;
import pl.bralelix.versacontrol.dao.Central;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (the manifest's application, then the launcher SplashActivity_),
 * lets the splash pass, follows the screens it starts and shows the screen it lands on: the visible
 * texts of its view tree on stdout and a screenshot in target/start-screen.png. Not a test (no
 * assertions; surefire leaves Start*.java out of the default run):
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcentrals=Home,Office] [-Dpassword=secret1]
 *
 * -Dcentrals saves these centrals (and skips the first-start password offer) before the start,
 * -Dpassword sets the app password (the start then lands on the unlock screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startStandIns() {
        // Stand-in servers of the other parts (relay/panel, notification server, store page,
        // ONVIF camera; stubs/, 127.0.0.1 only) are started here.
    }

    @AfterClass
    public static void stopStandIns() {
        // ... and stopped here.
    }

    @Test
    public void start() throws Exception {
        Versa app = Versa_.getInstance();
        System.out.println("== application: " + app.getClass().getName());
        prepareData(app);

        Activity screen = Robolectric.buildActivity(SplashActivity_.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity_.class)).setup().get();
        System.out.println("== started: " + screen.getClass().getName());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Robolectric does not launch started activities by itself: follow them.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("== started: " + next.getComponent().getClassName()
                    + (next.getAction() != null ? " (" + next.getAction() + ")" : ""));
            try {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            } catch (Throwable e) {
                System.out.println("== could not open it: " + e);
                break;
            }
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        System.out.println("== landed on: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        printTexts(screen.getWindow().getDecorView(), "  ");
        if (dialog != null) {
            System.out.println("== dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        File png = new File("target/start-screen.png");
        screenshot(screen, dialog, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void prepareData(Versa app) {
        Prefs_ prefs = new Prefs_(app);
        String centrals = System.getProperty("centrals", "").trim();
        if (!centrals.isEmpty()) {
            prefs.edit().firstStart().put(false).apply();
            long number = 0;
            for (String name : centrals.split(",")) {
                Central central = new Central(null, name.trim(), String.format("00:1B:9C:00:00:%02X", number),
                        "00 00 00 00 00 00 00 00", "1234", (int) (number % 4), false, false, "0000000", true,
                        false, number, null, null, null, null, null);
                app.getDao().getCentralDao().insert(central);
                number++;
            }
        }
        String password = System.getProperty("password", "");
        if (!password.isEmpty()) {
            String salt = PasswordHelper.generateSalt();
            prefs.edit().firstStart().put(false).salt().put(salt)
                    .password().put(PasswordHelper.generateHash(password, salt))
                    .passwordEnabled().put(true).apply();
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString().trim();
            if (!text.isEmpty()) {
                System.out.println(indent + text);
            } else if (textView instanceof EditText && textView.getHint() != null) {
                System.out.println(indent + "[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(Activity screen, Dialog dialog, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
