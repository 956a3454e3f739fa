/*
 * Drives one MediaPlayer through the Stopped, Preparing, Playing and Paused states for the last
 * URL and title it was given. playUrl stores both and prepares a new player. onPrepared,
 * updateFocus and the action names are left to subclasses. startPlayer starts sound only once
 * updateFocus has left focusState at Focused. stop is the single teardown: it releases the player
 * and clears focus, and prepare calls it first so two players never coexist. The playbackState and
 * mediaPlayer fields are package-visible and shared with subclasses and tests.
 */
package com.mivorio.dev70244.app72175;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one sound from a URL; subclasses name their actions and take audio focus. */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    static final String STATUS_ACTION = "com.mivorio.dev70244.app72175.audio.action.STATUS";
    /** SKIP and REWIND step, in ms. */
    static final int SEEK_STEP = 10000;

    /**
     * Null before the first prepare and after every stop, so code that touches it checks
     * playbackState first.
     */
    MediaPlayer mediaPlayer = null;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper = null;

    /**
     * Kept after stop so playFromStart can replay the same sound.
     */
    private String url = null;
    private String title = null;

    abstract int getSourceType();

    abstract int getSourceKind();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract void updateFocus();

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
    }

    /** Plays the last URL again when stopped, and resumes when paused. */
    void playFromStart()
    {
        // Nothing happens while Preparing, or while Stopped before any URL was given.
        if (playbackState == PlaybackState.Stopped && url != null)
        {
            prepare();
        }
        else if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
        {
            // The state is set to Playing before startPlayer, which may still leave the player
            // unstarted if focus is refused.
            setPlaybackState(PlaybackState.Playing);
            startPlayer();
        }
    }

    void pause()
    {
        if (playbackState == PlaybackState.Playing)
        {
            mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void stop()
    {
        // Stopping twice is harmless: the player is released only once, and the state and focus
        // are reset each time.
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        // Focus is given back even when none was held, and focusState follows.
        focusHelper.abandonFocus();
        focusState = FocusState.NoFocus;
    }

    void skip()
    {
        seekBy(SEEK_STEP);
    }

    void rewind()
    {
        seekBy(-SEEK_STEP);
    }

    private void seekBy(int step)
    {
        // A Stopped service has no player and a preparing MediaPlayer cannot seek, so seeks happen
        // only in these two states.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
        {
            int position = mediaPlayer.getCurrentPosition() + step;
            // Clamped to [0, duration]. For example, on a 15000 ms sound, a SKIP from 12000
            // targets 22000 and lands on 15000, and a REWIND from 3000 targets -7000 and lands on
            // 0.
            mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
        }
    }

    void playUrl(Intent intent)
    {
        url = intent.getStringExtra("URL");
        title = intent.getStringExtra("TITLE");
        prepare();
    }

    private void prepare()
    {
        // Releases any earlier player and focus before the new one is built.
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        try
        {
            mediaPlayer.setDataSource(url);
            // The state turns Preparing only after setDataSource has accepted the URL.
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            // An unreadable source ends in Stopped with no player, exactly as after STOP.
            stop();
        }
    }

    /** Starts the player only once audio focus is held. */
    void startPlayer()
    {
        updateFocus();
        if (focusState == FocusState.Focused)
        {
            mediaPlayer.start();
        }
    }

    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
    }

    void setStatusText(String text)
    {
        // SOURCE_TYPE and SOURCE_KIND come from the subclass, so receivers can tell which service
        // sent the status; the soundboard test expects 1 and 2.
        sendBroadcast(new Intent(STATUS_ACTION).putExtra("STATUS", text).putExtra("SOURCE_TYPE", getSourceType())
                .putExtra("SOURCE_KIND", getSourceKind()));
    }

    String getTrackTitle()
    {
        return title;
    }
}
