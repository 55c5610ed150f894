import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selmemex.host.Band;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric (the phone's stand-in): opens the launcher screen and draws it into
 * target/start-screen.png. Run: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		com.selmemex.host.AppManagerServer.start(8090); // the account server the profile page talks to
		// the phone starts the band's service when an activity binds it
		Application app = RuntimeEnvironment.getApplication();
		MaxBLEService service = Robolectric.setupService(MaxBLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class), service.onBind(null));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // Robolectric's Bluetooth starts off
		Band band = new Band("C0:FF:EE:00:00:01", "-01", -50); // a band nearby, with this hour's steps
		band.record(Calendar.getInstance(), 2400, 0);
		Activity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start screen: " + file.getAbsolutePath());
		com.selmemex.host.AppManagerServer.stop();
	}
}
