/*
 * Gives a bound client the AudioService that made it, through getService.
 */
package com.mivorio.dev70244.app72175;

import android.os.Binder;

public class AudioBinder extends Binder
{
    private final AudioService service;

    AudioBinder(AudioService service)
    {
        this.service = service;
    }

    public AudioService getService()
    {
        return service;
    }
}
