/*
 * Shows the full-screen stop button that disarms the alarm, and the ongoing notification opens
 * this screen. A tap reads the PIN from the default SharedPreferences. When a PIN is stored, a
 * dialog that cannot be cancelled asks for it, and only an exact match disarms; when no PIN is
 * stored, the tap disarms at once. Disarming stops ShakeService, opens PinSetupActivity and
 * cancels this app's notifications. When flash is on, it also clears the static blinking flags
 * that end the torch loop. The static blinkFlash here keeps its own isLightOn and blinking state,
 * separate from ShakeService's.
 */
package com.ixvarex.donttouchmyphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FinalActivity extends Activity {

    /**
     * The stop button. onCreate sizes it, and its click handler runs the disarm flow.
     */
    ImageView deact;
    /**
     * Torch state for this class's blinkFlash. It is static, so the posted Runnable and every
     * instance share one value.
     */
    static boolean isLightOn = false;
    /**
     * Starts true, so a loop started here keeps ticking until something sets it false.
     */
    static boolean blinking = true;

    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final);

        // Hides the status bar so the stop screen fills the display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        deact = (ImageView) findViewById(R.id.stopBtn);

        // Scales the button from a 1080x1920 reference, 448 of 1080 wide and 448 of 1920 high. On
        // a 720x1280 screen that is 720*448/1080 = 298 by 1280*448/1920 = 298 pixels, because
        // integer division truncates.
        RelativeLayout.LayoutParams stopParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 448 / 1080, getResources().getDisplayMetrics().heightPixels * 448 / 1920);
        stopParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        deact.setLayoutParams(stopParams);

        deact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // An empty default means no PIN was saved. That case skips the dialog and disarms
                // directly in the else branch.
                String pincheck = prefs.getString("PIN", "");
                if (pincheck.length() > 0) {
                    final Dialog dialog1 = new Dialog(FinalActivity.this);
                    dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog1.setContentView(R.layout.dialog_dismisss);
                    // Not cancelable, so back or a tap outside cannot close the prompt. Only a
                    // correct PIN dismisses it.
                    dialog1.setCancelable(false);
                    final EditText ab1 = (EditText) dialog1.findViewById(R.id.ab1);
                    final ImageView yes = (ImageView) dialog1.findViewById(R.id.yes);
                    LinearLayout popx = (LinearLayout) dialog1.findViewById(R.id.popx);

                    // The popup, PIN field and OK button use the same 1080x1920 reference scaling
                    // as the stop button.
                    RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 908 / 1080, getResources().getDisplayMetrics().heightPixels * 408 / 1920);
                    popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    popx.setLayoutParams(popupParams);

                    RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 791 / 1080, getResources().getDisplayMetrics().heightPixels * 106 / 1920);
                    pinParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ab1.setLayoutParams(pinParams);

                    RelativeLayout.LayoutParams yesParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 234 / 1080, getResources().getDisplayMetrics().heightPixels * 104 / 1920);
                    yesParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    yes.setLayoutParams(yesParams);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // compareTo returns 0 only for identical strings, so the entry must
                            // match the stored PIN exactly, including case.
                            if(ab1.getText().toString().compareTo(prefs.getString("PIN","")) == 0) {
                                // Stopping the service runs its onDestroy, which unregisters the
                                // sensor and stops and releases the alarm sound.
                                stopService(new Intent(FinalActivity.this, ShakeService.class));
                                startActivity(new Intent(FinalActivity.this, PinSetupActivity.class));
                                RemoveNotification();
                                dialog1.dismiss();

                                // MyUtils is constructed with this context right before its static
                                // pref is read.
                                new MyUtils(FinalActivity.this);
                                boolean bflash = MyUtils.pref.getBoolean("flash", false);

                                // Clears ShakeService's flag, which its running blinkFlash loop
                                // reads, so that loop ends at its next tick; FinalActivity's own
                                // flag is cleared too. The service's onDestroy releases the camera.
                                if(bflash){
                                    blinking = ShakeService.blinking = false;
                                }
                            }else{
                                // A wrong PIN leaves the dialog open for another try.
                                Toast.makeText(FinalActivity.this, R.string.incorrect_pin, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    dialog1.show();
                }else {
                    // These are the same disarm steps as for a correct PIN, without the dialog and
                    // without the flash flag reset.
                    stopService(new Intent(FinalActivity.this, ShakeService.class));
                    startActivity(new Intent(FinalActivity.this, PinSetupActivity.class));
                    RemoveNotification();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * cancelAll removes every notification this app posted, including the ongoing one that
     * PinSetupActivity posts with id 2.
     */
    void RemoveNotification(){
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
    }

    /**
     * Toggles the torch every 500 ms while blinking is true. Each run flips isLightOn and then
     * calls blinkFlash again to schedule the next tick. new Handler() binds to the calling
     * thread's Looper, so the caller needs one, as the UI thread here has. Any exception in the
     * runnable is caught and ends the loop.
     */
    public static void blinkFlash(){
        Camera camera = Camera.open();
        final Camera.Parameters finalP = camera.getParameters();
        Handler handler = new Handler();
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
                    e.toString();
                }
            }
        }, 500);
    }

}
