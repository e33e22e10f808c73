/*
 * One test checks that AudioService plays a track and then the next one of the same playlist. The
 * playlist is handed over through onPlaylistLoaded, and the service is started with a play intent
 * for track 0 of playlist "list". Each track is 1000 ms in ShadowMediaPlayer, so each 1100 ms step
 * of the main looper passes the end of one track. The test expects a new player per track and the
 * service stopping itself after the last.
 */
package com.ixdato.roqya.Sheikhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playsTheTrackThenTheNextOfItsPlaylist() {
        Application app = RuntimeEnvironment.getApplication();
        // One URL and one local path, both registered below as 1000 ms media.
        String[] files = {"http://localhost/1.wav", "/data/cache/2.wav"};
        for (String file : files) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The playlist id "list" matches the id in the play intent, which is how the service finds
        // the track that follows.
        AudioService.onPlaylistLoaded(new Playlist("list", "List", files, new String[] {"1", "2"}, new String[] {"", ""}, new String[] {"audio", "audio"}));

        // Flags 0 and start id 1, given directly as Android would on a first start.
        AudioService service = Robolectric.buildService(AudioService.class, AudioService.newPlayIntent(app, files[0], "list", 0))
                .create().startCommand(0, 1).get();
        // Runs the prepare and start work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(files[0]), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // 1100 ms passes the first track's 1000 ms end, so the second player should be started and
        // the service still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(files[1]), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // After the last track ends, no third player is made and the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, players.size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
