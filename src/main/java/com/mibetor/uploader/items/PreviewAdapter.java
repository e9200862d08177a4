/*
 * Feeds the preview gallery from an UploadList. The count, items and ids come straight from the
 * list. getView reuses recycled cells and keeps a PreviewHolder in each view's tag, so a cell is
 * rebound only when it must show a different item.
 */
package com.mibetor.uploader.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mibetor.uploader.R;

/**
 * Adapter for the preview gallery: one full-screen cell per item of the upload list.
 */
public final class PreviewAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final UploadList mList;

    public PreviewAdapter(Context context, UploadList list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    public int getCount() {
        return mList.getCount();
    }

    public Item getItem(int pos) {
        return mList.get(pos);
    }

    public long getItemId(int pos) {
        return mList.get(pos).getId();
    }

    public View getView(int pos, View convertView, ViewGroup container) {
        final Item data = getItem(pos);
        final View view = convertView != null
                ? convertView
                : mInflater.inflate(R.layout.preview_item, container, false);

        PreviewHolder holder = (PreviewHolder) view.getTag();
        if (holder == null) {
            holder = new PreviewHolder(view, mContext);
            view.setTag(holder);
        }

        // A fresh holder is empty and gets the item. A reused one is rebound only when its item is
        // not equal to this position's item, so redrawing the same position does not reload its
        // content.
        if (holder.isEmpty() || !holder.item.equals(data)) {
            holder.setItem(data);
        }

        return view;
    }
}
