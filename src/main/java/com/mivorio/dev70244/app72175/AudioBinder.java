package com.mivorio.dev70244.app72175;

import android.os.Binder;

/** Returned by onBind, so that a bound client reaches the service. */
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
