package com.fennovo.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.FileProvider;

import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.util.ClickThrottle;
import com.fennovo.studio.website.WebsiteSync;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

/** The host's part that the tests share: the device's network, ports, the download service, a new process for each test. */
public final class TestHost {

    private TestHost() {
    }

    /** A connected active network of this type. */
    public static void network(int type) {
        shadowOf(connectivity()).setActiveNetworkInfo(networkInfo(type, true));
    }

    /** A network of this type, named as a device names it ("WIFI" or "MOBILE"). */
    public static NetworkInfo networkInfo(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        return info;
    }

    /** No active network. */
    public static void noNetwork() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** A port on this machine that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The host's part of FileDownloader's start: once the app asks for the download service, the
     * host creates and starts it (in the app's process, as assets/filedownloader.properties says).
     */
    public static void startDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        TestKit.waitFor("service asked for", () -> {
            Intent next = shadowOf(app).peekNextStartedService();
            boolean downloader = next != null && next.getComponent().getClassName().contains("FileDownloadService");
            if (next != null && !downloader) {
                shadowOf(app).getNextStartedService();
            }
            return downloader;
        });
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestKit.waitFor("service connected", () -> FileDownloader.getImpl().isServiceConnected());
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * What a device's new process starts with. Robolectric keeps static state from the test before:
     * FileProvider's roots in that test's storage folders, singletons holding that test's
     * application, the event bus (with that test's subscribers, and its main-thread delivery
     * waiting for ever if that test's looper was dropped with its message in it), the last tap's
     * time on that test's clock, the update tip, and the download service if that test bound it.
     */
    public static void freshProcess() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(TaskManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WebsiteSync.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClickTime", -1L);
        sharkApplication.hasUpdate = false;
        sharkApplication.showUpdateTip = false;
        if (FileDownloader.getImpl().isServiceConnected()) {
            // Unbinding stops the service through this test's application: that stop is not this test's.
            FileDownloader.getImpl().unBindService();
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        }
    }
}
