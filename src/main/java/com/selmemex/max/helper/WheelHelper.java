package com.selmemex.max.helper;

import kankan.wheel.widget.WheelView;

public class WheelHelper {

	/** Selects the entry of array equal to text; an unknown text leaves the wheel as it is. */
	public static void setWheelCurrentItem(String text, String[] array, WheelView wheel) {
		for (int i = 0; i < array.length; i++) {
			// Exact, case-sensitive match, and the first match wins.
			if (array[i].equals(text)) {
				wheel.setCurrentItem(i);
				return;
			}
		}
	}
}
