package com.evsalio.foreground.cloudchannel;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.common.module.ZRemoteCloudChannel;
import com.evsalio.foreground.ZUIModuleExSub;
import com.caldara.zpackage.brower.ZAbsChannel;
import com.caldara.zpackage.brower.ZChannelItem;

import java.io.Serializable;

/**
 * The channel tabs (latest, recommended, the current channel, books updated today and yesterday,
 * search) and the list of the chosen tab. Tapping an item opens it as the current channel.
 */
public class ZUIModuleSubChannelTab extends ZUIModuleExSub implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

	static final int TAB_LATEST = 0;
	static final int TAB_RECOMMEND = 1;
	static final int TAB_CHANNEL = 2;
	static final int TAB_TODAY = 3;
	static final int TAB_YESTERDAY = 4;
	static final int TAB_SEARCH = 5;

	public static class MYSTATE implements Serializable {
		private static final long serialVersionUID = 2871546090138476121L;
		int mTab = TAB_CHANNEL;
	}

	/** Radio ids in the order of the TAB_ values */
	private final int[] mRadioIds = {
		R.id.zchannel_tab_latest,
		R.id.zchannel_tab_recommend,
		R.id.zchannel_tab_channel,
		R.id.zchannel_tab_today,
		R.id.zchannel_tab_yesterday,
		R.id.zchannel_tab_search
	};

	private RadioGroup mRadioGroup = null;
	private View mSearchBar = null;
	private EditText mSearchKey = null;
	private TextView mState = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mAdapter = null;
	/** The items shown, in list order */
	private ZChannelItem[] mItems = new ZChannelItem[0];

	@Override
	protected void zOnStart(View view) {
		mRadioGroup = (RadioGroup) view.findViewById(R.id.zchannel_tabs);
		mRadioGroup.check(mRadioIds[zGetTab()]);
		mRadioGroup.setOnCheckedChangeListener(this);
		mSearchBar = view.findViewById(R.id.zchannel_search_bar);
		mSearchKey = (EditText) view.findViewById(R.id.zchannel_search_key);
		view.findViewById(R.id.zchannel_search_go).setOnClickListener(this);
		mState = (TextView) view.findViewById(R.id.zchannel_tab_state);
		mListView = (ListView) view.findViewById(R.id.zchannel_tab_list);
		mAdapter = new ArrayAdapter<String>(zGetParent().zGetActivity(), android.R.layout.simple_list_item_1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public int zGetViewId() {
		return R.id.zchannel_tab;
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return MYSTATE.class;
	}

	private int zGetTab() {
		MYSTATE state = (MYSTATE) zGetCache();
		return state == null ? TAB_CHANNEL : state.mTab;
	}

	private void zSetTab(int tab) {
		MYSTATE state = (MYSTATE) zGetCache();
		if (state == null) {
			state = new MYSTATE();
		}
		state.mTab = tab;
		zSetCache(state);
	}

	private ZRemoteCloudChannel zRemote() {
		return zGetParent().zProxy().zLookup(ZRemoteCloudChannel.class);
	}

	@Override
	public void zOnUpdateUI() {
		if (mListView == null) return;
		ZRemoteCloudChannel inf = zRemote();
		if (inf == null) return;
		// The type of the background module decides the today and yesterday tabs.
		int tab = zGetTab();
		int type = inf.zGetType();
		if (type == ZRemoteCloudChannel.TYPE_TODAY) {
			tab = TAB_TODAY;
		} else if (type == ZRemoteCloudChannel.TYPE_YESTERDAY) {
			tab = TAB_YESTERDAY;
		} else if (tab == TAB_TODAY || tab == TAB_YESTERDAY) {
			tab = TAB_CHANNEL;
		}
		if (tab != zGetTab()) {
			zSetTab(tab);
		}
		if (mRadioGroup.getCheckedRadioButtonId() != mRadioIds[tab]) {
			mRadioGroup.check(mRadioIds[tab]);
		}
		mSearchBar.setVisibility(tab == TAB_SEARCH ? View.VISIBLE : View.GONE);

		ZAbsChannel ch;
		if (tab == TAB_LATEST) {
			ch = inf.zGetLatestChannel();
		} else if (tab == TAB_RECOMMEND) {
			ch = inf.zGetRecommendChannel();
		} else if (tab == TAB_SEARCH) {
			ch = inf.zGetSearchResult();
			String key = inf.zGetSearchKeyString();
			if (key != null && mSearchKey.getText().length() == 0) {
				mSearchKey.setText(key);
			}
		} else {
			ch = inf.zGetCloudChannel();
		}
		mItems = ch == null ? new ZChannelItem[0] : ch.zGetChannelItems();
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		for (ZChannelItem item : mItems) {
			mAdapter.add(zItemText(item));
		}
		mAdapter.notifyDataSetChanged();

		int state = 0;
		if (mItems.length <= 0) {
			if (tab == TAB_SEARCH) {
				state = inf.zIsSearching() ? R.string.zchannel_searching
						: inf.zGetSearchKeyString() != null ? R.string.zchannel_search_empty : 0;
			} else {
				state = ch == null || ch.zIsUpdating() ? R.string.zchannel_loading : R.string.zchannel_empty;
			}
		}
		if (state == 0) {
			mState.setVisibility(View.GONE);
		} else {
			mState.setText(state);
			mState.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The title without its "N-" index, and the secondary text on a second line when there is one.
	 */
	static String zItemText(ZChannelItem item) {
		String text = item.getSimpleTitle();
		text = text == null ? "" : text;
		String sec = item.getSecondary();
		return sec == null || sec.length() == 0 ? text : text + "\n" + sec;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int tab = -1;
		for (int i = 0; i < mRadioIds.length; i++) {
			if (mRadioIds[i] == checkedId) {
				tab = i;
				break;
			}
		}
		// A check made by zOnUpdateUI itself finds the tab already stored.
		if (tab < 0 || tab == zGetTab()) return;
		zSetTab(tab);
		try {
			ZRemoteCloudChannel inf = zRemote();
			if (inf != null) {
				int type = inf.zGetType();
				if (tab == TAB_TODAY) {
					inf.zSetType(ZRemoteCloudChannel.TYPE_TODAY);
				} else if (tab == TAB_YESTERDAY) {
					inf.zSetType(ZRemoteCloudChannel.TYPE_YESTERDAY);
				} else if (type == ZRemoteCloudChannel.TYPE_TODAY || type == ZRemoteCloudChannel.TYPE_YESTERDAY) {
					inf.zSetType(ZRemoteCloudChannel.TYPE_CHANNEL);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The parent shows the end sub when the chosen channel (the books updates) is an end one.
		zGetParent().zOnUpdateUI();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || position >= mItems.length) return;
		ZChannelItem item = mItems[position];
		try {
			ZRemoteCloudChannel inf = zRemote();
			if (inf != null) {
				// What is opened becomes the current channel, shown on the channel tab.
				zSetTab(TAB_CHANNEL);
				inf.zSetChannelClick(item);
				inf.zOpenChannel(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		String key = mSearchKey.getText().toString().trim();
		if (key.length() == 0) return;
		try {
			ZRemoteCloudChannel inf = zRemote();
			if (inf != null) {
				inf.zSearchChannel(key, 50);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the parent on back before it opens the parent channel. Leaves the books updates
	 * for the channel, or another tab for the channel tab.
	 * @return true when back was used here
	 */
	public boolean zOnViewBarBack() {
		ZRemoteCloudChannel inf = zRemote();
		if (inf == null) return false;
		int type = inf.zGetType();
		if (type == ZRemoteCloudChannel.TYPE_TODAY || type == ZRemoteCloudChannel.TYPE_YESTERDAY) {
			inf.zSetType(ZRemoteCloudChannel.TYPE_CHANNEL);
		} else if (zGetTab() == TAB_CHANNEL) {
			return false;
		}
		zSetTab(TAB_CHANNEL);
		zGetParent().zOnUpdateUI();
		return true;
	}

	@Override
	public void zOnClose() {
		mListView = null;
		super.zOnClose();
	}
}
