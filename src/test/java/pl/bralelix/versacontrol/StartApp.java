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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.bralelix.onvifcamera.CameraStandIns;
import pl.bralelix.stand.camera.OnvifCameraStandIn;
import pl.bralelix.stand.notif.StorePage;
import pl.bralelix.stand.panel.PanelStandIn;
import pl.bralelix.stand.panel.PanelState;
import pl.bralelix.versacontrol.activity.SplashActivity_;
import pl.bralelix.versacontrol.at.CheckLatestVersionAT;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.service.CommunicationService;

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
 * the first one as the stand-in panel's central (with one, the start connects to it),
 * -Dpassword sets the app password (the start then lands on the unlock screen).
 * The stand-ins run on 127.0.0.1 meanwhile: relay + panel (port 3030), notification server (1417)
 * with the push service, store page and ONVIF camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private PanelState panel;
    private PanelStandIn relay;
    private CommunicationService service;
    private NotifStandIns notifications;
    private StorePage store;
    private OnvifCameraStandIn camera;

    /** The stand-in servers (stubs/, 127.0.0.1 only) and the host's part, as the tests set them up. */
    @Before
    public void startStandIns() throws Exception {
        panel = new PanelState();
        relay = PanelTestBase.startRelay(panel);
        service = PanelTestBase.bindService();
        notifications = new NotifStandIns();
        notifications.server.addCentral(panel.mac, panel.code, false, "127.0.0.1");
        store = new StorePage(0);
        store.publish(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME);
        CheckLatestVersionAT.storeListingUrl = store.listingUrl();
        camera = CameraStandIns.startCamera();
        CameraStandIns.wifi();
        CameraStandIns.playable(CameraStandIns.MAIN_PLAYBACK);
    }

    @After
    public void stopStandIns() throws Exception {
        service.onDestroy();
        relay.stop();
        notifications.close();
        store.close();
        camera.stop();
    }

    @Test
    public void start() throws Exception {
        Versa app = Versa_.getInstance();
        System.out.println("== application: " + app.getClass().getName());
        prepareData(app);

        Activity screen = Robolectric.buildActivity(SplashActivity_.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity_.class)).setup().get();
        System.out.println("== started: " + screen.getClass().getName());

        // Robolectric does not launch started activities by itself: follow them.
        for (int i = 0; i < 5; i++) {
            Intent next = awaitNextStarted(app);
            if (next == null) {
                break;
            }
            System.out.println("== started: " + next.getComponent().getClassName()
                    + (next.getAction() != null ? " (" + next.getAction() + ")" : ""));
            try {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            } catch (Throwable e) {
                System.out.println("== could not open it: " + e);
                break;
            }
        }
        show(screen, "target/start-screen.png");
    }

    /**
     * Runs the main looper (its clock too, for the screens' delays) while the screen works, until
     * it starts another activity; null when it started none within 10 s.
     */
    private static Intent awaitNextStarted(Versa app) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Shows the screen landed on: the visible texts of its view tree and of its shown dialog on
     * stdout, and a screenshot of both in the PNG file png.
     */
    public static void show(Activity screen, String png) throws Exception {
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
        File file = new File(png);
        screenshot(screen, dialog, file);
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private void prepareData(Versa app) {
        Prefs_ prefs = new Prefs_(app);
        String centrals = System.getProperty("centrals", "").trim();
        if (!centrals.isEmpty()) {
            prefs.edit().firstStart().put(false).apply();
            long number = 0;
            for (String name : centrals.split(",")) {
                // The first is the stand-in panel's central (user 1234); the others are unknown to the relay.
                Central central = new Central(null, name.trim(),
                        number == 0 ? panel.mac : String.format("00:1B:9C:00:00:%02X", number),
                        number == 0 ? panel.code : "00 00 00 00 00 00 00 00", "1234", (int) (number % 4), false, false, "0000000", true,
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
