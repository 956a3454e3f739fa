/*
 * Downloads the feed at the URL in the intent extras on the IntentService worker thread and passes
 * the response stream, with readers chosen for that feed, to a FeedParser that writes into a
 * ChannelStore for the given channel id. A start broadcast goes out before the fetch, and a
 * processed broadcast follows only when the static pending counter drops back to zero. Errors are
 * never rethrown: their text is posted through the handler created in onCreate. The static parser
 * field gives onDestroy the running parser to cancel.
 */
package com.mivorio.dev70244.app72175;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.feed.parser.FeedParser;
import com.feed.parser.ParseException;
import com.feed.parser.reader.ItemReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService
{
    /**
     * Static so onDestroy can reach the parser of the request in progress; it is set just before
     * parsing and cleared after each request.
     */
    private static FeedParser parser = null;
    /**
     * Raised before each fetch and lowered after it, so the processed broadcast waits until every
     * counted request has finished.
     */
    private static int pendingRequests = 0;

    private long channelId = -1;
    private String url = "";
    private Handler handler = null;
    private ChannelStore store = null;
    private FeedBuilder feedBuilder;

    public RssService()
    {
        super("RssService");
        feedBuilder = new FeedBuilder();
    }

    /**
     * Runs the message on the handler's thread; if onCreate has not yet set the handler, the
     * message is dropped.
     */
    private void showMessage(String message)
    {
        if (handler != null)
        {
            handler.post(new MessagePoster(this, message));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without extras nothing happens at all: no broadcasts, no fetch and no change to the
        // counter.
        Bundle extras = intent.getExtras();
        // Reset so a request never reports the previous request's URL.
        url = "";

        boolean isYouTube = false;
        boolean isMediaFeed = false;
        boolean isFlickr = false;
        if (extras != null)
        {
            // A missing key yields 0 here and false for the boolean flags below.
            channelId = extras.getLong("CHANNEL_ID");
            url = extras.getString("URL");
            isMediaFeed = extras.getBoolean("MEDIA_SUPPORT");
            isFlickr = extras.getBoolean("FLICKR_ACTIVITY", false);
            isYouTube = extras.getBoolean("YOU_TUBE_FEED", false);
            // A YouTube feed always has its readers built with media support off.
            if (isYouTube)
            {
                isMediaFeed = false;
            }

            // Receivers tell this broadcast from the processed one by the action and by STARTING
            // being true.
            Intent intnt = new Intent();
            intnt.setAction("com.mivorio.dev70244.app72175.intent.action.FEED_STARTING");
            intnt.addCategory("android.intent.category.DEFAULT");
            intnt.putExtra("URL", url);
            intnt.putExtra("STARTING", true);
            sendBroadcast(intnt);

            pendingRequests++;

            // The Flickr branch skips format detection and always uses a single RSS reader with
            // media support on.
            if (!isFlickr)
            {
                ContentResolver resolver = getContentResolver();
                store = new ChannelStore(resolver, channelId);

                // The user agent is set both as a system property and as the client parameter
                // below.
                System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev70244.app72175)");
                HttpClient client = new DefaultHttpClient();
                HttpParams clientParams = client.getParams();

                try
                {
                    HttpGet get = new HttpGet(url);
                    // The socket timeout is 10000 ms, that is 10 seconds.
                    clientParams.setParameter("http.socket.timeout", 10000);
                    clientParams.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev70244.app72175)");
                    // Redirects are off, so the body of a 3xx response is what gets parsed.
                    HttpClientParams.setRedirecting(clientParams, false);
                    HttpResponse response = client.execute(get);
                    InputStream is = response.getEntity().getContent();

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // The stream is gunzipped only when the server declares gzip, matched without
                    // regard to case.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                    {
                        is = new GZIPInputStream(is);
                    }

                    PushbackInputStream pis = null;

                    try
                    {
                        // The pushback capacity equals the peek buffer size, so unreading up to
                        // 1024 peeked bytes always fits.
                        pis = new PushbackInputStream(is, 1024);

                        // Peek at the start of the document to detect the feed format
                        byte[] buffer = new byte[1024];
                        // read returns -1 on an empty body; clamping to 0 makes the unread below
                        // push back nothing. A short read leaves the rest of the buffer as zero
                        // bytes, which the string below still includes.
                        int count = Math.max(pis.read(buffer), 0);
                        String raw = new String(buffer);
                        // The three checks are independent, so one document can match several; a
                        // document whose first bytes hold both "<rss" and "<feed" gets both the
                        // RSS and the Atom reader.
                        boolean isRdf = raw.contains("<rdf:RDF");
                        boolean isAtom = raw.contains("<feed");
                        boolean isRss = raw.contains("<rss");
                        // Pushes back only the bytes that were read, so the parser sees the
                        // document from its first byte.
                        pis.unread(buffer, 0, count);

                        // If no marker is found the list stays empty and the parser is built with
                        // no readers. The list order is RDF, then RSS, then Atom.
                        ArrayList readerList = new ArrayList();
                        if (isRdf)
                        {
                            // RDF feeds get both an item reader and a channel reader.
                            feedBuilder.addReader(readerList, new RdfItemReader(), isMediaFeed, isYouTube);
                            feedBuilder.addReader(readerList, new RdfChannelReader(), isMediaFeed, isYouTube);
                        }
                        if (isRss)
                        {
                            feedBuilder.addReader(readerList, new RssItemReader(false), isMediaFeed, isYouTube);
                        }
                        if (isAtom)
                        {
                            feedBuilder.addReader(readerList, new AtomItemReader(), isMediaFeed, isYouTube);
                        }

                        ItemReader[] readers = (ItemReader[])readerList.toArray(new ItemReader[readerList.size()]);
                        // Stored in the static field before parsing starts, so onDestroy can
                        // cancel this parse.
                        parser = new FeedParser(readers);
                        parser.parse(pis, store);
                    }
                    catch (ParseException pe)
                    {
                        // Parse errors get a fixed text; any other exception is reported by its
                        // simple class name, such as "NullPointerException".
                        showMessage("Error parsiong XML");
                    }
                    catch (Exception e)
                    {
                        showMessage(e.getClass().getSimpleName());
                    }
                    finally
                    {
                        // pis is null only if its construction failed; both streams are closed
                        // whatever the parse outcome.
                        if (pis != null)
                        {
                            pis.close();
                        }

                        is.close();
                    }
                }
                catch (IOException e)
                {
                    // IOExceptions from execute, reading or the closes in the finally block end up
                    // here.
                    showMessage("IOException");
                }
                catch (IllegalArgumentException iae)
                {
                    // These come from building or sending the request, for example with a
                    // malformed URL.
                    showMessage("IllegalArgumentException");
                }
                catch (IllegalStateException ex)
                {
                    showMessage("IllegalStateException, invalid URL.");
                }
                // Releases the client's connections after every outcome these handlers catch.
                client.getConnectionManager().shutdown();
            }
            else
            {
                ContentResolver resolver = getContentResolver();
                store = new ChannelStore(resolver, channelId);

                // This branch sets the plain package name as the system property and sets no
                // http.useragent parameter.
                System.setProperty("httpclient.useragent", "com.mivorio.dev70244.app72175");
                HttpClient client = new DefaultHttpClient();
                HttpParams clientParams = client.getParams();
                try
                {
                    HttpGet get = new HttpGet(url);
                    // Same 10 second socket timeout as the other branch.
                    clientParams.setParameter("http.socket.timeout", 10 * 1000);
                    HttpClientParams.setRedirecting(clientParams, false);
                    HttpResponse response = client.execute(get);
                    InputStream is = response.getEntity().getContent();

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                    {
                        is = new GZIPInputStream(is);
                    }

                    PushbackInputStream pis = null;
                    try
                    {
                        pis = new PushbackInputStream(is, 1024);
                        ArrayList readerList = new ArrayList();
                        // Media support is forced on and the YouTube flag forced off, whatever the
                        // extras said.
                        feedBuilder.addReader(readerList, new RssItemReader(true), true, false);
                        ItemReader[] readers = (ItemReader[])readerList.toArray(new ItemReader[readerList.size()]);
                        parser = new FeedParser(readers);
                        parser.parse(pis, store);
                    }
                    catch (ParseException pe)
                    {
                        showMessage("Error parsiong XML");
                    }
                    catch (Exception e)
                    {
                        showMessage(e.getClass().getSimpleName());
                    }
                    finally
                    {
                        if (pis != null)
                        {
                            pis.close();
                        }

                        is.close();
                    }
                }
                catch (IOException e)
                {
                    showMessage("IOException");
                }
                catch (IllegalArgumentException iae)
                {
                    showMessage("IllegalArgumentException");
                }
                catch (IllegalStateException ex)
                {
                    showMessage("IllegalStateException, invalid URL.");
                }
                client.getConnectionManager().shutdown();
            }

            // Pre-decrement then compare: a lone request moves the counter 0 to 1 to 0 and sends
            // the broadcast, while overlapping requests defer it to the last one.
            if (--pendingRequests == 0)
            {
                intnt = new Intent();
                intnt.setAction("com.mivorio.dev70244.app72175.intent.action.FEED_PROCESSED");
                intnt.addCategory("android.intent.category.DEFAULT");
                intnt.putExtra("URL", url);
                intnt.putExtra("STARTING", false);
                sendBroadcast(intnt);
            }

            // Cleared so that onDestroy does not cancel a parser whose work is already done.
            if (parser != null)
            {
                parser = null;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels the parse in progress, if any, before the service is torn down.
        if (parser != null)
        {
            parser.cancel();
            parser = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created on the thread that runs onCreate, so messages from showMessage are posted to
        // that thread's looper.
        handler = new Handler();
    }
}
