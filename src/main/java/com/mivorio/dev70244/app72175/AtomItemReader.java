/*
 * Turns each entry element into one item row. The link comes only from the href of a link with no
 * rel or with rel alternate. A media:content tag gives media only while youTube is set, and every
 * other tag goes to the shared field reading.
 */
package com.mivorio.dev70244.app72175;

import android.content.ContentValues;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads an Atom entry; a YouTube entry's media is its video's media:content. */
class AtomItemReader extends FeedItemReader
{
    AtomItemReader()
    {
        super("entry", null);
    }

    @Override
    void readField(XmlPullParser parser, String name, ContentValues values) throws XmlPullParserException, IOException
    {
        if (name.equals("link"))
        {
            String rel = parser.getAttributeValue(null, "rel");
            // A link with any other rel is dropped here, not passed on, because the base class
            // would call nextText on it.
            if (rel == null || rel.equals("alternate"))
            {
                values.put("link", parser.getAttributeValue(null, "href"));
            }
        }
        else if (youTube && name.equals("media:content"))
        {
            values.put("media", parser.getAttributeValue(null, "url"));
        }
        else
        {
            super.readField(parser, name, values);
        }
    }
}
