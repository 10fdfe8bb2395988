/*
 * Plays a cloud book: a title without its leading number, a growing list of the sections ready so
 * far, the player bar, and a text ad while one is set. zOnUpdateUI polls ZRemotePlayerCloud and
 * adds only the new sections to the adapter. It clears the list when the title changes or when
 * fewer sections are ready than are shown. Pause and play go through a single-thread executor, and
 * a section seek goes straight to the remote. The next button walks the channel items of
 * ZRemoteCloudChannel.
 */
package com.evsalio.foreground.playercloud;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.common.module.ZRemotePlayerCloud;
import com.evsalio.foreground.ZNoExceptionRunnable;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUIModule;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.zview.ZViewTitle;
import com.evsalio.zview.ZViewXPlayerBar;
import com.caldara.terminal.io.zVtm;
import com.caldara.zpackage.advertisement.v2.ZAdvT;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player of a cloud book: its title, the sections read so far (tap one to read from it) and
 * the player bar; the next book of the channel; back returns to the channel.
 */
public class ZUIModuleEXPlayerCloud extends ZUIModule implements AdapterView.OnItemClickListener, View.OnClickListener, ZViewXPlayerBar.zViewPlayerBarResetTime, ZViewXPlayerBar.zViewXNetPlayerBarEvent, ZViewXPlayerBar.zViewXNetSetEvent {

	private ZViewTitle mZViewTitle = null;
	private TextView mAdv = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mAdapter = null;
	private ZViewXPlayerBar mZViewXPlayerBar = null;
	private String mTitle = null;
	/**
	 * The section last scrolled to, or -1 before any. It limits setSelection to real changes.
	 */
	private int mPlaying = -1;
	/** zSetPause must not be called synchronously, so it runs here */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public ZUIModuleEXPlayerCloud(ZUISystem system) {
		super(system);
	}

	@Override
	public int zGetViewResourceId() {
		return R.layout.zui_player_cloud;
	}

	@Override
	protected void zOnStart(View view) {
		mZViewTitle = (ZViewTitle) view.findViewById(R.id.ztitle_xplayer);
		mAdv = (TextView) view.findViewById(R.id.zxplayer_adv);
		mListView = (ListView) view.findViewById(R.id.zxplayer_contents);
		// The "activated" row layout with single choice mode shows the playing section as checked.
		mAdapter = new ArrayAdapter<String>(zGetActivity(), android.R.layout.simple_list_item_activated_1);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		view.findViewById(R.id.zxplayer_next).setOnClickListener(this);
		mZViewXPlayerBar = (ZViewXPlayerBar) view.findViewById(R.id.zxplayer_bar);
		mZViewXPlayerBar.zSetInterface(this);
	}

	/**
	 * The lookup runs on every call and can give null.
	 */
	private ZRemotePlayerCloud zRemote() {
		return zProxy().zLookup(ZRemotePlayerCloud.class);
	}

