/*
 * Holds a name with its bitmap for the in-memory cache, keeping the bitmap as given or scaling it
 * to a requested size.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.graphics.Bitmap;

class heapCacheEntry
{
    String name;
    Bitmap bitmap;

    public heapCacheEntry(String name, Bitmap bmp, boolean dontScale) {
        this.name = name;
        this.bitmap = bmp;
    }

    public heapCacheEntry(String name, Bitmap inputImage, int reqsWidth, int reqHeight) {
        this.name = name;
        // Stretches to exactly the requested size without keeping aspect ratio; passing false
        // skips bilinear filtering.
        this.bitmap = Bitmap.createScaledBitmap(inputImage, reqsWidth, reqHeight, false);
    }

}
