/*
 * Tests the upload result rules and the image converters without a network. Responses are built by
 * hand with a status code and an optional Location header and wrapped in Uploader's inner
 * UploadResult, which decides success, the server redirect and the message. Messages are checked
 * against string resources formatted with the upload host, up.example. The last test runs the
 * converters of an Item and checks the thumbnail file they write.
 */
package com.mibetor.uploader.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mibetor.uploader.Media;
import com.mibetor.uploader.R;
import com.mibetor.uploader.items.Gallery;
import com.mibetor.uploader.items.Item;
import com.mibetor.uploader.properties.Settings;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploaderRulesTest {
    private Context mContext;
    private Settings mSettings;

    @Before
    public void session() {
        mContext = RuntimeEnvironment.getApplication();
        mSettings = new Settings(mContext);
        // Every test starts from this session, whose upload host up.example appears in all
        // expected messages.
        mSettings.update(Uri.parse("mibetoruploader://?uploadurl=https://up.example/u"));
    }

    private Uploader.UploadResult answer(int code, String location) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, "");
        if (location != null) {
            response.addHeader("Location", location);
        }
        // UploadResult is an inner class, so it needs an Uploader instance to be created.
        return new Uploader(mContext).new UploadResult(response, mContext);
    }

    private String message(int id) {
        return String.format(mContext.getString(id), "up.example");
    }

    @Test
    public void serverRedirectSucceedsOnlyWithoutAValidRedirectUrlOfTheUsers() {
        Uploader.UploadResult result = answer(302, "/done?id=1");
        assertTrue(result.succeeded());
        assertEquals("https://up.example/done?id=1", result.getServerRedirect());
        // A 302 with no Location header counts as a redirect error.
        assertEquals(message(R.string.message_3xx_error), answer(302, null).getMessage());

        // Once the link names its own redirecturl, a server redirect is no longer accepted.
        mSettings.update(Uri.parse("mibetoruploader://?uploadurl=https://up.example/u&redirecturl=https://mine.example/"));
        result = answer(302, "/done");
        assertFalse(result.succeeded());
        assertNull(result.getServerRedirect());
        assertEquals(message(R.string.message_3xx_error), result.getMessage());
    }

    @Test
    public void failuresGiveTheMessageForTheirCase() {
        assertTrue(answer(200, null).succeeded());
        assertEquals(message(R.string.message_4xx_error), answer(404, null).getMessage());
        assertEquals(message(R.string.message_5xx_error), answer(503, null).getMessage());
        // 101 falls into none of the success, redirect, client or server ranges, so it gets the
        // unexpected message.
        assertEquals(message(R.string.message_unexpected_error), answer(101, null).getMessage());
        Uploader uploader = new Uploader(mContext);
        // Exceptions map to messages by type: an unknown host gives the unreachable message and a
        // socket timeout the timeout message.
        assertEquals(message(R.string.message_unreachable_error),
                uploader.new UploadResult(new UnknownHostException(), mContext).getMessage());
        assertEquals(message(R.string.message_timeout_error),
                uploader.new UploadResult(new SocketTimeoutException(), mContext).getMessage());
    }

    @Test
    public void thumbnailConverterWritesAScaledJpegBesideTheSource() throws Exception {
        Media.register();
        // The encoded imagemode decodes to "source;mode=thumbnail,size=32x20,jpegquality=80", so
        // the item gets the source file plus one thumbnail.
        mSettings.update(Uri.parse("mibetoruploader://?uploadurl=https://up.example/u"
                + "&imagemode=source%3Bmode%3Dthumbnail%2Csize%3D32x20%2Cjpegquality%3D80"));
        Item item = Gallery.createItem(Media.resolver(), Media.image("A", "photo.jpg"), false);
        File dir = mContext.getDir("thumbs", Context.MODE_PRIVATE);

        File[] files = item.applyConverters(dir, mSettings, Media.resolver());

        // The source converter returns the original file unchanged, while the thumbnail is written
        // into the given folder with a numbered suffix.
        assertEquals(item.getFile(), files[0]);
        assertEquals(new File(dir, "photo.jpg_Thumbnail1.jpg"), files[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the size and type of the JPEG without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[1].getPath(), bounds);
        // The 27x20 result fits inside the 32x20 box with only the height at its limit, so the
        // picture is scaled in proportion, not stretched to 32.
        assertEquals(27, bounds.outWidth);
        assertEquals(20, bounds.outHeight);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The MIME type is also derived from the ".jpg" file name.
        assertEquals("image/jpeg", ContentType.getMimeTypeForFileName(files[1].getName()));
    }
}
