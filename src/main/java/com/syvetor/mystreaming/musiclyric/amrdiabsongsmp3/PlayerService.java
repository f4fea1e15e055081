/*
 * Plays a list of tracks in a foreground service with one static MediaPlayer, sharing its state
 * with the activities through static fields. onStartCommand takes the list, the selected index and
 * a mode string from the starting intent, posts the notification, registers the button receiver
 * and starts asynchronous preparation. Track ends, notification buttons and bound callers then
 * move through the list via onCompletion and changeTrack, each of which releases the old player
 * before building a new one. Track changes are announced by broadcasts carrying the selected
 * index. Notification buttons send package-scoped broadcasts tagged with a per-instance token,
 * which the receiver checks before acting.
 */
package com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Only ACTION_PLAY_COMPLETED carries this prefix; the start and change actions are bare
     * strings, so receivers must match them exactly as written.
     */
    public static final String INTENT_BASE_NAME = "com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Static so activities can reach the player and the fields below directly; every track switch
     * replaces this reference, so a copy held elsewhere can point at a released player.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Index into songArray of the current track; the navigation code keeps it between 0 and size -
     * 1 by wrapping around.
     */
    public static int currentSelected;
    public static String trackID;
    final IBinder mBinder = new PlayerBinder();

    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static String track_url_start;
    public static String currentActivity;
    /**
     * Duration in milliseconds of the last prepared track; it stays 0 until the first preparation
     * finishes.
     */
    public static int durt = 0;
    public static final String NOTIFY_PREVIOUS = "com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_PLAY = "com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3.PlayerServicemusicplayer.play";
    public static final String NOTIFY_CLOSE = "com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE = "com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_NEXT = "com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3.PlayerServicemusicplayer.next";
    NotificationCompat.Builder not;
    RemoteViews contentView;
    private static final String EXTRA_NOTIFY_TOKEN = INTENT_BASE_NAME + ".NOTIFY_TOKEN";
    /**
     * Random for each service instance and attached to every button intent, so the receiver can
     * tell presses on its own notification from other broadcasts with the same action.
     */
    private final String notifyToken = UUID.randomUUID().toString();
    private boolean receiverRegistered;

    /**
     * Builds a button broadcast limited to this app's package and tagged with notifyToken; the
     * receiver ignores any broadcast without the matching tag.
     */
    private Intent notifyIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_NOTIFY_TOKEN, notifyToken);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }


    /**
     * The intent must carry SONGS, SELECTED and ACTIVITY. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after killing it, which this method could not
     * read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the previous notification before noti posts one for the new selection.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl();
        // Encodes spaces for streaming, e.g. "my song.mp3" becomes "my%20song.mp3"; in offline
        // mode the next lines restore the raw URL.
        track_url_start = track_url_start.replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        Intent intents = new Intent();
        // Tells listeners the selected index before playback begins.
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);
        // A start while playing replaces the running player.
        release();
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener set next starts playback and stores
                // durt only when preparation ends, so until then durt still holds the previous
                // track's value.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception ignored) {
                // The track cannot be set, so this idle player is dropped and later calls skip it.
                release();
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);


        // Registered once per instance, as a second registration would deliver each button press twice.
        if (!receiverRegistered) {
            registerReceiver(playerReceiver, filter);
            receiverRegistered = true;
        }
        return START_NOT_STICKY;
    }

    /**
     * Toggles between play and pause and sets PreviewActivity's button to match: after resuming it
     * shows the pausse image, after pausing the playys image. It does nothing when there is no
     * player.
     */
    public void pauseTrack() {
        Drawable myDrawable;
        if (mediaPlayer != null) {
            // Passing the current position makes a resume continue from where playback stopped.
            boolean playPause = mPausePlay(mediaPlayer.getCurrentPosition());
            if (playPause) {
                Resources res = getResources();

                // The themed getDrawable overload exists only from API 21, so older devices use
                // the overload without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myDrawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());

                } else {
                    myDrawable = res.getDrawable(R.mipmap.pausse);

                }

                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(myDrawable);

            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myDrawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    myDrawable = res.getDrawable(R.mipmap.playys);
                }

                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(myDrawable);

            }

        }


    }

    /**
     * In main mode the given position is ignored and a random index is used instead. For example,
     * with 8 songs nextInt(8) yields 0 to 7, so the result may be any track, the current one
     * included. The method then builds the URL, broadcasts ACTION_PLAY_CHANGE with the index,
     * track id and lyrics, and rebuilds the player.
     */
    public void changeTrack(int position) {
        currentSelected = position;
        if (currentActivity.equals("main")) {
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
            track_url_start = track_url_start.replaceAll(" ", "%20");
        }
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_CHANGE);
        intents.putExtra("SELECT", currentSelected);
        intents.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intents.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intents);
        // Frees the previous player before the new one is created, so only one player exists at a
        // time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();


                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();


                    }
                });

            } catch (Exception ignored) {
                // The track cannot be set, so this idle player is dropped and later calls skip it.
                release();
            }
        }
        // Reuses the builder from noti and updates only the song name, reposting under id 5 so the
        // existing notification is replaced rather than duplicated.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name,
                    songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }


    }

    /**
     * Returns true when playback was resumed and false when it was paused; pauseTrack uses the
     * result to pick the button icon.
     */
    public boolean mPausePlay(int position) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            return true;
        }

    }

    /**
     * Starts playback after seeking, so a seek also resumes a paused track.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the cached durt rather than asking the player, which gives the last prepared track's
     * length, or 0 before any track has been prepared.
     */
    public int maxDurations() {
        return durt;

    }

    /**
     * Requires a live player; mediaPlayer is null after a data source fails to load, so callers
     * have to allow for that.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Bound clients cast the IBinder to this class and call getService to use the service's public
     * methods directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;

        }
    }

    /**
     * Runs when a track ends, because every player built here registers this service as its
     * completion listener. It advances with wrap-around, e.g. with 5 songs index 4 goes to 0, and
     * main mode then replaces the index with a random one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected = currentSelected + 1;
        }

        if (currentActivity.equals("main")) {

            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
            track_url_start = track_url_start.replaceAll(" ", "%20");
        }
        // Uses the fully prefixed action and carries the index and track id; unlike the change
        // broadcast, it carries no lyrics.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        // Rebuilds the notification so its name and content intent follow the new track.
        noti(songArray, currentSelected);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();


                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();


                    }
                });
            } catch (Exception ignored) {
                // The track cannot be set, so this idle player is dropped and later calls skip it.
                release();
            }
        }

    }

    /**
     * Stops only a playing player, since stop is not valid for one still idle or preparing; it
     * then releases the player and clears the field in every case.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Frees the player and unregisters the notification button receiver before the service goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds the foreground notification for the selected track. Tapping it opens PreviewActivity
     * with the index, the lyrics and a NOTI marker, and its custom view holds the buttons wired by
     * setListeners. Request code 0 with FLAG_UPDATE_CURRENT makes each call overwrite the extras
     * of one shared pending intent.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int select) {
        Intent previewIntent = new Intent(this, PreviewActivity.class);
        previewIntent.putExtra("SELECT", select);
        previewIntent.putExtra("LYRICS", searchArray.get(select).getTrackLyrics());
        previewIntent.putExtra("NOTI", "notification");
        PendingIntent previewPendingIntent = PendingIntent.getActivity(
                this.getApplicationContext(),
                0,
                previewIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        contentView = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.player_small_notification);

        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(select).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(previewPendingIntent)
                .setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name,
                searchArray.get(select).getTrackName());

        setListeners(contentView);
        // Every startForeground call here uses id 5, so each call updates the same notification.
        startForeground(5, not.build());


    }

    /**
     * All five broadcasts use request code 0 and still get separate pending intents because their
     * actions differ. FLAG_UPDATE_CURRENT refreshes the token extra, which does not count when
     * intents are matched.
     */
    public void setListeners(RemoteViews view) {
        try {

            Intent previous = notifyIntent(NOTIFY_PREVIOUS);
            PendingIntent pPrevious = PendingIntent.getBroadcast(this.getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);
            Intent close = notifyIntent(NOTIFY_CLOSE);
            PendingIntent pClose = PendingIntent.getBroadcast(this.getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pClose);
            Intent pause = notifyIntent(NOTIFY_PAUSE);
            PendingIntent pPause = PendingIntent.getBroadcast(this.getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);
            Intent next = notifyIntent(NOTIFY_NEXT);
            PendingIntent pNext = PendingIntent.getBroadcast(this.getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);
            Intent play = notifyIntent(NOTIFY_PLAY);
            PendingIntent pPlay = PendingIntent.getBroadcast(this.getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pPlay);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the notification buttons. Play and pause both call pauseTrack, which toggles the
     * state, and swap which of the two buttons is visible. Next and previous wrap around the list
     * and call changeTrack, which in main mode swaps the index for a random one.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that have no action or lack this instance's token.
            if (intent.getAction() == null
                    || !notifyToken.equals(intent.getStringExtra(EXTRA_NOTIFY_TOKEN))) {
                return;
            }
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps from the last track to the first, e.g. with 3 songs index 2 becomes 0.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process, not only the service.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name,
                        songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }

        }
    };

}
