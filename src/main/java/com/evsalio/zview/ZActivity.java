package com.evsalio.zview;

import android.app.Activity;

/**
 * Base of the app's screens. The screens use only what Activity offers, so nothing is added here.
 */
public class ZActivity extends Activity {

}
