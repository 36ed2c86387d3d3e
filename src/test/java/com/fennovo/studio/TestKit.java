package com.fennovo.studio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Steps the tests share: waiting for other threads, list rows, preference rows, stored downloads. */
public final class TestKit {

    private TestKit() {
    }

    /**
     * Runs the main looper until the condition holds: the work runs on other threads, which post to
     * the main looper (FileDownloader with short delays, so its clock runs too).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(10); // until a post, at most 10 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Opens the download list on its "downloaded" tab. */
    public static DownloadListActivity openDownloaded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadListActivity.class).putExtra("key_tab_download", 1);
        return Robolectric.buildActivity(DownloadListActivity.class, intent).setup().get();
    }

    /** The screen's list laid out tall enough to bind every row, once the main looper has run. */
    public static RecyclerView laidOut(Activity screen, int listId) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        return list;
    }

    public static View row(Activity screen, int listId, int position) {
        return laidOut(screen, listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The download list's row showing this name. */
    public static View row(Activity downloads, String name) {
        RecyclerView list = laidOut(downloads, R.id.recyclerview);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the preference's row in the settings list, as the user does. */
    public static void tap(Activity settings, Preference preference) {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** Stores a download record of this file, as the download lists read it. */
    public static DownloadInfo record(long id, String url, File file, String cover, int status, String format) {
        DownloadInfo info = new DownloadInfo(id, url, file.getAbsolutePath(), "", file.getName(), cover,
                status, 0, 0, format, null, "https://example.com/page", 0, 0, 0);
        DatabaseHelper.getDaoSession().getTasksManagerModelDao().insertOrReplace(info);
        return info;
    }
}
