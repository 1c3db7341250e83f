package com.evvaria.android.downloader;

import android.content.Context;
import android.util.Log;

import com.evvaria.android.App;

import java.io.File;

/**
 * Moves a file or directory by rename. Both paths are resolved against the parent of
 * getFilesDir(), not getFilesDir() itself.
 */
public class MoveInstruction extends AbstractInstruction {
    private static final String LOG_TAG = "MoveInstruction";

    private static final long serialVersionUID = 3790719073161888513L;

    /**
     * Creates an instance with the specified source and destination.
     *
     * @param source
     *            The source file/dir relative to data dir. You may use directories too.
     * @param destination
     *            The destination file/dir relative to data dir. The destination is deleted first if it already
     *            exists.
     */
    public MoveInstruction(String source, String destination) {
        super(source, destination);
    }

    @Override
    public boolean execute(Context ctx) {
        boolean sourceExists = false;
        boolean moved = false;

        File dataDir = App.getInstance().getFilesDir();
        String parentDir = dataDir.getParent();

        File sourceFile = new File(parentDir, source);
        sourceExists = sourceFile.exists();
        if (!sourceExists) {
            Log.e(LOG_TAG, "Source file '" + sourceFile + "' does not exist");
            return moved;
        }

        File destinationFile = new File(parentDir, destination);

        File destinationParentDir = destinationFile.getParentFile();
        if (!destinationParentDir.exists()) {
            boolean success = destinationParentDir.mkdirs();
            if (!success) {
                Log.e(LOG_TAG, "Can not create directories '" + destinationFile + "'");
                return moved;
            }
        }

        if (destinationFile.exists()) {
            // If the delete fails this is only logged, and the rename is still tried.
            // File.delete() fails on a non-empty directory, so renameTo then usually returns
            // false.
            boolean success = destinationFile.delete();
            if (!success) {
                Log.e(LOG_TAG, "Destination file exists, but it can not be deleted '" + destinationFile + "'");
            }
        }

        // The rename result is the instruction result. renameTo returns false rather than throwing
        // on failure.
        moved = sourceFile.renameTo(destinationFile);
        return moved;
    }
}
