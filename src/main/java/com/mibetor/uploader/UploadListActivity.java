/*
 * Shows the media items chosen for upload in a grid and drives the upload through its whole
 * session. Items come in from PickerActivity, from the camera intents or back from
 * PreviewActivity, and all of them land in the shared UploadList. The list's count listener then
 * refreshes the status text, the menu and the grid. restoreSettings decides on each start or new
 * intent whether the stored session goes on or is replaced. An Uploader reports back through the
 * UploadListener callbacks. State survives recreation through the saved Bundle and the retained
 * Uploader, and dialogs are raised by numeric id through onCreateDialog.
 */
package com.mibetor.uploader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mibetor.uploader.gui.DialogFactory;
import com.mibetor.uploader.gui.UploadDialog;
import com.mibetor.uploader.items.Gallery;
import com.mibetor.uploader.items.ImageStorage;
import com.mibetor.uploader.items.ItemAdapter;
import com.mibetor.uploader.items.ItemCountChangedListener;
import com.mibetor.uploader.items.ItemSelectionListener;
import com.mibetor.uploader.items.UploadList;
import com.mibetor.uploader.licensing.StandardLicenseVerifier;
import com.mibetor.uploader.properties.Settings;
import com.mibetor.uploader.upload.UploadListener;
import com.mibetor.uploader.upload.Uploader;

/**
 * Receives onStartUpload, onProgress, onComplete and onError from the Uploader it starts or
 * inherits, and exposes the redirect state to the countdown dialog.
 */
public final class UploadListActivity extends SherlockActivity implements UploadListener
{
   /**
    * Request codes that onActivityResult switches on; each must stay distinct so a result is
    * routed to the right branch.
    */
   private static final int REQUEST_PICKER   = 10;
   private static final int REQUEST_PHOTO    = 11;
   private static final int REQUEST_VIDEO    = 12;
   private static final int REQUEST_PREVIEW  = 13;
   private static final int REQUEST_SETTINGS = 14;
   private static final int REQUEST_LOGIN    = 15;
   private static final int REQUEST_USERINFO = 16;
   /**
    * Dialog ids passed to showDialog and removeDialog; onCreateDialog maps each one to a
    * DialogFactory call.
    */
   private static final int DIALOG_UPLOAD                 = 100;
   private static final int DIALOG_REDIRECT               = 101;
   private static final int DIALOG_UPLOAD_ERROR           = 102;
   private static final int DIALOG_LICENSE_ERROR          = 103;
   private static final int DIALOG_NO_INTERNET            = 104;
   private static final int DIALOG_MAX_LIMIT              = 105;
   private static final int DIALOG_MIN_VERSION            = 106;
   private static final int DIALOG_DEVELOPMENT_VERSION    = 107;
   private static final int DIALOG_STAGING_VERSION        = 108;
   private static final int DIALOG_VALIDATION             = 109;
   private static final int DIALOG_SESSION_TIMEOUT        = 110;
   private static final int DIALOG_OBSOLETE               = 111;

   /**
    * Bundle keys; each value that onSaveInstanceState writes is read back under the same key in
    * onCreate.
    */
   private static final String KEY_NEWPHOTO          = "newphoto";
   private static final String KEY_REDIRECT_DELAY    = "delay";
   private static final String KEY_REDIRECT_URL      = "redirect_url";
   private static final String KEY_ERROR_MESSAGE     = "message";
   private static final String KEY_ERROR_TYPE        = "error_type";
   private static final String KEY_UPLOAD_LIST       = "upload_list";
   private static final String KEY_STATUS_TEXT       = "status_text";
   private static final String KEY_IS_MULTISELECTION = "is_multiselection";
   
