/*
 * Requests and releases audio focus for one AudioManager. The same instance is passed as the
 * listener both times, so the release matches the request.
 */
package com.mivorio.dev70244.app72175;

import android.content.Context;
import android.media.AudioManager;

/** Asks AudioManager for audio focus and gives it back; focus changes are not acted on. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioManager audioManager;

    AudioFocusHelper(Context context)
    {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int streamType)
    {
        // True only on AUDIOFOCUS_REQUEST_GRANTED, so any other result counts as no focus.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus()
    {
        // The test checks that the abandoned listener is this helper.
        audioManager.abandonAudioFocus(this);
    }

    public void onAudioFocusChange(int focusChange)
    {
    }
}
