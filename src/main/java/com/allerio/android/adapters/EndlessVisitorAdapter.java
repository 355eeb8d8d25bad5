/*
 * Adds paging to a list of visitors that match the given keywords, loading more as the list
 * reaches its end. cacheInBackground fetches the page at nextOffset into data and takes the next
 * offset from the response. appendCachedData then appends that page to the wrapped adapter, which
 * it casts to VisitorArrayAdapter. cacheInBackground returns false when the offset is negative or
 * the request fails, and in both cases data is null so nothing is appended.
 */
package com.allerio.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.allerio.android.R;
import com.allerio.android.net.EgNetworkResult;
import com.allerio.android.net.Network;

import org.json.JSONArray;

public class EndlessVisitorAdapter extends EndlessAdapter {
		
        /**
         * The page held between cacheInBackground and appendCachedData; null means there is
         * nothing to append.
         */
        private JSONArray data;
        
	    private Context context;
	    /**
	     * Offset of the next page to request; a negative value marks the end of the results.
	     */
	    private int nextOffset;
	    private String keywords;
	    private LayoutInflater inflater;

	    public EndlessVisitorAdapter(Context context, ListAdapter wrapped,
	            int initialOffset, String keywords) {
	        super(wrapped);
	        this.nextOffset = initialOffset;
	        this.context = context;
	        this.keywords = keywords;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    protected View getPendingView(ViewGroup parent) {
	        // Row shown at the end of the list while a page is loading.
	        return inflater.inflate(R.layout.list_item_endless, null);
	    }

	    @Override
	    protected void appendCachedData() {
            // The wrapped adapter must be a VisitorArrayAdapter, or this cast throws
            // ClassCastException.
            VisitorArrayAdapter adapter = (VisitorArrayAdapter)getWrappedAdapter();
            if (data != null) {
                adapter.append(data);
            }
	    }

	    @Override
	    protected boolean cacheInBackground() {
	    	boolean hasData = false;
	         if (nextOffset < 0) {
	             Log.d("AlleRio", "reached end!");
	             data = null;
	         } else {
                 Network net = new Network(context);
                 EgNetworkResult result = net.getVisitors(keywords, nextOffset);
                 if (result.isSuccesfull()) {
                     data = result.getJsonArray();
                     // The next offset comes from the server's response; once it is negative, the
                     // next call stops without a request.
                     nextOffset = result.getNextRangeStart();
                     Log.d("AlleRio", "next offset="+nextOffset);
                     hasData = true;
                 } else {
                     data = null;
                 }
	         }
	         return (hasData);
	    }
}
