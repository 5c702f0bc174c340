/*
 * Holds one question's id_soal, nomor, is_uraian, bobot_soal and kunci_jawaban from the
 * constructor. The constructor leaves jawabanSiswa and ragu at null and false.
 */
package com.lorrilio.smartbook.item;

public class QuestionItem {
	
	public int id_soal;
	public int nomor;
	public boolean is_uraian;
	public int bobot_soal;
	public String kunci_jawaban;
	public String jawabanSiswa;
	public boolean ragu;
	
	public QuestionItem(int id_soal, int nomor, boolean is_uraian, int bobot_soal, String kunci_jawaban)
	{
		this.id_soal = id_soal;
		this.nomor = nomor;
		this.is_uraian = is_uraian;
		this.bobot_soal = bobot_soal;
		this.kunci_jawaban = kunci_jawaban;
	}
	
	@Override
	public String toString()
	{
		// A null jawabanSiswa prints as nothing, so nomor 3 gives "3." and with "B" gives "3.B".
		return nomor+"."+(jawabanSiswa == null ? "" : jawabanSiswa);
	}
	

}
