package com.evsalio.activity.z6;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.caldara.terminal.io.zIO;
import com.evsalio.zview.ZActivity;

/**
 * The app's entry: sets up zIO off the UI thread behind the logo, then opens the main menu and
 * goes away.
 */
public class ZActivityLauncher extends ZActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.ic_log_main);
		setContentView(logo);

		new Thread(new Runnable() {
			@Override
			public void run() {
				zIO.zSystemInit(getApplicationContext());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(ZActivityLauncher.this, ZActivityMainMenu_z6.class));
						finish();
					}
				});
			}
		}).start();
	}
}
