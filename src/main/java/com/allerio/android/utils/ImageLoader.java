package com.allerio.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by URL. Decoded bitmaps are kept in memory, shared by every loader; the downloaded
 * files are also kept in the app's cache folder unless the loader is made without a file cache.
 * displayImage works on one background thread per loader, which stopThread() ends.
 */
public class ImageLoader {

	private static final int TIMEOUT = 20 * 1000;

	/**
	 * The budget is an eighth of the heap, in bytes, capped to fit LruCache's int. For example, a
	 * 256 MB heap gives 32 MB. sizeOf counts bytes, so eviction goes by bitmap size.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private final File cacheDir;
	/**
	 * setImageBitmap must run on the main thread, so results are posted here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService worker = null;
	private boolean stopped = false;

	public ImageLoader(Context context) {
		this(context, true);
	}

	/**
	 * @param fileCache false keeps the images in memory only
	 */
	public ImageLoader(Context context, boolean fileCache) {
		cacheDir = fileCache ? new File(context.getCacheDir(), "images") : null;
	}

	/**
	 * Shows the image of the URL in the view, at once when it is in memory, else once it has been
	 * loaded in the background. The caller tags the view with the URL first; a loaded image is
	 * set only while the view's tag still names that URL, since a recycled view may by then want
	 * another image.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		if (url == null) {
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Locked together with stopThread, so no task is handed to a worker that has been shut
		// down.
		synchronized (this) {
			if (stopped) {
				return;
			}
			if (worker == null) {
				worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "ImageLoader");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
			worker.execute(new Runnable() {
				public void run() {
					// Views that already want another URL are skipped before the load. The tag is
					// checked again on the main thread, since it can change while loading.
					if (!url.equals(imageView.getTag())) {
						return;
					}
					final Bitmap loaded = getImageBitmap(url);
					if (loaded != null) {
						handler.post(new Runnable() {
							public void run() {
								if (url.equals(imageView.getTag())) {
									imageView.setImageBitmap(loaded);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Loads the image of the URL on the calling thread, from memory, the cache folder or the
	 * network. Returns null when it cannot be had or decoded.
	 */
	public Bitmap getImageBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			// The file name is the MD5 of the URL in hex: always 32 characters, whatever the URL
			// holds.
			File file = (cacheDir != null) ? new File(cacheDir, fileName(url)) : null;
			byte[] data;
			// A cached file is used as long as it exists; it never expires.
			if (file != null && file.exists()) {
				data = readAll(new FileInputStream(file));
			} else {
				data = download(url);
				// Any status but 200 gives null, and nothing is written.
				if (data == null) {
					return null;
				}
				if (file != null) {
					cacheDir.mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				}
			}
			// decodeByteArray gives null for bytes that are not an image. Such a result is not
			// kept in memory, but its file stays.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.w("AlleRio", "^ ImageLoader: " + url + ": " + e);
			return null;
		}
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Ends the background thread; later displayImage calls load nothing. Safe to call again.
	 */
	public synchronized void stopThread() {
		stopped = true;
		if (worker != null) {
			// This interrupts the running load and drops queued ones. Since stopped stays true,
			// the loader cannot be started again.
			worker.shutdownNow();
		}
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			return null;
		}
		return readAll(connection.getInputStream());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String fileName(String url) {
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints the byte as two hex digits, negative bytes included: -1 gives "ff".
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