	@Override
	public void zOnUpdateUI() {
		// mListView is null before zOnStart and after zOnClose, and an update then does nothing.
		if (mListView == null) return;
		ZRemotePlayerCloud rpc = zRemote();
		if (rpc == null) return;
		String title = rpc.zGetTitle();
		// A leading number and dash is stripped, so "12-Night Rain" shows as "Night Rain". The
		// strip runs before the change check.
		title = title == null ? "" : title.replaceAll("^\\d+-", "");
		// Another book: its sections are read again from the start.
		if (!title.equals(mTitle)) {
			mTitle = title;
			mZViewTitle.zSetTitle(title);
			mAdapter.clear();
			mPlaying = -1;
		}
		int ready = rpc.zSectionsHasReady();
		// Fewer ready than shown means the list no longer fits, so it is rebuilt. With 5 shown and
		// 3 ready, it is cleared and sections 0 to 2 are fetched.
		if (ready < mAdapter.getCount()) {
			mAdapter.clear();
		}
		// Only the sections not yet shown are fetched.
		for (int i = mAdapter.getCount(); i < ready; i++) {
			// A null section shows as an empty row. The others pass through
			// zVtm.zVtmString2Display before display.
			String section = rpc.zGetSection(i);
			mAdapter.add(section == null ? "" : zVtm.zVtmString2Display(section));
		}
		int playing = rpc.zSectionIDPlaying();
		// Only a row that already exists is checked.
		if (playing < mAdapter.getCount()) {
			mListView.setItemChecked(playing, true);
			if (playing != mPlaying) {
				mPlaying = playing;
				// The list scrolls only when the playing section changes, so a user's own
				// scrolling is not undone on every update.
				mListView.setSelection(playing);
			}
		}
		boolean pause = rpc.zIsPause();
		mZViewXPlayerBar.zSetPauseState(pause);
		// The bar gets the book's section total, the playing section and the ready count.
		mZViewXPlayerBar.zSetProgress(rpc.zSectionsAll(), playing, ready);
		// An ad pauses the book while it plays.
		ZAdvT adv = null;
		try {
			adv = rpc.zGetAdvT();
		} catch (Exception e) {
			// An ad with a link (android.net.Uri) does not pass the proxy.
			e.printStackTrace();
		}
		// An ad without a title hides the line.
		if (adv != null && adv.zGetTitle() != null) {
			mAdv.setText(adv.zGetTitle());
			mAdv.setVisibility(View.VISIBLE);
		} else {
			mAdv.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean zOnBackPressed() {
		zBack();
		return true;
	}

	private void zBack() {
		try {
			zGetUISystem().zSetState(ZDeclare.ZEnumState.ZSTATE_CLOUD_CHANNEL);
		} catch (ZUIException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void zOnClose() {
		// shutdownNow drops pause requests still queued, and any exception is ignored.
		try { executor.shutdownNow(); } catch (Exception e) {}
		// Clearing the list makes later updates return at once.
		mListView = null;
	}

	private void zSetPause(final boolean pause) {
		// Once the executor is shut down, execute throws, and the exception is caught and printed.
		try {executor.execute(new ZNoExceptionRunnable() {

			@Override
			public void zRunNoException() {
				ZRemotePlayerCloud rpc = zRemote();
				if (rpc != null) {
					rpc.zSetPause(pause);
				}
			}
		});} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void zXNetPlayerBarEventOnPause() {
		zSetPause(true);
	}

	@Override
	public void zXNetPlayerBarEventOnPlay() {
		zSetPause(false);
	}

	@Override
	public void zXNetPlayerBarEventOnSetIndex(int index) {
		try {
			// A missing remote raises a NullPointerException here, and it is caught along with the
			// remote's own errors.
			zRemote().zSetSectionID(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row's position is its section id.
		zXNetPlayerBarEventOnSetIndex(position);
	}

	/**
	 * Plays the book after the playing one in the channel, the first after the last.
	 */
	@Override
	public void onClick(View v) {
		try {
			ZRemoteCloudChannel rcc = zProxy().zLookup(ZRemoteCloudChannel.class);
			ZRemotePlayerCloud rpc = zRemote();
			if (rcc == null || rpc == null) return;
			ZAbsChannel ch = rcc.zGetCloudChannel();
			ZChannelItem[] items = ch == null ? null : ch.zGetChannelItems();
			if (items == null || items.length <= 0) return;
			String title = rpc.zGetTitle();
			// When no item has the playing title, the loop ends at items.length and the next check
			// picks items[0].
			int i = 0;
			for (i = 0; i < items.length; i++) {
				if (title != null && title.equals(items[i].getTitle())) {
					break;
				}
			}
			// With 4 items, playing item 1 gives item 2, and playing item 3, the last, gives item
			// 0.
			ZChannelItem next = i >= items.length - 1 ? items[0] : items[i + 1];
			// The channel is told of the choice before the player gets the item.
			rcc.zSetChannelClick(next);
			rpc.zSetChannelItem(next);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void zViewXNetEventOnSet() {
		Intent intent = new Intent();
		intent.setClass(zGetActivity(), ZActivitySettings_z6.class);
		// NEW_TASK with CLEAR_TOP brings back an open settings activity. No mode extra is passed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetActivity().startActivity(intent);
	}

	@Override
	public void zViewXNetEventOnBack() {
		zBack();
	}

	@Override
	public void zOnPlayerBarResetTime() {
	}
}
