// Replaces the maker's library: the video view that plays a background video silently, in a loop.
package com.galnono.android.game.library.background;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class BGVideoView extends VideoView {
    public BGVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the view and plays uri from the start, muted and looping. */
    public void play(Uri uri) {
        setVisibility(View.VISIBLE);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.setVolume(0f, 0f);
            }
        });
        setVideoURI(uri);
        start();
    }

    /** Stops the playback and hides the view. */
    public void stop() {
        stopPlayback();
        setVisibility(View.GONE);
    }
}
