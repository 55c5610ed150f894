package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

// SKELETON: to be written
public class WheelView extends View {
	private int currentItem = 0;
	public WheelView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {}
	public void setCurrentItem(int index) { currentItem = index; }
	public int getCurrentItem() { return currentItem; }
}
