/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
 * have: its resolver answers inserts and writes to an unknown provider without keeping anything.
 * Rows live in memory, keyed by the id at the end of their URI; each row's file is
 * <relative_path>/<_display_name> under a folder of this machine, the device's shared storage.
 * It takes the insert, the write, the update, the read and the delete that the app makes; the
 * start registers it at launch, as the device would have it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FolderMediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    public static File folder;

    private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        return new File(new File(folder, row.getAsString("relative_path")), row.getAsString("_display_name"));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            File f = file(uri);
            rows.remove(ContentUris.parseId(uri));
            f.delete();
            return 1;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
