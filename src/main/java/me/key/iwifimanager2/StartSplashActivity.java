package me.key.iwifimanager2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * 启动页
 */
public class StartSplashActivity extends Activity {
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After 3000 ms, opens MainActivity and finishes this page, so Back does not return to the
        // splash. Leaving the page first drops this in onDestroy.
        setContentView(R.layout.splash);//加载xml进页面
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(StartSplashActivity.this, MainActivity.class));
                finish();
            }
        }, 3000);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLogo);
        // Tapping the logo shows the str_copy text and does not skip the delay.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(StartSplashActivity.this, getResources().getString(R.string.str_copy), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
