// Stand-in for the feed library's parser, which no registry serves.
package com.feed.parser;

import com.feed.parser.reader.ItemReader;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FeedParser
{
    private final ItemReader[] readers;
    private volatile boolean cancelled;

    public FeedParser(ItemReader[] readers)
    {
        this.readers = readers;
    }

    /** Offers each start tag to the readers in their order, until the end or cancel. */
    public void parse(InputStream in, Object store) throws ParseException, IOException
    {
        try
        {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT && !cancelled; type = parser.next())
            {
                if (type == XmlPullParser.START_TAG)
                {
                    for (ItemReader reader : readers)
                    {
                        if (reader.read(parser, store))
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new ParseException(e.getMessage());
        }
    }

    public void cancel()
    {
        cancelled = true;
    }
}
