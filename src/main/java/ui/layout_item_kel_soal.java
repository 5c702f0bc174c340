/*
 * Keeps the lbl_kel_soal TextView, found once through a ViewFinder, in a public field.
 */
package ui;

import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_kel_soal {
    public layout_item_kel_soal(ViewFinder vf){
        this.lbl_kel_soal = (TextView) vf.findViewById(R.id.lbl_kel_soal);
    }
    public TextView lbl_kel_soal;
}
