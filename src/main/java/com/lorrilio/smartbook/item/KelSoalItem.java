/*
 * Holds a type code, id, nama and completed flag; the three-argument constructor passes false for
 * completed.
 */
package com.lorrilio.smartbook.item;

public class KelSoalItem
{
	public int type;
	public int id;
	public String nama;
	public boolean completed;
	public KelSoalItem(int type, int id, String nama)
	{
        this(type, id, nama, false);
	}

    public KelSoalItem(int type, int id, String nama, boolean completed)
	{
		super();
		this.type = type;
		this.id = id;
		this.nama = nama;
        this.completed = completed;
	}
	
	
}
