/*
 * Binds a menu made of icon and label pairs plus a toolbar with its title, looking up every id
 * once through a ViewFinder in the constructor. Each of the nine ImageView fields has a TextView
 * field with the same suffix; for example, imgview_faq pairs with lbl_faq and imgview_versi with
 * lbl_versi. The pairing exists only in the names, since nothing here links the two widgets.
 */
package ui;

import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_menu {

    /**
     * Adding a menu entry means adding an imgview_ field, its matching lbl_ field, and both
     * lookups in the constructor.
     */
    public ImageView imgview_download_via_wifi;
    public ImageView imgview_faq;
    public ImageView imgview_hubungi_kami;
    public ImageView imgview_kebijakan_privasi;
    public ImageView imgview_notifikasi;
    public ImageView imgview_profil;
    public ImageView imgview_syarat_ketentuan;
    public ImageView imgview_update;
    public ImageView imgview_versi;
    public TextView lbl_download_via_wifi;
    public TextView lbl_faq;
    public TextView lbl_hubungi_kami;
    public TextView lbl_kebijakan_privasi;
    public TextView lbl_notifikasi;
    public TextView lbl_profil;
    public TextView lbl_syarat_ketentuan;
    public TextView lbl_update;
    public TextView lbl_versi;
    /**
     * This is the support v7 Toolbar type, so the cast fails if the view at this id is the
     * platform Toolbar class.
     */
    public Toolbar toolbar;
    public TextView toolbar_title;

    /**
     * Icons are bound first and labels second. The order has no effect, because each lookup is
     * independent and only reads the hierarchy.
     */
    public activity_menu(ViewFinder finder) {
        imgview_download_via_wifi = (ImageView) finder.findViewById(R.id.imgview_download_via_wifi);
        imgview_faq = (ImageView) finder.findViewById(R.id.imgview_faq);
        imgview_hubungi_kami = (ImageView) finder.findViewById(R.id.imgview_hubungi_kami);
        imgview_kebijakan_privasi = (ImageView) finder.findViewById(R.id.imgview_kebijakan_privasi);
        imgview_notifikasi = (ImageView) finder.findViewById(R.id.imgview_notifikasi);
        imgview_profil = (ImageView) finder.findViewById(R.id.imgview_profil);
        imgview_syarat_ketentuan = (ImageView) finder.findViewById(R.id.imgview_syarat_ketentuan);
        imgview_update = (ImageView) finder.findViewById(R.id.imgview_update);
        imgview_versi = (ImageView) finder.findViewById(R.id.imgview_versi);
        lbl_download_via_wifi = (TextView) finder.findViewById(R.id.lbl_download_via_wifi);
        lbl_faq = (TextView) finder.findViewById(R.id.lbl_faq);
        lbl_hubungi_kami = (TextView) finder.findViewById(R.id.lbl_hubungi_kami);
        lbl_kebijakan_privasi = (TextView) finder.findViewById(R.id.lbl_kebijakan_privasi);
        lbl_notifikasi = (TextView) finder.findViewById(R.id.lbl_notifikasi);
        lbl_profil = (TextView) finder.findViewById(R.id.lbl_profil);
        lbl_syarat_ketentuan = (TextView) finder.findViewById(R.id.lbl_syarat_ketentuan);
        lbl_update = (TextView) finder.findViewById(R.id.lbl_update);
        lbl_versi = (TextView) finder.findViewById(R.id.lbl_versi);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        toolbar_title = (TextView) finder.findViewById(R.id.toolbar_title);
    }
}
