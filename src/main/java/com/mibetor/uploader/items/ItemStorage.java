package com.mibetor.uploader.items;

import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An interface for management of the data items.
 */
public interface ItemStorage extends Parcelable, Iterable<Item>{

    /**
     * Positional lookup; get(long) in implementations looks up by item id instead.
     */
    public Item get(int pos);
    public Item get(long pos);
    public ArrayList<Item> getAll();
    public int getCount();
    public void add(Item item);
}
