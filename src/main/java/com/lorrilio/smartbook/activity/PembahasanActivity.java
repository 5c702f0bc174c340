/*
 * Shows the answer review for a finished set of questions. The launching Intent supplies question
 * ids, answer keys and the student's answers. onCreate counts correct, wrong and blank answers
 * into a summary label, and the adapter lists one colored row per question. currentIdxSoal is
 * shared by the prev/next buttons, the row buttons and the adapter's highlight, and
 * checkButtonPrevNext is called after each change to refresh button visibility and redraw the
 * list. The ids of questions that have an explanation are read from TSoal once, then carried
 * through the saved state bundle when the activity is recreated.
 */
package com.lorrilio.smartbook.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import ui.ViewFinder;
import ui.activity_pembahasan;
import ui.layout_result_list_pembahasan;

public class PembahasanActivity extends AppCompatActivity {
    private activity_pembahasan ui;
    /**
     * -1 means no question is selected yet, so the first press of next lands on index 0 and prev
     * starts hidden.
     */
    private int currentIdxSoal = -1;
    private ArrayList<Integer> listIdSoal;
    /**
     * Holds ids of questions whose jenis_pembahasan is nonzero. Prev/next stop only on these ids,
     * and the check is by membership, not by position.
     */
    private ArrayList<Integer> listPembahasanVideoSoal;
    /**
     * Index i of this list, listJawabanSiswa and listIdSoal all describe the same question; every
     * loop and the adapter rely on that alignment.
     */
    private ArrayList<String> listKunciJawaban;
    private ArrayList<String> listJawabanSiswa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembahasan);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ui = new activity_pembahasan(new ViewFinder(this));

        Intent intent = getIntent();
        listIdSoal = intent.getIntegerArrayListExtra("ids_soal");
        listKunciJawaban = intent.getStringArrayListExtra("listKunciJawaban");
        listJawabanSiswa = intent.getStringArrayListExtra("listJawabanSiswa");
        String namaKelompokSoal = intent.getStringExtra("namaKelompokSoal");

        actionBar.setTitle(R.string.header_pembahasan);
        actionBar.setSubtitle(namaKelompokSoal);

        int nilaiBenar = 0;
        int nilaiSalah = 0;
        int nilaiKosong = 0;

        // A question counts as correct when the key and the answer match ignoring case, as wrong
        // when they differ and the answer is non-empty, and as blank otherwise. For example, key
        // "A" with answer "a" is correct, and key "B" with answer "" is blank.
        for (int i = 0; i < listIdSoal.size(); i++) {
            if (listKunciJawaban.get(i).equalsIgnoreCase(listJawabanSiswa.get(i))) {
                nilaiBenar++;
            } else if (!listKunciJawaban.get(i).equalsIgnoreCase(listJawabanSiswa.get(i)) && listJawabanSiswa.get(i).length() != 0) {
                nilaiSalah++;
            } else {
                nilaiKosong++;
            }
        }

        // The format arguments are passed in the order total, correct, wrong, blank.
        ui.lbl_keterangan_ujian.setText(String.format(getString(R.string.lbl_result_total), listIdSoal.size(), nilaiBenar, nilaiSalah, nilaiKosong));
        ui.btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevQuestion();
            }
        });
        ui.btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });

        // The adapter reads the activity's fields directly, so lists replaced later in onCreate
        // are picked up on its next redraw.
        ui.list_pemabahasan.setAdapter(new PanelPembahasanAdapter());


        // Starts empty so that a failed or empty query leaves prev/next with nothing to stop at;
        // they then run to either end.
        listPembahasanVideoSoal = new ArrayList<>();
        if (savedInstanceState == null) {

            // Builds a comma-separated id list for the IN clause; ids [3, 7, 9] give "3,7,9".
            String ids = "";
            for (Integer id_soal : listIdSoal) {
                if (ids.length() > 0)
                    ids += ",";
                ids += id_soal;
            }

            Cursor cursor = null;
            try {
                // The result rows are not ordered like listIdSoal. That does not matter, because
                // only contains() is used on this list.
                cursor = Main.getCurrentDB().rawQuery("SELECT id_soal FROM TSoal WHERE id_soal IN (" + ids + ") AND jenis_pembahasan <> 0", null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        int id_soal = cursor.getInt(0);
                        System.out.println("---- " + id_soal);
                        listPembahasanVideoSoal.add(id_soal);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.e(e, "Gagal select jenis pembahasan");
            } finally {
                if (cursor != null)
                    cursor.close();
            }


        } else {
            // The bundle values replace the Intent values read above, and a missing index defaults
            // to 0.
            currentIdxSoal = savedInstanceState.getInt("current_idx_soal", 0);
            listIdSoal = savedInstanceState.getIntegerArrayList("ids_soal");
            listPembahasanVideoSoal = savedInstanceState.getIntegerArrayList("pembahasan_video_soal");
            listKunciJawaban = savedInstanceState.getStringArrayList("kunci_jawaban");
            listJawabanSiswa = savedInstanceState.getStringArrayList("jawaban_siswa");
        }

        // Sets the starting button state. With index -1, prev is hidden, and next is hidden only
        // when the list is empty (-1 >= size - 1).
        checkButtonPrevNext();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All lists are saved, so a recreated activity restores them and skips the database query.
        outState.putInt("current_idx_soal", currentIdxSoal);
        outState.putIntegerArrayList("ids_soal", listIdSoal);
        outState.putIntegerArrayList("pembahasan_video_soal", listPembahasanVideoSoal);
        outState.putStringArrayList("kunci_jawaban", listKunciJawaban);
        outState.putStringArrayList("jawaban_siswa", listJawabanSiswa);
    }


    /**
     * Looks up the question's jenis_pembahasan and key_encrypt. A video type opens VideoActivity
     * with the key, and an image type opens ImageActivity with the id. Any other value opens
     * nothing, including the 0 left when no row is found or the query throws.
     */
    private void openPembahasan(int id_soal) {
        Cursor cursor = null;
        String videoKey = "";
        int jenisPembahasan = 0;
        try {
            cursor = Main.getCurrentDB().rawQuery("SELECT jenis_pembahasan, key_encrypt FROM TSoal WHERE id_soal = " + id_soal, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                jenisPembahasan = cursor.getInt(cursor.getColumnIndex("jenis_pembahasan"));
                videoKey = cursor.getString(cursor.getColumnIndex("key_encrypt"));
            } else {
                jenisPembahasan = 0;
            }
        } catch (Exception e) {
            Logger.e(e, "Gagal select jenis pembahasan");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (jenisPembahasan == SmartData.PEMBAHASAN_VIDEO) {
            Intent intent = new Intent(PembahasanActivity.this, VideoActivity.class);
            intent.putExtra("id_video", id_soal);
            intent.putExtra("nama_video", getString(R.string.lbl_pembahasan));
            intent.putExtra("key_encrypt", videoKey);
            intent.putExtra("is_pembahasan", true);
            startActivity(intent);
        } else if (jenisPembahasan == SmartData.PEMBAHASAN_GAMBAR) {
            Intent intent = new Intent(PembahasanActivity.this, ImageActivity.class);
            intent.putExtra("id_soal", id_soal);
            startActivity(intent);
        }
    }

    /**
     * Builds the extra video's file name from id_subbab and video_tambahan_path; id_subbab 5 with
     * path "abc" gives "qsbv5-abc" plus SmartData.EXT_ENCRYPTED_VIDEO. VideoActivity is started
     * even when no row is found, and then uri_video is empty.
     */
    private void openPembahasanTambahan(int id_soal) {
        Cursor cursor = null;
        String videoUri = "";
        try {
            cursor = Main.getCurrentDB().rawQuery("SELECT id_subbab, video_tambahan_path FROM TSoal WHERE id_soal = " + id_soal, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int id_subbab = cursor.getInt(cursor.getColumnIndex("id_subbab"));
                String nama = cursor.getString(cursor.getColumnIndex("video_tambahan_path"));
                videoUri = "qsbv" + id_subbab + "-" + nama + SmartData.EXT_ENCRYPTED_VIDEO;
            }
        } catch (Exception e) {
            Logger.e(e, "Gagal select jenis pembahasan");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        Intent intent = new Intent(PembahasanActivity.this, VideoActivity.class);
        intent.putExtra("id_video", id_soal);
        intent.putExtra("nama_video", getString(R.string.lbl_pembahasan));
        // Unlike openPembahasan, this passes a fixed key string instead of the row's key_encrypt.
        intent.putExtra("key_encrypt", "enc-VIDEO-SOAL22");
        intent.putExtra("is_pembahasan", true);
        intent.putExtra("uri_video", videoUri);
        startActivity(intent);
    }

    /**
     * Steps back one index at a time, skipping questions without an explanation, and opens the
     * first one found. For example, from index 4 with explanations only at indexes 1 and 3, it
     * stops at 3. Going below 0 clamps the index to 0, opens nothing and skips the scroll.
     */
    private void prevQuestion() {
        boolean selected = true;
        while (true) {
            currentIdxSoal--;
            if (currentIdxSoal < 0) {
                currentIdxSoal = 0;
                selected = false;
                break;
            }
            int id_soal = listIdSoal.get(currentIdxSoal);
            if (listPembahasanVideoSoal.contains(id_soal)) {
                openPembahasan(id_soal);
                break;
            }
        }

        checkButtonPrevNext();

        if (selected)
            ui.list_pemabahasan.setSelection(currentIdxSoal);
    }

    /**
     * Mirrors prevQuestion going forward, so from the initial -1 the first index checked is 0.
     * Going past the end clamps to the last index, opens nothing and skips the scroll.
     * checkButtonPrevNext then hides next.
     */
    private void nextQuestion() {
        boolean selected = true;
        while (true) {
            currentIdxSoal++;
            if (currentIdxSoal > listIdSoal.size() - 1) {
                currentIdxSoal = listIdSoal.size() - 1;
                selected = false;
                break;
            }
            int id_soal = listIdSoal.get(currentIdxSoal);
            if (listPembahasanVideoSoal.contains(id_soal)) {
                openPembahasan(id_soal);
                break;
            }
        }
        checkButtonPrevNext();

        if (selected)
            ui.list_pemabahasan.setSelection(currentIdxSoal);
    }

    /**
     * Prev shows only when the index is above 0, and next hides once the index reaches the last
     * position. The list is redrawn so the highlighted row follows currentIdxSoal.
     */
    private void checkButtonPrevNext() {
        ui.btn_prev.setVisibility(currentIdxSoal > 0 ? View.VISIBLE : View.INVISIBLE);
        ui.btn_next.setVisibility(currentIdxSoal >= listIdSoal.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        ((PanelPembahasanAdapter) ui.list_pemabahasan.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Row count comes from listKunciJawaban, and each row's result is classified with the same
     * rules used for the summary counts in onCreate.
     */
    public class PanelPembahasanAdapter extends BaseAdapter {
        /**
         * Holds the default text colors taken from the first bound row. Unanswered rows are reset
         * to them, because recycled views may still carry green or red.
         */
        private ColorStateList originalColors;

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return listKunciJawaban.size();
        }

        @Override
        public Object getItem(int position) {
            if (listKunciJawaban == null)
                return null;
            return listKunciJawaban.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            try {
                layout_result_list_pembahasan ui;
                // Click listeners are attached only when a view is first inflated. They read the
                // row position from the button tag, which is set again on every bind, so recycled
                // views open the question they currently show.
                if (itemView == null) {
                    itemView = LayoutInflater.from(PembahasanActivity.this).inflate(R.layout.layout_result_list_pembahasan, parent, false);
                    ui = new layout_result_list_pembahasan(new ViewFinder(itemView));
                    itemView.setTag(ui);

                    ui.btn_video_soal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            // Sets the index before opening, so prev/next continue from the tapped
                            // row.
                            currentIdxSoal = position;
                            int id_soal = listIdSoal.get(position);
                            openPembahasan(id_soal);
                            checkButtonPrevNext();
                        }
                    });

                    ui.btn_video_tambahan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            currentIdxSoal = position;
                            int id_soal = listIdSoal.get(position);
                            openPembahasanTambahan(id_soal);
                            checkButtonPrevNext();
                        }
                    });

                } else {
                    ui = (layout_result_list_pembahasan) itemView.getTag();
                }

                if (originalColors == null)
                    originalColors = ui.lbl_jawaban.getTextColors();

                // Starts the row text with the key on its own line; for example, key "C" becomes
                // "C\n" followed by the verdict text.
                String jawaban = listKunciJawaban.get(position) + "\n";

                if (listKunciJawaban.get(position).equalsIgnoreCase(listJawabanSiswa.get(position))) {
                    jawaban += getString(R.string.lbl_result_benar);
                    ui.lbl_jawaban.setTextColor(getColor(R.color.GREEN));
                    ui.lbl_nomor_soal.setTextColor(getColor(R.color.GREEN));
                } else if (!listKunciJawaban.get(position).equalsIgnoreCase(listJawabanSiswa.get(position)) && listJawabanSiswa.get(position).length() != 0) {
                    jawaban += String.format(getString(R.string.lbl_result_salah), listJawabanSiswa.get(position));
                    ui.lbl_jawaban.setTextColor(getColor(R.color.RED));
                    ui.lbl_nomor_soal.setTextColor(getColor(R.color.RED));
                } else {
                    jawaban += getString(R.string.lbl_result_tidak_dijawab);
                    ui.lbl_jawaban.setTextColor(originalColors);
                    ui.lbl_nomor_soal.setTextColor(originalColors);
                }
                ui.lbl_jawaban.setText(jawaban);
                ui.lbl_nomor_soal.setText(String.format(getString(R.string.lbl_nomor_soal), position + 1));
                ui.btn_video_soal.setTag(position);
                ui.btn_video_tambahan.setTag(position);
                // Color 0 is fully transparent, which clears a highlight left on a recycled view.
                ui.layout_result.setBackgroundColor(position == currentIdxSoal ? getResources().getColor(R.color.colorPrimaryDark) : 0);


                boolean videoSoal = false;
                boolean videoTambahan = false;

                Cursor cursor = null;
                try {
                    // Runs one query per bind. The explanation button shows unless the type is
                    // PEMBAHASAN_NONE, and the extra-video button shows only for a non-null,
                    // non-empty path. Both stay hidden when no row is found.
                    cursor = Main.getCurrentDB().rawQuery("SELECT jenis_pembahasan, video_tambahan_path FROM TSoal WHERE id_soal = " + listIdSoal.get(position), null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int jenisPembahasan = cursor.getInt(cursor.getColumnIndex("jenis_pembahasan"));
                        String pathTambahan = cursor.getString(cursor.getColumnIndex("video_tambahan_path"));
                        videoSoal = jenisPembahasan != SmartData.PEMBAHASAN_NONE;
                        videoTambahan = pathTambahan != null && pathTambahan.length() > 0;
                    }
                } catch (Exception e) {
                    Logger.e(e, "Gagal select jenis pembahasan");
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                ui.btn_video_soal.setVisibility(videoSoal ? View.VISIBLE : View.INVISIBLE);
                ui.btn_video_tambahan.setVisibility(videoTambahan ? View.VISIBLE : View.INVISIBLE);

            } catch (Exception e) {
                // Any failure while binding is logged, and the view is returned in whatever state
                // it reached.
                Logger.e(e, "Failed load item stan");
            }
            return itemView;
        }
    }
}
