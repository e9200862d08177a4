package com.mibetor.uploader.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetor.uploader.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

/**
 * Upload progress dialog.
 *
 */
public final class UploadDialog extends AlertDialog
{

   /**
    * Handler.
    */
   private UploadHandler mHandler;

   /**
    * Percent label.
    */
   private TextView mPercentLabel;

   /**
    * Progress bar.
    */
   private ProgressBar mProgressBar;

   /**
    * Preparing property.
    */
   private boolean mPreparing = true;

   /**
    * Progress value.
    */
   private int mProgress = 0;

   /**
    * Has the dialog started?
    */
   private boolean mStarted;

   /**
    * Constructor.
    * @param context Creating context.
    */
   public UploadDialog(Context context)
   {
      // The handler is created here, before onCreate, so setProgress and onProgress can post
      // updates at any time.
      super(context);
      mHandler = new UploadHandler(this);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Until this view is inflated, the preparing state lives in mPreparing. After that, the
      // progress bar holds it. The progress value always lives in mProgress.
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View view = inflater.inflate(R.layout.upload, null);
      mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
      mPercentLabel = (TextView)view.findViewById(R.id.label_percent);

      setView(view);
      // Touching outside does not close the dialog. Only the cancel button, or back, ends it.
      setCanceledOnTouchOutside(false);
      setButton(getContext().getString(R.string.button_cancel_upload),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               cancel();
            }
         });

      // This applies the preparing flag stored in mPreparing to the newly inflated progress bar.
      // isPreparing() returns mPreparing here because the bar is not yet assigned to mProgressBar.
      setPreparing(isPreparing());
      setTitle(isPreparing() ? R.string.title_prepare : R.string.title_upload);
      onProgress();
      // AlertDialog builds its layout in its own onCreate, so the view, button and title must be
      // set before this call.
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onStart()
   {
      super.onStart();
      mStarted = true;
      // A value set before the dialog started, or while it was stopped, reaches the bar here.
      mProgressBar.setProgress(mProgress);
      onProgress();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      mStarted = false;
   }

   /**
    * Set progress.
    * @param value Progress value.
    */
   public void setProgress(int value)
   {
      // The first positive progress value switches the bar out of indeterminate mode, before the
      // value is set, since an indeterminate bar ignores it.
      if (isPreparing() && value > 0)
      {
         setPreparing(false);
      }
      // The value is always kept in mProgress. The bar is updated only while the dialog is
      // started, and from mProgress when it starts.
      mProgress = value;
      if (mStarted)
      {
         mProgressBar.setProgress(value);
         onProgress();
      }
   }

   /**
    * Get progress value.
    * @return Progress value.
    */
   public int getProgress()
   {
      return mProgress;
   }

   /**
    * Set progress to indeterminate mode.
    * @param preparing Preparing mode.
    */
   public void setPreparing(boolean preparing)
   {
      if (mProgressBar != null)
      {
         mProgressBar.setIndeterminate(preparing);
      }
      else
      {
         mPreparing = preparing;
      }
   }

   /**
    * Get if progress is in indeterminate mode.
    * @return Prepairing mode.
    */
   public boolean isPreparing()
   {
      return mProgressBar != null ? mProgressBar.isIndeterminate() : 
         mPreparing;
   }

   /**
    * Request a refresh of the percent label and title.
    */
   private void onProgress()
   {
      // The refresh is posted rather than run inline, so the label and title are updated from the
      // handler's message loop.
      mHandler.sendEmptyMessage(0);
   }

   /**
    * Handler updating the dialog's percent label and title.
    *
    */
   static class UploadHandler extends Handler
   {

      /**
       * Reference to dialog.
       */
      private final WeakReference<UploadDialog> mDialog;

      /**
       * Constructor.
       * @param dialog Parent dialog.
       */
      UploadHandler(UploadDialog dialog)
      {
         // A weak reference keeps pending messages from holding the dialog in memory.
         mDialog = new WeakReference<UploadDialog>(dialog);
      }

      @Override
      public void handleMessage(Message msg)
      {
         super.handleMessage(msg);

         int progress = mDialog.get().mProgressBar.getProgress();
         int max = mDialog.get().mProgressBar.getMax();
         // For example, progress 45 with max 100 gives 0.45, which the percent format shows as
         // "45%".
         double value = (double)progress / max;
         SpannableString string = new SpannableString(NumberFormat
            .getPercentInstance().format(value));
         string
            .setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, string
               .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         mDialog.get().mPercentLabel.setText(string);
         mDialog.get().setTitle(
            progress == 0 ? R.string.title_prepare : R.string.title_upload);
         // Zero progress is treated as preparing. The bar goes indeterminate and the title
         // switches back to the prepare text.
         mDialog.get().mProgressBar.setIndeterminate(progress == 0);
      }

   }

}
