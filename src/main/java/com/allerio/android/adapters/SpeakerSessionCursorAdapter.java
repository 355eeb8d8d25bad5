/*
 * A plain cursor adapter for speaker rows in a session list. It fills the photo view with a remote
 * image through an ImageLoader, shows the profile placeholder first, and can have photo loading
 * turned off.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

public class SpeakerSessionCursorAdapter extends SimpleCursorAdapter {
    /**
     * Created with the application context; finalize stops its thread when the adapter is garbage
     * collected.
     */
    public ImageLoader imageLoader;
    private boolean showPhoto;

    public SpeakerSessionCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, boolean showPhoto) {
        super(context, layout, c, from, to);
        imageLoader = new ImageLoader(context.getApplicationContext());
        this.showPhoto = showPhoto;
    }

    @Override
    protected void finalize() throws Throwable {
        imageLoader.stopThread();
        super.finalize();
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Only the photo view is bound. Other ImageViews get nothing, because the superclass is
        // never called.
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
