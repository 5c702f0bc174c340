/*
 * Looks up a row container and its rdb_question_number RadioButton through a ViewFinder and
 * exposes both as public fields.
 */
package ui;

import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.lorrilio.smartbook.R;

public class layout_item_list_question {
    public layout_item_list_question(ViewFinder vf){
        this.layout_main = (LinearLayout) vf.findViewById(R.id.layout_main);
        this.rdb_question_number = (RadioButton) vf.findViewById(R.id.rdb_question_number);
    }
    public LinearLayout layout_main;
    public RadioButton rdb_question_number;

}
