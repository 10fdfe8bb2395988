package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsalio.activity.z6.R;

/**
 * The player's control bar: back, previous, pause/play, next, settings and a seek bar over the
 * sections (or sentences) of what is playing. Every touch of the bar restarts its owner's hide
 * timer through zViewPlayerBarResetTime.
 */
public class ZViewXPlayerBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public interface zViewPlayerBarResetTime {
		void zOnPlayerBarResetTime();
	}

	public interface zViewXNetPlayerBarEvent {
		void zXNetPlayerBarEventOnPause();
		void zXNetPlayerBarEventOnPlay();
		void zXNetPlayerBarEventOnSetIndex(int index);
	}

	public interface zViewXNetSetEvent {
		void zViewXNetEventOnSet();
		void zViewXNetEventOnBack();
	}

	private zViewPlayerBarResetTime mResetTime = null;
	private zViewXNetPlayerBarEvent mPlayerEvent = null;
	private zViewXNetSetEvent mSetEvent = null;

	private final Button mPlay;
	private final SeekBar mSeek;
	private final TextView mPosition;
	private boolean mPause = false;
	private int mTotal = 0;
	private int mCurrent = 0;
	private boolean mTracking = false;

	public ZViewXPlayerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.zview_xplayer_bar, this, true);
		mPlay = (Button) findViewById(R.id.zview_xplayer_play);
		mSeek = (SeekBar) findViewById(R.id.zview_xplayer_seek);
		mPosition = (TextView) findViewById(R.id.zview_xplayer_position);
		mPlay.setOnClickListener(this);
		findViewById(R.id.zview_xplayer_back).setOnClickListener(this);
		findViewById(R.id.zview_xplayer_pre).setOnClickListener(this);
		findViewById(R.id.zview_xplayer_next).setOnClickListener(this);
		findViewById(R.id.zview_xplayer_set).setOnClickListener(this);
		mSeek.setOnSeekBarChangeListener(this);
		zSetPauseState(false);
	}

	/**
	 * Takes each of the three interfaces that the given object implements.
	 */
	public void zSetInterface(Object listener) {
		mResetTime = listener instanceof zViewPlayerBarResetTime ? (zViewPlayerBarResetTime) listener : null;
		mPlayerEvent = listener instanceof zViewXNetPlayerBarEvent ? (zViewXNetPlayerBarEvent) listener : null;
		mSetEvent = listener instanceof zViewXNetSetEvent ? (zViewXNetSetEvent) listener : null;
	}

	/**
	 * When paused the button offers play, else pause.
	 */
	public void zSetPauseState(boolean pause) {
		mPause = pause;
		mPlay.setText(pause ? R.string.zview_xplayer_play : R.string.zview_xplayer_pause);
	}

	/**
	 * total items, the index playing (from 0) and how many are ready to play. The bar is left as
	 * it is while the user drags it.
	 */
	public void zSetProgress(int total, int current, int ready) {
		mTotal = total;
		mCurrent = current;
		mPosition.setText(getContext().getString(R.string.zview_xplayer_position, total > 0 ? current + 1 : 0, total));
		if (mTracking)
			return;
		mSeek.setMax(total > 0 ? total - 1 : 0);
		mSeek.setProgress(current);
		mSeek.setSecondaryProgress(ready > 0 ? ready - 1 : 0);
	}

	private void zResetTime() {
		if (mResetTime != null)
			mResetTime.zOnPlayerBarResetTime();
	}

	private void zSetIndex(int index) {
		if (mPlayerEvent != null && index >= 0 && index < mTotal)
			mPlayerEvent.zXNetPlayerBarEventOnSetIndex(index);
	}

	@Override
	public void onClick(View v) {
		zResetTime();
		int id = v.getId();
		if (id == R.id.zview_xplayer_play) {
			if (mPlayerEvent != null) {
				if (mPause)
					mPlayerEvent.zXNetPlayerBarEventOnPlay();
				else
					mPlayerEvent.zXNetPlayerBarEventOnPause();
			}
			zSetPauseState(!mPause);
		} else if (id == R.id.zview_xplayer_pre) {
			zSetIndex(mCurrent - 1);
		} else if (id == R.id.zview_xplayer_next) {
			zSetIndex(mCurrent + 1);
		} else if (id == R.id.zview_xplayer_set) {
			if (mSetEvent != null)
				mSetEvent.zViewXNetEventOnSet();
		} else if (id == R.id.zview_xplayer_back) {
			if (mSetEvent != null)
				mSetEvent.zViewXNetEventOnBack();
		}
	}

	/**
	 * A change by keys (no drag) jumps at once; a drag jumps when it ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && !mTracking) {
			zResetTime();
			zSetIndex(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTracking = true;
		zResetTime();
	}

	/**
	 * Playing jumps to where the user let go.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTracking = false;
		zResetTime();
		zSetIndex(seekBar.getProgress());
	}
}
