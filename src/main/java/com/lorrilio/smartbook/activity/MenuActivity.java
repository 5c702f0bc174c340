/*
 * A settings and about menu. It shows the app version and opens the profile, FAQ, privacy, terms,
 * update and contact screens. Two switches are bound to the allow_notification and
 * download_via_wifi flags of TApplicationVersion in Main's local database. The switches take their
 * state from the table before their listeners are attached, and after that each toggle is written
 * straight back.
 */
package com.lorrilio.smartbook.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.orhanobut.logger.Logger;

import ui.ViewFinder;
import ui.activity_menu;

public class MenuActivity extends AppCompatActivity {

    private activity_menu ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_menu);
        ui = new activity_menu(new ViewFinder(this));
        setSupportActionBar(ui.toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title is cleared so the toolbar shows only the up arrow and its layout.
        getSupportActionBar().setTitle(null);
        // The version is shown as major.minor.
        ui.lbl_versi.setText(Main.MAJOR_VERSION + "." + Main.MINOR_VERSION);
        ui.lbl_profil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, ProfileActivity.class);
                intent.putExtra("initial_settings", false);
                startActivity(intent);
            }
        });
        ui.lbl_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, FaqActivity.class);
                startActivity(intent);
            }
        });
        ui.lbl_kebijakan_privasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
        ui.lbl_syarat_ketentuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, SyaratActivity.class);
                startActivity(intent);
            }
        });
        Switch switchNotifikasi = this.findViewById(R.id.switch_notifikasi);
        Switch switchDownloadViaWifi = this.findViewById(R.id.switch_download_via_wifi);
        boolean allow_notification = false;
        boolean download_via_wifi = false;
        Cursor cursor = null;
        try {
            // No selection is given, but only the first row is used, and an empty table or a
            // failed query leaves both switches off.
            cursor = Main.getLocalDB().query("TApplicationVersion", new String[]{"allow_notification", "download_via_wifi"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Only the value 1 counts as on, and any other stored value reads as off.
                if (cursor.getInt(0) == 1) {
                    allow_notification = true;
                } else {
                    allow_notification = false;
                }
                if (cursor.getInt(1) == 1) {
                    download_via_wifi = true;
                } else {
                    download_via_wifi = false;
                }
            }
        } catch (Exception ex) {
            Logger.e(ex, "Failed run SQL");
        } finally {
            if (cursor != null) cursor.close();
        }
        // The switches are set before the listeners are attached, so filling in the starting state
        // writes nothing back.
        switchNotifikasi.setChecked(allow_notification);
        switchDownloadViaWifi.setChecked(download_via_wifi);
        switchNotifikasi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues cv = new ContentValues();
                // The Boolean is stored by SQLite as 1 or 0, which matches the == 1 test used when
                // reading.
                cv.put("allow_notification", isChecked);
                // A null where clause updates every row of the table, and unlike the read, this
                // write has no try/catch around it.
                Main.getLocalDB().update("TApplicationVersion", cv, null, null);
            }
        });
        switchDownloadViaWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues cv = new ContentValues();
                cv.put("download_via_wifi", isChecked);
                Main.getLocalDB().update("TApplicationVersion", cv, null, null);
            }
        });
        ui.lbl_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, UpdateActivity.class);
                // Tells UpdateActivity that it was opened from this menu.
                intent.putExtra("from_menu_activity", true);
                startActivity(intent);
            }
        });
        ui.lbl_hubungi_kami.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MenuActivity.this, ContactUsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes the menu.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
