/*
 * Looks up the audio bubble's play/pause and retry buttons, loading spinner, seek bar and
 * elapsed-time label once per item view, on top of the views BubbleViewHolder finds. AudioBubble
 * then reaches them through these fields.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordavia.betterplace.R;

public class AudioBubbleViewHolder extends BubbleViewHolder {

    /**
     * Package-private, so AudioBubble in the same package reads and wires these views directly.
     */
    ImageView ivPlayPause;
    ImageView ivAudioRetry;
    ProgressBar pbAudioLoading;
    SeekBar sbAudioProgress;
    TextView tvAudioTimeElapsed;

    public AudioBubbleViewHolder(View itemView) {
        super(itemView);
        ivPlayPause = (ImageView) itemView.findViewById(R.id.ivPlayPause);
        ivAudioRetry = (ImageView) itemView.findViewById(R.id.ivAudioRetry);
        pbAudioLoading = (ProgressBar) itemView.findViewById(R.id.pbAudioLoading);
        sbAudioProgress = (SeekBar) itemView.findViewById(R.id.sbAudioProgress);
        tvAudioTimeElapsed = (TextView) itemView.findViewById(R.id.tvAudioTimeElapsed);
    }
}
