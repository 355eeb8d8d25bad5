/*
 * Replacement for CommonsWare's cwac-endless EndlessAdapter, which no registry serves. Written from
 * this app's one subclass (adapters/EndlessVisitorAdapter): only the members it uses.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows the rows of a wrapped adapter followed by a pending row while more data may come. When
 * the list asks for the pending row, cacheInBackground() runs off the UI thread to fetch the next
 * part; appendCachedData() then adds it to the wrapped adapter on the UI thread. Once
 * cacheInBackground() returns false the pending row goes away and nothing more is fetched.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private boolean keepOnAppending = true;
	private boolean fetching = false;

	public EndlessAdapter(ListAdapter wrapped) {
		super();
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * The row shown at the end of the list while the next part is being fetched.
	 */
	protected abstract View getPendingView(ViewGroup parent);

	/**
	 * Fetches the next part; runs on a background thread. Returns false when there is nothing
	 * (more) to add, which ends the list.
	 */
	protected abstract boolean cacheInBackground();

	/**
	 * Adds what cacheInBackground() fetched to the wrapped adapter; runs on the UI thread.
	 */
	protected abstract void appendCachedData();

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	private boolean isPendingRow(int position) {
		return keepOnAppending && position == wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	/**
	 * The pending row is never recycled into a data row.
	 */
	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingRow(position)) {
			if (!fetching) {
				fetching = true;
				new AppendTask().execute();
			}
			return getPendingView(parent);
		}
		return wrapped.getView(position, convertView, parent);
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean more) {
			fetching = false;
			keepOnAppending = more;
			if (more) {
				appendCachedData();
			}
			notifyDataSetChanged();
		}
	}
}
