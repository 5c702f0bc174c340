/*
 * Shows the information screen for a simulation question group and leads on to the sub-chapter
 * picker. The group id, group name and subtitle are read from the launching intent, and the name
 * and subtitle go into the action bar. The next button passes the same three extras unchanged to
 * MateriSimulasiActivity, and the up arrow closes the screen with RESULT_CANCELED.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.lorrilio.smartbook.R;

import ui.ViewFinder;
import ui.activity_info_simulasi;

public class InfoSimulasiActivity extends AppCompatActivity {

    private activity_info_simulasi ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info_simulasi);
        ui = new activity_info_simulasi(new ViewFinder(this));
        Intent intent = getIntent();
        // These values are final so the click listener can capture them, and the id falls back to
        // -1 when the extra is missing.
        final int idKelompokSoal = intent.getIntExtra("id_kelompoksoal", -1);
        final String namaKelompokSoal = intent.getStringExtra("nama_kelompoksoal");
        final String namaKelas = intent.getStringExtra("subtitle");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(namaKelompokSoal);
        actionBar.setSubtitle(namaKelas);
        ui.btn_next_pick_materi_simulasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoSimulasiActivity.this, MateriSimulasiActivity.class);
                intent.putExtra("id_kelompoksoal", idKelompokSoal);
                intent.putExtra("nama_kelompoksoal", namaKelompokSoal);
                intent.putExtra("subtitle", namaKelas);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The cancelled result only reaches a caller that started this activity for a result.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
