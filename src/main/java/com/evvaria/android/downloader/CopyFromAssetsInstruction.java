/*
 * Copies a bundled asset to a path under the app's files directory. Progress is measured against
 * the constructor's size, which is stored in the inherited totalSize.
 */
package com.evvaria.android.downloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.core.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFromAssetsInstruction extends DownloadInstruction {

    private static final long serialVersionUID = 3790719073161888513L;

    private static final String LOG_TAG = "CopyFromAsset";

    private static final int BUFFER = 16384;

    public CopyFromAssetsInstruction(String source, String destination, int size) {
        super(source, destination, size);
    }

    @Override
    public boolean execute(Context context) throws Exception {
        boolean success = true;

        final long start = System.currentTimeMillis();

        File files = App.getInstance().getFilesDir();
        File destinationFile = new File(files, destination);
        File destinationDir = destinationFile.getParentFile();
        // Missing parent directories are created first; if that fails, the method logs and returns
        // false without opening any stream.
        if (!destinationDir.exists() && !destinationDir.mkdirs()) {
            Log.e(LOG_TAG, "Can not create directories '" + destinationFile + "'");
            success = false;
        }
        else {
            AssetManager assetManager = App.getInstance().getAssets();
            InputStream is = assetManager.open(source, AssetManager.ACCESS_BUFFER);
            OutputStream os;
            // If the output file cannot be opened, the asset stream is closed here before
            // rethrowing, because copyWithProgress, which closes both streams, is never reached.
            try {
                os = new FileOutputStream(destinationFile);
            } catch (Exception e) {
                IOUtils.close(is);
                throw e;
            }

            // Read or write errors propagate as exceptions rather than as a false return.
            copyWithProgress(context, is, os, BUFFER, totalSize);

            final long end = System.currentTimeMillis();
            final long time = (end - start);
            Log.v("TIME", "Copying from assets '" + source + "' took " + time + " ms with buffer size " + BUFFER);
        }

        return success;
    }
}
