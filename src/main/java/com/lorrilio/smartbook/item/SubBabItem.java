/*
 * Holds id_subbab, nama_subbab and maxSoalSubBab from the constructor. The public ui view and
 * checked flag start as null and false.
 */
package com.lorrilio.smartbook.item;

import ui.layout_item_subbab_simulasi;

public class SubBabItem {
	
	public layout_item_subbab_simulasi ui;
	public int id_subbab;
	public String nama_subbab;
	public int maxSoalSubBab;
	public boolean checked;

	public SubBabItem(int id_subbab, String nama_subbab, int maxSoalSubBab) {
		super();
		this.id_subbab = id_subbab;
		this.nama_subbab = nama_subbab;
		this.maxSoalSubBab = maxSoalSubBab;
	}
	
	
	
	
	
}
