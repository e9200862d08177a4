/*
 * Callback that receives the number of checked items after a selection change.
 */
package com.mibetor.uploader.items;

public interface ItemSelectionListener {
    public void onSelectionChanged(int count);
}
