/*
 * Streams the contents of a URL into a private app file named by destination, reporting progress
 * against a byte count the caller supplies.
 */
package com.evvaria.android.downloader;

import android.content.Context;
import android.util.Log;

import com.evvaria.android.core.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadInstruction extends AbstractProgressInstruction {

    private static final int BUFFER = 1024 * 8;

    private static final long serialVersionUID = 9085513930627845004L;

    /**
     * Content lenght.
     */
    protected int totalSize;

    public DownloadInstruction(String source, String destination, int size) {
        super(source, destination);
        totalSize = size;
    }

    public boolean execute(Context context) throws Exception {
        final long start = System.currentTimeMillis();

        URL url = new URL(source);
        Log.i("Download", "Downloading " + url.toString());

        InputStream is = url.openStream();
        OutputStream os;
        try {
            // openFileOutput creates or overwrites the file in the app's private files directory;
            // if it throws, the open network stream is closed before rethrowing.
            os = context.openFileOutput(destination, Context.MODE_PRIVATE);
        } catch (Exception e) {
            IOUtils.close(is);
            throw e;
        }

        copyWithProgress(context, is, os, BUFFER, totalSize);

        final long end = System.currentTimeMillis();
        final long time = (end - start);
        Log.v("TIME", "Downloading '" + source + "' took " + time + " ms with buffer size " + BUFFER);

        return true;
    }
}
