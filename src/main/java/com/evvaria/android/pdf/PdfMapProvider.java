/*
 * Serves files from the parent of the app's files directory to other apps as read-only
 * descriptors, treating the URI path as relative to that directory. Every URI is reported as a
 * PDF; query, insert, delete and update do nothing and return null or 0.
 */
package com.evvaria.android.pdf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.evvaria.android.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A read-only Content Provider that serves files from the app's data directory, resolved by the URI path,
 * so other apps can open the PDF.
 */
public class PdfMapProvider extends ContentProvider {


    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports a successful start.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode){
        ParcelFileDescriptor parcel = null;
        try {
            // A URI path such as /files/map.pdf is appended to this base, giving files/map.pdf
            // under the parent of getFilesDir.
            File dir = App.getInstance().getFilesDir();
            dir = dir.getParentFile(); // Should be something like /data/data/com.evvaria.android
            String path = uri.getPath();
            File file = new File(dir,path);
            // Only serve files that stay inside the app's data directory
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                // A path like /../other canonicalises outside dir and gets null instead of a
                // descriptor; dir itself also fails, because the separator is appended to the
                // prefix.
                Log.e("PdfMapProvider", "Error reading file");
                return null;
            }
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        }catch (RuntimeException ex){
            // Each failure is logged and parcel stays null, so the caller receives null rather
            // than an exception.
            Log.e("PdfMapProvider", "Error reading file", ex);
        } catch (FileNotFoundException e) {
            Log.e("PdfMapProvider", "Error reading file", e);
        } catch (IOException e) {
            Log.e("PdfMapProvider", "Error reading file", e);
        }
        return parcel;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no row data, so no cursor is offered.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
