/*
 * Inflates the bar's layout into itself and passes clicks of its back and settings buttons to
 * whichever listener was set for each; a click whose listener is unset does nothing.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalio.activity.z6.R;

/**
 * The bar on top of a screen: a back button, the count of new messages and a settings button.
 */
public class ZViewBar extends LinearLayout implements View.OnClickListener {

	public interface zBarViewBackButtonClick {
		void zOnClickBarViewBackButton();
	}

	public interface zBarViewSetButtonClick {
		void zOnClickBarViewSetButton();
	}

	private zBarViewBackButtonClick mBack = null;
	private zBarViewSetButtonClick mSet = null;
	private final TextView mMessages;

	public ZViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Attaching with true makes the layout's views children of this bar, so the lookups below
		// find them.
		LayoutInflater.from(context).inflate(R.layout.zview_bar, this, true);
		findViewById(R.id.zview_bar_back).setOnClickListener(this);
		findViewById(R.id.zview_bar_set).setOnClickListener(this);
		mMessages = (TextView) findViewById(R.id.zview_bar_messages);
	}

	public void zSetOnBackAction(zBarViewBackButtonClick back) {
		mBack = back;
	}

	public void zSetOnMenuAction(zBarViewSetButtonClick set) {
		mSet = set;
	}

	/**
	 * With no new message the count is hidden.
	 */
	public void zSetMessageCount(int count) {
		mMessages.setText(getContext().getString(R.string.zview_bar_messages, count));
		// INVISIBLE rather than GONE keeps the count's space, so the bar's other views do not
		// shift when it hides; zero or a negative count hides it.
		mMessages.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.zview_bar_back) {
			if (mBack != null)
				mBack.zOnClickBarViewBackButton();
		} else if (mSet != null) {
			mSet.zOnClickBarViewSetButton();
		}
	}
}
