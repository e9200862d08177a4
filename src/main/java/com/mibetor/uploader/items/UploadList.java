/*
 * Keeps the ordered list of items to upload, with image and video counts that add and remove keep
 * in step. addItem and addItems admit items only if Item.isValid passes for the Settings and the
 * counts, and validate prunes items that no longer pass. The plain add skips that check and is
 * used when reading from JSON. Apart from add, the mutators that change the list report the new
 * count and total file size to an optional ItemCountChangedListener. The list is stored as a
 * Parcel and as a JSON array in a private app file, and setContext must be called after
 * unparceling.
 */
package com.mibetor.uploader.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibetor.uploader.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementation of ItemStorage interface for managing UploadItems. This class maintains a list
 * of upload items with support of validation, processing and communication with other classes.
 */
public final class UploadList implements ItemStorage {
    private ArrayList<Item> mItems = new ArrayList<>();
    /**
     * This count and the video count change only in add, remove and clear, or are restored from a
     * parcel.
     */
    private int mImageCount = 0;
    private int mVideoCount = 0;
    private Settings mSettings;
    /**
     * A file named json inside the app-private directory "list". It is set by setContext.
     */
    private File mJsonFile;
    private ItemCountChangedListener mListener;

    public UploadList(Context context) {
        setContext(context);
    }

    /**
     * Read order must match writeToParcel: the item list, then the image count, then the video
     * count. The settings and the JSON file come with setContext.
     */
    private UploadList(Parcel in) {
        in.readTypedList(mItems, Item.CREATOR);
        mImageCount = in.readInt();
        mVideoCount = in.readInt();
    }

    /**
     * Gives the list, also one read from a parcel, the settings and the JSON file that validating,
     * adding and saving use.
     */
    public void setContext(Context context) {
        mSettings = new Settings(context);
        mJsonFile = new File(context.getDir("list", Context.MODE_PRIVATE), "json");
    }

    public void setListener(ItemCountChangedListener listener) {
        mListener = listener;
    }

    @Override
    public Iterator<Item> iterator() {
        return mItems.iterator();
    }

    public Item get(int pos) {
        return mItems.get(pos);
    }

    /**
     * Linear search that returns the first item with this id, or null when none matches.
     */
    public Item get(long id) {
        Item res = null;

        for (Item item : mItems) {
            if (item.getId() == id) {
                res = item;
                break;
            }
        }
        return res;
    }

