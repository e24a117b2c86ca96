/*
 * Exporter that writes the backup to a named file in the shared Downloads folder and shows that
 * path in the success message.
 */
package pl.bralelix.versacontrol.backup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import pl.bralelix.versacontrol.R;

public class ToDefaultDirectoryExporter extends Exporter {

    private String fileName;

    public ToDefaultDirectoryExporter(Context context, String password) {
        super(context, password);
    }

    @Override
    protected OutputStream createOutputStream() throws FileNotFoundException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(folder, fileName);
        // Creates the Downloads folder if it is missing before the file is opened; the File built
        // above is only a path until then.
        folder.mkdirs();

        return new FileOutputStream(file);
    }

    @Override
    protected String createSuccessMessage() {
        return getContext().getString(R.string.export_successful_filename,
                Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
    }

    /**
     * Must be called before export. It returns Exporter, so any calls chained after it see the
     * base type.
     */
    public Exporter setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
