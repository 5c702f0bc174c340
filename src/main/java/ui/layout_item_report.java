/*
 * Looks up the views of a report card through a ViewFinder: a CardView, the lbl_mata_pelajaran and
 * lbl_persen_progress labels, layout2, and four parallel sets named latihan, quiz, simulasi and
 * video. Each set is made of a ConstraintLayout, an ImageView, a name label and a lbl_jlh_ label.
 * The constructor runs every lookup once, and callers then read or fill the public fields
 * directly.
 */
package ui;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_report {
    /**
     * Each cast is checked at run time: a view of another type under an id throws
     * ClassCastException here, while a null lookup result passes the cast and stays null in its
     * field.
     */
    public layout_item_report(ViewFinder vf){
        // R.id.cardview_recyler_view is also read by layout_item_recycler_view, and both cast it
        // to CardView, so the one id works in either layout.
        this.cardview_recyler_view = (CardView) vf.findViewById(R.id.cardview_recyler_view);
        this.iv_latihan = (ImageView) vf.findViewById(R.id.iv_latihan);
        this.iv_quiz = (ImageView) vf.findViewById(R.id.iv_quiz);
        this.iv_simulasi = (ImageView) vf.findViewById(R.id.iv_simulasi);
        this.iv_video = (ImageView) vf.findViewById(R.id.iv_video);
        this.layout2 = (ConstraintLayout) vf.findViewById(R.id.layout2);
        // The cast differs from layout_item_recycler_view, which reads the same
        // R.id.layout_cardview as a LinearLayout.
        this.layout_cardview = (ConstraintLayout) vf.findViewById(R.id.layout_cardview);
        this.layout_latihan = (ConstraintLayout) vf.findViewById(R.id.layout_latihan);
        this.layout_quiz = (ConstraintLayout) vf.findViewById(R.id.layout_quiz);
        this.layout_simulasi = (ConstraintLayout) vf.findViewById(R.id.layout_simulasi);
        // R.id.layout_video is cast to ConstraintLayout here, whereas template_layout_check_circle
        // keeps it as a plain View without a cast.
        this.layout_video = (ConstraintLayout) vf.findViewById(R.id.layout_video);
        this.lbl_jlh_latihan = (TextView) vf.findViewById(R.id.lbl_jlh_latihan);
        this.lbl_jlh_quiz = (TextView) vf.findViewById(R.id.lbl_jlh_quiz);
        this.lbl_jlh_simulasi = (TextView) vf.findViewById(R.id.lbl_jlh_simulasi);
        this.lbl_jlh_video = (TextView) vf.findViewById(R.id.lbl_jlh_video);
        this.lbl_latihan = (TextView) vf.findViewById(R.id.lbl_latihan);
        this.lbl_mata_pelajaran = (TextView) vf.findViewById(R.id.lbl_mata_pelajaran);
        this.lbl_persen_progress = (TextView) vf.findViewById(R.id.lbl_persen_progress);
        this.lbl_quiz = (TextView) vf.findViewById(R.id.lbl_quiz);
        this.lbl_simulasi = (TextView) vf.findViewById(R.id.lbl_simulasi);
        this.lbl_video = (TextView) vf.findViewById(R.id.lbl_video);
    }
    public CardView cardview_recyler_view;

    public ImageView iv_latihan;
    public ImageView iv_quiz;
    public ImageView iv_simulasi;
    public ImageView iv_video;

    public ConstraintLayout layout2;
    public ConstraintLayout layout_cardview;
    public ConstraintLayout layout_latihan;
    public ConstraintLayout layout_quiz;
    public ConstraintLayout layout_simulasi;
    public ConstraintLayout layout_video;

    /**
     * The lbl_jlh_ labels line up with the lbl_ labels below by suffix: latihan, quiz, simulasi,
     * video.
     */
    public TextView lbl_jlh_latihan;
    public TextView lbl_jlh_quiz;
    public TextView lbl_jlh_simulasi;
    public TextView lbl_jlh_video;
    public TextView lbl_latihan;
    public TextView lbl_mata_pelajaran;
    public TextView lbl_persen_progress;
    public TextView lbl_quiz;
    public TextView lbl_simulasi;
    public TextView lbl_video;

}
