package com.mivorio.dev70244.app72175;

/** Reads an RSS 1.0 (RDF) item. */
class RdfItemReader extends FeedItemReader
{
    RdfItemReader()
    {
        super("item", "enclosure");
    }
}
