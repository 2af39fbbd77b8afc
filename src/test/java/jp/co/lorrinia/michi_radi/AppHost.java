package jp.co.lorrinia.michi_radi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.co.lorrinia.michi_radi.service.LocationUpdatesService;
import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.util.AppSettings;
import jp.co.lorrinia.michi_radi.util.Utils;
import judgeserver.JudgeServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part under Robolectric: the judge server stand-in on this machine, the binding
 * of LocationUpdatesService, the device's media player, and a clean process state per test.
 */
public final class AppHost {
    /** Query strings the judge server stand-in received at /judge, oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private static HttpContext server;
    private static Path data;

    private AppHost() {
    }

    public static void startServer() throws IOException {
        data = Files.createTempFile("judge", ".properties");
        Files.copy(Paths.get("stubs/judge-server/judgeserver/judge.properties"), data,
                StandardCopyOption.REPLACE_EXISTING);
        server = JudgeServer.start(JudgeServer.DEFAULT_PORT, data);
        server.getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/judge")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    if (query == null) {
                        byte[] body = exchange.getRequestBody().readAllBytes();
                        query = new String(body, StandardCharsets.UTF_8);
                        exchange.setStreams(new java.io.ByteArrayInputStream(body), null);
                    }
                    requests.add(query);
                }
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "records requests";
            }
        });
    }

    public static void stopServer() {
        server.getServer().stop(0);
    }

    /** Changes one value of the stand-in's data file. */
    public static void setData(String key, String value) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        properties.setProperty(key, value);
        try (Writer writer = Files.newBufferedWriter(data, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }

    /** A fresh process: the app's static state as at start, the host's services in place. */
    public static void reset(boolean grantPermissions) throws Exception {
        MainApplication.firstBoot = false;
        MainApplication.permissionFlag = false;
        MainApplication.FROM_PERMISSION = false;
        MainApplication.UPDATE_FORCED = false;
        MainApplication.UPDATE_PROCESSING = false;
        MainApplication.SERVICE_STOP_IN_BACKGROUND = false;
        MainApplication.SHOW_DEVICE_LOCATION_DIALOG = false;
        MainApplication.ON_PLAYED = false;
        MainApplication.STOP_NOW = false;
        MainApplication.FIRST_SEND_LOCATION = false;
        MainApplication.LAST_JUDGE_NONEINFO = false;
        MainApplication.REQUEST_LOCATION_UPDATE_DONE = false;
        MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.NONE;
        MainApplication.ENTERING_FENCES.clear();
        MainApplication.ERROR_JUDGE_INFO_PLAYED = 0;
        MainApplication.appSettings = new AppSettings();
        MainApplication.mediaPlayer = null;
        Utils.BOUND_STATE = false;
        Utils.LOCATION_SERVICE = null;
        MainActivity.instance = null;
        setStatic(Class.forName("jp.co.lorrinia.michi_radi.util.SoundControl"), "instance", null);
        setStatic(Class.forName("jp.co.lorrinia.michi_radi.util.PermissionManager"), "mNotifySnack", true);
        setStatic(Class.forName("com.google.android.gms.location.GeofencingClient"), "listener", null);
        ((List<?>) getStatic(Class.forName("com.google.android.gms.location.GeofencingClient"), "registrations")).clear();
        requests.clear();
        players.clear();

        Application app = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        // the device plays every sound for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Android creates the bound service on bindService
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
    }

    /** What the media players were given to play, oldest first. */
    public static List<String> played() {
        List<String> sources = new java.util.ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            try {
                Field source = DataSource.class.getDeclaredField("dataSource");
                source.setAccessible(true);
                sources.add((String) source.get(player.getDataSource()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return sources;
    }

    /** How a raw sound of the app is given to the media player. */
    public static String raw(int id) {
        return "android.resource://jp.co.lorrinia.MICHI_RADI/" + id;
    }

    /** Runs the main looper and background tasks until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the app's background tasks of a test run out, so that none reaches the next test. */
    public static void settle() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor executor =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    /** A GPS fix as the device reports it. */
    public static void fix(double lat, double lon, float speedKmh) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speedKmh / 3.6f);
        location.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
