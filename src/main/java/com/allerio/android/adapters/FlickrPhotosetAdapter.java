/*
 * A SimpleAdapter over a list of maps that loads remote images into the photo views of its rows
 * through an ImageLoader, showing a placeholder first.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

import java.util.List;
import java.util.Map;

public class FlickrPhotosetAdapter extends SimpleAdapter {
    /**
     * Created with the application context; its thread is stopped in finalize, which runs only
     * when the adapter is garbage collected.
     */
    public ImageLoader imageLoader;

    public FlickrPhotosetAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    protected void finalize() throws Throwable {
        imageLoader.stopThread();
        super.finalize();
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Only the photo view is bound. Any other ImageView gets nothing, because the superclass
        // is never called.
        if (v.getId() == R.id.photo) {
            // The placeholder goes in first, so a recycled row does not keep its old image while
            // loading or when the value is empty.
            v.setImageResource(R.drawable.image_placeholder);
            if (value != null && !value.equals("")) {
                v.setTag(value);
                imageLoader.displayImage(value, v);
            }
        }
    }
}
