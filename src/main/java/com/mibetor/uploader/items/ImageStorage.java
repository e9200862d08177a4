/*
 * Supplies mini-size MediaStore thumbnails to the ImageWorker base for any Item, rotating image
 * thumbnails by the item's stored angle.
 */
package com.mibetor.uploader.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

public class ImageStorage extends ImageWorker {

    private static final String LOG_TAG = "ImageStorage";

    public ImageStorage(Context context) {
        super(context);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // Any data that isn't an Item yields null.
        return (data instanceof Item)
                ? processBitmap((Item) data)
                : null;
    }

    private Bitmap processBitmap(Item item) {

        Bitmap result = null;

        try {
            if (item.isVideo()) {
                // For an AlbumItem, the video flag and thumbnail id come from its first item,
                // while getAngle returns the album's own angle of 0.
                result = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), item.getThumbnailsId(),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                result = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), item.getThumbnailsId(),
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                result = rotate(result, item.getAngle());
            }
        } catch (Exception e) {
            // Any failure is logged, and the bitmap obtained so far, possibly null, is returned.
            Log.e(LOG_TAG, "processBitmap = " + e.getMessage());
        }

        return result;
    }

    private static Bitmap rotate(Bitmap bmp, int angle) {

        // Only positive angles rotate, so 0 and null pass through unchanged; a rotation produces a
        // new bitmap.
        if((angle > 0) & (bmp != null)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        return bmp;
    }
}
