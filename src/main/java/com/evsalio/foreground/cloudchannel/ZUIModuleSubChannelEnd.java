/*
 * Shows the items of ZRemoteCloudChannel's current channel, or its today or yesterday book
 * updates, in a plain list. zOnUpdateUI pulls the channel through the parent's proxy on each call
 * and rebuilds the title, the list and the loading or empty line. mItems mirrors the adapter
 * positions, so the click handlers index into it. A tap hands the book to the cloud channel and
 * the player, and a long press asks the channel module to remove it. zOnClose clears mListView,
 * after which zOnUpdateUI does nothing.
 */
package com.evsalio.foreground.cloudchannel;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.evsalio.foreground.ZUIModuleExSub;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

import java.io.Serializable;

/**
 * The books of an end channel (or of the books updated today or yesterday). Tapping a book plays
 * it; a long press removes an updated book.
 */
public class ZUIModuleSubChannelEnd extends ZUIModuleExSub implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private TextView mTitle = null;
	private TextView mState = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mAdapter = null;
	/** The books shown, in list order */
	private ZChannelItem[] mItems = new ZChannelItem[0];

	@Override
	protected void zOnStart(View view) {
		mTitle = (TextView) view.findViewById(R.id.zchannel_end_title);
		mState = (TextView) view.findViewById(R.id.zchannel_end_state);
		mListView = (ListView) view.findViewById(R.id.zchannel_end_list);
		mAdapter = new ArrayAdapter<String>(zGetParent().zGetActivity(), android.R.layout.simple_list_item_1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	public int zGetViewId() {
		return R.id.zchannel_end;
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		// No state of its own is cached.
		return null;
	}

	private ZRemoteCloudChannel zRemote() {
		return zGetParent().zProxy().zLookup(ZRemoteCloudChannel.class);
	}

	@Override
	public void zOnUpdateUI() {
		if (mListView == null) return;
		ZRemoteCloudChannel inf = zRemote();
		if (inf == null) return;
		int type = inf.zGetType();
		ZAbsChannel ch = inf.zGetCloudChannel();
		if (type == ZRemoteCloudChannel.TYPE_TODAY) {
			mTitle.setText(R.string.zchannel_end_today);
		} else if (type == ZRemoteCloudChannel.TYPE_YESTERDAY) {
			mTitle.setText(R.string.zchannel_end_yesterday);
		} else {
			// Channel titles may start with their index, e.g. "12-Title".
			String title = ch == null ? null : ch.zGetTitle();
			// E.g. "12-Title" shows "Title"; a title without such a prefix is shown unchanged.
			mTitle.setText(title == null ? "" : title.replaceAll("^\\d+-", ""));
		}

		// mItems is replaced before the adapter is refilled, so list positions match it.
		mItems = ch == null ? new ZChannelItem[0] : ch.zGetChannelItems();
		// Refreshes once after the loop instead of once per add.
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		for (ZChannelItem item : mItems) {
			mAdapter.add(ZUIModuleSubChannelTab.zItemText(item));
		}
		mAdapter.notifyDataSetChanged();

		if (mItems.length > 0) {
			mState.setVisibility(View.GONE);
		} else {
			// A null channel or one still updating shows loading; a finished channel with no items
			// shows empty.
			mState.setText(ch == null || ch.zIsUpdating() ? R.string.zchannel_loading : R.string.zchannel_empty);
			mState.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays the book: the cloud player state takes over and the player module opens the book.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions outside mItems are ignored.
		if (position < 0 || position >= mItems.length) return;
		ZChannelItem item = mItems[position];
		try {
			ZRemoteCloudChannel inf = zRemote();
			if (inf == null) return;
			inf.zSetChannelClick(item);
			zGetParent().zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_CLOUD_PLAYER);
			ZRemotePlayerCloud player = zGetParent().zProxy().zLookup(ZRemotePlayerCloud.class);
			if (player != null) {
				player.zSetChannelItem(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes a book from the books updates; the background refuses it for other channels.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || position >= mItems.length) return false;
		try {
			ZRemoteCloudChannel inf = zRemote();
			// True consumes the long press. False, when the module is gone or refuses the removal,
			// lets the press pass.
			return inf != null && inf.zRemoveChannel(mItems[position]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void zOnClose() {
		// Cleared before the base close, so zOnUpdateUI returns early from then on.
		mListView = null;
		super.zOnClose();
	}
}
