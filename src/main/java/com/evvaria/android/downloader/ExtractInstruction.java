/*
 * Unpacks a zip archive from the files directory into a folder under the application data
 * directory, publishing progress for the whole archive. execute first sums the entry sizes, then
 * extracts the entries in order, passing each through resolveEntryFile. All copies share the
 * inherited bytesDone counter, so percentages run across entries rather than restarting for each
 * one.
 */
package com.evvaria.android.downloader;

import android.content.Context;
import android.util.Log;

import com.evvaria.android.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts file source from /files/ to /application_name/ directory.
 */
public class ExtractInstruction extends AbstractProgressInstruction {

    private static final long serialVersionUID = -6791735543383842499L;

    /**
     * Holds the sum of uncompressed entry sizes, recomputed at the start of each execute; the
     * compound assignment narrows each long size into this int.
     */
    private transient int totalSize;

    private static final int BUFFER = 4096;

    public ExtractInstruction(String source, String destination) {
        super(source, destination);
    }

    public boolean execute(Context context) throws Exception {
        final long start = System.currentTimeMillis();

        File files = App.getInstance().getFilesDir();
        File sourceFile = new File(files, source);
        ZipFile zipFile = new ZipFile(sourceFile);
        String applicationDir = files.getParent();
        String outputDir = applicationDir + "/" + destination;

        // Example: entries of 1000 and 3000 bytes give totalSize 4000, so progress reads 25 after
        // the first entry.
        totalSize = 0;
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        while(e.hasMoreElements()) {
            final ZipEntry entry = e.nextElement();
            totalSize += entry.getSize();
        }

        e = zipFile.entries();
        try {
            while(e.hasMoreElements()) {
                final ZipEntry entry = e.nextElement();
                unzipEntry(context, zipFile, entry, outputDir);
            }
        } finally {
            zipFile.close();
        }

        final long end = System.currentTimeMillis();
        final long time = (end - start);
        Log.v("TIME", "Extracting '" + source + "' took " + time + " ms");

        return true;
    }

    private void unzipEntry(Context context, ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {
        if(entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry.getName()));
        } else {
            final String fileNameAndPath = entry.getName();
            final File outputFile = resolveEntryFile(outputDir, fileNameAndPath);
            // Line icons are not extracted.
            if (outputFile.getName().startsWith("icon_line_")) {
                return;
            }
            if (!outputFile.getParentFile().exists()) {
                createDir(outputFile.getParentFile());
            }

            final InputStream is = zipFile.getInputStream(entry);
            final OutputStream os = new FileOutputStream(outputFile);

            // copyWithProgress closes this entry's streams itself.
            copyWithProgress(context, is, os, BUFFER, totalSize);
        }
    }

    private File resolveEntryFile(String outputDir, String entryName) throws IOException {
        final File file = new File(outputDir, entryName);
        final String basePath = new File(outputDir).getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // Canonical paths resolve '..' and links. Appending the separator stops a sibling such as
        // out2 from matching base out, so names like ../x are rejected while the base itself is
        // allowed.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry '" + entryName + "' is outside of " + outputDir);
        }
        return file;
    }

    private void createDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            // The failure is unchecked, so it escapes execute and stops the remaining entries from
            // being extracted.
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
