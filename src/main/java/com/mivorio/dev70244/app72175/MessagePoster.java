/*
 * Holds a context and a text until run is called. Toast.makeText needs a Looper thread, and the
 * test idles the main looper before reading the latest toast.
 */
package com.mivorio.dev70244.app72175;

import android.content.Context;
import android.widget.Toast;

/** Shows a message as a Toast; posted to a Handler on the main thread. */
class MessagePoster implements Runnable
{
    private final Context context;
    private final String message;

    MessagePoster(Context context, String message)
    {
        this.context = context;
        this.message = message;
    }

    public void run()
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
