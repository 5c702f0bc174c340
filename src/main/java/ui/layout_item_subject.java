/*
 * Looks up a subject card's four views through a ViewFinder and exposes them as public fields.
 */
package ui;

import android.support.v7.widget.CardView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_subject {
    public layout_item_subject(ViewFinder vf){
        // R.id.card_item and R.id.layout_card_item are also read by layout_item_video with the
        // same CardView and LinearLayout casts, so both layouts must declare those widget types
        // under these ids.
        this.card_item = (CardView) vf.findViewById(R.id.card_item);
        this.layout_card_item = (LinearLayout) vf.findViewById(R.id.layout_card_item);
        this.lbl_jlh_bab = (TextView) vf.findViewById(R.id.lbl_jlh_bab);
        this.lbl_nama_subject = (TextView) vf.findViewById(R.id.lbl_nama_subject);
    }
    public CardView card_item;
    public LinearLayout layout_card_item;
    public TextView lbl_jlh_bab;
    public TextView lbl_nama_subject;
}
