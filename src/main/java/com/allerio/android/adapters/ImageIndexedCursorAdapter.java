/*
 * Extends the A-to-Z indexed cursor adapter to fill the photo view with a remote image loaded
 * through an ImageLoader. A caller-chosen placeholder is shown first, and a switch can turn image
 * loading off.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

public class ImageIndexedCursorAdapter extends AtoZIndexedCursorAdapter {

    public ImageLoader imageLoader;
    /**
     * When false, rows show only the placeholder and no image is loaded.
     */
    private boolean showImage;
    /**
     * Drawable resource id shown in the photo view before, or instead of, the remote image.
     */
    private int imgPlaceholder;

    public ImageIndexedCursorAdapter(Context context, int resource,
            Cursor data, String[] from, int[] to, String alphaIndexColumn,
            boolean showImage, int imgPlaceholder) {
        super(context, resource, data, from, to, alphaIndexColumn);
        imageLoader = new ImageLoader(context.getApplicationContext());
        this.showImage = showImage;
        this.imgPlaceholder = imgPlaceholder;
    }

    @Override
    protected void finalize() throws Throwable {
        imageLoader.stopThread();
        super.finalize();
    }

    /**
     * Replaces the parent's ExhibitorUtils image hook, so for image views only the photo view is
     * bound and other ImageViews get nothing.
     */
    @Override
    public void setViewImage(ImageView v, String value) {
        if (v.getId() == R.id.photo) {
            v.setImageResource(imgPlaceholder);
            // Loads only for a non-empty value with images enabled; otherwise the placeholder
            // stays.
            if (value != null && !value.equals("") && showImage) {
                v.setTag(value);
                imageLoader.displayImage(value, v);
            }
        }
    }

}
