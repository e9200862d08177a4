/*
 * Shows a grid of gallery albums and, once one is tapped, the items inside it, then hands the
 * picked items back to the caller as a list under EXTRA_RESULT. mStorageId chooses the level: zero
 * means the album list, and any other value is an album id looked up in mGallery. setStorageId
 * switches the adapter's storage and the title whenever the level changes. A long press opens an
 * action mode for multiselection if the launching intent allows it, and the action mode callbacks
 * and the adapter's selection listener keep mIsMultiselection, mMode and the menu in step. The
 * gallery, the album id and the multiselection flag are saved so a recreated activity returns to
 * the same level and mode.
 */
package com.mibetor.uploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mibetor.uploader.items.AlbumItem;
import com.mibetor.uploader.items.Gallery;
import com.mibetor.uploader.items.GalleryLoadedListener;
import com.mibetor.uploader.items.ImageStorage;
import com.mibetor.uploader.items.ItemAdapter;
import com.mibetor.uploader.items.ItemSelectionListener;
import com.mibetor.uploader.items.ItemStorage;

/**
 * Activity is a plain grid view. It shows albums and their items from
 * the gallery.
 */
public final class PickerActivity extends SherlockActivity {

    /** Boolean value. Picker activity will enable multiselection control. */
    public static final String EXTRA_ENABLE_MULTISELECTION = "enable_multiselection";

    /** Resulting intent value. List of selected items. */
    public static final String EXTRA_RESULT = "selected_items";

    /** Boolean value. Enable showing images from the MediaStore. */
    public static final String EXTRA_SHOW_IMAGE = "show_image";

    /** Boolean value. Enable showing video from the MediaStore. */
    public static final String EXTRA_SHOW_VIDEO = "show_video";

    /**
     * Built in onCreate after mGallery, so the gallery load callback has to allow for it still
     * being null.
     */
    private ItemAdapter mAdapter;
    /**
     * Read once from the launching intent; while false, startMultiselection never opens the action
     * mode.
     */
    private boolean mEnableMultiselection = false;
    private Gallery mGallery;
    private GridView mGrid;
    private ImageStorage mImageStorage;
    /**
     * Non-null only while the multiselection action mode is open; onDestroyActionMode sets it back
     * to null.
     */
    private ActionMode mMode;
    /**
     * Zero selects the album list; any other value is the grid row id of the tapped album.
     */
    private long mStorageId = 0;
    /**
     * Becomes true in startMultiselection and false only in onDestroyActionMode, so it tracks the
     * action mode's lifetime.
     */
    private boolean mIsMultiselection = false;

    /**
     * Bundle keys for the three values that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String KEY_GALLERY = "gallery";
    private static final String KEY_IS_MULTISELECTION = "is_multiselection";
    private static final String KEY_STORAGE_ID = "storage_id";

    /**
     * Calculate size of elements.
     * 
     * @param  activity application activity. Used to calculate display
     *         metrics.
     * @return calculated square image size.
     */
    public static int getItemSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // A portrait screen (width less than height) gets 3 columns; landscape and square screens
        // get 5.
        int columnCount = outMetrics.widthPixels < outMetrics.heightPixels ?
                                                                        3 : 5;

        // One dp of spacing between columns, in pixels; the cast truncates, so at a density of
        // 0.75 this is 0.
        final int margin = (int)(1 * outMetrics.density);

        // getDimension already gives pixels for the screen's density.
        int size = (int)(activity.getResources()
                           .getDimension(R.dimen.grid_margin));

        // Takes the column gaps and the grid margin on both sides off the width, then shares the
        // rest between the columns. For example, at 720 px wide in portrait with density 2 and a
        // grid_margin of 8 px: (720 - 2*2 - 16) / 3 = 233.3, truncated to 233.
        return (int)((outMetrics.widthPixels -
                                   (columnCount - 1) * margin - size * 2) /
                                                            (float)columnCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid);

        // Read before the listeners are set, because the long-press handler depends on it through
        // startMultiselection.
        mEnableMultiselection = getIntent().getBooleanExtra(
                                           EXTRA_ENABLE_MULTISELECTION, false);

        mImageStorage = new ImageStorage(this);

        boolean isMultiselection = false;

