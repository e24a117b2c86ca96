/*
 * Exercises the edit screen for one stored central: setUp puts a central with its events, one
 * camera and a single event code of 5 into the database, and then empties the DAO session cache.
 * open() starts the activity on that central's id, and stored() reloads the row from the database
 * to see what was actually saved. The tests cover four cases: leaving with unsaved changes
 * (discard or save), a changed MAC that rebuilds the events, a changed user that drops the cached
 * troubles and CRC rows, and a connect action that only forwards to the list.
 */
package pl.bralelix.versacontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.app;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.idle;
import static pl.bralelix.versacontrol.activity.ManageTestSupport.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.versacontrol.NotifStandIns;
import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.Crc;
import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.dao.EventDao;
import pl.bralelix.versacontrol.dao.Trouble;
import pl.bralelix.versacontrol.helper.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ModifyCentralActivityTest {

    /**
     * Inserted in setUp, where insert assigns its id; open(), stored() and every assertion find
     * the central by that id.
     */
    private Central central;

    @Before
    public void setUp() {
        ManageTestSupport.skipIntros();
        // The id is null so that insert assigns one.
        central = new Central(null, "Home", "0A1B2C3D4E5F", NotifStandIns.CODE, "1234", 0, false, false, "0000000",
                true, false, 0L, null, null, null, null, null);
        app().getDao().insert(central);
        DatabaseHelper.addEmptyEventsToCentral(app().getDao(), central);
        // The setUp events start with empty codes, so the first one gets code 5. The MAC test
        // relies on this: a count of zero non-null codes after saving shows the events were
        // rebuilt, not kept.
        Event first = app().getDao().getEventDao().queryBuilder()
                .where(EventDao.Properties.CentralId.eq(central.getId())).limit(1).unique();
        first.setCode(5);
        app().getDao().update(first);
        // This camera belongs to the central; the save path checks that it is still linked
        // afterwards.
        app().getDao().insert(new Camera(null, "Gate", "10.0.0.9", false, 80, "/", "", "", 0, central.getId()));
        // Empties the greenDAO session identity cache, so the activity reads fresh entities from
        // the database instead of reusing the instances built here.
        app().getDao().clear();
    }

    /**
     * The generated intent builder carries centralId, and setup() runs create, start and resume;
     * idle() then drains the work posted to the main looper during start-up.
     */
    private ModifyCentralActivity_ open() {
        ModifyCentralActivity_ activity = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app()).centralId(central.getId()).get()).setup().get();
        idle();
        return activity;
    }

    /**
     * The cache is cleared before load, otherwise load could hand back the same in-memory object
     * the activity edited. A discarded edit would then look saved.
     */
    private Central stored() {
        app().getDao().clear();
        return app().getDao().getCentralDao().load(central.getId());
    }

    /**
     * With unsaved changes, a back press shows an AlertDialog instead of leaving. The test presses
     * the given button on the latest dialog and lets the looper settle.
     */
    private void backAndChoose(ModifyCentralActivity_ activity, int button) {
        activity.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backWithChangesDiscardsOrSaves() {
        ModifyCentralActivity_ activity = open();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Office");
        // The negative button leaves without saving: the activity finishes and the stored name is
        // still "Home".
        backAndChoose(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals("Home", stored().getName());

        // A new activity is needed because the first one has already finished.
        activity = open();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Office");
        backAndChoose(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("Office", stored().getName());
        // Saving keeps the one camera inserted in setUp linked to the central.
        assertEquals(1, stored().getCameraList().size());
    }

    @Test
    public void macChangedBySaveRebuildsEvents() throws Exception {
        ModifyCentralActivity_ activity = open();
        try (NotifStandIns standIns = new NotifStandIns()) {
            ((EditText) activity.findViewById(R.id.et_mac)).setText(NotifStandIns.MAC);
            shadowOf(activity).clickMenuItem(R.id.action_save);
            // The save runs in the background and posts back to the main looper, so waitFor keeps
            // idling it until the activity finishes. This happens inside the NotifStandIns try
            // block, before that object is closed.
            waitFor(() -> activity.isFinishing());
        }

        assertEquals(NotifStandIns.MAC, stored().getMac());
        EventDao events = app().getDao().getEventDao();
        // After the MAC change the central has 2047 events, and none of them has a code, so the
        // code 5 set in setUp is gone.
        assertEquals(2047, events.queryBuilder().where(EventDao.Properties.CentralId.eq(central.getId())).count());
        assertEquals(0, events.queryBuilder().where(EventDao.Properties.CentralId.eq(central.getId()),
                EventDao.Properties.Code.isNotNull()).count());
    }

    @Test
    public void changedUserClearsCachedTroubles() {
        // A trouble and a TROUBLES CRC row are stored for the central before the screen opens.
        // Saving with a new user must empty both whole tables.
        app().getDao().insert(new Trouble(null, 1, "1", "Low battery", central.getId()));
        app().getDao().insert(new Crc(null, "TROUBLES", "AB", central.getId()));
        ModifyCentralActivity_ activity = open();
        ((EditText) activity.findViewById(R.id.et_user)).setText("5678");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Unlike the MAC change, this save completes with a single idle().
        idle();

        assertTrue(activity.isFinishing());
        assertEquals("5678", stored().getUser());
        assertEquals(0, app().getDao().getTroubleDao().count());
        assertEquals(0, app().getDao().getCrcDao().count());
    }

    @Test
    public void connectActionForwardsToTheListOfCentrals() {
        // a tapped push handed to this screen on Wi-Fi: nothing is loaded, the list connects
        // instead, and the screen finishes in onCreate, which ends its start there
        pl.bralelix.onvifcamera.CameraStandIns.wifi();
        ModifyCentralActivity_ activity = Robolectric.buildActivity(ModifyCentralActivity_.class,
                ModifyCentralActivity_.intent(app()).mac(central.getMac())
                        .action("pl.bralelix.versacontrol.action.CONNECT_TO_CENTRAL").get()).create().get();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // The list receives the same MAC string under the "mac" extra.
        assertEquals(central.getMac(), main.getStringExtra("mac"));
        assertTrue(activity.isFinishing());
    }
}
