/*
 * Represents one image or video from the MediaStore: its id, file, date, rotation angle and a
 * checked flag used for selection. It hands out thumbnails and a downsampled preview.
 * applyConverters turns the file into one output per configured converter, re-encoding to JPEG in
 * a given directory when scaling, rotation or lower quality is needed, and otherwise returning the
 * original file. The same state is written and read back through both Parcel and JSON, so the
 * field order in writeToParcel and the parcel constructor, and the keys in toJson and the JSON
 * constructor, must stay in step.
 */
package com.mibetor.uploader.items;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Checkable;

import com.mibetor.uploader.properties.Converter;
import com.mibetor.uploader.properties.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused"})
public class Item implements Checkable, Parcelable {

    // These match the MediaStore thumbnail kinds MINI_KIND and MICRO_KIND.
    public static final int MINI_KIND = 1;
    public static final int MICRO_KIND = 3;
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    private final long mId;
    private final boolean mVideo;
    private final long mDateCreated;
    private final File mFile;
    // Clockwise degrees, one of 0, 90, 180 or 270 when read from EXIF; only values above 0 trigger
    // rotation.
    private final int mAngle;
    // The only mutable field; it holds the selection state and is kept through parceling and JSON.
    private boolean mChecked;

    Item(long id, boolean isVideo, int angle, long date, File file) throws IOException {
        mId = id;
        mVideo = isVideo;
        mDateCreated = date;
        mFile = file;

        // An image with angle 0 from the MediaStore reads its orientation from EXIF instead, which
        // can throw IOException and abort construction.
        if(!mVideo && angle == 0) {
            mAngle = getExifAngle();
        } else {
            mAngle = angle;
        }
    }

    // Used by AlbumItem: only the id is meaningful, and the angle and date are 0.
    Item(long id) {
        mId = id;
        mVideo = false;
        mDateCreated = 0;
        mFile = new File("");
        mAngle = 0;
    }

    Item(JSONObject json) throws JSONException {
        mId = json.getLong("id");
        mVideo = json.getBoolean("video");
        mAngle = json.getInt("angle");
        mDateCreated = json.getLong("date");
        mFile = new File(json.getString("file"));
        mChecked = json.getBoolean("checked");
    }

    boolean isValid(Settings settings, int countCurrentImage, int countCurrentVideo) {
        // The file must exist and its type must be enabled, with the current count at or under the
        // limit; for example, a limit of 5 accepts a count of 5 but not 6.
        return mFile.exists()
                && ((mVideo && settings.isVideoEnabled() && countCurrentVideo <= settings.getMaxVideoCount())
                || (!mVideo && settings.isImageEnabled() && countCurrentImage <= settings.getMaxImageCount()));
    }

    long getId() {
        return mId;
    }

    // The MediaStore id doubles as the thumbnail id; AlbumItem overrides this with its first
    // item's id.
    public long getThumbnailsId() {
        return getId();
    }

    boolean isVideo() {
        return mVideo;
    }

    int getAngle() {
        return mAngle;
    }

    public long getDateCreated() {
        return mDateCreated;
    }

    public File getFile() {
        return mFile;
    }

