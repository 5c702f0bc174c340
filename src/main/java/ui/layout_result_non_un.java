/*
 * Looks up the non_un result table through a ViewFinder: three TableRows, a header, three
 * lbl_info_ labels, three other answer labels and lbl_poin_nilai. All are kept in public fields
 * for callers to fill.
 */
package ui;

import android.widget.TableRow;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_result_non_un {
    public layout_result_non_un(ViewFinder vf){
        // R.id.firstRow, R.id.secondRow and R.id.thirdRow are also read by layout_result_un, which
        // casts them to TableRow as well.
        this.firstRow = (TableRow) vf.findViewById(R.id.firstRow);
        this.lbl_header_result_non_un = (TextView) vf.findViewById(R.id.lbl_header_result_non_un);
        // Lookups run in alphabetical order of id, not in table order; each lookup stands alone,
        // so the order carries no meaning.
        this.lbl_info_benar = (TextView) vf.findViewById(R.id.lbl_info_benar);
        this.lbl_info_salah = (TextView) vf.findViewById(R.id.lbl_info_salah);
        this.lbl_info_tidak_jawab = (TextView) vf.findViewById(R.id.lbl_info_tidak_jawab);
        this.lbl_jawaban_benar = (TextView) vf.findViewById(R.id.lbl_jawaban_benar);
        this.lbl_jawaban_salah = (TextView) vf.findViewById(R.id.lbl_jawaban_salah);
        this.lbl_poin_nilai = (TextView) vf.findViewById(R.id.lbl_poin_nilai);
        this.lbl_tidak_dijawab = (TextView) vf.findViewById(R.id.lbl_tidak_dijawab);
        this.secondRow = (TableRow) vf.findViewById(R.id.secondRow);
        this.thirdRow = (TableRow) vf.findViewById(R.id.thirdRow);
    }
    public TableRow firstRow;
    public TextView lbl_header_result_non_un;
    public TextView lbl_info_benar;
    public TextView lbl_info_salah;
    public TextView lbl_info_tidak_jawab;
    public TextView lbl_jawaban_benar;
    public TextView lbl_jawaban_salah;
    public TextView lbl_poin_nilai;
    public TextView lbl_tidak_dijawab;
    public TableRow secondRow;
    public TableRow thirdRow;
}
