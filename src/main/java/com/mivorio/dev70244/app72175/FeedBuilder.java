/*
 * Sets a reader's media and youTube flags, then appends it to the given raw list.
 */
package com.mivorio.dev70244.app72175;

import java.util.ArrayList;

class FeedBuilder
{
    void addReader(ArrayList list, FeedItemReader reader, boolean media, boolean youTube)
    {
        reader.media = media;
        reader.youTube = youTube;
        list.add(reader);
    }
}
