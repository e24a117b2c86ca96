/*
 * Covers where the splash leads after its delay of about 2 s. On first start it offers a password
 * and stores a validated one; a stored password leads to AuthorizationActivity_; skipping the
 * offer leads to main. When not first start and a MAC comes with the intent, it goes to main at
 * once with the action and MAC. A separate test upgrades a schema of version 6 through the
 * production open helper. Prefs, dialogs and the next started intent come from StartupTestSupport.
 */
package pl.bralelix.versacontrol.activity;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.versacontrol.Config;
import pl.bralelix.versacontrol.GreenDaoProdOpenHelper;
import pl.bralelix.versacontrol.PasswordHelper;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.DaoMaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.bralelix.versacontrol.activity.StartupTestSupport.*;

/** The splash and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * 2500 ms on the looper clock gets past the splash delay.
     */
    private SplashActivity_ startSplash() {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        idleFor(2500);
        return splash;
    }

    @Test
    public void firstStartOffersPasswordAndStoresIt() {
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.tv_version)).getText().toString().startsWith("v"));
        // After 1000 ms there is still no dialog; the remaining 1500 ms brings up the password
        // offer.
        idleFor(1000);
        assertNull("the splash stays 2 s", latestDialog());
        idleFor(1500);

        AlertDialog offer = latestDialog();
        assertEquals(splash.getString(R.string.password_enable), message(offer).toString());
        // firstStart is already false while the offer is showing, before any answer.
        assertFalse(prefs().firstStart().get());
        click(offer, DialogInterface.BUTTON_POSITIVE);

        AlertDialog passwordDialog = latestDialog();
        TextView password = passwordDialog.findViewById(R.id.et_password);
        TextView repeat = passwordDialog.findViewById(R.id.et_repeat);
        password.setText("short");
        repeat.setText("short");
        // "short" has five characters and is refused, so the dialog stays open.
        click(passwordDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue("too short: stays open", passwordDialog.isShowing());
        password.setText(PASSWORD);
        repeat.setText(PASSWORD + "x");
        click(passwordDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue("repeat differs: stays open", passwordDialog.isShowing());
        repeat.setText(PASSWORD);
        click(passwordDialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(passwordDialog.isShowing());
        // The stored value is the salted hash, and the lock is switched on.
        assertEquals(PasswordHelper.generateHash(PASSWORD, prefs().salt().get()), prefs().password().get());
        assertTrue("the new password locks the app", prefs().passwordEnabled().get());
        // A password that was just set leads straight to main, not to authorization.
        assertEquals("just set: no unlock now", MainActivity_.class.getName(), target(nextStarted()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartSkipGoesToMain() {
        SplashActivity_ splash = startSplash();
        // The negative button skips the offer; main starts and the lock stays off.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity_.class.getName(), target(nextStarted()));
        assertTrue(splash.isFinishing());
        assertFalse(prefs().passwordEnabled().get());
    }

    @Test
    public void passwordSetGoesToAuthorization() {
        setPassword();
        // With a password stored, the splash starts AuthorizationActivity_ after the delay.
        SplashActivity_ splash = startSplash();
        assertEquals(AuthorizationActivity_.class.getName(), target(nextStarted()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noPasswordGoesToMainWithAction() {
        notFirstStart();
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class,
                SplashActivity_.intent(org.robolectric.RuntimeEnvironment.getApplication()).mac("00:11:22:33:44:01")
                        .action("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL").get()).setup().get();
        // Because a MAC was given, one idle() is enough and no delay has to pass.
        idle();
        android.content.Intent next = nextStarted();
        assertNotNull("with a mac the splash does not wait", next);
        assertEquals(MainActivity_.class.getName(), target(next));
        assertEquals("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL", next.getAction());
        assertEquals("00:11:22:33:44:01", next.getStringExtra("mac"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void databaseOfVersion6UpgradesToTheCurrentSchema() {
        // The database is in memory. Current tables minus NOTIFICATIONS_DISABLED, plus a CODE
        // table, make the layout the test treats as version 6. onUpgrade from 6 to 10 must leave
        // the inserted "Home" row loadable through the current DAO.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DaoMaster.createAllTables(db, false);
        db.execSQL("ALTER TABLE CENTRAL DROP COLUMN NOTIFICATIONS_DISABLED");
        db.execSQL("CREATE TABLE CODE (_id INTEGER PRIMARY KEY)");
        db.execSQL("INSERT INTO CENTRAL (NAME, MAC, CODE, USER, ICON, SYNCHRONIZED_WITH_NOTIFICATIONS_SERVER, NUMBER)"
                + " VALUES ('Home', '0A1B2C3D4E5F', '00', '1234', 0, 1, 0)");
        new GreenDaoProdOpenHelper(app(), Config.DB_NAME, null).onUpgrade(db, 6, 10);
        assertEquals("Home", new DaoMaster(db).newSession().getCentralDao().loadAll().get(0).getName());
    }
}
