/*
 * Drives the whole alarm path as a user would. arm seeds the stores, presses start on the options
 * screen, takes FinalActivity's intent from the ongoing notification and builds ShakeService from
 * the service intent that arming sent. move feeds accelerometer readings through the shadow sensor
 * manager, and clock moves the time of day by replacing the default time zone, which restoreZone
 * undoes after each test. arm must run first in every test, since service, controller and
 * finalIntent are only set there.
 */
package com.ixvarex.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Arming, the alarm on a shake, and disarming with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this captures the zone before that test's clock
     * calls change it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SensorManager sensors;
    private ShakeService service;
    /**
     * Kept so a test can destroy the service and check what its teardown releases.
     */
    private ServiceController<ShakeService> controller;
    /**
     * The notification's content intent, used to open FinalActivity the way a tap on the
     * notification would.
     */
    private Intent finalIntent;

    @Before
    public void phone() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, getDefaultSensor in move finds none and ShakeService
        // has nothing to register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source reports a 1000 ms duration and no preparation delay, so the alarm
        // player can prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // 10:00 local is after the "0:0" time most tests save and before the "11:0" one.
        clock(10, 0);
    }

    /** Sets the time zone so that the local time is now about the given hour and minute. */
    private static void clock(int hours, int minutes) {
        // Epoch millis modulo one day give the UTC time since midnight, since epoch days start at
        // UTC midnight.
        long sinceMidnight = System.currentTimeMillis() % Duration.ofDays(1).toMillis();
        long local = Duration.ofHours(hours).plusMinutes(minutes).toMillis();
        // Example: at 15:30 UTC, sinceMidnight is 55,800,000 and local for 10:00 is 36,000,000, so
        // the offset is −19,800,000 ms (−5.5 h) and local time reads 10:00. Minutes passing while
        // a test runs make it approximate.
        TimeZone.setDefault(new SimpleTimeZone((int) (local - sinceMidnight), "clock"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Arms from the options screen, then starts ShakeService from the intent that arming sent. */
    private PinSetupActivity arm(boolean flash, boolean vibration, String real) throws Exception {
        // commit writes synchronously, so the values are in place before the activity is built and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("flash", flash).putBoolean("vibration", vibration).commit();
        // The saved time lives in the "sp" file under "real", apart from the default preferences
        // holding flash and vibration.
        app.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("real", real).commit();
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        setup.findViewById(R.id.startBtn).performClick();
        // Polls up to 250 × 20 ms, five seconds, and stops as soon as the activity is finishing.
        for (int i = 0; i < 250 && !setup.isFinishing(); i++) {
            Thread.sleep(20);
        }
        // The ongoing notification is posted with id 2.
        Notification notification = notifications().getNotification(2);
        finalIntent = shadowOf(notification.contentIntent).getSavedIntent();
        // Building from the intent arming sent gives onStartCommand the same extras;
        // startCommand(0, 1) passes no flags and start id 1.
        controller = Robolectric.buildService(ShakeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
        return setup;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void move(float x, float y) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 9.8f}).build());
    }

    private MediaPlayer alarm() {
        // Read by reflection from the private backgroundAlarm field, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(service, "backgroundAlarm");
    }

    private static void tick() {
        // Runs main-looper tasks falling due in the next 500 ms; the blinking test expects one
        // light change per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void armStartsServicePostsNotificationAndFinishes() throws Exception {
        PinSetupActivity setup = arm(false, false, "0:0");
        assertTrue(setup.isFinishing());
        Notification notification = notifications().getNotification(2);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.notifText), shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(FinalActivity.class.getName(), finalIntent.getComponent().getClassName());
        assertTrue(shadowOf(sensors).hasListener(service));
    }

    @Test
    public void shakeBeforeTheSavedTimeDoesNothing() throws Exception {
        arm(true, true, "11:0");
        // A reading at rest, then one shifted 5 along x, a change the sounding test shows is
        // enough once the saved time has passed.
        move(0, 0);
        move(5, 0);
        assertFalse(alarm().isPlaying());
        assertTrue(shadowOf(sensors).hasListener(service));
    }

    @Test
    public void timeAfterMidnightArmedLateInTheEveningWaitsForTheNextDay() throws Exception {
        // At 23:50 a saved 0:10 is twenty minutes ahead on the next day, not 23 h 40 min past, so
        // a shake must stay silent.
        clock(23, 50);
        arm(false, false, "0:10");
        move(0, 0);
        move(5, 0);
        assertFalse(alarm().isPlaying());
    }

    @Test
    public void shakeFromTheSavedTimeSoundsBlinksAndVibrates() throws Exception {
        arm(true, true, "0:0");
        move(0, 0);
        // From rest, (1.5, 1.9) must not sound but (1.5, 5) must, so the service's shake threshold
        // lies between these two readings.
        move(1.5f, 1.9f);
        assertFalse(alarm().isPlaying());

        move(1.5f, 5);
        assertTrue(alarm().isPlaying());
        assertTrue(alarm().isLooping());
        // Once sounding, the service is expected to stop listening, so more shakes cannot restart
        // it.
        assertFalse(shadowOf(sensors).hasListener(service));
        assertEquals(700, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Flash blinks by toggling the camera preview: the first tick must flip it and the second
        // must flip it back.
        Camera camera = ReflectionHelpers.getStaticField(ShakeService.class, "camera");
        boolean light = shadowOf(camera).isPreviewing();
        tick();
        assertNotEquals(light, shadowOf(camera).isPreviewing());
        tick();
        assertEquals(light, shadowOf(camera).isPreviewing());
    }

    @Test
    public void wrongPinKeepsDialogRightPinDisarmsAndStopsBlinking() throws Exception {
        // A saved PIN makes FinalActivity ask for it before disarming.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PIN", "1234").commit();
        arm(true, false, "0:0");
        move(0, 0);
        move(5, 0);
        MediaPlayer alarm = alarm();
        Camera camera = ReflectionHelpers.getStaticField(ShakeService.class, "camera");
        FinalActivity disarm = Robolectric.buildActivity(FinalActivity.class, finalIntent).setup().get();
        disarm.findViewById(R.id.stopBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.ab1)).setText("4321");
        dialog.findViewById(R.id.yes).performClick();
        assertEquals(app.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStoppedService());

        ((EditText) dialog.findViewById(R.id.ab1)).setText("1234");
        dialog.findViewById(R.id.yes).performClick();
        disarmed(disarm);
        // After disarming, blinking must stop, so isLightOn stays the same across a tick.
        boolean light = ShakeService.isLightOn;
        tick();
        assertEquals(light, ShakeService.isLightOn);
        // The player was fetched before disarming, so destroying the service is checked on that
        // same player and camera.
        controller.destroy();
        assertFalse(alarm.isPlaying());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutPinStopDisarmsAtOnce() throws Exception {
        arm(false, false, "0:0");
        FinalActivity disarm = Robolectric.buildActivity(FinalActivity.class, finalIntent).setup().get();
        disarm.findViewById(R.id.stopBtn).performClick();
        // With no saved PIN, stop disarms at once without a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        disarmed(disarm);
    }

    /**
     * Disarming must stop ShakeService, clear the notification and return to the options screen.
     */
    private void disarmed(Activity disarm) {
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(PinSetupActivity.class.getName(), shadowOf(disarm).getNextStartedActivity().getComponent().getClassName());
    }
}
