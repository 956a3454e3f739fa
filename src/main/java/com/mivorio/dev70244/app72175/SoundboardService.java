/*
 * A soundboard flavour of AudioService that maps soundboard intent actions onto its playback
 * methods, returns fixed source type and kind values, and restarts playback from the beginning
 * when play arrives during playback. Focus is requested only while unfocused, and a prepared
 * player has its state, status text and playback set in turn.
 */
package com.mivorio.dev70244.app72175;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

    @Override
    final int getSourceType()
    {
        return 1;
    }

    @Override
    final int getSourceKind()
    {
        return 2;
    }

    /**
     * onStartCommand matches incoming actions against these getters, so changing a string here
     * changes which intents are handled.
     */
    @Override
    public final String getPlayAction() {
        return  "com.mivorio.dev70244.app72175.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return  "com.mivorio.dev70244.app72175.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return  "com.mivorio.dev70244.app72175.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return  "com.mivorio.dev70244.app72175.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev70244.app72175.soundboard.action.REWIND";
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Only exact matches act; an unknown action does nothing but still returns
        // START_NOT_STICKY.
        if (action.equals(getPlayAction()))
        {
            this.playFromStart();
        }
        else if (action.equals(getPauseAction()))
        {
            this.pause();
        }
        else if (action.equals(getSkipAction()))
        {
            this.skip();
        }
        else if (action.equals(getStopAction()))
        {
            this.stop();
        }
        else if (action.equals(getRewindAction()))
        {
            this.rewind();
        }
        else if (action.equals("com.mivorio.dev70244.app72175.soundboard.action.URL"))
        {
            // The URL action uses a literal string rather than a getter, and the whole intent goes
            // to playUrl.
            this.playUrl(intent);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new binder that wraps this service.
        return new AudioBinder(this);
    }

    @Override
    final void playFromStart()
    {
        // During playback the player seeks to 0 first, so a repeated play restarts the sound;
        // otherwise only the base method runs.
        if (playbackState == PlaybackState.Playing)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.seekTo(0);
            }
        }

        super.playFromStart();
    }

    @Override
    final void updateFocus()
    {
        // A failed request leaves the state unchanged, so the next call tries again.
        if (focusState != FocusState.Focused)
        {
            if (focusHelper != null)
            {
                if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                {
                    focusState = FocusState.Focused;
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The state is set before the status text, giving e.g. "Bell (playing)", and the player
        // starts last.
        setPlaybackState(PlaybackState.Playing);
        setStatusText(getTrackTitle() + " (playing)");
        startPlayer();
    }
}
