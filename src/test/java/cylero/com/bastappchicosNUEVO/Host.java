/*
 * Shared setup for the Robolectric tests; prepare must run first in each test. It points the app's
 * SERVER_URL preference at a running DataServer and gives the app a fresh temporary shared
 * storage. It also binds SoundService and makes the media player accept any source. launch then
 * starts the launcher activity through start, which remembers its controller in started and drains
 * the main looper. idle and idleUntil drive the paused main looper, so asynchronous loads finish
 * before a test asserts.
 */
package cylero.com.bastappchicosNUEVO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import cylero.com.bastappchicosNUEVO.services.SoundService;
import cylero.com.bastappchicosNUEVO.util.AudioFiles;
import cylero.com.bastappchicosNUEVO.util.MessengerApps;

import dataserver.DataServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app under Robolectric, as a phone would do it: the data server
 * (the stand-in in stubs/) in the app's server setting, SoundService bound, a media player that
 * takes any source (each source is recorded in {@link #played}), shared storage, the launcher
 * activity started.
 */
public final class Host {

    /**
     * Created once and kept for the whole run; a test may point the app at another server through
     * setServer.
     */
    public static DataServer server;
    /**
     * Cleared by every prepare, so it holds only the sources opened in the current test, in the
     * order they were opened.
     */
    public static final List<DataSource> played = new ArrayList<>();
    private static File storage;

    private Host() {
    }

    public static Application prepare() {
        try {
            // Only the first call creates the server and the storage folder; later tests reuse
            // both.
            if (server == null) {
                server = new DataServer(new File("stubs/data"), 0);
                storage = Files.createTempDirectory("storage").toFile();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A phone's shared storage, with Downloads in it, at one path for the whole run (FileProvider
        // keeps the roots it found), emptied for each test.
        AudioFiles.deleteRecursive(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        setServer(app, server.url());
        // When the app binds to SoundService, it gets the binder of the service created here, so
        // its playSound calls run real service code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundService.class),
                Robolectric.buildService(SoundService.class).create().get().onBind(null));
        played.clear();
        // Every source any MediaPlayer opens is recorded and reported as a 1000 ms sound with no
        // preparation delay, so players prepare and start without real media.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return app;
    }

    public static void setServer(Application app, String url) {
        // commit, not apply, so the value is on disk before the caller's next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SERVER_URL", url).commit();
    }

    /** Installs a messenger app, then runs the start's check of which messengers are installed. */
    public static void installMessenger(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Called after the install, so the stored result includes the new package.
        MessengerApps.storeMessengerInstalled(app);
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry, not from a name fixed in
        // the tests.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return start(Robolectric.buildActivity(launcher, intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity started last, for a test that stops and starts it again as the phone does. */
    public static ActivityController<? extends Activity> started;

    public static <T extends Activity> T start(ActivityController<T> controller) {
        started = controller;
        // setup takes the activity through create, start, postCreate, resume and visible; idle
        // then runs what those steps posted.
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, the clock going on with it, until the condition holds (ten seconds at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // The ten-second limit is real time. Each round moves the looper clock 10 ms and then
        // sleeps 10 ms, so background threads such as network loads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
