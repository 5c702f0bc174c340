/*
 * Shows items as picture cards with a pie-style progress indicator. Each card's picture is looked
 * up by the prefix given at construction plus the item's id. The constructor derives a card height
 * from the prefix, and each new holder applies it to its card. Binding then picks between the pie,
 * the completion check or neither from the item's percentage, and shows the item's name when no
 * picture loads. Binding also writes each item's completed flag from that percentage, so the list
 * passed in is changed as a side effect.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.util.AndroidUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.HolderView> {

    private final Activity parentActivity;
    /**
     * Chooses which set of images getImageFile searches and, for PREFIX_MATA_PELAJARAN, a taller
     * card.
     */
    private final String prefixItem;
    private final ArrayList<RecyclerViewItem> listItems;
    /**
     * Zero keeps the height from the layout file; only a positive value overrides it.
     */
    private int height_card_view = 0;

    public static class HolderView extends RecyclerView.ViewHolder {

        public CardView cardView;
        public ImageView imgview_check_circle, imgview_bg_check_circle, imgProgressLevel;
        public LinearLayout layoutCard;
        public TextView lbl_item, lbl_progress;
        public PieProgressDrawable pieProgressDrawable;

        /**
         * Each holder owns its own PieProgressDrawable tinted with the primary color, so setting
         * one card's level does not change another card.
         */
        public HolderView(Activity parentActivity, View itemView, int height_card_view) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview_recyler_view);
            imgview_check_circle = itemView.findViewById(R.id.imgview_check_circle);
            imgview_bg_check_circle = itemView.findViewById(R.id.imgview_bg_check_circle);
            layoutCard = itemView.findViewById(R.id.layout_cardview);
            lbl_item = itemView.findViewById(R.id.lbl_cardview);
            lbl_progress = itemView.findViewById(R.id.lbl_progress);
            imgProgressLevel = itemView.findViewById(R.id.iv_progress_level);

            // Only the PREFIX_MATA_PELAJARAN prefix produces a positive height: 150dp converted to
            // pixels for this device.
            if (height_card_view > 0) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) cardView.getLayoutParams();
                layoutParams.height = height_card_view;
            }

            this.pieProgressDrawable = new PieProgressDrawable();
            this.pieProgressDrawable.setColor(ContextCompat.getColor(parentActivity,R.color.colorPrimary));
            this.imgProgressLevel.setImageDrawable(pieProgressDrawable);
        }
    }

    public RecyclerViewAdapter(Activity parentActivity, String prefixItem, ArrayList<RecyclerViewItem> listItems) {
        this.parentActivity = parentActivity;
        this.prefixItem = prefixItem;
        this.listItems = listItems;

        // Any other prefix leaves height_card_view at 0, so cards keep their layout height.
        if (prefixItem.equals(SmartData.PREFIX_MATA_PELAJARAN)) this.height_card_view = (int) AndroidUtil.convertDpToPixel(150,parentActivity);
    }

    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_recycler_view, parent, false);
        HolderView holder = new HolderView(parentActivity, itemView, height_card_view);
        return holder;
    }

    @Override
    public void onBindViewHolder(HolderView holder, final int position) {
        RecyclerViewItem item = listItems.get(position);
        // Worked cases: 45 shows the pie and "45" and hides the check; 100 hides the pie and label
        // and shows both check circles; 0 shows none of them.
        boolean showProgress = item.persenProgress > 0 && item.persenProgress < 100;
        item.completed = item.persenProgress == 100 ? true: false;

        // The level is set on every bind because holders are reused across items with different
        // progress.
        holder.pieProgressDrawable.setLevel(item.persenProgress);
        holder.imgProgressLevel.invalidate();
        holder.lbl_progress.setText("" + item.persenProgress);
        holder.imgProgressLevel.setVisibility(showProgress? View.VISIBLE: View.INVISIBLE);
        holder.lbl_progress.setVisibility(showProgress? View.VISIBLE: View.INVISIBLE);
        holder.imgview_check_circle.setVisibility(item.completed? View.VISIBLE: View.INVISIBLE);
        holder.imgview_bg_check_circle.setVisibility(item.completed? View.VISIBLE: View.INVISIBLE);
        // Stays false when getImageFile throws or returns null, so the item's name is shown
        // instead of a blank label.
        boolean imageLoaded = false;
        try {
            Drawable drawable = Main.getImageFile(parentActivity, prefixItem, item.id, SmartData.SUFFIX_IMG_BUTTON);
            holder.layoutCard.setBackground(drawable);
            imageLoaded = drawable != null;
        } catch (Exception ex) {
            Logger.e(ex, "Failed load image button");
        }
        // A recycled card may still hold another item's name.
        holder.lbl_item.setText(imageLoaded ? "" : item.nama);

    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
}
