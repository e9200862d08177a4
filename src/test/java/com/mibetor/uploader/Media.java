/*
 * Builds media for the tests in the app's Robolectric environment. register installs
 * MediaStoreProvider under the MediaStore authority. image and video each write a real file into
 * an album folder under the app's files directory. Each then inserts a row carrying the file path
 * in DATA into the images or video content URI. The returned Uri names that row, and tests hand it
 * to the app or delete it again.
 */
package com.mibetor.uploader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

/** Test media: real image and video files in the stand-in media store. */
public final class Media {
    private Media() {
    }

    public static void register() {
        // After this call, resolver calls on MediaStore URIs reach the provider, so it has to run
        // before image, video or count are used.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static int count(Uri uri) {
        try (android.database.Cursor cursor = resolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    public static BufferedImage picture(Color color) {
        // A 64x48 RGB picture filled with one colour. Every file here is built from it, so the
        // files stay tiny.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        return image;
    }

    /** Writes a JPEG, as a camera does. */
    public static void writePhoto(OutputStream out, Color color) throws Exception {
        ImageIO.write(picture(color), "jpg", out);
        // The stream is closed here, so the caller's output stream must not be used afterwards.
        out.close();
    }

    /** Adds an image file in the album (folder) and its row. */
    public static Uri image(String album, String name) throws Exception {
        // The album name becomes a folder under the files directory, so files given the same album
        // share one folder.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), album + "/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(picture(Color.ORANGE), "jpg", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Adds a short video file in the album (folder) and its row. */
    public static Uri video(String album, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), album + "/" + name);
        file.getParentFile().mkdirs();
        // Five frames per second with three frames gives a solid blue clip of about 0.6 s.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 5);
        for (int i = 0; i < 3; i++) {
            encoder.encodeImage(picture(Color.BLUE));
        }
        encoder.finish();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }
}
