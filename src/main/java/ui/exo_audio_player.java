/*
 * Binds player control widgets under the exo_ ids that ExoPlayer's control views also use. These
 * are two TextViews, two ImageButtons, a DefaultTimeBar and a LinearLayout, each fetched once by
 * id through a ViewFinder.
 */
package ui;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

public class exo_audio_player {

    public TextView exo_duration;
    public ImageButton exo_pause;
    public ImageButton exo_play;
    public TextView exo_position;
    public DefaultTimeBar exo_progress;
    public LinearLayout play_pause_layout;

    public exo_audio_player(ViewFinder finder) {
        exo_duration = (TextView) finder.findViewById(R.id.exo_duration);
        exo_pause = (ImageButton) finder.findViewById(R.id.exo_pause);
        exo_play = (ImageButton) finder.findViewById(R.id.exo_play);
        exo_position = (TextView) finder.findViewById(R.id.exo_position);
        // exo_progress must be a DefaultTimeBar or a subclass here; any other TimeBar class at
        // that id fails the cast.
        exo_progress = (DefaultTimeBar) finder.findViewById(R.id.exo_progress);
        play_pause_layout = (LinearLayout) finder.findViewById(R.id.play_pause_layout);
    }
}
