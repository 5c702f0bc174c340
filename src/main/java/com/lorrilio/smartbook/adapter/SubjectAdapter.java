/*
 * Renders subject cards whose background picture is fetched by PREFIX_MATA_PELAJARAN and the
 * item's id. When a picture loads, the card relies on it and clears both labels. Otherwise the
 * card shows the item's nama and its jlhBab count, formatted through the lbl_jlh_bab string
 * resource. Every bind sets both labels, so a reused card never keeps stale text.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.HolderView> {

    private final Activity parentActivity;
    private final ArrayList<RecyclerViewItem> listItems;

    public static class HolderView extends RecyclerView.ViewHolder {

        public LinearLayout layoutCard;
        public TextView lbl_nama_subject, lbl_jlh_bab;

        public HolderView(View itemView) {
            super(itemView);
            layoutCard = itemView.findViewById(R.id.layout_card_item);
            lbl_nama_subject = itemView.findViewById(R.id.lbl_nama_subject);
            lbl_jlh_bab = itemView.findViewById(R.id.lbl_jlh_bab);
        }
    }

    public SubjectAdapter(Activity parentActivity, ArrayList<RecyclerViewItem> listItems) {
        this.parentActivity = parentActivity;
        this.listItems = listItems;
    }

    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_subject, parent, false);
        HolderView holder = new HolderView(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(HolderView holder, final int position) {
        // Resources come from the row's own context and are used only to fetch the format string.
        Resources res = holder.itemView.getContext().getResources();
        RecyclerViewItem item = listItems.get(position);
        // Stays false when getImageFile throws or returns null, which sends the card to the text
        // branch.
        boolean imageLoaded = false;
        try {
            Drawable drawable = Main.getImageFile(parentActivity, SmartData.PREFIX_MATA_PELAJARAN, item.id, SmartData.SUFFIX_IMG_BUTTON);
            holder.layoutCard.setBackground(drawable);
            imageLoaded = drawable != null;
        } catch (Exception ex) {
            Logger.e(ex, "Failed load image button subject");
        }

        if (!imageLoaded) {
            holder.lbl_nama_subject.setText(item.nama);
            // jlhBab is the only format argument, so the resource must contain exactly one integer
            // placeholder such as %d.
            holder.lbl_jlh_bab.setText(String.format(res.getString(R.string.lbl_jlh_bab), item.jlhBab));
        } else {
            // a recycled card may still hold another subject's texts
            holder.lbl_nama_subject.setText("");
            holder.lbl_jlh_bab.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
}
