/*
 * Binds the items of an ItemStorage to thumbnail cells in an Android adapter view and keeps track
 * of which items are checked. getView inflates or reuses a cell, keeps an ItemHolder in the view's
 * tag, and rebinds the cell only when it now shows a different item. Thumbnails come from an
 * optional ImageWorker. Selection changes made through toggleItem or selectAll report the new
 * checked count to an optional ItemSelectionListener. setItemWidth must be called before cells are
 * created, because each holder fixes its size when it is built.
 */
package com.mibetor.uploader.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mibetor.uploader.R;

import java.util.ArrayList;

/**
 * Adapter for managing data items and updating views.
 */
public final class ItemAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ItemStorage mStorage;
    private ImageWorker mImageWorker;
    private ItemSelectionListener mListener;
    /**
     * Side length in pixels given to each new holder. It stays zero until setItemWidth is called.
     */
    private int mItemWidth;

    /**
     * Without an ImageWorker, getView binds items but never requests thumbnails.
     */
    public ItemAdapter(final Context context, ItemStorage storage) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mStorage = storage;
    }

    public ItemAdapter(final Context context, ItemStorage storage, ImageWorker imageWorker) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mStorage = storage;
        mImageWorker = imageWorker;
    }

    public int getCount() {
        return mStorage.getCount();
    }

    public Item getItem(int pos) {
        return mStorage.get(pos);
    }

    public long getItemId(int pos) {
        return mStorage.get(pos).getId();
    }

    public View getView(int pos, View convertView, ViewGroup container) {
        final Item data = getItem(pos);
        final View view;
        ItemHolder holder;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.thumbnailable, null);
        } else {
            view = convertView;
        }

        // The holder travels with the view's tag, so a recycled view keeps its holder and the size
        // that holder was built with.
        holder = (ItemHolder)view.getTag();
        if (holder == null) {
            holder = new ItemHolder(view, mContext, mItemWidth);
            view.setTag(holder);
        }

        // Full rebinding and a thumbnail request happen only for a fresh cell or one now showing
        // an item that is not equal to the old one. For the same item only the badge, info and
        // border are refreshed, for example after a checked change.
        if (holder.isEmpty() || !holder.item.equals(data)) {
            holder.setItem(data);

            if (mImageWorker != null) {
                mImageWorker.loadThumbnails(data, holder.mImage);
            }
        } else {
            holder.updateLayout();
        }

        return view;
    }

    public void setItemWidth(int width) {
        mItemWidth = width;
    }

    public void setItemListener(ItemSelectionListener listener) {
        mListener = listener;
    }

    public void setStorage(ItemStorage data) {
        // Observers hear that the old data is invalid before the swap, and that the data changed
        // after it.
        notifyDataSetInvalidated();
        mStorage = data;
        notifyDataSetChanged();
    }

    /**
     * Expects a cell view from getView, and a view without a holder tag is ignored. Toggling
     * through the holder flips the item's flag and redraws its border at once, without
     * notifyDataSetChanged.
     */
    public void toggleItem(View v) {
        ItemHolder holder = (ItemHolder)v.getTag();
        if (holder != null) {
            holder.toggle();

            if (mListener != null) {
                mListener.onSelectionChanged(getSelectedItemCount());
            }
        }
    }

    /**
     * Only the items change here, so notifyDataSetChanged is needed to redraw the visible cells.
     */
    public void selectAll(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setChecked(checked);
        }
        notifyDataSetChanged();

        if (mListener != null) {
            mListener.onSelectionChanged(getSelectedItemCount());
        }
    }

    /**
     * A checked entry that is itself an ItemStorage is replaced by all of its contained items.
     * Unchecked entries contribute nothing.
     */
    public ArrayList<Item> getSelectedItems() {
        ArrayList<Item> res = new ArrayList<>();

        for (Item item : mStorage) {
            if (item.isChecked()) {
                if (item instanceof ItemStorage) {
                    res.addAll(((ItemStorage) item).getAll());
                } else {
                    res.add(item);
                }
            }
        }

        return res;
    }

    /**
     * Wraps the item at position in a one-element list whatever its checked state, and a container
     * entry is not expanded.
     */
    public ArrayList<Item> getSelectedItem(int position) {
        ArrayList<Item> res = new ArrayList<>(1);
        res.add(getItem(position));
        return res;
    }

    /**
     * Counts checked top-level entries only. For example, one checked container holding five items
     * plus two checked items gives 3 here but 7 from getSelectedItems.
     */
    public int getSelectedItemCount() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            count += getItem(i).isChecked() ? 1 : 0;
        }
        return count;
    }
}
