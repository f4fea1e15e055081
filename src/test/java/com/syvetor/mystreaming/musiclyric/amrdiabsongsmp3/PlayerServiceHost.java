/*
 * Runs PlayerService under Robolectric on tracks given in system properties and prints what
 * happens until every track has completed once. Each track is registered with ShadowMediaPlayer
 * under the URL form the service will use. The service is then started with SONGS, SELECTED and
 * ACTIVITY extras. A receiver prints each broadcast and counts completions. The main looper is
 * advanced in 10 ms steps, and a line is printed whenever the notification's song name or the
 * player's state changes.
 */
package com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Not a test: the README's run command. Plays Android's part (here Robolectric) for PlayerService:
 * registers each track of -Dtracks="name|url|lyrics;..." with ShadowMediaPlayer, the stand-in for
 * the stream, starts the service with -Dselected and -Dactivity, and runs the main looper until
 * every track has played once, printing each broadcast and each change of what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceHost {
    /**
     * Milliseconds per track, kept short so a run of several tracks finishes quickly in virtual
     * time.
     */
    private static final int LENGTH = 3000;
    /**
     * Incremented by the receiver on each ACTION_PLAY_COMPLETED; the loop in run stops once it
     * reaches the number of tracks.
     */
    private int completed;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        String activity = System.getProperty("activity", "list");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String track : System.getProperty("tracks").split(";")) {
            // A limit of 3 keeps any '|' inside the lyrics as part of the lyrics. A track with
            // fewer than three fields throws here.
            String[] parts = track.split("\\|", 3);
            songs.add(new ItemListTrack("track" + songs.size(), parts[0], parts[1], parts[2]));
            // In offline mode the raw path is registered; in other modes spaces become %20, so "a
            // b.mp3" is registered as "a%20b.mp3". This matches the data source the tests see the
            // service set.
            String url = activity.equals("offline") ? parts[1] : parts[1].replaceAll(" ", "%20");
            // The track lasts LENGTH ms and prepares 50 ms after prepareAsync.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 50));
        }
        IntentFilter filter = new IntentFilter(PlayerService.ACTION_PLAY_START);
        filter.addAction(PlayerService.ACTION_PLAY_CHANGE);
        filter.addAction(PlayerService.ACTION_PLAY_COMPLETED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
                // Prints every extra, for example SELECT and TRACKID, without knowing in advance
                // which keys an action carries.
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
                if (PlayerService.ACTION_PLAY_COMPLETED.equals(intent.getAction())) completed++;
            }
        }, filter);

        Intent start = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.getInteger("selected", 0)).putExtra("ACTIVITY", activity);
        // Starts the service with flags 0 and start id 1, as Android would for a first start.
        PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        String shown = "";
        // Nothing here stops the loop if a completion is never broadcast.
        while (completed < songs.size()) {
            // Each step advances virtual time by 10 ms, which lets preparation, playback and
            // completion callbacks run.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            TextView name = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null)
                    .findViewById(R.id.player_song_name);
            // Reads the static player and URL fields of PlayerService directly, since the service
            // keeps them in static fields.
            String now = "notification: " + name.getText() + " | player "
                    + (PlayerService.mediaPlayer.isPlaying() ? "plays " : "waits for ") + PlayerService.track_url_start;
            // Only changes are printed, so the output lists the transitions rather than one line
            // for every 10 ms step.
            if (!now.equals(shown)) System.out.println(shown = now);
        }
    }
}
