package com.evsalio.foreground.localbrower;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evsalio.activity.z6.R;
import com.evsalio.background.module.localplayer.ZTxtHistory;
import com.evsalio.foreground.ZUIModuleExSub;

import java.io.Serializable;

/**
 * History tab: the local books read, the last read first; picking one plays it again from where it
 * stopped.
 */
public class ZUIModuleExSubLocalHistory extends ZUIModuleExSub implements AdapterView.OnItemClickListener {

	private ListView mListView = null;
	private ZTxtHistory.ZItem[] mItems = null;

	@Override
	protected void zOnStart(View view) {
		mListView = (ListView) view;
		mListView.setOnItemClickListener(this);
		// The history only changes while a book plays, that is in another state, so it is read
		// once here.
		mItems = ZTxtHistory.zGetHistory();
		String[] names = new String[mItems.length];
		for (int i = 0; i < mItems.length; i++) {
			names[i] = mItems[i].mFile.getName();
		}
		mListView.setAdapter(new ArrayAdapter<String>(zGetParent().zGetActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public int zGetViewId() {
		return R.id.zlocal_brower_tab_history;
	}

	@Override
	public void zOnUpdateUI() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mItems != null && position >= 0 && position < mItems.length) {
			ZUIModuleExSubLocalBrower.zOpenTxt(zGetParent(), mItems[position].mFile);
		}
	}

	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}

}