    public Uri getUri() {

        // Builds a content URI by appending the id to the video or image table.
        return mVideo
            ? Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mId))
            : Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mId));
    }

    public Bitmap getThumbnail(ContentResolver contentResolver, int kind) {

        Bitmap result = null;

        // Videos give a thumbnail only for MINI_KIND and null for any other kind; images give null
        // for unrecognized kinds.
        if (mVideo && kind == MINI_KIND) {
            result = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else if (!mVideo) {

            if (kind == MICRO_KIND) {
                result = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            } else if (kind == MINI_KIND) {
                result = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            // Only images are rotated; rotate leaves a null bitmap, or any with angle 0,
            // unchanged.
            result = rotate(result, mAngle);
        }

        return result;
    }

    public void cancelThumbnail(ContentResolver contentResolver) {

        if (mVideo) {
            // Cancels a pending thumbnail request on the table matching this item's type.
            MediaStore.Video.Thumbnails.cancelThumbnailRequest(contentResolver, mId);
        } else {
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(contentResolver, mId);
        }
    }

    public Bitmap getLargePreview(int width, int height) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes only the dimensions first so the full image isn't loaded just to pick a sample
        // size.
        BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        float ratio = (float) width / options.outWidth;
        float ratioVertical = (float) height / options.outHeight;
        // Takes the smaller fit ratio, capped at 1, so images already smaller than the target
        // decode at full size.
        ratio = Math.min(1.0f, Math.min(ratio, ratioVertical));
        // Rounds the halving count down to a power of two. For a 1000x1000 target on a 4000x3000
        // image, the ratio is 0.25 and the sample size 4. A ratio of 0.3 gives 1.74 halvings,
        // rounded to 1, and a size of 2, leaving the result up to twice the target.
        int scale = (int) (Math.log(ratio) / Math.log(0.5));
        scale = (int) Math.pow(2, scale);
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;
        Bitmap result = BitmapFactory.decodeFile(mFile.getAbsolutePath(), sampleOptions);

        return rotate(result, mAngle);
    }

    private int getExifAngle() throws IOException {

        int angle = 0;
        ExifInterface exifInterface = new ExifInterface(mFile.getAbsolutePath());
        // A missing tag defaults to normal orientation; flipped or transposed values fall to the
        // default and also give 0.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                angle = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            default:
                angle = 0;
        }

        return angle;
    }

    private static Bitmap rotate(Bitmap bmp, int angle) {

        // Only positive angles rotate; the result is a new bitmap and the input is not recycled
        // here.
        if((angle > 0) & (bmp != null)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        return bmp;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    // Reads fields in exactly the order writeToParcel writes them.
    protected Item(Parcel in) {
        this.mId = in.readLong();
        this.mVideo = in.readByte() == 1;
        this.mAngle = in.readInt();
        this.mDateCreated = in.readLong();
        this.mFile = new File(in.readString());
        this.mChecked = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeByte((byte) (mVideo ? 1 : 0));
        dest.writeInt(this.mAngle);
        dest.writeLong(this.mDateCreated);
        // Stored as an absolute path and rebuilt into a File when read back.
        dest.writeString(this.mFile.getAbsolutePath());
        dest.writeByte((byte) (mChecked ? 1 : 0));
    }

    // Returns one entry per converter for the item's type, in converter order, each being null, a
    // new file in thumbsDir or the original file.
    public File[] applyConverters(final File thumbsDir, final Settings settings, ContentResolver contentResolver) {

        File[] result;

        if(mVideo) {
            result = new File[settings.getVideoConverters().size()];
            for(int i = 0; i < settings.getVideoConverters().size(); i++) {
                result[i] = applyConverter(settings.getVideoConverters().get(i), i, thumbsDir, contentResolver);
            }
        } else {
            result = new File[settings.getImageConverters().size()];
            for (int i = 0; i < settings.getImageConverters().size(); i++) {
                result[i] = applyConverter(settings.getImageConverters().get(i), i, thumbsDir, contentResolver);
            }
        }

        return result;
    }

    private File applyConverter(Converter converter, int position, File thumbsDir, ContentResolver contentResolver) {

        File result;

        // OFF gives null, so callers must expect null entries.
        if(converter.getMode() == Converter.Mode.OFF) {
            result = null;
        } else if((!mVideo & converter.getMode() == Converter.Mode.THUMBNAIL)
                || (!mVideo & converter.getMode() == Converter.Mode.SOURCE && (converter.getAutorotate() && mAngle > 0 || converter.getQuality() < 100))
                || (mVideo & converter.getMode() == Converter.Mode.THUMBNAIL)) {

            // Re-encoding happens for image or video thumbnails, and for image SOURCE only when
            // autorotating a rotated image or when quality is under 100; a video in SOURCE mode or
            // an unchanged image keeps its original file.
            Bitmap bmp = null;

            if(!mVideo) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
                // Same power-of-two downsampling as getLargePreview, but sized to the converter's
                // width and height.
                float ratio = (float) converter.getWidth() / options.outWidth;
                float ratioVertical = (float) converter.getHeight() / options.outHeight;
                ratio = Math.min(1.0f, Math.min(ratio, ratioVertical));
                int scale = (int) (Math.log(ratio) / Math.log(0.5));
                scale = (int) Math.pow(2, scale);
                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = scale;
                bmp = BitmapFactory.decodeFile(mFile.getAbsolutePath(), sampleOptions);
            } else {
                // Videos use their MediaStore mini thumbnail as the source frame.
                bmp = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            }

            // If nothing could be decoded, the original file is used.
            if(bmp == null) {
                result = mFile;
            } else {
                final int bmpWidth = bmp.getWidth();
                final int bmpHeight = bmp.getHeight();

                // Exact scale factor on the decoded bitmap, capped at 1: a 1000x750 bitmap for an
                // 800x600 converter gives 0.8.
                float fToPixels = Math.min(1.0f, Math.min((float) converter.getWidth() / bmpWidth, (float) converter.getHeight() / bmpHeight));

                Bitmap dst = null;
                try {
                    // A new bitmap is made only to shrink, or to autorotate a rotated item;
                    // otherwise the decoded bitmap is written as is.
                    if(fToPixels < 1.0f || mAngle > 0 && converter.getAutorotate()) {
                        final Matrix matrix = new Matrix();
                        matrix.postScale(fToPixels, fToPixels);

                        if(converter.getAutorotate()) {
                            // Rotation is applied after scaling, so the width and height limits
                            // refer to the unrotated image.
                            matrix.postRotate(mAngle);
                        }

                        dst = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
                    } else {
                        dst = bmp;
                    }

                    if(converter.getMode() == Converter.Mode.THUMBNAIL) {
                        // Thumbnails get a name with the converter position so several converters
                        // don't overwrite each other; SOURCE output keeps the original file name
                        // in thumbsDir.
                        result = new File(thumbsDir.getAbsolutePath() + File.separator + mFile.getName() + "_Thumbnail" + position + ".jpg");
                    } else {
                        result = new File(thumbsDir.getAbsolutePath() + File.separator + mFile.getName());
                    }

                    FileOutputStream outputStream = new FileOutputStream(result);
                    // JPEG quality comes from the converter; a false result falls back to the
                    // original file.
                    boolean saved = dst.compress(Bitmap.CompressFormat.JPEG, converter.getQuality(), outputStream);
                    outputStream.flush();
                    outputStream.close();

                    if(saved) {

                        if(!mVideo) {
                            // Copy EXIF attributes
                            ExifInterface sourceExif = new ExifInterface(mFile.getAbsolutePath());
                            ExifInterface exifInterface = new ExifInterface(result.getAbsolutePath());
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_DATETIME);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_FLASH);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_FOCAL_LENGTH);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_DATESTAMP);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_LATITUDE);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_LATITUDE_REF);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_LONGITUDE);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_LONGITUDE_REF);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_PROCESSING_METHOD);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_GPS_TIMESTAMP);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_MAKE);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_MODEL);
                            copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_WHITE_BALANCE);

                            // Width and height are set from the encoded bitmap, which may be
                            // scaled and rotated.
                            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(dst.getWidth()));
                            exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(dst.getHeight()));

                            // After autorotating, the pixels are upright, so the orientation tag
                            // is reset to normal to stop viewers rotating again.
                            if(converter.getAutorotate()) {
                                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            } else {
                                copyExifAttribute(sourceExif, exifInterface, ExifInterface.TAG_ORIENTATION);
                            }

                            exifInterface.saveAttributes();
                        }
                    } else {
                        result = mFile;
                    }
                } catch (OutOfMemoryError ignored) {
                    // Out-of-memory and any other failure both fall back to the original file.
                    result = mFile;
                } catch (Exception ignored) {
                    result = mFile;
                } finally {

                    // Both bitmaps are recycled whatever the outcome; only the written file is
                    // returned.
                    if(bmp != null) {
                        bmp.recycle();
                    }

                    if(dst != null) {
                        dst.recycle();
                    }
                }
            }
        } else {
            result = mFile;
        }

        return result;
    }

    private static void copyExifAttribute(ExifInterface sourceExif, ExifInterface exifInterface, String attribute) {

        // Copies only non-empty values, so a missing source tag leaves the target untouched.
        String val = sourceExif.getAttribute(attribute);

        if (val != null && val.length() > 0) {
            exifInterface.setAttribute(attribute, val);
        }
    }

    // Keys here must match those the JSON constructor reads.
    JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("id", mId);
        json.put("video", mVideo);
        json.put("angle", mAngle);
        json.put("date", mDateCreated);
        json.put("file", mFile.getAbsolutePath());
        json.put("checked", mChecked);
        return json;
    }
}