    public ArrayList<Item> getAll() {
        // This is the backing list itself, so changes made through it bypass the counts and the
        // listener.
        return mItems;
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * No validation and no listener call, so callers that need either must do it themselves.
     */
    public void add(Item item) {
        if (item.isVideo()) {
            mVideoCount++;
        } else {
            mImageCount++;
        }
        mItems.add(item);
    }

    public void addItem(Item item) {
        // Both counts are passed one higher, as they would be after an addition. For example, with
        // 3 images and 1 video, any candidate is tested with 4 and 2.
        if (item.isValid(mSettings, mImageCount + 1, mVideoCount + 1)) {
            add(item);

            if (mListener != null) {
                mListener.onItemCountChanged(getCount(), getTotalBytes());
            }
        }
    }

    /**
     * Returns how many entries were rejected, and a null list returns 0. Each entry is cast to
     * Item. Counts grow as entries are accepted, so later entries are tested against larger
     * counts.
     */
    public int addItems(ArrayList<Parcelable> items) {
        int rejected = 0;
        boolean listenerNotify = false;
        if (items != null) {
            for (Parcelable parcelable : items) {
                Item item = (Item) parcelable;
                if (item.isValid(mSettings, mImageCount + 1, mVideoCount + 1)) {
                    // Accepted items enter unselected.
                    item.setChecked(false);
                    add(item);
                    listenerNotify = true;
                } else {
                    rejected++;
                }
            }

            // One notification for the whole batch, sent only if something was added.
            if (listenerNotify && mListener != null) {
                mListener.onItemCountChanged(getCount(), getTotalBytes());
            }
        }

        return rejected;
    }

    public void setItems(ArrayList<Parcelable> items) {
        // clear notifies with zero items, and addItems may then notify again.
        clear();
        addItems(items);
    }

    public void validate() {
        boolean listenerNotify = false;
        // Walking backwards means a removal at i shifts no entry that has not been visited yet.
        for(int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            // Uses the current counts, not plus one, because these items are already included.
            // Each removal lowers the counts before the earlier entries are checked.
            if (!item.isValid(mSettings, mImageCount, mVideoCount)) {
                listenerNotify = true;
                remove(item);
            }
        }
        if (listenerNotify && mListener != null) {
            mListener.onItemCountChanged(getCount(), getTotalBytes());
        }
    }

    private void remove(Item item) {
        if (item.isVideo()) {
            mVideoCount--;
        } else {
            mImageCount--;
        }
        // Removes the first entry equal to item, after the matching count has been lowered.
        mItems.remove(item);
    }

    public void remove(int pos) {
        // An out-of-range pos throws here. The null check only covers a null entry.
        Item item = mItems.get(pos);
        if (item != null) {
            remove(item);
            if (mListener != null) {
                mListener.onItemCountChanged(getCount(), getTotalBytes());
            }
        }
    }

    public void removeSelectedItems() {
        int i = 0;
        while(i < mItems.size()) {
            if (mItems.get(i).isChecked()) {
                remove(mItems.get(i));
                // i is not advanced, because the next entry has shifted into position i.
                continue;
            }
            i++;
        }
        // Notifies even when nothing was removed.
        if (mListener != null) {
            mListener.onItemCountChanged(getCount(), getTotalBytes());
        }
    }

    public void clear() {
        mImageCount = 0;
        mVideoCount = 0;
        mItems.clear();

        if (mListener != null) {
            mListener.onItemCountChanged(getCount(), getTotalBytes());
        }
    }

    public int getImageCount() {
        return mImageCount;
    }

    public int getVideoCount() {
        return mVideoCount;
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    private long getTotalBytes() {
        long result = 0;

        for (Item item : mItems) {
            // File.length gives 0 for a file that does not exist.
            result += item.getFile().length();
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mItems);
        dest.writeInt(mImageCount);
        dest.writeInt(mVideoCount);
    }

    /**
     * Replaces the file with one JSON array of each item's toJson. JSON and IO errors are ignored,
     * so a failed save is silent.
     */
    public void writeToJson() {
        try {
            JSONArray array  = new JSONArray();
            for (Item item : mItems) {
                array.put(item.toJson());
            }
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(mJsonFile));
            try {
                out.write(array.toString());
            } finally {
                out.close();
            }
        } catch (JSONException | FileNotFoundException ignore) {
        } catch (IOException ignore) {
        }
    }

    /**
     * A missing file or unparsable text leaves the current list untouched, because clear runs only
     * after parsing succeeds. A failure while building items leaves only the items added so far.
     * Loaded items bypass isValid.
     */
    public void readFromJson() {
        try {
            try {
                StringBuilder text = new StringBuilder();
                String NL = System.getProperty("line.separator");
                Scanner scanner = new Scanner(new FileInputStream(mJsonFile), "UTF-8");
                try {
                    while (scanner.hasNextLine()) {
                        text.append(scanner.nextLine() + NL);
                    }
                } finally {
                    scanner.close();
                }

                JSONArray array = new JSONArray(text.toString());
                clear();
                for (int i = 0; i < array.length(); i++) {
                    add(new Item(array.getJSONObject(i)));
                }
                // The listener is told of the loaded list after the zero-count notice from clear.
                if (mListener != null) {
                    mListener.onItemCountChanged(getCount(), getTotalBytes());
                }
            } catch (FileNotFoundException ignore) {
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * A list built from a parcel has no settings or JSON file until setContext is called.
     */
    public static final Creator<UploadList> CREATOR = new Creator<UploadList>() {
        @Override
        public UploadList createFromParcel(Parcel in) {
            return new UploadList(in);
        }

        @Override
        public UploadList[] newArray(int size) {
            return new UploadList[size];
        }
    };
}
