/*
 * Drives sign-in and account registration against a remote XML service, switching one screen
 * between a login form and a registration form according to mAction, which comes from saved state
 * or the launching intent. Each submit path validates its fields, serializes them with a fixed
 * access key and the device language into a postrequest XML document, and hands that string to
 * AuthenticationTask. The task posts it as a multipart field, parses the reply, and on an OK
 * status stores the returned upload, complete and settings URLs through Settings before the
 * activity finishes with RESULT_OK. mAuthTask is non-null only while a request is running and
 * blocks a second submission.
 */
package com.mibetor.uploader;

import android.app.AlertDialog;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.mibetor.uploader.gui.DialogFactory;
import com.mibetor.uploader.properties.Settings;

import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Activity which displays a login screen to the user, offering registration as well.
 */
public class LoginActivity extends SherlockActivity
{
	/**
	 * Key used both for the launching intent extra and for the saved instance state, so both carry
	 * one of the two ACTION_ values.
	 */
	public static final String	EXTRA_ACTION			= "action";
	public static final int		ACTION_LOGIN			= 0;
	public static final int		ACTION_REGISTER			= 1;

	/**
	 * Name of the multipart part that carries the request XML; also used as the exception message
	 * when the task gets no XML to send.
	 */
	private static final String	FIELD_XML				= "xml";
	private static final String	LOGIN_URL				= "https://api.service.example/XML-Login";
	private static final String	REGISTER_URL			= "https://api.service.example/XML-Register";
	/**
	 * Compared case-insensitively with the status element of the reply.
	 */
	private static final String	STATUS_OK				= "OK";

	/**
	 * Element names written into the request documents; the member block always holds email,
	 * password and language, plus the name and newsletter fields when registering.
	 */
	private static final String	TAG_ACCESS				= "access";
	private static final String	TAG_ACCESSKEY			= "accesskey";
	private static final String	TAG_EMAIL				= "email";
	private static final String	TAG_PASSWORD			= "password";
	private static final String	TAG_LANGUAGE			= "language";
	private static final String	TAG_FIRSTNAME			= "firstname";
	private static final String	TAG_LASTNAME			= "lastname";
	private static final String	TAG_NEWSLETTER			= "newsletter";

	private static final String	TAG_POSTREQUEST			= "postrequest";
	/**
	 * Element names read from the reply; they are matched case-insensitively, wherever they sit in
	 * the tree.
	 */
	private static final String	TAG_STATUS				= "status";
	private static final String	TAG_UPLOADURL			= "uploadurl";
	private static final String	TAG_SETTINGSURL			= "settingsurl";
	private static final String	TAG_COMPLETEURL			= "completeurl";
	private static final String	TAG_ERRORMSG			= "errormsg";
	private static final String	TAG_MEMBER				= "member";

	private static final String	ACCESS_KEY				= "YOUR_ACCESS_KEY";

	// UI references.
	private EditText			mLoginEmailView;
	private EditText			mLoginPasswordView;
	private View				mProgressView;
	private View				mLoginFormView;
	private View				mRegisterFormView;
	private EditText			mFirstnameView;
	private EditText			mLastnameView;
	private EditText			mRegisterEmailView;
	private EditText			mRegisterPasswordView;
	private CheckBox			mNewsletterCheckbox;
	private EditText			mConfirmPasswordView;
	/**
	 * Whichever of the two forms updateUI last made visible; showProgress toggles this view, so it
	 * must be set before any request starts.
	 */
	private View				mCurrentFormView;
	private AlertDialog			mAlert;

	private Settings			mSettings;
	/**
	 * Non-null from the moment a request is queued until onPostExecute or onCancelled clears it;
	 * both attempt methods do nothing while it is set.
	 */
	private AuthenticationTask	mAuthTask	= null;
	private int					mAction;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Shown at the start of every onCreate, including recreation after a configuration change.
		mAlert = DialogFactory.createObsoleteDialog(this);
		mAlert.show();

		setContentView(R.layout.login);
		mSettings = new Settings(this);

