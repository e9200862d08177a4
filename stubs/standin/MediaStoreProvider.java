/*
 * Stand-in for the device's media store (content authority "media"), which Robolectric lacks.
 * It keeps image and video rows in memory, each pointing at a real file: queries of a table or
 * of one row, inserts (a row without a file gets a new one to write into, as the camera does),
 * deletes (with the row's file), opening a row's file, and thumbnails (the image itself, or a
 * video's first frame read with JCodec).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTFrameGrab;

public final class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO);
    }

    private final Map<Long, ContentValues> mImages = new LinkedHashMap<>();
    private final Map<Long, ContentValues> mVideos = new LinkedHashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == IMAGES || match == IMAGE) {
            return mImages;
        }
        if (match == VIDEOS || match == VIDEO) {
            return mVideos;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The rows that the URI names: the whole table, or its one row. */
    private synchronized List<ContentValues> rows(Uri uri) {
        Map<Long, ContentValues> table = table(uri);
        int match = MATCHER.match(uri);
        List<ContentValues> rows = new ArrayList<>();
        if (match == IMAGES || match == VIDEOS) {
            rows.addAll(table.values());
        } else if (table.containsKey(ContentUris.parseId(uri))) {
            rows.add(table.get(ContentUris.parseId(uri)));
        }
        return rows;
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<ContentValues> rows = rows(uri);
        if (rows.size() != 1) {
            throw new FileNotFoundException("No row " + uri);
        }
        return new File(rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    /**
     * Selection, its arguments and the sort order are ignored, so every matched row comes back in
     * insertion order, unlike the platform media store, which filters and sorts by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows(uri)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<Long, ContentValues> table = table(uri);
        long id = mNextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            File dir = new File(getContext().getFilesDir(), "DCIM/Camera");
            dir.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(dir, (table == mImages ? "IMG_" + id + ".jpg" : "VID_" + id + ".mp4")).getAbsolutePath());
        }
        File parent = new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile();
        if (!row.containsKey(MediaStore.MediaColumns.BUCKET_ID)) {
            row.put(MediaStore.MediaColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase().hashCode());
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_TAKEN)) {
            row.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        }
        if (table == mImages && !row.containsKey(MediaStore.MediaColumns.ORIENTATION)) {
            row.put(MediaStore.MediaColumns.ORIENTATION, 0);
        }
        table.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The selection is ignored here as well, so a table URI deletes every row and file, unlike the
     * platform, which deletes only matching rows.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) {
            table(uri).remove(row.getAsLong(MediaStore.MediaColumns._ID));
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        }
        return rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and report zero rows, unlike the platform, which writes the
        // values to matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return URLConnection.guessContentTypeFromName(file(uri).getName());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** A thumbnail: an image row's own file, or a video's first frame as a PNG. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        File file = file(uri);
        // The MIME filter and options are ignored, so an image comes back at full size, unlike the
        // platform, which scales thumbnails to the requested size.
        if (table(uri) == mVideos) {
            File frame = new File(getContext().getCacheDir(), "frame_" + ContentUris.parseId(uri) + ".png");
            try {
                ImageIO.write(AWTFrameGrab.getFrame(file, 0), "png", frame);
            } catch (Exception e) {
                throw new FileNotFoundException("No frame in " + file + ": " + e);
            }
            file = frame;
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
