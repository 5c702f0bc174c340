/*
 * Looks up the three views of a faq item once through a ViewFinder and keeps them in public
 * fields.
 */
package ui;

import android.view.View;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_faq {
    public layout_item_faq(ViewFinder vf){
        // divider_faq is kept as a plain View with no cast, so any widget type under that id fits.
        this.divider_faq = vf.findViewById(R.id.divider_faq);
        this.lbl_faq_answer = (TextView) vf.findViewById(R.id.lbl_faq_answer);
        this.lbl_faq_question = (TextView) vf.findViewById(R.id.lbl_faq_question);
    }
    public View divider_faq;
    public TextView lbl_faq_answer;
    public TextView lbl_faq_question;
}
