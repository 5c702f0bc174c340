/*
 * Shows and edits the current profile row in the local TProfile table, and switches between a
 * first-run mode and an edit mode through the "initial_settings" extra. onCreate reads the name,
 * kelas id, kelas name and photo blob. It also reads the label for the kelas field from TProject
 * in the current database, then builds the UI and its click handlers. Picking a kelas or a photo
 * comes back through onActivityResult. A new photo is written to the database at once, while the
 * name and kelas are written only when openHomeActivity accepts them. current_id_kelas is the
 * state that load, the kelas picker and save all share.
 */
package com.lorrilio.smartbook.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.util.AndroidUtil;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ui.ViewFinder;
import ui.activity_profile;

public class ProfileActivity extends AppCompatActivity
{
    private activity_profile ui;

    /**
     * Request codes that onActivityResult uses to tell the kelas picker's result from the image
     * chooser's.
     */
    private static final int PICK_KELAS = 1;
    private static final int PICK_IMAGE = 2;

    /**
     * True when the extra is missing. In this mode the toolbar and photo are hidden, the button
     * shows lbl_masuk, and back needs a double press to exit.
     */
    private boolean initialSettings;
    /**
     * Set on the first back press in initial mode and cleared by handler 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds 0 when no profile row is found. openHomeActivity blocks saving until the kelas picker
     * supplies a positive id.
     */
    private int current_id_kelas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Must come after setContentView so the view finder can look up the inflated views.
        ui = new activity_profile(new ViewFinder(this));

        //membaca data dari intent
        initialSettings = getIntent().getBooleanExtra("initial_settings", true);

        //membaca data profile
        Bitmap bitmap_foto_user = null;
        Cursor cursor = null;
        String nama_user = "";
        String nama_kelas_user = "";
        try {
            // The column order must match the getString/getInt/getBlob indices 0 to 3 below.
            String[] projection = {"nama_user", "id_kelas_user", "nama_kelas_user", "foto_user"};
            String selection = "id_profile=?";
            String[] selectionArgs = {String.valueOf(Main.CURRENT_ID_PROFILE)};
            cursor = Main.getLocalDB().query("TProfile", projection, selection, selectionArgs, null, null, null);
            // With no matching row, the name and kelas fields stay empty and current_id_kelas
            // stays 0.
            if (cursor.moveToFirst()) {
                nama_user = cursor.getString(0);
                current_id_kelas = cursor.getInt(1);
                nama_kelas_user = cursor.getString(2);
                // a broken photo only falls back to the default icon
                try {
                    byte[] profil_image = cursor.getBlob(3);
                    bitmap_foto_user = AndroidUtil.getBitmapFromByteArray(profil_image);
                } catch (Exception e) {
                    bitmap_foto_user = null;
                }
                if (bitmap_foto_user != null) {
                    try {
                        // If circling throws, the square bitmap decoded above is kept.
                        bitmap_foto_user = AndroidUtil.getCircledShape(bitmap_foto_user);
                    } catch (Exception e) {
                        //keep the uncircled photo
                    }
                }
            }
        } catch (Exception e){
            // Whatever was read before the failure stays, such as the name, but the kelas text and
            // photo are cleared so the default icon is shown.
            Logger.e(e, "Failed run SQL");
            nama_kelas_user = "";
            bitmap_foto_user = null;
        } finally {
            if (cursor!=null)
                cursor.close();
        }

