package com.lorrilio.smartbook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper: a content package <code>smartbook/</code> (file mode) in a folder, handed to
 * {@link Main#data} already open, as behind a passed licence check.
 */
public final class TestContent {

	public final File dir;
	public final SQLiteDatabase db;

	/** Makes <code>root/smartbook/</code> with <code>data/</code> and a database built by <code>schema</code>. */
	public TestContent(Context context, File root, String... schema) throws Exception {
		dir = new File(root, SmartData.FOLDER_NAME);
		new File(dir, SmartData.FOLDER_DATA).mkdirs();
		SQLiteDatabase build = SQLiteDatabase.openOrCreateDatabase(new File(dir, SmartData.DB_NAME), null);
		for (String sql : schema) build.execSQL(sql);
		build.close();
		db = SQLiteDatabase.openDatabase(new File(dir, SmartData.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		SmartData data = new SmartData();
		set(data, "context", context);
		set(data, "db", db);
		set(data, "resourcesFromFile", true);
		set(data, "pathDirSmartBook", dir.getPath());
		set(data, "pathDirResources", new File(dir, SmartData.FOLDER_DATA).getPath());
		Main.initLocalDB(context);
		Main.data = data;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = SmartData.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
