/*
 * Shows the voice-pack download as a state text, a percent bar and a "done of total" size line,
 * all rebuilt on each update from the ZResDownLoad that the ZRemoteInit service gives. zOnStart
 * finds the three views, zOnUpdateUI fills them, and zOnClose clears them so that a later update
 * does nothing.
 */
package com.evsalio.foreground.init;

import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteInit.ZResDownLoad;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.Serializable;

/**
 * Progress of the voice-pack download (ZMIS_RESOURCE_DOWNLOAD): state, bytes done of total and a
 * progress bar, all read from ZRemoteInit.zGetZResDownLoad.
 */
public class ZUIModuleExSubResDown extends ZUIModuleExSub {
	private TextView mViewState = null;
	private TextView mViewSize = null;
	private ProgressBar mViewProgress = null;

	@Override
	protected void zOnStart(View view) {
		mViewState = (TextView) view.findViewById(R.id.zres_down_state);
		mViewSize = (TextView) view.findViewById(R.id.zres_down_size);
		mViewProgress = (ProgressBar) view.findViewById(R.id.zres_down_progress);
	}

	@Override
	public int zGetViewId() {
		return R.id.zinit_res_down;
	}

	@Override
	public void zOnUpdateUI() {
		// The views are null before zOnStart and after zOnClose, and an update then does nothing.
		if (mViewState == null) return;
		ZRemoteInit ri = zGetParent().zProxy().zLookup(ZRemoteInit.class);
		ZResDownLoad rdl = (ri == null ? null : ri.zGetZResDownLoad());
		if (rdl == null) return;
		
		// Every state but downloading, error and complete, connecting included, falls to the
		// connect text.
		int idState;
		switch (rdl.getState()) {
		case ZResDownLoad.ZSTATE_DOWNLOADING:
			idState = R.string.zinit_res_downloading;
			break;
		case ZResDownLoad.ZSTATE_ERR:
			idState = R.string.zinit_res_err;
			break;
		case ZResDownLoad.ZSTATE_COMPLETE:
			idState = R.string.zinit_res_complete;
			break;
		default:
			idState = R.string.zinit_res_connect;
			break;
		}
		mViewState.setText(idState);
		
		long done = rdl.getSizeHasDown();
		long total = rdl.getSizeTotal();
		// A total of 0 (connecting, or after an error) gives 0 percent.
		int percent = (total > 0 ? (int) (done * 100 / total) : 0);
		// Complete forces a full bar even when integer division falls short, as 2047 of 2048 bytes
		// gives 99, or when the total is 0.
		if (rdl.getState() == ZResDownLoad.ZSTATE_COMPLETE) percent = 100;
		mViewProgress.setProgress(percent);
		// Both sizes go through Formatter.formatFileSize, so raw byte counts appear in readable
		// units such as kB or MB.
		mViewSize.setText(zGetParent().zGetActivity().getString(R.string.zinit_res_size,
				Formatter.formatFileSize(zGetParent().zGetActivity(), done),
				Formatter.formatFileSize(zGetParent().zGetActivity(), total)));
	}

	@Override
	public void zOnClose() {
		// Clearing the state view is what makes zOnUpdateUI stop, because that is the field it
		// checks.
		mViewState = null;
		mViewSize = null;
		mViewProgress = null;
		super.zOnClose();
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}
}
