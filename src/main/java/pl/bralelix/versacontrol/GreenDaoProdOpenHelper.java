/*
 * Migrates the SQLite schema step by step when the stored database version is older. onUpgrade
 * enters a switch at the old version and falls through every later case, so each single-step
 * method runs in order up to version 10; a version-1 database runs all nine steps. Steps use
 * greenDAO table helpers, raw SQL or both, and one step opens a DAO session to fill new rows.
 */
package pl.bralelix.versacontrol;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.bralelix.versacontrol.dao.CameraDao;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.CrcDao;
import pl.bralelix.versacontrol.dao.DaoMaster;
import pl.bralelix.versacontrol.dao.DaoSession;
import pl.bralelix.versacontrol.dao.EventDao;
import pl.bralelix.versacontrol.dao.InputDao;
import pl.bralelix.versacontrol.dao.NameDao;
import pl.bralelix.versacontrol.dao.SystemNotifDao;
import pl.bralelix.versacontrol.dao.TroubleDao;
import pl.bralelix.versacontrol.dao.VersionDao;
import pl.bralelix.versacontrol.helper.DatabaseHelper;

import ru.noties.debug.Debug;

/**
 * Class responsible for upgrading database schema
 */
public class GreenDaoProdOpenHelper extends DaoMaster.OpenHelper {

    public GreenDaoProdOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.i("Upgrading schema from version " + oldVersion + " to " + newVersion);

        // Only the last case has a break, so execution continues through every later step.
        // newVersion appears only in messages, so the chain always runs to the end. An old version
        // of 0, or of 10 and above, reaches default and throws.
        switch(oldVersion) {
            case 1:
                upgradeFrom1To2(db);

            case 2:
                upgradeFrom2To3(db);

            case 3:
                upgradeFrom3To4(db);

            case 4:
                upgradeFrom4To5(db);

            case 5:
                upgradeFrom5To6(db);

            case 6:
                upgradeFrom6To7(db);

            case 7:
                upgradeFrom7To8(db);

            case 8:
                upgradeFrom8To9(db);

            case 9:
                upgradeFrom9To10(db);

                break;
            default:
                throw new IllegalStateException("Schema upgrade from version "
                        + oldVersion + " to " + newVersion + " is not programmed.");
        }
    }

    /**
     * With false as the second argument, greenDAO issues a plain CREATE TABLE without IF NOT
     * EXISTS.
     */
    private void upgradeFrom1To2(SQLiteDatabase db) {
        CameraDao.createTable(db, false);
        CrcDao.createTable(db, false);
        NameDao.createTable(db, false);
        InputDao.createTable(db, false);
    }

    private void upgradeFrom2To3(SQLiteDatabase db) {
        // The input table is recreated empty, and the CRC row named INPUTS is removed along with
        // it.
        InputDao.dropTable(db, true);
        db.delete("CRC", "name = ?", new String[]{"INPUTS"});
        InputDao.createTable(db, false);
    }

    private void upgradeFrom3To4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"NUMBER\" INTEGER NOT NULL DEFAULT 0");
        // Existing centrals are numbered 0, 1, 2 and so on in name order; e.g. names B, A, C give
        // A=0, B=1, C=2.
        Cursor cursor = db.query("CENTRAL", new String[]{"_id"}, null, null, null, null, "NAME ASC");
        int number = 0;
        while (cursor.moveToNext()) {
            db.execSQL("UPDATE \"CENTRAL\" SET \"NUMBER\"=" + number + " WHERE _id=" + cursor.getLong(0));
            number++;
        }
        cursor.close();
    }

    private void upgradeFrom4To5(SQLiteDatabase db) {
        VersionDao.createTable(db, false);
        // The new columns are nullable with no default, so existing rows read NULL for the panel
        // type, the language and both version ids.
        db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"PANEL_TYPE_CODE\" INTEGER");
        db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"LANG_CODE\" INTEGER");
        db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"PANEL_VERSION_ID\" INTEGER");
        db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"MODULE_VERSION_ID\" INTEGER");
    }

    private void upgradeFrom5To6(SQLiteDatabase db) {
        CameraDao.dropTable(db, true);
        CameraDao.createTable(db, false);
    }

    private void upgradeFrom6To7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"NOTIFICATIONS_DISABLED\" BOOLEAN NOT NULL DEFAULT FALSE");
        db.execSQL("DROP TABLE \"CODE\"");
        EventDao.dropTable(db, false);
        EventDao.createTable(db, false);

        // The session wraps the same db handle that onUpgrade received, so every central present
        // at this point gets its empty events during the upgrade.
        DaoSession session = new DaoMaster(db).newSession();
        for (Central central : session.getCentralDao().queryBuilder().list()) {
            DatabaseHelper.addEmptyEventsToCentral(session, central);
        }
    }

    private void upgradeFrom7To8(SQLiteDatabase db) {
        TroubleDao.dropTable(db, true);
        TroubleDao.createTable(db, false);
        db.execSQL("DELETE FROM \"CRC\" WHERE \"NAME\" = \"TROUBLES\"");
    }

    private void upgradeFrom8To9(SQLiteDatabase db) {
        // Databases upgraded from version 6 or lower got the column in upgradeFrom6To7 already.
        Cursor cursor = db.rawQuery("SELECT * FROM \"CENTRAL\" LIMIT 0", null);
        boolean hasColumn = cursor.getColumnIndex("NOTIFICATIONS_DISABLED") >= 0;
        cursor.close();
        // SQLite rejects adding a column that already exists, so the ALTER runs only when the
        // column is missing.
        if (!hasColumn)
            db.execSQL("ALTER TABLE \"CENTRAL\" ADD COLUMN \"NOTIFICATIONS_DISABLED\" BOOLEAN NOT NULL DEFAULT FALSE");
    }

    private void upgradeFrom9To10(SQLiteDatabase db) {
        SystemNotifDao.dropTable(db, true);
        SystemNotifDao.createTable(db, false);
    }
}
