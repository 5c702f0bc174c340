/*
 * Shows questions as a column of radio buttons, each labelled with its 1-based number and text,
 * with one row selected and flagged rows highlighted. The selection lives in the adapter rather
 * than in the buttons. A click stores the row's position and redraws every row, so each bind
 * recomputes the checked state from that single index and the previous choice clears. Callers read
 * the choice back through getSelectedQuestionNumber.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lorrilio.smartbook.R;

import java.util.ArrayList;

public class QuestionNumberAdapter extends RecyclerView.Adapter<QuestionNumberAdapter.HolderView> {

    private final Activity parentActivity;
    private final ArrayList<String> listItems;
    /**
     * Read at the same position as listItems, so it must hold at least as many entries. A value of
     * 1 highlights that row.
     */
    private final ArrayList<Integer> listRaguRagu;
    /**
     * Zero-based row index. A value that matches no position leaves every button unchecked.
     */
    private int selectedQuestionNumber;


    public static class HolderView extends RecyclerView.ViewHolder {

        public RadioButton rdbQuestionNumber;

        public HolderView(View itemView) {
            super(itemView);
            rdbQuestionNumber = itemView.findViewById(R.id.rdb_question_number);
        }
    }

    public QuestionNumberAdapter(Activity parentActivity, ArrayList<String> listItems, final ArrayList<Integer> listRaguRagu, int selectedQuestionNumber) {
        this.parentActivity = parentActivity;
        this.listItems = listItems;
        this.listRaguRagu = listRaguRagu;
        this.selectedQuestionNumber = selectedQuestionNumber;
    }

    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_list_question, parent, false);
        HolderView holder = new HolderView(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(HolderView holder, final int position) {
        final boolean isSelected = selectedQuestionNumber == position;
        String name = listItems.get(position);
        if (TextUtils.isEmpty(name)) name = "-";

        // The tag carries the bound position to the click listener. Rebinding after
        // notifyDataSetChanged refreshes it when the row view is reused for another question.
        holder.rdbQuestionNumber.setTag(position);
        // An empty question text at position 0 shows as "1. -".
        holder.rdbQuestionNumber.setText(((position + 1) + ". " + name));
        holder.rdbQuestionNumber.setChecked(isSelected);
        // A color of 0 clears any highlight left by a flagged row previously bound to this view.
        holder.rdbQuestionNumber.setBackgroundColor(listRaguRagu.get(position) == 1? parentActivity.getColor(R.color.colorPrimaryLight): 0);

        holder.rdbQuestionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                selectedQuestionNumber = pos;
                // Rebinding every row is what unchecks the old choice, because each button sits in
                // its own row and nothing else clears it.
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public int getSelectedQuestionNumber() {
        return selectedQuestionNumber;
    }

}
