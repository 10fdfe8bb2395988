package com.evsalio.foreground.init;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.module.ZRemoteInit;
import com.evsalio.common.module.ZRemoteInit.ZStateLabel;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.Serializable;

/**
 * The main menu, shown once set-up reaches login (ZMIS_LOGINING). Cloud books are enabled with
 * enableXreader, local books are offered only with enableLocal; settings are always there. It
 * also shows the login state, the new message count and the version info of the state label.
 */
public class ZUIModuleExSubMainMenu extends ZUIModuleExSub implements View.OnClickListener {
	/**
	 * Root channel ids, as the cloud channel module's back takes {0} for the root.
	 */
	private static final int[] CHANNEL_ROOT = { 0 };
	
	private TextView mViewLoginState = null;
	private TextView mViewMessageCount = null;
	private TextView mViewVersionInfo = null;
	private Button mButtonCloud = null;
	private Button mButtonLocal = null;

	@Override
	protected void zOnStart(View view) {
		mViewLoginState = (TextView) view.findViewById(R.id.zmenu_login_state);
		mViewMessageCount = (TextView) view.findViewById(R.id.zmenu_message_count);
		mViewVersionInfo = (TextView) view.findViewById(R.id.zmenu_version_info);
		mButtonCloud = (Button) view.findViewById(R.id.zmenu_cloud);
		mButtonLocal = (Button) view.findViewById(R.id.zmenu_local);
		mButtonCloud.setOnClickListener(this);
		mButtonLocal.setOnClickListener(this);
		view.findViewById(R.id.zmenu_settings).setOnClickListener(this);
	}

	@Override
	public int zGetViewId() {
		return R.id.zinit_main_menu;
	}

	@Override
	public void zOnUpdateUI() {
		if (mViewLoginState == null) return;
		ZRemoteInit ri = zGetParent().zProxy().zLookup(ZRemoteInit.class);
		if (ri == null) return;
		ZStateLabel sl = ri.zGetZStateLabel();
		boolean enableXreader = (sl != null && sl.isEnableXreader());
		boolean enableLocal = (sl != null && sl.isEnableLocal());
		String versionInfo = (sl == null ? null : sl.getVersionInfo());
		
		// enableXreader is set only by a successful login; both flags off means the server
		// refused this device; otherwise the login is still running (or retrying).
		if (enableXreader) mViewLoginState.setText(R.string.zinit_login_done);
		else if (!enableLocal) mViewLoginState.setText(R.string.zinit_login_failed);
		else mViewLoginState.setText(R.string.zinit_login_doing);
		
		mViewMessageCount.setText(zGetParent().zGetActivity().getString(R.string.zinit_message_count, ri.zNewMessageCount()));
		
		if (versionInfo != null && versionInfo.length() > 0) {
			mViewVersionInfo.setText(versionInfo);
			mViewVersionInfo.setVisibility(View.VISIBLE);
		} else {
			mViewVersionInfo.setVisibility(View.GONE);
		}
		
		mButtonCloud.setEnabled(enableXreader);
		mButtonLocal.setVisibility(enableLocal ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.zmenu_settings) {
			Intent intent = new Intent();
			intent.setClass(zGetParent().zGetActivity(), ZActivitySettings_z6.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			zGetParent().zGetActivity().startActivity(intent);
			return;
		}
		ZRemoteInit ri = zGetParent().zProxy().zLookup(ZRemoteInit.class);
		if (ri == null) return;
		// The service switches its state; the UI follows through its update.
		if (id == R.id.zmenu_cloud) {
			ri.zOnXReaderChannel(CHANNEL_ROOT);
		} else if (id == R.id.zmenu_local) {
			ri.zOnLocalBook();
		}
	}

	@Override
	public void zOnClose() {
		mViewLoginState = null;
		mViewMessageCount = null;
		mViewVersionInfo = null;
		mButtonCloud = null;
		mButtonLocal = null;
		super.zOnClose();
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}
}
