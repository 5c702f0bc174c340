/*
 * Builds a content folder for tests. The constructor creates smartbook/ and its data/ folder under
 * a given root, runs a list of SQL statements into a new database there, reopens it read-only, and
 * plants it in a fresh SmartData through private fields. It then initialises the local database
 * and installs that SmartData as Main.data. profile writes into the local database and image
 * writes under the installed data's resources path, so both are meant for after construction.
 * SCHOOL is the default statement list; extra statements can be appended to a copy.
 */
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

	/** A class (id 1) with two subjects, chapters, sub-chapters, videos and question groups of each type. */
	public static final String[] SCHOOL = {
		"CREATE TABLE TProject (kode_project TEXT, versi_project INTEGER, checksum TEXT, penamaan_kelas TEXT)",
		"INSERT INTO TProject VALUES ('SB', 1, 'c1', NULL)",
		"CREATE TABLE TProjectResources (resource_name TEXT)",
		"CREATE TABLE TKelompokKelas (id_kelompokkelas INTEGER, kode_kelompokkelas TEXT, nama_kelompokkelas TEXT, order_no INTEGER)",
		"INSERT INTO TKelompokKelas VALUES (1, 'SD', 'SD', 1), (2, 'SMP', 'SMP', 2)",
		"CREATE TABLE TKelas (id_kelas INTEGER, kode_kelas TEXT, nama_kelas TEXT, id_kelompokkelas INTEGER, order_no INTEGER, batas_akses INTEGER, jenis_penilaian INTEGER,"
			+ " penamaan_matapelajaran TEXT, penamaan_kelas_ujian TEXT, penamaan_bab TEXT, penamaan_matapelajaran_ujian TEXT, penamaan_subbab TEXT, penamaan_bab_ujian TEXT, penamaan_video TEXT, penamaan_subbab_ujian TEXT)",
		"INSERT INTO TKelas (id_kelas, kode_kelas, nama_kelas, id_kelompokkelas, order_no, batas_akses, jenis_penilaian) VALUES (1, 'K1', 'Kelas 1', 1, 1, 0, 1), (2, 'K7', 'Kelas 7', 2, 1, 0, 1)",
		"CREATE TABLE TMataPelajaran (id_matapelajaran INTEGER, kode_matapelajaran TEXT, nama_matapelajaran TEXT, id_kelas INTEGER, order_no INTEGER)",
		"INSERT INTO TMataPelajaran VALUES (1, 'MTK', 'Matematika', 1, 1), (2, 'IPA', 'IPA', 1, 2)",
		"CREATE TABLE TBab (id_bab INTEGER, kode_bab TEXT, nama_bab TEXT, id_matapelajaran INTEGER, order_no INTEGER)",
		"INSERT INTO TBab VALUES (1, 'B1', 'Bilangan', 1, 1), (2, 'B2', 'Bangun Datar', 1, 2)",
		"CREATE TABLE TSubBab (id_subbab INTEGER, kode_subbab TEXT, nama_subbab TEXT, id_bab INTEGER, order_no INTEGER)",
		"INSERT INTO TSubBab VALUES (1, 'S1', 'Penjumlahan', 1, 1), (2, 'S2', 'Pengurangan', 1, 2)",
		"CREATE TABLE TVideo (id_video INTEGER, kode_video TEXT, nama_video TEXT, key_encrypt TEXT, durasi_video TEXT, id_subbab INTEGER, order_no INTEGER)",
		"INSERT INTO TVideo VALUES (1, 'V1', 'Menjumlah', '0123456789abcdef', '01:00', 1, 1), (2, 'V2', 'Latihan Jumlah', '0123456789abcdef', '02:00', 1, 2)",
		"CREATE TABLE TKelompokSoal (id_kelompoksoal INTEGER, nama_kelompoksoal TEXT, jenis_kelompoksoal INTEGER, order_no INTEGER, id_kelas INTEGER, id_matapelajaran INTEGER,"
			+ " id_bab INTEGER, id_subbab INTEGER, acak_soal INTEGER, waktu INTEGER, jlh_soal INTEGER, pengaturan_stan TEXT)",
		"INSERT INTO TKelompokSoal VALUES (1, 'Latihan 1', 1, 1, NULL, NULL, NULL, 1, 0, 10, 2, NULL), (2, 'Kuis 1', 2, 1, NULL, NULL, NULL, 1, 0, 10, 2, NULL),"
			+ " (3, 'Ujian Kelas', 2, 1, 1, NULL, NULL, NULL, 0, 10, 2, NULL), (4, 'Simulasi', 3, 2, 1, NULL, NULL, NULL, 0, 10, 2, NULL)",
		"CREATE TABLE TKelompokSoalDetail (id_kelompoksoal INTEGER, id_subbab INTEGER, max_soal INTEGER)",
		"INSERT INTO TKelompokSoalDetail VALUES (1, 1, 2), (4, 1, 2), (4, 2, 1)",
		"CREATE TABLE TKelompokSoalJenisSoal (id_kelompoksoal INTEGER, id_jenissoal INTEGER)",
		"INSERT INTO TKelompokSoalJenisSoal VALUES (1, 1), (4, 1)",
		"CREATE TABLE TJenisSoal (id_jenissoal INTEGER, pembahasan INTEGER, name TEXT)",
		"INSERT INTO TJenisSoal VALUES (1, 1, 'Pilihan Ganda')",
		"CREATE TABLE TSoal (id_soal INTEGER, id_subbab INTEGER, id_jenissoal INTEGER, order_no INTEGER, pertanyaan TEXT, kunci_jawaban TEXT,"
			+ " jawaban_a TEXT, jawaban_b TEXT, jawaban_c TEXT, jawaban_d TEXT, jawaban_e TEXT, pos_img_pertanyaan INTEGER, pos_img_jawaban_a INTEGER,"
			+ " pos_img_jawaban_b INTEGER, pos_img_jawaban_c INTEGER, pos_img_jawaban_d INTEGER, pos_img_jawaban_e INTEGER, jenis_pembahasan INTEGER,"
			+ " key_encrypt TEXT, is_uraian INTEGER, bobot_soal INTEGER, audio_path TEXT, video_tambahan_path TEXT, nilai_a INTEGER, nilai_b INTEGER,"
			+ " nilai_c INTEGER, nilai_d INTEGER, nilai_e INTEGER)",
		"INSERT INTO TSoal (id_soal, id_subbab, id_jenissoal, order_no, pertanyaan, kunci_jawaban, jawaban_a, jawaban_b, jawaban_c, jawaban_d, jawaban_e,"
			+ " jenis_pembahasan, is_uraian, bobot_soal, audio_path) VALUES (1, 1, 1, 1, '1 + 1 = ?', 'A', '2', '3', '4', '5', '6', 2, 0, 1, NULL),"
			+ " (2, 1, 1, 2, '2 + 2 = ?', 'C', '2', '3', '4', '5', '6', 2, 0, 1, 'a1'), (3, 2, 1, 1, '3 - 1 = ?', 'A', '2', '3', '4', '5', '6', 2, 0, 1, NULL)",
		"CREATE TABLE TInformasi (privasi TEXT, syarat TEXT, alamat TEXT, no_telepon TEXT, no_whatsapp TEXT)",
		"INSERT INTO TInformasi VALUES ('<b>Privasi</b> dijaga', '<i>Syarat</i> berlaku', 'Jalan 1', '0211234', '0812345')",
		"CREATE TABLE TFaq (pertanyaan TEXT, jawaban TEXT, order_no INTEGER)",
		"INSERT INTO TFaq VALUES ('Apa ini?', 'SmartBook', 1), ('Bagaimana?', 'Pilih kelas', 2)",
	};

	/**
	 * The smartbook folder itself, inside the given root.
	 */
	public final File dir;
	/**
	 * Read-only handle that is also placed in Main.data; it stays open for the test's lifetime.
	 */
	public final SQLiteDatabase db;

	/** Makes <code>root/smartbook/</code> with <code>data/</code> and a database built by <code>schema</code>. */
	public TestContent(Context context, File root, String... schema) throws Exception {
		// Folder and file names come from SmartData's constants, so the layout matches what
		// SmartData uses.
		dir = new File(root, SmartData.FOLDER_NAME);
		// mkdirs also creates dir, the parent of data.
		new File(dir, SmartData.FOLDER_DATA).mkdirs();
		// Statements run one after another on this handle, so within schema a table's CREATE must
		// come before its INSERT.
		SQLiteDatabase build = SQLiteDatabase.openOrCreateDatabase(new File(dir, SmartData.DB_NAME), null);
		for (String sql : schema) build.execSQL(sql);
		// The writing handle is closed before the same file is reopened read-only.
		build.close();
		db = SQLiteDatabase.openDatabase(new File(dir, SmartData.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// A fresh SmartData is filled through its private fields rather than by any loading of its
		// own; resourcesFromFile true marks the file mode named above.
		SmartData data = new SmartData();
		set(data, "context", context);
		set(data, "db", db);
		set(data, "resourcesFromFile", true);
		set(data, "pathDirSmartBook", dir.getPath());
		set(data, "pathDirResources", new File(dir, SmartData.FOLDER_DATA).getPath());
		// Sets up the local database that profile writes into, anew on each construction.
		Main.initLocalDB(context);
		// Replaces any earlier content, so the latest TestContent is the one the screens see.
		Main.data = data;
	}

	/** Gives the current profile a name and class 1, as after ProfileActivity. */
	public static void profile(String name) {
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("kode_project", "SB");
		cv.put("nama_user", name);
		cv.put("id_kelas_user", 1);
		// Uses the "group / class" form that the class picker returns, such as "SMP / Kelas 7".
		cv.put("nama_kelas_user", "SD / Kelas 1");
		// insert returns the new row id, which becomes the current profile; on failure it returns
		// -1.
		Main.CURRENT_ID_PROFILE = (int) Main.getLocalDB().insert("TProfile", null, cv);
	}

	/** Writes <code>data/name</code>: a small PNG in the app's own <code>.enc</code> image format. */
	public static void image(String name) {
		// A blank 4 by 4 bitmap is enough to decode as a picture.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// The same name is used for the file and as the third argument; the PNG bytes are passed
		// as a stream.
		com.lorrilio.smartbook.util.EncryptedImageFile.saveEncryptedImageFile(new File(Main.getPathDirResources(), name), new java.io.ByteArrayInputStream(png.toByteArray()), name);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at SmartData's own fields, so an unknown name throws
		// NoSuchFieldException; setAccessible lets private fields be written.
		Field f = SmartData.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
