/*
 * Starts the list screen from upload links and checks how a link sets up a web session, rather
 * than the standalone mode used after a plain launch. The tests cover the dialogs a link can raise
 * (bad parameters, minimum version, licence), a second link arriving while the list is open, and
 * the Settings menu item in both modes. They also cover keeping the list across pauses, saved
 * instance state and a session timeout. A fresh signed-in account with media comes from
 * MediaJobsTest before each test, and helpers here build links from a fixed upload URL plus extra
 * query parameters.
 */
package com.mibetor.uploader;

import static com.mibetor.uploader.MediaJobsTest.listWithImages;
import static com.mibetor.uploader.MediaJobsTest.menu;
import static com.mibetor.uploader.MediaJobsTest.select;
import static com.mibetor.uploader.MediaJobsTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mibetor.uploader.items.ItemRulesTest;
import com.mibetor.uploader.items.UploadList;
import com.mibetor.uploader.properties.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebSessionTest {
    /**
     * Has no licence key, so a list started with it ends on the licence dialog unless a warning
     * comes first.
     */
    private static final String LINK = "mibetoruploader://?uploadurl=https://api.service.example/upload/1";

    @Before
    public void setUp() {
        MediaJobsTest.signedInWithMedia();
    }

    /**
     * The query must begin with "&", since it is appended to a link that already carries
     * uploadurl.
     */
    static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + query));
    }

    /** Starts the list from a link and gives the dialog it shows. */
    static AlertDialog dialogOn(Intent intent) {
        Robolectric.buildActivity(UploadListActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void aLinkWithoutALicenceShowsTheLicenceDialogWhoseOkEnds() {
        // maximagecount=3 is copied from the link into the settings, and any link turns standalone
        // mode off.
        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class, link("&maximagecount=3")).setup().get();
        Settings settings = new Settings(list);
        assertFalse(settings.isStandalone());
        assertEquals(3, settings.getMaxImageCount());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.title_no_license_error), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click handler runs on the main looper, so the activity is only finishing
        // after this idle.
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
    }

    /**
     * Each bad link shows its own warning even though none carries a licence key, so validation is
     * shown first; only the last link, which is well formed, reaches the licence dialog.
     */
    @Test
    public void badLinksShowTheirWarningBeforeTheLicence() {
        Context context = RuntimeEnvironment.getApplication();
        String warning = context.getString(R.string.title_validation_warning);
        AlertDialog missing = dialogOn(new Intent(Intent.ACTION_VIEW, Uri.parse("mibetoruploader://?redirecturl=x")));
        assertEquals(warning, title(missing));
        // With uploadurl missing, the warning names UPLOADURL and there is no host to insert, so
        // the second argument is empty.
        assertEquals(String.format(context.getString(R.string.message_required_warning), "UPLOADURL", ""),
                shadowOf(missing).getMessage().toString());
        AlertDialog notANumber = dialogOn(link("&maximagecount=many"));
        // Here the upload URL is valid, so the warning for the non-numeric count carries its host,
        // api.service.example.
        assertEquals(String.format(context.getString(R.string.message_invalid_warning), "MAXIMAGECOUNT", "api.service.example"),
                shadowOf(notANumber).getMessage().toString());
        // Turning off both image and video mode is also rejected with the validation warning.
        assertEquals(warning, title(dialogOn(link("&imagemode=off&videomode=off"))));
        // A minimum version of 9.1 is taken as newer than the running app, so the title carries
        // the application name.
        assertEquals(String.format(context.getString(R.string.title_min_version), context.getString(R.string.application_name)),
                title(dialogOn(link("&minimumversion=9.1"))));
        assertEquals(context.getString(R.string.title_no_license_error),
                title(dialogOn(new Intent(Intent.ACTION_VIEW, Uri.parse("mibetoruploader://?uploadurl=https://www.denied-one.example/")))));
    }

    @Test
    public void aLaterLinkStartsANewSessionWithAnEmptyList() throws Exception {
        UploadListActivity list = listWithImages(2);

        // A new link reaching the open list replaces the session: the two images are cleared and
        // the new limit of 7 applies.
        list.onNewIntent(link("&maximagecount=7"));

        assertEquals(list.getString(R.string.status_text_empty), status(list));
        assertEquals(7, new Settings(list).getMaxImageCount());
        assertFalse(new Settings(list).isStandalone());
    }

    @Test
    public void settingsItemOpensTheAccountPageOrTheWebSettings() {
        // Built without an intent, so the list runs standalone with the signed-in account.
        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        select(list, menu(list), R.id.item_settings);
        Intent intent = shadowOf(list).getNextStartedActivity();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // UserInfoActivity's content view is expected to hold the WebView as its first child.
        WebView page = (WebView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        // The account URL from the signed-in credentials is loaded into the page.
        assertEquals("https://api.service.example/account/1", shadowOf(page).getLastLoadedUrl());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Coming back restores the settings: an account that signed out goes to login.
        new Settings(list).setCredentials("", "", "");
        // Hands the result back to the list as if the user came back from the account page.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // With no active network the Settings item warns instead of starting the account page.
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(list, menu(list), R.id.item_settings);
        assertEquals(list.getString(R.string.title_on_internet_warning), title(ShadowAlertDialog.getLatestAlertDialog()));

        // In a web session with debugmode=true, the same item opens the preference screen instead
        // of the account page.
        UploadListActivity web = Robolectric.buildActivity(UploadListActivity.class, link("&debugmode=true")).setup().get();
        select(web, menu(web), R.id.item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        // Both a session field and the local version entry are expected among the preferences.
        assertNotNull(settings.findPreference("uploadurl"));
        assertNotNull(settings.findPreference("local_version"));
    }

    @Test
    public void theListIsKeptWithinItsSession() throws Exception {
        UploadListActivity list = listWithImages(2);
        // Pausing stores the list, so a new instance started without an intent finds the same two
        // items.
        list.onPause();
        ActivityController<UploadListActivity> again = Robolectric.buildActivity(UploadListActivity.class).setup();
        assertTrue(status(again.get()).startsWith("2 "));
        // Brought back after the system ended the app, the list comes through its saved state.
        Bundle saved = new Bundle();
        again.pause().saveInstanceState(saved);
        // The saved bundle goes through a real Parcel so the restore reads the list back from
        // bytes and does not reuse the same objects.
        Bundle restored = ItemRulesTest.roundTrip(saved, Bundle.CREATOR);
        // Set so the unparcelled bundle can rebuild the UploadList it contains.
        restored.setClassLoader(UploadList.class.getClassLoader());
        again = Robolectric.buildActivity(UploadListActivity.class).setup(restored);
        assertTrue(status(again.get()).startsWith("2 "));

        // A kept item whose file is gone is dropped on resume.
        Media.resolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        // Pause and resume again so resume runs its check for missing files on the restored list.
        again.pause().resume();
        assertEquals(again.get().getString(R.string.status_text_empty), status(again.get()));
    }

    @Test
    public void aWebSessionStartedAgainAfterItsTimeoutStartsOverStandalone() throws Exception {
        ActivityController<UploadListActivity> web = Robolectric.buildActivity(UploadListActivity.class, link("&sessiontimeout=1")).setup();
        // The pause records when the session was left; 1100 ms later is just past the one-unit
        // timeout, if sessiontimeout is counted in seconds.
        web.pause();
        Thread.sleep(1100);

        UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class).setup().get();

        // After the timeout a plain launch does not resume the web session: it runs standalone
        // with an empty list and reports the timeout.
        assertTrue(new Settings(list).isStandalone());
        assertEquals(list.getString(R.string.status_text_empty), status(list));
        assertEquals(list.getString(R.string.title_session_timeout), title(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
