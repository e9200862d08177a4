/*
 * Runs a multipart upload of the items in an ItemStorage as an Android AsyncTask and reports its
 * course to an UploadListener. doInBackground builds an HTTP client and POST from Settings, fills
 * a CountingMultipartEntity through prepareFields, measures its length and sends it. The counting
 * entity feeds transferred, which turns bytes into a percent. The response or exception becomes an
 * UploadResult, which onPostExecute maps to onComplete or onError. Converted files go into a
 * private thumbs directory that onPostExecute and onCancelled delete. setList must be called
 * before execute, since prepareFields reads mList.
 */
package com.mibetor.uploader.upload;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.mibetor.uploader.R;
import com.mibetor.uploader.items.Item;
import com.mibetor.uploader.items.ItemStorage;
import com.mibetor.uploader.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public final class Uploader extends AsyncTask<Uri, Void, Uploader.UploadResult> {

	private static final String PACKAGE_COUNT = "PackageCount";
	private static final String PACKAGE_INDEX = "PackageIndex";
	/**
	 * Names holding [index] or [converter] are templates; getFieldName puts the item position and
	 * converter position into them.
	 */
	private static final String SOURCE_NAME = "SourceName_[index]";
	private static final String SOURCE_SIZE = "SourceSize_[index]";
	private static final String PACKAGE_GUID = "PackageGuid";
	private static final String PACKAGE_FILE_COUNT = "PackageFileCount";
	private static final String SOURCE_FILE_CREATED_DATETIME = "SourceFileCreatedDateTime_[index]";
	private static final String SOURCE_FILE_LASTMODIFIED_DATETIME = "SourceFileLastModifiedDateTime_[index]";
	private static final String SOURCE_FILE_CREATED_DATETIME_LOCAL = "SourceFileCreatedDateTimeLocal_[index]";
	private static final String SOURCE_FILE_LASTMODIFIED_DATETIME_LOCAL = "SourceFileLastModifiedDateTimeLocal_[index]";
	private static final String PACKAGE_COMPLETE = "PackageComplete";
	private static final String REQUEST_COMPLETE = "RequestComplete";
	private static final String FILE = "File[converter]_[index]";
	
	private final Context mContext;
	private final Settings mSettings;
	private final File mThumbsDir;
	private UploadListener mListener;
	/**
	 * Last percent reported; starting at -1 lets the first progress callback through, even at 0
	 * percent.
	 */
	private int mPercent = -1;
	private ItemStorage mList;
	/**
	 * Entity length in bytes, used as the divisor for progress.
	 */
	private long mTotalSize = 0;

	
	public Uploader(final Context context) {
		mContext = context;
		// Passed to the item converters as their output directory and emptied when the task ends.
		mThumbsDir = mContext.getDir("thumbs", Context.MODE_PRIVATE);
		mSettings = new Settings(context);
	}
	
	public void setListener(final UploadListener listener) {
		mListener = listener;
 	}
	
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onStartUpload();
		}
	}
	
    @Override
    protected void onPostExecute(final UploadResult result) {
    	// No callback is made without a result; doInBackground returns null only when the task was
    	// cancelled.
    	if (mListener != null && result != null) {
    		if (result.succeeded()) {
    			mListener.onComplete(result.getServerRedirect());
    		} else {
    			mListener.onError(result.getMessage());
    		}
    	}
    	//clear thumbs
    	clearDir(mThumbsDir);
    }

    @Override
    protected void onCancelled() {
    	// A cancelled task never reaches onPostExecute, so its thumbs are cleared here.
    	clearDir(mThumbsDir);
    }

	@Override
	protected UploadResult doInBackground(final Uri... params) {
		// A fresh client per upload; the finally block shuts down its connections and closes it
		// whatever the outcome.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(Settings.USER_AGENT);
		prepareHttpClient(httpClient);
		try {
			HttpPost request = new HttpPost(mSettings.getUploadUrl());
			prepareHeader(request);
			CountingMultipartEntity entity = new CountingMultipartEntity(new CountingMultipartEntity.ProgressListener() {
				@Override
				public void transferred(final long num) {
					if (!isCancelled()) {
						// Runs on the background thread while the body is written. Example: 512 of
						// 2048 bytes gives (int)(0.25 * 100) = 25. Only increases are passed on,
						// so the listener sees each percent at most once and never a drop.
						int percent = (int) (num / (float) mTotalSize * 100);
						if (percent > mPercent) {
							mPercent  = percent;
							if (mListener != null) {
								mListener.onProgress(mPercent);
							}
						}
					}
				}
				@Override
				public boolean cancelled() {
					return isCancelled();
				}
			});
			prepareFields(entity);
			// Measured after all parts are added and before execute, because transferred divides
			// by it while the body is being written.
			mTotalSize = entity.getContentLength();
			request.setEntity(entity);
			HttpResponse response = httpClient.execute(request);
			return new UploadResult(response, mContext);
		} catch (Exception e) {
			// A cancel makes the counting stream throw; then no error result is built and the
			// method falls through to return null.
			if (!isCancelled()) {
				return new UploadResult(e, mContext);
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
			httpClient.close();
		}
		return null;
	}

	public void setList(final ItemStorage list) {
		mList = list;
	}
	
	private void prepareHttpClient(final HttpClient client) {
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		client.getParams().setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
		// Without Expect: 100-continue the body follows the headers at once instead of waiting for
		// an interim response.
		client.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		// The setting is in seconds; for example 30 becomes 30000 ms, used for both the connect
		// timeout and each socket read.
		final int msTimeout = mSettings.getUploadTimeout() * 1000;
		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, msTimeout);
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, msTimeout);
	}

	private void prepareHeader(final HttpPost request) {
		//cookies
		if (mSettings.getCookies().length() > 0) {
			request.addHeader("Cookie", mSettings.getCookies());
		}
		//no keep alive
		request.addHeader("Connection", "Close");
		request.addHeader("Accept-Encoding", "gzip");
	}
	
	/**
	 * Adds parts in a fixed order: package header fields, extra fields from settings, per-item
	 * metadata and files, then the two completion markers. Each request is one package, so the
	 * count is 1 and the index 0, tagged with a fresh upper-case UUID.
	 */
	private void prepareFields(final MultipartEntity entity) throws IOException {
		//PackageCount
		entity.addPart(PACKAGE_COUNT, getStringBody("1"));
		//PackageIndex
		entity.addPart(PACKAGE_INDEX, getStringBody("0"));
		//PackageGuid
		entity.addPart(PACKAGE_GUID, getStringBody(UUID.randomUUID().toString().toUpperCase()));
		//PackageFileCount
		entity.addPart(PACKAGE_FILE_COUNT, getStringBody(String.valueOf(mList.getCount())));
		//Additional fields
		if (mSettings.getFields().length() > 0) {
			final ArrayList<String> names = new ArrayList<String>();
			final ArrayList<String> values = new ArrayList<String>();
			// Fills names and values in parallel from the ';'-separated setting; the pairs are
			// added only when both lists have the same length, otherwise none are.
			Settings.parseParamString(mSettings.getFields(), names, values, ";");
			if (names.size() == values.size()) {
				for (int f = 0; f < names.size(); f++) {
					entity.addPart(names.get(f), getStringBody(values.get(f)));
				}
			}
		}
		// Advances in step with i, so if item 1 is missing the parts are numbered _0 and _2, while
		// PackageFileCount still counts every item.
		int fileIndex = 0;
		for (int i = 0; i < mList.getCount(); i++) {
			final Item item = mList.get(i);
			final File file = item.getFile();
			//a missing original file is skipped, but its index is still consumed
			if (file.exists()) {
				//SourceName
				entity.addPart(getFieldName(SOURCE_NAME, fileIndex), getStringBody(file.getName()));
				//SourceSize
				entity.addPart(getFieldName(SOURCE_SIZE, fileIndex), getStringBody(String.valueOf(file.length())));
				//SourceFileCreatedDateTime
				entity.addPart(getFieldName(SOURCE_FILE_CREATED_DATETIME, fileIndex), getStringBody(dateLongToGlobalString(item.getDateCreated())));
				//SourceFileLastModifiedDateTime
				entity.addPart(getFieldName(SOURCE_FILE_LASTMODIFIED_DATETIME, fileIndex), getStringBody(dateLongToGlobalString(file.lastModified())));
				//SourceFileCreatedDateTimeLocal
				entity.addPart(getFieldName(SOURCE_FILE_CREATED_DATETIME_LOCAL, fileIndex), getStringBody(dateLongToString(item.getDateCreated())));
				//SourceFileLastModifiedDateTimeLocal
				entity.addPart(getFieldName(SOURCE_FILE_LASTMODIFIED_DATETIME_LOCAL, fileIndex), getStringBody(dateLongToString(file.lastModified())));
				//apply converters
				final File[] convertedFiles = item.applyConverters(mThumbsDir, mSettings, mContext.getContentResolver());
				//File. Converter and origin files
				for (int fileConverterIndex = 0; fileConverterIndex < convertedFiles.length; fileConverterIndex++) {
					final File convertedFile = convertedFiles[fileConverterIndex];
					// Null or absent converter results are skipped, but the slot number stays in
					// the field name, e.g. File2_0 for the third converted file of the first item.
					if (convertedFile != null && convertedFile.exists()) {
						entity.addPart(getFieldName(FILE, fileIndex, fileConverterIndex), getFileBody(convertedFile));
					}
				}
			}
			fileIndex++;
		}
		//PackageComplete
		entity.addPart(PACKAGE_COMPLETE, getStringBody("1"));
		//RequestComplete
		entity.addPart(REQUEST_COMPLETE, getStringBody("1"));
	}
	
	private static String getFieldName(String name, int fileIndex) {
		// For example SourceName_[index] with 3 gives SourceName_3.
		return name.replace("[index]", String.valueOf(fileIndex));
	}

	private static String getFieldName(String name, int fileIndex, int fileConverterIndex) {
		// Example: File[converter]_[index] with file 2 and converter 1 gives File1_2.
		return name.replace("[index]", String.valueOf(fileIndex)).replace("[converter]", String.valueOf(fileConverterIndex));
	}
	
	private static StringBody getStringBody(final String value)	throws IOException {
		return new StringBody(value, Charset.forName("UTF-8"));
	}

	private static FileBody getFileBody(final File file) {
		// The MIME type is chosen from the file name; names without a known type fall back to
		// application/octet-stream.
		String mimeType = ContentType.getMimeTypeForFileName(file.getName());
		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}
		return new FileBody(file, mimeType, "UTF-8");
	}

	private static String dateLongToString(final long datetime) {
		// Formats in the device's zone and locale, with colons between the date parts too.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
		return formatter.format(new Date(datetime));
	}

	/**
	 * Shifts the time by the zone offset at that time before formatting. In a zone at UTC+2,
	 * 14:00 local becomes 12:00.
	 */
	private static String dateLongToGlobalString(final long datetime) {
		TimeZone tz = TimeZone.getDefault();
		// The offset at the given instant includes daylight saving, so times from summer and
		// winter can be shifted by different amounts.
		long globalDatetime = datetime - tz.getOffset(datetime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
		return formatter.format(new Date(globalDatetime));
	}

	private static void clearDir(final File dir) {
		// Children are removed first because File.delete fails on a non-empty directory; the
		// directory itself is deleted as well.
		if (dir.isDirectory()) {
			for (File child : dir.listFiles()) {
				clearDir(child);
			}
		}
		dir.delete();
	}
	
	/**
	 * An inner class, so it can read the outer Uploader's settings when building messages. A
	 * failure carries a localized message naming the upload domain.
	 */
	class UploadResult {
		
		private String mMessage;
		private boolean mSuccess;
		private String mServerRedirect = null;
		
		UploadResult(final HttpResponse response, final Context context) {
			mMessage = "";
			final int httpCode = response.getStatusLine().getStatusCode();
			// Only 200 counts as plain success; other codes are sorted by their first digit, so
			// 201 or 204 fall to the unexpected-error message.
			if (httpCode != 200) {
				//success only if redirect by server's URL and no valid user's redirect URL
				mSuccess = false;
				final String firstCode = String.valueOf(httpCode);
				if (firstCode.startsWith("3")) {
					Header locationHeader = response.getFirstHeader("Location");
					//by default we are in error message
					if (locationHeader != null) {
						//check redirect URL
						String userRedirectUrl = mSettings.getRedirectUrl();
						// A 3xx is success only when the user has no valid redirect URL of their
						// own; then Location is resolved against the upload URL, so a relative
						// path keeps the upload host.
						if (!URLUtil.isValidUrl(userRedirectUrl)) {
							try {
								URL userUrl = new URL(mSettings.getUploadUrl());
								URL serverUrl = new URL(userUrl, locationHeader.getValue());
								mServerRedirect = serverUrl.toString();
							} catch (MalformedURLException e) {
								//it could be some other redirection to somewhere
								mServerRedirect = locationHeader.getValue();
							}
							mSuccess = true;
						} else {
							mMessage = String.format(context.getString(R.string.message_3xx_error), mSettings.getUploadUrlDomain());
						}
					} else {
						mMessage = String.format(context.getString(R.string.message_3xx_error), mSettings.getUploadUrlDomain());
					}
				} else if (firstCode.startsWith("4")) {
					mMessage = String.format(context.getString(R.string.message_4xx_error), mSettings.getUploadUrlDomain());
				} else if (firstCode.startsWith("5")) {
					mMessage = String.format(context.getString(R.string.message_5xx_error), mSettings.getUploadUrlDomain());
				} else {
					mMessage = String.format(context.getString(R.string.message_unexpected_error), mSettings.getUploadUrlDomain());
				}
			} else {
				mSuccess = true;
			}
		}
		
		UploadResult(final Exception e, final Context context) {
			mSuccess = false;
			try {
				// Rethrowing lets the catch clauses pick the message by exception type; anything
				// other than the two network cases gets the unexpected-error text.
				throw e;
			} catch (UnknownHostException unknownHostException) {
				mMessage = String.format(context.getString(R.string.message_unreachable_error), mSettings.getUploadUrlDomain()); 
			} catch (SocketTimeoutException timeoutException) {
				mMessage = String.format(context.getString(R.string.message_timeout_error), mSettings.getUploadUrlDomain());
			} catch (Exception anyException) {
				mMessage = String.format(context.getString(R.string.message_unexpected_error), mSettings.getUploadUrlDomain());
			}
		}
		
		boolean succeeded() {
			return mSuccess;
		}
		
		String getMessage() {
			return mMessage;
		}
		
		/**
		 * Null unless a 3xx response was accepted as success.
		 */
		String getServerRedirect() {
			return mServerRedirect;
	 	}
	}

}
