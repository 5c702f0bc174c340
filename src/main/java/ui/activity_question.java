/*
 * Binds the largest of these screens. It holds a question TextView in a NestedScrollView, a
 * RadioGroup, five AppCompatRadioButtons with a divider View per answer letter, a checkbox, an
 * EditText, image and text buttons, a time label and an ExoPlayer PlayerControlView. Each widget
 * is looked up once by id through a ViewFinder in the constructor and cast to its field type. The
 * fields are public, so screen code reads and changes them directly.
 */
package ui;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrilio.smartbook.R;
import com.google.android.exoplayer2.ui.PlayerControlView;

public class activity_question {

    /**
     * PlayerControlView comes from the ExoPlayer UI library, so this class needs that library on
     * the classpath to compile.
     */
    public PlayerControlView audio_player_control;
    public ImageButton btn_next;
    public ImageButton btn_penjelasan;
    public ImageButton btn_prev;
    public Button btn_selesai;
    public Button btn_soal;
    public AppCompatCheckBox chk_raguragu;
    /**
     * The dividers stay plain View with no cast, so the layout may declare them as any view class.
     */
    public View divider_answer_a;
    public View divider_answer_b;
    public View divider_answer_c;
    public View divider_answer_d;
    public View divider_answer_e;
    public View divider_question;
    public View divider_waktu;
    /**
     * grp_answer and the five rdb_answer_ fields are bound independently. Nothing here checks that
     * the buttons sit inside the group.
     */
    public RadioGroup grp_answer;
    public LinearLayout layout_main;
    public LinearLayout layout_penjelasan;
    public LinearLayout layout_question;
    public LinearLayout layout_quiz_simulasi;
    public TextView lbl_question;
    public TextView lbl_status_jawaban;
    public TextView lbl_waktu;
    public AppCompatRadioButton rdb_answer_a;
    public AppCompatRadioButton rdb_answer_b;
    public AppCompatRadioButton rdb_answer_c;
    public AppCompatRadioButton rdb_answer_d;
    public AppCompatRadioButton rdb_answer_e;
    public NestedScrollView scroll_question;
    public EditText txt_uraian;

    public activity_question(ViewFinder finder) {
        audio_player_control = (PlayerControlView) finder.findViewById(R.id.audio_player_control);
        btn_next = (ImageButton) finder.findViewById(R.id.btn_next);
        btn_penjelasan = (ImageButton) finder.findViewById(R.id.btn_penjelasan);
        btn_prev = (ImageButton) finder.findViewById(R.id.btn_prev);
        btn_selesai = (Button) finder.findViewById(R.id.btn_selesai);
        btn_soal = (Button) finder.findViewById(R.id.btn_soal);
        chk_raguragu = (AppCompatCheckBox) finder.findViewById(R.id.chk_raguragu);
        // These lookups have no cast, so a missing id yields null but a view of any type never
        // throws.
        divider_answer_a = finder.findViewById(R.id.divider_answer_a);
        divider_answer_b = finder.findViewById(R.id.divider_answer_b);
        divider_answer_c = finder.findViewById(R.id.divider_answer_c);
        divider_answer_d = finder.findViewById(R.id.divider_answer_d);
        divider_answer_e = finder.findViewById(R.id.divider_answer_e);
        divider_question = finder.findViewById(R.id.divider_question);
        divider_waktu = finder.findViewById(R.id.divider_waktu);
        grp_answer = (RadioGroup) finder.findViewById(R.id.grp_answer);
        layout_main = (LinearLayout) finder.findViewById(R.id.layout_main);
        layout_penjelasan = (LinearLayout) finder.findViewById(R.id.layout_penjelasan);
        layout_question = (LinearLayout) finder.findViewById(R.id.layout_question);
        layout_quiz_simulasi = (LinearLayout) finder.findViewById(R.id.layout_quiz_simulasi);
        lbl_question = (TextView) finder.findViewById(R.id.lbl_question);
        lbl_status_jawaban = (TextView) finder.findViewById(R.id.lbl_status_jawaban);
        lbl_waktu = (TextView) finder.findViewById(R.id.lbl_waktu);
        // Each cast to AppCompatRadioButton succeeds only when the found view is that class or a
        // subclass; a null result passes through.
        rdb_answer_a = (AppCompatRadioButton) finder.findViewById(R.id.rdb_answer_a);
        rdb_answer_b = (AppCompatRadioButton) finder.findViewById(R.id.rdb_answer_b);
        rdb_answer_c = (AppCompatRadioButton) finder.findViewById(R.id.rdb_answer_c);
        rdb_answer_d = (AppCompatRadioButton) finder.findViewById(R.id.rdb_answer_d);
        rdb_answer_e = (AppCompatRadioButton) finder.findViewById(R.id.rdb_answer_e);
        scroll_question = (NestedScrollView) finder.findViewById(R.id.scroll_question);
        txt_uraian = (EditText) finder.findViewById(R.id.txt_uraian);
    }
}
