/*
 * Robolectric tests of RssService against a local HttpServer. serve sends a feed, optionally
 * gzipped or split around a pause, a cancel or a dropped connection. fetch runs the service
 * synchronously for one channel id with boolean flag extras. rows reads the stored columns back
 * through FeedProvider in _id order. The tests check deduplication, media choice per flag, the
 * start and processed broadcasts, RDF and Atom reading, cancel on onDestroy, and the toast text
 * for each failure.
 */
package com.mivorio.dev70244.app72175;

import static com.mivorio.dev70244.app72175.FeedProvider.CHANNELS_URI;
import static com.mivorio.dev70244.app72175.FeedProvider.ITEMS_URI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RssServiceTest
{
    /**
     * Item One carries both media:content and an enclosure, so the stored media shows which tag
     * was read. Two has neither.
     */
    private static final String RSS = "<rss xmlns:media=\"m\"><channel><item><title>One</title><link>l1</link>"
            + "<description>d</description><pubDate>p</pubDate><media:content url=\"photo\"/><enclosure url=\"mp3\"/></item>"
            + "<item><title>Two</title><link>l2</link><description>e</description><pubDate>q</pubDate></item></channel></rss>";
    /**
     * SQL concatenation yields one string per row; for One it is "One" + "l1" + "d" + "p", giving
     * "Onel1dp".
     */
    private static final String ITEM = "title || link || description || date";

    private HttpServer server;

    @After
    public void stopServer()
    {
        // Stops only the server last assigned, so tests that serve twice stop the earlier one
        // themselves.
        server.stop(0);
    }

    /** Sends the feed up to split, runs between, then sends the rest, gzipped when asked. */
    private String serve(String feed, int split, Runnable between, boolean gzip) throws IOException
    {
        // Port 0 takes a free port, which the returned URL then names.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (gzip)
            {
                exchange.getResponseHeaders().add("Content-Encoding", "GZIP");
            }
            // A length of 0 means the body length is not known in advance, so the split parts can
            // be written over time.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
            out.write(feed.substring(0, split).getBytes());
            // The flush makes the first part reach the client before between blocks this handler
            // thread.
            out.flush();
            // An exception here ends the handler before the rest is sent, so the client sees the
            // connection close mid-feed.
            between.run();
            out.write(feed.substring(split).getBytes());
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void fetch(long channel, String url, String... flags)
    {
        Intent intent = new Intent().putExtra("CHANNEL_ID", channel).putExtra("URL", url);
        for (String flag : flags)
        {
            intent.putExtra(flag, true);
        }
        // handleIntent runs on the test thread, so fetch returns only after the service has
        // finished with the intent.
        Robolectric.buildIntentService(RssService.class, intent).create().handleIntent();
    }

    private static List<String> rows(Uri uri, String column, String where, long value)
    {
        List<String> values = new ArrayList<>();
        // The where text ends in an operator and the value is bound to the trailing placeholder.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, where + " ?", new String[] {"" + value}, "_id"))
        {
            while (c.moveToNext())
            {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void gzipRssItemsAreStoredOnceWithMediaAsAskedAndBroadcastsAround() throws IOException
    {
        String url = serve(RSS, 0, () -> {}, true);
        fetch(1, url);
        // The repeat fetch must add no rows, which the first assert checks through the UNIQUE
        // (channel_id, link) rule.
        fetch(1, url);
        fetch(2, url, "MEDIA_SUPPORT");
        fetch(3, url, "FLICKR_ACTIVITY");

        assertEquals(Arrays.asList("Onel1dp", "Twol2eq"), rows(ITEMS_URI, ITEM, "channel_id =", 1));
        // Rows are in _id order for channels 1 to 3: channel 1 has no media, channel 2 takes the
        // enclosure and channel 3 takes media:content. Only item One has either tag.
        assertEquals(Arrays.asList(null, null, "mp3", null, "photo", null), rows(ITEMS_URI, "media", "channel_id <=", 3));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        String action = "com.mivorio.dev70244.app72175.intent.action.FEED_";
        // The first two broadcasts come from the first fetch: STARTING, then PROCESSED with the
        // URL.
        assertEquals(action + "STARTING", sent.get(0).getAction());
        assertEquals(action + "PROCESSED", sent.get(1).getAction());
        assertEquals(url, sent.get(1).getStringExtra("URL"));
    }

    @Test
    public void rdfSentInTwoPartsAndAtomFeedsAreStored() throws IOException
    {
        String rdf = "<rdf:RDF><channel><title>R</title><link>l</link><description>a</description></channel><item><title>One</title>"
                + "<link>l1</link><description>d</description><dc:date>p</dc:date></item></rdf:RDF>";
        // The split falls inside the item start tag and the server pauses 300 ms, so the parser
        // must wait in the middle of a token.
        fetch(4, serve(rdf, rdf.indexOf("<item>") + 3, () -> LockSupport.parkNanos(300_000_000L), false));
        // serve overwrites the server field, so this one must be stopped before the Atom server
        // replaces it.
        server.stop(0);
        String atom = serve("<feed><entry><title>One</title><link rel=\"alternate\" href=\"l1\"/><summary>d</summary><updated>p</updated>"
                + "<media:group><media:content url=\"video\"/></media:group></entry></feed>", 0, () -> {}, false);
        fetch(5, atom);
        fetch(6, atom, "YOU_TUBE_FEED");

        // Channel_id >= 4 covers channels 4, 5 and 6 in fetch order.
        assertEquals(Arrays.asList("Onel1dp", "Onel1dp", "Onel1dp"), rows(ITEMS_URI, ITEM, "channel_id >=", 4));
        // Only the YOU_TUBE_FEED fetch stores the Atom video URL as media.
        assertEquals(Arrays.asList(null, null, "video"), rows(ITEMS_URI, "media", "channel_id >=", 4));
        // The RDF channel element fills the channels row whose _id is the channel id.
        assertEquals(Arrays.asList("Rla"), rows(CHANNELS_URI, "title || link || description", "_id =", 4));
    }

    @Test
    public void onDestroyCancelsTheRunningParse() throws IOException
    {
        // One, padded past the 1024-byte peek, is stored while Two waits; any instance's onDestroy cancels.
        String feed = RSS.replace("<item><title>Two", " ".repeat(1024) + "<item><title>Two");
        RssService service = Robolectric.buildIntentService(RssService.class).create().get();
        fetch(8, serve(feed, feed.indexOf("<item><title>Two"), () -> {
            // The wait is capped at 500 × 10 ms, about 5 s, so the test cannot hang if One is
            // never stored.
            for (int i = 0; i < 500 && rows(ITEMS_URI, ITEM, "channel_id =", 8).isEmpty(); i++)
            {
                LockSupport.parkNanos(10_000_000L);
            }
            service.onDestroy();
        }, false));

        // Two never reaches the table once the parse is cancelled.
        assertEquals(Arrays.asList("Onel1dp"), rows(ITEMS_URI, ITEM, "channel_id =", 8));
    }

    @Test
    public void errorsAreToasted() throws IOException
    {
        // Sends 50 bytes and then throws, so the connection drops mid-feed; the same URL serves
        // two cases.
        String dropped = serve(RSS, 50, () -> { throw new RuntimeException(); }, false);
        // Kept because the next serve call reassigns server.
        HttpServer first = server;
        String[][] cases = {
            {serve("<rss><item><title>x</title>", 0, () -> {}, false), "Error parsiong XML", ""},
            {dropped, "ConnectionClosedException", "FLICKR_ACTIVITY"},
            {"http://127.0.0.1:1/", "IOException", ""},
            {dropped, "ConnectionClosedException", ""},
            {"", "IllegalStateException, invalid URL.", ""},
        };
        for (String[] c : cases)
        {
            fetch(9, c[0], c[2]);
            // Runs the posted toast before the assertion reads it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // The @After method stops only the last server, so the dropped-connection server is
        // stopped here.
        first.stop(0);
    }
}
