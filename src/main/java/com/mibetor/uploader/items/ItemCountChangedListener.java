/*
 * Callback that receives a list's new item count and total size.
 */
package com.mibetor.uploader.items;

public interface ItemCountChangedListener {
    public void onItemCountChanged(int count, long size);
}
