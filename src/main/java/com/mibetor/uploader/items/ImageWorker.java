package com.mibetor.uploader.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads bitmaps off the UI thread and sets them on image views. Subclasses decide how a bitmap is
 * made from the data.
 */
public abstract class ImageWorker {

    protected Context mContext;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected ImageWorker(Context context) {
        mContext = context;
    }

    protected abstract Bitmap processBitmap(Object data);

    /**
     * The view is tagged with the data it waits for, so a result arriving after the view was
     * given other data is dropped.
     */
    public void loadThumbnails(final Object data, final ImageView imageView) {
        // The tag is set before the task starts, so a result for earlier data on this view fails
        // the check in onPostExecute.
        imageView.setTag(data);
        imageView.setImageBitmap(null);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Tasks block here while work is paused. A cancelled task stops waiting, and an
                // interrupt is swallowed so the loop checks both flags again.
                synchronized (mPauseWorkLock) {
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // This is read after the wait, so tasks released by setExitTasksEarly(true) return
                // null without calling processBitmap.
                return mExitTasksEarly ? null : processBitmap(data);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // This is an identity check, so the tag must still be the very object passed in. A
                // null bitmap leaves the view blank.
                if (bitmap != null && imageView.getTag() == data) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Paused tasks are released so that they see the exit flag and end.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // notifyAll, because every waiting task has to recheck the pause flag.
                mPauseWorkLock.notifyAll();
            }
        }
    }
}
