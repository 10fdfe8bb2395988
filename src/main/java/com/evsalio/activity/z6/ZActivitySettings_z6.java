package com.evsalio.activity.z6;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.caldara.terminal.settings.data.zSettings;
import com.melritix.zRoleInfo;

/**
 * Voice, speed and the reading modes of marked text (VTM). Each change goes to zSettings at once,
 * which stores it and tells the running reader by its broadcast. The extra ZMODE_SET=2 (local
 * books, plain text without marks) leaves out the reading modes.
 */
public class ZActivitySettings_z6 extends ZUIActivity {

	public static final String EXTRA_MODE = "ZMODE_SET";
	public static final int ZMODE_LOCAL = 2;

	private static final int[] VTM_CMDS = { zSettings.ZSET_VTM_SECTION, zSettings.ZSET_VTM_READER,
			zSettings.ZSET_VTM_AUTHOR, zSettings.ZSET_VTM_TRANS };
	private static final int[] VTM_VIEWS = { R.id.zsettings_vtm_section, R.id.zsettings_vtm_reader,
			R.id.zsettings_vtm_author, R.id.zsettings_vtm_trans };

	private zSettings mSettings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zactivity_settings);
		mSettings = new zSettings(this);

		// Voices: one button each, the current one checked.
		final zRoleInfo[] roles = zRoleInfo.zListRoles();
		final RadioGroup group = (RadioGroup) findViewById(R.id.zsettings_roles);
		if (roles == null) {
			findViewById(R.id.zsettings_no_role).setVisibility(View.VISIBLE);
		} else {
			zRoleInfo current = mSettings.zGet().zGetRole();
			for (zRoleInfo role : roles) {
				RadioButton rb = new RadioButton(this);
				rb.setId(View.generateViewId());
				rb.setText(role.zGetName());
				rb.setTag(role);
				group.addView(rb);
				if (current != null && role.zGetIds().equals(current.zGetIds()))
					group.check(rb.getId());
			}
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup g, int checkedId) {
					View rb = g.findViewById(checkedId);
					if (rb != null)
						mSettings.zSet(zSettings.ZSET_ROLE, rb.getTag());
				}
			});
		}

		SeekBar speed = (SeekBar) findViewById(R.id.zsettings_speed);
		speed.setMax(mSettings.zGet().zGetSpeedMax());
		speed.setProgress(mSettings.zGet().zGetSpeed());
		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mSettings.zSet(zSettings.ZSET_ROLE_SPEED, progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		if (getIntent().getIntExtra(EXTRA_MODE, 0) == ZMODE_LOCAL) {
			findViewById(R.id.zsettings_vtm).setVisibility(View.GONE);
			return;
		}
		// Reading modes: the spinner's position is the mode (VTM_READ_ALL, _EMPH, _NONE).
		for (int i = 0; i < VTM_CMDS.length; i++) {
			final int cmd = VTM_CMDS[i];
			Spinner sp = (Spinner) findViewById(VTM_VIEWS[i]);
			ArrayAdapter<CharSequence> modes = ArrayAdapter.createFromResource(this, R.array.zsettings_vtm_modes,
					android.R.layout.simple_spinner_item);
			modes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(modes);
			sp.setSelection(mSettings.zGet().zGetVTMMode(cmd));
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mSettings.zSet(cmd, position);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * The settings are kept by zSettings, not by the service: nothing to fetch.
	 */
	@Override
	public void zOnUpdateUI() {
	}
}
