/*
 * Runs the armed alarm. onStartCommand registers an accelerometer listener and prepares a looping
 * alarm sound at full media volume. Each sensor event is compared with the previous reading. A
 * shake on x or y past the noise threshold checks the current time of day against the time
 * StartActivity saved as "real". From that time onward, the shake starts the sound, the flash
 * blink loop and a vibration, then stops listening. FinalActivity clears the static blinking flag
 * to end the blink loop, and onDestroy releases the sensor, the sound and the camera.
 */
package com.ixvarex.donttouchmyphone;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ShakeService extends Service implements SensorEventListener {

    SensorManager sensorManager;
    private MediaPlayer backgroundAlarm;
    /**
     * False until the first event, which only records the baseline reading.
     */
    private boolean mInitialized;
    /**
     * Torch state and loop switch for blinkFlash. The alarm sets blinking from the flash
     * preference, and FinalActivity clears it on disarm.
     */
    static boolean isLightOn = false;
    static boolean blinking = true;
    /**
     * The camera that blinkFlash opens once and reuses on every tick; onDestroy releases it.
     */
    static Camera camera;
    /**
     * Minimum change on one axis, in m/s², that counts as movement. Smaller x and y changes are
     * treated as zero.
     */
    private final float NOISE = 2.0f;
    private float mLastX, mLastY, mLastZ;
    /**
     * Milliseconds from now until the set time, from the latest shake check. Zero or less means
     * the time has been reached.
     */
    long difference;
    /**
     * When this service was started, that is when the alarm was armed.
     */
    private final long armed = System.currentTimeMillis();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    public static void blinkFlash(){
        // Opens the camera on the first tick and reuses it afterwards. Each later call only reads
        // the parameters again.
        if (camera == null) camera = Camera.open();
        final Camera.Parameters finalP = camera.getParameters();
        // The Handler binds to the calling thread's Looper. The Runnable calls blinkFlash from
        // that thread, so every later tick stays on it.
        Handler handler = new Handler();
        // The torch toggles every 500 ms, one second per on-off cycle, until blinking is false and
        // the Runnable stops rescheduling.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (blinking) {
                        if (isLightOn) {
                            finalP.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(finalP);
                            camera.stopPreview();
                            isLightOn = false;
                        } else {
                            finalP.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(finalP);
                            camera.startPreview();
                            isLightOn = true;
                        }
                        blinkFlash();
                    }
                } catch (Exception e) {
                    Log.e("blinkFlash", e.toString());
                }
            }
        }, 500);
    }

    public void startVibrate(){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A single 700 ms vibration, not a repeating pattern.
        v.vibrate(700);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        backgroundAlarm.stop();
        backgroundAlarm.release();
        // Nulling the static camera lets a later blinkFlash open it afresh.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Movement detection through the accelerometer
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Each accelerometer event at the SENSOR_DELAY_UI rate goes to onSensorChanged.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        // The player is created here but starts only when the alarm fires. Looping keeps it
        // sounding until onDestroy stops it.
        backgroundAlarm = MediaPlayer.create(this,R.raw.test);
        backgroundAlarm.setLooping(true);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets media volume to its maximum. Flag 0 shows no volume UI and plays no sound.
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        getAccelerometer(sensorEvent);
    }

    private void getAccelerometer(SensorEvent event) {
        // Raises the alarm when the phone is moved once the set time has been reached

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (mInitialized) {
            // Example: a last x of 0.5 and a new x of 3.1 give deltaX 2.6, which is kept because
            // it is at least NOISE. A deltaY of 1.2 drops to 0, so the horizontal branch runs.
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            if (deltaX < NOISE) {
                deltaX = 0.0f;
            }
            if (deltaY < NOISE) {
                deltaY = 0.0f;
            }
            if (deltaZ < NOISE) {
                mLastX = x;
                mLastY = y;
                mLastZ = z;
            } else {
                mLastX = x;
                mLastY = y;
                mLastZ = z;
            }


            // If deltaX and deltaY are equal, including both zero after filtering, neither branch
            // runs and nothing fires.
            if (deltaX > deltaY) {
                // Horizontal shake detected
                Calendar rightNow = Calendar.getInstance();

                int currentHourIn24Format = rightNow.get(Calendar.HOUR_OF_DAY);
                int currentmin = rightNow.get(Calendar.MINUTE);
                // Minutes are not padded, so 9:05 becomes "9:5", which "HH:mm" still parses. Both
                // strings parse onto the same epoch day, so only the time of day is compared. With
                // 21:30 set and 20:15 now, difference = 75*60000 = 4500000 > 0, so nothing
                // happens. From 21:30 onward it is <= 0 and the alarm fires. A set time that lies
                // over twelve hours before arming, such as 00:10 armed at 23:50, counts for the
                // next day.
                String times = currentHourIn24Format + ":" + currentmin;
                String reals = get_STRING("real", "");
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    Date date1 = simpleDateFormat.parse(times);
                    Date date2 = simpleDateFormat.parse(reals);

                    difference = date2.getTime() - date1.getTime();
                    if (difference + System.currentTimeMillis() - armed < -12 * 60 * 60 * 1000) {
                        difference += 24 * 60 * 60 * 1000;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(difference > 0) {
                    Log.e("diffrence", "" + difference);
                    Log.e("current", "" + times);
                    Log.e("seted","" + reals);
                }else {
                    // Firing plays the sound first, then starts flash and vibration from the saved
                    // preferences.
                    backgroundAlarm.start();

                    new MyUtils(ShakeService.this);
                    boolean bflash = MyUtils.pref.getBoolean("flash", false);
                    boolean bvibrate = MyUtils.pref.getBoolean("vibration", false);

                    // blinking mirrors the flash choice, so the blinkFlash loop runs only when
                    // flash was enabled.
                    blinking = bflash;

                    if(bflash){
                        blinkFlash();
                    }

                    if(bvibrate){
                        startVibrate();
                    }
                    // Unregistering stops further events, so the alarm fires once. The sound keeps
                    // looping until the service is stopped.
                    sensorManager.unregisterListener(ShakeService.this);

                }
            } else if (deltaY > deltaX) {
                // Vertical shake detected
                Calendar rightNow = Calendar.getInstance();

                int currentHourIn24Format = rightNow.get(Calendar.HOUR_OF_DAY);
                int currentmin = rightNow.get(Calendar.MINUTE);
                String times = currentHourIn24Format + ":" + currentmin;
                String reals = get_STRING("real", "");
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    Date date1 = simpleDateFormat.parse(times);
                    Date date2 = simpleDateFormat.parse(reals);

                    difference = date2.getTime() - date1.getTime();
                    if (difference + System.currentTimeMillis() - armed < -12 * 60 * 60 * 1000) {
                        difference += 24 * 60 * 60 * 1000;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(difference > 0) {
                    Log.e("diffrence", "" + difference);
                    Log.e("current", "" + times);
                    Log.e("seted","" + reals);
                }else {
                    backgroundAlarm.start();

                    new MyUtils(ShakeService.this);
                    boolean bflash = MyUtils.pref.getBoolean("flash", false);
                    boolean bvibrate = MyUtils.pref.getBoolean("vibration", false);

                    blinking = bflash;

                    if(bflash){
                        blinkFlash();
                    }

                    if(bvibrate){
                        startVibrate();
                    }
                    sensorManager.unregisterListener(ShakeService.this);

                }
            }

        } else {
            // The first event only stores the baseline, so no alarm can fire on it.
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        // Every event ends by making its reading the new baseline, so deltas are always between
        // consecutive events.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    /**
     * Splits milliseconds into whole hours and leftover minutes. For example, 4500000 gives 1 hour
     * and 75 % 60 = 15 minutes, "1:15". Minutes are not padded.
     */
    private String calculateDifference(long until) {
        int hours = (int) (until / (60 * 60 * 1000));
        int min = (int) (until / (60 * 1000) % 60);
        return hours + ":" + min;
    }

    /**
     * Reads the "sp" preferences file that StartActivity.save_STRING writes, not the default file
     * that holds the PIN.
     */
    public String get_STRING(String name, String defaultValue) {
        final SharedPreferences settings = getSharedPreferences("sp",
                MODE_PRIVATE);
        return settings.getString(name, defaultValue);
    }

    /**
     * Scans the running services for one whose class name equals the full name of serviceClass.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
