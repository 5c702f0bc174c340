/*
 * Binds a Button, two LinearLayouts, a RelativeLayout, two EditTexts and an ExpandableListView by
 * id through a ViewFinder when constructed.
 */
package ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrilio.smartbook.R;

public class activity_materi_simulasi {

    public Button btn_mulai_simulasi;
    public LinearLayout layout_jumlah_soal;
    public RelativeLayout layout_main;
    public LinearLayout layout_waktu;
    public EditText lbl_jlh_menit_simulasi;
    public EditText lbl_jlh_soal_simulasi;
    public ExpandableListView lst_materi_simulasi;

    public activity_materi_simulasi(ViewFinder finder) {
        btn_mulai_simulasi = (Button) finder.findViewById(R.id.btn_mulai_simulasi);
        layout_jumlah_soal = (LinearLayout) finder.findViewById(R.id.layout_jumlah_soal);
        layout_main = (RelativeLayout) finder.findViewById(R.id.layout_main);
        layout_waktu = (LinearLayout) finder.findViewById(R.id.layout_waktu);
        // Despite their lbl prefix, these two fields are cast to EditText. The views at these ids
        // must therefore be EditText or a subclass, or the cast throws.
        lbl_jlh_menit_simulasi = (EditText) finder.findViewById(R.id.lbl_jlh_menit_simulasi);
        lbl_jlh_soal_simulasi = (EditText) finder.findViewById(R.id.lbl_jlh_soal_simulasi);
        lst_materi_simulasi = (ExpandableListView) finder.findViewById(R.id.lst_materi_simulasi);
    }
}
