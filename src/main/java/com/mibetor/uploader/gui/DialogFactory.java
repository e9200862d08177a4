/*
 * Builds the application's dialogs for a parent activity, most of them from an AlertDialog.Builder
 * with string resources and button listeners. Several buttons act on the parent after closing the
 * dialog, by finishing it, opening a URL in an external viewer, or both. The redirect dialog also
 * runs a one-second countdown through a Handler. The countdown reads and decreases the remaining
 * delay held by the parent activity and opens the redirect URL when it reaches zero. Dialogs
 * marked non-cancelable can be closed only through their button, so that listener is the only way
 * out.
 */
package com.mibetor.uploader.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.URLUtil;

import com.mibetor.uploader.LoginActivity;
import com.mibetor.uploader.R;
import com.mibetor.uploader.UploadListActivity;
import com.mibetor.uploader.licensing.LicenseError;
import com.mibetor.uploader.properties.Settings;

/**
 * Factory for dialogs.
 *
 */
public final class DialogFactory
{

   /**
    * Hidden constructor.
    */
   private DialogFactory()
   {
   }

   /**
    * Create upload dialog.
    * @param parent Parent activity.
    * @return Upload dialog.
    */
   public static UploadDialog createUploadDialog(Activity parent)
   {
      // Only constructs the dialog; showing it and feeding it progress is left to the caller.
      return new UploadDialog(parent);
   }

   /**
    * Create redirect dialog.
    * @param parent Parent activity.
    * @return Redirect dialog.
    */
   public static AlertDialog createRedirectDialog(
      final UploadListActivity parent)
   {
      // The unformatted template is kept so each countdown tick can format it again with the
      // current delay.
      final String message = parent.getString(R.string.message_redirect);
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);

