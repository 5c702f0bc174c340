/*
 * Mutable record passed to the adapters. id keys image lookups, nama is the display label,
 * persenProgress drives the progress views, and the total/completed pairs feed the report counts.
 * Only id, kode and nama come from the constructor; the other fields keep their defaults until
 * assigned.
 */
package com.lorrilio.smartbook.adapter;

public class RecyclerViewItem {

    public int id = 0;
    public String kode = "";
    public String nama = "";
    public String keyEncrypt;
    public String durasiVideo;
    public int jlhBab = 0;
    public int persenProgress = 0;
    public boolean completed = false;
    public int totalVideo = 0;
    public int videoCompleted = 0;
    public int totalLatihan = 0;
    public int latihanCompleted = 0;
    public int totalQuiz = 0;
    public int quizCompleted = 0;
    public int totalSimulasi = 0;
    public int simulasiCompleted = 0;

    public RecyclerViewItem(int id, String kode, String nama) {
        this.id = id;
        this.kode = kode;
        this.nama = nama;
    }
}
