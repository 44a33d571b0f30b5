package insys.Simples;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// Programs whose compiled code was wrong: each runs through the app's own compile (and run) path
public class CompilerTest extends AppTest {

	static String p(String... lines) {
		return String.join("\n", lines) + "\n";
	}

	// Runs a program after ending the previous one; returns the latest dialog's text, "" if none
	String go(String name, String src) throws Exception {
		if (act.AppState == SimplesActivity.EXECUTING)
			act.endRun();
		ShadowAlertDialog.reset();
		run(name, src);
		return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : lastMessage();
	}

	// A warning holds the program until Ignore is clicked, as the user does
	@Override
	void loop() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing() && lastMessage().startsWith("Warning"))
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		super.loop();
	}

	// The compiled code, from offset 16 to the end held at offset 14
	static String code() {
		byte[] b = Simples.ExecBuf;
		StringBuilder s = new StringBuilder();
		for (int i = 16; i < ((b[14] & 0xff) << 8 | b[15] & 0xff); i++)
			s.append(i > 16 ? " " : "").append(b[i] & 0xff);
		return s.toString();
	}

	@Test
	public void expressionsAndOperators() throws Exception {
		assertEquals("", go("expr", p(
			"var a = 0",
			"var b = 2",
			"open output",
			"write (b)",			// blanks before the brackets of write, read and polygon
			"close output",
			"open input",
			"read (a)",
			"close input",
			"var s$ = \"abc\"",
			"gradient 0, 1, 2, 3",	// small literals are type char
			"polygon (10, 10, 20, 20, 30, 10)",
			"var c = 1 + -(a)",		// the + was dropped
			"var d = -(5)",
			"open output",
			"write (c, d, 7, s$.len())",	// 7 was written as a char
			"close output")));
		DataInputStream in = output("expr");
		assertEquals(-1, in.readInt());
		assertEquals(-5, in.readInt());
		assertEquals(7, in.readInt());
		assertEquals(3, in.readInt());
	}

	@Test
	public void loopsAndBreaks() throws Exception {
		assertEquals("", go("loops", p(
			"var i = 0",
			"while i < 5",
			"	i += 1",
			"	if i = 2",
			"		break",
			"repeat",				// re-patched the WHILE's break
			"	i += 10",
			"until i > 0",
			"if i = 12",
			"	donothing",			// stopped the compile
			"var float f = 0.0",
			"var float t = 0.0",
			"for f = 0.5 to 2",		// an int loop for a float without suffix
			"	t = t + f",
			"open output",
			"write i, t",
			"close output")));
		DataInputStream in = output("loops");
		assertEquals(12, in.readInt());
		assertEquals(2.0, in.readDouble(), 0);
	}

	@Test
	public void localsAndGlobalsArraysAndSlices() throws Exception {
		assertEquals("", go("locals", p(
			"var g[3] = {1,2,3}",
			"var a[3] = {1,2,3}",
			"var k = 7",
			"var float fa[2]",
			"fa[1] = 1",
			"open output",
			"write g[0] + a[1]",
			"close output",
			"p()",
			"proc p",
			"	local l[3]",
			"	l = g",				// read the source from the target's table
			"	local m[2,3]",
			"	m[1] = l",			// wrote a global
			"	g = m[0]",
			"	local a[3] = {7,8,9}",
			"	a[1] = 6",			// stored in the global a
			"	open input",
			"	read m[0,2]",
			"	close input",
			"	if 1 = 1",
			"		local k = 1",
			"	if 2 = 2",
			"		local k = 2",		// already defined, and k stayed visible after its block
			"	open output",
			"	write l[2], m[1,0], g[1], a[1], m[0,2], k, fa[1]",
			"	close output")));
		DataInputStream in = output("locals");
		for (int v : new int[] {3, 1, 0, 6, 3, 7})
			assertEquals(v, in.readInt());
		assertEquals(1.0, in.readDouble(), 0);

		assertEquals("ERROR - A constant array can only be declared or assigned a value once at line 2, position 8",
			go("c", "const arr[3] = {1,2,3}\narr[0] = 5\n"));
		assertEquals("ERROR - Array cannot be assigned to a normal variable at line 2, position 12",
			go("c", "var arr[3] = {1,2,3}\nvar x = arr\n"));
		assertEquals("ERROR - Symbol 's' is already defined as a variable - can't be used as a 1-dimensional array at line 2, position 13",
			go("c", "var s = 1\nvar t = s[2]\n"));
		assertEquals("ERROR - Unknown member command or function 'foo' for type array at line 2, position 16",
			go("c", "var arr[3] = {1,2,3}\nvar t = arr.foo\n"));
	}

	@Test
	public void includeFilesAndErrorPositions() throws Exception {
		write("cinc.simp", "var u = 1\nfunc twice(n)\n\treturn n * 2\n");
		assertEquals("Warning: u is never used in 'cinc' at line 1, position 9", go("incl", p(
			"open output",
			"write p(3)",
			"close output",
			"include cinc",
			"func p(n)",
			"	return twice(n) + 1")));
		assertEquals(7, output("incl").readInt());
		assertEquals("ERROR - An argument name was expected, not '')'' at line 3, position 11",
			go("c", "var k = 1\ninclude cinc\nproc q(a,)\n"));
		assertEquals("ERROR - Unexpected symbol '.' at line 1, position 16", go("c", "var a[3] = {1 .5}\n"));
		assertEquals("ERROR - Assigned expression must be combo (not character) at line 1, position 16",
			go("c", "var combo c = 1\n"));
		// An error inside an include is written to error.txt under the include's name
		write("cinc2.simp", "var u = 1 +\n");
		go("c", "var k = 1\ninclude cinc2\n");
		assertTrue(new String(Files.readAllBytes(Paths.get(Utils.SimplesDir + "error.txt"))).startsWith("cinc2: "));
	}

	@Test
	public void eventHandlers() throws Exception {
		// RETURN inside an IF ends an onquit handler with QUIT (255 177), as its end does
		go("quit", p(
			"var k = 1",
			"onquit",
			"	if k = 1",
			"		return",
			"	k = 2"));
		assertEquals("2 1 33 0 255 9 0 40 13 0 2 1 92 161 0 34 255 177 2 2 33 0 255 177", code());
		assertEquals("", go("button", p(
			"var k = 1",
			"var button b = mk()",	// mk's default result was a window
			"b.disable",
			"var button ib = imagebutton(bitmap(main), 0, 0)",
			"	k += 10",			// an image button's handler was refused here
			"ib.disable",
			"open output",
			"write k",
			"close output",
			"func button mk()",
			"	k = 2")));
		assertEquals(2, output("button").readInt());
		assertEquals("ERROR - Must be at least one indented statement after IMAGEBUTTON at line 2, position 1",
			go("c", "var button ib = imagebutton(bitmap(main), 0, 0)\n"));
		assertEquals("ERROR - BREAK is not inside a WHILE or REPEAT loop at line 5, position 8", go("c", p(
			"var k = 0",
			"while k < 3",
			"	k += 1",
			"	onquit",
			"		break")));
	}
}
