/*
 * Tests the media flows of the upload list with real files from Media. These cover the picker's
 * album and item grids and its multi-selection mode, photo and video capture, the preview gallery
 * and video player, and removing items from the list. Each test starts with the provider
 * registered and three URLs in Settings. The helpers build the options menu, click labelled
 * buttons, click or long-press grid cells, and hand each result back to the list with
 * receiveResult, since Robolectric only records the activities an app starts. Six of the eight
 * tests read the list's size from the leading number of the status text.
 */
package com.mibetor.uploader;

import static com.mibetor.uploader.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.MenuBuilder;
import com.mibetor.uploader.items.Gallery;
import com.mibetor.uploader.items.UploadList;
import com.mibetor.uploader.properties.Settings;

import java.awt.Color;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @Before
    public void setUp() {
        // Runs before each test, so the provider exists and the credentials are stored before any
        // list screen is built.
        signedInWithMedia();
    }

    static void signedInWithMedia() {
        Media.register();
        // The three URLs go to the upload, redirect and account settings, the same ones
        // LoginActivityTest reads back after a sign-in.
        new Settings(RuntimeEnvironment.getApplication()).setCredentials(
                "https://api.service.example/upload/1", "https://api.service.example/complete/1",
                "https://api.service.example/account/1");
    }

    /** The intent as another activity gets it: through a Parcel, as the system hands it on. */
    static Intent parceled(Intent intent) {
        // Writing the intent into a Parcel and reading it back gives the receiver new objects
        // rather than the sender's, as a real hand-over between activities does. The extras class
        // loader is set so the app's Parcelable items can be unmarshalled when they are read.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(MediaJobsTest.class.getClassLoader());
        return copy;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The options menu as the window builds it; selecting its items reaches the app's handler. */
    static Menu menu(Activity activity) {
        // Passing a MenuBuilder through onCreatePanelMenu calls the activity's
        // onCreateOptionsMenu, so the items and their visibility come from the app's own code.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    static void select(Activity activity, Menu menu, int id) {
        // Goes to the activity's onOptionsItemSelected. findItem also finds submenu items, as the
        // video subitem below needs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** Clicks the shown view with this text (action mode items are buttons in the bar). */
    static boolean clickText(View view, String text) {
        // Searches depth first and clicks the first shown TextView whose text equals the label. It
        // returns false when nothing matches, and the tests assert on that result.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void click(AdapterView<?> grid, int position) {
        // getChildAt counts from the first visible cell, so a position here matches only while
        // every cell is on screen, as in these small grids. The idle then runs work the click
        // posted.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static void longPress(AdapterView<?> grid, int position) {
        // Calls the grid's long-click listener directly with the same arguments a long press
        // passes, then idles, just as click does.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static String status(Activity list) {
        return ((TextView) list.findViewById(R.id.status_text)).getText().toString();
    }

    /** Opens the picker from the list's add item; its grid shows once the gallery is loaded. */
    static PickerActivity openPicker(UploadListActivity list, int albums) throws Exception {
        // The add item starts the picker, and the recorded intent is built into the activity here.
        // The grid fills asynchronously, so the helper polls until it holds exactly the album
        // count given by the caller.
        select(list, menu(list), R.id.item_add);
        PickerActivity picker = start(PickerActivity.class, shadowOf(list).getNextStartedActivity());
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == albums);
        return picker;
    }

    @Test
    public void pickerListsAlbumsAndReturnsTheTappedItem() throws Exception {
        Media.image("Holiday", "a.jpg");
        Media.image("Holiday", "b.jpg");
        Media.video("Clips", "c.mp4");
        Media.image("Garden", "d.jpg");
        UploadListActivity list = start(UploadListActivity.class, null);

        PickerActivity picker = openPicker(list, 2);
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid);
        for (int i = 0; i < 2; i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.image_thumbnail);
            // Each album cell's thumbnail arrives later as a BitmapDrawable, and the wait requires
            // a real bitmap in it.
            waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        }
        // Album 0 is Holiday. Clicking it opens that album's two images, and the title becomes the
        // album name.
        assertEquals("Holiday", ((TextView) grid.getChildAt(0).findViewById(R.id.album_name)).getText().toString());

        click(grid, 0);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Holiday", picker.getTitle().toString());
        // Back returns to the albums grid and its title instead of closing the picker.
        picker.onBackPressed();
        assertEquals(picker.getString(R.string.title_albums), picker.getTitle().toString());
        click(grid, 0);
        waitFor(() -> grid.getChildCount() == 2);
        // Tapping an item rather than an album finishes the picker, with exactly that one item in
        // EXTRA_RESULT.
        click(grid, 1);

        assertTrue(picker.isFinishing());
        ArrayList<?> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(PickerActivity.EXTRA_RESULT);
        assertEquals(1, picked.size());
        // The picker's result is handed to the list. Its status reads status_text with one item
        // and a size of 0 KB for this small JPEG.
        shadowOf(list).receiveResult(new Intent(list, PickerActivity.class), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(String.format(list.getString(R.string.status_text), 1, "0 KB"), status(list));
    }

    @Test
    public void pickerMultiselectionPicksAlbumsAndItems() throws Exception {
        Media.image("Holiday", "a.jpg");
        Uri gone = Media.image("Holiday", "b.jpg");
        Media.image("Garden", "c.jpg");
        UploadListActivity list = start(UploadListActivity.class, null);
        PickerActivity picker = openPicker(list, 2);
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid);

        // Album 1 is long-pressed into selection and then clicked out of it again. Album 0 is
        // long-pressed, and select all and deselect all are both tried. A final long press on
        // album 0 leaves only Holiday selected, so its two images are picked.
        longPress(grid, 1);
        click(grid, 1);
        longPress(grid, 0);
        View decor = picker.getWindow().getDecorView();
        assertTrue(clickText(decor, picker.getString(R.string.menu_selectall)));
        assertTrue(clickText(decor, picker.getString(R.string.menu_deselectall)));
        longPress(grid, 0);
        assertTrue(clickText(decor, picker.getString(R.string.menu_pick)));

        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultIntent().getParcelableArrayListExtra(PickerActivity.EXTRA_RESULT).size());
        // A file deleted meanwhile is skipped, and the list says how many were.
        Media.resolver().delete(gone, null, null);
        shadowOf(list).receiveResult(new Intent(list, PickerActivity.class), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(String.format(list.getString(R.string.message_files_not_added), 1), ShadowToast.getTextOfLatestToast());
        assertTrue(status(list).startsWith("1 "));
    }

    @Test
    public void captureAddsPhotosAndDropsCancelledOnes() throws Exception {
        // The package manager is told there is a camera before the list screen is built, since the
        // screen is created afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        UploadListActivity list = start(UploadListActivity.class, null);

        select(list, menu(list), R.id.item_capture);
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names the output Uri, and the test writes a green JPEG there itself.
        // It then returns RESULT_OK without data, as a camera app may do when EXTRA_OUTPUT is
        // given.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Media.writePhoto(Media.resolver().openOutputStream(output), Color.GREEN);
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(status(list).startsWith("1 "));

        select(list, menu(list), R.id.item_capture);
        camera = shadowOf(list).getNextStartedActivity();
        Uri cancelled = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A cancelled capture leaves no row behind. Its output Uri queries to zero rows, and the
        // images table holds only the first photo.
        shadowOf(list).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(0, Media.count(cancelled));
        assertEquals(1, Media.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void videoCaptureInAWebSessionAddsTheVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The list is opened from a link that carries an upload URL and videomode=source. In that
        // session the capture item shows a visible video subitem.
        UploadListActivity list = start(UploadListActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mibetoruploader://?uploadurl=https://api.service.example/upload/1&videomode=source")));
        Menu menu = menu(list);

        select(list, menu, R.id.item_capture);
        assertTrue(menu.findItem(R.id.subitem_video).isVisible());
        select(list, menu, R.id.subitem_video);
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri video = Media.video("Camera", "v.mp4");
        // Unlike the photo case, the video result carries the clip's content Uri as its data.
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(video));

        assertTrue(status(list).startsWith("1 "));
    }

    /** A list screen holding the images picked from one album through the picker. */
    static UploadListActivity listWithImages(int count) throws Exception {
        // Adds images 0.jpg, 1.jpg and so on to one Holiday album, so the picker shows one album.
        // A long press on it followed by pick takes all of its images into the list.
        for (int i = 0; i < count; i++) {
            Media.image("Holiday", i + ".jpg");
        }
        UploadListActivity list = start(UploadListActivity.class, null);
        PickerActivity picker = openPicker(list, 1);
        longPress((AdapterView<?>) picker.findViewById(R.id.grid), 0);
        clickText(picker.getWindow().getDecorView(), picker.getString(R.string.menu_pick));
        shadowOf(list).receiveResult(new Intent(list, PickerActivity.class), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return list;
    }

    @Test
    public void previewBrowsesAndRemovesItems() throws Exception {
        UploadListActivity list = listWithImages(3);
        AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.grid);
        // Waits until the list grid has one cell for each of the three images.
        waitFor(() -> grid.getChildCount() == 3);

        click(grid, 1);
        // The preview intent is parceled so PreviewActivity reads the item list as the system
        // would hand it, rather than the list's own UploadList object.
        Intent intent = parceled(shadowOf(list).getNextStartedActivity());
        PreviewActivity preview = start(PreviewActivity.class, intent);
        android.widget.Gallery gallery = (android.widget.Gallery) preview.findViewById(R.id.gallery);
        // Clicking cell 1 opens the preview at position 1. Next moves to 2, two backs reach 0, and
        // remove drops that item, leaving 2 of 3.
        assertEquals(1, gallery.getSelectedItemPosition());
        preview.findViewById(R.id.button_next).performClick();
        assertEquals(2, gallery.getSelectedItemPosition());
        preview.findViewById(R.id.button_back).performClick();
        preview.findViewById(R.id.button_back).performClick();
        assertEquals(0, gallery.getSelectedItemPosition());
        preview.findViewById(R.id.button_remove).performClick();
        assertEquals(2, gallery.getCount());

        // The preview's result code and its parceled result intent go back to the list, whose
        // count becomes 2.
        shadowOf(list).receiveResult(intent, shadowOf(preview).getResultCode(), parceled(shadowOf(preview).getResultIntent()));
        assertTrue(status(list).startsWith("2 "));
    }

    @Test
    public void previewOfNothingCancels() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_ITEMS, new UploadList(RuntimeEnvironment.getApplication()));
        // create() alone is enough here. With an empty list the activity is already finishing,
        // cancelled, with the no-files toast.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).create().get();

        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        assertEquals(preview.getString(R.string.message_no_files), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPreviewedVideoPlaysUntilItCompletes() throws Exception {
        UploadList items = new UploadList(RuntimeEnvironment.getApplication());
        items.add(Gallery.createItem(Media.resolver(), Media.video("Clips", "c.mp4"), true));
        PreviewActivity preview = start(PreviewActivity.class, new Intent().putExtra(PreviewActivity.EXTRA_ITEMS, items));
        // Idles the looper so work posted during setup has run before the play icon is checked.
        ShadowLooper.idleMainLooper();

        View play = preview.findViewById(R.id.icon_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Play starts an activity whose data is the item's Uri. VideoActivity, built with that
        // intent, puts the same Uri on its VideoView and starts playback, and it finishes once the
        // completion listener fires.
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(items.get(0).getUri(), intent.getData());
        VideoActivity video = start(VideoActivity.class, intent);
        VideoView player = (VideoView) video.findViewById(R.id.video_player);
        assertEquals(intent.getData().toString(), shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        // Without data the video screen finishes at once and shows the no-video toast.
        VideoActivity nothing = start(VideoActivity.class, new Intent());
        assertTrue(nothing.isFinishing());
        assertEquals(nothing.getString(R.string.message_no_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listMultiselectionRemovesTheSelectedItems() throws Exception {
        UploadListActivity list = listWithImages(3);
        AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 3);
        View decor = list.getWindow().getDecorView();

        // Long-pressing cell 0 starts selection on the list, and select all and deselect all are
        // both tried. Long-pressing 2 and clicking 1 then select two items, so removing them
        // leaves one of the three.
        longPress(grid, 0);
        assertTrue(clickText(decor, list.getString(R.string.menu_selectall)));
        assertTrue(clickText(decor, list.getString(R.string.menu_deselectall)));
        longPress(grid, 2);
        click(grid, 1);
        assertTrue(clickText(decor, list.getString(R.string.menu_remove)));

        assertTrue(status(list).startsWith("1 "));
    }
}
