// Stand-in for the feed library's reader type, which no registry serves.
package com.feed.parser.reader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface ItemReader
{
    /** Offered a start tag: reads the element and returns true when it takes it. */
    boolean read(XmlPullParser parser, Object store) throws XmlPullParserException, IOException;
}
