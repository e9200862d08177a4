/*
 * Builds the device's list of albums from the MediaStore image and video tables, grouping each row
 * into an AlbumItem by its bucket id. The constructor starts a background task that runs init and
 * then calls the listener on the main thread. The album list is complete only after
 * onGalleryLoaded; reading it earlier sees a partly filled list. Images are read before videos, so
 * an album holding both lists its images first, and albums appear in the order their first row was
 * met. A parceled copy keeps its albums without querying again.
 */
package com.mibetor.uploader.items;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings({"SameParameterValue", "unused"})
public final class Gallery implements ItemStorage {

    // Column order matters: createItem reads these by position, with index 3 as the image
    // orientation.
    private static final String[] imageProjection = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    // Has no orientation column, so videos are always given an angle of 0.
    private static final String[] videoProjection = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME };

    // Filled by init on the background thread or by the parcel constructor; add never changes it.
    private final ArrayList<AlbumItem> mAlbums = new ArrayList<>();
    private final boolean mShowImages;
    private final boolean mShowVideos;

    public Gallery(final ContentResolver contentResolver, final boolean showImages, final boolean showVideo, final GalleryLoadedListener listener) {
        mShowImages = showImages;
        mShowVideos = showVideo;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... nothing) {
                init(contentResolver);
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                super.onPostExecute(nothing);

                // The listener is optional; without one, the caller gets no signal that loading
                // has finished.
                if(listener != null) {
                    listener.onGalleryLoaded();
                }
            }
        };
        task.execute();
    }

    private Gallery(Parcel in) {
        // Reads albums first, then the two flags, in the same order writeToParcel writes them.
        in.readTypedList(mAlbums, AlbumItem.CREATOR);
        this.mShowImages = in.readByte() == 1;
        this.mShowVideos = in.readByte() == 1;
    }

    @Override
    public AlbumItem get(int i) {
        // Out-of-range indexes give null here rather than throwing.
        return (i >= 0 && i < mAlbums.size())
            ? mAlbums.get(i)
            : null;
    }

    @Override
    public AlbumItem get(long id) {

        // Linear search, called for every cursor row during loading, so loading cost grows with
        // rows times albums.
        for (AlbumItem album : mAlbums)
            if (album.getId() == id) {
                return album;
        }
        return null;
    }

    @Override
    public ArrayList<Item> getAll() {
        // Copies into a new list so callers can't change the album list through it.
        return new ArrayList<Item>(mAlbums);
    }

    @Override
    public Iterator<Item> iterator() {
        return getAll().iterator();
    }

    @Override
    public void add(Item item) {
        // The gallery is read-only
    }

    @Override
    public int getCount() {
        return mAlbums.size();
    }

    private void init(ContentResolver contentResolver) {

        Cursor cursor = null;

        if (mShowImages) {
            cursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,
                    "", null, "");

            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int rotationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                int albumNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                do {
                    long albumId = cursor.getLong(albumIdColumn);
                    // The bucket id groups rows into albums; the first row of a bucket creates the
                    // album and supplies its name.
                    AlbumItem album = get(albumId);
                    if (album == null) {
                        String albumName = cursor.getString(albumNameColumn);
                        album = new AlbumItem(albumId, albumName);
                        mAlbums.add(album);
                    }
                    long id = cursor.getLong(idColumn);
                    File file = new File(cursor.getString(dataColumn));
                    long dateCreated = cursor.getLong(dateTakenColumn);
                    int angle = cursor.getInt(rotationColumn);

                    try {
                        // A zero orientation makes the Item read the angle from the file's EXIF
                        // data; if that throws IOException the row is skipped.
                        Item item = new Item(id, false, angle, dateCreated, file);
                        album.add(item);
                    } catch (IOException ignored) { }

                } while (cursor.moveToNext());
            }

            cursor.close();
            // Reset so the check at the end doesn't close this cursor a second time.
            cursor = null;
        }

        if (mShowVideos) {
            cursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection,
                    "", null, "");

            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                int dataColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                int dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);
                int albumNameColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);

                do {
                    long albumId = cursor.getLong(albumIdColumn);
                    AlbumItem album = get(albumId);
                    if (album == null) {
                        String albumName = cursor.getString(albumNameColumn);
                        album = new AlbumItem(albumId, albumName);
                        mAlbums.add(album);
                    }
                    long id = cursor.getLong(idColumn);
                    File file = new File(cursor.getString(dataColumn));
                    long dateCreated = cursor.getLong(dateTakenColumn);

                    try {
                        // Videos are given angle 0, and the Item constructor skips the EXIF read
                        // for them.
                        Item item = new Item(id, true, 0, dateCreated, file);
                        album.add(item);
                    } catch (IOException ignored) {
                    }

                } while (cursor.moveToNext());
            }
        }

        // Only the video cursor can still be open at this point.
        if (cursor != null) {
            cursor.close();
        }
    }

    // Builds a single Item from a content URI by reading its first row with the matching
    // projection, returning null when the query has no rows or the Item constructor throws
    // IOException.
    public static Item createItem(ContentResolver contentResolver, Uri uri, boolean isVideo) {

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(
                    uri, isVideo
                        ? videoProjection
                        : imageProjection,
                    "", null, "");

            if (cursor.moveToFirst()) {

                // Positions follow the projection: 0 id, 1 path, 2 date taken, 3 orientation for
                // images only.
                long id = cursor.getLong(0);
                File file = new File(cursor.getString(1));
                long dateCreated = cursor.getLong(2);
                int angle = isVideo ? 0 : cursor.getInt(3);
                return new Item(id, isVideo, angle, dateCreated, file);
            }
        } catch (IOException ignored) { } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
                @Override
                public Gallery createFromParcel(Parcel source) {
                    return new Gallery(source);
                }

                @Override
                public Gallery[] newArray(int size) {
                    return new Gallery[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mAlbums);
        // Flags are stored as bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (mShowImages ? 1 : 0));
        dest.writeByte((byte) (mShowVideos ? 1 : 0));
    }
}
