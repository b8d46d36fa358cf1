/*
 * Stand-in for the mobile ads SDK's banner view (an ad service, not rebuilt here): shows a plain
 * "Ad" banner once an ad is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setVisibility(VISIBLE);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
