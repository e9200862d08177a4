/*
 * Shows the items of an UploadList one at a time in a horizontal Gallery and lets the user step
 * between them and remove the one shown. If the list in EXTRA_ITEMS is missing or empty, the
 * activity shows a toast and finishes with RESULT_CANCELED. Otherwise the result intent is set
 * once in onCreate with the list's items, and a count listener refreshes the adapter after each
 * change to the list. Tapping an item, or starting the activity, plays an animation that shows the
 * remove, back and next buttons for as long as it runs.
 */
package com.mibetor.uploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mibetor.uploader.items.ItemCountChangedListener;
import com.mibetor.uploader.items.PreviewAdapter;
import com.mibetor.uploader.items.PreviewHolder;
import com.mibetor.uploader.items.UploadList;

/** Activity used to show preview and remove unnecessary photos from list. */
public final class PreviewActivity extends Activity {

    /** Parcelable list of all selected items. */
    public static final String EXTRA_ITEMS = "items";

    /** Integer value. Number of selected item in list (int). */
    public static final String EXTRA_POSITION = "position";

    /**
     * These views and the adapter are assigned only when the list is not empty.
     */
    private PreviewAdapter mAdapter;
    private View mBackButton;
    private Gallery mGallery;
    private UploadList mList;
    private View mNextButton;
    private View mRemoveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        Intent data = getIntent();

        mList = data.getParcelableExtra(EXTRA_ITEMS);

        // Finishing inside onCreate means onStart is not called, so showControls never runs with
        // these fields unset.
        if (mList == null || mList.isEmpty()) {

            Toast toast = Toast.makeText(this,
                                         R.string.message_no_files,
                                         Toast.LENGTH_LONG);

            toast.show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {

            mList.setListener(new ItemCountChangedListener() {

                @Override
                public void onItemCountChanged(int itemCount, long size) {

                    // Sends both notifications so the gallery rebuilds its views after an item is
                    // removed.
                    mAdapter.notifyDataSetInvalidated();
                    mAdapter.notifyDataSetChanged();
                }
            });

            // Set ahead of time so that leaving with the back key still returns RESULT_OK and the
            // item list.
            Intent result = new Intent();
            result.putParcelableArrayListExtra(EXTRA_ITEMS,
                                                mList.getAll());

            setResult(Activity.RESULT_OK, result);

            mRemoveButton = findViewById(R.id.button_remove);
            mRemoveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Removes the centred item, and the count listener then refreshes the adapter.
                    // Removing the last item closes the preview.
                    mList.remove(mGallery.getSelectedItemPosition());

                    if (mList.getCount() == 0) {
                        finish();
                    }
                }
            });

            mBackButton = findViewById(R.id.button_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Moves one step left with animation, but not from position 0.
                    if (mGallery.getSelectedItemPosition() > 0) {

                        mGallery.setSelection(
                                           mGallery.getSelectedItemPosition() - 1,
                               true);
                    }
                }
            });

            mNextButton = findViewById(R.id.button_next);
            mNextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Moves one step right, stopping at the last index; with 5 items, nothing
                    // happens at position 4.
                    if (mGallery.getSelectedItemPosition() <
                                                (mAdapter.getCount() - 1)) {

                        mGallery.setSelection(
                                           mGallery.getSelectedItemPosition() + 1,
                               true);
                    }
                }
            });

            // Created here, although the button listeners above use mAdapter and mGallery only
            // when they are clicked.
            mAdapter = new PreviewAdapter(this, mList);

            mGallery = (Gallery)findViewById(R.id.gallery);
            mGallery.setAdapter(mAdapter);
            // Selection callbacks are sent only after a fling settles, not for every item passed
            // on the way.
            mGallery.setCallbackDuringFling(false);

            // Starts at the position the caller asked for, or at the first item by default.
            int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
            mGallery.setSelection(position);

            mGallery.setOnItemSelectedListener(
                                    new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                                          View view, int position, long id) {

                    // Only RelativeLayout item views are expected to carry a PreviewHolder tag,
                    // and that holder is refreshed once its item is centred.
                    if (view != null &&
                            (view instanceof RelativeLayout)) {

                        PreviewHolder holder =
                                      (PreviewHolder)view.getTag();

                        if (holder != null) {
                            holder.updateView();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    // When a removal leaves nothing selectable and the list is empty, the activity
                    // closes.
                    if (mList.getCount() == 0) {
                        finish();
                    }
                }
            });

            mGallery.setOnItemClickListener(
                                    new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                             View view, int position, long id) {

                    showControls();
                }
            });
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        showControls();
    }

    /**
     * Decides which buttons to show from the current position. For example, at position 0 of 3 the
     * back button stays hidden and the next button shows; with 1 item, only remove shows.
     */
    private void showControls() {

        int selectedPosition = mGallery.getSelectedItemPosition();

        final boolean backVisible = selectedPosition > 0;

        final boolean nextVisible = selectedPosition < (mAdapter.getCount() - 1);

        // One animation instance drives every button that is shown, so they appear and fade
        // together.
        Animation animation = AnimationUtils.loadAnimation(this,
                                                        R.anim.show_and_hide);

        mRemoveButton.startAnimation(animation);

        if (backVisible) {
            mBackButton.startAnimation(animation);
        }

        if (nextVisible) {
            mNextButton.startAnimation(animation);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                // The buttons become visible when the animation starts and invisible when it ends,
                // so they show only for the animation's length.
                mRemoveButton.setVisibility(View.VISIBLE);

                if (backVisible) {
                    mBackButton.setVisibility(View.VISIBLE);
                }

                if (nextVisible) {
                    mNextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {

                mRemoveButton.setVisibility(View.INVISIBLE);

                if (backVisible) {
                    mBackButton.setVisibility(View.INVISIBLE);
                }

                if (nextVisible) {
                    mNextButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
