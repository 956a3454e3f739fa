/*
 * Robolectric tests of SoundboardService through its action intents. send registers a 15 s media
 * file for the data source "s" and starts the service with an action plus URL and TITLE extras. It
 * then advances the main looper, so preparation and playback time pass. The shadow AudioManager
 * records focus requests and releases, and can be told to refuse the next request. The tests cover
 * playing with and without focus, the status broadcast, restart, pause and resume, stop and
 * replay, clamped seeking, binding, and unknown actions.
 */
package com.mivorio.dev70244.app72175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    /**
     * JUnit builds a new instance per test, so each test gets a freshly created service.
     */
    private final ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
    private final SoundboardService service = controller.get();
    private final ShadowAudioManager audio = shadowOf(service.getSystemService(AudioManager.class));

    /** Sends an action on a 15 s sound, then runs the main looper for millis. */
    private void send(String action, long millis)
    {
        // MediaInfo(15000, 100) gives a 15000 ms duration and a 100 ms prepare delay, so idling
        // 200 ms gets past preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("s"), new ShadowMediaPlayer.MediaInfo(15000, 100));
        Intent intent = new Intent("com.mivorio.dev70244.app72175.soundboard.action." + action);
        controller.withIntent(intent.putExtra("URL", "s").putExtra("TITLE", "Bell")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void urlIsPreparedThenPlayedWithFocusAndStatusButNotWithoutFocus()
    {
        // 200 ms covers the 100 ms prepare delay, so the player has started by the time the
        // asserts run.
        send("URL", 200);

        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The expected values mean the soundboard reports source type 1 and kind 2.
        assertEquals(AudioService.STATUS_ACTION + " Bell (playing) 1 2", status.getAction() + " " + status.getStringExtra("STATUS")
                + " " + status.getIntExtra("SOURCE_TYPE", 0) + " " + status.getIntExtra("SOURCE_KIND", 0));

        send("STOP", 0);
        // With the next focus request refused, the new player is prepared but never started.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("URL", 200);
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void playRestartsOrResumesOrReplaysAfterPauseAndStop()
    {
        // After 5000 ms of playback, PLAY is expected to restart at 0 rather than just keep
        // playing.
        send("URL", 5000);
        send("PLAY", 0);
        assertEquals(0, service.mediaPlayer.getCurrentPosition());

        // Kept because STOP nulls the field while the released player's state is still checked
        // below.
        MediaPlayer player = service.mediaPlayer;
        send("PAUSE", 0);
        assertFalse(player.isPlaying());
        send("PLAY", 0);
        assertTrue(player.isPlaying());

        send("STOP", 0);
        assertNull(service.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(service.focusHelper, audio.getLastAbandonedAudioFocusListener());
        // PLAY after STOP prepares the stored URL again, so the looper must run past the prepare
        // delay.
        send("PLAY", 200);
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void skipAndRewindStayWithinTheSound()
    {
        send("URL", 200);
        send("PAUSE", 0);
        String[] actions = {"REWIND", "SKIP", "SKIP", "REWIND"};
        // Paused at about 100 ms: REWIND goes to max(0, -9900) = 0, SKIP goes to 10000, SKIP
        // targets 20000 and clamps to 15000, and REWIND goes to 5000.
        int[] positions = {0, 10000, 15000, 5000};
        for (int i = 0; i < actions.length; i++)
        {
            send(actions[i], 0);
            assertEquals(positions[i], service.mediaPlayer.getCurrentPosition());
        }
    }

    @Test
    public void bindingReturnsTheServiceBinder()
    {
        // onBind returns an AudioBinder wrapping this same service.
        assertSame(service, ((AudioBinder)service.onBind(new Intent())).getService());
    }

    @Test
    public void unknownActionDoesNothing()
    {
        // An unrecognised action still returns START_NOT_STICKY and creates no player.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("NONE"), 0, 1));
        assertNull(service.mediaPlayer);
    }
}
