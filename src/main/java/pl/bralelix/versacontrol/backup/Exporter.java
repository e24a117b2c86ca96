/*
 * Template for writing an encrypted backup. export() gets an output stream from the subclass,
 * serializes the model from setModel to JSON with Gson, and encrypts it with AES under a key
 * derived from the password. It then writes the result and shows a success or failure toast. The
 * stream is closed and releaseResources runs in every case, so a subclass frees there what
 * createOutputStream opened. setModel must be called first; a null model serializes as the JSON
 * text "null".
 */
package pl.bralelix.versacontrol.backup;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.cryptography.AesCryptographer;

import ru.noties.debug.Debug;

public abstract class Exporter {
    private final Context context;
    private final String password;
    private BackupModel model;

    public Exporter(Context context, String password) {
        this.context = context;
        this.password = password;
    }

    public void export() {
        OutputStream output = null;
        try {
            output = createOutputStream();
            saveToStream(output);
            Toast.makeText(context, createSuccessMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Debug.e(e, "Exception while exporting config.");
            Toast.makeText(context, R.string.export_failed, Toast.LENGTH_SHORT).show();
        } finally {
            // The stream is closed before releaseResources, so a subclass's descriptor stays open
            // until the stream built on it is closed.
            IOUtils.closeQuietly(output);
            releaseResources();
        }
    }

    private void saveToStream(OutputStream output) throws Exception {
        String data;

        data = getSerializedData();

        // The key is the 16-byte MD5 digest of the password bytes in the platform charset;
        // Importer derives its key the same way, so export and import agree.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(password.getBytes());
        byte[] key = digest.digest();

        AesCryptographer cryptographer = new AesCryptographer(key);
        // The JSON is turned into bytes with the platform default charset, which matches the new
        // String(...) decode in Importer.
        byte[] encrypted = cryptographer.encrypt(data.getBytes());
        output.write(encrypted);
    }

    private String getSerializedData() {
        return new Gson().toJson(model);
    }

    /***
     * Opens the stream the encrypted backup is written to.
     */
    protected abstract OutputStream createOutputStream() throws IOException;

    /**
     * Text shown in the success toast.
     */
    protected abstract String createSuccessMessage();

    protected void releaseResources() {
    }

    protected Context getContext() {
        return context;
    }

    public Exporter setModel(BackupModel model) {
        this.model = model;
        return this;
    }
}
