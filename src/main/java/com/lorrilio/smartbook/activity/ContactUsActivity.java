/*
 * Reads the first TInformasi row of the current content database into three labels, with the
 * address rendered as HTML, and wires the phone and WhatsApp rows to intents built from whatever
 * text those labels hold when tapped. Up finishes with RESULT_CANCELED.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.orhanobut.logger.Logger;

import ui.ViewFinder;
import ui.activity_contact_us;

/**
 * The publisher's address and numbers (TInformasi): tapping the phone number dials it, tapping
 * the WhatsApp number opens a message to it.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        final activity_contact_us ui = new activity_contact_us(new ViewFinder(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Cursor cursor = null;
        try {
            // There is no selection and no order, so only the first row returned is shown. With no
            // row or a failed query the labels keep whatever text the layout gave them.
            cursor = Main.getCurrentDB().query("TInformasi", new String[]{"alamat", "no_telepon", "no_whatsapp"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                ui.lbl_alamat.setText(Main.getHtmlText(cursor.getString(0)));
                ui.lbl_no_telepon.setText(cursor.getString(1));
                ui.lbl_no_whatsapp.setText(cursor.getString(2));
            }
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null) cursor.close();
        }

        ui.layout_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read back from the label at click time, not from the cursor, which
                // is already closed. ACTION_DIAL only opens the dialer with the number filled in;
                // it does not place the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ui.lbl_no_telepon.getText())));
            }
        });
        ui.layout_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with an smsto: URI lets the system choose an app that handles that
                // scheme; the label text is appended unchanged.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ui.lbl_no_whatsapp.getText())));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A caller that started this screen for a result sees it as cancelled; other items go
            // to the superclass.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
