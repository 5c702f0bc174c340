/*
 * Holds a type code, id and namaKelompokKelas, with nama built from both names.
 */
package com.lorrilio.smartbook.item;

public class KelasItem {
	public int type;
	public int id;
	public String nama;
	public String namaKelompokKelas;

	public KelasItem( int type, int id, String namaKelas, String namaKelompokKelas) {
		super();
		this.type = type;
		this.id = id;
		// The group name comes first, so namaKelas "1" and namaKelompokKelas "A" give "A / 1".
		this.nama = namaKelompokKelas+" / "+namaKelas;
		this.namaKelompokKelas = namaKelompokKelas;
	}

	
}
