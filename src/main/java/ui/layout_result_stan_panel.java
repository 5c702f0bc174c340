/*
 * Looks up three labels, lbl_jenis, lbl_nilai and lbl_ambang_batas, through a ViewFinder once and
 * keeps them in public fields for callers to fill.
 */
package ui;

import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_result_stan_panel {
    public layout_result_stan_panel(ViewFinder vf){
        this.lbl_ambang_batas = (TextView) vf.findViewById(R.id.lbl_ambang_batas);
        this.lbl_jenis = (TextView) vf.findViewById(R.id.lbl_jenis);
        this.lbl_nilai = (TextView) vf.findViewById(R.id.lbl_nilai);
    }
    public TextView lbl_ambang_batas;
    public TextView lbl_jenis;
    public TextView lbl_nilai;
}
