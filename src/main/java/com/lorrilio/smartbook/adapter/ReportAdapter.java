/*
 * Builds one report row per item, in list order. Each row shows the item's name, its percentage as
 * text and as a progress bar, and four completed-over-total counts taken from the item's paired
 * fields. The adapter only reads the items; it changes none of them.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

import java.util.ArrayList;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.HolderView> {

    private final Activity parentActivity;
    private final ArrayList<RecyclerViewItem> listItems;
    private int height_card_view = 0;

    public static class HolderView extends RecyclerView.ViewHolder {

        public TextView lbl_mata_pelajaran, lbl_persen_progress, lbl_jlh_video, lbl_jlh_latihan, lbl_jlh_quiz, lbl_jlh_simulasi;
        public ProgressBar progressBar;

        public HolderView(Activity parentActivity, View itemView, int height_card_view) {
            super(itemView);
            lbl_mata_pelajaran = itemView.findViewById(R.id.lbl_mata_pelajaran);
            lbl_persen_progress = itemView.findViewById(R.id.lbl_persen_progress);
            progressBar = itemView.findViewById(R.id.progressBar);
            lbl_jlh_video = itemView.findViewById(R.id.lbl_jlh_video);
            lbl_jlh_latihan = itemView.findViewById(R.id.lbl_jlh_latihan);
            lbl_jlh_quiz = itemView.findViewById(R.id.lbl_jlh_quiz);
            lbl_jlh_simulasi = itemView.findViewById(R.id.lbl_jlh_simulasi);
        }
    }

    public ReportAdapter(Activity parentActivity, ArrayList<RecyclerViewItem> listItems) {
        this.parentActivity = parentActivity;
        this.listItems = listItems;
    }

    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_report, parent, false);
        HolderView holder = new HolderView(parentActivity, itemView, height_card_view);
        return holder;
    }

    @Override
    public void onBindViewHolder(HolderView holder, final int position) {
        // Every view is rewritten on each bind, so a reused row keeps nothing from the item it
        // showed before.
        RecyclerViewItem item = listItems.get(position);
        holder.lbl_mata_pelajaran.setText(item.nama);
        // persenProgress 75 reads "75%" and moves the bar to 75; the bar's maximum comes from the
        // layout.
        holder.lbl_persen_progress.setText(item.persenProgress + "%");
        holder.progressBar.setProgress(item.persenProgress);
        // videoCompleted 3 with totalVideo 10 reads "3/10". Values are shown as stored, with no
        // bounds check, so a completed count above the total appears as is.
        holder.lbl_jlh_video.setText(item.videoCompleted + "/" + item.totalVideo);
        holder.lbl_jlh_latihan.setText(item.latihanCompleted + "/" + item.totalLatihan);
        holder.lbl_jlh_quiz.setText(item.quizCompleted + "/" + item.totalQuiz);
        holder.lbl_jlh_simulasi.setText(item.simulasiCompleted + "/" + item.totalSimulasi);

    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
}
