/*
 * Lets the user set up a simulation: how many questions, how many minutes, and which sub-chapters
 * to draw from. onCreate reads the group's question and minute limits and its sub-chapters,
 * grouped by chapter, from Main's current database into an expandable list. mulaiSimulasi checks
 * the inputs against those limits and against the checked items, then starts QuestionActivity in
 * simulation mode. maxSoal and maxMenit are the state these two methods share.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.adapter.MateriSimulasiAdapter;
import com.lorrilio.smartbook.item.SubBabItem;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ui.ViewFinder;
import ui.activity_materi_simulasi;

public class MateriSimulasiActivity extends AppCompatActivity {

    private activity_materi_simulasi ui;
    private int idKelompokSoal;
    private String namaKelompokSoal;
    private String namaKelas;
    /**
     * Both limits stay 0 if the group row is missing or the query fails, and then every positive
     * entry is over the limit, so starting is refused.
     */
    private int maxSoal = 0;
    private int maxMenit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_materi_simulasi);
        ui = new activity_materi_simulasi(new ViewFinder(this));
        Intent intent = getIntent();
        this.idKelompokSoal = intent.getIntExtra("id_kelompoksoal", -1);
        this.namaKelompokSoal = intent.getStringExtra("nama_kelompoksoal");
        this.namaKelas = intent.getStringExtra("subtitle");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(namaKelompokSoal);
        actionBar.setSubtitle(namaKelas);
        ui.btn_mulai_simulasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mulaiSimulasi();
            }
        });
        ArrayList<String> listDataHeader = new ArrayList<>();
        HashMap<String, ArrayList<SubBabItem>> listDataChild = new HashMap<>();
        Cursor cursor = null;
        try {
            String sql_param = "SELECT jlh_soal, waktu FROM TKelompokSoal WHERE id_kelompoksoal = " + idKelompokSoal;
            // Only the first row is read, giving the limit for questions and then for minutes.
            cursor = Main.getCurrentDB().rawQuery(sql_param, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                maxSoal = cursor.getInt(0);
                maxMenit = cursor.getInt(1);
            }
            // This first cursor is closed here, before the variable is reused, because the finally
            // block only reaches the second cursor.
            if (cursor != null) cursor.close();
            // The LEFT JOINs keep each detail row even when a sub-chapter or chapter is missing,
            // and the ORDER BY sets the order of chapters and sub-chapters on screen: subject
            // order, then chapter order and code, then sub-chapter order and code.
            String sql_cmd = "SELECT TSubBab.id_subbab, TSubBab.nama_subbab, TBab.nama_bab, TKelompokSoalDetail.max_soal FROM TKelompokSoalDetail LEFT JOIN TSubBab ON TSubBab.id_subbab = TKelompokSoalDetail.id_subbab LEFT JOIN TBab ON TBab.id_bab = TSubBab.id_bab LEFT JOIN TMataPelajaran ON TMataPelajaran.id_matapelajaran = TBab.id_matapelajaran WHERE id_kelompoksoal = " + idKelompokSoal + " ORDER BY TMataPelajaran.order_no, TBab.order_no, TBab.kode_bab, TSubBab.order_no, TSubBab.kode_subbab";
            cursor = Main.getCurrentDB().rawQuery(sql_cmd, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Group sub-chapters by chapter name, keeping chapter order for the headers
                do {
                    int id_subbab = cursor.getInt(0);
                    String nama_subbab = cursor.getString(1);
                    String nama_bab = cursor.getString(2);
                    int max_soal = cursor.getInt(3);
                    // Items are keyed by chapter name, so two chapters with the same name merge
                    // under one header. listDataHeader keeps the order of first appearance, which
                    // the HashMap alone would lose.
                    ArrayList<SubBabItem> listChild = listDataChild.get(nama_bab);
                    if (listChild == null) {
                        listDataHeader.add(nama_bab);
                        listChild = new ArrayList<>();
                        listDataChild.put(nama_bab, listChild);
                    }
                    SubBabItem subBabItem = new SubBabItem(id_subbab, nama_subbab, max_soal);
                    listChild.add(subBabItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // After a failure, whatever was loaded before it is still shown, and the limits may
            // stay 0.
            Logger.e(ex, "Failed run SQL");
        } finally {
            if (cursor != null) cursor.close();
        }
        // Each limit is shown as the hint of its input field, through the lbl_max format string.
        ui.lbl_jlh_soal_simulasi.setHint(String.format(getString(R.string.lbl_max), String.valueOf(maxSoal)));
        ui.lbl_jlh_menit_simulasi.setHint(String.format(getString(R.string.lbl_max), String.valueOf(maxMenit)));
        MateriSimulasiAdapter adapter = new MateriSimulasiAdapter(this, listDataHeader, listDataChild);
        ui.lst_materi_simulasi.setAdapter(adapter);
        // Every group is expanded so all sub-chapter checkboxes are visible at once.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            ui.lst_materi_simulasi.expandGroup(i);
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

    /**
     * The checks run in order and the first one that fails shows its snackbar and returns: empty
     * or zero fields, values over the limits, no checked questions, then too few questions in the
     * checked sub-chapters.
     */
    private void mulaiSimulasi() {
        String sJlhSoal = ui.lbl_jlh_soal_simulasi.getText().toString();
        String sJlhWaktu = ui.lbl_jlh_menit_simulasi.getText().toString();
        // Empty and zero are asked for again; the fields take digits only.
        if (TextUtils.isEmpty(sJlhSoal) || Integer.parseInt(sJlhSoal) == 0) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_input_jlh_soal));
            return;
        }
        if (TextUtils.isEmpty(sJlhWaktu) || Integer.parseInt(sJlhWaktu) == 0) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_input_jlh_menit_simulasi));
            return;
        }
        int jlhSoal = Integer.parseInt(sJlhSoal);
        int jlhMenit = Integer.parseInt(sJlhWaktu);
        // Upper bounds are checked here.
        if (jlhSoal > maxSoal) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_overlimit_jlh_soal));
            ui.lbl_jlh_soal_simulasi.requestFocus();
            return;
        }
        if (jlhMenit > maxMenit) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_overlimit_jlh_menit));
            ui.lbl_jlh_menit_simulasi.requestFocus();
            return;
        }
        MateriSimulasiAdapter adapter = (MateriSimulasiAdapter) ui.lst_materi_simulasi.getExpandableListAdapter();
        HashMap<String, ArrayList<SubBabItem>> listDataChild = adapter.getMapListDataChild();
        int maxSoalTerpilih = 0;
        String idsSubBab = "";
        // This loop follows the HashMap's key order rather than the screen order. For example,
        // checking sub-chapters 12 (max 5) and 15 (max 8) gives maxSoalTerpilih 13 and idsSubBab
        // "12,15" or "15,12".
        for (Iterator<String> it = listDataChild.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            ArrayList<SubBabItem> value = listDataChild.get(key);
            for (SubBabItem item : value) {
                if (item.checked) {
                    if (idsSubBab.length() > 0) idsSubBab = idsSubBab + ",";
                    idsSubBab = idsSubBab + String.valueOf(item.id_subbab);
                    maxSoalTerpilih = maxSoalTerpilih + item.maxSoalSubBab;
                }
            }
        }
        // This also catches checked items whose maximum is 0.
        if (maxSoalTerpilih == 0) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_checklist_subbab));
            return;
        }
        // For example, asking for 20 questions when the checked sub-chapters hold 13 is refused.
        if (maxSoalTerpilih < jlhSoal) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_jlh_soal_tidak_cukup));
            return;
        }
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.putExtra("id_kelompoksoal", idKelompokSoal);
        intent.putExtra("nama_kelompoksoal", namaKelompokSoal);
        intent.putExtra("subtitle", namaKelas);
        intent.putExtra("is_simulasi", true);
        intent.putExtra("jlh_soal_simulasi", jlhSoal);
        // The time is passed on in seconds, so 30 minutes becomes 1800.
        intent.putExtra("jlh_waktu_simulasi", jlhMenit * 60);
        // A comma-separated list of ids with no spaces.
        intent.putExtra("ids_subbab_selected", idsSubBab);
        startActivity(intent);
    }
}
