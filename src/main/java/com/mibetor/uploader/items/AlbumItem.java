/*
 * Groups media items under one album id and name, and stands in for the album wherever an Item is
 * expected by borrowing its first item's video flag, thumbnail and thumbnail id. The item list is
 * filled through add and travels with the album when it is parceled.
 */
package com.mibetor.uploader.items;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
public final class AlbumItem extends Item implements ItemStorage {

    private final String mName;
    /**
     * Kept in insertion order; index 0 is the item whose thumbnail and video flag represent the
     * album.
     */
    private final ArrayList<Item> mItems = new ArrayList<>();

    @SuppressWarnings("SameParameterValue")
    AlbumItem(long id, String name) {
        super(id);
        mName = name;
    }

    private AlbumItem(Parcel in) {
        super(in);
        mName = in.readString();
        // Reads after the Item fields and the name, in the same order writeToParcel writes them.
        in.readTypedList(mItems, Item.CREATOR);
    }

    @SuppressWarnings("unused")
    public String getName() {
        return mName;
    }

    @Override
    boolean isVideo() {
        // An empty album is treated as an image, has a null thumbnail and a thumbnail id of 0.
        return mItems.size() > 0 && mItems.get(0).isVideo();
    }

    @Override
    public Bitmap getThumbnail(ContentResolver contentResolver, int kind) {
        return mItems.size() > 0 ? mItems.get(0).getThumbnail(contentResolver, kind) : null;
    }

    @Override
    public ArrayList<Item> getAll() {
        // Returns the live list, not a copy, so changes made by the caller change the album.
        return mItems;
    }

    @Override
    public Iterator<Item> iterator() {
        return mItems.iterator();
    }

    @Override
    public Item get(int i) {
        return mItems.get(i);
    }

    @Override
    public Item get(long id) {

        for (Item item : mItems) {

            if (item.getId() == id) {
            return item;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void add(Item item) {
        mItems.add(item);
    }

    @Override
    public long getThumbnailsId() {
        return mItems.size() > 0 ? mItems.get(0).getThumbnailsId() : 0;
    }

    static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {

        @Override
        public AlbumItem createFromParcel(Parcel in) {
            return new AlbumItem(in);
        }

        @Override
        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mName);
        dest.writeTypedList(mItems);
    }
}
