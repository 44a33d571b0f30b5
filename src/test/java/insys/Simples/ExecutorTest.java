/*
 * Runs whole programs through the app and checks the results: each test calls run, drives the main
 * looper and touches or clicks controls the way the user would, then reads back the save file the
 * program wrote. Control always goes from the program's source, through AppTest.run, which
 * compiles and runs it, to loop or idle, which drain the Robolectric main looper so that handlers
 * can fire. Failures are checked through the latest alert dialog's text. Tests that decode PNG
 * files use native graphics so that real bitmaps are made.
 */
package insys.Simples;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// Programs that reach the interpreter's event handlers, controls, save file and sub-apps
public class ExecutorTest extends AppTest {

	/**
	 * Moves the looper's clock ahead by ms and runs every task that falls due in that time, which
	 * is what lets timer handlers fire.
	 */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Dispatches a touch and then recycles it, as the framework does with its input events
	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		act.onTouchEvent(e);
		// Recycling right after dispatch lets the next obtain reuse this event, so the activity
		// must copy whatever it holds on to; touchHeldDuringHandlerIsHandled depends on this.
		e.recycle();
	}

	// The last control of the given class on the program's current window
	<T extends View> T control(Class<T> type) {
		// Searches from the last child back to the first, so the newest matching control wins; if
		// none matches, the assertion fails.
		ViewGroup w = act.Exec.CurrWin;
		for (int i = w.getChildCount() - 1; i >= 0; i--)
			if (type.isInstance(w.getChildAt(i))) return type.cast(w.getChildAt(i));
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void timerHandlerFiresAfterMainCodeEnds() throws Exception {
		run("timer", String.join("\n",
			"var n = 0",
			"onwait 100",
			"	n += 1",
			"	open output",
			"	write n",
			"	close output",
			""));
		// With onwait 100, ticks fall at 100, 200 and 300 ms inside the 350 ms, so n reaches 3.
		idle(350);
		assertEquals(3, output("timer").readInt());
	}

	@Test
	public void touchHeldDuringHandlerIsHandled() throws Exception {
		run("held", String.join("\n",
			"relativesize 0",
			"var n = 0",
			"ontouch",
			"	n = n * 10 + touchaction + 1",
			"	open output",
			"	write n, touchx",
			"	close output",
			""));
		// The up arrives while the down's handler is still to run, so it is held back; the
		// framework's next event reuses the recycled up
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		// The up's coordinates are used for the assertion below, so this event must not be
		// overwritten by the move that reuses it.
		touch(MotionEvent.ACTION_UP, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 77, 88);
		loop();
		idle(50);
		DataInputStream in = output("held");
		// ACTION_DOWN is 0 and ACTION_UP is 1, so the handler gives 0*10+0+1 = 1 and then 1*10+1+1
		// = 12. The value 12 proves both events ran in order and that 77 never replaced the held x
		// of 30.
		assertEquals(12, in.readInt());
		assertEquals(30, in.readInt());
	}

	@Test
	public void comboboxShowsItemsAndItsTextReadsBack() throws Exception {
		run("combo", String.join("\n",
			"var c = combobox(\"one,two,three\", 10, 10, 200, 60)",
			"ontouch",
			"	open output",
			"	write c.get_combo_text",
			"	close output",
			""));
		ComboBox2 cb = control(ComboBox2.class);
		// The comma-separated item string splits into three entries, in the order given.
		assertEquals(3, cb.dropDown.getAdapter().getCount());
		assertEquals("three", cb.dropDown.getAdapter().getItem(2));
		cb.setText("typed");
		// The touch lands outside the combo box and only serves to fire ontouch, which reads back
		// the typed text.
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		loop();
		assertEquals("typed", output("combo").readUTF());
	}

	@Test
	public void imageButtonHandlerRunsWhenClicked() throws Exception {
		run("ibutton", String.join("\n",
			"var n = 0",
			"var bm = bitmap(main, 0, 0, 40, 40)",
			"imagebutton(bm, 10, 10, 40, 40)",
			"	n += 1",
			"	open output",
			"	write n",
			"	close output",
			""));
		View b = act.Exec.CurrWin.getChildAt(act.Exec.CurrWin.getChildCount() - 1);
		b.performClick();
		// Each click is followed by a loop so that its handler runs before the next click; two
		// runs leave n at 2.
		loop();
		b.performClick();
		loop();
		assertEquals(2, output("ibutton").readInt());
	}

	@Test
	public void dropdownKeepsItsItemsAfterItsTextIsRead() throws Exception {
		run("drop", String.join("\n",
			"var d = dropdown(\"red,green,blue\", 10, 10, 200, 60, 1)",
			"var t$ = d.get_sel_text",
			"open output",
			"write t$, d.get_sel_text, d.get_selection",
			"close output",
			""));
		DataInputStream in = output("drop");
		// The last dropdown argument, 1, selects the second item, so both reads give "green".
		assertEquals("green", in.readUTF());
		assertEquals("green", in.readUTF());
		assertEquals(1, in.readInt());
		assertEquals(3, control(Spinner.class).getAdapter().getCount());
	}

	@Test
	public void arraysWrittenThenReadKeepTheirValues() throws Exception {
		run("arrays", String.join("\n",
			"var a[2,3,4]",
			"var s$[2,3]",
			"var i, j, k",
			"for i = 0 to 1",
			"	for j = 0 to 2",
			"		for k = 0 to 3",
			"			a[i,j,k] = i * 100 + j * 10 + k",
			"s$[1,2] = \"x\"",
			"open output",
			"write true, a, s$",
			"close output",
			"var b[2,3,4]",
			"var t$[2,3]",
			"var f? = false",
			"open input",
			"read f?, b, t$",
			"close input",
			"var g? = firstBool()",
			"open output",
			"write b[1,2,3], b[0,2,1], t$[1,2], t$[0,0], f?, g?, a[0,0,0], s$[0,0]",
			"close output",
			"func bool firstBool()",
			"	local g? = false",
			"	open input",
			"	read g?",
			"	close input",
			"	return g?",
			""));
		DataInputStream in = output("arrays");
		// The expected values are b[1,2,3] = 100+20+3 and b[0,2,1] = 0+20+1, read back from the
		// file. The two bools come from f? and from firstBool's own reopening of the input. An
		// element that was never assigned reads back as "".
		assertEquals(123, in.readInt());
		assertEquals(21, in.readInt());
		assertEquals("x", in.readUTF());
		assertEquals("", in.readUTF());
		assertTrue(in.readBoolean());
		assertTrue(in.readBoolean());
	}

	@Test
	public void subAppReturnsAndCallerHasItsOwnHandlersAndLinesAgain() throws Exception {
		run("sub", String.join("\n",
			"args k",
			"if k > 9",
			"	quit",
			"onquit",
			"	quit",
			"onsave",
			"	quit",
			"end",
			""));
		run("caller", String.join("\n",
			"var a[3]",
			"onquit",
			"	open output",
			"	write \"quit\"",
			"	close output",
			"	strict true",
			"	a[0] = a[5]",
			"var r$ = run(\"sub\", 5)",
			"open output",
			"write r$ + \".\"",
			"close output",
			""));
		assertFalse(lastMessage().startsWith("Program failed"));
		// Here k is 5, so the sub-app reaches end rather than quit, and run returns an empty
		// string, which leaves only the ".".
		assertEquals(".", output("caller").readUTF());
		// Back, then Yes to "End this app ?", runs the caller's quit handler
		act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		loop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		loop();
		assertEquals("quit", output("caller").readUTF());
		// a[5] is on the caller's seventh line, so the error names the caller, and not the
		// sub-app, as the source of the failure.
		assertEquals("Program failed! First array index is 5, size is 3 in 'caller' at line 7", lastMessage());
	}

	@Test
	public void interpreterRestsAfterMainCodeAndButtonStillRunsItsHandler() throws Exception {
		run("rest", String.join("\n",
			"var n = 0",
			"button(\"Go\", 10, 10, 100, 40)",
			"	bump()",
			"proc bump()",
			"	n += 1",
			"	open output",
			"	write n",
			"	close output",
			""));
		// An idle looper right after the run shows that nothing stays queued once the main code
		// has ended.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		control(Button.class).performClick();
		loop();
		assertEquals(1, output("rest").readInt());
	}

	@Test
	public void errorNamesTheFailingLine() throws Exception {
		run("line", "strict true\nwrite 5\nwrite 6\n");
		assertEquals("Program failed! writeInt: output not opened in 'line' at line 2", lastMessage());
	}

	@Test
	public void charToIntGivesTheCharsCode() throws Exception {
		run("code", "var c# = 'x'\nvar n = char_to_int(c#)\nopen output\nwrite n\nclose output\n");
		assertEquals('x', output("code").readInt());
	}

	@Test
	public void writeAfterCloseOutputIsReported() throws Exception {
		run("closed", "strict true\nopen output\nwrite 1\nclose output\nwrite 2\n");
		assertEquals("Program failed! writeInt: output not opened in 'closed' at line 5", lastMessage());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapLoadedFromFileHasItsWidth() throws Exception {
		FileOutputStream out = new FileOutputStream(Utils.SimplesDir + "pic.png");
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		run("pic", "relativesize 0\nvar b = load_bitmap(\"pic.png\")\nopen output\nwrite b.bmp_width\nclose output\n");
		assertEquals(30, output("pic").readInt());
	}

	@Test
	public void sliceCopyOutsideTheDestinationCopiesNothing() throws Exception {
		run("slice", String.join("\n",
			"var m[2,3]",
			"var c[2,2,3]",
			"var r[3] = {1,2,3}",
			"var q[2,3]",
			"m[5] = r",
			"c[1,7] = r",
			"c[4] = q",
			"c[1,1] = r",
			"open output",
			"write m[1,2], c[1,1,2]",
			"close output",
			"strict true",
			"c[2] = q",
			""));
		DataInputStream in = output("slice");
		// The first three slice copies have an index past their dimension (5 of 2, 7 of 3, 4 of
		// 2), so they change nothing and m[1,2] stays 0. Only c[1,1] = r copies, which gives
		// c[1,1,2] = 3. Once strict is on, the same kind of copy fails.
		assertEquals(0, in.readInt());
		assertEquals(3, in.readInt());
		assertEquals("Program failed! First array index is 2, size is 2 in 'slice' at line 13", lastMessage());
	}

	@Test
	public void systemCommandWithLongOutputEndsWithItsExitCode() throws Exception {
		// More output than a pipe holds; timeout ends the command if nobody reads it
		run("system", "var r = system(\"timeout 20 seq 200000\")\nopen output\nwrite r\nclose output\n");
		// timeout exits with a non-zero status if it has to stop the command, so 0 shows that seq
		// finished, which needs its output to be drained.
		assertEquals(0, output("system").readInt());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapResizedToItsOwnSizeStaysUsable() throws Exception {
		FileOutputStream out = new FileOutputStream(Utils.SimplesDir + "same.png");
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		run("same", String.join("\n",
			"relativesize 0",
			"strict true",
			"var b = load_bitmap(\"same.png\").resize(30, 20)",
			"open output",
			"write b",
			"close output",
			"open input",
			"read b",
			"close input",
			"open output",
			"write b.bmp_width",
			"close output",
			""));
		// The bitmap goes through a write and a read of the save file before its width is checked.
		assertEquals(30, output("same").readInt());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dialogThatCannotBeMadeLeavesRoomForTwoOthers() throws Exception {
		run("dialogs", String.join("\n",
			"var d = dialog(0, 0, 100000, 100000, 0)",
			"var e = dialog(0, 0, 100, 100, 0)",
			"var f = dialog(10, 10, 100, 100, 0)",
			"move d, 1, 1",
			"move e, 1, 1",
			"move f, 1, 1",
			""));
		// Both popup slots must be filled by the two dialogs that can be made, even after the
		// oversized first dialog.
		assertNotNull(act.Exec.Popup1);
		assertNotNull(act.Exec.Popup2);
	}
}
