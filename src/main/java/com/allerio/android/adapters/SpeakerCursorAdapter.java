/*
 * Extends the A-to-Z indexed cursor adapter to fill the photo view with a speaker's remote image
 * loaded through an ImageLoader. The profile placeholder is shown first, and a switch can turn
 * photo loading off.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

public class SpeakerCursorAdapter extends AtoZIndexedCursorAdapter {

    /**
     * Created with the application context; finalize stops its thread when the adapter is garbage
     * collected.
     */
    public ImageLoader imageLoader;
    private boolean showPhoto;

    public SpeakerCursorAdapter(Context context, int resource, Cursor data,
            String[] from, int[] to, String alphaIndexColumn, boolean showPhoto) {
        super(context, resource, data, from, to, alphaIndexColumn);
        imageLoader = new ImageLoader(context.getApplicationContext());
        this.showPhoto = showPhoto;
    }

    @Override
    protected void finalize() throws Throwable {
        imageLoader.stopThread();
        super.finalize();
    }

    /**
     * Replaces the parent's ExhibitorUtils hook, so ImageViews other than the photo view are left
     * unbound.
     */
    @Override
    public void setViewImage(ImageView v, String value) {
        if (v.getId() == R.id.photo) {
            v.setImageResource(R.drawable.profile_placeholder);
            // Loads only for a non-empty value with photos enabled; otherwise the profile
            // placeholder stays.
            if (value != null && !value.equals("") && showPhoto) {
                v.setTag(value);
                imageLoader.displayImage(value, v);
            }
        }
    }

}
