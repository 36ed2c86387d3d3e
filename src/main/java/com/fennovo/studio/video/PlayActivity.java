/*
 * Shows one local video in a SampleVideo and starts it at once, with the file's name as the
 * screen's title; the player is paused with the activity and released when the activity is
 * destroyed.
 */
package com.fennovo.studio.video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fennovo.fac.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the video file passed as "path_vido" in a SampleVideo.
 */
public class PlayActivity extends AppCompatActivity {

    private SampleVideo videoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        videoPlayer = (SampleVideo) findViewById(R.id.video_player);

        String path = getIntent().getStringExtra("path_vido");
        // Without a path there is nothing to play, and returning here keeps the player from being
        // started with no source.
        if (path == null) {
            finish();
            return;
        }
        String name = new File(path).getName();
        setTitle(name);
        List<VideoSource> sources = new ArrayList<>();
        sources.add(new VideoSource(name, path));
        videoPlayer.startPlayback(sources, false, name);
        videoPlayer.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the player's resources; it also runs after an early finish in onCreate,
        // because the view was found before the path check.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }
}
