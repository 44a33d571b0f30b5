/*
 * Drives SimplesActivity in Robolectric much as a user would, through its lists, options menu,
 * keys and touches. It checks screens, messages, the licence tier and the files the editor saves.
 * The activity is held in the inherited act, built by ctl; restart replaces both, so the helpers
 * keep reaching the current instance. The list and menu helpers idle the main looper after
 * clicking, so work the activity posts has run before a test asserts.
 */
package insys.Simples;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SimplesActivityTest extends AppTest {

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses; any lookup or
	 * access failure fails the test as an AssertionError.
	 */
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
		String entries = "";
		for (int i = 0; i < act.ListWin.getCount(); i++)
			entries += act.ListWin.getItemAtPosition(i) + ";";
		// Each entry is followed by ';', so the expected string ends with one.
		assertEquals("Run app;Edit app;New app;Help;List of keywords;Tutorial;Import file;", entries);
	}

	// Picks an options-menu entry by its title, as the menu the activity prepares shows it
	void pickOption(String title) {
		// A new menu is filled on each call, so state-dependent entries such as recent files
		// appear as they stand now. Titles are CharSequences, hence contentEquals.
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
		// Item 2 is the dialog list's third choice; AppStore.purchase answers false for every
		// tier, so the request ends unpaid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not paid: the licence stays Free version", lastMessage());
		assertEquals(Licence.LIC_FREE, Licensor.LicType);
	}

	@Test
	public void sourceOver40000BytesIsRefused() throws Exception {
		// 40001 zero bytes, one more than the 40000 the test's name gives as the limit.
		write("big.simp", new String(new byte[40001]));
		assertFalse(act.Editor.LoadScript("big"));
		assertEquals("big is too big - upgrade to Standard version", SrcBuffers.ErrMsgArr[0]);
	}

	// Leaves the app as a user would (its state saved, as after the notice's Accept) and starts it
	// again in the same process
	void restart() {
		act.AssetsCopied = true;
		// Pausing and stopping before destroying lets the old activity save its state. Both ctl
		// and act then hold the new activity.
		ctl.pause().stop().destroy();
		act = (ctl = Robolectric.buildActivity(SimplesActivity.class).setup()).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Touches the entry of the list on show (main menu or file list) that reads text
	void pickListItem(String text) {
		for (int i = 0; i < act.ListWin.getCount(); i++)
			if (text.equals(act.ListWin.getItemAtPosition(i))) {
				act.ListWin.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return; }
		fail("no list entry " + text);
	}

	void backKey() {
		// Only the key-up is sent; the tests rely on it alone to go back one screen.
		act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	View shown() {
		// The first child of the content frame is the view the activity currently shows.
		return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Edits One, then Two, so that One is the first (oldest) recent file
	void editOneThenTwo() throws Exception {
		write("One.simp", "a = 1\n");
		write("Two.simp", "b = 2\n");
		pickListItem("Edit app");
		pickListItem("One");
		backKey();
		pickListItem("Two");
	}

	@Test
	public void firstRecentFileOpensThatFile() throws Exception {
		editOneThenTwo();
		pickOption("'One'");
		assertEquals(SimplesActivity.EDITING, act.AppState);
		assertEquals("One", act.Editor.CurName());
	}

	// A document provider's picked file: its address ends in an id, its display name is Game.simp
	public static class Picker extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers every query with one row holding only the display name, whatever uri or columns
		 * are asked for.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "Game.simp" });
			return c; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	@Test
	public void importedFileKeepsItsOwnName() {
		// The last segment, msf:123, carries no file name, so the saved name must come from
		// Picker's display name.
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/msf:123");
		// Registering Picker under the uri's authority routes the resolver's name query to it. The
		// registered stream supplies the file's bytes.
		Robolectric.setupContentProvider(Picker.class, picked.getAuthority());
		shadowOf(act.getContentResolver()).registerInputStream(picked,
			new ByteArrayInputStream("a = 1\n".getBytes()));
		pickListItem("Import file");
		// Answers the picker request that the import started with RESULT_OK and the picked uri.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent,
			Activity.RESULT_OK, new Intent().setData(picked));
		// 6 is the length of "a = 1\n", so the whole content was copied under the provider's name.
		assertEquals(6, new File(Utils.SimplesDir, "Game.simp").length());
	}

	@Test
	public void restartShowsTheSavedHelpOrTutorialPage() {
		pickListItem("List of keywords");
		shown().scrollTo(0, 500);
		restart();
		assertEquals("file:///android_asset/Simples.html#ListOfKeywords", ((WebView) shown()).getUrl());
		// The 500-pixel scroll must survive the restart along with the page and its anchor.
		assertEquals(500, shown().getScrollY());
		backKey();
		pickListItem("Tutorial");
		restart();
		assertSame(act.tutView, shown());
	}

	@Test
	public void restartListsEachRecentFileOnce() throws Exception {
		editOneThenTwo();
		restart();
		RoboMenu menu = new RoboMenu(act);
		act.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		// One was edited once, so after the restart its entry must appear exactly once.
		assertEquals(1, Collections.frequency(titles, "'One'"));
	}

	@Test
	public void movingOntoSymbolShowsItsType() throws Exception {
		// total is used on the first line, before its declaration, yet its type comes from that
		// declaration.
		write("One.simp", "total = 1\nvar int total\n");
		pickListItem("Edit app");
		pickListItem("One");
		// A touch in the middle of the title bar asks for the edit menu
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, act.ScreenW / 2, 10, 0));
		pickOption("Move right");
		assertEquals("int", ShadowToast.getTextOfLatestToast());
	}

	// Types one character as the keyboard gives it to the editor
	void type(char ch) {
		// Overriding getUnicodeChar lets any character, non-ASCII included, arrive with the key
		// code of A.
		act.Editor.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A) {
			public int getUnicodeChar() { return ch; } });
	}

	static String saved(String name) throws Exception {
		// The tests call this right after each key, so they expect each edit to be on disk at
		// once.
		return new String(java.nio.file.Files.readAllBytes(new File(Utils.SimplesDir, name + ".simp").toPath()), "UTF-8");
	}

	void edit(String name, String text) throws Exception {
		write(name + ".simp", text);
		pickListItem("Edit app");
		pickListItem(name);
	}

	@Test
	public void typedAccentsAndEuroSignsAreEditedWhole() throws Exception {
		edit("One", "ab\n");
		// The cursor goes after 'a', so é and € are inserted between a and b.
		act.Editor.MoveRight();
		type('\u00e9');
		type('\u20ac');
		assertEquals("a\u00e9\u20acb\n", saved("One"));
		// One MoveLeft steps back over the whole euro sign, three UTF-8 bytes, so x lands between
		// é and €.
		act.Editor.MoveLeft();
		type('x');
		assertEquals("a\u00e9x\u20acb\n", saved("One"));
		// Back before the accent, then forward past it, x and the euro sign
		act.Editor.MoveLeft();
		act.Editor.MoveLeft();
		for (int i = 0; i < 3; i++)
			act.Editor.MoveRight();
		// From after €, DEL removes €, leaving "aéxb". The cursor is then after x, one MoveLeft
		// puts it after é, and the second DEL removes é.
		act.Editor.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		act.Editor.MoveLeft();
		act.Editor.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("axb\n", saved("One"));
		// Each Undo restores one deletion, latest first.
		act.Editor.Undo();
		assertEquals("a\u00e9xb\n", saved("One"));
		act.Editor.Undo();
		assertEquals("a\u00e9x\u20acb\n", saved("One"));
	}

	void draw() {
		// Layout at 800 by 600 and a draw onto a bitmap run the drawing code that sets CursX, MaxW
		// and the title's line and column text.
		act.Editor.layout(0, 0, 800, 600);
		act.Editor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void pastedTypographicQuotesStayWhole() throws Exception {
		edit("One", "//ab");
		for (int i = 0; i < 4; i++)
			act.Editor.MoveRight();
		act.Editor.Clipboard.setPrimaryClip(android.content.ClipData.newPlainText("t", "\u2018x\u2019"));
		// ‘ and ’ take three UTF-8 bytes each, so the line becomes 4 + 3 + 1 + 3 = 11 bytes.
		act.Editor.PasteSelectedText();
		assertEquals("//ab\u2018x\u2019", saved("One"));
		// The comment is drawn as wide as the cursor's x at its end
		draw();
		// Column 12 is one past the line's 11 bytes, so columns count bytes from 1.
		assertEquals("- ln 1 of 1 (top 1), col 12", field(act.TitleBar, "extra"));
		assertEquals(act.Editor.CursX, act.Editor.MaxW);
		// A tap below the last line puts the cursor at its end
		act.Editor.CurPos = 0;
		act.Editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 700, 500, 0));
		act.Editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 700, 500, 0));
		// CurPos is a byte offset; the line's end is 11.
		assertEquals(11, act.Editor.CurPos);
		act.Editor.Undo();
		// A single Undo takes back the whole paste.
		assertEquals("//ab", saved("One"));
	}

	@Test
	public void enterReplacesTheSelection() throws Exception {
		edit("One", "abc\n");
		// CurPos 1 and SelPos 2 select the b.
		act.Editor.CurPos = 1;
		act.Editor.SelPos = 2;
		act.Editor.Selecting = true;
		act.Editor.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		type('x');
		// Enter replaced b with \r\n and x followed it, leaving c in place.
		assertEquals("a\r\nxc\n", saved("One"));
	}

	// Puts the cursor on the symbol at pos and picks its definition on the edit menu
	void gotoDefn(int pos, short line, String caption) {
		act.Editor.CurPos = pos;
		act.Editor.LineNo = line;
		// Runs on the symbol at the new position before the edit menu is asked for.
		act.Editor.showCurSymbolTip();
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, act.ScreenW / 2, 10, 0));
		pickOption(caption);
	}

	@Test
	public void definitionsAreFoundAcrossAnInclude() throws Exception {
		// Lib is longer than the cursor's offset in One; Lib2's proc name sits at the cursor's
		// offset in Two
		write("Lib.simp", "proc p\n\twrite 1\n\twrite 2\n\twrite 3\n");
		write("Lib2.simp", "//34567\nproc abc\n\twrite 1\n");
		write("Two.simp", "include Lib2\nabc\n");
		edit("One", "var int total\ninclude Lib\ntotal = 1\n");
		// In One, "var int total\n" is 14 bytes and "include Lib\n" 12, so 26 is where total
		// starts on line index 2. Its definition is after "var int ", at 8 in One itself.
		gotoDefn(26, (short) 2, "Defn. of 'total' (int)");
		assertEquals("One", act.Editor.CurName());
		assertEquals(8, act.Editor.CurPos);
		backKey();
		pickListItem("Two");
		// In Two, "include Lib2\n" is 13 bytes, so abc sits at 13 on line index 1. In Lib2,
		// "//34567\n" is 8 bytes and "proc " 5 more, so the proc name is also at 13.
		gotoDefn(13, (short) 1, "Defn. of 'abc' (proc)");
		assertEquals("Lib2", act.Editor.CurName());
		assertEquals(13, act.Editor.CurPos);
	}
}
