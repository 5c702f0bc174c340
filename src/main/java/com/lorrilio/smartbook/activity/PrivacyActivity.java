/*
 * Shows the privacy text taken from the privasi column of the first TInformasi row. The text is
 * rendered through Main.getHtmlText, and the Up button closes the screen with RESULT_CANCELED.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.orhanobut.logger.Logger;

import ui.ViewFinder;
import ui.activity_privacy;

public class PrivacyActivity extends AppCompatActivity {
    private activity_privacy ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ui = new activity_privacy(new ViewFinder(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays empty when the table has no rows or the query throws, so an empty text is rendered
        // then.
        String privasi = "";
        Cursor cursor = null;
        try {
            cursor = Main.getCurrentDB().query("TInformasi", new String[]{"privasi"}, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                privasi = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        ui.lbl_privasi.setText(Main.getHtmlText(privasi));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Reports a cancelled result to any caller waiting on this screen before it closes.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
