/*
 * Tests LoginActivity's registration and login forms against a Service that is started before each
 * test and stopped after it. The tests check that a success finishes the form with RESULT_OK and
 * stores the member's upload, redirect and account URLs in Settings. They also check that a
 * refused request shows the service's message and the form again, and that invalid fields are
 * marked while the progress view stays hidden. The static helpers build a form for an action, fill
 * fields by id, click the button and wait until the progress view is gone. MediaJobsTest reuses
 * waitFor.
 */
package com.mibetor.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.mibetor.uploader.properties.Settings;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Service;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Service mService;

    @Before
    public void startService() throws Exception {
        mService = Service.start(new File("target/uploads"));
    }

    @After
    public void stopService() {
        mService.stop();
    }

    /** Runs the main looper until the condition holds (the request runs on a real thread). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds in all.
        // The idle runs whatever the background request posted back to the main thread, and the
        // sleep gives that request time to progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turns true during the
        // last sleep still passes. Otherwise the test fails with the message "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Activity form(int action) {
        return formController(action).get();
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible, so its
     * views exist and can be found by id before any typing.
     */
    static ActivityController<LoginActivity> formController(int action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_ACTION, action);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /**
     * Sets the text directly, without key events, so only the final text of the field matters.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Registers through the registration form and waits for its result. */
    static Activity register(String email, String password) throws InterruptedException {
        final Activity activity = form(LoginActivity.ACTION_REGISTER);
        type(activity, R.id.firstname, "Ann");
        type(activity, R.id.lastname, "Example");
        type(activity, R.id.register_email, email);
        type(activity, R.id.register_password, password);
        type(activity, R.id.confirm_password, password);
        activity.findViewById(R.id.register_button).performClick();
        // The wait ends once the progress view is GONE, whether the service accepted or refused
        // the request. Callers therefore check the outcome themselves.
        waitFor(() -> activity.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        return activity;
    }

    static Activity login(String email, String password) throws InterruptedException {
        final Activity activity = form(LoginActivity.ACTION_LOGIN);
        type(activity, R.id.login_email, email);
        type(activity, R.id.login_password, password);
        activity.findViewById(R.id.login_button).performClick();
        waitFor(() -> activity.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void registrationStoresTheMembersUrls() throws Exception {
        // This is the first member registered on a fresh service, and all three stored URLs are
        // expected to end in /1.
        Activity activity = register("ann@example.com", "secret");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Settings settings = new Settings(activity);
        assertEquals(Service.HOST + "/upload/1", settings.getUploadUrl());
        assertEquals(Service.HOST + "/complete/1", settings.getRedirectUrl());
        assertEquals(Service.HOST + "/account/1", settings.getSettingsUrl());
    }

    @Test
    public void loginOfARegisteredMemberStoresItsUrls() throws Exception {
        register("ann@example.com", "secret");
        register("bob@example.com", "hidden");
        // Empty credentials wipe what the second registration stored, so the upload URL checked
        // below can only come from the login. It must carry the second member's id, 2.
        new Settings(RuntimeEnvironment.getApplication()).setCredentials("", "", "");

        Activity activity = login("bob@example.com", "hidden");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Service.HOST + "/upload/2", new Settings(activity).getUploadUrl());
    }

    @Test
    public void aLoginInFlightDuringARotationFinishesTheShownScreen() throws Exception {
        register("ann@example.com", "secret");
        // The controller is kept because configurationChange can recreate the activity.
        // controller.get() afterwards returns the instance that is shown then, not the one the
        // button was clicked on.
        ActivityController<LoginActivity> controller = formController(LoginActivity.ACTION_LOGIN);
        type(controller.get(), R.id.login_email, "ann@example.com");
        type(controller.get(), R.id.login_password, "secret");
        controller.get().findViewById(R.id.login_button).performClick();

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation happens while the login request is still in flight. The response is then
        // expected to finish the activity that is shown after the change, with RESULT_OK.
        controller.configurationChange(landscape);

        Activity shown = controller.get();
        waitFor(shown::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
    }

    @Test
    public void refusedRequestsShowTheServicesMessageAndTheFormAgain() throws Exception {
        register("ann@example.com", "secret");
        // Registering the same address again is refused. The form stays open, and the service's
        // own message text becomes the latest alert dialog's message.
        Activity again = register("ann@example.com", "other");
        assertFalse(again.isFinishing());
        assertEquals("This email address is registered already.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A wrong password gives a dialog titled login_failure_title with the service's message.
        // The login form is visible again once the progress view hides.
        Activity activity = login("ann@example.com", "wrong");

        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_failure_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Wrong email or password.", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void fieldErrorsShowOnTheFieldsAndSendNothing() {
        Activity login = form(LoginActivity.ACTION_LOGIN);
        // Submitting with both fields empty marks each of them as required.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.login_email).toString());
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.login_password).toString());

        // A malformed address marks only the email field; a filled password field carries no
        // error. With any field error the progress view stays GONE, so no request is shown as
        // running.
        type(login, R.id.login_email, "not-an-address");
        type(login, R.id.login_password, "secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.login_email).toString());
        assertNull(error(login, R.id.login_password));
        assertEquals(View.GONE, login.findViewById(R.id.progress_view).getVisibility());

        Activity register = form(LoginActivity.ACTION_REGISTER);
        type(register, R.id.register_email, "ann@example.com");
        type(register, R.id.register_password, "secret");
        // Empty names are marked as required, and a confirmation that differs from the password is
        // flagged on the confirmation field, while the valid email field carries no error.
        type(register, R.id.confirm_password, "other");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.error_field_required), error(register, R.id.firstname).toString());
        assertEquals(register.getString(R.string.error_field_required), error(register, R.id.lastname).toString());
        assertEquals(register.getString(R.string.error_different_passwords), error(register, R.id.confirm_password).toString());
        assertNull(error(register, R.id.register_email));
        assertEquals(View.GONE, register.findViewById(R.id.progress_view).getVisibility());
    }
}
