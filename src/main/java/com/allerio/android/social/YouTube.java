/*
 * Fetches a user's uploaded-videos Atom feed over HTTP and turns it into a VideoList of VideoEntry
 * objects. getVideos builds the request, executeRequestBetter sends it and passes a 200 body to a
 * ResponseHandler, parseFeedResponse checks that the root element is feed, and the ResponseParser
 * then runs parseVideos, which hands each entry element to parseVideo. The two private callback
 * interfaces only chain these steps, and all parsed data lands in the VideoList created inside
 * getVideos. The shared instance has no fields, and VideoEntry is Parcelable so a single video can
 * be passed to another activity.
 */
package com.allerio.android.social;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.allerio.android.net.Network;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves YouTube data.
 */
class YouTube {	
	static final String LOG_TAG = "AlleRio.YouTube"; 
	private static final int MAX_RESULTS = 50;	
	
	private static final String RESPONSE_TAG_FEED					= "feed";
	private static final String RESPONSE_TAG_START					= "startIndex";
	private static final String RESPONSE_TAG_TOTAL					= "totalResults";
	private static final String RESPONSE_TAG_ITEMS					= "itemsPerPage";
	
	private static final String RESPONSE_TAG_VIDEO_ENTRY	= "entry";
	
	private static final String RESPONSE_TAG_CONTENT			= "content";
	private static final String RESPONSE_TAG_TITLE				= "title";		
	private static final String RESPONSE_TAG_PUBLISHED		= "published";
	private static final String RESPONSE_TAG_CATEGORY			= "category";	
	private static final String RESPONSE_TAG_LINK					= "link";	
	private static final String RESPONSE_TAG_DURATION			= "duration";
	private static final String RESPONSE_TAG_THUMBNAIL		= "thumbnail";
	private static final String RESPONSE_TAG_STATISTICS	= "statistics";
	private static final String RESPONSE_TAG_RATING				= "rating";	
	
	private static final String RESPONSE_ATTR_TERM				= "term";
	private static final String RESPONSE_ATTR_HREF				= "href";
	private static final String RESPONSE_ATTR_REL					= "rel";
	private static final String RESPONSE_ATTR_SECONDS			= "seconds";
	private static final String RESPONSE_ATTR_WIDTH				= "width";
	private static final String RESPONSE_ATTR_URL					= "url";
	private static final String RESPONSE_ATTR_AVERAGE			= "average";	
	private static final String RESPONSE_ATTR_VIEWCOUNT		= "viewCount";	
	private static final String RESPONSE_ATTR_FAVCOUNT		= "favoriteCount";	
	
	/**
	 * Created when the class loads; since YouTube has no instance fields, concurrent getVideos
	 * calls share nothing but this object.
	 */
	private static final YouTube sInstance = new YouTube();
	
	static YouTube get() {
		return sInstance;
	}
	
	private YouTube() {
		
	}
	
	/**
	 * get the uploaded videos of a user, optionally filtered by category
	 */
	VideoList getVideos(String user, String tags, int perPage, int page, Context context, boolean forceCache) {
		// useCache is true when the caller forces it or the device is offline, and is handed to
		// BetterHttp.get.
		boolean useCache = true;
		
		if (forceCache || !Network.isConnected(context)) {
			useCache = true;
		} else {
			useCache = false;
		}
		
		// Always asks for MAX_RESULTS (50) entries ordered by publish date; a non-null tags value
		// is appended unchanged as the category parameter.
		String url = "http://gdata.youtube.com/feeds/api/users/"+user+"/uploads?max-results="+MAX_RESULTS+"&orderby=published";
		if (tags != null) {
			url = url+"&category="+tags;
		}
		Log.i("AlleRio", "url="+url);
		
		BetterHttpRequest get = BetterHttp.get(url, useCache);
			
		final VideoList videos = new VideoList();
		
		// Only IOException is caught; unchecked exceptions from parsing, such as
		// NumberFormatException on a bad attribute or the InflateException for a body with no
		// start tag, leave this method.
		try {
			executeRequestBetter(get, new ResponseHandler() {
				
				@Override
				public void handleResponse(InputStream in) throws IOException {
					parseFeedResponse(in, new ResponseParser() {						
						@Override
						public void parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
							parseVideos(parser, videos);							
						}
					});
				}
			});
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not find videos for user: " + user);
		}
				
