/*
 * Shows a full-screen entry screen whose go image is its only action; a tap moves the user to
 * StartActivity and removes this screen from the task.
 */
package com.ixvarex.donttouchmyphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Launcher screen: its one button opens StartActivity and closes this screen.
 */
public class MainActivity extends Activity {

    ImageView go;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hides the status bar while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        go = (ImageView) findViewById(R.id.go);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, StartActivity.class));
                // Finishing drops this screen from the back stack, so Back from StartActivity does
                // not land here; StartActivity's back button starts a new MainActivity instead.
                finish();
            }
        });
    }
}
