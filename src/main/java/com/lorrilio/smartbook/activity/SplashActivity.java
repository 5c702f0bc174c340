/*
 * Runs at launch: it sets up the logger and waits about one second. It then makes sure the
 * external storage write permission is granted before opening the local and current databases
 * through Main. The activity then finishes without starting another one itself.
 */
package com.lorrilio.smartbook.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.util.AndroidUtil;

public class SplashActivity extends AppCompatActivity
{
    private static final int PERMISSION_REQ_WRITE_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up before anything else so that later code can log.
        AndroidUtil.initLogger();
        super.onCreate(savedInstanceState);

        try {
            // Blocks the calling thread for about 1000 ms before the permission check.
            Thread.sleep(1000);
        } catch (Exception e) {
            //do nothing
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // initApp is deferred to onRequestPermissionsResult, so the return keeps it from
            // running twice.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQ_WRITE_STORAGE);
            return;
        }

        initApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode)
        {
            case PERMISSION_REQ_WRITE_STORAGE:
            {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    initApp();
                }
                else
                {
                    finish();
                }
            }
            break;
            default:
            {
                //do nothing
            }
            break;
        }
    }

    private void initApp()
    {
        //create local database and open connection for current database
        Main.initLocalDB(SplashActivity.this);
        // The local database is opened first, then the current one.
        Main.initCurrentDB(SplashActivity.this);

        finish();
    }
}
