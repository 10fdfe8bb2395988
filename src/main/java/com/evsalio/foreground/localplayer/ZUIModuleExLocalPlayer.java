/*
 * Plays a local .txt book, showing its file name, the sentence being read and a bar of decoded
 * pages. zOnUpdateUI reads all of this from ZRemoteLocalPlayer on each update. Bar events (pause,
 * play, page seek, settings, back) and the three buttons each go back to that remote. The
 * next-file button rebuilds the play list around the current file. Back always switches the UI
 * state to the local browser.
 */
package com.evsalio.foreground.localplayer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZModuleRemote;
import com.evsalio.common.module.ZRemoteLocalPlayer;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModuleEx;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZViewTitle;
import com.evsalio.zview.ZViewXPlayerBar;

import java.io.File;
import java.io.Serializable;

/**
 * Local book player: the book's name, the sentence being read and the page progress; the bar
 * pauses, plays and seeks a page, the buttons go back, forward and to the next file.
 */
public class ZUIModuleExLocalPlayer extends ZUIModuleEx implements View.OnClickListener, ZViewXPlayerBar.zViewPlayerBarResetTime, ZViewXPlayerBar.zViewXNetPlayerBarEvent, ZViewXPlayerBar.zViewXNetSetEvent {

	private ZViewTitle mZViewTitle = null;
	private TextView mTextSentence = null;
	private ZViewXPlayerBar mZViewXPlayerBar = null;
	/**
	 * This holds the last title set, so zSetTitle runs only when the file changes. It starts as
	 * null, so the first update always sets the title.
	 */
	private String mTitle = null;

	public ZUIModuleExLocalPlayer(ZUISystem system) {
		super(system);
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_local_player;
	}

	@Override
	protected Class<? extends ZUIModuleExSub>[] zGetClassSubs() {
		// The player has no sub-modules.
		return null;
	}

	@Override
	protected Class<? extends ZModuleRemote> zGetClassModuleRemote() {
		// This names the remote interface that zProxy().zLookup serves to this module.
		return ZRemoteLocalPlayer.class;
	}

	@Override
	protected Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

	@Override
	protected void zOnStart(View view) {
		mZViewTitle = (ZViewTitle) view.findViewById(R.id.ztitle_xplayer);
		mTextSentence = (TextView) view.findViewById(R.id.zlocal_player_sentence);
		mZViewXPlayerBar = (ZViewXPlayerBar) view.findViewById(R.id.zxplayer_bar);
		// The bar calls back through the player-bar, reset-time and settings interfaces this class
		// implements.
		mZViewXPlayerBar.zSetInterface(this);
		view.findViewById(R.id.zlocal_player_fb).setOnClickListener(this);
		view.findViewById(R.id.zlocal_player_ff).setOnClickListener(this);
		view.findViewById(R.id.zlocal_player_next).setOnClickListener(this);
		// The base start runs after the views and listeners are set.
		super.zOnStart(view);
	}

	@Override
	public void zOnUpdateUI() {
		ZRemoteLocalPlayer rlp = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (rlp == null) {
			return;
		}
		File file = rlp.zGetCurrentPlay();
		// With no current file, the title and the fallback text are empty.
		String title = file == null ? "" : file.getName();
		if (!title.equals(mTitle)) {
			mTitle = title;
			mZViewTitle.zSetTitle(title);
		}

		int page = rlp.zGetPagePlaying();
		int index = rlp.zGetIndexPlaying();
		// Before the first sentence the book's name is read.
		String text = title;
		if (index >= 0) {
			String[] ss = rlp.zGetSentences(page);
			// A page not yet decoded, an index past the page's sentences or a null entry shows an
			// empty line.
			text = (ss != null && index < ss.length && ss[index] != null) ? ss[index] : "";
		}
		mTextSentence.setText(text);

		// The decoded page count is both the total and the ready mark, so the bar spans only what
		// is decoded. With 12 pages decoded on page 3, the call is zSetProgress(12, 3, 12).
		int pages = rlp.zGetPagesHasDecoded();
		mZViewXPlayerBar.zSetPauseState(rlp.zIsPause());
		mZViewXPlayerBar.zSetProgress(pages, page, pages);
		// The base update runs after this module's own views are filled.
		super.zOnUpdateUI();
	}

	@Override
	public void onClick(View v) {
		ZRemoteLocalPlayer rlp = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (rlp == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.zlocal_player_fb) {
			// The back and forward buttons only call the remote's zOnFB and zOnFF. The remote does
			// the moving.
			rlp.zOnFB();
		} else if (id == R.id.zlocal_player_ff) {
			rlp.zOnFF();
		} else if (id == R.id.zlocal_player_next) {
			File curr = rlp.zGetCurrentPlay();
			// With no current file, or when no list can be built from its path, the button does
			// nothing.
			ZModuleLocalPlayer.ZPlayerListSub list = curr == null ? null : ZModuleLocalPlayer.ZPlayerListSub.zCreate(curr.getPath());
			if (list != null) {
				// The list stands on the current file, so the player's zNext gives the one after it.
				list.zNext();
				// The new list replaces the playing one.
				rlp.zSetPlayList(list);
			}
		}
	}

	@Override
	public void zXNetPlayerBarEventOnPause() {
		ZRemoteLocalPlayer rlp = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (rlp != null) {
			rlp.zSetPause(true);
		}
	}

	@Override
	public void zXNetPlayerBarEventOnPlay() {
		ZRemoteLocalPlayer rlp = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (rlp != null) {
			rlp.zSetPause(false);
		}
	}

	/**
	 * The bar counts pages; the seek starts at the page's first sentence.
	 */
	@Override
	public void zXNetPlayerBarEventOnSetIndex(int index) {
		ZRemoteLocalPlayer rlp = zProxy().zLookup(ZRemoteLocalPlayer.class);
		if (rlp != null) {
			// The bar's index is a page, and 0 is its first sentence.
			rlp.zSetIndex(index, 0);
		}
	}

	@Override
	public void zOnPlayerBarResetTime() {
	}

	@Override
	public void zViewXNetEventOnSet() {
		Intent intent = new Intent();
		intent.setClass(zGetActivity(), ZActivitySettings_z6.class);
		// The local mode extra tells the settings screen it was opened from the local player.
		intent.putExtra(ZActivitySettings_z6.EXTRA_MODE, ZActivitySettings_z6.ZMODE_LOCAL);
		// NEW_TASK with CLEAR_TOP brings back a settings activity already on the stack instead of
		// stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetActivity().startActivity(intent);
	}

	@Override
	public void zViewXNetEventOnBack() {
		// The bar's back button takes the same path as the device back key.
		zOnBackPressed();
	}

	/**
	 * Back leaves the book for the local browser.
	 */
	@Override
	public boolean zOnBackPressed() {
		// This returns true in every case, so the back press is consumed even when the switch
		// throws.
		try {
			zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_LOCAL_BROWER);
		} catch (ZUIException e) {
			e.printStackTrace();
		}
		return true;
	}

}
