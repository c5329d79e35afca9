/*
 * Shows a splash layout for three seconds, then opens HookActivity on the first launch or
 * DashboardActivity on later ones, and closes itself either way. The first-launch flag comes from
 * Globals.preferences, so Globals.init has to run before that field is read.
 */
package edu.bridarel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class MainActivity extends AppCompatActivity {

    /**
     * Splash delay in milliseconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Globals.init(this);
        SharedPreferences preferences = Globals.preferences;

        // A missing key defaults to true, so a fresh install counts as a first launch.
        boolean isFirst = preferences.getBoolean("isFirst",true);
        Log.e(",isFIRST",String.valueOf(isFirst));
        if(isFirst) {


            // The flag is cleared at once, before the delay, so even if the app closes during the
            // splash, the next launch goes to the dashboard.
            preferences.edit().putBoolean("isFirst", false).apply();

            new Handler().postDelayed(new Runnable() {

                /****
                 * Show Splash Screen for SPLASH_DISPLAY_LENGTH milliseconds
                 ****/

                @Override
                public void run() {
                    Intent i = new Intent(MainActivity.this, HookActivity.class);
                    startActivity(i);
                    // close this activity
                    finish();
                }
            }, SPLASH_DISPLAY_LENGTH);
        }
        else
        {

            new Handler().postDelayed(new Runnable() {

                /****
                 * Show Splash Screen for SPLASH_DISPLAY_LENGTH milliseconds
                 ****/

                @Override
                public void run() {
                    Intent i = new Intent(MainActivity.this, DashboardActivity.class);
                    startActivity(i);
                    // close this activity
                    finish();
                }
            }, SPLASH_DISPLAY_LENGTH);
        }

    } // onCreate

    /**
     * Back is ignored so the splash cannot be dismissed before it forwards.
     */
    @Override
    public void onBackPressed() {
    }
}