		// Set up the login form.
		mProgressView = findViewById(R.id.progress_view);
		mLoginFormView = findViewById(R.id.login_form);
		mLoginEmailView = (EditText) findViewById(R.id.login_email);
		mLoginPasswordView = (EditText) findViewById(R.id.login_password);
		mLoginPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// Fires on the keyboard's custom login action or on IME_NULL, which is reported
				// for the hardware Enter key.
				if (id == R.id.login || id == EditorInfo.IME_NULL)
				{
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.login_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
		findViewById(R.id.link_rigister).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAction = LoginActivity.ACTION_REGISTER;
				updateUI();
			}
		});
		TextView restore = (TextView) findViewById(R.id.link_restore);
		restore.setMovementMethod(LinkMovementMethod.getInstance());

		// Set up the registration form.
		mRegisterFormView = findViewById(R.id.register_form);
		mFirstnameView = (EditText) findViewById(R.id.firstname);
		mLastnameView = (EditText) findViewById(R.id.lastname);
		mRegisterEmailView = (EditText) findViewById(R.id.register_email);
		mRegisterPasswordView = (EditText) findViewById(R.id.register_password);
		mNewsletterCheckbox = (CheckBox) findViewById(R.id.news_checkbox);
		mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);
		mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				if (id == R.id.register || id == EditorInfo.IME_NULL)
				{
					attemptRegister();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.register_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptRegister();
			}
		});
		findViewById(R.id.link_login).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAction = LoginActivity.ACTION_LOGIN;
				updateUI();
			}
		});

		// Saved state takes precedence over the intent, so a rotation keeps the form the user
		// switched to; without either value the login form is shown.
		if (savedInstanceState != null)
		{
			mAction = savedInstanceState.getInt(EXTRA_ACTION);
		}
		else
		{
			mAction = getIntent().getIntExtra(EXTRA_ACTION, ACTION_LOGIN);
		}

		updateUI();

		// Checked after the forms are built, so the no-internet dialog replaces the reference held
		// in mAlert and appears over the screen rather than stopping setup.
		if (!mSettings.isNetworkAvailable())
		{
			mAlert = DialogFactory.createNoInternetDialog(this);
			mAlert.show();
		}
	}

	@Override
	protected void onPause()
	{
		// Only the dialog currently referenced by mAlert is dismissed.
		if (mAlert != null && mAlert.isShowing())
		{
			mAlert.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate so a recreated activity keeps the login or registration form.
		outState.putInt(EXTRA_ACTION, mAction);
	}

	/**
	 * Selects the form that should be displayed based on the current state.
	 */
	private void updateUI()
	{
		// Both forms are hidden first so that exactly one is visible after the chosen one is shown
		// again.
		mLoginFormView.setVisibility(View.GONE);
		mRegisterFormView.setVisibility(View.GONE);

		if (mAction == LoginActivity.ACTION_LOGIN)
		{
			mCurrentFormView = mLoginFormView;
			mLoginEmailView.requestFocus();
		}
		else if (mAction == LoginActivity.ACTION_REGISTER)
		{
			mCurrentFormView = mRegisterFormView;
			mFirstnameView.requestFocus();
		}

		mCurrentFormView.setVisibility(View.VISIBLE);
	}

	/**
	 * Attempts to sign in the account specified by the login form. If there are form errors (invalid email, missing fields, etc.), the errors are presented and no actual login attempt is made.
	 */
	private void attemptLogin()
	{
		// Ignores the tap or keyboard action while a request is already in flight.
		if (mAuthTask == null)
		{
			// Reset errors.
			mLoginEmailView.setError(null);
			mLoginPasswordView.setError(null);

			// Store values at the time of the login attempt.
			String email = mLoginEmailView.getText().toString();
			String password = mLoginPasswordView.getText().toString();

			boolean cancel = false;
			View focusView = null;

			// Check for a valid password.
			if (TextUtils.isEmpty(password))
			{
				mLoginPasswordView.setError(getString(R.string.error_field_required));
				focusView = mLoginPasswordView;
				cancel = true;
			}

			// Check for a valid email address.
			if (TextUtils.isEmpty(email))
			{
				mLoginEmailView.setError(getString(R.string.error_field_required));
				focusView = mLoginEmailView;
				cancel = true;
			}
			else if (!isValidEmail(email))
			{
				mLoginEmailView.setError(getString(R.string.error_invalid_email));
				focusView = mLoginEmailView;
				cancel = true;
			}

			if (cancel)
			{
				// There was an error; don't attempt login and focus the first form field with an error.
				focusView.requestFocus();
			}
			else
			{
				try
				{
					// Create XML
					XmlSerializer xmlWriter = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					xmlWriter.setOutput(writer);
					xmlWriter.startDocument("UTF-8", null);
					xmlWriter.startTag("", TAG_POSTREQUEST);
					xmlWriter.startTag("", TAG_ACCESS);
					xmlWriter.startTag("", TAG_ACCESSKEY);
					xmlWriter.text(ACCESS_KEY);
					xmlWriter.endTag("", TAG_ACCESSKEY);
					xmlWriter.endTag("", TAG_ACCESS);
					xmlWriter.startTag("", TAG_MEMBER);
					xmlWriter.startTag("", TAG_EMAIL);
					xmlWriter.text(email);
					xmlWriter.endTag("", TAG_EMAIL);
					xmlWriter.startTag("", TAG_PASSWORD);
					xmlWriter.text(password);
					xmlWriter.endTag("", TAG_PASSWORD);
					xmlWriter.startTag("", TAG_LANGUAGE);
					xmlWriter.text(getLanguage());
					xmlWriter.endTag("", TAG_LANGUAGE);
					xmlWriter.endTag("", TAG_MEMBER);
					xmlWriter.endTag("", TAG_POSTREQUEST);
					xmlWriter.endDocument();

					// The field is assigned before execute, so a second tap arriving before
					// onPreExecute is already rejected by the null check.
					mAuthTask = new AuthenticationTask(LOGIN_URL);
					mAuthTask.execute(writer.toString());
				}
				catch (Exception e)
				{
					// A serialization or task start failure is shown with -1 in place of the
					// current action.
					mAlert = DialogFactory.createErrorDialog(this, -1, e.getMessage());
					mAlert.show();
				}
			}
		}
	}

	/**
	 * Attempts to register the account specified by the register form. If there are form errors (invalid email, missing fields, etc.), the errors are presented and no actual register attempt is made.
	 */
	private void attemptRegister()
	{
		if (mAuthTask == null)
		{
			// Reset errors.
			mFirstnameView.setError(null);
			mLastnameView.setError(null);
			mRegisterEmailView.setError(null);
			mRegisterPasswordView.setError(null);
			mConfirmPasswordView.setError(null);

			// Store values at the time of the register attempt.
			String email = mRegisterEmailView.getText().toString();
			String password = mRegisterPasswordView.getText().toString();
			String firstname = mFirstnameView.getText().toString();
			String lastname = mLastnameView.getText().toString();
			// The server receives the checkbox as the single letter Y or N.
			String newsletter = mNewsletterCheckbox.isChecked() ? "Y" : "N";

			boolean cancel = false;
			View focusView = null;

			// Check for a valid firstname
			if (TextUtils.isEmpty(firstname))
			{
				mFirstnameView.setError(getString(R.string.error_field_required));
				focusView = mFirstnameView;
				cancel = true;
			}

			// Check for a valid lastname
			if (TextUtils.isEmpty(lastname))
			{
				mLastnameView.setError(getString(R.string.error_field_required));
				focusView = mLastnameView;
				cancel = true;
			}

			// Check for a valid password.
			if (TextUtils.isEmpty(password))
			{
				mRegisterPasswordView.setError(getString(R.string.error_field_required));
				focusView = mRegisterPasswordView;
				cancel = true;
			}
			else if (!password.equals(mConfirmPasswordView.getText().toString()))
			{
				mConfirmPasswordView.setError(getString(R.string.error_different_passwords));
				focusView = mConfirmPasswordView;
				cancel = true;
			}

			// Check for a valid email address.
			if (TextUtils.isEmpty(email))
			{
				mRegisterEmailView.setError(getString(R.string.error_field_required));
				focusView = mRegisterEmailView;
				cancel = true;
			}
			else if (!isValidEmail(email))
			{
				mRegisterEmailView.setError(getString(R.string.error_invalid_email));
				focusView = mRegisterEmailView;
				cancel = true;
			}

			if (cancel)
			{
				// There was an error; don't attempt login and focus the first form field with an error.
				focusView.requestFocus();
			}
			else
			{
				try
				{
					// Create XML
					XmlSerializer xmlWriter = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					xmlWriter.setOutput(writer);
					xmlWriter.startDocument("UTF-8", null);
					xmlWriter.startTag("", TAG_POSTREQUEST);
					xmlWriter.startTag("", TAG_ACCESS);
					xmlWriter.startTag("", TAG_ACCESSKEY);
					xmlWriter.text(ACCESS_KEY);
					xmlWriter.endTag("", TAG_ACCESSKEY);
					xmlWriter.endTag("", TAG_ACCESS);
					xmlWriter.startTag("", TAG_MEMBER);
					xmlWriter.startTag("", TAG_EMAIL);
					xmlWriter.text(email);
					xmlWriter.endTag("", TAG_EMAIL);
					xmlWriter.startTag("", TAG_PASSWORD);
					xmlWriter.text(password);
					xmlWriter.endTag("", TAG_PASSWORD);
					xmlWriter.startTag("", TAG_FIRSTNAME);
					xmlWriter.text(firstname);
					xmlWriter.endTag("", TAG_FIRSTNAME);
					xmlWriter.startTag("", TAG_LASTNAME);
					xmlWriter.text(lastname);
					xmlWriter.endTag("", TAG_LASTNAME);
					xmlWriter.startTag("", TAG_NEWSLETTER);
					xmlWriter.text(newsletter);
					xmlWriter.endTag("", TAG_NEWSLETTER);
					xmlWriter.startTag("", TAG_LANGUAGE);
					xmlWriter.text(getLanguage());
					xmlWriter.endTag("", TAG_LANGUAGE);
					xmlWriter.endTag("", TAG_MEMBER);
					xmlWriter.endTag("", TAG_POSTREQUEST);
					xmlWriter.endDocument();

					// Same flow as the login path, but with the registration endpoint and a member
					// block that also carries first name, last name and newsletter flag.
					mAuthTask = new AuthenticationTask(REGISTER_URL);
					mAuthTask.execute(writer.toString());
				}
				catch (Exception e)
				{
					mAlert = DialogFactory.createErrorDialog(this, -1, e.getMessage());
					mAlert.show();
				}
			}
		}
	}

	/**
	 * Shows the progress UI and hides the current form, or the other way around.
	 */
	private void showProgress(final boolean show)
	{
		// Called from the task's callbacks, so it relies on mCurrentFormView having been set by
		// updateUI.
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mCurrentFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private String getLanguage()
	{
		// Only de, en, fr and nl are passed to the server; any other language, for example es, is
		// sent as nl.
		String lang = getResources().getConfiguration().locale.getLanguage();
		if (!lang.equalsIgnoreCase("de") && !lang.equalsIgnoreCase("en") && !lang.equalsIgnoreCase("fr") && !lang.equalsIgnoreCase("nl"))
		{
			lang = "nl";
		}

		return lang;
	}

	private static boolean isValidEmail(CharSequence target)
	{
		// Matches the whole string against the platform email pattern, so trailing text after a
		// valid address fails.
		return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	private class AuthenticationTask extends AsyncTask<String, Void, Exception>
	{
		private final String	mUrl;

		/**
		 * Creates a new authentication task.
		 * 
		 * @param url
		 *            endpoint that authenticates the user.
		 */
		public AuthenticationTask(String url)
		{
			mUrl = url;
		}

		/**
		 * Every failure is caught and returned instead of thrown, so onPostExecute receives it on
		 * the UI thread; a null return means the login or registration succeeded.
		 */
		@Override
		protected Exception doInBackground(String... params)
		{
			AndroidHttpClient httpClient = null;
			try
			{
				// A missing or empty XML argument becomes a NullPointerException whose message is
				// the field name.
				if (params.length < 1 || TextUtils.isEmpty(params[0]))
				{
					throw new NullPointerException(FIELD_XML);
				}

				// Post the xml to the endpoint
				HttpPost request = new HttpPost(mUrl);

				MultipartEntity entity = new MultipartEntity();
				entity.addPart(FIELD_XML, new StringBody(params[0], Charset.forName("UTF-8")));
				request.setEntity(entity);

				// Created only after the request is built, so the finally block closes it only
				// when a connection was actually attempted.
				httpClient = AndroidHttpClient.newInstance("Uploader");
				HttpResponse response = httpClient.execute(request);

				// Any code other than 200, including other 2xx codes, is turned into an
				// HttpResponseException carrying the code and reason phrase.
				if (response.getStatusLine().getStatusCode() != 200)
				{
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}

				// Read response content
				String status = null;
				String uploadurl = null;
				String completeurl = null;
				String settingsurl = null;
				String errorMsg = null;

				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser xmlReader = xmlFactoryObject.newPullParser();
				xmlReader.setInput(response.getEntity().getContent(), "UTF-8");

				int eventType = xmlReader.getEventType();
				// Walks every event of the reply; for a recognised start tag nextText consumes
				// that element's text, and next() then moves past its end tag.
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						String tagName = xmlReader.getName();
						if (tagName.equalsIgnoreCase(TAG_STATUS))
						{
							status = xmlReader.nextText();
						}
						else if (tagName.equalsIgnoreCase(TAG_UPLOADURL))
						{
							uploadurl = xmlReader.nextText();
						}
						else if (tagName.equalsIgnoreCase(TAG_COMPLETEURL))
						{
							completeurl = xmlReader.nextText();
						}
						else if (tagName.equalsIgnoreCase(TAG_SETTINGSURL))
						{
							settingsurl = xmlReader.nextText();
						}
						else if (tagName.equalsIgnoreCase(TAG_ERRORMSG))
						{
							// Keeps the first non-empty error message and skips later errormsg
							// elements without reading their text.
							if (TextUtils.isEmpty(errorMsg))
							{
								errorMsg = xmlReader.nextText();
							}
						}
					}

					eventType = xmlReader.next();
				}

				// A reply without a status element, or with an empty one, is reported as a
				// NullPointerException with the message status.
				if (TextUtils.isEmpty(status))
				{
					throw new NullPointerException(TAG_STATUS);
				}

				// For example, status ERROR with errormsg Wrong password yields an exception whose
				// message is Wrong password; without an errormsg the message is null.
				if (!status.equalsIgnoreCase(STATUS_OK))
				{
					throw new Exception(errorMsg);
				}

				// Runs only after an OK status; any of the three URLs may still be null if the
				// reply omitted it.
				mSettings.setCredentials(uploadurl, completeurl, settingsurl);
			}
			catch (Exception e)
			{
				return e;
			}
			finally
			{
				if (httpClient != null)
				{
					httpClient.close();
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work, swapping the current form for the
			// progress view.
			showProgress(true);
		}

		@Override
		protected void onPostExecute(final Exception result)
		{
			// Cleared first so the user can submit again after an error dialog.
			mAuthTask = null;
			showProgress(false);

			if (result == null)
			{
				// Success ends the activity and reports RESULT_OK to the caller that started it.
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// Unlike the serialization failures, the current action is passed, so the dialog
				// can tell login from registration errors.
				mAlert = DialogFactory.createErrorDialog(LoginActivity.this, mAction, result.getMessage());
				mAlert.show();
			}
		}

		@Override
		protected void onCancelled()
		{
			// Restores the form after cancellation so the screen is not left showing only the
			// progress view.
			mAuthTask = null;
			showProgress(false);
		}
	}
}
