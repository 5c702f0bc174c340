/*
 * Lists the children of one item as report rows, each with a completion flag and progress. The
 * "type" extra chooses the child table, its parent key column, the sort order and a separate jenis
 * code. The "id" extra is the parent id to filter on. Each row's id, code and name go into a
 * RecyclerViewItem, which Main fills with completion and progress before ReportAdapter shows the
 * list.
 */
package com.lorrilio.smartbook.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.adapter.RecyclerViewItem;
import com.lorrilio.smartbook.adapter.ReportAdapter;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import ui.ViewFinder;
import ui.layout_recycler_view;

public class ReportActivity extends AppCompatActivity
{
    private layout_recycler_view ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recycler_view);
        ui = new layout_recycler_view(new ViewFinder(this));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.lbl_laporan_belajar));

        //get type and id from intent
        Intent intent = getIntent();
        // Both extras default to -1 when missing.
        int type = intent.getIntExtra("type", -1);
        int id = intent.getIntExtra("id", -1);
        actionBar.setSubtitle(intent.getStringExtra("nama"));

        ArrayList<RecyclerViewItem> items = new ArrayList<>();
        Cursor cursor = null;
        String tablename = "";
        String fieldname = "";
        String order_by = "";
        String[] projection = null;
        // jenis is the code passed to Main.isCompletedSeen and differs from type: type 2 maps to
        // 1, 3 to 3 and 4 to 5.
        int jenis = -1;
        // Any other type leaves the table name empty and the projection null. Any query failure is
        // only logged, so the list stays empty.
        switch (type)
        {
            case 2:
                tablename = "TMataPelajaran";
                fieldname = "id_kelas";
                order_by = "order_no, kode_matapelajaran";
                projection = new String[] {"id_matapelajaran", "kode_matapelajaran", "nama_matapelajaran"};
                jenis = 1;
                break;
            case 3:
                tablename = "TBab";
                fieldname = "id_matapelajaran";
                order_by = "order_no, kode_bab";
                projection = new String[] {"id_bab", "kode_bab", "nama_bab"};
                jenis = 3;
                break;
            case 4:
                tablename = "TSubBab";
                fieldname = "id_bab";
                order_by = "order_no, kode_subbab";
                projection = new String[] {"id_subbab", "kode_subbab", "nama_subbab"};
                jenis = 5;
                break;
        }

        try {
            // For example, type 3 with id 7 reads TBab rows where id_matapelajaran = 7, sorted by
            // order_no and then kode_bab.
            cursor = Main.getCurrentDB().query(tablename, projection, fieldname + "=?", new String[] {String.valueOf(id)}, null, null, order_by);
            if (cursor.moveToFirst())
            {
                do {
                    int item_id = cursor.getInt(0);
                    // Columns 0, 1 and 2 follow the projection order: id, code and name.
                    RecyclerViewItem item = new RecyclerViewItem(item_id, cursor.getString(1), cursor.getString(2));
                    item.completed = Main.isCompletedSeen(jenis, item_id);
                    // Progress is looked up with the original type, not jenis.
                    Main.setProgress(item, type, item_id);
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e){
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor!=null)
                cursor.close();
        }

        // Items are fixed once onCreate ends, so the list is set up after the query has filled
        // them.
        ui.recyler_view.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ui.recyler_view.setLayoutManager(layoutManager);
        ui.recyler_view.setItemAnimator(new DefaultItemAnimator());
        ui.recyler_view.setAdapter(new ReportAdapter(this, items));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_home supplies the action_home item handled below.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_home: {
                // Clears the task so KelasActivity becomes the only screen, dropping this report
                // and whatever was under it.
                Intent intent = new Intent(ReportActivity.this, KelasActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
