/*
 * Copies one asset to a path under the app's files directory with progress broadcasts, creating
 * parent directories first. It returns false when those directories cannot be made and true after
 * a full copy. It throws IOException when opening either stream fails or the copy is stopped.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * <p> Copies file from assets to the app's files directory</p>
 *
 */
public class CopyFromAssetsInstruction extends AbstractProgressInstruction {

    private static final int BUFFER = 16384; // 16kB
    private static final String LOG_TAG = "CopyFromAssetsIn";
    private static final long serialVersionUID = 3790719073161888513L;

    /**
     * Expected byte count, used only as the progress denominator; zero or less turns off progress
     * broadcasts.
     */
    private int size;


    public CopyFromAssetsInstruction(String source, String destination, int size) {
        super(source, destination);
        this.size = size;
    }

    @Override
    public boolean execute(Context context) throws IOException {

        long start = System.currentTimeMillis();

        File filesDir = GirdersApp.getInstance().getFilesDir();
        File destinationFile = new File(filesDir, destination);

        // create directories if necessary
        File destinationDir = destinationFile.getParentFile();
        boolean result;
        // A directory failure is reported as false rather than thrown; the executor treats both as
        // a failed instruction.
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            Log.e(LOG_TAG, "Can not create directories '" + destinationFile + "'");
            result = false;
        } else {
            AssetManager aManager = GirdersApp.getInstance().getAssets();
            InputStream is = aManager.open(source, AssetManager.ACCESS_BUFFER);
            OutputStream os;
            try {
                os = new FileOutputStream(destinationFile);
            } catch (IOException e) {
                IOUtils.closeQuietly(is);
                throw e;
            }
            copyWithProgress(context, is, os, BUFFER, size);

            long end = System.currentTimeMillis();
            long time = end - start;
            Log.v("TIME", "Copying from assets '" + source + "' took " + time + " ms with buffer size " + BUFFER);
            result = true;
        }

        return result;
    }
}
