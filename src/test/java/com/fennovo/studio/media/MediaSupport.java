package com.fennovo.studio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.DownloadListActivity;
import com.fennovo.studio.adapter.TaskAdapter;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.database.DatabaseHelper;
import com.fennovo.studio.event.EventStat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Media made with ffmpeg, stored download records and the downloaded list, for the media tests. */
public final class MediaSupport {

    private MediaSupport() {
    }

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
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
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
            return ffmpeg(out, "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libmp3lame",
                    "-id3v2_version", "0", "-write_id3v1", "0", "-map_metadata", "-1");
        }
        return ffmpeg(out, "-f", "lavfi", "-i", "sine=duration=1", "-i", cover.getAbsolutePath(),
                "-map", "0:a", "-map", "1:v", "-c:a", "libmp3lame", "-c:v", "copy", "-id3v2_version", "3",
                "-metadata", "artist=" + artist, "-metadata", "album=" + album, "-metadata", "title=" + title,
                "-metadata:s:v", "comment=Cover (front)");
    }

    /** "codec_name,codec_type,bit_rate" per stream (ffprobe's order). */
    public static List<String> streams(File file) throws Exception {
        return Arrays.asList(run("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,bit_rate", "-of", "csv=p=0", file.getAbsolutePath()).split("\\s+"));
    }

    /** Stores a finished download record the way the download list reads it. */
    public static DownloadInfo record(long id, String url, File file, String cover, int status, String format) {
        DownloadInfo info = new DownloadInfo(id, url, file.getAbsolutePath(), "", file.getName(), cover,
                status, 0, 0, format, null, "https://example.com/page", 0, 0, 0);
        DatabaseHelper.getDaoSession().getTasksManagerModelDao().insertOrReplace(info);
        return info;
    }

    /** Waits for a conversion's END or error event, then for its thread to finish its work. */
    public static class ConversionWatcher {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile EventStat result;
        private volatile Thread thread;

        public ConversionWatcher() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(EventStat event) {
            if (event.getType() == 0 || event.getType() > 0x8000) {
                result = event;
                thread = Thread.currentThread();
                done.countDown();
            }
        }

        public EventStat await() throws InterruptedException {
            assertTrue("conversion did not end", done.await(60, TimeUnit.SECONDS));
            thread.join(60000);
            EventBus.getDefault().unregister(this);
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }
    }

    /** Opens the downloaded list as its tab does. */
    public static DownloadListActivity openDownloaded() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DownloadListActivity.class);
        intent.putExtra("key_tab_download", 1);
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The downloaded list's row showing this name. */
    public static View row(Activity activity, String name) {
        RecyclerView list = findList(activity.getWindow().getDecorView());
        assertNotNull("no downloaded list", list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.tv_title)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof TaskAdapter) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
