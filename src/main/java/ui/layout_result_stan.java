/*
 * Looks up the stan result header, score label and list through a ViewFinder and keeps them in
 * public fields.
 */
package ui;

import android.widget.ListView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_result_stan {
    public layout_result_stan(ViewFinder vf){
        this.lbl_header_result_stan = (TextView) vf.findViewById(R.id.lbl_header_result_stan);
        // This id is shared with layout_result and layout_result_non_un.
        this.lbl_poin_nilai = (TextView) vf.findViewById(R.id.lbl_poin_nilai);
        this.result_stan = (ListView) vf.findViewById(R.id.result_stan);
    }
    public TextView lbl_header_result_stan;
    public TextView lbl_poin_nilai;
    public ListView result_stan;

}
