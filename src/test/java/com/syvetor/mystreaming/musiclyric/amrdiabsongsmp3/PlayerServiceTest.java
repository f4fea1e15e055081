/*
 * Drives PlayerService through Robolectric and checks playback, broadcasts, the foreground
 * notification and its buttons, and the preview screen. start fills ShadowMediaPlayer with both
 * URL forms of each track and starts the service through one controller. A second start therefore
 * reaches the same running instance. Virtual time is advanced with idle, so preparation, positions
 * and completions are exact. Helpers read the newest broadcast of an action, inflate the
 * notification's RemoteViews to click its buttons, and open PreviewActivity through the
 * notification's content intent.
 */
package com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import java.security.Permission;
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
    /**
     * One track lasts 10000 ms, so idle(LENGTH) always runs the current track to completion.
     */
    private static final int LENGTH = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across calls so that a second start sends a new command to the same service instead of
     * creating another.
     */
    private ServiceController<PlayerService> controller;
    private PlayerService service;

    private static String url(int i) {
        // The space lets assertions tell the raw path from the %20 form.
        return "http://music.test/song " + i + ".mp3";
    }

    /**
     * Starts the service as Android does, on tracks "Song 0"... whose URLs hold a space, and lets it prepare. A second
     * call starts the running service again.
     */
    private void start(String activity, int selected, int count) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, url(i), "Lyrics " + i));
            // Registering both forms lets either one prepare; assertPlays then checks which form
            // the service actually chose.
            for (String u : new String[] {url(i), url(i).replace(" ", "%20")}) {
                // Each track prepares 100 ms after prepareAsync.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
            }
        }
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        if (controller == null) controller = Robolectric.buildService(PlayerService.class).create();
        service = controller.withIntent(intent).startCommand(0, 1).get();
        // 200 ms covers the 100 ms preparation, so the track is playing when start returns.
        idle(200);
    }

    private static void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the end to return the most recent intent of that action; null means none was
        // sent, which some tests assert.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private Notification notification() {
        // The service must have gone foreground with notification id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    private View notificationView() {
        // Inflating the RemoteViews gives real views whose clicks fire the pending intents
        // attached to them.
        return notification().contentView.apply(app, null);
    }

    private String songName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    private void press(int button) {
        notificationView().findViewById(button).performClick();
        // The wait lets the button broadcast reach the service and the new player prepare.
        idle(200);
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
        // Robolectric does not connect bindService on its own; this hands PreviewActivity's bind
        // the service's real binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        // Fires the notification's content PendingIntent; the activity start it causes is then
        // read back with getNextStartedActivity.
        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
    }

    private static int previewImage() {
        // The resource the drawable was created from tells the pause image (pausse) from the play
        // image (playys).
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
        // maxDurations reports the track length set in start.
        assertEquals(LENGTH, service.maxDurations());

        MediaPlayer first = PlayerService.mediaPlayer;
        // Restarting with new extras releases the previous player (state END) and plays the new
        // selection.
        start("list", 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlays(streamed(0));
        // After the restart on two tracks at index 0, next selects 1.
        press(R.id.player_next);
        assertEquals(1, selectOf(PlayerService.ACTION_PLAY_CHANGE));
    }

    @Test
    public void offlineModePlaysTheRawPathAtStartChangeAndCompletion() {
        start("offline", 0, 2);
        // Offline mode uses the path as given, with its space.
        assertPlays(url(0));
        service.changeTrack(1);
        idle(200);
        assertPlays(url(1));
        idle(LENGTH);
        // After LENGTH ms, track 1 of two completes and playback wraps to track 0.
        assertPlays(url(0));
    }

    @Test
    public void pauseThenResumeFromThePreviewGoesOnWherePlaybackPaused() throws Exception {
        start("list", 2, 3);
        PreviewActivity preview = openPreviewFromNotification();
        // Plays 2800 ms before pausing, giving a nonzero position to compare against.
        idle(2800);
        service.pauseTrack();
        int pausedAt = service.currentPositions();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, previewImage());
        // A second passes while paused; the position must not move.
        idle(1000);
        preview.findViewById(R.id.preview_play_pause).performClick();
        // idle(0) runs pending work without advancing time, so the position after resuming must
        // equal pausedAt exactly.
        idle(0);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(pausedAt, service.currentPositions());
        assertEquals(R.mipmap.pausse, previewImage());
    }

    @Test
    public void changeTrackPlaysItBroadcastsItAndReleasesTheOldPlayer() {
        start("list", 0, 3);
        MediaPlayer old = PlayerService.mediaPlayer;
        service.changeTrack(2);
        // Read before any idle: the broadcast is sent and the old player released within
        // changeTrack itself.
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(2, change.getIntExtra("SELECT", -1));
        assertEquals("id2", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 2", change.getStringExtra("LYRICS"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        // The new player only plays after its 100 ms preparation.
        idle(200);
        assertPlays(streamed(2));
        assertEquals("Song 2", songName());
    }

    @Test
    public void changeInMainModeSelectsTheRandomTrackThatPlays() {
        start("main", 0, 5);
        for (int i = 0; i < 20; i++) {
            // In main mode the index passed is not what gets selected; each round checks that
            // SELECT, TRACKID and the URL that plays all name the same track.
            service.changeTrack(0);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            idle(200);
            assertPlays(streamed(select));
        }
    }

    @Test
    public void seekMovesThereAndPlays() {
        start("list", 0, 2);
        service.pauseTrack();
        // Seeking while paused also resumes playback.
        service.seekPosition(5000);
        idle(0);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(5000, service.currentPositions());
        idle(1000);
        // From 5000, one more second of virtual time gives 6000.
        assertEquals(6000, service.currentPositions());
    }

    @Test
    public void completionPlaysTheNextTrack() {
        start("list", 0, 3);
        // Track 0 ends within LENGTH ms of starting, so the completion selects track 1.
        idle(LENGTH);
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(1, completed.getIntExtra("SELECT", -1));
        assertEquals("id1", completed.getStringExtra("TRACKID"));
        assertPlays(streamed(1));
    }

    @Test
    public void notificationButtonsChangeTrackAndSwapPlayAndPause() {
        start("list", 0, 3);
        press(R.id.player_next);
        assertEquals(1, selectOf(PlayerService.ACTION_PLAY_CHANGE));
        assertEquals("Song 1", songName());
        assertPlays(streamed(1));
        press(R.id.player_previous);
        assertEquals(0, selectOf(PlayerService.ACTION_PLAY_CHANGE));
        // Pausing hides the pause button and shows the play button; playing swaps them back.
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());
        press(R.id.player_play);
        assertPlays(streamed(0));
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void completionNextAndPreviousWrapAroundTheList() {
        // With three tracks, completion at index 2 wraps to 0, previous from 0 wraps to 2, and
        // next from 2 wraps back to 0.
        start("list", 2, 3);
        idle(LENGTH);
        assertEquals(0, selectOf(PlayerService.ACTION_PLAY_COMPLETED));
        press(R.id.player_previous);
        assertEquals(2, selectOf(PlayerService.ACTION_PLAY_CHANGE));
        press(R.id.player_next);
        assertEquals(0, selectOf(PlayerService.ACTION_PLAY_CHANGE));
        assertPlays(streamed(0));
    }

    @Test
    public void buttonIntentWithoutThisInstancesTokenOrActionDoesNothing() {
        start("list", 0, 3);
        MediaPlayer player = PlayerService.mediaPlayer;
        // The first broadcast has no token, the second a foreign token, and the third goes
        // straight to the receiver with no action; none may change the track.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).setPackage(app.getPackageName())
                .putExtra(PlayerService.INTENT_BASE_NAME + ".NOTIFY_TOKEN", "another instance"));
        service.playerReceiver.onReceive(app, new Intent());
        idle(200);
        assertNull(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE));
        assertSame(player, PlayerService.mediaPlayer);
        assertPlays(streamed(0));
    }

    @Test
    public void closeButtonEndsTheProcess() {
        start("list", 0, 2);
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a SecurityException; checkPermission is left empty so that
        // installing and later restoring the manager is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(R.id.player_close);
            fail("close did not exit");
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (!(cause instanceof SecurityException)) cause = cause.getCause();
            // The close button must exit with status 0.
            assertEquals("exit 0", cause.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void notificationOpensThePreviewWithTheLyrics() throws Exception {
        start("list", 1, 2);
        PreviewActivity preview = openPreviewFromNotification();
        // The content intent carries the current SELECT and NOTI="notification" extras through to
        // the activity.
        assertEquals(1, preview.getIntent().getIntExtra("SELECT", -1));
        assertEquals("notification", preview.getIntent().getStringExtra("NOTI"));
        assertEquals("Lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        // While playing, the preview shows the pause image.
        assertEquals(R.mipmap.pausse, previewImage());
    }

    @Test
    public void bindHandsTheServiceAndDestroyReleasesPlayerAndReceiver() {
        start("list", 0, 2);
        assertSame(service, ((PlayerService.PlayerBinder) service.onBind(null)).getService());
        MediaPlayer player = PlayerService.mediaPlayer;
        View buttons = notificationView();
        // Destroying the service clears the static player, releases it and unregisters the
        // receiver. A click on the saved notification view afterwards therefore sends no change.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        buttons.findViewById(R.id.player_next).performClick();
        idle(200);
        assertNull(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE));
    }
}
