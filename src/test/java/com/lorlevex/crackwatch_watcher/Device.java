/*
 * Plays the device and its surroundings for Robolectric tests: start resets the app's static
 * singletons and network flags by reflection, fakes memory, disk stats and WorkManager, launches
 * the games server as a separate JVM and starts a clock thread. online feeds a Wi-Fi network to
 * whatever ConnectivityManager callbacks the app has registered, and waitUntil polls a condition
 * while idling the main looper so that posted replies are delivered. start has to run before each
 * test, since the other helpers rely on the running server and freshly reset singletons.
 */
package com.lorlevex.crackwatch_watcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.CWRPrefs;
import com.lorlevex.crackwatch_watcher.models.VolleyQueue;
import com.lorlevex.crackwatch_watcher.models.cacheImagesProvider;
import com.lorlevex.crackwatch_watcher.models.myRewardedVideo;
import com.lorlevex.crackwatch_watcher.models.myUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Plays the device's part for the tests: the games server, network callbacks, memory, WorkManager. */
public final class Device {
    private static Process server;
    private static Thread clock;

    private Device() {
    }

    /** A fresh app process: the singletons of the last test are dropped, the device is set up. */
    public static Application start() {
        try {
            // Reads the private static field reflectively; a missing field fails the test with an
            // AssertionError.
            Field queue = VolleyQueue.class.getDeclaredField("instance");
            queue.setAccessible(true);
            if (queue.get(null) != null) { // the last test's replies are not delivered to this one
                ((VolleyQueue) queue.get(null)).getRequestQueue().cancelAll(request -> true);
                ((VolleyQueue) queue.get(null)).getRequestQueue().stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // With each instance nulled, the next getInstance builds a fresh one against this test's
        // application.
        setStatic(CWRPrefs.class, "instance", null);
        setStatic(Billing.class, "instance", null);
        setStatic(myRewardedVideo.class, "instance", null);
        setStatic(cacheImagesProvider.class, "instance", null);
        setStatic(VolleyQueue.class, "instance", null);
        // The network state in myUtils is static, so it is put back to offline with no callbacks
        // recorded, as in a new process.
        setStatic(myUtils.class, "isInternetAvailable", false);
        setStatic(myUtils.class, "internet_type", null);
        setStatic(myUtils.class, "haveNetworkCallbacksBeenRegistered", false);
        setStatic(MainActivity.class, "comingFromFilter", false);
        // Nulling both WorkManager instances lets the initialiser below create a new one for this
        // application.
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Two gibibytes of available memory.
        memory.availMem = 2L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The files directory reports all of its blocks as free and available.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
        // Runs WorkManager's initialiser provider under the app's authority, as happens at app
        // start.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app.getPackageName() + ".workmanager-init");
        startServer();
        startClock();
        return app;
    }

    /**
     * The device's clock for myUtils.waitFor: the tests' clock stands still, so while a thread of
     * the app busy-waits there, time moves on as real time would and the wait ends as on a device.
     */
    private static synchronized void startClock() {
        // Starts only once per JVM; the daemon thread outlives each test and keeps watching.
        if (clock != null) return;
        clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                // Every 50 ms of real sleep, all thread stacks are scanned; if any frame is
                // myUtils.waitFor the shadow clock moves 50 ms, once per pass even when several
                // threads are waiting.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                    if (Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("waitFor")
                            && frame.getClassName().equals(myUtils.class.getName()))) {
                        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                        break;
                    }
            }
        }, "device clock");
        // A daemon thread does not keep the JVM alive once the tests end.
        clock.setDaemon(true);
        clock.start();
    }

    /** A preference of the app, by its key's resource. */
    public static String pref(int key) {
        Application app = RuntimeEnvironment.getApplication();
        // The value is cast to String, so only string-valued preferences can be read here.
        return (String) CWRPrefs.getInstance(app).getPrefValue(app.getString(key));
    }

    public static void setPref(int key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        CWRPrefs.getInstance(app).setPrefValue(app.getString(key), value);
    }

    /** Delivers the device's Wi-Fi network to the callbacks the app registered. */
    public static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network id 1, with Wi-Fi transport and the internet capability.
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only callbacks registered before this call are served; each gets onAvailable and then
        // onCapabilitiesChanged.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** Idles the main looper while background threads work, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        // The timeout counts wall time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling runs what background threads posted to the main looper, such as request
            // replies, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the view that shows the text, as a user would. */
    public static void click(View root, String text) {
        // Depth-first: every TextView in the subtree whose text matches is clicked, not just the
        // first, and a matching view is not searched further.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) click(((android.view.ViewGroup) root).getChildAt(i), text);
    }

    public static void layout(View view, int width, int height) {
        // EXACTLY specs force this size whatever the layout params say; laying out at the origin
        // is what makes a RecyclerView bind its visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    public static synchronized void startServer() {
        // If the port already accepts connections no process is launched and server is left as it
        // was, so stopServer only stops a process started here.
        if (serverUp()) return;
        try {
            // A separate JVM runs the server class, with its classpath and data directory taken
            // from system properties; its output goes to the test console.
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("server.classes"), "server.GamesServer", System.getProperty("server.dir"))
                    .inheritIO().start();
            Process started = server;
            // The shutdown hook kills the process if the JVM exits while it is still running.
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Polls every 100 ms for up to 20 s until the server accepts connections.
        long end = System.currentTimeMillis() + 20000;
        while (!serverUp()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("games server did not start");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static synchronized void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waiting for exit means the server is really gone before the test continues without
            // it.
            server.waitFor();
            server = null;
        }
    }

    private static boolean serverUp() {
        // Up means a TCP connection to the local port succeeds; any failure counts as down.
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            // setAccessible allows private fields to be written; any reflective failure fails the
            // test.
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
