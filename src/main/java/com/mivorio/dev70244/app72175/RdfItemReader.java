/*
 * Reads an item element, taking an enclosure's url as media when media is on.
 */
package com.mivorio.dev70244.app72175;

class RdfItemReader extends FeedItemReader
{
    RdfItemReader()
    {
        super("item", "enclosure");
    }
}