      builder.setTitle(R.string.title_redirect);
      // The first message shows the delay at build time; the countdown rewrites it on every tick.
      builder.setMessage(String.format(message, parent.getRedirectDelay()));
      builder.setPositiveButton(R.string.button_proceed_redirect,
         new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  // Cancelling also dismisses the dialog, which fires the dismiss listener below
                  // and stops the countdown, so the URL is not opened a second time when the delay
                  // runs out.
                  parent.startActivity(new Intent(Intent.ACTION_VIEW,
                     Uri.parse(parent.getRedirectUrl())));
                  dialog.cancel();
               }
            });
      // Staying cancels the dialog, and the dismiss listener then removes the pending tick, so no
      // redirect follows.
      builder.setNegativeButton(R.string.button_stay_redirect,
         new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  dialog.cancel();
               }
            });

      // The dialog is created before the runnable so the runnable can update and cancel this same
      // instance.
      final AlertDialog result = builder.create();

      // A Handler created without arguments is bound to the calling thread's looper, so every
      // countdown tick runs on that thread.
      final Handler handler = new Handler();
      final Runnable runnable = new Runnable()
      {
        public void run()
        {
           // Example with a delay of 3: ticks at 0 s, 1 s and 2 s show 3, 2 and 1 and lower the
           // delay to 0. The tick at 3 s takes the else branch, opens the URL and cancels the
           // dialog. The delay lives in the parent, so each decrement outlasts this dialog.
           if (parent.getRedirectDelay() > 0)
           {
              result.setMessage(String.format(message, parent
                 .getRedirectDelay()));
              parent.decreaseRedirectDelay();
              // Reposting itself after 1000 ms keeps one pending tick at a time, and that single
              // tick is what the dismiss listener removes.
              handler.postDelayed(this, 1000);
           }
           else
           {
              parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                 .parse(parent.getRedirectUrl())));
              result.cancel();
           }
        }
      };

      // The countdown starts only once the dialog is shown, not when it is built or returned.
      result
         .setOnShowListener(new DialogInterface.OnShowListener()
         {
            public void onShow(DialogInterface dialog)
            {
               handler.post(runnable);
            }
         });

      // The dialog can close by either button, the back key or the countdown itself. Each of these
      // removes the pending tick, so no tick runs after the dialog closes.
      result
         .setOnDismissListener(new DialogInterface.OnDismissListener()
         {
            public void onDismiss(DialogInterface dialog)
            {
               handler.removeCallbacks(runnable);
            }
         });

      return result;
   }

   /**
    * Create upload error dialog.
    * @param parent Parent activity.
    * @param error Error message.
    * @return Upload error dialog.
    */
   public static AlertDialog createUploadErrorDialog(
      final Activity parent, final String error)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_upload_error);
      builder.setMessage(error);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
         });
      return builder.create();
   }

   /**
    * Create error dialog for license agreement error.
    * @param parent Parent activity.
    * @param licenseError Error code.
    * @return Error dialog for license agreement error.
    */
   public static AlertDialog createLicenseErrorDialog(final Activity parent,
      final int licenseError)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      // The upload domain is read once and fills the placeholder of every formatted license
      // message; the trial warning uses no formatting.
      String domainName = new Settings(parent).getUploadUrlDomain();

      // InvalidKey, NoKey and DeniedHost share one dialog. Any code not listed here leaves the dialog
      // without a title or message, so only the OK button is shown.
      switch (licenseError)
      {
         case LicenseError.InvalidKey:
         case LicenseError.NoKey:
         case LicenseError.DeniedHost:
         {
            builder.setTitle(R.string.title_no_license_error);
            builder.setMessage(String.format(parent
               .getString(R.string.message_no_license_key), domainName));
            break;
         }
         case LicenseError.TrialKey:
         {
            builder.setTitle(R.string.title_trial_license_warning);
            builder.setMessage(R.string.message_trial_license);
            break;
         }
         case LicenseError.TrialExpired:
         {
            builder.setTitle(R.string.title_license_expired_error);
            builder.setMessage(String.format(parent
               .getString(R.string.message_license_expired), domainName));
            break;
         }
         case LicenseError.RequiresProMultiselection:
         {
            builder.setTitle(R.string.title_pro_version);
            builder.setMessage(String.format(parent
               .getString(R.string.message_pro_multiselect), domainName));
            break;
         }
         case LicenseError.RequiresProImage:
         {
            builder.setTitle(R.string.title_pro_version);
            builder.setMessage(String.format(parent
               .getString(R.string.message_pro_image), domainName));
            break;
         }
         case LicenseError.RequiresProVideo:
         {
            builder.setTitle(R.string.title_pro_version);
            builder.setMessage(String.format(parent
               .getString(R.string.message_pro_video), domainName));
            break;
         }
         default:
         {
            break;
         }
      }

      // Non-cancelable, so the back key cannot skip the OK handler, which is what closes the
      // parent for blocking license errors.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
               // Only the trial warning lets the user continue
               if (licenseError != LicenseError.TrialKey)
               {
                  // Every code except TrialKey closes the parent activity, including unlisted codes.
                  parent.finish();
               }
            }
         });
      return builder.create();
   }

   /**
    * Create error dialog for absence of internet connection.
    * @param parent Parent activity.
    * @return Error dialog.
    */
   public static AlertDialog createNoInternetDialog(
      final Activity parent)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_on_internet_warning);
      // The application name fills the placeholder in the no-internet message.
      builder.setMessage(
         String.format(parent.getString(R.string.message_no_internet),
            parent.getString(R.string.application_name)));
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
         });
      return builder.create();
   }

   /**
    * Create error dialog for reached max limit.
    * @param parent Parent activity.
    * @return Error dialog for upload max limit reach.
    */
   public static AlertDialog createMaxLimitExceededDialog(final Activity parent)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_max_limit_exceeded);
      builder.setMessage(R.string.message_max_limit_exceeded);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
            }
         });
      return builder.create();
   }

   /**
    * Create dialog for an application version below the required minimum.
    * @param parent Parent activity.
    * @return Minimum version dialog.
    */
   public static AlertDialog createMinVersionDialog(final Activity parent)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      // Only the title is formatted here, with the application name; the message is a plain
      // resource.
      builder.setTitle(String.format(parent.getString(R.string.title_min_version), 
         parent.getString(R.string.application_name)));
      builder.setMessage(R.string.message_min_version);
      // With no cancel path the user must press OK, and OK always finishes the parent, so the
      // parent activity cannot stay open past this dialog.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
               parent.finish();
            }
         });
      return builder.create();
   }

   /**
    * Create dialog for development version.
    * @param parent Parent activity.
    * @return Development version dialog.
    */
   public static AlertDialog createDevelopmentVersionDialog(
      final Activity parent)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_development_version);
      builder.setMessage(R.string.message_development_version);
      // Must be acknowledged, but unlike the minimum-version dialog, OK only closes the dialog and
      // the parent keeps running.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.cancel();
            }
         });
      return builder.create();
   }

   /**
    * Create dialog for staging version.
    * @param parent Parent activity.
    * @return Staging dialog.
    */
   public static AlertDialog createStagingVersionDialog(final Activity parent)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_staging_version);
      builder.setMessage(R.string.message_staging_version);
      // Behaves like the development-version dialog: the user must press OK, then the parent keeps
      // running.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.cancel();
            }
         });
      return builder.create();
   }

   /**
    * Create dialog for validation warning.
    * @param parent Parent activity.
    * @param warning Warning message.
    * @return Warning dialog.
    */
   public static AlertDialog createValidationWarningDialog(
      final Activity parent, final String warning)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_validation_warning);
      builder.setMessage(warning);
      // Non-cancelable, and its only button always finishes the parent after closing the dialog.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               dialog.dismiss();
               parent.finish();
            }
         });
      return builder.create();
   }

   /**
    * Create session timeout dialog.
    * @param parent Parent activity.
    * @return Session Timeout Dialog.
    */
   public static AlertDialog createSessionTimeoutDialog(final Activity parent)
   {
      final Settings settings = new Settings(parent);
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      builder.setTitle(R.string.title_session_timeout);
      // A valid return URL gets two buttons, return or stay; any other value, including an invalid
      // one, gets a single acknowledgement button.
      if (URLUtil.isValidUrl(settings.getReturnUrl()))
      {
         builder.setMessage(R.string.message_can_return);
         builder.setPositiveButton(R.string.button_return_session,
            new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Returning opens the return URL in an external viewer and finishes the
                     // parent; the stay button below leaves the parent open.
                     dialog.dismiss();
                     parent.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(settings.getReturnUrl())));
                     parent.finish();
                  }
               });
         builder.setNegativeButton(R.string.button_stay_session,
            new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                  }
               });
      }
      else
      {
         builder.setMessage(R.string.message_cannot_return);
         builder.setPositiveButton(R.string.button_ok_session,
            new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     dialog.dismiss();
                  }
               });
      }
      return builder.create();
   }

   /**
    * Create common error dialog.
    * @param parent Parent activity.
    * @param action Action, which used if the error occures.
    * @param error Error message, which is shown into dialog.
    * @return Error dialog.
    */
   public static AlertDialog createErrorDialog(final Activity parent,
      final int action, final String error)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);

      // ACTION_LOGIN selects the login title and ACTION_REGISTER the registration title. Any other
      // value gets the generic error title.
      if (action == LoginActivity.ACTION_LOGIN)
      {
         builder.setTitle(R.string.login_failure_title);
      }
      else if (action == LoginActivity.ACTION_REGISTER)
      {
         builder.setTitle(R.string.registration_failure_title);
      }
      else
      {
         builder.setTitle(R.string.error_title);
      }

      builder.setMessage(error);
      builder.setPositiveButton(R.string.button_ok_error,
         new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  dialog.dismiss();
               }
            });
      return builder.create();
   }

   /**
    * Create dialog for an obsolete application version.
    * @param parent Parent activity.
    * @return Dialog for obsolete version.
    */
   public static AlertDialog createObsoleteDialog(final Activity parent)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(parent);
      // Non-cancelable, and the only button opens a fixed site in an external viewer and finishes
      // the parent, so once the dialog shows, the parent cannot keep running.
      builder.setCancelable(false);
      builder.setTitle(R.string.title_obsolete_dialog);
      builder.setMessage(R.string.message_obsolete_dialog);
      builder.setPositiveButton(R.string.button_obsolete_dialog,
         new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  dialog.dismiss();
                  parent.startActivity(new Intent(Intent.ACTION_VIEW,
                     Uri.parse("http://www.photo-uploads.example/")));
                  parent.finish();
               }
            });
      return builder.create();
   }

}
