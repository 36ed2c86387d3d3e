/*
 * Checks that tapping a finished download in the download list opens the right player for the
 * file. setUp writes a short video and an mp3 into the app's download folder and records both as
 * COMPLETED downloads. It also installs ShadowMediaPlayer hooks: every media source reports a 1000
 * ms duration, and every MediaPlayer created is collected in players. The first test follows each
 * row into PlayActivity or MainActivity, and assertPlaying checks the player that screen started.
 * The second test stores a video player package in the default preferences and expects the row to
 * send an ACTION_VIEW intent with a content URI instead.
 */
package com.fennovo.studio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.DownloadListActivity;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.TestKit;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants.DownloadState;
import com.fennovo.studio.video.PlayActivity;
import com.fennovo.studio.video.SampleVideo;

import io.github.tortetor.music.id3tag.Mp3EditorActivity;
import io.github.tortetor.music.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Finished downloads open in the in-app players, or in the player chosen in settings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in setUp, one entry per MediaPlayer built. assertPlaying
     * reads it, so it must be cleared before a second screen is checked.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File clip;
    private File song;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        // The files go where CommonUtils reports the download folder, so the list rows resolve to
        // them.
        File dir = new File(CommonUtils.getDownloadPath(app));
        // The arguments ask for one second of a 160x120 test pattern at 10 frames per second,
        // encoded as mpeg4.
        clip = MediaSupport.ffmpeg(new File(dir, "movie.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-c:v", "mpeg4");
        song = MediaSupport.mp3(new File(dir, "tune.mp3"), "A", "B", "C", null);
        // Ids 31 and 32 each tie a URL to the file made above, in COMPLETED state with its
        // extension, so the list shows two finished rows.
        TestKit.record(31, "http://cdn.test/movie.mp4", clip, null, DownloadState.COMPLETED.value, "mp4");
        TestKit.record(32, "http://cdn.test/tune.mp3", song, null, DownloadState.COMPLETED.value, "mp3");
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // the players can reach STARTED once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void videoAndAudioRowsOpenTheInAppPlayers() throws Exception {
        DownloadListActivity list = TestKit.openDownloaded();

        TestKit.row(list, "movie.mp4").performClick();
        // getNextStartedActivity takes the intent off the activity's queue, so the audio row's
        // intent at 85 is the next one read.
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), video.getStringExtra("path_vido"));

        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, video).setup().get();
        // Runs the work the player screen posted to the main looper, including its prepare and
        // start, before the player state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(clip);
        // The ratio button cycles default -> 16:9 -> 4:3 -> default.
        TextView ratio = (TextView) ((SampleVideo) play.findViewById(R.id.video_player)).findViewById(R.id.moreScale);
        StringBuilder labels = new StringBuilder();
        // Three taps go through the whole cycle once, so the last label is the default again; each
        // label is followed by '|' to match the expected string.
        for (int i = 0; i < 3; i++) {
            ratio.performClick();
            labels.append(ratio.getText()).append('|');
        }
        assertEquals(app.getString(R.string.video_ratio_16) + "|" + app.getString(R.string.video_ratio_4) + "|"
                + app.getString(R.string.video_ratio) + "|", labels.toString());

        TestKit.row(list, "tune.mp3").performClick();
        Intent audio = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), audio.getStringExtra("play_path"));
        assertTrue(audio.getStringArrayListExtra("play_path_list").contains(song.getAbsolutePath()));

        // The video player from PlayActivity is still in the list; without clearing it,
        // assertPlaying would see two players and fail on the count.
        players.clear();
        MainActivity music = Robolectric.buildActivity(MainActivity.class, audio).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(song);
        assertEquals("tune.mp3", ((TextView) music.findViewById(R.id.tv_music_title)).getText().toString());

        // A bare RoboMenuItem carrying only the id is passed straight to onOptionsItemSelected, so
        // no menu has to be inflated.
        music.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_tags));
        Intent edit = shadowOf(music).getNextStartedActivity();
        assertEquals(Mp3EditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), edit.getStringExtra("play_path"));
    }

    @Test
    public void chosenPlayerGetsAFileProviderUri() throws Exception {
        // commit writes synchronously, so the stored package is already there when the row click
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_player_video_pkg_key), "org.example.videoplayer").commit();
        DownloadListActivity list = TestKit.openDownloaded();

        TestKit.row(list, "movie.mp4").performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("org.example.videoplayer", view.getPackage());
        assertEquals("video/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        // The URI's authority has to equal this string exactly.
        assertEquals("com.fennovo.fac.fileProvider", uri.getAuthority());
        assertEquals(clip.getName(), uri.getLastPathSegment());
    }

    /**
     * Passes only if exactly one MediaPlayer was created since players was last cleared, its data
     * source is the file's absolute path, and it is in STARTED state.
     */
    private void assertPlaying(File file) {
        assertEquals(1, players.size());
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
    }
}
