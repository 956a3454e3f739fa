/*
 * Base reader: when offered a start tag whose name matches its element, it consumes the element up
 * to its own end tag. Each nested start tag goes to readField, which maps it into one
 * ContentValues. The result is then handed to save, which adds an item through the ChannelStore
 * passed as store. Subclasses change the element, the media tag, readField or save. The media and
 * youTube flags must be set before reading, as FeedBuilder does.
 */
package com.mivorio.dev70244.app72175;

import android.content.ContentValues;

import com.feed.parser.reader.ItemReader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Each reader takes one element and stores its fields through the ChannelStore. */
abstract class FeedItemReader implements ItemReader
{
    /**
     * Without it, the media tag's url is never read, even when mediaTag is set.
     */
    boolean media;
    boolean youTube;

    private final String element;
    /**
     * Null means the base readField never takes media, since equals(null) is false.
     */
    private final String mediaTag;

    FeedItemReader(String element, String mediaTag)
    {
        this.element = element;
        this.mediaTag = mediaTag;
    }

    public boolean read(XmlPullParser parser, Object store) throws XmlPullParserException, IOException
    {
        if (!element.equals(parser.getName()))
        {
            // Declining leaves the parser on the tag, so another reader can take it.
            return false;
        }

        ContentValues values = new ContentValues();
        // An END_TAG reports the same depth as its START_TAG, so only this element's own end tag
        // stops the loop. For example, in an item at depth 3, the end of its title at depth 4
        // keeps looping, and the end of the item at depth 3 stops it.
        int depth = parser.getDepth();
        for (int type = parser.next(); type != XmlPullParser.END_TAG || parser.getDepth() > depth; type = parser.next())
        {
            // Tags nested inside unmapped elements still arrive here, which is how media:content
            // inside media:group is found.
            if (type == XmlPullParser.START_TAG)
            {
                readField(parser, parser.getName(), values);
            }
            else if (type == XmlPullParser.END_DOCUMENT)
            {
                // Without this throw, next() would keep returning END_DOCUMENT and the loop would
                // never end on a truncated feed.
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        // The store must be a ChannelStore, or this cast throws.
        save((ChannelStore)store, values);
        return true;
    }

    /** Reads the fields of every format; the media tag's url only with media support. */
    void readField(XmlPullParser parser, String name, ContentValues values) throws XmlPullParserException, IOException
    {
        if (name.equals("title") || name.equals("link") || name.equals("description"))
        {
            // nextText leaves the parser on this child's end tag, one level deeper than the
            // element, so the loop goes on.
            values.put(name, parser.nextText());
        }
        else if (name.equals("summary") || name.equals("content"))
        {
            // A later tag overwrites an earlier value under the same key, so when both summary and
            // content appear, the last one in the document wins.
            values.put("description", parser.nextText());
        }
        else if (name.equals("pubDate") || name.equals("dc:date") || name.equals("updated") || name.equals("published"))
        {
            values.put("date", parser.nextText());
        }
        else if (media && name.equals(mediaTag))
        {
            // The tag is left unconsumed; its end tag is then skipped by the loop in read.
            values.put("media", parser.getAttributeValue(null, "url"));
        }
    }

    void save(ChannelStore store, ContentValues values)
    {
        store.addItem(values);
    }
}
