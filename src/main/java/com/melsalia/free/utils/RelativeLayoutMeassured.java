package com.melsalia.free.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells a handler when the soft keyboard opens (20: the height shrinks) or
 * closes (10: it grows again).
 */
public class RelativeLayoutMeassured extends RelativeLayout {
	private Handler handler;

	public RelativeLayoutMeassured(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMeasuredListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (handler != null && oldh != 0 && h != oldh) {
			handler.sendEmptyMessage(h < oldh ? 20 : 10);
		}
	}
}
