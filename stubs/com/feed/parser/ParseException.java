// Stand-in for the feed library's parse error, which no registry serves.
package com.feed.parser;

public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
