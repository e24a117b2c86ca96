/*
 * Exporter that writes the backup to a Uri chosen by the caller, through a file descriptor opened
 * in write mode from the content resolver. The descriptor is kept in a field so releaseResources
 * can close it after export has closed the stream.
 */
package pl.bralelix.versacontrol.backup;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ToUriExporter extends Exporter {
    private ParcelFileDescriptor pfd;
    private Uri uri;

    public ToUriExporter(Context context, String password) {
        super(context, password);
    }

    @Override
    protected OutputStream createOutputStream() throws IOException {
        pfd = getContext().getContentResolver().openFileDescriptor(uri, "w");
        // A null descriptor is turned into an IOException, which export reports with the failure
        // toast.
        if (pfd == null) {
            throw new IOException("Obtained File Descriptor is null");
        }
        return new FileOutputStream(pfd.getFileDescriptor());
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Runs even when opening failed, so pfd may be null here; closeQuietly accepts null.
        IOUtils.closeQuietly(pfd);
    }

    @Override
    protected String createSuccessMessage() {
        return getContext().getString(R.string.export_successful);
    }

    /**
     * Must be called before export, because createOutputStream opens this Uri.
     */
    public Exporter setUri(Uri uri) {
        this.uri = uri;
        return this;
    }
}
