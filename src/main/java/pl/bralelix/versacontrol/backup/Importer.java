/*
 * Reads an encrypted backup from a content Uri and rebuilds a BackupModel. load() reads all bytes
 * and decrypts them with a key derived from the password given to setPassword. It parses the JSON
 * with Gson and checks that the first central has a MAC and a user. A failed decrypt, parse or
 * check shows an "invalid" alert and returns null; an I/O error shows a toast and returns null.
 * setPassword must be called before load.
 */
package pl.bralelix.versacontrol.backup;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.cryptography.AesCryptographer;

import ru.noties.debug.Debug;

public class Importer {
    private final Context context;
    private final Uri uri;
    private String password;

    public Importer(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public BackupModel load() {
        BackupModel model = null;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            byte[] loadedData = IOUtils.toByteArray(input);
            // A null password throws inside decryptConfig, where it is caught, so it is reported
            // as an invalid backup.
            byte[] decryptedData = decryptConfig(loadedData, password);
            if (decryptedData != null) {
                String json = new String(decryptedData);
                model = deserializeData(json);
            }

            // A failed decryption and a failed parse both leave model null and fall through to the
            // invalid-backup alert.
            if (model != null) {
                try {
                    // Each next() call reads the first central. An empty or missing list throws
                    // here; the exception is logged below and also leads to the alert.
                    if (model.next().first.getMac() != null && model.next().first.getUser() != null) {
                        return model;
                    }
                } catch (Exception e) {
                    Debug.e(e, "Wrong central format");
                }
            }
            new AlertDialog.Builder(context).setTitle(R.string.import_invalid_title).setMessage(R.string.import_invalid).setPositiveButton(R.string.ok, null).show();
            return null;
        } catch (IOException e) {
            Debug.e(e, "Exception while importing config.");
            Toast.makeText(context, R.string.import_failed, Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * @return null if decryption failed, byte array otherwise
     */
    private byte[] decryptConfig(byte[] data, String password) {
        try {
            // Same key derivation as Exporter: the MD5 digest of the password bytes is the AES
            // key.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte[] key = digest.digest();
            AesCryptographer cryptographer = new AesCryptographer(key);
            return cryptographer.decrypt(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return null if deserialization failed, model built from provided json string otherwise
     */
    private BackupModel deserializeData(String json) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, BackupModel.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public Importer setPassword(String password) {
        this.password = password;
        return this;
    }
}
