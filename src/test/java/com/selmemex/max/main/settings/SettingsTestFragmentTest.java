/*
 * Opens the test page of the settings list with a band already linked and checks that pressing the
 * button with an empty field shows a toast. It then types Chinese text and waits until the band's
 * display buffer holds exactly the glyph bytes FontHelper.readFontChina builds for the same text.
 * Leaving the page must leave none of its service bindings behind.
 */
package com.selmemex.max.main.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.EditText;

import com.selmemex.bsport.R;
import com.selmemex.host.Band;
import com.selmemex.max.PhoneTest;
import com.selmemex.max.helper.FontHelper;
import com.selmemex.max.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTestFragmentTest extends PhoneTest {
	@Test
	public void typedChineseReachesTheBandDisplay() throws Exception {
		Band band = new Band("C0:FF:EE:00:00:01", "-01", -50);
		connect(band);
		Activity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("KEY_IS_NEW_START_UP", false)).setup().get();
		idle();
		main.findViewById(R.id.radio_settings).performClick();
		idle();
		main.findViewById(R.id.layout_test).performClick();
		idle();
		main.findViewById(R.id.button_test).performClick();
		// With the field empty the button shows a toast.
		assertEquals("请先输入中文", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.edit_test)).setText("手环");
		main.findViewById(R.id.button_test).performClick();
		waitFor(() -> band.display != null);
		byte[] glyphs = FontHelper.readFontChina(app, "手环");
		// The expected bytes must differ from 64 zero bytes, so an empty rendering on both sides
		// cannot pass the next check.
		assertFalse(Arrays.equals(new byte[64], glyphs));
		assertArrayEquals(glyphs, band.display);

		// leaving the page releases its binding to the service
		main.findViewById(R.id.button_back).performClick();
		idle();
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			assertFalse(connection.getClass().getName().startsWith(SettingsTestFragment.class.getName()));
	}
}
