/*
 * Runs one question session for a question group: onCreate reads the group's settings, then
 * initQuestion builds six parallel per-question lists, and loadQuestion shows the entry at
 * currentIdxSoal. The radio group, doubt checkbox and essay field listeners write back into those
 * lists at currentIdxSoal, so the index must be set before loadQuestion redraws the widgets. When
 * a timer is in use, a Handler counts down to selesaiQuizSimulasi, which either asks for
 * confirmation or goes to showNilai to score the answers and show a result dialog. The lists,
 * position and remaining time go through the saved instance state, and a SimpleExoPlayer, created
 * and released with the lifecycle, plays the encrypted audio a question may have.
 */
package com.lorrilio.smartbook.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.adapter.QuestionNumberAdapter;
import com.lorrilio.smartbook.item.QuestionItem;
import com.lorrilio.smartbook.util.EncryptedFileDataSource;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import ui.ViewFinder;
import ui.activity_question;
import ui.layout_recycler_view;
import ui.layout_result;
import ui.layout_result_non_un;
import ui.layout_result_stan;
import ui.layout_result_stan_panel;
import ui.layout_result_un;

public class QuestionActivity extends AppCompatActivity {

    /**
     * Minutes threshold compared with remaining_duration / 60: once fewer than 3 whole minutes
     * remain (179 seconds gives 2), the timer label turns orange and starts blinking.
     */
    private static final int INJURY_TIME = 3;

    private activity_question ui;

    /**
     * onClearCheck is true only while loadQuestion restores widget state, so the listeners neither
     * overwrite the lists nor run checkAnswer. useTimer decides the mode: when false, answers are
     * marked right or wrong as soon as they are given.
     */
    private boolean useTimer, onClearCheck;
    private String namaKelompokSoal;

    /**
     * remaining_duration is in seconds. It comes from the intent in simulation mode, or from the
     * group's minutes times 60 otherwise, and is restored from the saved bundle on recreation.
     */
    private int jlhSoal, remaining_duration, idKelompokSoal;
    private boolean isSimulasi;
    private String ids_subbab_selected;

    /**
     * currentJenisPembahasan is set by loadQuestion for the shown question and compared with
     * SmartData.PEMBAHASAN_NONE to hide the explanation button. maxQuestionNumber is summed per
     * subbab in initQuestion and bounds the prev/next navigation.
     */
    private int currentJenisPembahasan;
    private int maxQuestionNumber = 0;
    private int currentIdxSoal = 0;

    /**
     * Parallel lists indexed by question position: entry i of every list belongs to the same
     * question. initQuestion appends to all six together, and onSaveInstanceState / onCreate save
     * and restore them together, so any new per-question list must follow both paths. The Ragu and
     * IsUraian lists hold 1 or 0.
     */
    private ArrayList<Integer> listIdSoal;
    private ArrayList<String> listKunciJawaban;
    private ArrayList<String> listJawabanSiswa;
    private ArrayList<Integer> listJawabanSiswaRagu;
    private ArrayList<Integer> listBobotSoal;
    private ArrayList<Integer> listIsUraian;

    /**
     * Key of the question on screen, refreshed by loadQuestion. checkAnswer compares it with
     * String.equals, which is case-sensitive.
     */
    private String currentKunciJawaban;

    /**
     * Makes sure the blink animation is started once per activity instance rather than on every
     * tick.
     */
    private boolean blink = false;
    private final Handler timerHandler = new Handler();
    /**
     * Each run takes one second off, redraws the label and reposts itself 1000 ms later. At zero
     * it stops reposting and calls selesaiQuizSimulasi, which sees no time left and goes straight
     * to showNilai.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            remaining_duration--;
            ui.lbl_waktu.setText(getSisaWaktuStr(remaining_duration));

            if (remaining_duration <= 0) {
                selesaiQuizSimulasi();
            } else {
                // Integer division, so 125 seconds gives 2 minutes.
                int sisaMenit = remaining_duration / 60;
                if (!blink && sisaMenit < INJURY_TIME) {
                    blink = true;
                    ui.lbl_waktu.setTextColor(getResources().getColor(R.color.ORANGE));
                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(500);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);
                    ui.lbl_waktu.startAnimation(animation);
                }
                // The only repost point, so stopTimerDuration removing this callback halts the
                // countdown.
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * When true, initQuestion shuffles each subbab's questions before taking its quota, giving a
     * random subset in random order.
     */
    private boolean acakSoal;

    /**
     * Kept so showNilai can dismiss any open dialog before showing the result. dlgNilai being
     * non-null is what onSaveInstanceState records as show_nilai.
     */
    private AlertDialog dlgQuestionNumbers;
    private AlertDialog dlgConfirmSelesai;
    private AlertDialog dlgNilai;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Binds the layout's views into the generated holder used as ui throughout.
        ui = new activity_question(new ViewFinder(this));

        Intent intent = getIntent();
        // Extras from the launching screen. The simulation extras (count, seconds, selected subbab
        // ids) matter only when is_simulasi is true.
        idKelompokSoal = intent.getIntExtra("id_kelompoksoal", -1);
        namaKelompokSoal = intent.getStringExtra("nama_kelompoksoal");
        String subTitle = intent.getStringExtra("subtitle");
        isSimulasi = intent.getBooleanExtra("is_simulasi", false);
        jlhSoal = intent.getIntExtra("jlh_soal_simulasi", 0);
        remaining_duration = intent.getIntExtra("jlh_waktu_simulasi", 0);
        ids_subbab_selected = intent.getStringExtra("ids_subbab_selected");

        actionBar.setTitle(namaKelompokSoal);
        actionBar.setSubtitle(subTitle);

