package com.solbetia.iyeah;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the splash layout briefly, then opens MainActivity and finishes so Back cannot return to
 * it.
 */
public class SplashScreenActivity extends AppCompatActivity {
    private static final long SPLASH_SCREEN_DELAY = 1200;
    private Timer timer;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // Must be requested before the content is set, or the window feature cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.activity_splash);

        TimerTask task = new TimerTask(){

            @Override
            public void run()
            {
                // Runs on the Timer's background thread, not the UI thread.
                Intent intent = new Intent().setClass(SplashScreenActivity.this, MainActivity.class );
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Close the activity so the user won't able to go back this
                // activity pressing Back button
                finish();
            }

        };

        timer = new Timer();

        // Show the splash screen for SPLASH_SCREEN_DELAY milliseconds
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the task if the user left before the delay ended, and ends the timer's thread.
        timer.cancel();
    }
}
