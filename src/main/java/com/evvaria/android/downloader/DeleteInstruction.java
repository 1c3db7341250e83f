/*
 * Deletes a file or a whole directory tree. With fromFiles set the path is resolved under the
 * files directory; otherwise it is resolved under that directory's parent, the application data
 * directory.
 */
package com.evvaria.android.downloader;

import android.content.Context;
import android.util.Log;

import com.evvaria.android.App;

import java.io.File;

public class DeleteInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 7746616195630321304L;

    private static final String LOG_TAG = "DeleteInstruction";

    private boolean fromFiles = false;

    public DeleteInstruction(String source, boolean fromFiles) {
        // Deletion needs no destination, so null is passed.
        super(source, null);
        this.fromFiles = fromFiles;
    }

    @Override
    public boolean execute(Context context) {
        File files = App.getInstance().getFilesDir();
        File sourceFile;
        if (fromFiles) {
            sourceFile = new File(files, source);
        } else {
            sourceFile = new File(files.getParent(), source);
        }

        if (sourceFile.exists()) {
            recursiveDelete(sourceFile);
        } else {
            Log.w(LOG_TAG, "File '" + sourceFile + "' does not exist");
        }

        // Returns true even when the path is missing or some deletions fail; those cases are only
        // logged.
        return true;
    }

    private void recursiveDelete(File fileOrDirectory) {
        // Children are removed first because File.delete removes only empty directories.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                recursiveDelete(child);
            }
        }

        final boolean deleted = fileOrDirectory.delete();
        if (!deleted) {
            Log.e(LOG_TAG, "Error deleting file '" + fileOrDirectory + "'");
        }
    }
}
