package com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private static final int LENGTH = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    private static String url(int i) {
        return "http://music.test/song " + i + ".mp3";
    }

    /** Starts the service as Android does, on tracks "Song 0"... whose URLs hold a space, and lets it prepare. */
    private void start(String activity, int selected, int count) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, url(i), "Lyrics " + i));
            for (String u : new String[] {url(i), url(i).replace(" ", "%20")}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
            }
        }
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        idle(200);
    }

    private static void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private Notification notification() {
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    private View notificationView() {
        return notification().contentView.apply(app, null);
    }

    private String songName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    /** The player plays this URL, and is playing. */
    private static void assertPlays(String url) {
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private static String streamed(int i) {
        return url(i).replace(" ", "%20");
    }

    private int selectOf(String action) {
        return lastBroadcast(action).getIntExtra("SELECT", -1);
    }

    private PreviewActivity openPreviewFromNotification() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
    }

    private static int previewImage() {
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startBroadcastsNotifiesAndPlaysTheStreamedUrl() {
        start("list", 1, 3);
        assertEquals(1, selectOf(PlayerService.ACTION_PLAY_START));
        Notification notification = notification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", songName());
        assertPlays(streamed(1));
        assertEquals(LENGTH, service.maxDurations());
    }

    @Test
    public void pauseThenResumeFromThePreviewGoesOnWherePlaybackPaused() throws Exception {
        start("list", 2, 3);
        PreviewActivity preview = openPreviewFromNotification();
        idle(2800);
        service.pauseTrack();
        int pausedAt = service.currentPositions();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, previewImage());
        idle(1000);
        preview.findViewById(R.id.preview_play_pause).performClick();
        idle(0);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(pausedAt, service.currentPositions());
        assertEquals(R.mipmap.pausse, previewImage());
    }

    @Test
    public void changeInMainModeSelectsTheRandomTrackThatPlays() {
        start("main", 0, 5);
        for (int i = 0; i < 20; i++) {
            service.changeTrack(0);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            idle(200);
            assertPlays(streamed(select));
        }
    }
}
