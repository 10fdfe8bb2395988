/*
 * A TextView that layouts inflate; zSetTitle only sets its text.
 */
package com.evsalio.zview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title line of a screen.
 */
public class ZViewTitle extends TextView {

	public ZViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void zSetTitle(String title) {
		setText(title);
	}
}
