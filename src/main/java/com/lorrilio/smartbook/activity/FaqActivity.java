/*
 * Loads every TFaq row, ordered by order_no, into items once in onCreate, then shows them through
 * an anonymous RecyclerView adapter that reads that list directly. Each row renders its question
 * and answer as HTML, and the divider is hidden under the last row only. Up finishes with
 * RESULT_CANCELED.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.item.FaqItem;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import ui.ViewFinder;
import ui.activity_faq;
import ui.layout_item_faq;

/**
 * Questions and answers of the content package (TFaq), in order.
 */
public class FaqActivity extends AppCompatActivity {

    /**
     * Filled only in onCreate, before the adapter is attached, so the adapter sees the full list
     * and needs no change notification.
     */
    private final ArrayList<FaqItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        activity_faq ui = new activity_faq(new ViewFinder(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Cursor cursor = null;
        try {
            // moveToNext starting before the first row visits each row in turn. If reading fails
            // partway, the rows already added are still shown and the error is only logged.
            cursor = Main.getCurrentDB().query("TFaq", new String[]{"pertanyaan", "jawaban"}, null, null, null, null, "order_no");
            while (cursor.moveToNext()) items.add(new FaqItem(cursor.getString(0), cursor.getString(1)));
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null) cursor.close();
        }

        ui.recyler_view.setLayoutManager(new LinearLayoutManager(this));
        ui.recyler_view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The holder is an empty subclass that caches nothing, so onBindViewHolder looks
                // the views up again on every bind.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_faq, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // A new ViewFinder wrapper is built each time a row is bound, including when a
                // recycled view scrolls back in.
                layout_item_faq item = new layout_item_faq(new ViewFinder(holder.itemView));
                item.lbl_faq_question.setText(Main.getHtmlText(items.get(position).question));
                item.lbl_faq_answer.setText(Main.getHtmlText(items.get(position).answer));
                // With three items, positions 0 and 1 show the divider and position 2 hides it.
                // Visibility is set in both branches because a recycled view may carry the other
                // state.
                item.divider_faq.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
