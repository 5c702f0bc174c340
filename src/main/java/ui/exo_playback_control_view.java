/*
 * Binds the same exo_ control widgets as exo_audio_player, plus an AppBarLayout and a v7 Toolbar.
 * Each is looked up by id through a ViewFinder at construction.
 */
package ui;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

public class exo_playback_control_view {

    public AppBarLayout appbar;
    public TextView exo_duration;
    public ImageButton exo_pause;
    public ImageButton exo_play;
    public TextView exo_position;
    public DefaultTimeBar exo_progress;
    public LinearLayout play_pause_layout;
    public Toolbar toolbar;

    /**
     * The class only stores references and sets no listeners or visibility, so exo_play and
     * exo_pause are simply two separate ImageButton fields.
     */
    public exo_playback_control_view(ViewFinder finder) {
        // appbar and toolbar reuse ids bound by other classes here. The finder's root must be this
        // control layout's hierarchy to return these instances rather than another screen's.
        appbar = (AppBarLayout) finder.findViewById(R.id.appbar);
        exo_duration = (TextView) finder.findViewById(R.id.exo_duration);
        exo_pause = (ImageButton) finder.findViewById(R.id.exo_pause);
        exo_play = (ImageButton) finder.findViewById(R.id.exo_play);
        exo_position = (TextView) finder.findViewById(R.id.exo_position);
        exo_progress = (DefaultTimeBar) finder.findViewById(R.id.exo_progress);
        play_pause_layout = (LinearLayout) finder.findViewById(R.id.play_pause_layout);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
    }
}
