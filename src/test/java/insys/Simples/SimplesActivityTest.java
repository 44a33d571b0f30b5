package insys.Simples;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import java.io.FileOutputStream;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SimplesActivityTest {

	SimplesActivity act;

	@Before
	public void start() {
		// Utils.SimplesDir is fixed once per class loader; the code makes only its last level
		new File(Utils.SimplesDir).getParentFile().mkdirs();
		act = Robolectric.buildActivity(SimplesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	@Test
	public void startsAtMainMenu() {
		assertEquals("Free version   1.1.7   -   Main menu", field(act.TitleBar, "str"));
	}

	// Picks an options-menu entry by its title, as the menu the activity prepares shows it
	void pickOption(String title) {
		RoboMenu menu = new RoboMenu(act);
		act.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				act.onOptionsItemSelected(item);
				shadowOf(Looper.getMainLooper()).idle();
				return; }
		}
		fail("no menu entry " + title);
	}

	static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void licenceCodeIsRefusedAndTierStays() {
		pickOption("Upgrade licence");
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(box).getView()).setText("PRO-1234-5678");
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Licence code refused: the licence stays Free version", lastMessage());
		assertEquals(Licence.LIC_FREE, Licensor.LicType);
	}

	@Test
	public void upgradeRequestEndsUnpaidAndTierStays() {
		pickOption("Request upgrade");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not paid: the licence stays Free version", lastMessage());
		assertEquals(Licence.LIC_FREE, Licensor.LicType);
	}

	@Test
	public void sourceOver40000BytesIsRefused() throws Exception {
		FileOutputStream out = new FileOutputStream(Utils.SimplesDir + "big.simp");
		out.write(new byte[40001]);
		out.close();
		assertFalse(act.Editor.LoadScript("big"));
		assertEquals("big is too big - upgrade to Standard version", SrcBuffers.ErrMsgArr[0]);
	}
}
