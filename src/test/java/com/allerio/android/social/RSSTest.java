/*
 * Each test serves a body with a chosen HTTP status from the local event server at a new path and
 * reads it through RSS.get().getFeed. Item fields are checked for a well-formed RSS 2.0 feed. A
 * 404, truncated XML and an Atom document each give null. The last test opens RSSFeedListActivity
 * on a URL that answers 500 and checks that the screen shows "No data" and a toast.
 */
package com.allerio.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.allerio.android.AppHost;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.EventServer;

/** RSS item parsing, and what a feed that can't be had or read gives. */
@RunWith(RobolectricTestRunner.class)
public class RSSTest {

    /**
     * Numbers each served feed, so no two calls to serve in a run register the same path.
     */
    private static int feeds;

    @Test
    public void itemsInFeedOrderTakeEncodedContentElseDescription() throws Exception {
        // The first item carries a description, content:encoded and media:title, and the test
        // expects the encoded content; the channel's image title is not counted as an item, so the
        // count is two.
        RSS.RSSChannel feed = RSS.get().getFeed(serve(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Channel</title><link>http://x/</link>"
                + "<image><title>Logo</title><url>http://x/logo.png</url></image>"
                + "<item><title>First &amp; foremost</title><link>http://x/1</link>"
                + "<pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate><description>Brief</description>"
                + "<content:encoded><![CDATA[<p>Full <b>story</b></p>]]></content:encoded><media:title>Not this</media:title></item>"
                + "<item><title>Second</title><description>&lt;p&gt;Only a description&lt;/p&gt;</description></item>"
                + "</channel></rss>"), AppHost.app(), false);
        assertEquals(2, feed.getCount());
        RSS.RSSItem first = feed.get(0);
        assertEquals(Arrays.asList("First & foremost", "http://x/1", "Tue, 01 Dec 2026 10:00:00 GMT", "<p>Full <b>story</b></p>"),
                Arrays.asList(first.getTitle(), first.getLink(), first.getPubDate(), first.getContent()));
        RSS.RSSItem second = feed.get(1);
        // With no content:encoded the escaped description is decoded back into HTML, and the
        // missing link and pubDate come back as null.
        assertEquals(Arrays.asList("Second", null, null, "<p>Only a description</p>"),
                Arrays.asList(second.getTitle(), second.getLink(), second.getPubDate(), second.getContent()));
    }

    @Test
    public void missingBrokenOrOtherFeedsGiveNull() throws Exception {
        // An error status, XML that ends inside open elements, and a document whose root is not
        // rss all give null rather than an empty channel.
        assertNull(RSS.get().getFeed(serve(404, "gone"), AppHost.app(), false));
        assertNull(RSS.get().getFeed(serve(200, "<rss version=\"2.0\"><channel><item><title>Cut</rss>"), AppHost.app(), false));
        assertNull(RSS.get().getFeed(serve(200, "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>A</title></entry></feed>"),
                AppHost.app(), false));
    }

    @Test
    public void feedListShowsNoDataWhenTheFeedFails() throws Exception {
        AppHost host = new AppHost();
        RSSFeedListActivity list = host.start(new Intent(AppHost.app(), RSSFeedListActivity.class)
                .putExtra("feed_url", serve(500, "down")));
        // The screen shows only its heading and the "No data" row, and the toast names the network
        // even though the server did answer, with status 500.
        assertEquals(Arrays.asList("News", "No data"), AppHost.visibleText(list));
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    /** A URL of the event server stand-in that answers with this status and body. */
    private static String serve(int status, String body) throws Exception {
        AppHost.startServer();
        String path = "/test-rss/" + (++feeds) + ".xml";
        EventServer.start().addHandler(path, ex -> {
            // The body is encoded once, so the length sent in the headers is its byte count, which
            // keeps multi-byte text from being cut short.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        // Points at the local server's address on port 8080, where the handler just registered
        // answers.
        return "http://127.0.0.1:8080" + path;
    }
}
