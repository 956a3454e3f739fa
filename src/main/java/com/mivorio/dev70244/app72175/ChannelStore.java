/*
 * Binds one channel id to a ContentResolver and stamps that id on every row it writes through
 * FeedProvider's items and channels URIs.
 */
package com.mivorio.dev70244.app72175;

import android.content.ContentResolver;
import android.content.ContentValues;

/** Writes one channel's items, and the channel itself, through the FeedProvider. */
class ChannelStore
{
    private final ContentResolver resolver;
    private final long channelId;

    ChannelStore(ContentResolver resolver, long channelId)
    {
        this.resolver = resolver;
        this.channelId = channelId;
    }

    void addItem(ContentValues values)
    {
        // Overwrites any channel_id already in values, and changes the caller's ContentValues.
        values.put("channel_id", channelId);
        resolver.insert(FeedProvider.ITEMS_URI, values);
    }

    void saveChannel(ContentValues values)
    {
        // The channels table replaces on _id conflict, so saving again overwrites this channel's
        // row.
        values.put("_id", channelId);
        resolver.insert(FeedProvider.CHANNELS_URI, values);
    }
}
