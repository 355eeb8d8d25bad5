package com.allerio.android.social;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.allerio.android.net.Network;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves RSS 2.0 feeds: the items of rss/channel, each with its title, link, pubDate and
 * content, the HTML of content:encoded or else of description.
 */
class RSS {
	static final String LOG_TAG = "AlleRio.RSS";

	private static final String TAG_RSS = "rss";
	private static final String TAG_CHANNEL = "channel";
	private static final String TAG_ITEM = "item";
	private static final String TAG_TITLE = "title";
	private static final String TAG_LINK = "link";
	private static final String TAG_PUB_DATE = "pubDate";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_ENCODED = "encoded";
	/**
	 * Matched against getNamespace, which is reported only when namespace processing is on.
	 */
	private static final String NAMESPACE_CONTENT = "http://purl.org/rss/1.0/modules/content/";

	private static final RSS sInstance = new RSS();

	static RSS get() {
		return sInstance;
	}

	private RSS() {

	}

	/**
	 * Fetches and parses the feed, from the response cache when forced or offline. Returns null
	 * when the feed cannot be had or is not RSS.
	 */
	RSSChannel getFeed(String url, Context context, boolean forceCache) {
		// Offline, the cached response is the only source.
		boolean useCache = forceCache || !Network.isConnected(context);
		try {
			BetterHttpResponse res = BetterHttp.get(url, useCache).send();
			if (res.getStatusCode() != 200) {
				Log.e(LOG_TAG, "HTTP " + res.getStatusCode() + " for feed " + url);
				return null;
			}
			XmlPullParser parser = Xml.newPullParser();
			// Without this, content:encoded would come through as a prefixed name with an empty
			// namespace and never match.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(res.getResponseBody(), null);
			return parseFeed(parser);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not get feed " + url + ": " + e);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "Could not parse feed " + url + ": " + e);
		}
		return null;
	}

	private RSSChannel parseFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		// nextTag throws if the first event after whitespace is not a tag.
		parser.nextTag();
		if (!TAG_RSS.equals(parser.getName())) {
			Log.e(LOG_TAG, "Not an RSS feed: " + parser.getName());
			return null;
		}
		RSSChannel channel = new RSSChannel();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			// Depth 3 is rss/channel/item; items at any other depth are ignored.
			if (event == XmlPullParser.START_TAG && parser.getDepth() == 3
					&& TAG_ITEM.equals(parser.getName())) {
				channel.items.add(parseItem(parser));
			}
		}
		return channel;
	}

	/**
	 * Reads one item, leaving the parser on its end tag.
	 */
	private RSSItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		RSSItem item = new RSSItem();
		String description = null;
		int depth = parser.getDepth();
		int event;
		// The item's end tag is the END_TAG back at the item's own depth; deeper end tags are
		// skipped.
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			// Only direct children of the item are read.
			if (event != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
				continue;
			}
			String name = parser.getName();
			String namespace = parser.getNamespace();
			if (NAMESPACE_CONTENT.equals(namespace) && TAG_ENCODED.equals(name)) {
				// content:encoded is used whichever order it and description appear in.
				item.mContent = parser.nextText();
			} else if (!"".equals(namespace)) {
				continue;
			} else if (TAG_TITLE.equals(name)) {
				item.mTitle = parser.nextText();
			} else if (TAG_LINK.equals(name)) {
				item.mLink = parser.nextText();
			} else if (TAG_PUB_DATE.equals(name)) {
				item.mPubDate = parser.nextText();
			} else if (TAG_DESCRIPTION.equals(name)) {
				description = parser.nextText();
			}
		}
		// description is the content only when the item has no content:encoded.
		if (item.mContent == null) {
			item.mContent = description;
		}
		return item;
	}

	/**
	 * The items of a feed, in feed order.
	 */
	public static class RSSChannel {
		private ArrayList<RSSItem> items = new ArrayList<RSSItem>();

		public int getCount() {
			return items.size();
		}

		public RSSItem get(int position) {
			return items.get(position);
		}
	}

	/**
	 * One item of a feed; any of its fields may be null when the feed leaves it out.
	 */
	public static class RSSItem implements Parcelable {
		private String mTitle;
		private String mLink;
		private String mPubDate;
		private String mContent;

		private RSSItem() {

		}

		/**
		 * Fields must be read in exactly the order writeToParcel writes them.
		 */
		private RSSItem(Parcel in) {
			mTitle = in.readString();
			mLink = in.readString();
			mPubDate = in.readString();
			mContent = in.readString();
		}

		public String getTitle() {
			return mTitle;
		}

		public String getLink() {
			return mLink;
		}

		public String getPubDate() {
			return mPubDate;
		}

		/**
		 * The item's HTML.
		 */
		public String getContent() {
			return mContent;
		}

		@Override
		public int describeContents() {
			// The item holds only strings, no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Keep this order in step with the Parcel constructor.
			dest.writeString(mTitle);
			dest.writeString(mLink);
			dest.writeString(mPubDate);
			dest.writeString(mContent);
		}

		/**
		 * Parcelable requires this static CREATOR to rebuild items from a Parcel.
		 */
		public static final Parcelable.Creator<RSSItem> CREATOR = new Parcelable.Creator<RSSItem>() {

			@Override
			public RSSItem createFromParcel(Parcel in) {
				return new RSSItem(in);
			}

			@Override
			public RSSItem[] newArray(int size) {
				return new RSSItem[size];
			}
		};
	}
}