        //membaca opsi project
        cursor = null;
        String penamaanKelas = "";
        try {
            String[] projection = {"penamaan_kelas"};
            // No selection is given, so only the first row of TProject is used.
            cursor = Main.getCurrentDB().query("TProject", projection, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                penamaanKelas = cursor.getString(0);
            }
        } catch (Exception e){
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor!=null)
                cursor.close();
        }
        // A null or empty label falls back to the lbl_kelas string resource.
        if (penamaanKelas == null || penamaanKelas.length() == 0) {
            penamaanKelas = getString(R.string.lbl_kelas);
        }

        //set ui
        ui.layout_kelas.setHint(penamaanKelas);
        ui.txt_username.setText(nama_user);
        ui.txt_kelas.setText(nama_kelas_user);
        ui.btn_masuk.setText(getText(initialSettings ? R.string.lbl_masuk : R.string.lbl_ubah));
        ui.lbl_welcome.setVisibility(initialSettings ? View.VISIBLE : View.GONE);

        // In initial mode the photo view is hidden and gets no click listener, so a photo can only
        // be picked in edit mode.
        if (initialSettings)
        {
            ui.toolbar.setVisibility(View.GONE);
            ui.imgview_logo_app.setImageDrawable(getResources().getDrawable(R.drawable.ic_smartbook));
            ui.imgview_logo_app.setVisibility(View.GONE);
        }
        else
        {
            // The up arrow enabled here is handled in onOptionsItemSelected as a cancel.
            setSupportActionBar(ui.toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
            ui.scroll_settings.setBackground(getResources().getDrawable(R.color.BACKGROUND_APPS));
            // No blob or a failed decode leads here, and the generic profile icon is tinted with
            // colorPrimary instead.
            if (bitmap_foto_user == null) {
                Drawable draw = getResources().getDrawable(R.drawable.ic_profile_192);
                AndroidUtil.setTintSourceIn(draw, getResources().getColor(R.color.colorPrimary));
                ui.imgview_logo_app.setImageDrawable(draw);
            } else
                ui.imgview_logo_app.setImageBitmap(bitmap_foto_user);
            ui.imgview_logo_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chosen picture returns to onActivityResult under PICK_IMAGE.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                }
            });
        }

        // Not focusable, so no keyboard opens and the text can't be typed. A tap opens
        // PickKelasActivity instead.
        ui.txt_kelas.setFocusable(false);
        ui.txt_kelas.setClickable(true);
        ui.txt_kelas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, PickKelasActivity.class);
                startActivityForResult(intent, PICK_KELAS);
            }
        });

        ui.btn_masuk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeActivity();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: {
                // Tells the caller the profile screen was left without pressing the save button.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (!initialSettings) {
            super.onBackPressed();
        } else {
            // A second press while the flag is still set exits the app without a confirmation.
            if (doubleBackToExitPressedOnce) {
                Main.showExitAppWithoutConfirm(this);
                return;
            }
            doubleBackToExitPressedOnce = true;
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_backpress));
            // For example, a press at 0 s sets the flag and a press at 1.5 s exits. A press at 2.5
            // s finds the flag cleared and only shows the snackbar again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_KELAS) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives 0, which openHomeActivity then rejects.
                current_id_kelas = data.getIntExtra("id_kelas", 0);
                String nama_kelas = data.getStringExtra("nama_kelas");
                ui.txt_kelas.setText(nama_kelas);
            }
        } else if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    Uri uri = data.getData();
                    // A null bitmap is turned into an IOException so it shares the logging path
                    // below.
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    if (bmp == null)
                        throw new IOException("Image cannot be decoded: " + uri);
                    bmp = AndroidUtil.getCircledShape(bmp);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The circled photo is stored as JPEG at quality 100 right away, without
                    // waiting for the save button.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    ContentValues cv = new ContentValues();
                    cv.put("foto_user", byteArray);
                    SQLiteDatabase db = Main.getLocalDB();
                    // This only updates; if no row has the current profile id, nothing is stored,
                    // although the view still shows the new photo.
                    db.update("TProfile", cv, "id_profile=?", new String[]{String.valueOf(Main.CURRENT_ID_PROFILE)});
                    ui.imgview_logo_app.setImageBitmap(bmp);
                } catch (IOException e) {
                    // Only IOException is caught here, so other exceptions from decoding or the
                    // update are not handled in this method.
                    Logger.e(e, "Failed set user photo");
                }
            }
        }
    }

    private void openHomeActivity() {
        String nama_user = ui.txt_username.getText().toString();
        // The name is checked before the kelas, so at most one message is shown per press.
        if (TextUtils.isEmpty(nama_user)) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_masukkan_nama));
            return;
        }
        if (current_id_kelas <= 0) {
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_pilih_kelas));
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("nama_user", nama_user);
        cv.put("id_kelas_user", current_id_kelas);
        // The kelas name is taken from the visible text, which is either the loaded value or the
        // one set by the picker.
        cv.put("nama_kelas_user", ui.txt_kelas.getText().toString());
        SQLiteDatabase db = Main.getLocalDB();
        db.update("TProfile", cv, "id_profile=?", new String[]{String.valueOf(Main.CURRENT_ID_PROFILE)});

        Intent intent = new Intent(ProfileActivity.this, KelasActivity.class);
        // Clearing the task means back from KelasActivity cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("check_updates", true);
        startActivity(intent);
    }
}
