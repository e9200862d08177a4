package com.mibetor.uploader.items;

import static com.mibetor.uploader.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.mibetor.uploader.Media;
import com.mibetor.uploader.properties.Settings;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
    private Context mContext;

    @Before
    public void media() {
        Media.register();
        mContext = RuntimeEnvironment.getApplication();
    }

    private Item image(String album, String name) throws Exception {
        return Gallery.createItem(Media.resolver(), Media.image(album, name), false);
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void uploadListTakesOnlyValidItemsWithinTheLimits() throws Exception {
        new Settings(mContext).update(Uri.parse("mibetoruploader://?uploadurl=https://h.example/u&maximagecount=2"));
        UploadList list = new UploadList(mContext);
        Item missing = image("A", "gone.jpg");
        missing.getFile().delete();
        Item video = Gallery.createItem(Media.resolver(), Media.video("A", "v.mp4"), true);
        ArrayList<Parcelable> items = new ArrayList<>();
        items.add(missing);
        items.add(image("A", "1.jpg"));
        items.add(video);
        items.add(image("A", "2.jpg"));
        items.add(image("A", "3.jpg"));

        assertEquals(3, list.addItems(items));
        assertEquals(2, list.getImageCount());
        assertEquals(0, list.getVideoCount());
    }

    @Test
    public void uploadListKeepsItsItemsThroughJsonAndParcel() throws Exception {
        UploadList list = new UploadList(mContext);
        list.add(image("A", "1.jpg"));
        list.add(image("A", "2.jpg"));
        list.get(1).setChecked(true);

        list.writeToJson();
        UploadList read = new UploadList(mContext);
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
    public void galleryFindsAlbumsByBucketIdAndKeepsThemThroughParcel() throws Exception {
        Item first = image("Holiday", "1.jpg");
        image("Holiday", "2.jpg");
        image("Garden", "3.jpg");
        long bucket;
        try (Cursor cursor = Media.resolver().query(first.getUri(), new String[] {MediaStore.MediaColumns.BUCKET_ID}, null, null, null)) {
            cursor.moveToFirst();
            bucket = cursor.getLong(0);
        }
        AtomicBoolean loaded = new AtomicBoolean();
        Gallery gallery = new Gallery(Media.resolver(), true, false, () -> loaded.set(true));
        waitFor(loaded::get);

        for (Gallery g : new Gallery[] {gallery, roundTrip(gallery, Gallery.CREATOR)}) {
            assertEquals(2, g.getCount());
            AlbumItem album = g.get(bucket);
            assertEquals("Holiday", album.getName());
            assertEquals(2, album.getCount());
            assertEquals(first.getFile(), album.get(first.getId()).getFile());
            assertNull(g.get(bucket + 1));
        }
    }
}
