package insys.Simples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// Starts the app and runs programs in it as the user does: edit, then RUN on the file menu
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<SimplesActivity> ctl;
	SimplesActivity act;

	@Before
	public void start() {
		// Utils.SimplesDir is fixed once per class loader; the app makes only its last level
		new File(Utils.SimplesDir).getParentFile().mkdirs();
		act = (ctl = Robolectric.buildActivity(SimplesActivity.class).setup()).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void write(String file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(Utils.SimplesDir + file);
		out.write(text.getBytes());
		out.close();
	}

	// Loads the source into the editor and compiles and runs it until nothing is left to do
	void run(String name, String src) throws Exception {
		write(name + ".simp", src);
		act.CurrScript = name;
		act.Editor.LoadScript(name);
		act.startEditor(true);
		act.compileAndRunScript();
		loop();
	}

	void loop() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100000 && !looper.isIdle(); i++)
			looper.runOneTask();
	}

	// What the program wrote with "open output" and "write"
	DataInputStream output(String name) throws Exception {
		return new DataInputStream(act.openFileInput(name + ".save"));
	}
}
