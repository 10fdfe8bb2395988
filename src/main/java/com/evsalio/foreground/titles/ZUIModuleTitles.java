package com.evsalio.foreground.titles;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteTitles;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModule;
import com.evsalio.foreground.ZUISystem;
import com.caldara.zpackage.advertisement.v2.ZAdvManager;
import com.caldara.zpackage.advertisement.v2.ZAdvT;

import java.io.File;

/**
 * The title ad shown while its audio plays before a book: its picture and name; a tap opens its
 * link.
 */
public class ZUIModuleTitles extends ZUIModule implements View.OnClickListener {

	private ImageView mImage = null;
	private TextView mText = null;
	private Uri mUri = null;

	public ZUIModuleTitles(ZUISystem system) {
		super(system);
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_titles;
	}

	@Override
	protected void zOnStart(View view) {
		mImage = (ImageView) view.findViewById(R.id.ztitles_image);
		mText = (TextView) view.findViewById(R.id.ztitles_text);
		view.setOnClickListener(this);
	}

	@Override
	public void zOnUpdateUI() {
		if (mImage == null) return;
		ZAdvT adv = null;
		try {
			ZRemoteTitles rt = zProxy().zLookup(ZRemoteTitles.class);
			adv = rt == null ? null : rt.zGetTitlesAdvT();
		} catch (Exception e) {
			// An ad with a link (android.net.Uri) does not pass the proxy.
			e.printStackTrace();
		}
		if (adv == null) return;
		if (adv.zGetTitle() != null) {
			mText.setText(adv.zGetTitle());
		}
		// Pictures are kept in the video file of the ad.
		File file = adv.zGetVideo();
		if (file != null && (adv.zGetType() == ZAdvManager.ZAdType.IMAGE || adv.zGetType() == ZAdvManager.ZAdType.GIF)) {
			mImage.setImageURI(Uri.fromFile(file));
			mImage.setVisibility(View.VISIBLE);
		}
		mUri = adv.zGetUri();
	}

	@Override
	public void onClick(View v) {
		if (mUri == null) return;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			zGetActivity().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back leaves the player for the list it was started from.
	 */
	@Override
	public boolean zOnBackPressed() {
		try {
			ZDeclare.ZEnumState state = zGetUISystem().zGetState();
			if (state == ZDeclare.ZEnumState.ZSTATE_CLOUD_PLAYER) {
				zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_CLOUD_CHANNEL);
			} else if (state == ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER) {
				zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_BROWER);
			}
		} catch (ZUIException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void zOnClose() {
		mImage = null;
	}
}
