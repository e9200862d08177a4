/*
 * Runs whole uploads of the list screen against a local Service that stores each received package
 * under target/uploads, and checks the upload dialog, the error dialog and the redirect countdown.
 * Each test gets a fresh Service, registered media and a signed-in account from the before method,
 * and the after method stops the Service so the next test can start its own. The upload tests
 * drive the menu, then poll with waitFor until the background upload has changed the status text
 * or put up a dialog. Only then do they inspect what the server stored and which page the list
 * opened.
 */
package com.mibetor.uploader;

import static com.mibetor.uploader.LoginActivityTest.waitFor;
import static com.mibetor.uploader.MediaJobsTest.listWithImages;
import static com.mibetor.uploader.MediaJobsTest.menu;
import static com.mibetor.uploader.MediaJobsTest.select;
import static com.mibetor.uploader.MediaJobsTest.start;
import static com.mibetor.uploader.MediaJobsTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetor.uploader.gui.DialogFactory;
import com.mibetor.uploader.gui.UploadDialog;
import com.mibetor.uploader.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Service;

@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
    /**
     * Shared by every test, so package folders from earlier runs may already be there; the upload
     * test counts them before and after instead of expecting an empty folder.
     */
    private static final File UPLOADS = new File("target/uploads");
    private Service mService;

    @Before
    public void signIn() throws Exception {
        // The Service has to be running before register is called.
        mService = Service.start(UPLOADS);
        Media.register();
        LoginActivityTest.register("ann@example.com", "secret");
    }

    @After
    public void stopService() {
        mService.stop();
    }

    @Test
    public void uploadSendsTheListAndOpensTheCompletionPage() throws Exception {
        // listWithImages(2) yields a list holding two images.
        UploadListActivity list = listWithImages(2);
        // listFiles gives null while the account folder does not yet exist, so the expected count
        // later becomes 1 in that case and before.length + 1 otherwise.
        File[] before = new File(UPLOADS, "ann@example.com").listFiles();

        select(list, menu(list), R.id.item_upload);
        // Taken straight after the menu selection, while the upload dialog is still the latest one
        // shown.
        UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
        // The upload runs off the main thread, and the list returns to its empty status text once
        // it has finished, so this wait also covers the progress updates.
        waitFor(() -> list.getString(R.string.status_text_empty).equals(status(list)));

        assertEquals(100, dialog.getProgress());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.label_percent)).getText().toString());
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The completion page comes from the account's credentials on the Service side, so with
        // one account it is /complete/1.
        assertEquals(Service.HOST + "/complete/1", page.getDataString());
        File[] packages = new File(UPLOADS, "ann@example.com").listFiles();
        // The newest package is taken as the last entry of the listing; the count check below
        // confirms exactly one package was added.
        File sent = packages[packages.length - 1];
        assertEquals(before == null ? 1 : before.length + 1, packages.length);
        String[] names = sent.list();
        Arrays.sort(names);
        // Sorted because File.list gives no order: the two image files plus the form fields, three
        // entries in all.
        assertEquals("[File0_0_0.jpg, File0_1_1.jpg, fields.properties]", Arrays.toString(names));
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(sent, "fields.properties"))) {
            fields.load(in);
        }
        assertEquals("2", fields.getProperty("PackageFileCount"));
        assertEquals("1.jpg", fields.getProperty("SourceName_1"));
        // The reported size must match the bytes the server actually stored for the second file,
        // whose index suffix is 1.
        assertEquals(String.valueOf(new File(sent, "File0_1_1.jpg").length()), fields.getProperty("SourceSize_1"));
    }

    @Test
    public void theUploadDialogShowsProgressSetBeforeItShowsOrWhilePreparing() throws Exception {
        UploadListActivity list = start(UploadListActivity.class, null);
        UploadDialog early = DialogFactory.createUploadDialog(list);
        early.setProgress(30);
        early.show();
        // Runs the dialog's pending main-thread work so its views hold the values being checked.
        ShadowLooper.idleMainLooper();
        assertProgress(list, early, 30);
        early.dismiss();
        early.setProgress(60);
        // Checked before show, so the dialog keeps the value while hidden rather than dropping it.
        assertEquals(60, early.getProgress());
        early.show();
        ShadowLooper.idleMainLooper();
        assertProgress(list, early, 60);

        UploadDialog preparing = DialogFactory.createUploadDialog(list);
        preparing.show();
        preparing.setProgress(45);
        ShadowLooper.idleMainLooper();
        assertProgress(list, preparing, 45);
    }

    /**
     * The bar must be determinate, hold the given value and match its label; for 45 the label
     * reads "45%", and the title is the upload title.
     */
    private static void assertProgress(UploadListActivity list, UploadDialog dialog, int percent) {
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        assertFalse(bar.isIndeterminate());
        assertEquals(percent, bar.getProgress());
        assertEquals(percent + "%", ((TextView) dialog.findViewById(R.id.label_percent)).getText().toString());
        assertEquals(list.getString(R.string.title_upload), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aRefusedUploadShowsTheErrorAndKeepsTheList() throws Exception {
        UploadListActivity list = listWithImages(1);
        // Only the upload URL is changed, to /upload/9; this test expects the Service to refuse
        // it, while the completion and account URLs stay valid.
        new Settings(list).setCredentials(Service.HOST + "/upload/9", Service.HOST + "/complete/1", Service.HOST + "/account/1");

        select(list, menu(list), R.id.item_upload);
        // The wait ends once an alert is showing and the upload dialog is no longer the latest
        // dialog, so the error has replaced the progress display.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof UploadDialog));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.title_upload_error), shadowOf(error).getTitle().toString());
        // The message names the host of the upload URL, api.service.example.
        assertEquals(String.format(list.getString(R.string.message_4xx_error), "api.service.example"), shadowOf(error).getMessage().toString());
        // The single item stays in the list, so the status still starts with its count of 1.
        assertTrue(status(list).startsWith("1 "));
    }

    @Test
    public void aPositiveRedirectDelayCountsDownThenOpensThePage() {
        // A link with redirectdelay=2 sets up the session; no account is signed in through the
        // list here because onComplete is called directly below.
        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mibetoruploader://?uploadurl=https://api.service.example/upload/1&redirectdelay=2"))).setup().get();

        list.onComplete("https://api.service.example/complete/1");
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.title_redirect), shadowOf(countdown).getTitle().toString());
        // One pass of the main looper fills in the first countdown message, which shows the full
        // delay of 2.
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(list.getString(R.string.message_redirect), 2), shadowOf(countdown).getMessage().toString());
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // Advancing the clock by the two seconds of the delay lets the countdown finish, open the
        // page and close its dialog.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("https://api.service.example/complete/1", shadowOf(list).getNextStartedActivity().getDataString());
        assertTrue(!countdown.isShowing());
    }
}
