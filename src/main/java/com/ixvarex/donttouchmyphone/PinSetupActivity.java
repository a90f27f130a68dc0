/*
 * Arms the alarm. The user toggles flash and vibration, which are saved as the "flash" and
 * "vibration" booleans that ShakeService and FinalActivity read. For the start button, onClick
 * launches a background task that waits one second, starts ShakeService and posts an ongoing
 * notification. A tap on that notification opens FinalActivity in a fresh task. The task then
 * closes every activity in this task, and back returns to StartActivity.
 */
package com.ixvarex.donttouchmyphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PinSetupActivity extends Activity {

    private EditText pinEditText;
    private TextView mLevelTextView;
    /**
     * Current toggle states. onCreate loads them from MyUtils.pref, and each toggle's click
     * handler flips its own.
     */
    boolean bvibrate, bflash;
    ImageView flasha, vibrata, acti, backy;
    LinearLayout boxy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin_setup);
        pinEditText = (EditText) findViewById (R.id.pinEditText);
        flasha = (ImageView) findViewById(R.id.flasha);
        vibrata = (ImageView) findViewById(R.id.vibrata);
        acti = (ImageView) findViewById(R.id.startBtn);
        backy = (ImageView) findViewById(R.id.backy);
        boxy = (LinearLayout) findViewById(R.id.boxy);

        // Trying to get the saved preferences from SharedPreences
        new MyUtils(PinSetupActivity.this);
        // Both toggles default to off when the preference was never written.
        bflash = MyUtils.pref.getBoolean("flash", false);
        bvibrate = MyUtils.pref.getBoolean("vibration", false);

        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 930 / 1080, getResources().getDisplayMetrics().heightPixels * 506  / 1920);
        boxParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        boxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        boxy.setLayoutParams(boxParams);

        // One LayoutParams object is shared by both toggles, so changing it resizes both. The
        // 25-pixel left margin is a raw pixel count and is not scaled like the sizes.
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 146 / 1080, getResources().getDisplayMetrics().heightPixels * 69  / 1920);
        toggleParams.leftMargin = 25;
        toggleParams.gravity = Gravity.CENTER_VERTICAL;
        flasha.setLayoutParams(toggleParams);
        vibrata.setLayoutParams(toggleParams);

        RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 448 / 1080, getResources().getDisplayMetrics().heightPixels * 448  / 1920);
        startParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        acti.setLayoutParams(startParams);

        backy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Now Setting the state of the toggle correctly on the basis of the shared preferences

        int flashid;

        // The saved value picks the initial image, and the click handlers below keep the image in
        // step with bflash and bvibrate.
        if(bflash){
            flashid = R.drawable.presed;
        }else {
            flashid = R.drawable.unpresed;
        }
        flasha.setImageResource(flashid);

        int vibrateid;

        if(bvibrate){
            vibrateid = R.drawable.presed;
        }else {
            vibrateid = R.drawable.unpresed;
        }
        vibrata.setImageResource(vibrateid);


        flasha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bflash){
                    flasha.setImageResource(R.drawable.unpresed);
                }else {
                    flasha.setImageResource(R.drawable.presed);
                }
                // The flag flips after the image swap. commit writes the new value synchronously,
                // so ShakeService reads the current choice when the alarm fires.
                bflash = !bflash;
                MyUtils.editor.putBoolean("flash", bflash);
                MyUtils.editor.commit();
            }
        });

        vibrata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bvibrate){
                    vibrata.setImageResource(R.drawable.unpresed);
                }else {
                    vibrata.setImageResource(R.drawable.presed);
                }
                bvibrate = !bvibrate;
                MyUtils.editor.putBoolean("vibration", bvibrate);
                MyUtils.editor.commit();
            }
        });
    }

    /**
     * Only the start button's id is handled; any other id does nothing. Arming runs on a new
     * thread so the one-second wait never blocks the UI thread.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.startBtn:

                new Thread(new StartServiceTask()).start();
                break;
        }
    }

    /**
     * Delay in milliseconds between the start tap and arming.
     */
    public static final long ARM_DELAY_MS = 1000;

    /**
     * Waits ARM_DELAY_MS (1000 ms), then arms ShakeService, posts the
     * notification and closes the task. If the sleep is interrupted, the service still starts.
     */
    class StartServiceTask implements Runnable{

        @Override
        public void run() {

            try{
                Thread.sleep(ARM_DELAY_MS);
            }catch (InterruptedException e){ e.printStackTrace();}
            // ShakeService's onStartCommand then registers the accelerometer listener and prepares
            // the alarm sound.
            startService(new Intent(PinSetupActivity.this, ShakeService.class));
            createNotification();

            // finishAffinity closes this activity and the ones below it in the task, while the
            // service and the notification stay.
            ActivityCompat.finishAffinity(PinSetupActivity.this);
        }
    }

    /**
     * Builds an ongoing notification, which the user cannot swipe away. FinalActivity's
     * RemoveNotification cancels it on disarm.
     */
    void createNotification(){
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);
        Intent notifyIntent = new Intent(this, FinalActivity.class);
        // NEW_TASK with CLEAR_TASK starts FinalActivity as the only activity of a fresh task.
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and updates its extras.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifBuilder.setContentTitle(getString(R.string.app_name));
        notifBuilder.setContentText(getString(R.string.notifText));
        notifBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notifBuilder.setOngoing(true);
        notifBuilder.setContentIntent(notifyPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 2 means arming again replaces this notification instead of adding another.
        mNotifyMgr.notify(2, notifBuilder.build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes this activity, and the explicit start brings back
        // StartActivity so the PIN and time can be changed.
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
