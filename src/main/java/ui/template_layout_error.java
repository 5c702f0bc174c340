/*
 * Looks up the lbl_error label and its btn_try_again button through a ViewFinder and keeps both in
 * public fields for callers to fill and wire.
 */
package ui;

import android.widget.Button;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class template_layout_error {
    public template_layout_error(ViewFinder vf){
        this.btn_try_again = (Button) vf.findViewById(R.id.btn_try_again);
        this.lbl_error = (TextView) vf.findViewById(R.id.lbl_error);
    }
    public Button btn_try_again;
    public TextView lbl_error;
}
