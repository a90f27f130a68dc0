/*
 * Collects the alarm settings: a PIN and a time of day picked in a TimePickerDialog. The picked
 * time is written at once to the "sp" preferences under "real" for ShakeService. The PIN is
 * written to the default preferences for FinalActivity, but only when the start button is handled
 * with both fields filled. That step then opens PinSetupActivity, and back goes to MainActivity.
 */
package com.ixvarex.donttouchmyphone;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class StartActivity extends Activity {

    /**
     * Current time, captured each time the picker opens and used as the dialog's initial time.
     */
    private int mHour, mMinute;
    private EditText pinEditText;
    ImageView btnTimePicker, back;
    EditText txtTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final ImageView start = (ImageView) findViewById(R.id.start);
        pinEditText =(EditText)findViewById(R.id.pinEditText);
        back = (ImageView) findViewById(R.id.back);

        btnTimePicker = (ImageView) findViewById(R.id.btn_time);
        txtTime = (EditText) findViewById(R.id.in_time);


        // Sizes use the 1080x1920 reference. The PIN field, for example, is 919 of 1080 wide, so
        // 720*919/1080 = 612 pixels on a 720-wide screen.
        LinearLayout.LayoutParams timeButtonParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 329 / 1080, getResources().getDisplayMetrics().heightPixels * 112  / 1920);
        timeButtonParams.gravity = Gravity.CENTER_VERTICAL;
        btnTimePicker.setLayoutParams(timeButtonParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 70 / 1080, getResources().getDisplayMetrics().heightPixels * 70  / 1920);
        back.setLayoutParams(backParams);

        RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 567 / 1080, getResources().getDisplayMetrics().heightPixels * 143  / 1920);
        start.setLayoutParams(startParams);

        RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 919 / 1080, getResources().getDisplayMetrics().heightPixels * 127  / 1920);
        pinEditText.setLayoutParams(pinParams);

        // pinParams is the object the field now holds, so this margin, set after setLayoutParams,
        // still applies at the first layout.
        pinParams.bottomMargin = (getResources().getDisplayMetrics().heightPixels * 70 / 1920);


        back.setOnClickListener(new BackClickListener());

        btnTimePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Get Current Time
                final Calendar c = Calendar.getInstance();
                mHour = c.get(Calendar.HOUR_OF_DAY);
                mMinute = c.get(Calendar.MINUTE);



                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(StartActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                // Unpadded "H:m" text, such as "19:5" for 7:05 PM, which
                                // ShakeService parses with "HH:mm".
                                String st = hourOfDay+":"+minute;

                                txtTime.setText(st);
                                // The time is saved at once, before the PIN, so a picked time
                                // persists even if start is never pressed.
                                save_STRING("real", st);
                            }
                        }, mHour, mMinute, false);
                timePickerDialog.show();
            }
        });

    }

    /**
     * commit writes synchronously and returns whether it succeeded. onTimeSet ignores the result.
     */
    public boolean save_STRING(String name, String value) {
        final SharedPreferences settings = getSharedPreferences("sp",
                MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        return editor.commit();
    }
        /**
         * Reads the same "sp" file and keys that save_STRING writes.
         */
        public String get_STRING(String name, String defaultValue) {
            final SharedPreferences settings = getSharedPreferences("sp",
                    MODE_PRIVATE);
            return settings.getString(name, defaultValue);
        }

    public void onClick(View v) {

        String pin = pinEditText.getText().toString();
        String time = txtTime.getText().toString();

        switch (v.getId()){
            case R.id.start:
                // Both the PIN and the time field must be non-empty. Otherwise focus moves to the
                // PIN field and a reminder is shown.
                if (pin.length()==0 || time.equals("")) {
                    pinEditText.requestFocus();
                    Toast.makeText(this, "Please set PIN and Timer both", Toast.LENGTH_SHORT).show();
                } else {
                    startPinSetup();
                }
                break;

        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            onBackPressed();

        }
    }

    private void startPinSetup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();

        // Stored in the default preferences under "PIN", where FinalActivity checks it on disarm.
        // commit completes before PinSetupActivity starts.
        edit.putString("PIN", pinEditText.getText().toString());
        edit.commit();
        startActivity(new Intent(this, PinSetupActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes this screen, and MainActivity is then opened explicitly.
        startActivity(new Intent(this, MainActivity.class));
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
