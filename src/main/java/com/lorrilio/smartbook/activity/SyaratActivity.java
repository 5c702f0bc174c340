/*
 * Shows the terms text read from the TInformasi table, rendered through Main.getHtmlText. The Up
 * button closes the screen with a cancelled result.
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
import ui.activity_syarat_ketentuan;

public class SyaratActivity extends AppCompatActivity {

    private activity_syarat_ketentuan ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syarat_ketentuan);
        ui = new activity_syarat_ketentuan(new ViewFinder(this));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String syarat = "";

        Cursor cursor = null;
        try {
            // No selection is given, so if the table has several rows only the first row's syarat
            // value is used.
            cursor = Main.getCurrentDB().query("TInformasi", new String[] { "syarat" }, null, null, null, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                syarat = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A failed query or an empty table leaves an empty string to be rendered.
        ui.lbl_syarat.setText(Main.getHtmlText(syarat));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Sets a cancelled result for a caller that started this screen for a result, then
                // closes it.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
