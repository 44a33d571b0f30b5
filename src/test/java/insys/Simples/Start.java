package insys.Simples;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The Android host's part, not a test: starts the app, prints its first screen and saves it as target/start.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// A device has Documents/ on its external storage; Robolectric's has not
		new File(Utils.SimplesDir).getParentFile().mkdirs();
		SimplesActivity act = Robolectric.buildActivity(SimplesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(SimplesActivityTest.field(act.TitleBar, "str"));
		for (int i = 0; i < act.ListWin.getCount(); i++)
			System.out.println("  " + act.ListWin.getItemAtPosition(i));
		View screen = act.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		png.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/start.png"));
	}
}
