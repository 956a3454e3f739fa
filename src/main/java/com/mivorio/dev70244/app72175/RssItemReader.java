/*
 * The flickr flag only chooses the media tag; all other field reading is the base class's.
 */
package com.mivorio.dev70244.app72175;

/** Reads an RSS 2.0 item; a Flickr item's media is its photo's media:content, not an enclosure. */
class RssItemReader extends FeedItemReader
{
    RssItemReader(boolean flickr)
    {
        super("item", flickr ? "media:content" : "enclosure");
    }
}
