package com.selmemex.max.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written
public class GoalProgressbar extends View {
	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {}
}
