// Stand-in for the ad service's banner view (Google Mobile Ads), which is not rebuilt here:
// the layouts inflate it and loadAd shows nothing, so the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
