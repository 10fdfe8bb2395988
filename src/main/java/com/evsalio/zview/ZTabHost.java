package com.evsalio.zview;

import android.view.View;
import android.widget.CompoundButton;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tabs made of the RadioButtons of a RadioGroup: checking a tab's button shows its content view
 * and hides the others. The first tab added is the current one.
 */
public class ZTabHost {

	public interface ZOnTabChangeListener {
		void zOnTabChanged(String tag);
	}

	private static class ZTab {
		final CompoundButton mRadio;
		final View mContent;
		ZTab(CompoundButton radio, View content) {
			mRadio = radio;
			mContent = content;
		}
	}

	private final View mRoot;
	private final Map<String, ZTab> mTabs = new LinkedHashMap<String, ZTab>();
	private String mCurrent = null;
	private ZOnTabChangeListener mListener = null;

	public ZTabHost(View root) {
		mRoot = root;
	}

	public void zAddTab(final String tag, int radioId, int contentId) {
		ZTab tab = new ZTab((CompoundButton) mRoot.findViewById(radioId), mRoot.findViewById(contentId));
		mTabs.put(tag, tab);
		if (mCurrent == null) {
			mCurrent = tag;
			tab.mRadio.setChecked(true);
		} else {
			tab.mRadio.setChecked(false);
		}
		tab.mContent.setVisibility(tag.equals(mCurrent) ? View.VISIBLE : View.GONE);
		tab.mRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked)
					zShow(tag);
			}
		});
	}

	public void zSetZOnTabChangeListener(ZOnTabChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Checks the tab's button, which shows the tab; an unknown tag does nothing.
	 */
	public void zSetCurrentTabByTag(String tag) {
		ZTab tab = mTabs.get(tag);
		if (tab != null) {
			tab.mRadio.setChecked(true);
			zShow(tag);
		}
	}

	public String zGetCurrentTabTag() {
		return mCurrent;
	}

	/**
	 * The listener hears only a real change of tab.
	 */
	private void zShow(String tag) {
		if (tag.equals(mCurrent))
			return;
		mCurrent = tag;
		for (Map.Entry<String, ZTab> e : mTabs.entrySet()) {
			boolean on = e.getKey().equals(tag);
			e.getValue().mContent.setVisibility(on ? View.VISIBLE : View.GONE);
			if (!on)
				e.getValue().mRadio.setChecked(false);
		}
		if (mListener != null)
			mListener.zOnTabChanged(tag);
	}
}
