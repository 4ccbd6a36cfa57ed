/*
 * Splash screen. It shows its layout and, after 2 seconds, opens home with the last stored space,
 * clearing the task, or opens the landing screen when no space is stored. startActivity is
 * overridden so that both routes leave with a fade-out.
 */
package com.calmevel.morespace.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.UserPreferences;

public class LauncherActivity extends AppCompatActivity {

    /**
     * The space travels under "intent_space", which HomeActivity adopts when no space is selected
     * or the identifier differs. The cleared task means Back from home cannot return to this
     * screen.
     */
    private void openHomeWithSpace(final Space space){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(LauncherActivity.this, HomeActivity.class);
                intent.putExtra("intent_space", space);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        },2000);
    }

    private void openLanding(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(LauncherActivity.this, LandingActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2*1000);

    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // An enter animation of 0 and a fade-out for this screen apply to every start from here,
        // including both delayed routes.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
            Space space=UserPreferences.getInstance().getLastSpace();
            if(space==null){
                openLanding();
            } else {
                openHomeWithSpace(space);
            }

    }
}
