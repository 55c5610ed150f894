package kankan.wheel.widget.adapters;

import android.content.Context;

// SKELETON: to be written
public class ArrayWheelAdapter<T> {
	public ArrayWheelAdapter(Context context, T[] items) {}
}
