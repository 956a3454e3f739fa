/*
 * Reads a channel element with the shared field mapping, but its save writes the store's channel
 * row instead of adding an item.
 */
package com.mivorio.dev70244.app72175;

import android.content.ContentValues;

/** Reads an RSS 1.0 (RDF) channel's title, link and description onto the channel's row. */
class RdfChannelReader extends FeedItemReader
{
    RdfChannelReader()
    {
        super("channel", null);
    }

    @Override
    void save(ChannelStore store, ContentValues values)
    {
        store.saveChannel(values);
    }
}
