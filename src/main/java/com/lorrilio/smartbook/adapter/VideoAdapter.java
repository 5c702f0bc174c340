/*
 * Lists videos with their name, duration, a completion marker and a thumbnail with rounded
 * corners. Each bind first resets the thumbnail to the platform play icon, then tries to replace
 * it with the video's picture from getImageFile under PREFIX_VIDEO, wrapping that picture's bitmap
 * in a RoundedBitmapDrawable. The completed flag is read as stored on the item rather than derived
 * from a percentage, so whatever sets it must do so before the list is bound.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.HolderView> {

    private final Activity parentActivity;
    private final ArrayList<RecyclerViewItem> listItems;

    public static class HolderView extends RecyclerView.ViewHolder {

        public CardView cardView;
        /**
         * imgview_check_circle_video and imgview_bg_video are shown and hidden together as the
         * completion marker.
         */
        public ImageView img_thumbnail, imgview_bg_video, imgview_check_circle_video;
        public LinearLayout layoutCard;
        public TextView lbl_nama_video, lbl_duration_video;

        public HolderView(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_item);
            layoutCard = itemView.findViewById(R.id.layout_card_item);
            img_thumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgview_check_circle_video = itemView.findViewById(R.id.imgview_check_circle_video);
            imgview_bg_video = itemView.findViewById(R.id.imgview_bg_video);
            lbl_nama_video = itemView.findViewById(R.id.lbl_nama_video);
            lbl_duration_video = itemView.findViewById(R.id.lbl_duration_video);
        }
    }

    public VideoAdapter(Activity parentActivity, ArrayList<RecyclerViewItem> listItems) {
        this.parentActivity = parentActivity;
        this.listItems = listItems;
    }

    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_video, parent, false);
        HolderView holder = new HolderView(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(HolderView holder, final int position) {
        // Resources are needed to build the RoundedBitmapDrawable from the loaded bitmap.
        Resources res = holder.itemView.getContext().getResources();
        RecyclerViewItem item = listItems.get(position);

        holder.lbl_nama_video.setText(item.nama);
        // durasiVideo defaults to null in RecyclerViewItem, and TextView shows null as empty text.
        holder.lbl_duration_video.setText(item.durasiVideo);
        // Both marker views are set on every bind, so a reused row drops the previous item's
        // check.
        holder.imgview_check_circle_video.setVisibility(item.completed? View.VISIBLE: View.INVISIBLE);
        holder.imgview_bg_video.setVisibility(item.completed? View.VISIBLE: View.INVISIBLE);
        // The layout's own picture until this video's thumbnail loads: a recycled row may still
        // show another video's. Any exception, including a non-bitmap drawable failing the cast
        // below, is logged and leaves that picture.
        holder.img_thumbnail.setImageResource(android.R.drawable.ic_media_play);
        try {
            Drawable drawable = Main.getImageFile(parentActivity, SmartData.PREFIX_VIDEO, item.id, SmartData.SUFFIX_IMG_BUTTON);
            // A null drawable skips the replacement and keeps the play icon.
            if (drawable != null) {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(res, ((BitmapDrawable) drawable).getBitmap());
                // The radius is in pixels, so the rounding looks smaller on denser screens.
                roundedBitmapDrawable.setCornerRadius(10.0f);
                holder.img_thumbnail.setImageDrawable(roundedBitmapDrawable);
            }
        } catch (Exception ex) {
            Logger.e(ex, "Failed load image thumbnail video");
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }
}
