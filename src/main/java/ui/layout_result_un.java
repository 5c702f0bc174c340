/*
 * Looks up the un result table through a ViewFinder: seven TableRows, a header, six lbl_info_
 * labels and eight other labels, for twenty-two views in all. The constructor does every lookup
 * once and stores each in a public field, so callers fill the labels straight from the fields. A
 * view of the wrong type under any id makes the constructor throw ClassCastException before the
 * later fields are set.
 */
package ui;

import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_result_un {
    public layout_result_un(ViewFinder vf){
        this.fifthRow = (TableRow) vf.findViewById(R.id.fifthRow);
        // firstRow, secondRow and thirdRow use the same ids as layout_result_non_un, and both
        // classes cast them to TableRow.
        this.firstRow = (TableRow) vf.findViewById(R.id.firstRow);
        // Rows are looked up in alphabetical order of id, not in table order; each lookup stands
        // alone, so the order carries no meaning.
        this.fourthtRow = (TableRow) vf.findViewById(R.id.fourthtRow);
        this.lbl_header_result_un = (TextView) vf.findViewById(R.id.lbl_header_result_un);
        this.lbl_identitas = (TextView) vf.findViewById(R.id.lbl_identitas);
        this.lbl_info_identitas = (TextView) vf.findViewById(R.id.lbl_info_identitas);
        this.lbl_info_jumlah_benar = (TextView) vf.findViewById(R.id.lbl_info_jumlah_benar);
        this.lbl_info_nilai_kelulusan = (TextView) vf.findViewById(R.id.lbl_info_nilai_kelulusan);
        this.lbl_info_no_ujian = (TextView) vf.findViewById(R.id.lbl_info_no_ujian);
        this.lbl_info_satuan_pendidikan = (TextView) vf.findViewById(R.id.lbl_info_satuan_pendidikan);
        this.lbl_info_tanggal_ujian = (TextView) vf.findViewById(R.id.lbl_info_tanggal_ujian);
        this.lbl_jumlah_benar = (TextView) vf.findViewById(R.id.lbl_jumlah_benar);
        // lbl_nama and lbl_nama_lengkap have no lbl_info_ counterpart, unlike the other six labels
        // such as lbl_no_ujian with lbl_info_no_ujian.
        this.lbl_nama = (TextView) vf.findViewById(R.id.lbl_nama);
        this.lbl_nama_lengkap = (TextView) vf.findViewById(R.id.lbl_nama_lengkap);
        this.lbl_nilai_kelulusan = (TextView) vf.findViewById(R.id.lbl_nilai_kelulusan);
        this.lbl_no_ujian = (TextView) vf.findViewById(R.id.lbl_no_ujian);
        this.lbl_satuan_pendidikan = (TextView) vf.findViewById(R.id.lbl_satuan_pendidikan);
        this.lbl_tanggal_ujian = (TextView) vf.findViewById(R.id.lbl_tanggal_ujian);
        this.secondRow = (TableRow) vf.findViewById(R.id.secondRow);
        this.seventhRow = (TableRow) vf.findViewById(R.id.seventhRow);
        this.sixthRow = (TableRow) vf.findViewById(R.id.sixthRow);
        this.thirdRow = (TableRow) vf.findViewById(R.id.thirdRow);
    }
    /**
     * Fields follow the same alphabetical order as the lookups, so fifthRow is declared before
     * firstRow.
     */
    public TableRow fifthRow;
    public TableRow firstRow;
    public TableRow fourthtRow;
    public TextView lbl_header_result_un;
    public TextView lbl_identitas;
    public TextView lbl_info_identitas;
    public TextView lbl_info_jumlah_benar;
    public TextView lbl_info_nilai_kelulusan;
    public TextView lbl_info_no_ujian;
    public TextView lbl_info_satuan_pendidikan;
    public TextView lbl_info_tanggal_ujian;
    public TextView lbl_jumlah_benar;
    public TextView lbl_nama;
    public TextView lbl_nama_lengkap;
    public TextView lbl_nilai_kelulusan;
    public TextView lbl_no_ujian;
    public TextView lbl_satuan_pendidikan;
    public TextView lbl_tanggal_ujian;
    public TableRow secondRow;
    public TableRow seventhRow;
    public TableRow sixthRow;
    public TableRow thirdRow;
}
