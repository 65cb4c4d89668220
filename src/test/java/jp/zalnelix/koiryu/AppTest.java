/*
 * Robolectric tests that drive the app's activities, notification service and request class
 * against ApiServer, which setUp starts over HTTPS. start returns early once the server runs, so
 * tests note the size of its REQUESTS log before acting and check only the entries after that
 * point. Volley answers on its own threads, so tapStartAndWait clicks Start and then polls the
 * main looper through idleUntil until an activity start shows up. A listener set in setUp stores
 * each MediaPlayer the app creates in player.
 */
package jp.zalnelix.koiryu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import apiserver.ApiServer;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Null until the code under test creates a MediaPlayer; the create listener overwrites it on
     * each creation.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The host's part: Robolectric is told about the title music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    @Test
    public void launcherShowsLogoThenTitleAfterTwoSeconds() throws Exception {
        // The launcher is looked up from the manifest, so the test follows whatever activity is
        // declared as the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Read before setup so that the two-second deadline is counted from creation.
        long created = SystemClock.uptimeMillis();
        Activity logo = Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() moves the clock on a few frames: count from onCreate.
        ShadowLooper.idleMainLooper(created + 1999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // Nothing may start before 2000 ms. For example, if setup moved the clock 40 ms, the first
        // idle runs 1959 ms, and the next 1 ms reaches exactly 2000.
        assertNull(shadowOf(logo).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(TitleActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleMusicLoopsWhileShownAndPlaysAgainOnReturn() {
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        // From here on the player keeps a device's state rules (create() passes through a state that they refuse).
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // setup has run create, start and resume, so by now the music must be looping and playing.
        assertTrue(player.isLooping() && player.isPlaying());
        title.pause();
        assertFalse(player.isPlaying());
        title.resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void startRegistersOnFirstRunThenLogsInWithStoredDeviceAndSession() throws Exception {
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        int before = ApiServer.REQUESTS.size();
        // No device_id is stored yet, so this first tap must register the device and then log in.
        Intent game = tapStartAndWait(title.get());
        assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
        assertNotNull(prefs.getString("device_id", null));
        String session = prefs.getString("session_id", null);
        assertNotNull(session);
        // Both calls carry an empty session cookie because no session is stored before the first
        // login.
        assertEquals(List.of("POST /device/register/ session_id=", "POST /login/ session_id="),
                ApiServer.REQUESTS.subList(before, before + 2));

        title.pause().resume();
        assertNotNull(tapStartAndWait(title.get()));
        // On the second tap a device_id is stored, so only login is sent, and its cookie carries
        // the session from the first run.
        assertEquals(List.of("POST /login/ session_id=" + session),
                ApiServer.REQUESTS.subList(before + 2, ApiServer.REQUESTS.size()));
        // Each login issues a new session, and the new one replaces the stored value.
        assertNotEquals(session, prefs.getString("session_id", null));
    }

    @Test
    public void loginRefusedForUnknownDeviceStaysOnTitle() throws Exception {
        // The server never registered this id, so login is refused with code 2 and no session is
        // sent back.
        prefs.edit().putString("device_id", "never-issued").commit();
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        int before = ApiServer.REQUESTS.size();
        // Null means no activity started during the full ten-second wait.
        assertNull(tapStartAndWait(title));
        assertTrue(ApiServer.REQUESTS.size() > before);
        assertNull(prefs.getString("session_id", null));
    }

    @Test
    public void gsonRequestParsesBySerializedNameAndTurnsUnreadableRepliesIntoParseErrors() {
        // Only parseNetworkResponse is called, so the null headers, params and listeners are never
        // used.
        GsonRequest<TestModel> test = new GsonRequest<>("https://api-server.example/", TestModel.class, null, null, null, null);
        // The key is Name but the field is name, so this passes only if TestModel maps the key by
        // its serialized name.
        assertEquals("恋", test.parseNetworkResponse(reply("{\"Name\":\"恋\"}")).result.name);
        assertTrue(test.parseNetworkResponse(reply("<html>")).error instanceof ParseError);
    }

    @Test
    public void gameScreenLoadsWithSessionAndLeavingItSchedulesReminder() {
        prefs.edit().putString("session_id", "session-1").commit();
        ActivityController<WebViewActivity> game = Robolectric.buildActivity(WebViewActivity.class).setup();
        // The WebView is the activity's whole content view, so it is the only child of the content
        // frame.
        WebView web = (WebView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://api-server.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("session_id=session-1", CookieManager.getInstance().getCookie("https://api-server.example/"));

        // onStop runs twice here, yet a single alarm must remain.
        game.pause().stop().restart().resume().pause().stop();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // Allows one minute of slack for the time between onStop and this line.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, alarms.get(0).getTriggerAtMs(), 60000);
        ShadowPendingIntent operation = shadowOf(alarms.get(0).operation);
        assertTrue(operation.isServiceIntent() && operation.getSavedIntent().getComponent().getClassName().equals(NotificationService.class.getName()));
    }

    @Test
    public void reminderPostsRandomMessageButNotExpiredOneAndTapOpensLauncher() throws Exception {
        Field field = NotificationService.class.getDeclaredField("NOTIFICATION_MESSAGES");
        field.setAccessible(true);
        // The private message array is read by reflection so that every posted text can be checked
        // against it.
        List<String> messages = Arrays.asList((String[]) field.get(null));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each run posts notification id 1, replacing the one before. Its text must be found in
        // the array (index at least 0) and must never be the last entry.
        for (int start = 1; start <= 100; start++) {
            Robolectric.buildService(NotificationService.class).create().startCommand(0, start);
            int index = messages.indexOf(shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
            assertTrue(index >= 0 && index < messages.size() - 1);
        }
        Notification notification = shadowOf(manager).getNotification(1);
        // The title is the app name, and tapping the notification opens the launcher activity.
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    private static NetworkResponse reply(String json) {
        // The explicit UTF-8 charset lets parseCharset decode the Japanese character correctly.
        return new NetworkResponse(200, json.getBytes(StandardCharsets.UTF_8),
                Map.of("Content-Type", "application/json; charset=UTF-8"), false);
    }

    private static Intent tapStartAndWait(TitleActivity title) throws InterruptedException {
        title.findViewById(R.id.start_button).performClick();
        idleUntil(() -> shadowOf(title).peekNextStartedActivity() != null);
        // This gives null if idleUntil ran out of time, because nothing was started.
        return shadowOf(title).getNextStartedActivity();
    }

    /** Volley answers on its own threads: idles the main looper until the condition holds (10 s at most). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 polls spaced 20 ms apart make the ten seconds. The sleep comes only after a failed
        // check. On timeout the method returns without error, and the caller's own check reports
        // the failure.
        for (int wait = 0; wait < 500; wait++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
    }
}