        // Init settings
        Cursor cursor = null;
        // Reads the group's first settings row. If there is no row, getInt throws and the catch
        // leaves acakSoal false and useTimer unset, because useTimer is assigned only after both
        // reads.
        try {
            SQLiteDatabase db = Main.getCurrentDB();
            String query = "SELECT acak_soal, waktu FROM TKelompokSoal WHERE id_kelompoksoal = " + idKelompokSoal;

            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            int i = 0;
            acakSoal = cursor.getInt(i++) == 1;

            int waktu_latihan = cursor.getInt(i++);

            Logger.i("WAKTU " + waktu_latihan);

            // Simulation mode uses the timer with the duration taken from the intent. Otherwise
            // the timer is on only when the group has a positive waktu, e.g. 30 becomes 1800
            // seconds.
            if (isSimulasi) {
                useTimer = true;
            } else if (waktu_latihan > 0) {
                useTimer = true;
                remaining_duration = waktu_latihan * 60;
            }
        } catch (Exception e) {
            Logger.e(e, "Failed init settings question");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Tint for the five options: black when unchecked, the primary color when checked.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked} // checked
                },
                new int[]{
                        getResources().getColor(R.color.BLACK),
                        getResources().getColor(R.color.colorPrimary)
                }
        );
        CompoundButtonCompat.setButtonTintList(ui.rdb_answer_a, colorStateList);
        CompoundButtonCompat.setButtonTintList(ui.rdb_answer_b, colorStateList);
        CompoundButtonCompat.setButtonTintList(ui.rdb_answer_c, colorStateList);
        CompoundButtonCompat.setButtonTintList(ui.rdb_answer_d, colorStateList);
        CompoundButtonCompat.setButtonTintList(ui.rdb_answer_e, colorStateList);

        // Maps the checked radio id to a letter A to E, stores it at the current index and checks
        // it. Any other id, such as the -1 a clearCheck produces, stores the empty string.
        ui.grp_answer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!onClearCheck) {
                    String answer;
                    switch (checkedId) {
                        case R.id.rdb_answer_a:
                            answer = "A";
                            break;
                        case R.id.rdb_answer_b:
                            answer = "B";
                            break;
                        case R.id.rdb_answer_c:
                            answer = "C";
                            break;
                        case R.id.rdb_answer_d:
                            answer = "D";
                            break;
                        case R.id.rdb_answer_e:
                            answer = "E";
                            break;
                        default:
                            answer = "";
                            break;
                    }

                    listJawabanSiswa.set(currentIdxSoal, answer);
                    checkAnswer(answer);
                }
            }
        });

        // Stores the doubt flag as 1 or 0 at the current index unless loadQuestion is restoring
        // the checkbox.
        ui.chk_raguragu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!onClearCheck) {
                    listJawabanSiswaRagu.set(currentIdxSoal, isChecked ? 1 : 0);
                }
            }
        });

        // On the keyboard's Done action, an empty essay hides the explanation panel; otherwise the
        // text is checked. Returning false lets the default Done handling still run.
        ui.txt_uraian.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String answer = ui.txt_uraian.getText().toString();

                    if (answer.length() == 0) {
                        ui.layout_penjelasan.setVisibility(View.GONE);
                    } else {
                        checkAnswer(answer);
                    }
                }
                return false;
            }
        });

        // Every edit stores the whole essay text at the current index. This path has no
        // onClearCheck guard, so loadQuestion's setText writes the same saved text back.
        ui.txt_uraian.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                listJawabanSiswa.set(currentIdxSoal, ui.txt_uraian.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ui.btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevQuestion();
            }
        });

        ui.btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextQuestion();
            }
        });

        ui.btn_penjelasan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPembahasan();
            }
        });

        ui.btn_selesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selesaiQuizSimulasi();
            }
        });

        ui.btn_soal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListQuestion();
            }
        });

        // The timer label only shows in timed mode, and the explanation panel starts hidden then,
        // since checkAnswer reveals nothing while useTimer is true.
        ui.lbl_waktu.setVisibility(useTimer ? View.VISIBLE : View.INVISIBLE);
        ui.layout_penjelasan.setVisibility(useTimer ? View.GONE : View.VISIBLE);

        // initQuestion list id question (by SubBab | ALl)
        if (savedInstanceState == null) {
            initQuestion();
        } else {
            remaining_duration = savedInstanceState.getInt("remaining_duration", 0);
            maxQuestionNumber = savedInstanceState.getInt("max_question_number", 0);
            currentIdxSoal = savedInstanceState.getInt("idx_soal", 0);

            listIdSoal = savedInstanceState.getIntegerArrayList("ids_soal");
            listKunciJawaban = savedInstanceState.getStringArrayList("kunci_jawaban");
            listJawabanSiswa = savedInstanceState.getStringArrayList("jawaban_siswa");
            listJawabanSiswaRagu = savedInstanceState.getIntegerArrayList("jawaban_siswa_raguragu");
            listBobotSoal = savedInstanceState.getIntegerArrayList("bobot_soal");
            listIsUraian = savedInstanceState.getIntegerArrayList("is_uraian");

            boolean showNilai = savedInstanceState.getBoolean("show_nilai");

            loadQuestion();

            if (showNilai) {
                showNilai();
            } else {
                startTimerDuration();
            }
        }
    }

    /**
     * Shows the right or wrong icon and label for an answer only in untimed mode, so timed
     * sessions give no feedback until the end. The explanation button stays invisible when the
     * question's explanation type is PEMBAHASAN_NONE.
     */
    private void checkAnswer(String answer) {
        if (!useTimer) {
            boolean isBenar = answer.equals(currentKunciJawaban);
            Drawable icBenar = getResources().getDrawable(isBenar ? R.drawable.outline_check_circle_outline_white_24 : R.drawable.outline_highlight_off_white_24);
            ui.lbl_status_jawaban.setCompoundDrawablesWithIntrinsicBounds(icBenar, null, null, null);
            ui.lbl_status_jawaban.setText(getString(isBenar ? R.string.lbl_benar: R.string.lbl_salah));

            ui.btn_penjelasan.setVisibility(currentJenisPembahasan==SmartData.PEMBAHASAN_NONE ? View.INVISIBLE : View.VISIBLE);
            ui.lbl_status_jawaban.setVisibility(View.VISIBLE);
            ui.layout_penjelasan.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up button asks before leaving instead of closing at once.
                confirmCancel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Yes finishes the activity. The dialog is stored in dlgConfirmSelesai so showNilai can close
     * it if the timer runs out while it is open.
     */
    private void confirmCancel() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.msg_confirm_cancel);
        dialog.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dlgConfirmSelesai = null;
            }
        });
        dlgConfirmSelesai = dialog.create();
        dlgConfirmSelesai.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate's restore branch.
        outState.putInt("remaining_duration", remaining_duration);
        outState.putInt("max_question_number", maxQuestionNumber);
        outState.putInt("idx_soal", currentIdxSoal);
        outState.putIntegerArrayList("ids_soal", listIdSoal);
        outState.putStringArrayList("kunci_jawaban", listKunciJawaban);
        outState.putStringArrayList("jawaban_siswa", listJawabanSiswa);
        outState.putIntegerArrayList("jawaban_siswa_raguragu", listJawabanSiswaRagu);
        outState.putIntegerArrayList("bobot_soal", listBobotSoal);
        outState.putIntegerArrayList("is_uraian", listIsUraian);
        outState.putBoolean("show_nilai", dlgNilai!=null);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the runnable does not keep posting after the activity is
        // gone.
        if (useTimer) {
            stopTimerDuration();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the up button.
        confirmCancel();
    }

    /**
     * Splits jlhSoal questions across subbabs without exceeding each subbab's max_soal. Keys are
     * shuffled into a LinkedHashMap so the iteration order, and so which subbabs get the
     * remainder, is random. For 10 questions and maxima 2, 5, 8 taken in that order: the share is
     * 3, the first pass gives 2, 3, 3 (8 used), then the loop adds 1 each to the second and third,
     * giving 2, 4, 4. Subbabs never reached before the count hits zero are absent from the result.
     */
    private HashMap<Integer, Integer> checkJlhSoalSubBab(int jlhSoal, HashMap<Integer, Integer> listSubbab) {
        LinkedHashMap<Integer, Integer> listSubbabMutable = new LinkedHashMap<>();
        ArrayList<Integer> keys = new ArrayList<>();
        for (int key : listSubbab.keySet()) {
            keys.add(key);
        }
        Collections.shuffle(keys);
        for (int key : keys) {
            listSubbabMutable.put(key, listSubbab.get(key));
        }

        HashMap<Integer, Integer> res = new HashMap<>();
        // Equal share by integer division, at least 1. With 2 questions and 4 subbabs the share
        // becomes 1, so only the first two shuffled subbabs get a question.
        int max = jlhSoal / listSubbabMutable.size();

        if (max < 1) {
            max = 1;
        }
        // maxNext counts subbabs that still have room after this pass; the loop below divides the
        // remainder among them.
        int maxNext = 0;
        for (int key : listSubbabMutable.keySet()) {
            int val = listSubbabMutable.get(key);

            // Caps the share at the subbab's maximum.
            val = max > val ? val : max;

            if (val < listSubbabMutable.get(key)) {
                maxNext++;
            }

            res.put(key, val);
            jlhSoal -= val;
            if (jlhSoal <= 0) {
                break;
            }
        }

        while (jlhSoal > 0) {
            // Spreads what is left evenly over the subbabs with room, at least 1 each, e.g. 2 left
            // over 2 subbabs gives 1 each.
            max = jlhSoal / maxNext;
            if (max < 1) {
                max = 1;
            }

            maxNext = 0;

            for (int key : listSubbabMutable.keySet()) {
                int maksimal = listSubbabMutable.get(key);
                int maksimalKuota = res.get(key);

                // Skips subbabs already at their maximum.
                if (maksimalKuota >= maksimal) {
                    continue;
                }

                // Adds the share, or only the room left when the share would overflow the maximum,
                // e.g. quota 4 of max 5 with share 3 adds 1.
                int vKuota = maksimal > (maksimalKuota + max) ? max : maksimal - maksimalKuota;

                vKuota += maksimalKuota;

                if (vKuota < maksimal) {
                    maxNext++;
                }

                res.put(key, vKuota);
                // Subtracts only what was actually added in this step.
                jlhSoal -= (vKuota - maksimalKuota);

                if (jlhSoal <= 0) {
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Starts the countdown first, then resets all per-question lists and fills them subbab by
     * subbab. Subbab blocks follow the HashMap's iteration order, not their id order.
     */
    private void initQuestion() {
        startTimerDuration();

        listIdSoal = new ArrayList<>();
        listKunciJawaban = new ArrayList<>();
        listJawabanSiswa = new ArrayList<>();
        listJawabanSiswaRagu = new ArrayList<>();
        listBobotSoal = new ArrayList<>();
        listIsUraian = new ArrayList<>();

        currentIdxSoal = 0;

        HashMap<Integer, Integer> listSubbab = new HashMap<>();
        Cursor cursor = null;
        Cursor cursorSoal = null;
        try {
            SQLiteDatabase db = Main.getCurrentDB();
            // In simulation mode ids_subbab_selected is placed inside the IN clause as given, so
            // it must be a comma-separated id list.
            String query = "SELECT TKelompokSoalDetail.id_subbab, TKelompokSoalDetail.max_soal" +
                    " FROM TKelompokSoalDetail" +
                    " WHERE TKelompokSoalDetail.id_kelompoksoal = " + idKelompokSoal + " " +
                    (isSimulasi ? "AND TKelompokSoalDetail.id_subbab IN (" + ids_subbab_selected + ")" : "");

            cursor = db.rawQuery(query, null);
            // If the query returns no rows, getInt throws and the catch leaves the lists empty, so
            // loadQuestion returns early after hiding the options.
            cursor.moveToFirst();
            do {
                int id_subbab = cursor.getInt(0);
                int max_soal = cursor.getInt(1);

                listSubbab.put(id_subbab, max_soal);
            } while (cursor.moveToNext());

            cursor.close();
            HashMap<Integer, Integer> tempListSubbab = null;
            // Only simulation mode limits the per-subbab counts; otherwise each subbab contributes
            // its full max_soal.
            if (isSimulasi) {
                tempListSubbab = checkJlhSoalSubBab(jlhSoal, listSubbab);
            }

            // get condition jenis soal
            cursor = Main.getCurrentDB().rawQuery("SELECT GROUP_CONCAT(id_jenissoal) FROM TKelompokSoalJenisSoal WHERE id_kelompoksoal = " + idKelompokSoal, null);
            cursor.moveToFirst();
            String cond_jenissoal = cursor.getString(0);
            cursor.close();

            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            maxQuestionNumber = 0;
            for (int id_subbab : listSubbab.keySet()) {
                int jlh_subbab;
                // Subbabs that received no quota in checkJlhSoalSubBab are skipped.
                if (isSimulasi) {
                    Integer temp = tempListSubbab.get(id_subbab);
                    if (temp == null) {
                        continue;
                    }
                    jlh_subbab = temp;
                } else {
                    jlh_subbab = listSubbab.get(id_subbab);
                }
                maxQuestionNumber += jlh_subbab;

                // ambil soal subbab
                query = "SELECT id_soal, kunci_jawaban, bobot_soal, is_uraian FROM TSoal" +
                        " WHERE id_subbab = " + id_subbab + " AND id_jenissoal IN (" + cond_jenissoal + ")" +
                        " ORDER BY order_no";

                ArrayList<QuestionItem> listSoal = new ArrayList<>();
                cursorSoal = db.rawQuery(query, null);
                cursorSoal.moveToFirst();
                do {
                    // Only id, essay flag, weight and key are copied out, so the display number is
                    // -1 here.
                    QuestionItem item = new QuestionItem(
                            cursorSoal.getInt(0), // id_soal
                            -1,
                            cursorSoal.getInt(3) == 1, // is_uraian
                            cursorSoal.getInt(2), // bobot soal
                            cursorSoal.getString(1) // kunci jawaban
                    );
                    listSoal.add(item);
                } while (cursorSoal.moveToNext());
                cursorSoal.close();

                // Shuffling before taking the first jlh_subbab items gives a random subset.
                // Without it the first items by order_no are taken, e.g. 3 of 8.
                if (acakSoal) {
                    Collections.shuffle(listSoal);
                }

                for (int i = 0; i < jlh_subbab; i++) {
                    QuestionItem item = listSoal.get(i);

                    listIdSoal.add(item.id_soal);
                    listKunciJawaban.add(item.kunci_jawaban);
                    listBobotSoal.add(item.bobot_soal);
                    listIsUraian.add(item.is_uraian ? 1 : 0);

                    // New entries start empty and not doubtful, which loadQuestion and showNilai
                    // treat as unanswered.
                    listJawabanSiswa.add("");
                    listJawabanSiswaRagu.add(0);
                }
            }
        } catch (Exception e) {
            Logger.e(e, "Failed init question");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursorSoal != null) {
                cursorSoal.close();
            }
        }
        // Runs even after a failure so the screen reflects whatever was loaded.
        loadQuestion();
    }

    private void loadQuestion() {
        // Every option and divider is hidden first, so an empty list or a failed load leaves no
        // options from the previous question on screen.
        ui.rdb_answer_a.setVisibility(View.GONE);
        ui.rdb_answer_b.setVisibility(View.GONE);
        ui.rdb_answer_c.setVisibility(View.GONE);
        ui.rdb_answer_d.setVisibility(View.GONE);
        ui.rdb_answer_e.setVisibility(View.GONE);
        ui.divider_answer_a.setVisibility(View.GONE);
        ui.divider_answer_b.setVisibility(View.GONE);
        ui.divider_answer_c.setVisibility(View.GONE);
        ui.divider_answer_d.setVisibility(View.GONE);
        ui.divider_answer_e.setVisibility(View.GONE);

        if (listIdSoal.size() == 0) {
            return;
        }

        Main.hideKeyboard(this);

        String errorMsg = null;
        boolean loaded = false;
        Cursor cursor = null;
        String audioUri = "";

        // Prev is hidden on the first question and Next on index maxQuestionNumber - 1.
        ui.btn_prev.setVisibility(currentIdxSoal>0 ? View.VISIBLE : View.INVISIBLE);
        ui.btn_next.setVisibility(currentIdxSoal<(maxQuestionNumber-1) ? View.VISIBLE : View.INVISIBLE);

        int id_soal = listIdSoal.get(currentIdxSoal);
        String query = "SELECT pertanyaan, kunci_jawaban, jawaban_a, jawaban_b, jawaban_c, jawaban_d, jawaban_e, pos_img_pertanyaan, pos_img_jawaban_a, pos_img_jawaban_b, pos_img_jawaban_c, pos_img_jawaban_d, pos_img_jawaban_e, jenis_pembahasan, is_uraian, audio_path, id_subbab FROM TSoal WHERE id_soal = " + id_soal;

        try {
            cursor = Main.getCurrentDB().rawQuery(query, null);
            if (cursor == null || cursor.getCount()<=0) {
                errorMsg = getString(R.string.error_question_not_found);
            } else {
                cursor.moveToFirst();
                String pertanyaan = cursor.getString(cursor.getColumnIndex("pertanyaan"));
                currentKunciJawaban = cursor.getString(cursor.getColumnIndex("kunci_jawaban"));
                currentJenisPembahasan = cursor.getInt(cursor.getColumnIndex("jenis_pembahasan"));

                boolean isUraian = cursor.getInt(cursor.getColumnIndex("is_uraian")) == 1;
                String audio_path = cursor.getString(cursor.getColumnIndex("audio_path"));
                int idSubBab = cursor.getInt(cursor.getColumnIndex("id_subbab"));

                // The essay field shows only for essay questions. Radio options still show
                // whenever their text or image exists.
                ui.txt_uraian.setVisibility(!isUraian ? View.GONE : View.VISIBLE);

                // Clears the previous question's images before new ones may be attached.
                ui.lbl_question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ui.rdb_answer_a.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ui.rdb_answer_b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ui.rdb_answer_c.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ui.rdb_answer_d.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ui.rdb_answer_e.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // question
                int nomor = currentIdxSoal + 1;
                if (pertanyaan.startsWith("<html>")) {
                    pertanyaan = "<html>" + nomor + ". " + pertanyaan.substring(6);
                } else {
                    pertanyaan = nomor + ". " + pertanyaan;
                }
                ui.lbl_question.setText(Main.getHtmlText(pertanyaan));

                // A pos_img value of 1 puts the image below the text (bottom drawable); any other
                // value puts it above. The options below use the same rule.
                Drawable drawable = Main.getImageFile(this, SmartData.PREFIX_SOAL, id_soal, "");
                if (drawable != null) {
                    if (cursor.getInt(cursor.getColumnIndex("pos_img_pertanyaan")) == 1) {
                        ui.lbl_question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    } else {
                        ui.lbl_question.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    }
                }

                // pilihan jawaban
                String jawabanA = cursor.getString(cursor.getColumnIndex("jawaban_a"));
                String jawabanB = cursor.getString(cursor.getColumnIndex("jawaban_b"));
                String jawabanC = cursor.getString(cursor.getColumnIndex("jawaban_c"));
                String jawabanD = cursor.getString(cursor.getColumnIndex("jawaban_d"));
                String jawabanE = cursor.getString(cursor.getColumnIndex("jawaban_e"));

                // An option counts as present if its text is non-empty or, further down, if it has
                // an image, so an image-only option still shows.
                boolean jawabanA_isEmpty = TextUtils.isEmpty(jawabanA);
                boolean jawabanB_isEmpty = TextUtils.isEmpty(jawabanB);
                boolean jawabanC_isEmpty = TextUtils.isEmpty(jawabanC);
                boolean jawabanD_isEmpty = TextUtils.isEmpty(jawabanD);
                boolean jawabanE_isEmpty = TextUtils.isEmpty(jawabanE);

                Drawable drawable_a = Main.getImageFile(this, SmartData.PREFIX_SOAL, id_soal, SmartData.SUFFIX_JAW_A);
                Drawable drawable_b = Main.getImageFile(this, SmartData.PREFIX_SOAL, id_soal, SmartData.SUFFIX_JAW_B);
                Drawable drawable_c = Main.getImageFile(this, SmartData.PREFIX_SOAL, id_soal, SmartData.SUFFIX_JAW_C);
                Drawable drawable_d = Main.getImageFile(this, SmartData.PREFIX_SOAL, id_soal, SmartData.SUFFIX_JAW_D);
                Drawable drawable_e = Main.getImageFile(this, SmartData.PREFIX_SOAL, id_soal, SmartData.SUFFIX_JAW_E);

                if (drawable_a != null) {
                    if (cursor.getInt(cursor.getColumnIndex("pos_img_jawaban_a")) == 1) {
                        ui.rdb_answer_a.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable_a);
                    } else {
                        ui.rdb_answer_a.setCompoundDrawablesWithIntrinsicBounds(null, drawable_a, null, null);
                    }
                    jawabanA_isEmpty = false;
                }

                if (drawable_b != null) {
                    if (cursor.getInt(cursor.getColumnIndex("pos_img_jawaban_b")) == 1) {
                        ui.rdb_answer_b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable_b);
                    } else {
                        ui.rdb_answer_b.setCompoundDrawablesWithIntrinsicBounds(null, drawable_b, null, null);
                    }
                    jawabanB_isEmpty = false;
                }

                if (drawable_c != null) {
                    if (cursor.getInt(cursor.getColumnIndex("pos_img_jawaban_c")) == 1) {
                        ui.rdb_answer_c.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable_c);
                    } else {
                        ui.rdb_answer_c.setCompoundDrawablesWithIntrinsicBounds(null, drawable_c, null, null);
                    }
                    jawabanC_isEmpty = false;
                }

                if (drawable_d != null) {
                    if (cursor.getInt(cursor.getColumnIndex("pos_img_jawaban_d")) == 1) {
                        ui.rdb_answer_d.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable_d);
                    } else {
                        ui.rdb_answer_d.setCompoundDrawablesWithIntrinsicBounds(null, drawable_d, null, null);
                    }
                    jawabanD_isEmpty = false;
                }

                if (drawable_e != null) {
                    if (cursor.getInt(cursor.getColumnIndex("pos_img_jawaban_e")) == 1) {
                        ui.rdb_answer_e.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable_e);
                    } else {
                        ui.rdb_answer_e.setCompoundDrawablesWithIntrinsicBounds(null, drawable_e, null, null);
                    }
                    jawabanE_isEmpty = false;
                }

                ui.rdb_answer_a.setVisibility(jawabanA_isEmpty ? View.GONE : View.VISIBLE);
                ui.rdb_answer_b.setVisibility(jawabanB_isEmpty ? View.GONE : View.VISIBLE);
                ui.rdb_answer_c.setVisibility(jawabanC_isEmpty ? View.GONE : View.VISIBLE);
                ui.rdb_answer_d.setVisibility(jawabanD_isEmpty ? View.GONE : View.VISIBLE);
                ui.rdb_answer_e.setVisibility(jawabanE_isEmpty ? View.GONE : View.VISIBLE);

                ui.divider_answer_a.setVisibility(jawabanA_isEmpty ? View.GONE : View.VISIBLE);
                ui.divider_answer_b.setVisibility(jawabanB_isEmpty ? View.GONE : View.VISIBLE);
                ui.divider_answer_c.setVisibility(jawabanC_isEmpty ? View.GONE : View.VISIBLE);
                ui.divider_answer_d.setVisibility(jawabanD_isEmpty ? View.GONE : View.VISIBLE);
                ui.divider_answer_e.setVisibility(jawabanE_isEmpty ? View.GONE : View.VISIBLE);

                ui.rdb_answer_a.setText(Main.getHtmlText(jawabanA));
                ui.rdb_answer_b.setText(Main.getHtmlText(jawabanB));
                ui.rdb_answer_c.setText(Main.getHtmlText(jawabanC));
                ui.rdb_answer_d.setText(Main.getHtmlText(jawabanD));
                ui.rdb_answer_e.setText(Main.getHtmlText(jawabanE));

                // Restoring the radio and checkbox fires their listeners; with the flag set they
                // do not overwrite the saved answer or show feedback. It is cleared again after
                // the restore.
                onClearCheck = true;
                ui.grp_answer.clearCheck();
                ui.chk_raguragu.setChecked(listJawabanSiswaRagu.get(currentIdxSoal)==1);

                String jawabanSiswa = listJawabanSiswa.get(currentIdxSoal);

                // Essays restore their text. In untimed mode the explanation panel shows only when
                // text exists.
                if (isUraian) {
                    ui.txt_uraian.setText(jawabanSiswa);
                    if (!useTimer) {
                        ui.layout_penjelasan.setVisibility(ui.txt_uraian.getText().length()>0 ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // Maps a stored letter to an option. Anything else, including the empty
                    // string, falls to the default, which hides the feedback and the explanation
                    // button.
                    int jawabanSiswaIdx = -1;
                    switch (jawabanSiswa) {
                        case "A":
                            jawabanSiswaIdx = 0;
                            break;
                        case "B":
                            jawabanSiswaIdx = 1;
                            break;
                        case "C":
                            jawabanSiswaIdx = 2;
                            break;
                        case "D":
                            jawabanSiswaIdx = 3;
                            break;
                        case "E":
                            jawabanSiswaIdx = 4;
                            break;
                    }
                    switch (jawabanSiswaIdx) {
                        case 0:
                            ui.rdb_answer_a.setChecked(true);
                            break;
                        case 1:
                            ui.rdb_answer_b.setChecked(true);
                            break;
                        case 2:
                            ui.rdb_answer_c.setChecked(true);
                            break;
                        case 3:
                            ui.rdb_answer_d.setChecked(true);
                            break;
                        case 4:
                            ui.rdb_answer_e.setChecked(true);
                            break;
                        default:
                            ui.layout_penjelasan.setVisibility(View.GONE);
                            ui.lbl_status_jawaban.setVisibility(View.INVISIBLE);
                            ui.btn_penjelasan.setVisibility(View.INVISIBLE);
                            break;
                    }
                }

                // check answer if exist
                if (!useTimer && jawabanSiswa != null && jawabanSiswa.length() > 0) {
                    boolean isBenar = jawabanSiswa.equals(currentKunciJawaban);
                    Drawable icBenar = getResources().getDrawable(isBenar ? R.drawable.outline_check_circle_outline_white_24 : R.drawable.outline_highlight_off_white_24);
                    ui.lbl_status_jawaban.setCompoundDrawablesWithIntrinsicBounds(icBenar, null, null, null);
                    ui.lbl_status_jawaban.setText(getString(isBenar ? R.string.lbl_benar: R.string.lbl_salah));

                    ui.btn_penjelasan.setVisibility(currentJenisPembahasan==SmartData.PEMBAHASAN_NONE ? View.INVISIBLE : View.VISIBLE);
                    ui.lbl_status_jawaban.setVisibility(View.VISIBLE);
                    ui.layout_penjelasan.setVisibility(View.VISIBLE);
                }

                onClearCheck = false;

                // New audio starts from the beginning. The player is only restarted when the file
                // differs from the one already loaded, so moving between questions that share
                // audio keeps it playing. With no player yet, initializePlayer plays
                // uriAudioEncrypt when it creates one.
                if (audio_path!=null && audio_path.length()>0) {
                    // Clearing the saved position makes play() reset to the start of the new file.
                    clearStartPosition();

                    // Resource name is built from the subbab id and the path, e.g. id 4 and path
                    // a1 give qsba4-a1.mnc.
                    audioUri = "qsba"+idSubBab+"-"+audio_path;
                    Uri resource = Main.getResource(this, audioUri+".mnc");

                    if (resource!=null) {
                        if (player!=null && !resource.equals(uriAudioEncrypt)) {
                            play(resource);
                        }
                        ui.audio_player_control.setVisibility(View.VISIBLE);
                        uriAudioEncrypt = resource;
                        loaded = true;
                    }
                }
            }

            // no audio for this question
            if (!loaded) {
                uriAudioEncrypt = null;
                if (player!=null) {
                    player.stop();
                }
                ui.audio_player_control.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.e(e, "Gagal load soal");
            errorMsg = getString(R.string.error_load_question);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Brings the scroll view back to the top so a new question starts at its first line.
        ui.scroll_question.requestFocus();
        runOnUiThread(new Runnable() {
            public void run() {
                ui.scroll_question.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        if (errorMsg != null) {
            Main.showSnackBar(ui.layout_main, errorMsg);
        }
    }

    public static final String KEY_AUTO_PLAY = "auto_play";
    public static final String KEY_WINDOW = "window";
    public static final String KEY_POSITION = "position";

    /**
     * player is null whenever released. uriAudioEncrypt is the current question's audio, replayed
     * by initializePlayer. The start fields keep the position across a release so playback can
     * resume there.
     */
    private SimpleExoPlayer player;
    private Uri uriAudioEncrypt;
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;

    /**
     * Reads the current question's explanation type and key, then opens the video screen (passing
     * the question id as id_video) or the image screen. Any other type, including the 0 left after
     * a failed query, opens nothing.
     */
    private void openPembahasan() {
        int jenis = 0;
        String keyEncrypt = "";

        int id_soal = listIdSoal.get(currentIdxSoal);
        Cursor cursor = null;
        try {
            String query = "SELECT jenis_pembahasan, key_encrypt FROM TSoal WHERE id_soal = " + id_soal;
            cursor = Main.getCurrentDB().rawQuery(query, null);
            if (cursor!=null && cursor.getCount()>0) {
                cursor.moveToFirst();
                jenis = cursor.getInt(cursor.getColumnIndex("jenis_pembahasan"));
                keyEncrypt = cursor.getString(cursor.getColumnIndex("key_encrypt"));
            }
        } catch (Exception e) {
            Logger.e(e, "Gagal select jenis pembahasan");
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }

        switch (jenis) {
            case SmartData.PEMBAHASAN_VIDEO:
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("id_video", id_soal);
                intent.putExtra("nama_video", getString(R.string.lbl_pembahasan));
                intent.putExtra("key_encrypt", keyEncrypt);
                intent.putExtra("is_pembahasan", true);
                startActivity(intent);
                break;
            case SmartData.PEMBAHASAN_GAMBAR:
                intent = new Intent(this, ImageActivity.class);
                intent.putExtra("id_soal", id_soal);
                startActivity(intent);
                break;
        }
    }

    /**
     * Stays on the first question without reloading when already at index 0.
     */
    private void prevQuestion() {
        currentIdxSoal--;

        if (currentIdxSoal<0) {
            currentIdxSoal = 0;
        } else {
            loadQuestion();
        }
    }

    /**
     * Stays on the last question without reloading when already at maxQuestionNumber - 1.
     */
    private void nextQuestion() {
        currentIdxSoal++;
        if (currentIdxSoal>=maxQuestionNumber) {
            currentIdxSoal--;
        } else {
            loadQuestion();
        }
    }

    /**
     * Does nothing in untimed mode. With no time left, e.g. a restore at 0, it finishes straight
     * away. Otherwise the first tick runs immediately, so 1800 seconds shows 00:29:59 at once.
     */
    private void startTimerDuration() {
        if (!useTimer) {
            return;
        }

        if (remaining_duration <= 0) {
            selesaiQuizSimulasi();
        } else {
            timerHandler.postDelayed(timerRunnable, 0);
        }
    }

    private void stopTimerDuration() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Formats seconds as hh:mm:ss with zero padding. 3725 gives 1 hour, leaving 125, which gives 2
     * minutes and 5 seconds, so "01:02:05". Hours of 100 or more print with more digits.
     */
    private String getSisaWaktuStr(int seconds) {
        int jam = 0;
        int menit = 0;
        if (seconds >= 3600) {
            jam = seconds / 3600;
            seconds -= jam * 3600;
        }
        if (seconds >= 60) {
            menit = seconds / 60;
        }
        int detik = seconds % 60;
        String displayed_jam = jam < 10 ? "0" + jam : String.valueOf(jam);
        String displayed_menit = menit < 10 ? "0" + menit : String.valueOf(menit);
        String displayed_detik = detik < 10 ? "0" + detik : String.valueOf(detik);

        StringBuilder sb = new StringBuilder();
        sb.append(displayed_jam).append(":");
        sb.append(displayed_menit).append(":");
        sb.append(displayed_detik);

        return sb.toString();
    }

    /**
     * Shows the question list built from the live answer and doubt lists, with the current index
     * marked. OK jumps to the adapter's selected index and reloads. Scrolling to the current row
     * happens after show so the list is laid out.
     */
    private void showListQuestion() {
        Main.hideKeyboard(this);
        View view = getLayoutInflater().inflate(R.layout.layout_recycler_view, null);
        final layout_recycler_view uiDialog = new layout_recycler_view(new ViewFinder(view));
        uiDialog.recyler_view.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        uiDialog.recyler_view.setLayoutManager(layoutManager);

        uiDialog.recyler_view.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        uiDialog.recyler_view.setItemAnimator(new DefaultItemAnimator());

        uiDialog.recyler_view.setAdapter(new QuestionNumberAdapter(this, listJawabanSiswa, listJawabanSiswaRagu, currentIdxSoal));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(getString(R.string.lbl_soal));
        builder.setPositiveButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                QuestionNumberAdapter adapter = (QuestionNumberAdapter) uiDialog.recyler_view.getAdapter();
                currentIdxSoal = adapter.getSelectedQuestionNumber();
                loadQuestion();
            }
        });
        builder.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dlgQuestionNumbers = null;
            }
        });

        dlgQuestionNumbers = builder.create();
        dlgQuestionNumbers.show();
        uiDialog.recyler_view.smoothScrollToPosition(currentIdxSoal);
    }

    /**
     * Finishing by hand is allowed only while time remains; once the timer has hit zero the result
     * is shown directly, skipping the doubt and unanswered checks. Untimed sessions may always
     * finish by hand.
     */
    private void selesaiQuizSimulasi() {
        boolean allowFinish = true;
        if (useTimer) {
            allowFinish = remaining_duration > 0;
        }

        if (allowFinish) {
            // check ragu-ragu
            String no_ragu_ragu = "";
            // Collects 1-based numbers of doubtful questions, e.g. "2, 5". The dialog has no
            // buttons, so finishing is blocked until every doubt flag is cleared.
            for (int i=0; i<listJawabanSiswaRagu.size(); i++) {
                if (listJawabanSiswaRagu.get(i) == 1) {
                    if (no_ragu_ragu.length() > 0) {
                        no_ragu_ragu += ", ";
                    }
                    no_ragu_ragu += String.valueOf(i+1);
                }
            }

            if (no_ragu_ragu.length() > 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(String.format(getString(R.string.msg_confirm_raguragu), no_ragu_ragu));
                dialog.create().show();
            } else {
                int jlhTakTerjawab = 0;
                // TextUtils.isEmpty counts both null and empty answers as unanswered.
                for (int i=0; i<listJawabanSiswa.size(); i++) {
                    if (TextUtils.isEmpty(listJawabanSiswa.get(i))) {
                        jlhTakTerjawab++;
                    }
                }
                showConfirmSelesai(jlhTakTerjawab);
            }
        } else {
            showNilai();
        }
    }

    /**
     * Warns with the unanswered count when it is above zero. Selesai shows the result; Cancel
     * returns to the questions.
     */
    private void showConfirmSelesai(int jlhTakTerjawab) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (jlhTakTerjawab > 0) {
            dialog.setMessage(String.format(getString(R.string.msg_confirm_unfinished_question), String.valueOf(jlhTakTerjawab)));
        } else {
            dialog.setMessage(getString(R.string.msg_confirm_selesai));
        }
        dialog.setPositiveButton(getString(R.string.lbl_selesai), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNilai();
            }
        });
        dialog.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dlgConfirmSelesai = null;
            }
        });
        dlgConfirmSelesai = dialog.create();
        dlgConfirmSelesai.show();
    }

    private void showNilai() {
        // Marks the group as taken before anything else, so a recreation with show_nilai set calls
        // it again.
        Main.updateSeenUjian(idKelompokSoal);

        // Stops the countdown and the blink so the label stays frozen behind the result.
        if (useTimer) {
            stopTimerDuration();
            ui.lbl_waktu.clearAnimation();
            ui.lbl_waktu.setTextColor(getResources().getColor(R.color.DARK_GRAY));
        }

        // Closes the question list and confirmation dialogs so only the result dialog remains.
        if (dlgQuestionNumbers != null && dlgQuestionNumbers.isShowing()) {
            dlgQuestionNumbers.dismiss();
            dlgQuestionNumbers = null;
        }

        if (dlgConfirmSelesai != null && dlgConfirmSelesai.isShowing()) {
            dlgConfirmSelesai.dismiss();
            dlgConfirmSelesai = null;
        }

        int jumlahSoal = listIdSoal.size();

        ArrayList<QuestionItem> listBenar = new ArrayList<>();
        ArrayList<QuestionItem> listSalah = new ArrayList<>();
        ArrayList<QuestionItem> listKosong = new ArrayList<>();

        // bobot sums the weight of every question, answered or not; bobotBenar only those marked
        // correct.
        int bobot = 0, bobotBenar = 0;
        for (int i=0; i<jumlahSoal; i++) {
            QuestionItem item = new QuestionItem(
                    listIdSoal.get(i),
                    i+1,
                    listIsUraian.get(i) == 1,
                    listBobotSoal.get(i),
                    listKunciJawaban.get(i)
            );

            item.jawabanSiswa = listJawabanSiswa.get(i);
            bobot+=item.bobot_soal;

            // When Main.jenisPenilaian is 3, every essay goes to the empty list whatever was
            // typed. Otherwise essays are matched ignoring case before the empty check.
            if (item.is_uraian) {
                if (Main.jenisPenilaian == 3) {
                    listKosong.add(item);
                } else {
                    String jawabanSiswa = item.jawabanSiswa == null ? "" : item.jawabanSiswa;
                    if (jawabanSiswa.equalsIgnoreCase(item.kunci_jawaban)) {
                        listBenar.add(item);
                        bobotBenar+=item.bobot_soal;
                    } else if (jawabanSiswa.length()==0) {
                        listKosong.add(item);
                    } else {
                        listSalah.add(item);
                    }
                }
            } else {
                // An unanswered choice question is shown as "-" and counted empty; otherwise the
                // letter is compared with the key ignoring case.
                if (item.jawabanSiswa == null || item.jawabanSiswa.length() == 0) {
                    item.jawabanSiswa = "-";
                    listKosong.add(item);
                } else if (!item.kunci_jawaban.equalsIgnoreCase(item.jawabanSiswa)) {
                    listSalah.add(item);
                } else {
                    listBenar.add(item);
                    bobotBenar+=item.bobot_soal;
                }
            }
        }

        showNilai(listBenar, listSalah, listKosong, jumlahSoal, bobot, bobotBenar, Main.jenisPenilaian);
    }

    private void showNilai(ArrayList<QuestionItem> listBenar, ArrayList<QuestionItem> listSalah, ArrayList<QuestionItem> listKosong, int jumlahSoal, int bobot, int bobotBenar, int jenisPenilaian) {
        // jenisPenilaian picks the scoring and result layout. Values other than 1 to 5 fall
        // through to plain percentage scoring and the medal layout.
        final boolean isStanPanel = jenisPenilaian == 4;
        final boolean isSnmptnOrToefl = jenisPenilaian == 1;
        final boolean isStan = jenisPenilaian == 3;
        final boolean isOlimpiade = jenisPenilaian == 2;
        final boolean isNonUN = jenisPenilaian == 5;

        int jumlahBenar = listBenar.size();
        int jumlahSalah = listSalah.size();
        int jumlahKosong = listKosong.size();

        // essay questions are not counted as unanswered
        if (isStan) {
            int jlhUraian = 0;
            for (int i = 0; i < listKosong.size(); i++) {
                if (listKosong.get(i).is_uraian) {
                    jlhUraian++;
                }
            }
            jumlahKosong -= jlhUraian;
        }

        // get setting stan
        String namaPanel = "";
        String jlhPanel = "";
        String ambangbatas = "";

        View view;

        double poinNilai = 0;
        // Weighted percentage rounded to 2 places: 7 of 9 weight gives 77.78. A total weight of 0
        // is divided as 1 to avoid dividing by zero.
        if (isSnmptnOrToefl || isOlimpiade) {
            poinNilai = Main.round((double)bobotBenar/(double) (bobot==0 ? 1 : bobot) * 100,2);
        } else if (isStanPanel) {
            // Each non-empty line of pengaturan_stan reads name=max,type,threshold. Panels cover
            // consecutive question numbers: lines A=30,0,10 and B=20,2,5 give A numbers 1 to 30
            // and B 31 to 50. If the query fails, the empty text yields no panels and a score of
            // 0.
            String pengaturan;
            Cursor cursor = null;
            try {
                String query = "SELECT pengaturan_stan FROM TKelompokSoal WHERE id_kelompoksoal = " + idKelompokSoal;

                cursor = Main.getCurrentDB().rawQuery(query, null);
                cursor.moveToFirst();
                pengaturan = cursor.getString(0);
            } catch (Exception e) {
                Logger.e(e, "Failed init settings stan");
                pengaturan = "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            String[] settingLines = pengaturan.split("\n");
            int minNo = 1;
            for (int i = 0; i < settingLines.length; i++) {
                String line = settingLines[i].trim();
                if (line.length() == 0) {
                    continue;
                }

                int idx = line.indexOf("=");
                String[] settingValues = line.substring(idx + 1).split(",");

                String name = line.substring(0, idx);

                int max = Integer.parseInt(settingValues[0].trim());
                int type = Integer.parseInt(settingValues[1].trim());
                int ambangBatas = Integer.parseInt(settingValues[2].trim());
                int maxNo = minNo + max;
                int sumNilai = 0;
                // Wrong answers score 0 under type 0, the option's own value under type 1, and
                // minus 1 under type 2. Unanswered questions are never scored, since listKosong is
                // not read here.
                for (QuestionItem item : listSalah) {
                    if (item.nomor >= minNo && item.nomor < maxNo) {
                        switch (type) {
                            case 0:
                                break;
                            case 1:
                                sumNilai+=getNilaiSoalSTAN(item.id_soal, item.jawabanSiswa);
                                break;
                            case 2:
                                sumNilai--;
                                break;
                        }
                    }
                }

                // Correct answers score 5 under type 0, the option's value under type 1, and 4
                // under type 2. Any other type adds nothing.
                for (QuestionItem item : listBenar) {
                    if (item.nomor >= minNo && item.nomor < maxNo) {
                        switch (type) {
                            case 0:
                                sumNilai+=5;
                                break;
                            case 1:
                                sumNilai+=getNilaiSoalSTAN(item.id_soal, item.jawabanSiswa);
                                break;
                            case 2:
                                sumNilai+=4;
                                break;
                        }
                    }
                }

                poinNilai+=sumNilai;

                // Each panel's score, name and threshold are appended with a newline so they can
                // be split into matching adapter rows later.
                jlhPanel += String.valueOf(sumNilai)+"\n";
                namaPanel += name.trim() + " :\n";
                ambangbatas += String.valueOf(ambangBatas)+"\n";

                minNo = maxNo;
            }
        } else if (isNonUN) {
            // Counts correct answers by number range: 1 to 50, 51 to 90, and above 90.
            int jlh50 = 0, jlh51 = 0, jlh91=0;
            for (QuestionItem item : listBenar) {
                if (item.nomor<=50) {
                    jlh50++;
                } else if (item.nomor<=90) {
                    jlh51++;
                } else {
                    jlh91++;
                }
            }

            int[] nilaiPanel1 = new int[] {24,25,26,27,28,29,30,31,32,32,33,35,37,37,38,41,41,42,43,44,45,45,46,47,47,48,48,49,49,50,51,51,52,52,53,54,54,55,56,57,57,58,59,60,61,62,63,65,66,67,68};
            int[] nilaiPanel2 = new int[] {20,20,21,22,23,25,26,27,29,31,33,35,36,37,38,40,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,60,61,63,65,67,68};
            int[] nilaiPanel3 = new int[] {21,22,23,23,24,25,26,27,28,28,29,30,31,32,34,35,36,37,38,39,40,41,42,43,43,44,45,46,46,47,48,48,49,50,51,52,52,53,54,54,55,56,57,58,59,60,61,63,65,66,67};

            // Each count is clamped to its table's last index, e.g. the second table has 41
            // entries, so counts above 40 read index 40. The three entries are summed, times 10
            // over 3, and rounded to 2 places.
            jlh50 = jlh50 > nilaiPanel1.length-1 ? nilaiPanel1.length-1 : jlh50;
            jlh51 = jlh51 > nilaiPanel2.length-1 ? nilaiPanel2.length-1 : jlh51;
            jlh91 = jlh91 > nilaiPanel3.length-1 ? nilaiPanel3.length-1 : jlh91;

            poinNilai = (nilaiPanel1[jlh50] + nilaiPanel2[jlh51] + nilaiPanel3[jlh91]) * (double)10 / (double)3;

            poinNilai = Main.round(poinNilai,2);
        } else {
            // This mode keeps the unrounded percentage (7 of 9 gives 77.777...). The other modes
            // truncate to a whole number (77).
            if (isStan) {
                poinNilai = (double)jumlahBenar/(double)jumlahSoal * 100;
            } else {
                poinNilai = (int)((double)jumlahBenar/(double)jumlahSoal * 100);
            }
        }

        // Shows the profile name from the local database, today's date, the first 12 digits of the
        // current millisecond time as the number, and the score with a comma decimal, e.g. 77.78
        // becomes "77,78".
        if (isSnmptnOrToefl) {
            // tanggal Ujian / tanggal non UN
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
            String formattedDate = df.format(currentTime);

            String nama="";
            String query = "SELECT nama_user FROM TProfile WHERE id_profile = " + Main.CURRENT_ID_PROFILE;
            Cursor cursorTemp = Main.getLocalDB().rawQuery(query, null);
            if (cursorTemp!=null && cursorTemp.getCount()>0) {
                cursorTemp.moveToFirst();
                nama = cursorTemp.getString(0);
            }
            if (cursorTemp != null) cursorTemp.close();

            view = getLayoutInflater().inflate(R.layout.layout_result_un, null);
            layout_result_un uiResult = new layout_result_un(new ViewFinder(view));
            uiResult.lbl_nama.setText(nama);
            uiResult.lbl_info_identitas.setText("");
            uiResult.lbl_info_satuan_pendidikan.setText("");
            uiResult.lbl_info_no_ujian.setText(String.valueOf(System.currentTimeMillis()).substring(0,12));
            uiResult.lbl_info_tanggal_ujian.setText(formattedDate);
            uiResult.lbl_info_jumlah_benar.setText(String.valueOf(jumlahBenar)+"/"+String.valueOf(jumlahSoal));
            uiResult.lbl_info_nilai_kelulusan.setText(String.format(getString(R.string.lbl_poin_nilai), new DecimalFormat("##0.00").format(poinNilai).replace('.', ',')));
        } else {
            if (isStanPanel) {
                view = getLayoutInflater().inflate(R.layout.layout_result_stan, null);
                layout_result_stan uiResult = new layout_result_stan(new ViewFinder(view));
                uiResult.result_stan.setClickable(false);
                uiResult.lbl_poin_nilai.setText(String.format(getString(R.string.lbl_poin_nilai), String.valueOf((int)poinNilai)));

                // Splitting drops the trailing empty entry, so the three arrays have one row per
                // panel. With no panels each array is one empty string, giving one blank row.
                String[] jenis = namaPanel.split("\n");
                String[] nilai = jlhPanel.split("\n");
                String[] ambang_batas = ambangbatas.split("\n");

                PanelStanAdapter adapterStan = new PanelStanAdapter(this, jenis, nilai, ambang_batas);
                uiResult.result_stan.setAdapter(adapterStan);
                uiResult.result_stan.setDivider(null);
                uiResult.result_stan.setDividerHeight(0);

                // fix scrollview
                int totalHeight = 0;
                for (int i = 0; i < adapterStan.getCount(); i++) {
                    View listItem = adapterStan.getView(i, null, uiResult.result_stan);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = uiResult.result_stan.getLayoutParams();
                params.height = totalHeight + (uiResult.result_stan.getDividerHeight() * (adapterStan.getCount() - 1));
                uiResult.result_stan.setLayoutParams(params);
                uiResult.result_stan.requestLayout();
            } else if (isStan || isOlimpiade || isNonUN) {
                view = getLayoutInflater().inflate(R.layout.layout_result_non_un, null);
                layout_result_non_un uiResult = new layout_result_non_un(new ViewFinder(view));
                uiResult.lbl_header_result_non_un.setText(getString(isOlimpiade ? R.string.header_result_olimpiade : R.string.header_result_snmptn_toefl));
                // Two-decimal score with a comma decimal; the STAN mode appends a percent sign.
                uiResult.lbl_poin_nilai.setText(String.format(getString(R.string.lbl_poin_nilai), new DecimalFormat("##0.00").format(poinNilai).replace('.', ',') + (isStan?"%":"")));
                uiResult.lbl_info_benar.setText(String.valueOf(jumlahBenar)+"/"+String.valueOf(jumlahSoal));
                uiResult.lbl_info_salah.setText(String.valueOf(jumlahSalah)+"/"+String.valueOf(jumlahSoal));
                uiResult.lbl_info_tidak_jawab.setText(String.valueOf(jumlahKosong)+"/"+String.valueOf(jumlahSoal));
            } else {
                // The message switches at 60. Medals light at 20, 40, 60 and 80, and the fifth
                // only at exactly 100, so 65 lights three.
                int poin = (int)poinNilai;
                view = getLayoutInflater().inflate(R.layout.layout_result, null);
                layout_result uiResult = new layout_result(new ViewFinder(view));
                uiResult.lbl_selamat.setText(getString(poinNilai >= 60 ? R.string.lbl_selamat : R.string.lbl_gagal));
                uiResult.lbl_info_result.setText(getString(poinNilai >= 60 ? R.string.lbl_menguasai_materi : R.string.lbl_tingkatkan_terus));
                uiResult.imgview_medal_1.setImageDrawable(getResources().getDrawable(poinNilai >= 20 ? R.drawable.star_medal_on : R.drawable.star_medal_off));
                uiResult.imgview_medal_2.setImageDrawable(getResources().getDrawable(poinNilai >= 40 ? R.drawable.star_medal_on : R.drawable.star_medal_off));
                uiResult.imgview_medal_3.setImageDrawable(getResources().getDrawable(poinNilai >= 60 ? R.drawable.star_medal_on : R.drawable.star_medal_off));
                uiResult.imgview_medal_4.setImageDrawable(getResources().getDrawable(poinNilai >= 80 ? R.drawable.star_medal_on : R.drawable.star_medal_off));
                uiResult.imgview_medal_5.setImageDrawable(getResources().getDrawable(poinNilai == 100 ? R.drawable.star_medal_on : R.drawable.star_medal_off));

                uiResult.lbl_poin_nilai.setText(String.format(getString(R.string.lbl_poin_nilai), String.valueOf(poin) + "/100"));
                uiResult.lbl_info_jlh_benar.setText(poin==100 ? getString(R.string.lbl_semua_jawaban_benar) : String.format(getString(R.string.lbl_sebagian_jawaban_benar), String.valueOf(jumlahBenar), String.valueOf(jumlahSoal)));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Not cancelable: the dialog closes only through its buttons, and Selesai finishes the
        // activity.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.lbl_selesai), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // The explanation button appears when any question type linked to the group has pembahasan
        // set to 1. A LEFT JOIN row with no match reads as 0.
        boolean hasPembahasan = false;

        Cursor cursor = null;
        try {
            String query = "SELECT TJenisSoal.pembahasan FROM TKelompokSoalJenisSoal LEFT JOIN TJenisSoal ON TKelompokSoalJenisSoal.id_jenissoal = TJenisSoal.id_jenissoal WHERE id_kelompoksoal = " + idKelompokSoal;
            SQLiteDatabase db = Main.getCurrentDB();

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(0) == 1) {
                        hasPembahasan = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasPembahasan) { // tampilkan pembahasan
            // Finishes this screen and opens the explanation screen with the question ids, keys
            // and answers in their list order.
            builder.setPositiveButton(getString(R.string.btn_pembahasan), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    Intent intent = new Intent(QuestionActivity.this, PembahasanActivity.class);
                    intent.putExtra("ids_soal", listIdSoal);
                    intent.putStringArrayListExtra("listKunciJawaban", listKunciJawaban);
                    intent.putStringArrayListExtra("listJawabanSiswa", listJawabanSiswa);
                    intent.putExtra("namaKelompokSoal", namaKelompokSoal);
                    startActivity(intent);
                }
            });
        }

        // Keeping the reference makes onSaveInstanceState report that the result is showing, so a
        // recreation rebuilds it.
        dlgNilai = builder.create();
        dlgNilai.show();
    }

    /**
     * Shows one row per panel from three arrays indexed alike. getCount follows jenis, so nilai
     * and ambangbatas must be at least as long. Row views keep their holder in the view tag for
     * reuse.
     */
    public class PanelStanAdapter extends BaseAdapter {

        private String[] jenis;
        private String[] nilai;
        private String[] ambangbatas;
        private final LayoutInflater inflater;

        private final Context context;

        public PanelStanAdapter(Context context, String[] jenis, String[] nilai, String[] ambangbatas) {
            this.inflater = LayoutInflater.from(context);

            this.context = context;
            this.jenis = jenis;
            this.nilai = nilai;
            this.ambangbatas = ambangbatas;
        }

        @Override
        public int getCount() {
            return jenis.length;
        }

        @Override
        public Object getItem(int i) {
            if (jenis == null) {
                return null;
            }
            return jenis[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The local ui is the row's own holder and shadows the activity's field inside this
            // method.
            layout_result_stan_panel ui;
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_result_stan_panel, parent, false);
                    ui = new layout_result_stan_panel(new ViewFinder(convertView));
                    convertView.setTag(ui);
                } else {
                    ui = (layout_result_stan_panel) convertView.getTag();
                }
                ui.lbl_jenis.setText(jenis[position]);
                ui.lbl_nilai.setText(nilai[position]);
                ui.lbl_ambang_batas.setText(ambangbatas[position]);

            } catch (Exception e) {
                Logger.e(e, "Failed load item stan");
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Returns the configured value for the chosen option, matching the letter case-insensitively,
     * so "c" reads nilai_c. Any other answer, or a failed query, scores 0.
     */
    private int getNilaiSoalSTAN(int id_soal, String jawaban) {
        int nilai;
        Cursor cursor = null;
        try {
            String query = "SELECT nilai_a, nilai_b, nilai_c, nilai_d, nilai_e FROM TSoal WHERE id_soal = " + id_soal;

            cursor = Main.getCurrentDB().rawQuery(query, null);
            cursor.moveToFirst();
            nilai = "A".equalsIgnoreCase(jawaban) ? cursor.getInt(0) : 0;
            nilai = "B".equalsIgnoreCase(jawaban) ? cursor.getInt(1) : nilai;
            nilai = "C".equalsIgnoreCase(jawaban) ? cursor.getInt(2) : nilai;
            nilai = "D".equalsIgnoreCase(jawaban) ? cursor.getInt(3) : nilai;
            nilai = "E".equalsIgnoreCase(jawaban) ? cursor.getInt(4) : nilai;
        } catch (Exception e) {
            nilai = 0;
            Logger.e(e, "Failed init settings question");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return nilai;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API levels above 23 the player lives from onStart to onStop, since a paused activity
        // can still be visible in multi-window. On older levels it lives from onResume to onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Creates a player only when none exists, so repeated lifecycle calls do not stack players.
     * The controller never auto-hides (timeout -1), and the current question's audio starts
     * playing when known.
     */
    private void initializePlayer() {
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
            ui.audio_player_control.setPlayer(player);
            ui.audio_player_control.setShowTimeoutMs(-1);

            player.setPlayWhenReady(true);
            if (uriAudioEncrypt != null) {
                play(uriAudioEncrypt);
            }
        }
    }

    /**
     * Opens the encrypted data source on the spec first, then hands that same opened instance to
     * the media source through a factory. With a saved window it seeks to the saved position and
     * prepares without resetting it; otherwise it prepares from the start. Failures are only
     * logged.
     */
    private void play(Uri uri) {
        try {
            DataSpec dataSpec = new DataSpec(uri);
            final EncryptedFileDataSource encryptedFileDataSource = new EncryptedFileDataSource(this, "AUDIO_KEY_PLACEHOLDER");
            encryptedFileDataSource.open(dataSpec);
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return encryptedFileDataSource;
                }
            };

            MediaSource mediaSource = new ExtractorMediaSource.Factory(factory).createMediaSource(encryptedFileDataSource.getUri());
            boolean hasStartPosition = startWindow != C.INDEX_UNSET;

            if (hasStartPosition) {
                player.seekTo(startWindow, startPosition);
            }

            player.prepare(mediaSource, !hasStartPosition, false);
        } catch (Exception e) {
            Logger.e(e, "Error Open Audio");
        }
    }

    /**
     * Saves the position before release so initializePlayer can resume there, then nulls the
     * player so the next initializePlayer builds a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            updateStartPosition();
            player.release();
            player = null;
        }
    }

    /**
     * Records play state, window and content position, clamping the position to at least 0.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * An unset window makes the next play() prepare from the start instead of seeking.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }
}
