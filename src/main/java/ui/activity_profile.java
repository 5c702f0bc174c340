/*
 * Binds a form screen. It has a toolbar with a title TextView, an ImageView, a TextView, two
 * TextInputLayouts with two TextInputEditTexts, a Button, a ScrollView and a LinearLayout. Each is
 * looked up once by id through a ViewFinder.
 */
package ui;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_profile {

    public Button btn_masuk;
    public ImageView imgview_logo_app;
    /**
     * The wrapper and input widgets are separate fields. layout_kelas and layout_username are
     * TextInputLayout, while txt_kelas and txt_username are TextInputEditText.
     */
    public TextInputLayout layout_kelas;
    public LinearLayout layout_main;
    public TextInputLayout layout_username;
    public TextView lbl_welcome;
    public ScrollView scroll_settings;
    public Toolbar toolbar;
    public TextView toolbar_title;
    public TextInputEditText txt_kelas;
    public TextInputEditText txt_username;

    /**
     * All eleven lookups run here in alphabetical order of field name. None depends on another, so
     * a missing id only nulls its own field.
     */
    public activity_profile(ViewFinder finder) {
        btn_masuk = (Button) finder.findViewById(R.id.btn_masuk);
        imgview_logo_app = (ImageView) finder.findViewById(R.id.imgview_logo_app);
        layout_kelas = (TextInputLayout) finder.findViewById(R.id.layout_kelas);
        layout_main = (LinearLayout) finder.findViewById(R.id.layout_main);
        layout_username = (TextInputLayout) finder.findViewById(R.id.layout_username);
        lbl_welcome = (TextView) finder.findViewById(R.id.lbl_welcome);
        scroll_settings = (ScrollView) finder.findViewById(R.id.scroll_settings);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        toolbar_title = (TextView) finder.findViewById(R.id.toolbar_title);
        txt_kelas = (TextInputEditText) finder.findViewById(R.id.txt_kelas);
        txt_username = (TextInputEditText) finder.findViewById(R.id.txt_username);
    }
}
