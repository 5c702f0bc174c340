/*
 * Feeds a ListView from a flat list of KelasItem rows, where each row's type picks a layout: a
 * header showing its group name or a class row showing its class name. Headers report themselves
 * disabled, so only class rows can be clicked. The list is read in place, so changes to it appear
 * only once the owner asks the list to refresh.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.item.KelasItem;

import java.util.ArrayList;

import ui.ViewFinder;
import ui.layout_item_kelas;
import ui.layout_item_kelas_header;

/**
 * Classes grouped under their class-group headers (type 0); only the classes (type 1) can be
 * picked.
 */
public class KelasAdapter extends BaseAdapter {

    /**
     * Type value for group rows; any other type is drawn as a class row. Because getViewTypeCount
     * returns 2, a type must be 0 or 1.
     */
    private static final int TYPE_HEADER = 0;

    private final Activity activity;
    private final ArrayList<KelasItem> items;

    public KelasAdapter(Activity activity, ArrayList<KelasItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row instead of treating every
        // row as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).type != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KelasItem item = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The ListView recycles views only between rows of the same getItemViewType, so a non-null
        // convertView here already has the layout this branch expects.
        if (item.type == TYPE_HEADER) {
            if (convertView == null) convertView = inflater.inflate(R.layout.layout_item_kelas_header, parent, false);
            new layout_item_kelas_header(new ViewFinder(convertView)).lblHeader.setText(item.namaKelompokKelas);
        } else {
            if (convertView == null) convertView = inflater.inflate(R.layout.layout_item_kelas, parent, false);
            new layout_item_kelas(new ViewFinder(convertView)).lblNama.setText(item.nama);
        }
        return convertView;
    }
}
