/*
 * Tests the item layer on its own: which media an UploadList accepts under the session limits, how
 * a list and a Gallery keep their contents through JSON and Parcel, and how a preview cell deals
 * with a decode that finishes after the cell has moved to another item. Each test registers fresh
 * media and builds items through Gallery.createItem, so each item points at a real file known to
 * the media resolver. roundTrip is shared with other tests to push any Parcelable through a Parcel
 * and read it back.
 */
package com.mibetor.uploader.items;

import static com.mibetor.uploader.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mibetor.uploader.Media;
import com.mibetor.uploader.R;
import com.mibetor.uploader.properties.Settings;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
    private Context mContext;

    @Before
    public void media() {
        Media.register();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers an image file in the given album with the media resolver and wraps it as an Item;
     * false marks it as not a video.
     */
    private Item image(String album, String name) throws Exception {
        return Gallery.createItem(Media.resolver(), Media.image(album, name), false);
    }

    /**
     * Writes the value and reads it back from the same Parcel, so fields the writer and creator
     * disagree on show up as wrong values.
     */
    public static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Reading starts at the current position, which is the end after writing, so it has to go
        // back to 0 before the creator reads.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void uploadListTakesOnlyValidItemsWithinTheLimits() throws Exception {
        // Sets a session allowing two images, so the third image over the limit is not taken.
        new Settings(mContext).update(Uri.parse("mibetoruploader://?uploadurl=https://h.example/u&maximagecount=2"));
        UploadList list = new UploadList(mContext);
        Item missing = image("A", "gone.jpg");
        // The item still exists in the media store but its file is gone, which makes it invalid.
        missing.getFile().delete();
        Item video = Gallery.createItem(Media.resolver(), Media.video("A", "v.mp4"), true);
        ArrayList<Parcelable> items = new ArrayList<>();
        items.add(missing);
        items.add(image("A", "1.jpg"));
        items.add(video);
        items.add(image("A", "2.jpg"));
        items.add(image("A", "3.jpg"));

        // Of five candidates, only two images end up in the list and no video is counted.
        assertEquals(3, list.addItems(items));
        assertEquals(2, list.getImageCount());
        assertEquals(0, list.getVideoCount());
    }

    @Test
    public void uploadListKeepsItsItemsThroughJsonAndParcel() throws Exception {
        UploadList list = new UploadList(mContext);
        list.add(image("A", "1.jpg"));
        list.add(image("A", "2.jpg"));
        // The checked flag on the second item is expected to survive both copies.
        list.get(1).setChecked(true);

        list.writeToJson();
        UploadList read = new UploadList(mContext);
        // Reads what writeToJson stored for the same context, so a fresh list picks up both items.
        read.readFromJson();
        UploadList copy = roundTrip(list, UploadList.CREATOR);

        for (UploadList other : new UploadList[] {read, copy}) {
            assertEquals(2, other.getImageCount());
            assertEquals(list.get(0).getFile(), other.get(0).getFile());
            assertEquals(list.get(1).getId(), other.get(1).getId());
            assertTrue(other.get(1).isChecked());
        }
    }

    @Test
    public void aPreviewCellBoundToAnotherItemDropsThePendingLargePreview() throws Exception {
        Item first = image("A", "1.jpg");
        Item second = image("A", "2.jpg");
        // Only the second item's file is filled with a green picture, so a green preview shows
        // that the second item's image was used.
        Media.writePhoto(new FileOutputStream(second.getFile()), java.awt.Color.GREEN);
        View cell = LayoutInflater.from(mContext).inflate(R.layout.preview_item, null);
        // A fixed 64x48 size is measured and laid out so the holder has a size to decode previews
        // for.
        cell.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 64, 48);
        PreviewHolder holder = new PreviewHolder(cell, mContext);
        holder.setItem(first);

        holder.updateView();
        CountDownLatch decoded = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so this latch opens only
        // after the decode queued by updateView has run.
        AsyncTask.SERIAL_EXECUTOR.execute(decoded::countDown);
        assertTrue(decoded.await(10, TimeUnit.SECONDS));
        // The item changes while the first item's decoded preview still waits to be posted to the
        // main looper.
        holder.setItem(second);
        // Delivers the late result for the first item, which the holder has to discard now that it
        // shows the second item.
        ShadowLooper.idleMainLooper();

        ImageView image = (ImageView) cell.findViewById(R.id.image_preview);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel is sampled and must be mostly green with little red.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue("green expected, was " + Integer.toHexString(pixel), Color.red(pixel) < 128 && Color.green(pixel) > 128);
    }

    @Test
    public void galleryFindsAlbumsByBucketIdAndKeepsThemThroughParcel() throws Exception {
        Item first = image("Holiday", "1.jpg");
        image("Holiday", "2.jpg");
        image("Garden", "3.jpg");
        long bucket;
        // The album id is read from MediaStore itself so the test looks the album up by the same
        // id the gallery uses.
        try (Cursor cursor = Media.resolver().query(first.getUri(), new String[] {MediaStore.MediaColumns.BUCKET_ID}, null, null, null)) {
            cursor.moveToFirst();
            bucket = cursor.getLong(0);
        }
        AtomicBoolean loaded = new AtomicBoolean();
        // Loading runs in the background and calls the callback when done, so the test waits on
        // the flag before reading.
        Gallery gallery = new Gallery(Media.resolver(), true, false, () -> loaded.set(true));
        waitFor(loaded::get);

        // The parcelled copy must answer the same lookups as the original.
        for (Gallery g : new Gallery[] {gallery, roundTrip(gallery, Gallery.CREATOR)}) {
            // Three images in two albums give two entries, Holiday with two items and Garden with
            // one.
            assertEquals(2, g.getCount());
            AlbumItem album = g.get(bucket);
            assertEquals("Holiday", album.getName());
            assertEquals(2, album.getCount());
            assertEquals(first.getFile(), album.get(first.getId()).getFile());
            // An id with no album gives null rather than an error.
            assertNull(g.get(bucket + 1));
        }
    }
}
