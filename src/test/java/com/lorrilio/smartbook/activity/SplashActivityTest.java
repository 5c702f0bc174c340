/*
 * These tests start SplashActivity with storage permission granted, follow it to OTGActivity, and
 * read the status text that screen shows. With no content on storage, the launcher still creates
 * the local database at Main.PATCH_VERSION and OTGActivity reports that nothing was detected. With
 * a minimal content folder (a database with an empty TProject table, plus empty checksum and
 * licence files), it gets as far as the licence check and reports the licence invalid.
 */
package com.lorrilio.smartbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher with the storage permission granted: local database, then the content package or OTGActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application app;

	@Before
	public void grantStorage() {
		app = RuntimeEnvironment.getApplication();
		// The permission is granted before each test, so the launcher goes past its permission
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the launcher and opens the OTGActivity it asks for; returns the status text shown. */
	private String startApp() {
		// Only onCreate is run, and the activity it starts is recorded by the shadow application.
		Robolectric.buildActivity(SplashActivity.class).create();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OTGActivity.class.getName(), next.getComponent().getClassName());
		// OTGActivity is built from the recorded intent so it receives the launcher's extras;
		// running create alone is enough for the text checked here.
		OTGActivity otg = Robolectric.buildActivity(OTGActivity.class, next).create().get();
		return ((TextView) otg.findViewById(R.id.lbl_info_otg)).getText().toString();
	}

	@Test
	public void withoutContentTheLocalDatabaseIsMadeAndOtgSaysNothingWasFound() {
		assertEquals(app.getString(R.string.error_otg_not_detected), startApp());
		Cursor c = Main.getLocalDB().rawQuery("SELECT major_version, patch_version FROM TApplicationVersion", null);
		assertTrue(c.moveToFirst());
		// Column 1 is patch_version, and it must equal this build's constant.
		assertEquals(Main.PATCH_VERSION, c.getInt(1));
		c.close();
	}

	@Test
	public void contentOnStorageStopsAtTheLicenceCheck() throws IOException {
		// The content folder is placed under the external storage root, with a data subfolder.
		File dir = new File(Environment.getExternalStorageDirectory(), "smartbook");
		new File(dir, "data").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "SmartBook.db"), null);
		db.execSQL("CREATE TABLE TProject (kode_project TEXT, versi_project INTEGER, checksum TEXT, penamaan_kelas TEXT)");
		db.close();
		// The checksum file and the licence file are both left at zero length.
		new FileOutputStream(new File(dir, "checksum.chk")).close();
		new FileOutputStream(new File(dir, "lic.ini")).close();
		assertEquals(app.getString(R.string.error_invalid_license), startApp());
	}
}
