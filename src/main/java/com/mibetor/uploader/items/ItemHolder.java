/*
 * Caches the child views of one thumbnail cell and shows a bound item's state in them. setItem
 * stores the item and calls updateLayout, which derives the video badge, the album name and count,
 * and the selection border from that item. Checked state lives on the item, not on the holder, so
 * isChecked, setChecked and toggle need an item to be bound first.
 */
package com.mibetor.uploader.items;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetor.uploader.R;

/**
 * Class for collection view layout.
 */
final class ItemHolder implements Checkable {
    public final ImageView mImage;

    private static Object mLock = new Object();

    private final View mIsVideo;
    private final View mBorder;
    private final View mInfo;
    private final TextView mName;
    private final TextView mCount;
    private final Context mContext;

    /**
     * Package-visible so that ItemAdapter can compare it with the item at a position.
     */
    Item item;

    ItemHolder(View root, Context context, int size) {
        mContext = context;
        mImage = (ImageView) root.findViewById(R.id.image_thumbnail);
        mIsVideo = root.findViewById(R.id.image_isvideo);
        mBorder = root.findViewById(R.id.image_border);
        mInfo = root.findViewById(R.id.album_info);
        mName = (TextView) root.findViewById(R.id.album_name);
        mCount = (TextView) root.findViewById(R.id.album_count);

        // The thumbnail and the border both get size by size pixels, so every cell is square.
        mImage.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        mBorder.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
    }

    boolean isEmpty() {
        return item == null;
    }

    void setItem(Item item) {
        this.item = item;
        updateLayout();
    }

    /**
     * Needs a bound item. The video badge and the border are skipped when the layout lacks them,
     * while the album info views are used without a null check. INVISIBLE keeps the space they
     * take, so the cell layout does not shift.
     */
    protected void updateLayout() {
        if (mIsVideo != null) {
            if (item.isVideo()) {
                mIsVideo.setVisibility(View.VISIBLE);
            } else {
                mIsVideo.setVisibility(View.INVISIBLE);
            }
        }

        if (item instanceof AlbumItem) {
            mInfo.setVisibility(View.VISIBLE);
            mName.setText(((AlbumItem)item).getName());
            mCount.setText(String.valueOf(((AlbumItem) item).getCount()));
        } else {
            mInfo.setVisibility(View.INVISIBLE);
        }

        if (mBorder != null) {
            if (isChecked()) {
                mBorder.setVisibility(View.VISIBLE);
            } else {
                mBorder.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        item.setChecked(checked);
        // Redraws so the border follows the new state at once.
        updateLayout();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
