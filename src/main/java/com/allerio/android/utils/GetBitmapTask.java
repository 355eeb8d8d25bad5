/*
 * Downloads a bitmap from the first URL argument off the UI thread, yielding null when offline or
 * when the URL is null or empty; callers subclass it and handle the result in onPostExecute.
 */
package com.allerio.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.allerio.android.net.Network;

/**
 * AsyncTask to download the image in the background
 */
public class GetBitmapTask extends AsyncTask<String, Integer, Bitmap> {
	private Context context;

	public GetBitmapTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];

		Bitmap imageBitmap = null;
		if (Network.isConnected(context)) {
			if (url != null && url.length() > 0) {
				// Each call builds its own loader from the application context rather than the
				// passed context.
				ImageLoader loader = new ImageLoader(context.getApplicationContext());

				imageBitmap = loader.getImageBitmap(url);
			}
		}

		return imageBitmap;
	}
};