   /**
    * True from onCreate, onNewIntent or onResume until onPause; while it is false onCreateDialog
    * builds nothing, so showDialog calls made in the background show no dialog.
    */
   private boolean    mIsRunning = false;
   private TextView   mStatusText;
   private Settings   mSettings;
   /**
    * MediaStore row that requestPhoto inserts before the camera starts. It is kept in the Bundle
    * because the activity may be recreated while the camera is in front, and REQUEST_PHOTO either
    * adds or deletes it.
    */
   private Uri        mNewPhotoUri;
   private UploadList mList;
   private ItemAdapter   mAdapter;
   private UploadDialog  mUploadDialog;
   /**
    * Upload in progress, or null when none is running; restoreSettings relies on null to allow a
    * session timeout, and the object is passed to the next instance across configuration changes.
    */
   private Uploader      mUploader;
   private Menu          mMenu;
   /**
    * Non-null only while the selection action mode is shown; its callback sets it back to null
    * when the mode ends.
    */
   private ActionMode    mMode;
   private ImageStorage  mImageStorage;
   
   /**
    * Countdown value copied from settings in onComplete and read or decremented through the public
    * accessors at the end of the class.
    */
   private int     mRedirectDelay;
   private String  mRedirectUrl;
   private String  mErrorMessage;
   /**
    * Result of the license verification: 0 creates no license dialog, any positive value allows
    * the dialog, and only values above 1 block uploads in beforeUpload and updateMenu.
    */
   private int     mLicenseErrorType;
   private boolean mIsMultiselection;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);
      
      mNewPhotoUri = null;
      mRedirectDelay = 0;
      mRedirectUrl = null;
      mErrorMessage = null;
      mLicenseErrorType = 0;
      mIsMultiselection = false;
      mIsRunning = true;
      mUploader = null;
      mSettings = new Settings(this);
      mImageStorage = new ImageStorage(this);
      // An Uploader retained across a configuration change is reattached here, so its progress and
      // completion callbacks reach this new instance and not the destroyed one.
      mUploader = (Uploader)getLastNonConfigurationInstance();      
      
      if (mUploader != null)
      {
         mUploader.setListener(this);
      }

      mStatusText = (TextView)findViewById(R.id.status_text);

      // The restored flag is held in a local and applied only at the end of onCreate, because the
      // action mode callback reads mAdapter, which does not exist yet.
      boolean isMultiselection = false;

      if (savedInstanceState != null)
      {
         mNewPhotoUri = savedInstanceState.getParcelable(KEY_NEWPHOTO);
         mRedirectDelay = savedInstanceState.getInt(KEY_REDIRECT_DELAY);
         mRedirectUrl = savedInstanceState.getString(KEY_REDIRECT_URL);
         mErrorMessage = savedInstanceState.getString(KEY_ERROR_MESSAGE);
         mLicenseErrorType = savedInstanceState.getInt(KEY_ERROR_TYPE);
         mStatusText.setText(savedInstanceState.getString(KEY_STATUS_TEXT));
         // The parceled list is handed this activity through setContext before anything else uses
         // it.
         mList = savedInstanceState.getParcelable(KEY_UPLOAD_LIST);
         mList.setContext(this);
         isMultiselection = savedInstanceState.getBoolean(KEY_IS_MULTISELECTION);
      }
      else
      {
         mStatusText.setText(R.string.status_text_empty);
         mList = new UploadList(this);
      }

      // Runs on every change in item count. It rebuilds the status text, ends any selection mode,
      // refreshes the menu's enabled state and redraws the grid. mAdapter is assigned further
      // down; restoreSettings, which can clear or reload the list, runs only after that.
      mList.setListener(new ItemCountChangedListener()
      {
         @Override
         public void onItemCountChanged(int count, long totalSize)
         {
            if (mList.isEmpty())
            {
               mStatusText.setText(R.string.status_text_empty);
            }
            else
            {
               // Integer division truncates. For example, 3,500,000 bytes gives 3417 KB, which is
               // at least 1024, so the text becomes 3417 / 1024 = "3.34" MB; 500,000 bytes stays
               // as "488" KB.
               int sizeKb = (int)(totalSize / 1024);
               String size;
               if (sizeKb < 1024)
               {
                  size = String.format("%d %s", sizeKb, getString(R.string.kb_text));
               }
               else
               {
                  float sizeMb = sizeKb / 1024.f;
                  size = String.format("%.2f %s", sizeMb, getString(R.string.mb_text));
               }

               mStatusText.setText(String.format(getString(R.string.status_text), count, size));
            }

            finishMultiselection();
            updateMenu();

            mAdapter.notifyDataSetChanged();
         }
      });

      // The same width feeds the adapter's cells and the grid's column width so the two line up.
      int itemSize = PickerActivity.getItemSize(this);

      mAdapter = new ItemAdapter(this, mList, mImageStorage);
      mAdapter.setItemWidth(itemSize);
      // A count of zero ends the selection mode. Otherwise only one of select-all and deselect-all
      // is visible: with 5 of 5 items selected, deselect-all shows; with 3 of 5, select-all shows.
      mAdapter.setItemListener(new ItemSelectionListener()
      {
         @Override
         public void onSelectionChanged(int count)
         {
            if (count == 0)
            {
               finishMultiselection();
            }
            else
            {
               if (mMode != null)
               {
                  mMode.getMenu().findItem(R.id.item_deselectall).setVisible(count == mAdapter.getCount());
                  mMode.getMenu().findItem(R.id.item_selectall).setVisible(count != mAdapter.getCount());
                  mMode.setSubtitle(String.valueOf(count));
               }
            }
         }
      });

      // Settings are re-evaluated only on a fresh start; on recreation the Bundle and the retained
      // Uploader already hold the session, and running restoreSettings again could clear the list
      // or repeat dialogs.
      if (savedInstanceState == null)
      {
         restoreSettings();
      }

      GridView gallery = (GridView)findViewById(R.id.grid);
      gallery.setColumnWidth(itemSize);
      gallery.setAdapter(mAdapter);
      // A tap toggles the item in selection mode. Otherwise it opens the preview with the whole
      // list and the tapped position, and the REQUEST_PREVIEW result replaces the list.
      gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            if (mIsMultiselection)
            {
               mAdapter.toggleItem(view);
            }
            else
            {
               Intent intent = new Intent(UploadListActivity.this, PreviewActivity.class);
               intent.putExtra(PreviewActivity.EXTRA_POSITION, position);
               intent.putExtra(PreviewActivity.EXTRA_ITEMS, mList);
               startActivityForResult(intent, REQUEST_PREVIEW);
            }
         }
      });

      // Returning true consumes the long press, so no ordinary click follows it and the same item
      // is not toggled twice.
      gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
         {
            if (startMultiselection())
            {
               mAdapter.toggleItem(view);
            }
            return true;
         }
      });
      
      // With only DISPLAY_SHOW_CUSTOM set, the inflated logo view replaces the title and home
      // icon.
      View vLogo = LayoutInflater.from(this).inflate(R.layout.logo, null);
      ActionBar ab = getSupportActionBar();
      ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      ab.setCustomView(vLogo);
      
      // Restarts the selection mode after recreation; onCreateActionMode reads the adapter's
      // current selected count for its subtitle.
      if (isMultiselection)
      {
         startMultiselection();
      }
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      
      // Set before restoreSettings so the dialogs it may request are built even though onResume
      // has not run yet.
      mIsRunning = true;
      finishMultiselection();

      // A VIEW intent always starts a fresh evaluation, and in non-standalone mode any intent with
      // an action does. setIntent must come first because restoreSettings reads
      // getIntent().getData().
      if (intent.getAction() != null
            && (intent.getAction().equals(Intent.ACTION_VIEW) || !mSettings.isStandalone()))
      {
         setIntent(intent);
         restoreSettings();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      mIsRunning = true;
      // The list is validated each time the activity comes to the front, including after returning
      // from the picker, camera or preview.
      mList.validate();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      if (mList != null)
      {
         // The list is saved as JSON on every pause; restoreSettings reads it back with
         // readFromJson when the same session continues.
         mList.writeToJson();
      }

      mIsRunning = false;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The upload is cancelled only when the activity is really closing; on a configuration
      // change the Uploader goes to the next instance through onRetainNonConfigurationInstance
      // instead.
      if (isFinishing())
      {
         if (mUploader != null)
         {
            mUploader.cancel(true);
            mUploader = null;
         }
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putParcelable(KEY_NEWPHOTO, mNewPhotoUri);
      outState.putInt(KEY_REDIRECT_DELAY, mRedirectDelay);
      outState.putString(KEY_REDIRECT_URL, mRedirectUrl);
      outState.putString(KEY_ERROR_MESSAGE, mErrorMessage);
      outState.putInt(KEY_ERROR_TYPE, mLicenseErrorType);
      // The displayed text is saved as is, so onCreate can restore it without recounting the list.
      outState.putString(KEY_STATUS_TEXT, mStatusText.getText().toString());
      outState.putParcelable(KEY_UPLOAD_LIST, mList);
      outState.putBoolean(KEY_IS_MULTISELECTION, mIsMultiselection);
   }

   @Override
   public Object onRetainNonConfigurationInstance()
   {
      return mUploader;
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getSupportMenuInflater().inflate(R.menu.main, menu);
      // Kept so updateMenu can change item state later; updateMenu does nothing until this has
      // run.
      mMenu = menu;
      if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
      {
         menu.removeItem(R.id.item_capture);
      }
      updateMenu();
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = true;
      boolean[] limit;
      
      switch (item.getItemId())
      {
         case R.id.item_add:
            // Index 0 means images still have room and index 1 means videos do; the picker shows
            // only the types with room. When neither has room, checkLimits has already shown the
            // limit dialog and nothing starts.
            limit = checkLimits();
            if (limit[0] || limit[1])
            {
               Intent intent = new Intent(this, PickerActivity.class);
               intent.putExtra(PickerActivity.EXTRA_SHOW_IMAGE, limit[0]);
               intent.putExtra(PickerActivity.EXTRA_SHOW_VIDEO, limit[1]);
               intent.putExtra(PickerActivity.EXTRA_ENABLE_MULTISELECTION, mSettings.isMultiselection());
               startActivityForResult(intent, REQUEST_PICKER);
            }
            break;
         case R.id.item_capture:
            // Both submenu entries start hidden. When images and videos are both enabled they are
            // shown, each enabled only if its type has room. When only one type is enabled the
            // capture starts directly and the submenu stays empty. For example, with only images
            // enabled and room left, the camera opens at once.
            item.getSubMenu().findItem(R.id.subitem_photo).setVisible(false);
            item.getSubMenu().findItem(R.id.subitem_video).setVisible(false);
            limit = checkLimits();
            if (limit[0] || limit[1])
            {
               if (mSettings.isImageEnabled() && mSettings.isVideoEnabled())
               {
                  item.getSubMenu().findItem(R.id.subitem_photo).setVisible(true);
                  item.getSubMenu().findItem(R.id.subitem_video).setVisible(true);
                  item.getSubMenu().findItem(R.id.subitem_photo).setEnabled(limit[0]);
                  item.getSubMenu().findItem(R.id.subitem_video).setEnabled(limit[1]);
               }
               else
               {
                  if (limit[0])
                  {
                     requestPhoto();
                  }
                  else if (limit[1])
                  {
                     requestVideo();
                  }
               }
            }
            break;
         case R.id.subitem_photo:
            requestPhoto();
            break;
         case R.id.subitem_video:
            requestVideo();
            break;
         case R.id.item_upload:
            // beforeUpload may show a dialog instead of allowing the upload; the development and
            // staging dialogs then start the upload themselves when cancelled.
            if (beforeUpload())
            {
               startUpload();
            }
            break;
         case R.id.item_settings:
            // In standalone mode this opens the user info screen, which needs network; otherwise
            // it opens the settings screen.
            if (mSettings.isStandalone())
            {
               if (mSettings.isNetworkAvailable())
               {
                  Intent intent = new Intent(this, UserInfoActivity.class);
                  startActivityForResult(intent, REQUEST_USERINFO);
               }
               else
               {
                  showDialog(DIALOG_NO_INTERNET);
               }
            }
            else
            {
               Intent intent = new Intent(this, SettingsActivity.class);
               startActivityForResult(intent, REQUEST_SETTINGS);
            }
            break;
         default:
            result = super.onOptionsItemSelected(item);
            break;
      }
      
      return result;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      
      switch (requestCode)
      {
         case REQUEST_PICKER:
            if (resultCode == RESULT_OK)
            {
               // addItems returns how many picked files were not added, and that number goes into
               // the toast.
               int skipped = mList.addItems(data.getParcelableArrayListExtra(PickerActivity.EXTRA_RESULT));
               if (skipped > 0)
               {
                  Toast.makeText(this, String.format(getString(R.string.message_files_not_added), skipped), Toast.LENGTH_SHORT).show();
               }
            }
            break;
         case REQUEST_PHOTO:
            if (resultCode == RESULT_OK)
            {
               mList.addItem(Gallery.createItem(getContentResolver(), mNewPhotoUri, false));
            }
            else
            {
               // When the capture is cancelled, the empty MediaStore row inserted by requestPhoto
               // is deleted so no blank entry remains.
               getContentResolver().delete(mNewPhotoUri, null, null);
            }
            break;
         case REQUEST_VIDEO:
            if (resultCode == RESULT_OK)
            {
               // No output URI was passed to the video capture, so the recording's URI comes back
               // in the result data.
               mList.addItem(Gallery.createItem(getContentResolver(), data.getData(), true));
            }
            break;
         case REQUEST_PREVIEW:
            if (resultCode == RESULT_OK)
            {
               // The preview returns the whole, possibly edited, list, which replaces the current
               // items.
               mList.setItems(data.getParcelableArrayListExtra(PreviewActivity.EXTRA_ITEMS));
            }
            break;
         case REQUEST_SETTINGS:
            if (resultCode == RESULT_OK)
            {
               updateMenu();
            }
            break;
         case REQUEST_LOGIN:
            if (resultCode != RESULT_OK)
            {
               // In standalone mode the screen requires credentials, so a failed or cancelled
               // login closes it.
               finish();
            }
            break;
         case REQUEST_USERINFO:
            if (resultCode == RESULT_OK)
            {
               restoreSettings();
            }
            break;
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // A null return means showDialog shows nothing. That happens while paused and when a case's
      // precondition fails, for example DIALOG_UPLOAD_ERROR with no message.
      Dialog dialog = null;
   
      if (mIsRunning)
      {
         switch (id)
         {
            case DIALOG_UPLOAD:
               mUploadDialog = DialogFactory.createUploadDialog(this);
               mUploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     if (mUploader != null)
                     {
                        mUploader.cancel(true);
                        mUploader = null;
                     }
                     // removeDialog drops the cached instance, so the next upload builds a fresh
                     // dialog and a fresh mUploadDialog.
                     removeDialog(DIALOG_UPLOAD);
                  }
               });
               dialog = mUploadDialog;
               break;
            case DIALOG_REDIRECT:
               dialog = DialogFactory.createRedirectDialog(this);
               break;
            case DIALOG_UPLOAD_ERROR:
               if (mErrorMessage != null)
               {
                  dialog = DialogFactory.createUploadErrorDialog(this, mErrorMessage);
                  dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                  {
                     @Override
                     public void onDismiss(DialogInterface dialog)
                     {
                        // Clearing the message on dismiss keeps a recreated activity from showing
                        // the old error again.
                        mErrorMessage = null;
                     }
                  });
               }
               break;
            case DIALOG_LICENSE_ERROR:
               if (mLicenseErrorType > 0)
               {
                  dialog = DialogFactory.createLicenseErrorDialog(this, mLicenseErrorType);
               }
               break;
            case DIALOG_NO_INTERNET:
               if (!mSettings.isNetworkAvailable())
               {
                  dialog = DialogFactory.createNoInternetDialog(this);
               }
               break;
            case DIALOG_MAX_LIMIT:
               dialog = DialogFactory.createMaxLimitExceededDialog(this);
               break;
            case DIALOG_MIN_VERSION:
               dialog = DialogFactory.createMinVersionDialog(this);
               break;
            case DIALOG_DEVELOPMENT_VERSION:
               dialog = DialogFactory.createDevelopmentVersionDialog(this);
               // Cancelling this notice still starts the upload, so a development key only delays
               // it.
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     startUpload();
                  }
               });
               break;
            case DIALOG_STAGING_VERSION:
               dialog = DialogFactory.createStagingVersionDialog(this);
               dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     startUpload();
                  }
               });
               break;
            case DIALOG_VALIDATION:
               if (mSettings.hasWarning())
               {
                  dialog = DialogFactory.createValidationWarningDialog(this, mSettings.getWarning());
               }
               break;
            case DIALOG_SESSION_TIMEOUT:
               dialog = DialogFactory.createSessionTimeoutDialog(this);
               break;
            case DIALOG_OBSOLETE:
               dialog = DialogFactory.createObsoleteDialog(this);
               break;
         }
      }
      
      return dialog;
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
   {
      switch (id)
      {
         case DIALOG_MIN_VERSION:
            // Makes links in the minimum version message clickable; this runs each time the dialog
            // is shown.
            TextView tv = (TextView)dialog.findViewById(android.R.id.message);
            Linkify.addLinks(tv, Linkify.ALL);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            break;
      }
   }
   
   /**
    * Compares the session URI stored in settings with the data of the current intent to decide
    * whether to continue, replace or expire the session. It then runs validation and prompts for
    * login or network.
    */
   private void restoreSettings()
   {
      Uri uri = mSettings.getUri();
      Uri intentUri = getIntent().getData();
      
      if (mSettings.isEmpty())
      {
         mSettings.update(intentUri);
      }
      else
      {
         // The && parts bind before ||, so this is true when both URIs are equal or both are null;
         // either way it is the same session and the saved list is reloaded.
         if (uri != null && uri.equals(intentUri) || uri == null && intentUri == null)
         {
            mSettings.updateLaunchTime();
            mList.readFromJson();
         }
         else
         {
            // A different non-null URI starts a new session: settings switch to it, the list
            // empties and any running upload is cancelled along with its dialog.
            if (intentUri != null)
            {
               mSettings.update(intentUri);
               mList.clear();
               if (mUploader != null)
               {
                  mUploader.cancel(true);
                  removeDialog(DIALOG_UPLOAD);
                  mUploader = null;
               }
            }
            else
            {
               // The timeout is multiplied by 1000 to compare with milliseconds. For example, a
               // timeout of 1800 gives 1,800,000 ms; a launch 40 minutes ago is 2,400,000 ms, so
               // the session expires unless an upload is running.
               long diff = System.currentTimeMillis() - mSettings.getLaunchTime();
               if (mUploader == null && diff > mSettings.getSessionTimeout() * 1000)
               {
                  mSettings.update(intentUri);
                  mList.clear();
                  showDialog(DIALOG_SESSION_TIMEOUT);
               }
               else
               {
                  mList.readFromJson();
               }
            }
            
            // When no URI was stored, the saved list is read as well.
            if (uri == null)
            {
               mList.readFromJson();
            }
         }
      }
      
      // Only the first problem found is shown: a validation warning first, then the minimum
      // version, then the license result. The license dialog appears only when verification
      // returned a positive type.
      if (!mSettings.isStandalone())
      {
         if (mSettings.hasWarning())
         {
            showDialog(DIALOG_VALIDATION);
         }
         else if (!isVersionAvailable())
         {
            showDialog(DIALOG_MIN_VERSION);
         }
         else
         {
            mLicenseErrorType = StandardLicenseVerifier.verify(mSettings);
            showDialog(DIALOG_LICENSE_ERROR);
         }
      }
      else
      {
         // Standalone mode removes any of these dialogs left from an earlier non-standalone
         // session.
         removeDialog(DIALOG_VALIDATION);
         removeDialog(DIALOG_MIN_VERSION);
         removeDialog(DIALOG_LICENSE_ERROR);
      }
      
      updateMenu();

      // Login comes before the network check; when the login screen opens, no no-internet dialog
      // is raised here.
      if (mSettings.isStandalone() && !mSettings.hasCredentials())
      {
         Intent intent = new Intent(this, LoginActivity.class);
         intent.putExtra(LoginActivity.EXTRA_ACTION, LoginActivity.ACTION_LOGIN);
         startActivityForResult(intent, REQUEST_LOGIN);
      }
      else if (!mSettings.isNetworkAvailable())
      {
         showDialog(DIALOG_NO_INTERNET);
      }
   }
   
   /**
    * Returns true only when the upload may start right away. Network is checked first. A license
    * type of 1 passes, while values above 1 show the license dialog. Development and staging keys
    * show a notice whose cancellation starts the upload.
    */
   private boolean beforeUpload()
   {
      boolean result = false;
      if (!mSettings.isNetworkAvailable())
      {
         showDialog(DIALOG_NO_INTERNET);
      }
      else
      {
         if (!mSettings.isStandalone())
         {
            if (mLicenseErrorType > 1)
            {
               showDialog(DIALOG_LICENSE_ERROR);
            }
            else if (StandardLicenseVerifier.isDevelopment(mSettings.getLicenseKey()))
            {
               showDialog(DIALOG_DEVELOPMENT_VERSION);
            }
            else if (StandardLicenseVerifier.isStaging(mSettings.getLicenseKey()))
            {
               showDialog(DIALOG_STAGING_VERSION);
            }
            else
            {
               result = true;
            }
         }
         else
         {
            result = true;
         }
      }

      return result;
   }
   
   private void startUpload()
   {
      // A new Uploader is built for every upload, and its listener is set before execute so the
      // start and progress callbacks reach this activity.
      mUploader = new Uploader(this);
      mUploader.setListener(this);
      mUploader.setList(mList);
      mUploader.execute();
   }

   private void updateMenu()
   {
      if (mMenu != null)
      {
         // Settings are reachable only in standalone or debug mode.
         mMenu.findItem(R.id.item_settings).setVisible(mSettings.isStandalone() || mSettings.isDebugMode());

         // Either type is enough. With a minimum of 2 images and 1 video, a list of 1 image and 0
         // videos leaves upload disabled, while 2 images and 0 videos enables it.
         boolean isEnoughFiles = mList.getImageCount() >= mSettings.getMinImageCount() || mList.getVideoCount() >= mSettings.getMinVideoCount();
         
         // Upload also needs a usable license (unless standalone) and a non-empty upload URL.
         mMenu.findItem(R.id.item_upload).setEnabled((mSettings.isStandalone() || mLicenseErrorType <= 1) &&
               mSettings.getUploadUrl().length() > 0 && isEnoughFiles);
      }
   }
   
   private void requestPhoto()
   {
      // Inserts an empty image row first, so the camera writes into that MediaStore URI; the URI
      // is kept for handling the result.
      mNewPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, mNewPhotoUri);
      startActivityForResult(intent, REQUEST_PHOTO);
   }
   
   private void requestVideo()
   {
      Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      startActivityForResult(intent, REQUEST_VIDEO);
   }   

   /**
    * An entry is true when its type is enabled and its current count is below the maximum; with a
    * maximum of 5 and 5 images, index 0 is false. When both are false the limit dialog is shown
    * here, so callers only need to test the array.
    */
   private boolean[] checkLimits()
   {
      boolean[] result = new boolean[2];

      if (mSettings.isImageEnabled())
      {
         if (mList.getImageCount() < mSettings.getMaxImageCount())
         {
            result[0] = true;
         }
      }

      if (mSettings.isVideoEnabled())
      {
         if (mList.getVideoCount() < mSettings.getMaxVideoCount())
         {
            result[1] = true;
         }
      }

      if (!result[0] && !result[1])
      {
         showDialog(DIALOG_MAX_LIMIT);
      }

      return result;
   }
   
   /**
    * Returns whether selection mode is active after the call; when it is already active it returns
    * true without starting a second mode.
    */
   private boolean startMultiselection()
   {
      if (!mIsMultiselection)
      {
         mIsMultiselection = true;
         mMode = startActionMode(new ActionMode.Callback()
         {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
               return true;
            }
            
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
               // Ending the mode for any reason clears the flag, the mode reference and every
               // selection.
               mIsMultiselection = false;
               mMode = null;
               mAdapter.selectAll(false);
            }
            
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
               mode.setTitle(R.string.am_selected_items);
               mode.setSubtitle(String.valueOf(mAdapter.getSelectedItemCount()));
               mode.getMenuInflater().inflate(R.menu.action, menu);
               // The shared action menu has a pick item, which this screen removes.
               menu.removeItem(R.id.item_pick);
               return true;
            }
            
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
               boolean result = true;
               switch (item.getItemId())
               {
                  case R.id.item_remove:
                     // Removing items changes the count, and the count listener then ends this
                     // mode.
                     mList.removeSelectedItems();
                     break;
                  case R.id.item_selectall:
                     mAdapter.selectAll(true);
                     break;
                  case R.id.item_deselectall:
                     mAdapter.selectAll(false);
                     break;
                  default:
                     result = false;
               }
               
               return result;
            }
         });
      }
      
      return mIsMultiselection;
   }
   
   private void finishMultiselection()
   {
      if (mMode != null)
      {
         // finish triggers onDestroyActionMode, which clears mMode and the selection.
         mMode.finish();
      }
   }
   
   /**
    * Compares the installed version name, converted by Settings.versionToFloat, with the required
    * minimum. A version name that cannot be parsed or a missing package gives false, which shows
    * the minimum version dialog.
    */
   private boolean isVersionAvailable()
   {
      boolean result = false;
      
      try
      {
         PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
         float version = Settings.versionToFloat(pi.versionName);
         if (version >= mSettings.getMinimumVersion())
         {
            result = true;
         }
      }
      catch (NumberFormatException nfe)
      {
      }
      catch (PackageManager.NameNotFoundException nnfe)
      {
      }
      
      return result;
   }
   
   @Override
   public void onComplete(String url)
   {
      removeDialog(DIALOG_UPLOAD);

      // A URL returned by the upload takes precedence over the configured redirect URL.
      if (url != null)
      {
         mRedirectUrl = url;
      }
      else
      {
         mRedirectUrl = mSettings.getRedirectUrl();
      }
      
      // When the URL is not valid, no redirect happens, but the list is still cleared below.
      if (URLUtil.isValidUrl(mRedirectUrl))
      {
         // A positive delay shows a countdown dialog that reads getRedirectDelay and
         // decreaseRedirectDelay. With no delay the URL opens at once.
         if (mSettings.getRedirectDelay() > 0)
         {
            mRedirectDelay = mSettings.getRedirectDelay();
            showDialog(DIALOG_REDIRECT);
         }
         else
         {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRedirectUrl)));
         }
      }

      // The finished upload is dropped and the list emptied, so the grid and status text reset
      // through the count listener.
      mUploader = null;
      mList.clear();
   }

   @Override
   public void onError(String message)
   {
      removeDialog(DIALOG_UPLOAD);
      mUploader = null;
      // The message is stored so onCreateDialog can build the error dialog; it also survives
      // recreation through the Bundle.
      mErrorMessage = message;
      showDialog(DIALOG_UPLOAD_ERROR);
   }

   @Override
   public void onStartUpload()
   {
      // Both cached dialogs are removed so a new upload starts with no old error and a newly built
      // progress dialog.
      removeDialog(DIALOG_UPLOAD_ERROR);
      removeDialog(DIALOG_UPLOAD);
      showDialog(DIALOG_UPLOAD);
   }

   @Override
   public void onProgress(int percent)
   {
      // mUploadDialog is set only once onCreateDialog has built the upload dialog, which does not
      // happen while paused.
      if (mUploadDialog != null)
      {
         mUploadDialog.setProgress(percent);
      }
   }

   public int getRedirectDelay()
   {
      return mRedirectDelay;
   }

   public String getRedirectUrl()
   {
      return mRedirectUrl;
   }

   public void decreaseRedirectDelay()
   {
      // Decrements by one on each call; the caller decides when the countdown stops.
      mRedirectDelay--;
   }
}
