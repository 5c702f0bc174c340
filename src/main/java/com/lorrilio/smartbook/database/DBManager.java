/*
 * Opens the app's local SQLite database and keeps its schema in step with the version constants in
 * Main, using the row in TApplicationVersion instead of SQLiteOpenHelper's own versioning. The
 * constructor reads that row. If the read throws (as on a fresh file with no tables), it builds
 * the tables, the index and the version row. If the stored version is older, it runs the stepwise
 * upgrades inside one transaction. If it is newer, it shows a dialog offering to exit or reset.
 * Multi-statement SQL is kept as one string split on " GO ".
 */
package com.lorrilio.smartbook.database;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.orhanobut.logger.Logger;

/**
 * Class yang mengatur koneksi database dan pengaksesan
 * data di database
 *
 */

public class DBManager {

	/**
	 * Shared by the helper and deleteDatabase, so both act on the same file.
	 */
	public static final String DB_NAME = "SmartBookLocal.db";
	/**
	 * Stays at 1 because schema changes are tracked in TApplicationVersion, not through onUpgrade.
	 */
	private static final int DB_VERSION = 1;
	
	private DBOpenHelper dbHelper;
	private SQLiteDatabase dbSQL;
	
	
	/**
	 * Constructor DBManager
	 * @param context
	 */
	public DBManager(final Context context) {
		
		dbHelper = new DBOpenHelper(context);
		// On first run this yields an empty database, because DBOpenHelper.onCreate creates
		// nothing.
		dbSQL = dbHelper.getWritableDatabase();
	
		Cursor c = null;
		try {
			// On an empty database this table is missing, so rawQuery throws and control jumps to
			// the catch that builds the schema.
			c = dbSQL.rawQuery("SELECT * FROM TApplicationVersion", null);
			if (c != null) {
				// An existing but empty version table leaves the database untouched.
				if (c.getCount() > 0) {
					c.moveToFirst();
					
					DBVersion dbVersion = new DBVersion(
							c.getInt(c.getColumnIndex("major_version")),
							c.getInt(c.getColumnIndex("minor_version")),
							c.getInt(c.getColumnIndex("build_version")),
							c.getInt(c.getColumnIndex("patch_version")),
							c.getString(c.getColumnIndex("patch_text")));
					
					Logger.i("DB Version " + dbVersion.getDBVersion());
				
					// When the versions are equal, nothing further runs.
					if (!dbVersion.isEqual(Main.MAJOR_VERSION,
											Main.MINOR_VERSION,
											Main.BUILD_VERSION,
											Main.PATCH_VERSION)) {
						//ada version yang berbeda dengan yang di Main
						if (dbVersion.isAbove(Main.MAJOR_VERSION,
											   Main.MINOR_VERSION,
											   Main.BUILD_VERSION,
											   Main.PATCH_VERSION)) {
							//database yang ada diatas application version
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(String.format(context.getResources().getString(R.string.msg_version_not_same),
															 dbVersion.getDBVersion()));
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								}
							});
							builder.setNegativeButton(context.getResources().getString(R.string.reset_database),
													new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Main.resetLocalDB(context, null);
								}
							});
							// show() does not block, so the constructor returns and the instance
							// stays usable with the newer schema while the user decides.
							builder.create().show();
						} else {
							//database yang ada dibawah application version
							dbSQL.beginTransaction();
							try {
								// Each upgrade step catches and logs its own SQL errors, so a
								// failed step still lets the transaction commit. Only an error
								// outside those steps, such as in the final version update,
								// reaches the catch below.
								upgradeDB(dbVersion);
								dbSQL.setTransactionSuccessful();
								Logger.i("Upgrade DB success");
							} catch (Exception e) {
								Logger.e(e, "Upgrade DB ERROR");
							
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage(context.getResources().getString(R.string.msg_upgrade_failed));
								builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								
									@Override
									public void onClick(DialogInterface dialog, int which) {
										System.exit(0);
									}
								});
								builder.create().show();
							} finally {
								// Without the successful mark set at 94, endTransaction rolls back
								// every upgrade statement.
								dbSQL.endTransaction();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Reached when anything in the try throws, not only when the version table is missing.
			Logger.i("CREATE DB --- Initialization New Database...");
			
			// The order matters: the index needs TCompleted, and the version row needs
			// TApplicationVersion.
			createTable(dbSQL);
			generateConstraint(dbSQL);
			populateTable(dbSQL);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	
	/**
	 * Action untuk upgrade database
	 * @param dbVersion
	 */
	private void upgradeDB(DBVersion dbVersion) {

		/**
		 * Upgrade to 1.0.0.1
		 */
		if (dbVersion.isBelow(1, 0, 0, 1)) {
			try {
				runSQL(dbSQL,
						"ALTER TABLE TProfile ADD COLUMN foto_user LONGBLOB GO "
						);
			} catch (Exception e) {
				// Logging and continuing lets later steps run even if this one failed.
				Logger.e(e, "Failed run SQL");
			}
		}
		
		/**
		 * Upgrade to 1.0.0.2
		 */
		if (dbVersion.isBelow(1, 0, 0, 2)) {
			try {
				// Dropping and recreating TProfile discards any existing profile rows.
				runSQL(dbSQL,
						"CREATE TABLE TCompleted ( " +
						"	id INT, " +
						"	type TINYINT, " +
						"	id_profile INT " +
						") GO " +
						"DROP TABLE TProfile GO " +
						"CREATE TABLE TProfile ( " +
						"	id_profile INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"	kode_project VARCHAR, " +
						"	nama_user VARCHAR, " +
						"	foto_user LONGBLOB, " +
						"	id_kelas_user INT, " +
						"	nama_kelas_user VARCHAR " +
						") GO " +
						"CREATE INDEX IDX_TCompleted_type ON TCompleted (type) GO "
					  );
			} catch (Exception e) {
				Logger.e(e, "Failed run SQL");
			}
		}
		
		/**
		 * Upgrade to 1.0.0.3
		 */
		if (dbVersion.isBelow(1, 0, 0, 3)) {
			try {
				runSQL(dbSQL,
						"CREATE TABLE TProgress ( " +
						"	id INT, " +
						"	type TINYINT, " +
						"	id_profile INT, " +
						"	progress INT, " +
						"	total INT " +
						") GO "
					  );
			} catch (Exception e) {
				Logger.e(e, "Failed run SQL");
			}
		}
		
		/**
		 * Upgrade to 1.0.0.4
		 */
		if (dbVersion.isBelow(1, 0, 0, 4)) {
			try {
				// Clears TCompleted and rebuilds TProgress with one progress column per activity
				// kind, so earlier progress rows are lost.
				runSQL(dbSQL,
						"DELETE FROM TCompleted GO " +
						"DROP TABLE TProgress GO " +
						"CREATE TABLE TProgress ( " +
						"	id INT, " +
						"	type TINYINT, " +
						"	id_profile INT, " +
						"	progress_video INT, " +
						"	progress_latihan INT, " +
						"	progress_quiz INT, " +
						"	progress_simulasi INT " +
						") GO "
					  );
			} catch (Exception e) {
				Logger.e(e, "Failed run SQL");
			}
		}
		
		/**
		 * Upgrade to 1.0.0.5
		 */
		if (dbVersion.isBelow(1, 0, 0, 5)) {
			try {
				runSQL(dbSQL,
						"ALTER TABLE TApplicationVersion ADD COLUMN ignore_version VARCHAR GO "
					  );
			} catch (Exception e) {
				Logger.e(e, "Failed run SQL");
			}
		}
		
		/**
		 * Upgrade to 1.0.0.7
		 */
		if (dbVersion.isBelow(1, 0, 0, 7)) {
			try {
				runSQL(dbSQL,
						"ALTER TABLE TApplicationVersion ADD COLUMN allow_notification BIT GO " +
						"ALTER TABLE TApplicationVersion ADD COLUMN download_via_wifi BIT GO "
					  );
			} catch (Exception e) {
				Logger.e(e, "Failed run SQL");
			}
		}
		
		ContentValues versionValues = new ContentValues();
		versionValues.put("major_version", Main.MAJOR_VERSION);
		versionValues.put("minor_version", Main.MINOR_VERSION);
		versionValues.put("build_version", Main.BUILD_VERSION);
		versionValues.put("patch_version", Main.PATCH_VERSION);
		versionValues.put("patch_text", Main.PATCH_TEXT);
		// A null where clause updates every row. populateTable inserts just one, keyed by name.
		dbSQL.update("TApplicationVersion", versionValues, null, null);
	}
	
	/**
	 * Check if external storage is writable
	 * @param context
	 * @return
	 */
	private boolean isExternalStorageWritable(Context context) {
		// Without the write permission, false is returned before the storage state is read.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Getter object database
	 * @return
	 */
	public SQLiteDatabase getDbSQL() {
		// Callers share this one handle, which is unusable after close().
		return dbSQL;
	}
	
	/**
	 * Function untuk menutup koneksi ke database
	 */
	public void close(){
		dbSQL.close();
		// The helper stays open in debug builds, while the database handle is closed either way.
		if (!Main.DEBUG) {
			dbHelper.close();
		}
	}
	
	
	/**
	 * Function untuk menjalankan SQL di database
	 * @param dbSQLLite
	 * @param query
	 */
	private void runSQL(SQLiteDatabase dbSQLLite, String query) {
		// "A GO B GO " splits into "A" and "B". Trailing empty pieces are dropped by split, and
		// any blank ones are skipped below.
		for (String strQuery : query.split(" GO ")) {
			if (strQuery.trim().length() == 0) continue;

			dbSQLLite.execSQL(strQuery);
		}
	}
	
	/**
	 * Flush Database
	 * @param context
	 */
	public void deleteDatabase(Context context) {
		// Removes the file by name through Context, without closing dbSQL first.
		context.deleteDatabase(DB_NAME);
	}
	
	/**
	 * Function untuk membuat tabelan
	 * @param dbSQLLite
	 */
	private void createTable(SQLiteDatabase dbSQLLite) {
		for (String strQuery : createTableQuery().split(" GO ")) {
			if (strQuery.trim().length() == 0) continue;

			dbSQLLite.execSQL(strQuery);
		}
	}
	
	/**
	 * Function untuk pembuatan constraint
	 * @param dbSQLLite
	 */
	private void generateConstraint(SQLiteDatabase dbSQLLite) {
		for (String strQuery : generateConstraintQuery().split(" GO ")) {
			if (strQuery.trim().length() == 0) continue;

			dbSQLLite.execSQL(strQuery);
		}
	}
	
	/**
	 * Populate table
	 * @param dbSQLLite
	 */
	private void populateTable(SQLiteDatabase dbSQLLite) {
		ContentValues contentValue = new ContentValues();
		// name is the table's primary key, so a second insert of "SmartBook" fails, and
		// SQLiteDatabase.insert then returns -1.
		contentValue.put("name", "SmartBook");
		contentValue.put("major_version", Main.MAJOR_VERSION);
		contentValue.put("minor_version", Main.MINOR_VERSION);
		contentValue.put("build_version", Main.BUILD_VERSION);
		contentValue.put("patch_version", Main.PATCH_VERSION);
		contentValue.put("patch_text", Main.PATCH_TEXT);
		dbSQLLite.insert("TApplicationVersion", null, contentValue);
	}
	
	/**
	 * Mendapatkan query untuk pembuatan table Local database
	 * @return
	 */
	private String createTableQuery() {
		// Paired with newToken by index and applied in this order. "DATETIME" and
		// "current_timestamp" do not occur in this query.
		String[] oldToken = new String[] 		{"INT",
										 		 "AUTO_INCREMENT PRIMARY KEY",
										 		 "DATETIME",
										 		 "current_timestamp",
										 		 "BIT"};
		
		String[] newToken = new String[] 		{"INTEGER",
										 		 "PRIMARY KEY AUTOINCREMENT",
										 		 "TEXT",
										 		 "(datetime('now','utc'))",
										 		 "INTEGER"};
		// "id_profile INT AUTO_INCREMENT PRIMARY KEY" first becomes "INTEGER AUTO_INCREMENT
		// PRIMARY KEY" and then "INTEGER PRIMARY KEY AUTOINCREMENT". "TINYINT" becomes
		// "TINYINTEGER", which SQLite still gives integer affinity.
		String query = 
				"CREATE TABLE TCompleted ( " +
				"	id INT, " +
				"	type TINYINT, " +
				"	id_profile INT " +
				") GO " +
				
				"CREATE TABLE TProgress ( " +
				"	id INT, " +
				"	type TINYINT, " +
				"	id_profile INT, " +
				"	progress_video INT, " +
				"	progress_latihan INT, " +
				"	progress_quiz INT, " +
				"	progress_simulasi INT " +
				") GO " +
				
				"CREATE TABLE TApplicationVersion ( " +
				"	name VARCHAR PRIMARY KEY, " +
				"	major_version INT, " +
				"	minor_version INT, " +
				"	build_version INT, " +
				"	patch_version INT, " +
				"	patch_text VARCHAR, " +
				"	ignore_version VARCHAR, " +
				"	allow_notification BIT, " +
				"	download_via_wifi BIT " +
				") GO " +
				
				"CREATE TABLE TProfile ( " +
				"	id_profile INT AUTO_INCREMENT PRIMARY KEY, " +
				"	kode_project VARCHAR, " +
				"	nama_user VARCHAR, " +
				"	foto_user LONGBLOB, " +
				"	id_kelas_user INT, " +
				"	nama_kelas_user VARCHAR " +
				") GO ";
		

		// Replace TSQL to SQLite type
		for (int idx = 0; idx < oldToken.length; idx++) {
			// String.replace substitutes every occurrence, and each pass works on the previous
			// pass's result.
			query = query.replace(oldToken[idx], newToken[idx]);
		}
		return query;
	}
	
	/**
	 * Mendapatkan query untuk pembuatan constraint Local database
	 * @return
	 */
	private String generateConstraintQuery() {
		// Must run after createTable, since the index targets TCompleted.
		String query = 
				"CREATE INDEX IDX_TCompleted_type ON TCompleted (type) GO ";
		return query;
	}
	
	
	/**
	 * Class pembentukan database
	 *
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Constructor DBOpenHelper
		 * @param context
		 */
		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Left empty so the helper never builds tables; the DBManager constructor does that.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
