/*
 * Test helpers that shell out to /usr/bin/ffmpeg and /usr/bin/ffprobe to make small media files
 * and to read back their streams. They also provide ConversionWatcher, which blocks a test until a
 * conversion's end or error event arrives on EventBus. Every command goes through run, which fails
 * the test on a timeout or a non-zero exit. ConversionWatcher registers itself when built, so it
 * has to exist before the conversion it watches starts.
 */
package com.fennovo.studio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.fennovo.studio.event.EventStat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Media made with ffmpeg, and a conversion's end, for the tests. */
public final class MediaSupport {

    private MediaSupport() {
    }

    /**
     * stderr is merged into stdout, and the output is read fully before waitFor so that a full
     * pipe cannot stall the process. The merged output becomes the failure message on a non-zero
     * exit, and the trimmed output is returned.
     */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        assertTrue("timed out: " + Arrays.toString(command), p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out.toString(), 0, p.exitValue());
        return out.toString().trim();
    }

    public static File ffmpeg(File out, String... args) throws Exception {
        // The fixed options make ffmpeg quiet, keep it from reading stdin, and let it overwrite an
        // existing output. The caller's arguments follow, and the output path always goes last.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        // The parent directory is created first, because ffmpeg does not create it.
        out.getParentFile().mkdirs();
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** A 2 s video without sound, as a DASH-style video download. */
    public static File video(File out) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-c:v", "mpeg4");
    }

    /** A 2 s AAC sound in an M4A. */
    public static File m4a(File out) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac");
    }

    /** A one-colour PNG. */
    public static File png(File out, String colour) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "color=c=" + colour + ":s=32x32", "-frames:v", "1");
    }

    /** A 1 s MP3 with an ID3v2 tag (artist, album, title and cover), or with no tag at all when cover is null. */
    public static File mp3(File out, String artist, String album, String title, File cover) throws Exception {
        if (cover == null) {
            // With no cover, every tag is switched off and input metadata is dropped, so the file
            // carries no tag at all.
            return ffmpeg(out, "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libmp3lame",
                    "-id3v2_version", "0", "-write_id3v1", "0", "-map_metadata", "-1");
        }
        // The sine tone provides the audio and the image provides a video stream that is copied
        // unchanged. ID3v2.3 then writes the three text tags, and the image stream is marked as
        // the front cover.
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=duration=1", "-i", cover.getAbsolutePath(),
                "-map", "0:a", "-map", "1:v", "-c:a", "libmp3lame", "-c:v", "copy", "-id3v2_version", "3",
                "-metadata", "artist=" + artist, "-metadata", "album=" + album, "-metadata", "title=" + title,
                "-metadata:s:v", "comment=Cover (front)");
    }

    /** "codec_name,codec_type,bit_rate" per stream (ffprobe's order). */
    public static List<String> streams(File file) throws Exception {
        // ffprobe prints each stream's fields in its own order, whatever order is requested. The
        // whitespace split yields one string per stream.
        return Arrays.asList(run("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,bit_rate", "-of", "csv=p=0", file.getAbsolutePath()).split("\\s+"));
    }

    /** Waits for a conversion's END or error event, then for its thread to finish its work. */
    public static class ConversionWatcher {
        /**
         * Counted down on the first matching event, which wakes await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Both fields are written on the posting thread and read on the test thread, which is why
         * they are volatile.
         */
        private volatile EventStat result;
        private volatile Thread thread;

        public ConversionWatcher() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(EventStat event) {
            // Only type 0 and types above 0x8000 end the wait, and other events pass through. The
            // error type checked in ConversionTest's failure test passes this filter.
            if (event.getType() == 0 || event.getType() > 0x8000) {
                result = event;
                thread = Thread.currentThread();
                done.countDown();
            }
        }

        public EventStat await() throws InterruptedException {
            assertTrue("conversion did not end", done.await(60, TimeUnit.SECONDS));
            // The posting thread can still be writing rows after the event, so the watcher waits
            // up to 60 s for that thread to end.
            thread.join(60000);
            EventBus.getDefault().unregister(this);
            // Unregisters and then runs main-thread work left over, so the rows and toasts are
            // settled before the test reads them.
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }
    }
}
