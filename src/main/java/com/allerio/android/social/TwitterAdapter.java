/*
 * Binds a list of Tweet objects to twitter_row views. getView reuses recycled rows and keeps a
 * TimelineEntryWrapper in each row's tag. The wrapper caches the row's child views and fills in
 * the date, the status text after a bold user name, and the avatar. It also points the reply and
 * retweet buttons at two listeners shared by all rows. Avatars are fetched by an ImageLoader that
 * the adapter owns and stops when it is finalized.
 */
package com.allerio.android.social;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.R;
import com.allerio.android.utils.ImageLoader;

import java.util.List;

public class TwitterAdapter extends ArrayAdapter<Tweet> {
	
	/**
	 * Built on the application context rather than on the activity passed in.
	 */
	public ImageLoader imageLoader;
	 
	public TwitterAdapter(Activity c, List<Tweet> objects) {
		super(c, R.layout.twitter_row, objects);
		imageLoader = new ImageLoader(c.getApplicationContext());
	}
	
	@Override
	protected void finalize () throws Throwable {
		imageLoader.stopThread();
		super.finalize();
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TimelineEntryWrapper wrapper = null;	
	
		// A new row and its wrapper are created only when there is nothing to recycle; a recycled
		// row already carries its wrapper in the tag.
		if(row == null)	{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.twitter_row, null);
			wrapper = new TimelineEntryWrapper(row);
			row.setTag(wrapper);
		}	else	{
			wrapper = (TimelineEntryWrapper)row.getTag();
		}
		wrapper.populateFrom(getItem(position));
		// Runs on every bind because a recycled row's buttons still carry the position of the
		// tweet they showed before.
		wrapper.setButtonListeners(position);
		return row;
	}	
	
	/**
	 * Button actions
	 */
	
	
	private View.OnClickListener retweetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	TwitterListActivity context = (TwitterListActivity) v.getContext();
        	
        }
    };
    
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	TwitterListActivity context = (TwitterListActivity) v.getContext();
        	
        }
    };
    

	
	/**
	 * Holds one row's child views, each looked up on first use and then cached so that later binds
	 * skip findViewById.
	 */
	class TimelineEntryWrapper {
		private TextView createdAt = null;
		private TextView status = null;		
		private ImageView avatar = null;
		private Button reply = null;
		private Button retweet = null;
		private View row = null;
		TimelineEntryWrapper(View row) {
			this.row=row;
		}
		
		void populateFrom(Tweet s) { 

			getCreatedAt().setText(s.getCreatedAt());
			// The text is parsed as HTML, so markup in the name or the status is rendered rather
			// than shown literally.
			getStatus().setText(Html.fromHtml("<b>"+s.getUserName()+"</b> " + s.getStatus()));

			// A tweet that is already retweeted gets a disabled retweet button.
			getRetweetButton().setEnabled(!s.isRetweeted());
			// reset it or else we can get the last tweet's image set before
			// a new one is downloaded and applied to the list
			getAvatar().setImageResource(R.drawable.image_placeholder);
			if (s.getProfileImageUrl() != null) {
				try {
					// The view is tagged with the URL it should show before the loader is asked
					// for it; any error here is caught and the placeholder stays.
					getAvatar().setTag(s.getProfileImageUrl().toString());
					imageLoader.displayImage(s.getProfileImageUrl().toString(), getAvatar());
				} catch (Throwable t) {
				}
			}
	
		}	
		
		void setButtonListeners(int position) {
			
			getRetweetButton().setTag(position);
	        getRetweetButton().setOnClickListener(retweetClickListener);
	        
	        getReplyButton().setTag(position);
	        getReplyButton().setOnClickListener(replyClickListener);
			
		}
		
		TextView getCreatedAt() {
			if (createdAt == null) {
				createdAt = (TextView)row.findViewById(R.id.created_at);
			}
			return(createdAt);
		}
		
		TextView getStatus() {
			if (status == null) {
				status = (TextView)row.findViewById(R.id.status);
			}
			return(status);
		}
		
		
		
		ImageView getAvatar() {
			if (avatar == null) {
				avatar = (ImageView)row.findViewById(R.id.avatar);
			}
			return(avatar);
		}
		
		Button getReplyButton() {
			if (reply == null) {
				reply = (Button) row.findViewById (R.id.btn_reply);
			}
			return(reply);
		}	
		
		Button getRetweetButton() {
			if (retweet == null) {
				retweet = (Button) row.findViewById (R.id.btn_retweet);
			}
			return(retweet);
		}
	}

}
