package com.elrovex.jarvis.command;

import android.os.Bundle;

import com.elrovex.jarvis.JarvisService;
import com.elrovex.jarvis.R;

import java.util.Locale;

/**
 * Turns car mode on when what was heard fits the enable pattern, and off otherwise (the disable
 * phrases of tcm_regex), then says so and finishes.
 */
public class ToggleCarMode extends Command {
	private static final int PRIORITY = 0;
	final String speechResult;

	public ToggleCarMode(JarvisService jarvisService, Bundle data) {
		super(jarvisService, data, PRIORITY);
		speechResult = data.getString("speechResult");
	}

	@Override
	protected void onStart() {
		boolean enable = speechResult.toLowerCase(Locale.getDefault())
				.matches("(?i)" + getString(R.string.tcm_regex_enable));
		JarvisService.setCarMode(mService, enable);
		speakAndFinish(getString(enable ? R.string.tcm_enabled : R.string.tcm_disabled));
	}

	@Override
	protected void onResume() {
		onStart();
	}
}
