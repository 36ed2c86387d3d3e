/*
 * Robolectric tests of the merge and convert step for finished downloads, run with real media made
 * by MediaSupport. Each test stores task rows through TestKit.record, calls startConversion on the
 * TaskManager's DownloadDao or taps a row in the download list, and waits with a ConversionWatcher
 * for the end or error event. The checks then read the task rows, the files in the download
 * directory and ffprobe's view of the output. The watcher is always made before the conversion
 * starts so that it cannot miss the event.
 */
package com.fennovo.studio.media;

import static com.fennovo.studio.TestKit.record;
import static com.fennovo.studio.media.MediaSupport.m4a;
import static com.fennovo.studio.media.MediaSupport.streams;
import static com.fennovo.studio.media.MediaSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.DownloadListActivity;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.TestKit;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.event.EventStat;
import com.fennovo.studio.provider.LosslessConverter;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants.DownloadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Finished downloads that wait for it are merged or converted by LosslessConverter (over ffmpeg). */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    /**
     * The process is reset in setUp, and the download directory is made again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private DownloadDao tasks;

    @Before
    public void setUp() {
        TestHost.freshProcess();
        dir = new File(CommonUtils.getDownloadPath(app));
        dir.mkdirs();
        tasks = TaskManager.getInstance();
    }

    @Test
    public void waitingVideoAndAudioAreMergedIntoOneMp4() throws Exception {
        File clip = video(new File(dir, "clip.mp4"));
        File sound = m4a(new File(dir, "clip.m4a"));
        // The video row points at the audio URL as its partner and waits as a video half, and the
        // audio row points back at the video.
        DownloadInfo v = record(11, "http://cdn.test/clip.mp4", clip, "http://cdn.test/clip.m4a", DownloadState.WAIT_V.value, "mp4");
        record(12, "http://cdn.test/clip.m4a", sound, "http://cdn.test/clip.mp4", DownloadState.WAIT_AM.value, "m4a");

        MediaSupport.ConversionWatcher watcher = new MediaSupport.ConversionWatcher();
        // startConversion returns 1 when a conversion was started.
        assertEquals(1, tasks.startConversion(v));
        // A type of 0 on the returned event is the successful end.
        EventStat end = watcher.await();

        assertEquals(11, end.getId());
        assertEquals(0, end.getType());
        // The merged file takes the video's base name plus "-reformat-16842960" and keeps the mp4
        // extension.
        File merged = new File(dir, "clip-reformat-16842960.mp4");
        assertEquals(Arrays.asList("mpeg4,video", "aac,audio"), Arrays.asList(MediaSupport.run("/usr/bin/ffprobe", "-v", "error",
                "-show_entries", "stream=codec_name,codec_type", "-of", "csv=p=0", merged.getPath()).split("\\s+")));
        assertEquals(merged.getAbsolutePath(), tasks.findById(11L).getConvertedPath());
        // The audio half and both sources are gone once merged.
        assertNull(tasks.findById(12L));
        assertFalse(clip.exists());
        assertFalse(sound.exists());
    }

    @Test
    public void waitingAudioBecomesMp3At128k() throws Exception {
        File song = m4a(new File(dir, "song.m4a"));
        // An audio row with no partner is converted alone rather than merged.
        DownloadInfo a = record(13, "http://cdn.test/song.m4a", song, null, DownloadState.WAIT_A.value, "m4a");

        MediaSupport.ConversionWatcher watcher = new MediaSupport.ConversionWatcher();
        assertEquals(1, tasks.startConversion(a));
        assertEquals(0, watcher.await().getType());

        // The mp3 is named from the source's base name with "_16842960" added.
        File mp3 = new File(dir, "song_16842960.mp3");
        // One audio stream, encoded as mp3 at 128000 bit/s.
        assertEquals(Arrays.asList("mp3,audio,128000"), streams(mp3));
        assertEquals(mp3.getAbsolutePath(), tasks.findById(13L).getConvertedPath());
        assertFalse(song.exists());
    }

    @Test
    public void converterErrorsAreStoredAsFailures() throws Exception {
        File broken = new File(dir, "broken.mp4");
        // Text bytes under an mp4 name, so the converter cannot open the video.
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a video".getBytes());
        }
        File sound = m4a(new File(dir, "broken.m4a"));
        DownloadInfo v = record(14, "http://cdn.test/broken.mp4", broken, "http://cdn.test/broken.m4a", DownloadState.WAIT_V.value, "mp4");
        // The audio half is still downloading when the first call is made.
        record(15, "http://cdn.test/broken.m4a", sound, "http://cdn.test/broken.mp4", DownloadState.DOWN_AM.value, "m4a");

        // The audio half is still downloading: nothing starts yet.
        assertEquals(-DownloadState.DOWN_AM.value, tasks.startConversion(v));

        // Once it waits too, the audio side starts the merge, which fails on the broken video.
        tasks.updateStatusById(15L, DownloadState.WAIT_AM.value);
        MediaSupport.ConversionWatcher watcher = new MediaSupport.ConversionWatcher();
        // The merge can also be started from the audio row. The event and the stored error still
        // belong to the video row, 14.
        assertEquals(1, tasks.startConversion(tasks.findById(15L)));
        EventStat failed = watcher.await();

        assertEquals(14, failed.getId());
        // A failure is reported with a count of -100. The error code goes in the type, and the
        // row's progress is set to the negative of that code.
        assertEquals(-100, failed.getCount());
        assertEquals(LosslessConverter.LOSSLESS_CONVERTER_ERROR_ADD_FILE, failed.getType());
        assertEquals(-LosslessConverter.LOSSLESS_CONVERTER_ERROR_ADD_FILE, tasks.findById(14L).getProgress());
        assertFalse(new File(dir, "broken-reformat-16842960.mp4").exists());
        // A failed merge deletes neither source and leaves no partial output.
        assertTrue(broken.exists() && sound.exists());
    }

    @Test
    public void failedRowShowsFailureAndTapRetries() throws Exception {
        File song = m4a(new File(dir, "retry.m4a"));
        record(16, "http://cdn.test/retry.m4a", song, null, DownloadState.WAIT_A.value, "m4a");
        // A negative converter error code stored as the progress marks the row as a failed
        // conversion.
        tasks.updateProgressById(16L, -LosslessConverter.LOSSLESS_CONVERTER_ERROR_OPEN_OUTPUT);

        DownloadListActivity list = TestKit.openDownloaded();
        TextView info = (TextView) TestKit.row(list, "retry.m4a").findViewById(R.id.tv_info);
        assertTrue(info.getText().toString(), info.getText().toString().endsWith(app.getString(R.string.wait_converted_failed)));

        MediaSupport.ConversionWatcher watcher = new MediaSupport.ConversionWatcher();
        // Tapping the failed row shows the "wait" toast and starts the conversion again.
        TestKit.row(list, "retry.m4a").performClick();
        assertEquals(app.getString(R.string.wait_reformat), ShadowToast.getTextOfLatestToast());
        // The conversion that started is this row's.
        assertEquals(16, watcher.await().getId());
    }
}
