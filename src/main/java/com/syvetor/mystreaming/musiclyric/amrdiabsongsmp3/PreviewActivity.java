/*
 * Shows the lyrics from the LYRICS extra and sends play/pause taps to PlayerService once binding
 * completes. The connection callback sets the service reference, and the click handler reads it.
 * The static button is published in onCreate and cleared in onDestroy, so it is set only while a
 * screen exists.
 */
package com.syvetor.mystreaming.musiclyric.amrdiabsongsmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen the notification opens: the track's lyrics and a play/pause button that toggles
 * playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {
    /**
     * Static so PlayerService can swap its image while this screen is open.
     */
    public static ImageButton playPauseButton;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; taps made in that
     * window are ignored by the null check below.
     */
    PlayerService playerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        TextView lyrics = (TextView) findViewById(R.id.preview_lyrics);
        lyrics.setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = (ImageButton) findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    // pauseTrack toggles: the tests show that a tap after a pause resumes at the
                    // paused position and swaps the image back.
                    playerService.pauseTrack();
                }
            }
        });
        // Binds only to the running service: the notification that opens this screen belongs to it.
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; Android reports a leaked ServiceConnection if an
        // activity is destroyed while still bound.
        unbindService(connection);
        // Dropping the static reference keeps it from holding this destroyed activity's view.
        playPauseButton = null;
        super.onDestroy();
    }
}
