/*
 * Shows one item in a preview view. setItem puts up a small media-store thumbnail at once. For an
 * image, updateView then decodes a larger bitmap in the background at the view's current size. For
 * a video it shows a play icon that opens VideoActivity with the item's URI. setItem must come
 * before updateView, which reads the bound item. A static lock makes large decodes run one at a
 * time across all holders.
 */
package com.mibetor.uploader.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.mibetor.uploader.R;
import com.mibetor.uploader.VideoActivity;

/**
 * Class for preview view layout.
 */
public final class PreviewHolder {
    private final ImageView mImage;
    private final View mPlayIcon;
    private final Context mContext;
    Item item;
    /**
     * Set once a large preview has been shown. From then on updateView starts no more decodes.
     */
    private boolean mFullSize = false;
    /**
     * The latest large-preview task, kept so that it can be cancelled when the item changes or a
     * new decode starts.
     */
    private AsyncTask<Void, Void, Bitmap> mTask;

    /**
     * Shared by every holder, so only one large preview decodes at a time.
     */
    private static Object mLock = new Object();

    PreviewHolder(View root, Context context) {
        mContext = context;
        mImage = (ImageView) root.findViewById(R.id.image_preview);
        mPlayIcon = root.findViewById(R.id.icon_play);
        mPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read at click time, so the icon opens whichever item is bound then.
                Intent intent = new Intent(mContext, VideoActivity.class);
                intent.setData(item.getUri());
                mContext.startActivity(intent);
            }
        });
    }

    boolean isEmpty() {
        return item == null;
    }

    void setItem(Item item) {
        if (this.item != null) {
            // Lets the outgoing item cancel its thumbnail request through the content resolver.
            this.item.cancelThumbnail(mContext.getContentResolver());
        }
        // A pending or running large preview of the previous item is cancelled too, so it never
        // replaces the new item's image.
        if (mTask != null) {
            mTask.cancel(true);
        }

        this.item = item;

        // Shown straight away, and it stays until a large preview replaces it.
        mImage.setImageBitmap(item.getThumbnail(mContext.getContentResolver(), MediaStore.Images.Thumbnails.MINI_KIND));
    }

    /**
     * Call after layout. The target size is read from the view, and before layout both sizes are
     * zero, so the decode would ask for a 0 by 0 preview.
     */
    public void updateView() {
        if (item.isVideo()) {
            mPlayIcon.setVisibility(View.VISIBLE);
        } else {
            mPlayIcon.setVisibility(View.GONE);

            if (!mFullSize) {
                final int width = mImage.getWidth();
                final int height = mImage.getHeight();

                // A task that is still running is cancelled before it is replaced.
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }

                mTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Blocks until any other holder's decode has finished.
                        synchronized (mLock) {
                            Bitmap result = null;

                            try {
                                result = item.getLargePreview(width, height);
                                // A bitmap that finishes after cancellation is recycled and
                                // dropped, because onPostExecute does not run for a cancelled
                                // task.
                                if (isCancelled() && result != null) {
                                    result.recycle();
                                    return null;
                                }
                            } catch (Exception e) {
                                // Any failure while decoding yields null, so the thumbnail stays.
                                if (result != null) {
                                    result.recycle();
                                }
                                return null;
                            }

                            return result;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // Runs only for tasks that were not cancelled; a failed decode (null)
                        // keeps the thumbnail and leaves the large preview to a later try.
                        if (result != null) {
                            mImage.setImageBitmap(result);
                            mFullSize = true;
                        }
                    }
                };
                mTask.execute();
            }
        }
    }
}
