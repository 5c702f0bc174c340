/*
 * Lets the user pick a class and returns it to the caller as an activity result. onCreate reads
 * all TKelas rows joined to their group, sorted by group and then class. It inserts a header item
 * before each run of classes that share a group name, which works only because the ORDER BY keeps
 * each group contiguous. The screen title comes from TProject.penamaan_kelas, with a string
 * resource as fallback. A tap returns the name and id at that position with RESULT_OK, and Up
 * returns RESULT_CANCELED.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.adapter.KelasAdapter;
import com.lorrilio.smartbook.item.KelasItem;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import ui.ViewFinder;
import ui.activity_pick_kelas;

public class PickKelasActivity extends AppCompatActivity {
    private activity_pick_kelas ui;
    /**
     * Type codes stored in each KelasItem to mark it as a group header or a class row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    ArrayList<KelasItem> listKelas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_kelas);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ui = new activity_pick_kelas(new ViewFinder(this));

        String namaKelas = "";
        listKelas.clear();
        Cursor cursor = null;
        try {
            cursor = Main.getCurrentDB().rawQuery("SELECT TKelompokKelas.nama_kelompokkelas, TKelas.* FROM TKelas " +
                            "LEFT JOIN TKelompokKelas ON TKelompokKelas.id_kelompokkelas = TKelas.id_kelompokkelas ORDER BY " +
                            "TKelompokKelas.order_no, TKelompokKelas.kode_kelompokkelas, TKelas.order_no, TKelas.kode_kelas"
                    , null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Tracks the last group name emitted, so rows from groups A, A, B give: header A,
                // class, class, header B, class.
                String latestNamaKelompokKelas = "";
                do {
                    String namaKelompokKelas = cursor.getString(cursor.getColumnIndex("nama_kelompokkelas"));
                    // A class with no group has no group name: it is listed without a header.
                    if (namaKelompokKelas == null) namaKelompokKelas = "";
                    if (!namaKelompokKelas.equals(latestNamaKelompokKelas)) {
                        // Header items carry id -1 and use the group name as both their label and
                        // their group.
                        listKelas.add(new KelasItem(TYPE_HEADER, -1, namaKelompokKelas, namaKelompokKelas));
                        latestNamaKelompokKelas = namaKelompokKelas;
                    }
                    listKelas.add(new KelasItem(TYPE_ITEM, cursor.getInt(cursor.getColumnIndex("id_kelas")), cursor.getString(cursor.getColumnIndex("nama_kelas")), namaKelompokKelas));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Reset so that if the next query throws, the finally block does not close the first
        // cursor a second time.
        cursor = null;
        try {
            cursor = Main.getCurrentDB().query("TProject", new String[]{"penamaan_kelas"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                namaKelas = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Falls back to the default label when TProject has no row, the query fails or the column
        // is empty.
        if (namaKelas == null || namaKelas.length() == 0)
            namaKelas = getString(R.string.lbl_kelas);

        getSupportActionBar().setTitle(namaKelas);
        ui.lst_pick_kelas.setAdapter(new KelasAdapter(this, listKelas));
        ui.lst_pick_kelas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes listKelas directly, because the same list instance was
                // given to the adapter and headers occupy positions too.
                KelasItem kelasItem = listKelas.get(position);
                Intent result = new Intent();
                result.putExtra("nama_kelas", kelasItem.nama);
                result.putExtra("id_kelas", kelasItem.id);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
