/*
 * Plays a list of audio files one at a time through a single MediaPlayer and shows the title, the
 * position and a play/pause label. onCreate builds the list and starts the current entry. play
 * releases the old player and prepares a new one asynchronously, starting it once it is ready. The
 * end of a file moves forward, the buttons move either way with wrap-around, and the menu opens
 * the tag editor for the current file.
 */
package io.github.tortetor.music.ui.main;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.logging.core.DebugLog;

import io.github.tortetor.music.R;
import io.github.tortetor.music.id3tag.Mp3EditorActivity;
import io.github.tortetor.music.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The music player: plays "play_path" out of the list "play_path_list" with MediaPlayer, moves
 * on to the next file when one ends, and opens the tag editor for the file it plays.
 */
public class MainActivity extends BaseActivity {

    private final ArrayList<String> playList = new ArrayList<>();
    private int current;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next release, when mediaPlayer is always non-null, so
     * callers test it before asking the player anything.
     */
    private boolean prepared;
    private TextView titleView;
    private TextView positionView;
    private Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_main);
        setupTitle(this, R.string.music_player);
        titleView = (TextView) findViewById(R.id.tv_music_title);
        positionView = (TextView) findViewById(R.id.tv_music_position);
        playPauseButton = (Button) findViewById(R.id.btn_play_pause);

        String path = getIntent().getStringExtra("play_path");
        ArrayList<String> list = getIntent().getStringArrayListExtra("play_path_list");
        if (list != null) {
            playList.addAll(list);
        }
        // The given path is put first when the list lacks it: list [a, b] with path c becomes [c,
        // a, b] and current is 0; with path b, current is 1.
        if (path != null && !playList.contains(path)) {
            playList.add(0, path);
        }
        if (playList.isEmpty()) {
            finish();
            return;
        }
        current = path != null ? playList.indexOf(path) : 0;

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the size keeps the value non-negative, because Java's % keeps the sign:
                // from 0 in a list of 3 this gives 2, the last entry.
                play((current - 1 + playList.size()) % playList.size());
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play((current + 1) % playList.size());
            }
        });
        play(current);
    }

    /** Plays the list's entry at index from its start. */
    private void play(int index) {
        // Releasing first keeps one player at a time and resets prepared, so play/pause taps do
        // nothing until the new file is ready.
        releasePlayer();
        current = index;
        final String path = playList.get(index);
        titleView.setText(new File(path).getName());
        // The position is one-based: index 0 in a 3-entry list passes 1 and 3.
        positionView.setText(getString(R.string.music_position, index + 1, playList.size()));
        playPauseButton.setText(R.string.music_pause);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of a file moves forward only and stops after the last entry, while the
                // Next button wraps to the first.
                if (current + 1 < playList.size()) {
                    play(current + 1);
                } else {
                    playPauseButton.setText(R.string.music_play);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.error("play error " + what + " " + path);
                playPauseButton.setText(R.string.music_play);
                Toast.makeText(MainActivity.this, R.string.music_play_error, Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener and playback does not advance.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.error("play failed " + e + " " + path);
            playPauseButton.setText(R.string.music_play);
            Toast.makeText(this, R.string.music_play_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void togglePlay() {
        if (mediaPlayer == null) {
            play(current);
        } else if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setText(R.string.music_play);
        } else if (prepared) {
            mediaPlayer.start();
            playPauseButton.setText(R.string.music_pause);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_music_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_tags) {
            // Playback pauses while the tags are edited.
            if (prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setText(R.string.music_play);
            }
            Intent intent = new Intent(this, Mp3EditorActivity.class);
            // The editor gets the current file under the same extra name that this screen reads.
            intent.putExtra("play_path", playList.get(current));
            startActivity(intent);
            return true;
        }
        // Other items, Up among them, go to BaseActivity, which finishes the screen on Up.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here frees the player so it stops with the screen.
        releasePlayer();
    }
}
