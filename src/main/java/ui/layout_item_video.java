/*
 * Looks up the seven views of a video card through a ViewFinder: a CardView and its LinearLayout,
 * a thumbnail, a background image, a check image, and name and duration labels, all kept in public
 * fields.
 */
package ui;

import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_video {
    public layout_item_video(ViewFinder vf){
        // The card and container ids match those of layout_item_subject, so in both layouts they
        // must resolve to a CardView and a LinearLayout.
        this.card_item = (CardView) vf.findViewById(R.id.card_item);
        this.img_thumbnail = (ImageView) vf.findViewById(R.id.img_thumbnail);
        this.imgview_bg_video = (ImageView) vf.findViewById(R.id.imgview_bg_video);
        // This check image uses its own id, not the R.id.imgview_check_circle read by
        // layout_item_recycler_view and layout_item_ujian.
        this.imgview_check_circle_video = (ImageView) vf.findViewById(R.id.imgview_check_circle_video);
        this.layout_card_item = (LinearLayout) vf.findViewById(R.id.layout_card_item);
        this.lbl_duration_video = (TextView) vf.findViewById(R.id.lbl_duration_video);
        this.lbl_nama_video = (TextView) vf.findViewById(R.id.lbl_nama_video);
    }
    public CardView card_item;
    public ImageView img_thumbnail;
    public ImageView imgview_bg_video;
    public ImageView imgview_check_circle_video;
    public LinearLayout layout_card_item;
    public TextView lbl_duration_video;
    public TextView lbl_nama_video;
}