        // After recreation, the gallery comes from the bundle and no new Gallery with a load
        // listener is built here.
        if (savedInstanceState != null) {

            mGallery = savedInstanceState.getParcelable(KEY_GALLERY);
            mStorageId = savedInstanceState.getLong(KEY_STORAGE_ID);

            // Kept in a local and applied only at the end of onCreate, because startMultiselection
            // needs mAdapter and the grid to exist first.
            isMultiselection = savedInstanceState.getBoolean(
                                                       KEY_IS_MULTISELECTION);
        } else {

            // Unless the caller's extras say otherwise, images are shown and videos are hidden.
            boolean showImage = getIntent().getBooleanExtra(
                                                EXTRA_SHOW_IMAGE, true);

            boolean showVideo = getIntent().getBooleanExtra(
                                                EXTRA_SHOW_VIDEO, false);

            mGallery = new Gallery(getContentResolver(), showImage, showVideo,
                                                new GalleryLoadedListener() {

                @Override
                public void onGalleryLoaded() {

                    // The gallery is created before mAdapter, so a load callback that arrives
                    // first finds nothing to refresh.
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            });
        }

        int itemSize = getItemSize(this);

        // getStorage gives the album for a restored mStorageId, or the whole gallery at the album
        // level.
        mAdapter = new ItemAdapter(this, getStorage(), mImageStorage);
        mAdapter.setItemWidth(itemSize);

        mAdapter.setItemListener(new ItemSelectionListener() {

            @Override
            public void onSelectionChanged(int count) {

                // If the selection drops to zero, the action mode is closed, which also ends
                // multiselection.
                if (count == 0) {
                    finishMultiselection();
                }
                else if (mMode != null) {

                    // Only one of select all and deselect all is visible at a time. For example,
                    // with 12 items and 12 selected, only deselect all shows; with 11 selected,
                    // only select all shows.
                    mMode.getMenu().findItem(R.id.item_deselectall)
                           .setVisible(count == mAdapter.getCount());

                    mMode.getMenu().findItem(R.id.item_selectall)
                            .setVisible(count != mAdapter.getCount());

                    mMode.setSubtitle(String.valueOf(count));
                }
            }
        });

        mGrid = (GridView)findViewById(R.id.grid);
        mGrid.setColumnWidth(itemSize);

        mGrid.setAdapter(mAdapter);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                // Routes a tap by state: in multiselection it toggles the item, at the album level
                // it opens the album, and inside an album it returns that one item at once.
                if (mIsMultiselection) {

                    mAdapter.toggleItem(view);
                }
                else if (isAlbumsView()) {

                    // The adapter's row id is used as the album id that mGallery.get later looks
                    // up.
                    setStorageId(id);
                }
                else {

                    Intent data = new Intent();

                    data.putParcelableArrayListExtra(EXTRA_RESULT,
                                      mAdapter.getSelectedItem(position));

                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                        View view, int position, long id) {

                // While multiselection is open or allowed, the long press toggles the item and is
                // consumed by returning true. If multiselection is not enabled, it returns false
                // and leaves the press unconsumed.
                if (startMultiselection()) {
                    mAdapter.toggleItem(view);
                    return true;
                }
                else return false;
            }
        });

        // Reopens the action mode after a restore, now that the adapter and grid listeners exist.
        if (isMultiselection) {
            startMultiselection();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The gallery is saved as a parcelable, so a restore does not need to reload it.
        outState.putParcelable(KEY_GALLERY, mGallery);
        outState.putLong(KEY_STORAGE_ID, mStorageId);
        outState.putBoolean(KEY_IS_MULTISELECTION, mIsMultiselection);
    }

    @Override
    public void onBackPressed() {

        // Inside an album, back returns to the album list; only at the album level does it close
        // the activity.
        if (isAlbumsView()) {
              super.onBackPressed();
        }
        else setStorageId(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            case android.R.id.home:

                // Home works as "up" from an album. At the album level there is no break, so
                // control falls through to the default branch and the superclass handles it.
                if (isAlbumsView() == false) {

                    setStorageId(0);
                    result = true;
                    break;
                }
            default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private boolean startMultiselection() {

        // Returns the flag after the call, so a long press while already in multiselection still
        // returns true. When multiselection is disabled, it returns false.
        if (mIsMultiselection == false && mEnableMultiselection) {

            mIsMultiselection = true;

            mMode = startActionMode(new ActionMode.Callback() {

                @Override
                public boolean onPrepareActionMode(ActionMode mode,
                                                           Menu menu) {

                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                    // Runs whether the mode closes through finishMultiselection or through the
                    // user; either way the state is reset and every item deselected.
                    mIsMultiselection = false;
                    mMode = null;

                    mAdapter.selectAll(false);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                    if (isAlbumsView()) {
                        mode.setTitle(R.string.am_selected_albums);
                    }
                    else mode.setTitle(R.string.am_selected_items);

                    mode.setSubtitle(String.valueOf(mAdapter
                                             .getSelectedItemCount()));

                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.action, menu);

                    // The shared action menu resource includes a remove entry, which this picker
                    // drops.
                    menu.removeItem(R.id.item_remove);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode,
                                                        MenuItem item) {

                    boolean result = true;

                    switch (item.getItemId()) {

                        case R.id.item_pick:

                            Intent data = new Intent();

                            // Returns the whole selection, unlike the single-tap path, which sends
                            // only the tapped position.
                            data.putParcelableArrayListExtra(EXTRA_RESULT,
                                      mAdapter.getSelectedItems());

                            setResult(Activity.RESULT_OK, data);
                            finish();

                            break;

                        case R.id.item_selectall:
                            mAdapter.selectAll(true);
                            break;

                        case R.id.item_deselectall:
                            mAdapter.selectAll(false);
                            break;

                        // Returning false for unknown menu ids leaves them unhandled by this
                        // callback.
                        default: result = false;
                    }
                    return result;
                }
            });
        }
        return mIsMultiselection;
    }

    private void finishMultiselection() {

        // Does nothing when no action mode is open.
        if (mMode != null) {
            mMode.finish();
        }
    }

    private boolean isAlbumsView() {
        return mStorageId == 0;
    }

    private ItemStorage getStorage() {

        ItemStorage storage = null;

        if (isAlbumsView() == false) {
            storage = mGallery.get(mStorageId);
        }

        // Falls back to the whole gallery when the id finds no album, for example a restored id
        // that is no longer present.
        if (storage == null) {
            storage = mGallery;
        }

        return storage;
    }

    private void setStorageId(long storageId) {

        mStorageId = storageId;

        if (isAlbumsView()) {

            setTitle(R.string.title_albums);
            mAdapter.setStorage(mGallery);
        }
        else {

            AlbumItem album = mGallery.get(mStorageId);

            setTitle(album.getName());
            mAdapter.setStorage(album);
        }

        // Scrolls back to the top because the grid now shows a different storage.
        mGrid.smoothScrollToPosition(0);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Clears the exit-early flag that onPause set, then refreshes the adapter so the visible
        // cells are rebuilt.
        mImageStorage.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Clears the pause flag and sets the exit-early flag on the image storage; onResume clears
        // the exit-early flag again.
        mImageStorage.setPauseWork(false);
        mImageStorage.setExitTasksEarly(true);
    }
}