		// Without a feed read (no answer, another status, another root) callers get null
		return videos.mVideos != null ? videos : null;
	}
	
	/**
	 * parse out all the videos from the list
	 */
	private void parseVideos(XmlPullParser parser, VideoList videos)
			throws XmlPullParserException, IOException {
		
	  // tagDepth is the depth of the feed start tag, and the loop stops at the END_TAG of that
	  // same depth or at end of document. For example feed is depth 1 and entry depth 2, so
	  // closing entry tags do not end the loop.
	  int tagDepth = parser.getDepth();
	  // Set before reading any event, so a feed with no entries still gives a non-null, empty
	  // list, and getVideos returns it instead of null.
	  videos.mVideos = new ArrayList<VideoEntry>();
		
		int event = -1;    
    while (((event = parser.next()) != XmlPullParser.END_TAG || 
            parser.getDepth() > tagDepth) && event != XmlPullParser.END_DOCUMENT) {
    	
    	if (event != XmlPullParser.START_TAG) {
        continue;
	    }
	    
	    String currentTagName = parser.getName();	    	      
      if (RESPONSE_TAG_TOTAL.equals(currentTagName)) {
      	// Reads the element's first child event; if it is text the number is parsed, otherwise the
      	// element was empty and the count keeps its default of 0. Only elements outside entries
      	// reach these branches, since parseVideo consumes each entry through its closing tag.
      	if (parser.next() == XmlPullParser.TEXT) {
      		videos.mTotal = Integer.parseInt(parser.getText());
        }
      }else if (RESPONSE_TAG_START.equals(currentTagName)) {
      	if (parser.next() == XmlPullParser.TEXT) {
      		videos.mStart = Integer.parseInt(parser.getText());
        }
      }else if (RESPONSE_TAG_ITEMS.equals(currentTagName)) {
      	if (parser.next() == XmlPullParser.TEXT) {
      		videos.mItems = Integer.parseInt(parser.getText());
        }
      }else if (RESPONSE_TAG_VIDEO_ENTRY.equals(currentTagName)) {
      	// parseVideo returns with the parser on the entry's END_TAG, so this loop continues after
      	// the entry.
      	VideoEntry video = parseVideo(parser);
      	videos.add(video);
      }	   
	    
	  }	
		
	}
	
	/**
	 * parse out an individual video
	 */
	private VideoEntry parseVideo(XmlPullParser parser)  throws XmlPullParserException, IOException {
		
	  // Same depth rule as parseVideos: the loop ends at this entry's own closing tag. Names are
	  // matched at any depth inside the entry, so a nested element with one of these names also
	  // sets its field.
	  int tagDepth = parser.getDepth();	
	  
	  VideoEntry video = new VideoEntry();
	  video.mTags = new ArrayList<String>();
  	    
    int event = -1;    
    while (((event = parser.next()) != XmlPullParser.END_TAG || 
            parser.getDepth() > tagDepth) && event != XmlPullParser.END_DOCUMENT) {
	    
	    if (event != XmlPullParser.START_TAG) {
	      continue;
	    }	      
	    	    
	    String currentTagName = parser.getName();	    
	    if (RESPONSE_TAG_CONTENT.equals(currentTagName)) {
	      if (parser.next() == XmlPullParser.TEXT) {
	      	video.mDescription = parser.getText();		        
	      }	      
	    }else if (RESPONSE_TAG_TITLE.equals(currentTagName)) {
	      if (parser.next() == XmlPullParser.TEXT) {
	      	video.mTitle = parser.getText();		        
	      }	
	    }else if (RESPONSE_TAG_PUBLISHED.equals(currentTagName)) {
	      if (parser.next() == XmlPullParser.TEXT) {
	      	video.mDate = parser.getText();	        
	      }
	    }else if (RESPONSE_TAG_CATEGORY.equals(currentTagName)) {
	      // term is null when the attribute is absent, and that null is still added to the list.
	      String tag = parser.getAttributeValue(null, RESPONSE_ATTR_TERM);	      
	      video.mTags.add(tag);
	    }else if (RESPONSE_TAG_LINK.equals(currentTagName)) {
	      String rel = parser.getAttributeValue(null, RESPONSE_ATTR_REL);
	      
	      // Only the alternate link is kept; YouTubeDetailsActivity opens and shares it.
	      if (rel != null && rel.equals("alternate")) {
	      	video.mUrl = parser.getAttributeValue(null, RESPONSE_ATTR_HREF);
	      }
	    }else if (RESPONSE_TAG_DURATION.equals(currentTagName)) {
	      // A missing or non-numeric seconds attribute makes parseInt throw NumberFormatException,
	      // ending the whole parse.
	      video.mDurationSeconds = Integer.parseInt(parser.getAttributeValue(null, RESPONSE_ATTR_SECONDS));
	    }else if (RESPONSE_TAG_THUMBNAIL.equals(currentTagName)) {
	      // Any thumbnail wider than 120 sets the large URL, so the last such one wins; a width of
	      // exactly "120" fills the small slot only if its URL contains "2.jpg". With widths 120,
	      // 120, 480 the large URL comes from the 480.
	      String width = parser.getAttributeValue(null, RESPONSE_ATTR_WIDTH);	 
	      if (width != null && Integer.parseInt(width) > 120) {
	      	video.mThumbnailLarge = parser.getAttributeValue(null, RESPONSE_ATTR_URL);
	      }
	      
	      if (width != null && width.equals("120")) {
	      	String url =  parser.getAttributeValue(null, RESPONSE_ATTR_URL);
	      	if (url.contains("2.jpg")) {
	      		video.mThumbnailSmall =  parser.getAttributeValue(null, RESPONSE_ATTR_URL);	      		
	      	}
	      }
	    }else if (RESPONSE_TAG_STATISTICS.equals(currentTagName)) {
	      // Both counts are required: a missing viewCount or favoriteCount makes parseInt throw
	      // NumberFormatException.
	      String views = parser.getAttributeValue(null, RESPONSE_ATTR_VIEWCOUNT);	      
	      video.mPlays = Integer.parseInt(views);	      
	      
	      String favs = parser.getAttributeValue(null, RESPONSE_ATTR_FAVCOUNT);
	      video.mFavs = Integer.parseInt(favs);
	    }else if (RESPONSE_TAG_RATING.equals(currentTagName)) {
	      String rating = parser.getAttributeValue(null, RESPONSE_ATTR_AVERAGE);	      
	      // A missing average attribute makes parseFloat throw NullPointerException.
	      video.mRating = Float.parseFloat(rating);	      
	    }
	    
	  }    
      

    return video;
	}	
	
	private void parseFeedResponse(InputStream in, ResponseParser responseParser)
			throws IOException {

		// Skips prolog events up to the root start tag; a body with no element throws the
		// unchecked InflateException, while a different root throws IOException, so getVideos logs
		// it and returns null.
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new InputStreamReader(in));
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}

			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription()
						+ ": No start tag found!");
			}

			final String firstTagName = parser.getName();
			if (!RESPONSE_TAG_FEED.equals(firstTagName)) {
				throw new IOException("Wrong start tag: " + firstTagName);
			}
			responseParser.parseResponse(parser);

		} catch (XmlPullParserException e) {
			// Parser errors are rewrapped as IOException with the original as cause, so callers
			// handle one checked type.
			IOException ioe = new IOException("Could not parser the response");
			ioe.initCause(e);
			throw ioe;
		}

	}

	private void executeRequestBetter(BetterHttpRequest get,
			ResponseHandler handler) throws IOException {
		BetterHttpResponse res;
			res = get.send();
			// Any status other than 200 is not read, and the caller gets null.
			if (res.getStatusCode() == 200) {
				InputStream in = res.getResponseBody();
				handler.handleResponse(in);
			}
	}

	private interface ResponseParser {
		public void parseResponse(XmlPullParser parser)
				throws XmlPullParserException, IOException;
	}

	private interface ResponseHandler {
		public void handleResponse(InputStream in) throws IOException;
	}
	
	
	
	/**
	 * Video list wrapper
	 */
	static class VideoList {
		/**
		 * mTotal, mItems and mStart hold totalResults, itemsPerPage and startIndex; each stays 0
		 * if its element is missing or empty.
		 */
		private int mTotal;
		private int mItems;
		private int mStart;
		/**
		 * Null until parseVideos runs. get and getCount assume it is set, which holds for any list
		 * getVideos returns, while hasVideos also handles null.
		 */
		private ArrayList<VideoEntry> mVideos;
		
		private void add(VideoEntry vid) {
			mVideos.add(vid);
		}
		
		public VideoEntry get(int index) {
			return mVideos.get(index);
		}
	
		public int getCount() {
			return mVideos.size();
		}
		
		public boolean hasVideos() {
			return !(mVideos == null || mVideos.isEmpty());
		}
		
		public int getStart() {
			return mStart;
		}
		
		public int getTotal() {
			return mTotal;
		}
		
		public int getItems() {
			return mItems;
		}
	}
	
		
	/**
	 * Video Object
	 */	
	static class VideoEntry implements Parcelable {
		private String mDescription;
		private String mTitle;
		private String mDate;		
		private int mPlays;
		private int mFavs;
		private String mUrl;
		private float mRating; 
		private String mThumbnailSmall;
		private String mThumbnailLarge;
		private int mDurationSeconds;
		private ArrayList<String> mTags;
		
		private VideoEntry() {
			
		}
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
		 * shifts every later field. Plays, rating and favourites travel as strings, e.g. a rating
		 * of 4.5f is written as "4.5" and parsed back to 4.5.
		 */
		private VideoEntry(Parcel in) {
			mPlays = Integer.parseInt(in.readString());
			mRating = Float.parseFloat(in.readString());
			mFavs = Integer.parseInt(in.readString());
			mDate = in.readString();
			mTitle = in.readString();
			mDescription = in.readString();
			mUrl = in.readString();
			mThumbnailSmall = in.readString();
			mThumbnailLarge = in.readString();
			mDurationSeconds = in.readInt();
			mTags = new ArrayList<String>();
			in.readStringList(mTags);
		}
		
		public ArrayList<String> getTags() {
			return mTags;
		}
		
		/**
		 * Returns false rather than throwing when mTags was never set.
		 */
		public boolean hasTag(String tag) {
			return mTags != null && mTags.contains(tag);
		}
		
		public int getPlays() {
			return mPlays;
		}

		public void setPlays(int mPlays) {
			this.mPlays = mPlays;
		}
		
		public float getRating() {
			return mRating;
		}

		public void setRating(float mRating) {
			this.mRating = mRating;
		}

		public String getDate() {
			return mDate;
		}

		public void setDate(String mDate) {
			this.mDate = mDate;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String mTitle) {
			this.mTitle = mTitle;
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String mDescription) {
			this.mDescription = mDescription;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String mUrl) {
			this.mUrl = mUrl;
		}

		public String getThumbnailSmall() {
			return mThumbnailSmall;
		}

		public void setThumbnailSmall(String mThumbnailSmall) {
			this.mThumbnailSmall = mThumbnailSmall;
		}

		public String getThumbnailLarge() {
			return mThumbnailLarge;
		}

		public void setThumbnailLarge(String mThumbnailLarge) {
			this.mThumbnailLarge = mThumbnailLarge;
		}
		
		public int getFavs() {
			return mFavs;
		}

		public void setFavs(int mFavs) {
			this.mFavs = mFavs;
		}

		public int getDurationSeconds() {
			return mDurationSeconds;
		}

		public void setDurationSeconds(int mDurationSeconds) {
			this.mDurationSeconds = mDurationSeconds;
		}		

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mPlays + "");
			dest.writeString(mRating + "");
			dest.writeString(mFavs + "");
			dest.writeString(mDate);
			dest.writeString(mTitle);
			dest.writeString(mDescription);
			dest.writeString(mUrl);
			dest.writeString(mThumbnailSmall);
			dest.writeString(mThumbnailLarge);
			dest.writeInt(mDurationSeconds);
			dest.writeStringList(mTags);
		}
		
		/**
		 * Bundle.getParcelable in YouTubeDetailsActivity uses this to rebuild an entry through the
		 * private Parcel constructor.
		 */
		public static final Parcelable.Creator<VideoEntry> CREATOR = new Creator<YouTube.VideoEntry>() {

			@Override
			public VideoEntry createFromParcel(Parcel in) {				
				return new VideoEntry(in);
			}

			@Override
			public VideoEntry[] newArray(int size) {				
				return new VideoEntry[size];
			}
		};
			
	}
}
