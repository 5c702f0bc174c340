/*
 * Finds the app's data through storage-access tree URIs. Once SmartData.initData returns 1 for a
 * tree, it stores that data in Main.data and moves on with Main.checkHomeActivity. A nonzero
 * "result" extra is shown as an error straight away. Otherwise, on KitKat and above, each tree the
 * app already has a persisted grant for is tried, and if none is accepted the user is asked to
 * pick a folder. A picked tree's grant is kept only after its data is accepted. Result codes 2 to
 * 6 map to their own messages, and back needs two presses within two seconds to exit.
 */
package com.lorrilio.smartbook.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;

import ui.ViewFinder;
import ui.activity_otg;

public class OTGActivity extends AppCompatActivity {

    private activity_otg ui;
    /**
     * The request code that onActivityResult checks to recognise the folder picker's reply.
     */
    private static final int REQ_DOC_TREE = 1;
    /**
     * Runs on the main looper so it can reset the double-back flag later.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_otg);
        ui = new activity_otg(new ViewFinder(this));
        Intent intent = this.getIntent();
        // A value of 0 means no status was passed, and any other value is shown as an error
        // without searching.
        int result = intent.getIntExtra("result", 0);
        ui.imgview_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error image runs Main.checkCurrentDB again.
                Main.checkCurrentDB(OTGActivity.this);
            }
        });
        if (result == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Try every previously granted tree URI; ask for a new grant if none holds valid data
            boolean requestViaDocProvider = true;
            for (UriPermission persistableUri : this.getContentResolver().getPersistedUriPermissions()) {
                SmartData data = new SmartData();
                result = data.initData(this, persistableUri.getUri());
                // A result of 1 accepts the tree and 0 moves on to the next grant. Any other code
                // stops the loop but still leads to the picker prompt; for example, grants that
                // give 0 and then 5 show the invalid-license message under the prompt.
                if (result == 1) {
                    Main.data = data;
                    requestViaDocProvider = false;
                    break;
                }
                if (result != 0) break;
            }
            // With no grants the result stays 0, so the not-detected message is shown.
            showErrorMessage(result);
            if (requestViaDocProvider) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getString(R.string.lbl_grant_access_sd_card));
                builder.setPositiveButton(this.getString(R.string.lbl_grant), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        startActivityForResult(intent, REQ_DOC_TREE);
                    }
                });
                builder.setNegativeButton(this.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else Main.checkHomeActivity(this);
        } else showErrorMessage(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQ_DOC_TREE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                // Only the read and write grant bits are kept from the returned flags, because
                // those are the bits takePersistableUriPermission accepts.
                int flags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                SmartData data = new SmartData();
                int result = data.initData(this, treeUri);
                if (result == 1) {
                    ContentResolver contentResolver = this.getContentResolver();
                    // The grant is kept only after initData accepts the tree, so a folder that was
                    // refused is not among the grants onCreate tries next time.
                    contentResolver.takePersistableUriPermission(treeUri, flags);
                    Main.data = data;
                    Main.checkHomeActivity(this);
                } else showErrorMessage(result);
            }
        }
        // super is called for every request code, not only the folder picker's.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set exits without asking for confirmation.
        if (doubleBackToExitPressedOnce) {
            Main.showExitAppWithoutConfirm(this);
            return;
        }
        doubleBackToExitPressedOnce = true;
        Main.showSnackBar(ui.layout_main, getString(R.string.msg_backpress));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private void showErrorMessage(int result) {
        String sKet = this.getString(R.string.error_otg_not_detected);
        // Code 1 and any unlisted code keep the default not-detected text.
        switch (result) {
            case 2:
                sKet = this.getString(R.string.error_invalid_media);
                break;
            case 3:
                sKet = this.getString(R.string.error_media);
                break;
            case 4:
                sKet = this.getString(R.string.error_invalid_settings);
                break;
            case 5:
                sKet = this.getString(R.string.error_invalid_license);
                break;
            case 6:
                sKet = this.getString(R.string.error_expired_license);
                break;
        }
        ui.lbl_info_otg.setText(sKet);
    }
}
