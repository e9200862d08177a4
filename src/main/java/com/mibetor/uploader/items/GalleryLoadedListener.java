/*
 * Called on the main thread once a Gallery has finished loading its albums.
 */
package com.mibetor.uploader.items;

public interface GalleryLoadedListener {
    void onGalleryLoaded();
}
