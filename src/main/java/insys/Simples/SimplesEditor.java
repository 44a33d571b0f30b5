/*
 * Implements a script editor as a custom View that keeps the text as UTF-8 bytes in `Buf` and
 * switches between two editing sessions held in `Sess`. On every frame, `onDraw` scans the whole
 * buffer. It colours tokens through `showToken` and records the buffer offset of each visible line
 * in `LineStart`, along with `TopLine`, the cursor's pixel x, the line count and the total height.
 * Touch, key, find and undo code then index `LineStart` by `line - TopLine` and rely on those
 * fields, so they need a recent draw or a `recalcLineStarts` call. Edits shift bytes in `Buf`,
 * adjust `Bytes`, record undo steps on the current session's stack and save the file immediately
 * through `SaveScript`. Session state is copied into and out of `Sess` on buffer switches, and
 * `SaveEditor`/`RestoreEditor` serialise it in one fixed field order that both must share.
 */
package insys.Simples;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class SimplesEditor extends View implements Keywords,SrcBuffers,Utils
{
	/**
	 * Shared by every drawing routine, which sets its own colour and style before drawing; its
	 * text size is the editor font size set by `setSizes`.
	 */
	Paint Paint;
	int MaxCharW, FontH;						// maximum width of a char in font & height
	SimplesActivity Activity;
	int ViewportY=0, ViewportX=0;				// current vertical & horizontal scrolling pos
	int MaxW, MaxLineNo, TotalH;				// max X size, total Y size of file
	int CommentLev;								// multi-line comment level, carried from line to line
	int[] LineStart;							// local array of line start offset for each line on display
	int FileX, FileY, CursX, TopLine, Col;		// pos of curr line on a long page, screen Y of cursor
	/**
	 * `CurPos` and `SelPos` are byte offsets, and a selection covers `CurPos` up to `SelPos` with
	 * `SelPos` the larger. The `orig*` fields are drag anchors captured at touch-down. The `Hold*`
	 * fields keep a second position that `RestorePos` swaps with the current one.
	 */
	int origCursX, origCursY, origSelX, origSelY, CurPos, SelPos, SelX, SelY, HoldLine, HoldPos, HoldSelPos;
	int ErrLine=-1, CurBufNo=0;					// error pos in script
	short FontSize, LineNo;
	/**
	 * Always points at the current session's buffer. Shifting edits move the byte at index `Bytes`
	 * along with the text, so the byte after the text travels with it, and scans that stop at a 0
	 * byte rely on this.
	 */
	byte[] Buf;									// working buffer
	/**
	 * `Bytes` is the text length. `Indent` is the leading tab count of the code line being drawn.
	 * `TabW` is the tab stop width in pixels, twice the measured width of a tab character.
	 */
	int Bytes, Indent, TabW;
	/**
	 * Undo step types stored in each step's type. `INSERT`, `DELETE` and `BACKSP` accumulate
	 * single characters, `REPLACE` is paired with the `DELETE` recorded just before it, and `BUF`
	 * is undone and redone by switching buffers.
	 */
	static final byte NONE=0, INSERT=1, BACKSP=4, DELETE=2, REPLACE=3, LOAD=16, BUF=17;
	/**
	 * Static, so one toast is shared; `showTip` cancels it before showing the next.
	 */
	private static Toast Tip;
	boolean AlreadyRun;
	/**
	 * Both are -1 outside a block. `onDraw` resets them each frame, and `showToken` sets them to
	 * the indent of a handler or menu line.
	 */
	int EventHandlerIndent, MenuIndent;
	/**
	 * `TouchDown` and `LastTouch` are screen coordinates. `ErrPos` and `ErrEndPos` are byte
	 * offsets within the error line, measured from its start.
	 */
	int TouchDownX, TouchDownY, LastTouchX, LastTouchY, ErrPos, ErrEndPos;
	/**
	 * `origSize` and `origDist` are the text size and finger spacing when the second finger lands.
	 * `FingerRes` is 1% of the smaller screen side and is the pixel threshold for taps, drags and
	 * pinches.
	 */
	int origSize, origDist, FingerRes;
	float Density;
	boolean Selecting, Zooming, Pressing, IsErrBuf, TextChanged;
	boolean DragLeft, DragRight;
	final short HANDLE_SIZE=60;
	final int CYAN=0xFF00FFFF, WHITE=0xFFFFFFFF;
	final int BLUE=0xFF9F9FFF, MAUVE=0xFFE0C0FF;
	/**
	 * Find and replace history, most recent first; `addListStr` removes duplicates and trims it,
	 * and the dialog's adapters show these lists directly.
	 */
	List<String> FindList=new ArrayList<String>(), ReplaceList=new ArrayList<String>();
	/**
	 * Runs the one-second long-press callback; pending callbacks are cleared on every touch down
	 * and up.
	 */
	Handler SelectionHandler=new Handler();
	/**
	 * `UndoInfo` is the open step that is still collecting typed characters and is not yet on the
	 * stack. `UndoIndex` counts the steps currently applied, and entries at or above it are redo
	 * steps, discarded by the next recorded edit.
	 */
	undoInfo UndoInfo;
	Stack<undoInfo> UndoStack;
	/**
	 * `MatchNo` and `Matches` are recounted by `showFindMatches` on each draw: the matches at or
	 * before the cursor, and all matches.
	 */
	short UndoIndex, MatchNo, Matches;
	boolean CompareCase, MatchWord;
	ClipboardManager Clipboard;
	AutoCompleteTextView findBox;
	EditText replaceBox;
	CheckBox caseChkBox, wordChkBox;
	Dialog findDlg;
	/**
	 * Holds the text of the last copy, cut or paste.
	 */
	String FindStr="", ReplaceStr="", ClipboardText;
	SymbolAnalyser Analyser;
	static boolean Logging;

	/**
	 * The activity is stored before `setSizes` runs because `setSizes` also sets the activity's
	 * title bar font size.
	 */
	public SimplesEditor(SimplesActivity activity)
	{
		super(activity);
		// Display density scales the default and the allowed font sizes; for example, density 2
		// gives a 32-pixel default.
		Density = getResources().getDisplayMetrics().density;
		Activity = activity;
		Clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		Analyser = new SymbolAnalyser();

		setBackgroundColor(0xFF000000);
		setFocusableInTouchMode(true);
		Paint = new Paint();
		Paint.setColor(WHITE);
		setSizes((short)(16*Density));							// default

		// For example, a 1080 by 2340 screen gives a threshold of 10 pixels.
		FingerRes = Math.min(Activity.ScreenW, Activity.ScreenH) / 100;

		// Both sessions start at 16 dp. RecentFile outlives the activity, as Sess does, so a new
		// editor empties it before RestoreEditor fills it.
		Sess[0] = new editSession();
		Sess[1] = new editSession();
		RecentFile.clear();
		Sess[0].fontSize = Sess[1].fontSize = (short)(16*Density);
		// The editor starts on session 0. `Bytes` is still 0 here, so the analyser sees empty text
		// until a file is loaded.
		Buf = Sess[0].buf;
		Analyser.setBuf(Buf, Bytes);
		UndoStack = Sess[0].UndoStack;

		// Shows the soft keyboard whenever the view gains focus, such as after a tap calls
		// `requestFocus`.
		setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					return;
				InputMethodManager imm = (InputMethodManager)Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * Passes every key event to the standard dispatch unchanged, which delivers key presses to
	 * `onKeyDown`.
	 */
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		return super.dispatchKeyEvent(e);
	}

	/**
	 * Can return null while the current session has no file.
	 */
	public String CurName()
	{
		return Sess[CurBufNo].name;
	}

	// *****************************************************************************************************
	// Save & restore state, buffer switching
	// *****************************************************************************************************
	public boolean isOtherBufEmpty()
	{
		// A null name and an empty name both count as no file in the other session.
		return Sess[1-CurBufNo].name == null
			|| Sess[1-CurBufNo].name.length()==0;
	}

	// Collates editing state into stream
	void SaveEditor(DataOutputStream b) throws Throwable
	{
		// Closes any open typing step first, because only stacked steps are written, and
		// `UndoIndex` must count the step that was closed.
		pushUndoInfo();

		// Get current stuff
		Sess[CurBufNo].lineNo = LineNo;
		Sess[CurBufNo].pos = CurPos;
		Sess[CurBufNo].selPos = SelPos;
		Sess[CurBufNo].dispX = ViewportX;
		Sess[CurBufNo].dispY = ViewportY;
		Sess[CurBufNo].fontSize = FontSize;
		Sess[CurBufNo].UndoStack = UndoStack;
		Sess[CurBufNo].UndoInfo = UndoInfo;
		Sess[CurBufNo].UndoIndex = UndoIndex;

		// Buffer contents are not written, only file names; `RestoreEditor` reloads the text from
		// the files, and the order of writes here must match its reads.
		b.writeByte(CurBufNo);
		// `writeUTF` cannot write null, so a missing name is written as an empty string, which
		// `RestoreEditor` treats as no file.
		b.writeUTF(Sess[0].name == null ? "" : Sess[0].name);
		b.writeInt(Sess[0].pos);
		b.writeInt(Sess[0].selPos);
		b.writeShort(Sess[0].lineNo);
		b.writeInt(Sess[0].dispX);
		b.writeInt(Sess[0].dispY);
		b.writeShort(Sess[0].fontSize);
		b.writeUTF(Sess[1].name == null ? "" : Sess[1].name);
		b.writeInt(Sess[1].pos);
		b.writeInt(Sess[1].selPos);
		b.writeShort(Sess[1].lineNo);
		b.writeInt(Sess[1].dispX);
		b.writeInt(Sess[1].dispY);
		b.writeShort(Sess[1].fontSize);

		b.writeUTF(this.FindStr);
		b.writeUTF(this.ReplaceStr);

		// For each session the record is stack size, `UndoIndex`, then each step's type, position,
		// line and text.
		for (int f=0; f<2; f++)
		{
			b.writeShort(Sess[f].UndoStack.size());
			b.writeShort(Sess[f].UndoIndex);
			for (int s=0; s<Sess[f].UndoStack.size(); s++)
			{
				b.writeByte(Sess[f].UndoStack.get(s).type);
				b.writeInt(Sess[f].UndoStack.get(s).pos);
				b.writeShort(Sess[f].UndoStack.get(s).lineNo);
				b.writeUTF(Sess[f].UndoStack.get(s).text == null ? "" : Sess[f].UndoStack.get(s).text);
			}
			// UndoInfo not saved
		}

		// Counts are written as one byte and read back unsigned, so each list must stay under 256
		// entries.
		b.writeByte(FindList.size());
		for (int i=0; i<FindList.size(); i++)
			b.writeUTF(FindList.get(i) == null ? "" : FindList.get(i));
		b.writeByte(ReplaceList.size());
		for (int i=0; i<ReplaceList.size(); i++)
			b.writeUTF(ReplaceList.get(i) == null ? "" : ReplaceList.get(i));

		b.writeByte(RecentFile.size());
		for (int i=0; i<RecentFile.size(); i++)
		{
			b.writeUTF(RecentFile.get(i).name);
			b.writeInt(RecentFile.get(i).pos);
			b.writeInt(RecentFile.get(i).selPos);
			b.writeShort(RecentFile.get(i).lineNo);
			b.writeInt(RecentFile.get(i).dispX);
			b.writeInt(RecentFile.get(i).dispY);
			b.writeShort(RecentFile.get(i).fontSize);
		}

		b.writeBoolean(CompareCase);
		b.writeBoolean(MatchWord);
		b.writeBoolean(AlreadyRun);
	}

	// Retrieves editing state from stream
	String RestoreEditor(DataInputStream b)
	{
		// Names are kept in locals and the files are loaded only after the whole stream has been
		// read. If any read fails, the rest of the stream is skipped with the values read so far,
		// but the loading and setup after the catch still run.
		String name0 = null, name1 = null;

		try
		{
			// Caps the stored buffer number at 1 so it can index the two-element session array.
			CurBufNo = Math.min(b.readByte(),1);
			name0 = b.readUTF();							// Restore Buffer 1
			Sess[0].pos = b.readInt();
			Sess[0].selPos = b.readInt();
			Sess[0].lineNo = b.readShort();
			Sess[0].dispX = b.readInt();
			Sess[0].dispY = b.readInt();
			Sess[0].fontSize = b.readShort();
			log("EdRestore: CurBufNo="+CurBufNo+" name="+Sess[0].name+" line="+Sess[0].lineNo+" pos="+Sess[0].pos+" selPos="+Sess[0].selPos+" fontsize="+Sess[0].fontSize+" dispY="+Sess[0].dispY);

			name1 = b.readUTF();							// Restore Buffer 2
			Sess[1].pos = b.readInt();
			Sess[1].selPos = b.readInt();
			Sess[1].lineNo = b.readShort();
			Sess[1].dispX = b.readInt();
			Sess[1].dispY = b.readInt();
			Sess[1].fontSize = b.readShort();
			log("EdRestore: Buf2 name="+Sess[1].name+" line="+Sess[1].lineNo+" dispY="+Sess[1].dispY);

			FindStr = b.readUTF();
			ReplaceStr = b.readUTF();

			for (int f=0; f<2; f++)
			{
				int size = b.readShort();
				Sess[f].UndoIndex = b.readShort();
				// Keeps the index within the stack so `Undo` and `Redo` start in range.
				if (Sess[f].UndoIndex>size)
					Sess[f].UndoIndex = (short)size;
				for (int s=0; s<size; s++)
				{
					byte type = b.readByte();
					int pos = b.readInt();
					short lineNo = b.readShort();
					String text = b.readUTF();
					// Steps are pushed onto the stacks created with the sessions, in the saved
					// bottom-to-top order.
					Sess[f].UndoStack.push(new undoInfo(type, pos, lineNo, text));
				}
			}

			int size = b.readUnsignedByte();
			for (int i=0; i<size; i++)
				FindList.add(b.readUTF());
			size = b.readUnsignedByte();
			for (int i=0; i<size; i++)
				ReplaceList.add(b.readUTF());

			// Ignores recent-file records beyond the list limit, but reads each one that is kept
			// in full so the fields after it line up.
			size = Math.min(b.readUnsignedByte(), MAX_RECENT_FILES);
			for (int i=0; i<size; i++)
			{
				bufInfo F = new bufInfo(
					b.readUTF(),
					b.readInt(),
					b.readInt(),
					b.readShort(),
					b.readInt(),
					b.readInt(),
					b.readShort());
				RecentFile.add(F);
			}

			CompareCase = b.readBoolean();
			MatchWord = b.readBoolean();
			AlreadyRun = b.readBoolean();
		}

		catch (Throwable e)
		{
			log("RestoreEditor: "+e.toString());
		}

		// The restored current session's undo state becomes live; the open step is not serialised,
		// so it comes from the session object.
		UndoStack = Sess[CurBufNo].UndoStack;
		UndoInfo = Sess[CurBufNo].UndoInfo;
		UndoIndex = Sess[CurBufNo].UndoIndex;

		// Each non-empty saved name is loaded into its own session; a failure shows the first
		// stored error message.
		if (name0 != null && name0.length()>0				// reload buffers
			&& !LoadFile(0, name0))
				error("RestoreEd: "+ErrMsgArr[0]);

		if (name1 != null && name1.length()>0
			&& !LoadFile(1, name1))
				error("RestoreEd: "+ErrMsgArr[0]);

		// Taken after loading, because loading fills the session buffers and byte counts.
		Buf = Sess[CurBufNo].buf;
		Bytes = Sess[CurBufNo].bytes;
		Analyser.setBuf(Buf, Bytes);
		setSizes(Sess[CurBufNo].fontSize);
		Analyser.FindAllConstants();
		return Sess[CurBufNo].name;
	}

	/**
	 * Restores the saved scroll offsets after `switchBuffer`, so the viewport returns to where
	 * that session was rather than to the adjustment `makeVisible` made.
	 */
	public String SwitchBuffer()
	{
		switchBuffer();
		ViewportX = Sess[CurBufNo].dispX;
		ViewportY = Sess[CurBufNo].dispY;
		showCurSymbolTip();
		return Sess[CurBufNo].name;
	}

	/**
	 * Copies the live cursor, scroll, font and undo fields into the current session, flips to the
	 * other one and loads its fields back. The stack itself is shared by reference, so it needs no
	 * copy.
	 */
	public void switchBuffer()
	{
		Sess[CurBufNo].bytes = Bytes;
		Sess[CurBufNo].lineNo = LineNo;
		Sess[CurBufNo].pos = CurPos;
		Sess[CurBufNo].selPos = SelPos;
		Sess[CurBufNo].dispX = ViewportX;
		Sess[CurBufNo].dispY = ViewportY;
		Sess[CurBufNo].fontSize = FontSize;
		Sess[CurBufNo].UndoInfo = UndoInfo;
		Sess[CurBufNo].UndoIndex = UndoIndex;

		CurBufNo = 1 - CurBufNo;

		// Error highlighting refers to one buffer, so toggling on each switch keeps it on only
		// while that buffer is showing.
		IsErrBuf = !IsErrBuf;
		Buf = Sess[CurBufNo].buf;
		Bytes = Sess[CurBufNo].bytes;
		Analyser.setBuf(Buf, Bytes);

		UndoStack = Sess[CurBufNo].UndoStack;
		UndoInfo = Sess[CurBufNo].UndoInfo;
		UndoIndex = Sess[CurBufNo].UndoIndex;

		// When both sessions hold the same file, this one reloads it from disk to pick up edits
		// saved from the other. It then takes over the other session's undo history, because
		// `LoadScript` has just cleared this stack.
		if (Sess[CurBufNo].name != null
		 && Sess[1 - CurBufNo].name != null
		 && Sess[CurBufNo].name.compareTo(Sess[1 - CurBufNo].name) == 0)
		{
			LoadScript(Sess[CurBufNo].name);

			Stack<undoInfo> undo = Sess[1 - CurBufNo].UndoStack;
			for (int i=0; i<undo.size(); i++)
				UndoStack.push(undo.get(i));
			UndoInfo = Sess[1 - CurBufNo].UndoInfo;
			UndoIndex = Sess[1 - CurBufNo].UndoIndex;
		}

		// `makeVisible` also sets `LineNo` and scrolls vertically, so the cursor and selection are
		// restored before it.
		setSizes(Sess[CurBufNo].fontSize);
		CurPos = Sess[CurBufNo].pos;
		SelPos = Sess[CurBufNo].selPos;
		makeVisible(Sess[CurBufNo].lineNo);
		Analyser.FindAllConstants();
	}

	/**
	 * Empties the current session under a new name. The zero byte at the start keeps scans that
	 * stop at 0 from reading old text, and `TextChanged` marks the buffer unsaved.
	 */
	void NewScript(String name)
	{
		Sess[CurBufNo].name = name;
		Bytes = Sess[CurBufNo].bytes = 0;
		Buf[0] = 0;
		TextChanged = true;
	}

	boolean LoadScript(String name)
	{
		// On failure the editor state is left as it was and false is returned.
		if (!LoadFile(CurBufNo, name))
		{
			error("LoadScript: "+ErrMsgArr[0]);
			return false;
		}
		Bytes = Sess[CurBufNo].bytes;
		Analyser.setBuf(Buf, Bytes);
		// `Init(true)` resets the cursor and scroll and clears the undo history of the session now
		// showing this file.
		Init(Activity, true);
		Analyser.FindAllConstants();

		// Entries with this name are removed before it is added again at the end with a zero
		// position, so the newest file is last.
		for (int i=0; i<RecentFile.size(); i++)							// remove if there already
			if (RecentFile.get(i) != null && RecentFile.get(i).name.compareTo(name) == 0)
				RecentFile.remove(i);

		RecentFile.add(new bufInfo(name,0,0,(short)0,0,0,(short)0));	// add to end of list
		// Drops the oldest entry, at index 0, once the list is over the limit.
		if (RecentFile.size() > MAX_RECENT_FILES)						// trim list if it's too long
			RecentFile.remove(0);

		return true;
	}

// ****************************************************************************************************
// Assorted listeners
// ****************************************************************************************************
	public boolean onCheckIsTextEditor()
	{
		// Lets the input method framework treat this view as an editor so the soft keyboard can
		// attach to it.
		return true;
	}

	/**
	 * Resets all cursor, selection, scroll and error state. A new file also empties the undo
	 * history; otherwise the position saved in the session is restored and made visible.
	 */
	public void Init(SimplesActivity a, boolean newFile)
	{
		Activity = a;
		MatchNo = Matches = LineNo = 0;
		HoldLine = SelY = SelX = SelPos = CursX = CurPos = TotalH = TopLine
				= ViewportX = ViewportY = 0;
		ErrLine = -1;
		HoldPos = -1;
		Selecting = false;
		Pressing = false;
		Zooming = false;
		TextChanged = false;
		UndoInfo = null;

		if (newFile)
		{
			UndoStack.clear();
			UndoIndex = 0;
		}
		else
		{
			CurPos = Sess[CurBufNo].pos;
			SelPos = Sess[CurBufNo].selPos;
			ViewportX = Sess[CurBufNo].dispX;
			ViewportY = Sess[CurBufNo].dispY;
			makeVisible(Sess[CurBufNo].lineNo);
			
			// The hint is shown once; `AlreadyRun` is saved and restored with the editor state so
			// it persists.
			if (!AlreadyRun)
			{
				msgBox("For the edit menu, touch in the middle of the title bar");
				AlreadyRun = true;
			}
		}
	}

	/**
	 * Returns a plain `BaseInputConnection` with input type `TYPE_NULL`, so the keyboard sends key
	 * events that arrive in `onKeyDown` instead of composing text.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		InputConnection c = new BaseInputConnection(this, false) ;
		outAttrs.actionLabel = null;
		outAttrs.inputType = InputType.TYPE_NULL;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return c;
	}

	/**
	 * Sized for twice as many full lines as fit the height, plus margin, because blank lines are
	 * drawn at half height. For example, height 1000 and `FontH` 40 give (25+2)*2+1 = 55 entries.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		LineStart = new int[(getHeight()/FontH+2)*2+1];			// local array of line start offset for each line on display
		recalcLineStarts();
	}

	// *****************************************************************************************************
	// Main file output routine
	// *****************************************************************************************************
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Walks the entire buffer line by line on each draw. Lines above the viewport only count
		// into `TopLine`; visible lines get their start stored in `LineStart[i]` and are drawn;
		// lines below are stepped over byte by byte to get the line count and total height.
		try
		{
			MaxLineNo = TopLine = CommentLev = FileY = 0;
			// `FileY` is the bottom of the current line in file pixels; a line occupies `FileY -
			// FontH` to `FileY`, so the first bottom is `FontH`.
			FileY = FontH;
			EventHandlerIndent = MenuIndent = -1;
			for (int i=0; i<LineStart.length; i++)
				LineStart[i] = 0;

			int Pos=0, i=0, lineStart=0, lineNo=0, prevLineStart=0;
			while (Pos<Bytes)
			{
				// A line is shown when its bottom is below the viewport top and no more than one
				// line past the viewport bottom.
				boolean show = FileY > ViewportY && FileY < ViewportY+getHeight()+FontH;
				FileX = 0;

				if (FileY <= ViewportY)
					TopLine++;
				else if (show)
					LineStart[i] = lineStart;

				// Draws a divider above each visible `proc` or `func` line unless the line before
				// it is a `--` section heading.
				if (show && (compare(Pos,"proc ") || compare(Pos,"func "))
					&& !compare(prevLineStart,"--"))
				{				// draw procedure divider line
					// The divider sits 1.5 lines above the line bottom when a blank half-height
					// line precedes it, and 7/6 of a line otherwise. For example, with `FontH` 36
					// and a blank line before, it is 54 pixels up.
					int h = FileY - ViewportY - (Buf[prevLineStart]=='\r' || Buf[prevLineStart]=='\n' ? FontH*3/2 : FontH*7/6);
						if (compare(prevLineStart,"//"))				// if preceded by REM, put the divider
							h -= FontH;									// above the REM line
					Paint.setColor(WHITE);
					canvas.drawLine(0, h, Activity.ScreenW, h, Paint);
				}

				// Finds the indent of the first line at or after `Pos` that holds code. Blank and
				// comment-only lines are passed over, so they take the following code line's
				// indent and stay inside a handler's highlight band. `Pos` itself is not moved,
				// and the current line is drawn once code is found.
				int scanPos = Pos;
				while (true)								// find indent of the next line holding code
				{
					for (Indent=0; Buf[scanPos]=='\t'; Indent++,scanPos++)			// for indenting (leading tabs)
						;
					if (Buf[scanPos]=='/' && Buf[scanPos+1]=='/')			// if REM, skip to end of line
						for (; Buf[scanPos]!='\n' && Buf[scanPos]!=0; scanPos++)
							;

					if (Buf[scanPos]=='/' && Buf[scanPos+1]=='*')			// skip over comments
					{
						scanPos += 2;
						while (Buf[scanPos] != 0 && !(Buf[scanPos]=='*' && Buf[scanPos+1]=='/'))
							scanPos++;
						if (Buf[scanPos] != '\n' && Buf[scanPos] != 0)
							scanPos += 2;
					}
					if (Buf[scanPos] == '\r')
						scanPos++;
					// A byte other than a newline means this line has code, or the buffer ends at
					// a 0 byte. Only a newline continues the scan onto the next line.
					if (Buf[scanPos++] != '\n')
					{
						// Inside an event handler block, each line indented deeper than the
						// handler, or still inside a multi-line comment, gets a highlight band.
						// The first shallower line ends the block.
						if (EventHandlerIndent >= 0)						// set highlight color for event handler blocks
						{
							if (Indent > EventHandlerIndent || CommentLev > 0)
							{
								Paint.setColor(0xFF600000);								// bit of a red highlight
								if (show) canvas.drawRect(FileX - ViewportX
												, FileY - ViewportY - FontH, Activity.ScreenW, FileY - ViewportY, Paint);
							}
							else
								EventHandlerIndent = -1;
						}

						if (MenuIndent >= 0 && Indent <= MenuIndent)
							MenuIndent = -1;

						// Tokens up to one line below the view are passed to `showToken`, with a
						// null canvas above the viewport so that comment depth and block state
						// still follow the text.
						while (Pos<Bytes && Buf[Pos]!='\n')
						{
							if (FileY < ViewportY+getHeight()+FontH)		// save work by avoiding the invisible!
								Pos = showToken(FileY > ViewportY ? canvas : null, Pos, i);
							else
								Pos++;
						}

						// On the cursor line, `CursX` is recomputed from the bytes before the
						// cursor. A cursor past the line end is pulled back: with the line
						// starting at 10 and holding `"abc\r\n"`, `CurPos` 16 has offset 6, which
						// exceeds the length 3, so `CurPos` becomes 13.
						if (lineNo == LineNo)
						{
							int offset = CurPos - lineStart;		// Keep cursor on line
							int p= Pos;
							if (p>0 && Buf[p-1]=='\r')
								p--;
							int len = p - lineStart;

							String text = new String(Buf, lineStart, len);
							if (offset<0 || offset>len)
								log("ERROR: onDraw CurPos="+CurPos+" offset="+offset
									+" len="+text.length()+" lineNo="+lineNo);
							if (offset > len)
							{
								CurPos -= offset - len;
								offset = len;
							}
							CursX = getTextW(text, offset);
						}
						// `i` counts visible lines and is the index into `LineStart` that
						// `showToken` and `showStr` receive.
						if (show) i++;
						if (show && FileX > MaxW)							// find longest line
							MaxW = FileX;

						if (Buf[Pos]=='\n')
						{
							// Advances by the line's height, which is half of `FontH` for an empty
							// line.
							FileY += getLineHgt(Pos);
							lineNo++;
							Pos++;
						}
						prevLineStart = lineStart;
						lineStart = Pos;
						break;
					}
				}
			}
			// One entry past the last visible line holds the end offset, so `LineStart[idx+1]` is
			// valid for each visible `idx`.
			LineStart[i] = lineStart;
			MaxLineNo = lineNo;
			TotalH = FileY;
			// `Col` is the 1-based byte column, updated only while the cursor line is on screen.
			int idx = LineNo - TopLine;
			if (idx>=0 && idx<i)
				Col = CurPos - LineStart[idx] + 1;

			String title = "- ln "+(LineNo+1)+" of "+(MaxLineNo+1)+" (top "+(TopLine+1)
				+"), col "+Col;
			Activity.TitleBar.set(Sess[CurBufNo].name, Sess[1-CurBufNo].name,
				title, true);

			// Match boxes are drawn only for a non-empty find string, but the dialog count is
			// refreshed on every draw.
			if (FindStr.length() > 0)
				showFindMatches(canvas);
			showMatchesInFindDialog();
		
			if (Selecting)
				showSelection(canvas);

			else		// draw cursor as a triangle
			{
				// Without a selection, the cursor is a thin bar the height of its line, with a
				// triangle below it that touches can grab. On an empty line the bar is half height
				// to match.
				int x = CursX - ViewportX;
				int y = getCurPosH() - ViewportY;
				int h = (Buf[CurPos]=='\r' || Buf[CurPos]=='\n') ? getLineHgt(CurPos) : FontH;

				Paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
				Paint.setColor(0xC0FF8000);
				canvas.drawRect(x-1, y, x+1, y+h, Paint);

				Path p = new Path();
				p.moveTo(x, y+h);
				p.lineTo(x-FontH/2, y+h+FontH);
				p.lineTo(x+FontH/2, y+h+FontH);
				p.close();
				canvas.drawPath(p, Paint);
			}				
		}
		catch (Throwable e)
		{
			log("onDraw: "+e.toString());
		}
	}
	
	/**
	 * Compares byte by byte at `Pos`. A character of `s` above 0x7F never equals a signed negative
	 * byte, so only ASCII patterns can match.
	 */
	boolean compare(int Pos, String s)						// Compares s with string held in Buf[Pos]
	{
		for (int i=0; i<s.length(); i++)
			if (s.charAt(i) != Buf[Pos+i])
				return false;
		return true;
	}
	
	/**
	 * Draws one token at `FileX` in a colour chosen by its kind and returns the offset after it.
	 * The kinds are, in order: a continuing comment, a section line, a block comment, a line
	 * comment, a tab run, a string, a punctuation run, a number, and a word. With a null canvas
	 * nothing is drawn, but comment depth and block indents are still updated.
	 */
	int showToken(Canvas canvas, int Pos, int i)
	{
		int endPos;
		// Only a tab run starting at the line's first byte counts as leading indentation; these
		// tabs are drawn as guide lines rather than grey boxes.
		boolean startOfLine = (Pos==LineStart[i]);

		// for REMLEVs ...
		if (CommentLev>0)									// (CommentLev carried over from previous line)
		{
			for (endPos=Pos; endPos<Bytes && Buf[endPos]!='\n'; )
			{
				if (Buf[endPos]=='/' && Buf[endPos+1]=='*')
				{
					endPos += 2;
					CommentLev++;
				}
				else if (Buf[endPos]=='*' && Buf[endPos+1]=='/')
				{
					endPos += 2;
					if (--CommentLev <= 0)
						break;
				}			
				else
					endPos++;
			}
			if (canvas != null)
				showCommentStr(canvas, i, Pos, endPos, 0xFF00FF00);
			return endPos;
		}

		// Only at the start of a line does `--` mark a section heading, which takes the rest of
		// the line.
		if (FileX==0 && isSection(Pos))
		{
			for (endPos=Pos; endPos<Bytes && Buf[endPos]!='\n'; endPos++)
				;
			if (canvas != null)		// section heading in different colour from REMs
				showCommentStr(canvas, i, Pos, endPos, 0xFFFF7F00);
			return endPos;
		}

		if (Buf[Pos]=='/' && Buf[Pos+1]=='*')	// Start checking for tokens
		{
			// If the comment does not close on this line, `CommentLev` stays above zero and the
			// next line enters the first branch.
			CommentLev++;
			endPos = Pos + 2;
			for (; endPos<Bytes && Buf[endPos]!='\n'; )
			{
				if (Buf[endPos]=='*' && Buf[endPos+1]=='/')
				{
					endPos += 2;
					CommentLev--;
					break;
				}			
				if (Buf[endPos]=='/' && Buf[endPos+1]=='*')
				{
					endPos += 2;
					CommentLev++;
				}
				else
					endPos++;
			}
			if (canvas != null)
				showCommentStr(canvas, i, Pos, endPos, 0xFF00FF00);
			return endPos;
		}				
		else if (Buf[Pos]=='/' && Buf[Pos+1]=='/')
		{

			// A line comment runs to the newline, and its end offset is returned by the final
			// return below.
			for (endPos=Pos+2; endPos<Bytes && Buf[endPos]!='\n'; endPos++)
				;
			if (canvas != null)
				showCommentStr(canvas, i, Pos, endPos, 0xFF00FF00);
		}
		else if (Buf[Pos]=='\t')
		{
			while (Buf[Pos] == '\t')
			{
				int cx = FileX - ViewportX;
				int cy = FileY - ViewportY;

				Pos++;
				// Moves to the next tab stop; with `TabW` 40, `FileX` 50 becomes 80 and `FileX` 80
				// becomes 120.
				FileX = FileX / TabW * TabW + TabW;

				if (canvas != null)
				{
					if (startOfLine)
					{
						// A leading-tab guide turns red when the error range on the error line
						// covers that tab.
						int start = LineStart[i] + ErrPos,		// error highlighting
							end = LineStart[i] + ErrEndPos;
						Paint.setColor(IsErrBuf && TopLine+i == ErrLine
										&& Pos-1<=end && Pos>start ? 0xFFFF0000 : 0xFFC0C0C0);
						canvas.drawLine(cx, cy-FontH, cx, cy, Paint);
					}
					else
					{
						Paint.setColor(0x7F808080);
						canvas.drawRect(cx, cy-FontH, FileX-ViewportX, cy, Paint);
					}
				}
			}
			return Pos;
		}
		else if (Buf[Pos]=='"')
		{
			// A string runs to its closing quote, or to the newline when it has none.
			for (endPos=Pos+1; endPos<Bytes; endPos++)
				if (Buf[endPos]=='\n' || Buf[endPos]=='"')
					break;
			if (Buf[endPos]=='"')
				endPos++;																// skip '"'
			if (canvas != null)
				showStr(canvas, i, Pos, endPos, BLUE);
			return endPos;
		}

		else if (!IsAlpha(Buf[Pos]) && Buf[Pos]!='_' && Buf[Pos]!='.'					// Next token
				&& !(Buf[Pos]>='0' && Buf[Pos]<='9')
				&& !(Buf[Pos]=='-' && Buf[Pos+1]>='0' && Buf[Pos+1]<='9'))
		{
			if (Buf[Pos] == ',')
			{
				endPos = Pos + 1;
				if (canvas != null)
					showStr(canvas, i, Pos, endPos, WHITE);
				return endPos;
			}
			else if (Pos < Bytes && Buf[Pos]!='\n')
			{
				for (endPos=Pos+1; endPos<Bytes
					&& !IsIdfrCh(Buf[endPos])
					&& Buf[endPos]!='/'
					&& Buf[endPos]!='"'
					&& Buf[endPos]!='\t'
					&& Buf[endPos]!='\n'; endPos++)
					;
				if (canvas != null)
					showStr(canvas, i, Pos, endPos, WHITE);
				return endPos;
			}
			else
				endPos = Pos;
		}
		else	// Found alpha or number
		{
			// A number is an optional minus and digits, with a fraction only when the dot is not
			// followed by another dot. So `3.25` is one token, while `1..9` stops after `1`.
			if ((Buf[Pos]>='0' && Buf[Pos]<='9') || Buf[Pos]=='-')		// number?
			{
				for (endPos = Buf[Pos]=='-' ? Pos+1 : Pos; Buf[endPos]>='0' && Buf[endPos]<='9'; endPos++)
					;
				if (Buf[endPos]=='.' && Buf[endPos+1]!='.')
					for (endPos++; Buf[endPos]>='0' && Buf[endPos]<='9'; endPos++)
						;
				if (canvas != null)
					showStr(canvas, i, Pos, endPos, CYAN);
				return endPos;
			}

			// Word found - find end of word ...
			for (endPos=Pos+1; IsIdfrCh(Buf[endPos]); endPos++)
				;
			if (IsSuffix(Buf[endPos]))										// e.g. getY$
				endPos++;
			int wordLen = endPos - Pos;
			
			// Check for keywords & constants ...
			String word = new String(Buf, Pos, wordLen);
			// Handler names, `button`, `dialog`, `editbox`, and `case` lines directly inside a
			// `menu` block start a highlighted block. `EventHandlerIndent` records their indent so
			// the following deeper lines get the band.
			boolean eventHandler = (word.compareTo("onmove") == 0
				|| word.compareTo("onquit") == 0
				|| word.compareTo("onrotate") == 0
				|| word.compareTo("onsave") == 0
				|| word.compareTo("ontouch") == 0);
			
			if (word.compareTo("menu") == 0)
				MenuIndent = Indent;
			if (word.compareTo("button") == 0 || word.compareTo("dialog") == 0
				|| word.compareTo("editbox") == 0 || eventHandler
				|| MenuIndent>=0 && Indent == MenuIndent+1 && word.compareTo("case") == 0)
			{
				// Expand the line for a menu function call to cover the function text
				int x = FileX + (int)Paint.measureText(word);

				EventHandlerIndent = Indent;			// set leading indent for event handlers ...
				if (eventHandler || Buf[endPos]=='(' || word.compareTo("case") == 0)
				{
					int depth = 1, j = endPos;		// String contains '(' - find matching ')' e.g. "button(Run, -30, bottomleft)"
					if (word.compareTo("case") == 0)
					{
						while (Buf[j]!=':' && Buf[j]!='\n' && Buf[j]!=0)
							j++;
						if (Buf[j]==':')
							j++;
					}
					else if (Buf[endPos]=='(')
					{
						j = endPos + 1;
						while (depth > 0 && Buf[j]!='\n' && Buf[j] != 0)
						{
							if (Buf[j]=='(')
								depth++;
							else if (Buf[j]==')')
								depth--;
							j++;
						}
					}
					while (Buf[j]==' ' || Buf[j]=='\t')
						j++;
					// If only a comment or the line end follows the header, no band is drawn on
					// this line.
					if (Buf[j]=='/' || Buf[j]=='\r' || Buf[j]=='\n' || Buf[j]==0)
						;
					else
					{
						String str = new String(Buf, endPos, j-endPos);
						for (int n=0; n<str.length(); n++)
							x = getXpos(x,str,n);

						Paint.setColor(0xFF600000);
						if (canvas != null)
							canvas.drawRect(x - ViewportX, FileY - ViewportY
								- FontH, Activity.ScreenW, FileY - ViewportY, Paint);
					}
				}
			}
			// With a null canvas only the state above is updated; colouring is skipped.
			if (canvas == null)
				return endPos;

			// A word starting with a dot is white when it is a lone dot or an object keyword, and
			// otherwise falls through to the default colour below.
			if (Buf[Pos] == '.')												// special for oop
			{
				String s2 = new String(Buf, Pos+1, wordLen - 1);
				if (s2.length()==0 || IsObjKeyword(s2))
				{
					showStr(canvas, i, Pos, endPos, WHITE);
					return endPos;
				}
			}
			else
			{
				if (IsKeyword(word))
				{
					showStr(canvas, i, Pos, endPos, WHITE);
					return endPos;
				}
				// A constant is coloured only at or after its recorded definition position, so
				// uses written before the definition draw as ordinary names.
				int n = Analyser.FindConstant(word);
				if (n >= 0 && endPos >= Analyser.ConstPos[n])
				{
					showStr(canvas, i, Pos, endPos,
						Analyser.IsEnum(n) ? CYAN : MAUVE);
					return endPos;
				}
			}

			// Found other string e.g. function call
			showStr(canvas, i, Pos, endPos, 0xFFFFFF00);
			return endPos;

		}
		return endPos;
	}

	// Special case for lines beginning with --
	boolean isSection(int Pos)
	{
		// Checked only when `FileX` is 0, at the start of a line.
		return Buf[Pos]=='-' && Buf[Pos+1]=='-';
	}

	/**
	 * Draws comment text one character at a time so that tabs inside it land on the same tab stops
	 * as in code.
	 */
	void showCommentStr(Canvas canvas, int i, int Pos, int endPos, int color)
	{
		while (Pos < endPos)
		{
			// A negative byte starts a two- or three-byte UTF-8 character. Its bytes are drawn
			// together so FileX advances once.
			while (Pos < endPos && Buf[Pos] != '\t')
				if (Buf[Pos] < 0)							// UTF-8 sometimes
					showStr(canvas, i, Pos, Pos+=(Buf[Pos] & 0xF0) == 0xE0 ? 3 : 2, color);	// gets this far
				else
					showStr(canvas, i, Pos++, Pos, color);
			while (Pos < endPos && Buf[Pos] == '\t')
				{ Pos++;
					FileX = FileX / TabW * TabW + TabW; }
		}
	}

	/**
	 * Draws the text with its baseline a quarter line above the line bottom, then advances `FileX`
	 * by the sum of per-character widths. This is the same measurement `getXpos` uses, so cursor
	 * positions match the drawn text.
	 */
	void showStr(Canvas canvas, int i, int Pos, int endPos, int color)
	{
		String str = new String(Buf, Pos, endPos - Pos);

		// The token turns red when it is on the error line of the error buffer and overlaps the
		// error's byte range.
		int start = LineStart[i] + ErrPos,		// error highlighting
			end = LineStart[i] + ErrEndPos;
		Paint.setColor(IsErrBuf && TopLine+i == ErrLine
						&& Pos<=end && endPos>start ? 0xFFFF0000 : color);
		canvas.drawText(str, FileX - ViewportX, FileY - ViewportY - FontH / 4, Paint);
		for (int n=0; n<str.length(); n++)
			FileX += (int)Paint.measureText(str, n, n + 1);
	}
	
	/**
	 * Draws a handle at the start, a box over each line segment from `CurPos` to `SelPos`, and a
	 * handle at the end. It stores the end in `SelX`/`SelY`, in file coordinates, for hit-testing
	 * the end handle on the next touch.
	 */
	void showSelection(Canvas canvas)
	{
		int curPos = CurPos;
		int x = CursX - ViewportX;
		int y = getCurPosH() - ViewportY;
		int endX = x;

		{
			// The handle colour changes while a handle is being dragged.
			Paint.setColor(DragLeft || DragRight ? 0x804040FF : 0x80FF8000);					// draw triangular cursor
			Paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
			Path P = new Path();
			P.moveTo(x, y);
			P.lineTo(x + HANDLE_SIZE, y - HANDLE_SIZE);
			P.lineTo(x, y - HANDLE_SIZE);
			P.close();
			canvas.drawPath(P, Paint);
		}
		
		while (curPos < SelPos)
		{
			int h = FontH;
			int startCurPos = curPos;
			while (curPos < SelPos && Buf[curPos] != '\n')
				curPos++;
			String str = new String(Buf, startCurPos, curPos - startCurPos);
			endX = getTextW(str, curPos - startCurPos) + x;					// draw a box around the text
			canvas.drawRect(x, y, endX, y + h, Paint);

			y += getLineHgt(curPos);
			// Segments after the first line start at the file's left edge.
			if (curPos < SelPos)
			{
				x = -ViewportX;
				curPos++;
			}
		}
		SelX = endX + ViewportX;
		SelY = y + ViewportY;

		{
			Path p = new Path();
			p.moveTo(endX, y);
			p.lineTo(endX-HANDLE_SIZE, y+HANDLE_SIZE);
			p.lineTo(endX, y+HANDLE_SIZE);
			p.close();
			canvas.drawPath(p, Paint);
		}		
	}

	/**
	 * Scans the whole buffer for matches. It counts all matches and those at or before the cursor
	 * for the dialog, and draws a box over each match except the one at the cursor, which the
	 * selection box already covers.
	 */
	void showFindMatches(Canvas canvas)
	{
		Paint.setColor(0x80FFC0C0);
		Paint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
		MatchNo = Matches = 0;
		int lineY = 0;

		for (int i=0, lineStart=0; i<Bytes; i++)
		{
			if (matchText(i))
			{
				int endPos = i+FindStr.length();
				// The match's x is the width of the bytes from its line start to the match.
				int x = getTextW(lineStart, i) - ViewportX;
				int y = lineY - ViewportY;
				Matches++;
				if (i<=CurPos) MatchNo++;

				if (i == CurPos)		// current selection?
					continue;			//   avoid trouble with 2 boxes!

				int startCurPos = i;
				while (i < endPos)
				{
					while (i < endPos && Buf[i] != '\n')
						i++;
					String str = new String(Buf, startCurPos, i - startCurPos);
					canvas.drawRect(x, y, getTextW(str, i - startCurPos) + x, y + FontH, Paint);
					y += getLineHgt(i);
					if (i < endPos)
					{
						x = -ViewportX;
						i++;
						startCurPos = i;
					}
				}
			}
			if (Buf[i] == '\n')						// get next line ypos
			{
				lineY += getLineHgt(i);
				lineStart = i + 1;
			}
		}
	}

	/**
	 * Returns the top of line `requiredLineNo` in file pixels, as the sum of the heights of the
	 * lines before it. With `FontH` 40 and lines `"a"`, `""`, `"b"`, `getFileY(2)` is 40+20 = 60.
	 */
	int getFileY(int requiredLineNo)
	{
		int FileY = 0;
		for (int i=0, lineNo=0; i<Bytes && lineNo<requiredLineNo; i++)
		{
			if (Buf[i]=='\n')
			{
				FileY += getLineHgt(i);
				lineNo++;
			}
		}
		return FileY;
	}

	/**
	 * Gives the top of the cursor's line in the same way, counting newlines before `CurPos`.
	 */
	int getCurPosH()						// drawing triangular cursor
	{
		int h = 0;
		for (int i=0; i<CurPos; i++)
			if (Buf[i] == '\n')
				h += getLineHgt(i);
		return h;
	}				

// ****************************************************************************************************
// Screen touch handling
// ****************************************************************************************************
	public boolean onTouchEvent(MotionEvent event)
	{
		// A down event records the touch and either grabs a selection handle, grabs the cursor
		// triangle to start a selection, or starts a one-second long-press timer. Two fingers
		// pinch-zoom, a move drags or scrolls, and an up event that is still a short tap places
		// the cursor.
		try
		{
			int action = event.getAction();
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			{
				// ACTION_DOWN (detects touch and positions cursor)
				int currY = getFileY(LineNo);

				int x = ViewportX + (int) event.getX();
				int y = ViewportY + (int) event.getY();	// touch positions
				LastTouchX = TouchDownX = (int)event.getX();
				LastTouchY = TouchDownY = (int)event.getY();
				Pressing = true;
				HoldLine = LineNo;
				HoldPos = CurPos;
				HoldSelPos = SelPos;
				SelectionHandler.removeCallbacksAndMessages(null);

				if (Selecting)													// see if finger pressed on Selecting triangle
				{
					// On the first line the handle hit areas are extended by half a line,
					// presumably because there is no room above the text.
					int xy0 = LineNo == 0 ? FontH / 2 : 0;
					origCursX = CursX;
					origCursY = currY; // Handles start from current cursor pos
					origSelX = SelX;
					origSelY = SelY;
					DragLeft = (y >= origCursY - HANDLE_SIZE && y <= origCursY + FontH / 2 + xy0)
							&& (x >= origCursX - FingerRes && x <= origCursX + HANDLE_SIZE);
					DragRight = y >= origSelY - FontH / 2 - xy0 && y <= origSelY + HANDLE_SIZE
							&& (x >= origSelX - HANDLE_SIZE && x <= origSelX + FingerRes);
					if (DragLeft || DragRight)
					{
						Pressing = false;
						invalidate();
						return true;
					}
				}
				else if (y >= currY + FontH && y <= currY + 2 * FontH)	// see if finger pressed on cursor triangle
				{
					DragLeft = x >= CursX - 2 * FontH && x <= CursX;
					DragRight = x > CursX && x <= CursX + 2 * FontH;
					if (DragLeft || DragRight)
					{
						Pressing = false;
						Selecting = true;
						SelPos = CurPos;
						origCursX = origSelX = CursX;
						origCursY = currY;
						origSelY = currY + FontH;
						invalidate();
						return true;
					}
				}

				// Pressing - Calls selectToken() if screen pressed for 1s
				if (!SelectionHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (Pressing)
							selectToken();
					}
				}, 1000))
				{
					log("Couldn't detect finger held");
				}
			}

			// 2ND FINGER TOUCHED - see if this spells zoom!
			else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
			{
				Pressing = false;
				origDist = getFingerSpacing(event);
				origSize = (int)Paint.getTextSize();
				// Zooming starts only when the two fingers are more than `FingerRes` apart, and
				// pressing stops so the long press cannot fire.
				if (origDist > FingerRes)
					Zooming = true;
			}

			// FINGERS MOVING - zooming (spread 2 fingers)
			else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && Zooming)
			{
				int dist = getFingerSpacing(event);
				if (dist <= FingerRes)
					return true;

				// Font size scales with the finger spacing ratio, and the scroll offsets scale
				// with the new line height so the same text stays near the top left. For example,
				// size 48 with spacing going from 200 to 300 asks for 72, which `setSizes` then
				// caps at 24 dp.
				float factor = (float)dist / origDist;
				int oldH = FontH;
				setSizes((short)(origSize * factor));

				ViewportX = ViewportX * FontH / oldH;
				ViewportY = ViewportY * FontH / oldH;
				invalidate();
			}

			// FINGERS MOVING - changing the shape of the triangular cursor
			else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
			{
				adjustSelectionOrScroll(event);
			}
			// UP (after touched screen)
			else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			{
				super.onTouchEvent(event);
				SelectionHandler.removeCallbacksAndMessages(null);

				if (Zooming)
				{
					Zooming = false;
					return true;
				}

				// After a drag, or once the press was cancelled, the view is only redrawn; a plain
				// tap clears the selection.
				if (DragLeft || DragRight || !Pressing)
					invalidate();
				else
					Selecting = false;

				DragLeft = DragRight = false;
				if (Selecting)
					return true;
				// Movement of twice `FingerRes` or more counts as a scroll, not a tap.
				if (Math.abs(TouchDownX - event.getX()) >= FingerRes * 2
					 || Math.abs(TouchDownY - event.getY()) >= FingerRes * 2)
					return true;
				if (!Pressing)
					return true;
				Pressing = false;

				{
					pushUndoInfo();
					SelPos = 0;
					// The tapped line is clamped to the last line of the text.
					LineNo = (short)Math.min(getLineNo(ViewportY + TouchDownY), MaxLineNo);

					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

					int idx = LineNo - TopLine;
					// A tap below the last line places the cursor at the end of the last line,
					// using a very large x.
					if (idx > MaxLineNo - TopLine)				// if empty line was touched
					{
						idx = MaxLineNo - TopLine;
						TouchDownX = 999999;
					}
					// `getOffset` also sets `CursX` to the x of the chosen character boundary.
					CurPos = LineStart[idx] + getOffset(idx, ViewportX + TouchDownX, false);
	
					showCurSymbolTip();

					requestFocus();											// SHOW THE KEYBOARD
					int currentY = getCurPosH();

					// Scrolls so the cursor line is not above the viewport and its bottom stays
					// within the top four sevenths of the view.
					if (ViewportY >= currentY)				// Ensure text's dragged onto the screen or the cursor is visible
						ViewportY = Math.max(currentY - FontH, 0);
					ViewportY = Math.max(ViewportY, currentY + FontH - getHeight() / 7 * 4);

					if (ViewportX >= CursX)
						ViewportX = Math.max(CursX - FontH, 0);
					if (ViewportX + getWidth() - FontH < CursX)
						ViewportX = Math.max(CursX - getWidth() + FontH, 0);
					invalidate();
				}
			}
		}
		catch (Throwable e)
		{
			// Errors here are shown in a message box, and the event is still reported as handled.
			error("Editor touch event: " + e.toString());
		}
		return true;
	}

	private int getFingerSpacing(MotionEvent event)
	{
		// Returns the distance between the first two pointers, or 0 with fewer than two.
		if (event.getPointerCount() < 2)
			return 0;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return(int)Math.sqrt(x * x + y * y);
	}

	void adjustSelectionOrScroll(MotionEvent event)
	{
		// Offsets are measured from the touch-down point. When a handle drag scrolls the view,
		// that point is moved by the scroll amount so later offsets stay relative to the text.
		int dX = (int)event.getX() - TouchDownX;
		int dY = (int)event.getY() - TouchDownY;
		if (DragLeft)
		{																	// moving selection top left handle
			int CurX = origCursX + dX;
			int newLineNo = getLineNo(origCursY + dY);
			int newCurPosH = getFileY(newLineNo);
			int idx = newLineNo - TopLine;
			// Only lines with a `LineStart` entry, meaning lines on screen, can take a handle.
			if (idx<0 || idx>=LineStart.length-1)
				return;
			int offset = getOffset(idx, CurX, false);
			// The start handle moves only while it stays above the end of the selection, or on the
			// same line and left of it.
			if (newCurPosH < SelY - FontH
			 || newCurPosH == SelY - FontH && CursX < SelX)
			{								// make sure top of selection stays above bottom
				CurPos = LineStart[idx] + offset;
				LineNo = (short)Math.min(newLineNo, MaxLineNo);
				// Scrolls left or up when the handle comes within `HANDLE_SIZE` of the view edge.
				if (ViewportX > CursX - HANDLE_SIZE)
				{
					int newXPos = Math.max(CursX - HANDLE_SIZE, 0);
					TouchDownX += ViewportX - newXPos;
					ViewportX = newXPos;
				}
				if (ViewportY > newCurPosH - HANDLE_SIZE)
				{
					int newYPos = Math.max(newCurPosH - HANDLE_SIZE, 0);
					TouchDownY += ViewportY - newYPos;
					ViewportY = newYPos;
				}
			}
		}
		else if (DragRight)
		{															// moving selection bottom right handle
			int newSelX = origSelX + dX;
			// `SelY` is the bottom of the selection's last line, so one line is taken off to find
			// that line.
			int newSelPosY = origSelY + dY - FontH;
			int newLineNo = getLineNo(newSelPosY);
			int newSelPosH = getFileY(newLineNo);
			int idx = newLineNo - TopLine;
			if (idx<0 || idx>=LineStart.length-1)
				return;
			int offset = getOffset(idx, newSelX, true);
			int lineY = getFileY(LineNo);
			// The end handle moves only while it stays below the cursor line, or on the same line
			// and right of the cursor.
			if (newSelPosH > lineY || newSelPosH == lineY && SelX > CursX)
			{
				SelPos = LineStart[idx] + offset;
				SelY = Math.min(newSelPosH + FontH, TotalH);		// prevent extending past the end of the text
				if (ViewportX < SelX - getWidth() + HANDLE_SIZE)
				{
					int newXPos = Math.min(SelX - getWidth() + HANDLE_SIZE, MaxW - getWidth());
					TouchDownX += ViewportX - newXPos;
					ViewportX = newXPos;
				}
				if (ViewportY < SelY - getHeight() + HANDLE_SIZE)
				{
					int newYPos = Math.min(SelY - getHeight() + HANDLE_SIZE, TotalH - getHeight());
					TouchDownY += ViewportY - newYPos;
					ViewportY = newYPos;
				}
			}
		}
		else
		{
			// Scrolling starts once the finger has moved twice `FingerRes` from the touch-down
			// point, and it cancels the long press.
			if (Math.abs(TouchDownX - event.getX()) >= FingerRes * 2	// scrolling the view
				 || Math.abs(TouchDownY - event.getY()) >= FingerRes * 2)
			{
				Pressing = false;
				ViewportX = (int)(ViewportX + (LastTouchX - event.getX()));
				if (ViewportX < 0) ViewportX = 0;
				int newXPos = Math.max(MaxW - getWidth(), 0);			// limit horiz scroll
				if (ViewportX > newXPos)
					ViewportX = newXPos;
				ViewportY = (int)(ViewportY + (LastTouchY - event.getY()));
				// The text can scroll until its end reaches the middle of the view; the lower
				// bound is applied last, so short files stay at the top.
				if (ViewportY > TotalH - getHeight() / 2)
					ViewportY = TotalH - getHeight() / 2;
				if (ViewportY < 0) ViewportY = 0;
				LastTouchX = (int)event.getX();
				LastTouchY = (int)event.getY();
			}
			else
				return;
		}
		invalidate();
	}

	/**
	 * Runs from the long-press timer. It places the cursor at the held point and asks the analyser
	 * for the token there; `findToken` returns the start and leaves the end in `Analyser.Pos`. A
	 * selection appears only when the token is not empty.
	 */
	private void selectToken()
	{
		Pressing = false;
		pushUndoInfo();
		int touchLineNo = (short)getLineNo(ViewportY+ TouchDownY);
		if (touchLineNo-TopLine > MaxLineNo-TopLine)				// if empty line was held
			return;
		CurPos = LineStart[touchLineNo-TopLine] + getOffset(touchLineNo-TopLine, ViewportX+TouchDownX, false);
		LineNo = (short)touchLineNo;
		CurPos = Analyser.findToken(CurPos);
		Selecting = (SelPos = Analyser.Pos) > CurPos;
		invalidate();
		showCurSymbolTip();
	}

	/**
	 * Inverse of `getFileY`: counts the lines whose bottom is at or above `fileY`. With line
	 * heights 40, 20 and 40, `fileY` 50 gives 1.
	 */
	int getLineNo(int fileY)
	{
		int currY = 0;
		int lineNo = 0;
		for (int i=0; i<Bytes && currY<fileY; i++)
		{
			if (Buf[i]=='\n')
			{
				currY += getLineHgt(i);
				if (currY <= fileY)
					lineNo++;
			}
		}
		return lineNo;
	}
	
// **************************************************************************************************
// Key presses
// **************************************************************************************************
	public boolean onKeyDown(int keyCode, KeyEvent KEvent)
	{
		// Back is left to the activity. Enter inserts CR LF, Delete removes backwards, and keys
		// with no character are not handled. Every change saves the file at once and scrolls the
		// cursor into view.
		char c[] = new char[2];
		c[0] = (char)KEvent.getUnicodeChar();
				
		if (keyCode==KeyEvent.KEYCODE_BACK)
			return false;
		
		if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			if (Selecting)
				DelSelectedText();

			// Moves everything from the cursor through the trailing byte up two places. The two
			// `INSERT` records merge into one step holding `"\r\n"`.
			Bytes += 2;								// +2 for CR LF
			for (int i=Bytes; i>=CurPos+2; i--)
				Buf[i] = Buf[i-2];
			Buf[CurPos++] = '\r';
			Buf[CurPos++] = '\n';

			recordUndoData(INSERT, CurPos - 2, (byte) '\r');
			recordUndoData(INSERT, CurPos - 2, (byte) '\n');
			CursX = 0;
			LineNo++;
		}

		else if (keyCode == KeyEvent.KEYCODE_DEL)
		{
			if (Selecting)
				DelSelectedText();
			else
				Backspace(false);
			scrollToView();
			return true;
		}

		else if (c[0] == 0) {
			return false;
		}

		else
		{
			if (Selecting)
				DelSelectedText();

			// Replace spaces with tabs at the start of a line
			if (c[0]==' ')
			{
				// A space typed with only tabs between it and the line start becomes a tab, so
				// indentation stays in tabs.
				int Pos = CurPos - 1;
				for (; Pos >= 0 && Buf[Pos]=='\t'; Pos--)
					;
				if (Pos < 0 || Buf[Pos]=='\r' || Buf[Pos]=='\n')
					c[0] = '\t';
			}
			// A character above 0x7F takes its UTF-8 bytes, inserted as a paste is
			if (c[0] > 0x7F)
			{
				recordUndoData(INSERT, CurPos, String.valueOf(c[0]));
				insSelection(String.valueOf(c[0]));
				return true;
			}
			// Shifts the text and its trailing byte up one to open a gap at the cursor.
			for (int i=Bytes+1; i>CurPos; i--)
				Buf[i] = Buf[i-1];
			recordUndoData(INSERT, CurPos, Buf[CurPos] = (byte)c[0]);
			// The cursor x moves forward by the character's width, or to the next tab stop for a
			// tab.
			CursX = c[0]=='\t' ? CursX / TabW * TabW + TabW : CursX + (int)Paint.measureText(c, 0, 1);
			CurPos++;
			Bytes++;
		}
		TextChanged = true;
		ErrLine = -1;					// clear error
		SaveScript(Sess[CurBufNo].name);
		scrollToView();
		return true;
	}
	
	void Backspace(boolean del)
	{
		// Removes the character before the cursor. `del` picks the `DELETE` or `BACKSP` undo type,
		// so forward deletes and backspaces form separate undo steps.
		if (CurPos <= 0)
			return;
		// The cursor is decremented before the byte is read, so the byte recorded is the one being
		// removed.
		recordUndoData(del ? DELETE : BACKSP, --CurPos, Buf[CurPos]);	// Store removed text
		TextChanged = true;
		ErrLine = -1;					// clear error
		// Removing a line break joins with the previous line. `getOffset` is called before the
		// bytes move, while that line is still whole, to put `CursX` at its end, and a preceding
		// CR is removed in the same undo step.
		if (Buf[CurPos] == '\n')
		{
			LineNo--;
			int lineY = getFileY(LineNo);
			if (ViewportY > lineY)
			{
				ViewportY = lineY;
				recalcLineStarts();
			}
			getOffset(LineNo - TopLine, 999999, false);		// sets CursX to end of line
			for (int i=CurPos; i < Bytes; i++)
				Buf[i] = Buf[i+1];
			Bytes--;

			if (CurPos > 0 && Buf[CurPos-1] == '\r') {
				recordUndoData(del ? DELETE : BACKSP, CurPos-1, Buf[--CurPos]);
				for (int i=CurPos; i < Bytes; i++)
					Buf[i] = Buf[i+1];
				Bytes--;
			}
		}
		else if (Buf[CurPos] < 0 && CurPos > 0 && Buf[CurPos-1] < 0)		// UTF-8 chars
		{
			// Two bytes, or three when the byte before them leads a three-byte character
			int n = CurPos > 1 && (Buf[CurPos-2] & 0xF0) == 0xE0 ? 3 : 2;
			CurPos -= n - 1;
			String s = new String(Buf, CurPos, n);
			// The undo step took the character's last byte alone; it gets the whole character
			UndoInfo.text = s + UndoInfo.text.substring(1);
			UndoInfo.pos = CurPos;
			log("Backspace w="+Paint.measureText(s,0,1)+" CurPos="+CurPos);
			CursX = (int) (CursX - Paint.measureText(s, 0, 1));
			for(int i=CurPos; i < Bytes; i++)
				Buf[i] = Buf[i+n];
			Bytes -= n;
		}
		else
		{
			// A tab's width depends on its position, so the cursor x is remeasured from the line
			// start instead of subtracting a width.
			if (Buf[CurPos] == '\t')
			{
				int startPos = LineStart[LineNo - TopLine]		// if deleting a tab recompute cursor x
						, endPos = LineStart[LineNo - TopLine + 1];
				if (endPos < startPos)
				{
					error("Backspace start="+startPos+" end="+endPos);
					return;
				}
				String str = new String(Buf, startPos, endPos - startPos);	// in the same way onDraw does it.
				CursX = getTextW(str, CurPos - startPos);
			}
			else
			{
				char str[] = new char[2];
				str[0] = (char)Buf[CurPos];
				CursX = (int) (CursX - Paint.measureText(str, 0, 1));
			}
			for (int i=CurPos; i < Bytes; i++)
				Buf[i] = Buf[i+1];
			Bytes--;
		}
		SaveScript(Sess[CurBufNo].name);
	}

	/**
	 * Shows a compiler error. It moves the include file into the other session when the error is
	 * there, or switches to the buffer holding the error, then scrolls so the lines around it show
	 * and selects the error range. The previous position is held so `RestorePos` can return.
	 */
	public void ShowCompileError(int bufNo, int errLine, int errStartPos, int errEndPos, byte[] errBuf)
	{
		try
		{
			if (errBuf == SymbolAnalyser.InclBuf)
				moveIncludeFileToOtherSession(0, 0, (short)0);
			else if (errLine >= 0 && bufNo != CurBufNo)
				SwitchBuffer();

			// Error highlighting applies only if the error's buffer is now current; errors with a
			// negative line or past the last line only set the fields.
			IsErrBuf = (bufNo == CurBufNo);
			ErrLine = errLine;
			ErrPos = errStartPos;
			ErrEndPos = errEndPos;
			if (!IsErrBuf || errLine<0 || errLine>MaxLineNo)
					return;

			if (ErrPos < 0)
			{
				log("ERROR: ErrPos is "+ErrPos);
				ErrPos = 0;
			}
			HoldLine = LineNo;
			HoldPos = CurPos;
			HoldSelPos = SelPos;

			// Keeps the line before the error and the two after it within the viewport.
			int minScreenY = getFileY(ErrLine-1);
			int maxScreenY = getFileY(ErrLine+2);
			if (minScreenY < ViewportY)
				ViewportY = Math.max(minScreenY, 0);
			if (maxScreenY > ViewportY+getHeight())
				ViewportY = maxScreenY - getHeight();
			log("ErrLine="+ErrLine+" ViewportY="+ViewportY+" h="+getHeight()+" fonth="+FontH);

			// `setViewportX` refreshes `LineStart` for the new viewport before it is indexed for
			// the selection.
			setViewportX(ErrLine, ErrPos);
			CurPos = LineStart[ErrLine-TopLine] + ErrPos;
			SelPos = LineStart[ErrLine-TopLine] + ErrEndPos;
			LineNo = (short)ErrLine;
			invalidate();
		}
		catch (Throwable e)
		{
			error("ShowCompileError: "+e.toString());
		}
	}
	
	/**
	 * Swaps the current position with the held one, so calling it twice returns to where it
	 * started.
	 */
	public void RestorePos()
	{
		short HoldL = LineNo;
		int HoldP = CurPos;
		int HoldS = SelPos;
		CurPos = HoldPos;
		SelPos = HoldSelPos;
		makeVisible((short)HoldLine);
		Selecting = SelPos>CurPos;
		HoldLine = HoldL;
		HoldPos = HoldP;
		HoldSelPos = HoldS;
	}
	
	/**
	 * Moves back one character. Crossing a line break lands before the CR of a CR LF pair, and a
	 * multi-byte UTF-8 character is passed as a whole. `pushUndoInfo` closes the typing step, so
	 * typing after a move starts a new undo step.
	 */
	public void MoveLeft()
	{
		if (CurPos <= 0)
			return;
		if (Buf[--CurPos] == '\n')
		{
			LineNo--;
			int lineY = getFileY(LineNo);
			if (ViewportY > lineY)
			{
				ViewportY = lineY;
				recalcLineStarts();
			}
			getOffset(LineNo - TopLine, 999999, false);
			if (CurPos>0 && Buf[CurPos-1]=='\r')
				CurPos--;
		}
		else if (Buf[CurPos] == '\t')
		{
			int startPos = LineStart[LineNo - TopLine]
			, endPos = LineStart[LineNo - TopLine + 1];
			if (endPos < startPos)
			{
				error("Left start="+startPos+" end="+endPos);
				return;
			}
			String str = new String(Buf, startPos, endPos - startPos);
			CursX = getTextW(str, CurPos - startPos);
		}
		else if (Buf[CurPos] < 0)
		{
			int n = CurPos > 1 && (Buf[CurPos-2] & 0xF0) == 0xE0 ? 3 : 2;	// UTF-8 bytes
			CurPos -= n - 1;
			String s = new String(Buf, CurPos, n);
			CursX = (int) (CursX - Paint.measureText(s, 0, 1));
		}
		else
		{
			char str[] = new char[2];
			str[0] = (char)Buf[CurPos];
			CursX = (int) (CursX - Paint.measureText(str, 0, 1));
		}
		pushUndoInfo();

		scrollToView();
	}	
	
	/**
	 * Moves forward one character, crossing CR LF in one step and skipping UTF-8 continuation
	 * bytes. `CursX` is left for `onDraw`, which recomputes it for the cursor line on each draw.
	 */
	public void MoveRight()
	{
		if (CurPos >= Bytes)
			return;
		if (Buf[CurPos] == '\r')
			CurPos++;
		if (Buf[CurPos]=='\n')
		{
			CursX = 0;
			LineNo++;
		}
		CurPos++;
		while ((Buf[CurPos] & 0xC0) == 0x80)		// past the rest of a UTF-8 character
			CurPos++;

		pushUndoInfo();

		scrollToView();
	}
	
	/**
	 * Selects from the cursor line's start to the next line's start, including its line break; the
	 * cursor line must be on screen.
	 */
	void SelectLine()
	{
		int idx = LineNo - TopLine;
		CurPos = LineStart[idx];
		SelPos = LineStart[idx+1];
		Selecting = true;
		invalidate();
	}
	
	/**
	 * Records the selected text as one `DELETE` step, then removes it.
	 */
	public void DelSelectedText()
	{
		recordUndoData(DELETE, CurPos, new String(Buf, CurPos, SelPos - CurPos));
		delSelection();
		showCurSymbolTip();
		invalidate();
	}

	/**
	 * Copies first, so the undo step is recorded with the same text that was put on the clipboard.
	 */
	public void CutSelectedText()
	{
		CopySelectedText();
		recordUndoData(DELETE, CurPos, ClipboardText);
		delSelection();
		invalidate();
	}
	
	/**
	 * The selected bytes are decoded to a string for the clipboard.
	 */
	public void CopySelectedText()
	{
		ClipData C = ClipData.newPlainText("Simples text",
		  ClipboardText = new String(Buf, CurPos, SelPos - CurPos));
		Clipboard.setPrimaryClip(C);
	}
	
	/**
	 * Only plain text or HTML clips are pasted. The text is inserted as one `INSERT` step at the
	 * cursor, replacing any selection.
	 */
	public void PasteSelectedText()
	{
		if (Selecting)			// delete old text
			DelSelectedText();

		if (!Clipboard.hasPrimaryClip())
			return;
		if ((!(Clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)))
				 && (!(Clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))))
			return;
		ClipboardText = Clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		recordUndoData(INSERT, CurPos, ClipboardText);
		insSelection(ClipboardText);
	}

	/**
	 * Inserts a tab after each newline byte between `CurPos` and `SelPos`; `SelPos` grows by one
	 * per tab so the loop's end follows the moved text.
	 */
	public void IndentSelectedLines()
	{
		for (int i=CurPos; i<SelPos; i++)
		{
			if (Buf[i]=='\n')
			{
				for (int j=Bytes+1; j>i+1; j--)
					Buf[j] = Buf[j-1];
				Buf[i+1] = '\t';
				Bytes++;
				SelPos++;
				TextChanged = true;
				ErrLine = -1;
				invalidate();
			}
		}
		SaveScript(Sess[CurBufNo].name);
	}

	/**
	 * Removes one tab after each newline in the range, shrinking `SelPos` to match.
	 */
	public void UnindentSelectedLines()
	{
		for (int i=CurPos; i<SelPos; i++)
		{
			if (Buf[i]=='\n' && Buf[i+1]=='\t')
			{
				for (int j=i+1; j<Bytes; j++)
					Buf[j] = Buf[j+1];
				Bytes--;
				SelPos--;
				TextChanged = true;
				ErrLine = -1;
				invalidate();
			}
		}
		SaveScript(Sess[CurBufNo].name);
	}

// **************************************************************************************************
//  Find and Replace
// **************************************************************************************************
	void FindAndReplace()
	{
		// Builds a non-dimming find/replace dialog at the bottom right, so the highlighted matches
		// stay visible. Selected text seeds the find box and history, and the buttons are enabled
		// only while the find text is not empty.
		Activity.hideKeyboard();
		try
		{
			findDlg = new Dialog(Activity);
			findDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			findDlg.setContentView(R.layout.find_dlg);

			findBox = findDlg.findViewById(R.id.findInput);
			Spinner findSpinner = findDlg.findViewById(R.id.findSpinner);

			replaceBox = findDlg.findViewById(R.id.replaceInput);
			Spinner replaceSpinner = findDlg.findViewById(R.id.replaceSpinner);
			{
				caseChkBox = findDlg.findViewById(R.id.caseSensitive);
				wordChkBox = findDlg.findViewById(R.id.wholeWord);

				final Button findBtn = findDlg.findViewById(R.id.findBtn);
				final Button findBackBtn = findDlg.findViewById(R.id.findBackBtn);
				final Button replaceBtn = findDlg.findViewById(R.id.replaceBtn);
				final Button replaceAllBtn = findDlg.findViewById(R.id.replaceAllBtn);
				ImageButton clearFindBtn = findDlg.findViewById(R.id.clearFindBtn);
				ImageButton clearReplaceBtn = findDlg.findViewById(R.id.clearReplaceBtn);

				BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.combo_btn);
				final ArrayAdapter<String> findAdapter = new ArrayAdapter<String>(Activity, android.R.layout.simple_dropdown_item_1line, FindList);
				final ArrayAdapter<String> replaceAdapter = new ArrayAdapter<String>(Activity, android.R.layout.simple_spinner_item, ReplaceList);
				findAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				replaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				if (Selecting && SelPos > CurPos)
				{											// put highlighted string in input box
					FindStr = new String(Buf, CurPos, SelPos - CurPos);
					addListStr(FindList, FindStr);
				}

				findBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				findBox.setFocusable(true);
				findBox.setBackgroundColor(0x7F000000);
				findBox.setThreshold(1);
				// Re-reads the inputs and redraws on each change, so match highlighting follows
				// the find box as it is typed.
				findBox.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable e)
					{
						getFindInputs();
						invalidate(); 						// keep match highlighting in line with Find entry
						findBtn.setEnabled(e.length() > 0);
						findBackBtn.setEnabled(e.length() > 0);
						replaceBtn.setEnabled(e.length() > 0);
						replaceAllBtn.setEnabled(e.length() > 0);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
				});

				findSpinner.setAdapter(findAdapter);
				findSpinner.setBackgroundDrawable(bd);
				findSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
					{
						findBox.setText(findSpinner.getSelectedItem().toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						log("NS=" + findSpinner.getSelectedItem().toString());
					}
				});

				replaceBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				replaceBox.setBackgroundColor(0x7F000000);
				replaceSpinner.setAdapter(replaceAdapter);
				replaceSpinner.setBackgroundDrawable(bd);
				replaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
					{
						getFindInputs();
						replaceBox.setText(replaceSpinner.getSelectedItem().toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						log("NS=" + replaceSpinner.getSelectedItem().toString());
					}
				});

				caseChkBox.setChecked(CompareCase);
				wordChkBox.setChecked(MatchWord);
				findBox.setText(FindStr);
				replaceBox.setText(ReplaceStr);
				findBtn.setEnabled(FindStr.length() > 0);
				findBackBtn.setEnabled(FindStr.length() > 0);
				replaceBtn.setEnabled(FindStr.length() > 0);
				replaceAllBtn.setEnabled(FindStr.length() > 0);

				caseChkBox.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						CompareCase = caseChkBox.isChecked();
						invalidate(); 						// switch on or off match highlighting
					}
				});
				wordChkBox.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						MatchWord = wordChkBox.isChecked();
						invalidate(); 						// switch on or off match highlighting
					}
				});

				// Forward search starts at the end of the selection, so the match already selected
				// is not found again.
				findBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						processFindInputs();
						findText(Math.max(SelPos, CurPos));
					}
				});
				findBackBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						processFindInputs();
						findBackwards(CurPos - 1);
					}
				});
				// Replace searches from the cursor, so a match already selected is the one
				// replaced.
				replaceBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						processFindInputs();
						if (findText(CurPos))
							replaceText();
					}
				});
				// Replace All closes the dialog and replaces every match from the top of the text.
				replaceAllBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						processFindInputs();
						findDlg.dismiss();
						replaceAll(0, 0);
					}
				});
				clearFindBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						findBox.setText("");
					}
				});
				clearReplaceBtn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						replaceBox.setText("");
					}
				});

				WindowManager.LayoutParams params = findDlg.getWindow().getAttributes();
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				params.y = 0;
				params.verticalMargin = 0;

				int fadeRange[] = new int[]{0xC00000FF, 0xC0000040};

				findDlg.getWindow().setBackgroundDrawable (new GradientDrawable (GradientDrawable.Orientation.LEFT_RIGHT
						, fadeRange));
				findDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				findDlg.show();
			}
		}
		catch (Throwable e)
		{
			error("Find: "+e.toString());
		}
	}
	
	void showMatchesInFindDialog()
	{
		// Shows the counts from the last draw; nothing happens before the dialog is first built.
		if (findDlg != null)
		{
		TextView text1 = findDlg.findViewById(R.id.text1);
		text1.setText(FindStr.length() > 0
			? "Find:   " + MatchNo+" of "+Matches+" occurences" : "Find:");
		}
	}
	
	/**
	 * Reads the dialog and adds both strings to the front of their histories.
	 */
	void processFindInputs()
	{
		getFindInputs();
		addListStr(FindList, FindStr);						// add entry to find combo
		addListStr(ReplaceList, ReplaceStr);				// add entry to replace combo
	}
	
	void getFindInputs()
	{
		FindStr = findBox.getText().toString();
		ReplaceStr = replaceBox.getText().toString();
		CompareCase = caseChkBox.isChecked();
		MatchWord = wordChkBox.isChecked();
	}

	/**
	 * Adds `str` at the front and removes an older copy. For example, `[a, b, c]` plus `b` becomes
	 * `[b, a, c]`. Without a duplicate, an 18th entry is trimmed.
	 */
	void addListStr(List<String> list, String str)
	{
		list.add(0, str);
		for (int i=1; i<list.size(); i++)
			if (list.get(i).compareTo(str) == 0)	// avoid dups
			{
				list.remove(i);
				return;
			}
		if (list.size() > 17)					// restrict history size
			list.remove(17);
	}

	void FindNext()
	{
		findText(Math.max(SelPos, CurPos));
	}

	void FindPrevious()
	{
		findBackwards(CurPos-1);
	}

	/**
	 * Searches forward from `Pos`, counting newlines so the match's line can be scrolled to. This
	 * assumes the start is on the cursor line. After one wrap to the top with a tip, a search that
	 * began at 0 reports not found.
	 */
	boolean findText(int Pos)
	{
		int lineNo = LineNo, FindLen = FindStr.length();
		Activity.hideKeyboard();

		while (true)
		{
			for (int i = Pos; i <= Bytes - FindLen; i++)
			{
				if (Buf[i] == '\n')
					lineNo++;
				if (matchText(i, lineNo))
					return true;
			}
			if (Pos == 0)
			{
				msgBox("'" + FindStr + "' not found");
				return false;
			}
			Pos = 0;
			lineNo = 0;
			showTip("Reached end of file. Searching from top");
		}
	}

	/**
	 * The backward mirror of `findText`: it wraps once to the end, starting from the last line.
	 */
	boolean findBackwards(int Pos)
	{
		int lineNo = LineNo;
		Activity.hideKeyboard();

		while (true)
		{
			for (int i = Pos; i >= 0; i--)
			{
				if (Buf[i] == '\n')
					lineNo--;
				if (matchText(i, lineNo))
					return true;
			}
			if (Pos == Bytes)
			{
				msgBox("'" + FindStr + "' not found");
				return false;
			}
			Pos = Bytes;
			lineNo = MaxLineNo;
			showTip("Reached top of file. Searching from bottom");
		}
	}
	
	/**
	 * After each replacement, it restarts from just after the inserted text, so text inside a
	 * replacement is not matched again. Not found is reported only by the outermost call, when
	 * nothing matched at all.
	 */
	void replaceAll(int Pos, int lineNo)
	{
		int FindLen = FindStr.length();
		for (int i = Pos; i <= Bytes - FindLen; i++)
		{
			if (Buf[i] == '\n')
				lineNo++;
			if (matchText(i, lineNo))
			{
				replaceText();
				replaceAll(CurPos, LineNo);
				return;
			}
		}
		if (Pos == 0)
			msgBox("'" + FindStr + "' not found");
	}

	/**
	 * Selects a match at `i` and scrolls its line into view.
	 */
	boolean matchText(int i, int lineNo)
	{							// true if FindText found
		if (matchText(i))
		{
			CurPos = i;
			SelPos = i + FindStr.length();
			Selecting = true;
			makeVisible((short)lineNo);
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive matching upper-cases both sides. A whole-word match also rejects an
	 * identifier character on either side, or a suffix character after, so `i` does not match
	 * inside `i%`.
	 */
	boolean matchText(int i)
	{							// true if FindText found
		try
		{
			int FindLen = FindStr.length(), n;
			if (CompareCase)
				for (n = 0; n < FindLen && Buf[i + n] == FindStr.charAt(n); n++)
					;
			else
				for (n = 0; n < FindLen
						&& Character.toUpperCase(Buf[i + n]) == Character.toUpperCase(FindStr.charAt(n)); n++)
					;

			if (n == FindLen)
			{
				if (MatchWord)		// for whole words only
				{
					if (i > 0 && IsIdfrCh(Buf[i - 1]))
						return false;
					if (i + n < Bytes)
					{
						if (IsIdfrCh(Buf[i + n]))
							return false;
						if (IsSuffix(Buf[i + n]))			// e.g. don't find i% if i isn't a match
							return false;
					}
				}
				return true;
			}
		}
		catch (Throwable e)
		{
			error("matchText: "+e.toString());
		}
		return false;
	}

	/**
	 * Records a `DELETE` then a `REPLACE` step; `Undo` of the `REPLACE` also undoes the `DELETE`,
	 * and `Redo` of the `DELETE` also redoes the `REPLACE`.
	 */
	void replaceText()
	{
		recordUndoData(DELETE, CurPos, new String(Buf, CurPos, SelPos - CurPos));
		delSelection();
		recordUndoData(REPLACE, CurPos, ReplaceStr);
		insSelection(ReplaceStr);
	}

// **************************************************************************************************
// Undo and redo
// **************************************************************************************************
	// Accumulates single-character edits into the current undo step
	void recordUndoData(byte type, int pos, byte c)
	{
		// Any redo steps above the index are discarded by a new edit.
		while (UndoStack.size() > UndoIndex)
			UndoStack.pop();

		// A change of type closes the open step and starts another. Typing `"ab"` at 10 gives one
		// `INSERT` step with text `"ab"` at 10; backspacing both from 12 gives one `BACKSP` step
		// with text `"ab"` at 10, since deletions are prepended and the position moves back.
		if (UndoInfo != null && type != UndoInfo.type)
		{
			UndoStack.push(UndoInfo);
			UndoIndex++;
		}

		if (UndoInfo == null || type != UndoInfo.type)
			UndoInfo = new undoInfo(type, pos, LineNo, "");

		if (type == INSERT)
			UndoInfo.text += (char)c;
		else if (type == DELETE || type == BACKSP)
		{
			UndoInfo.text = (char)c + UndoInfo.text;
			UndoInfo.pos = pos;
		}
		else
			error("Unknown undo type "+type);
	}

	/**
	 * Closes any open step, then pushes a complete step for the whole string and leaves no step
	 * open.
	 */
	void recordUndoData(byte type, int pos, String s)
	{
		while (UndoStack.size() > UndoIndex)
			UndoStack.pop();

		if (UndoInfo != null)
		{
			UndoStack.push(UndoInfo);
			UndoIndex++;
		}
		UndoInfo = new undoInfo(type, pos, LineNo, s);
		UndoStack.push(UndoInfo);
		UndoIndex++;
		UndoInfo = null;
	}

	void Undo()
	{
		// Closes any open typing step so it can be undone too, then undoes the step just below the
		// index.
		pushUndoInfo();
		if (UndoIndex<=0 || UndoIndex>UndoStack.size())
		{
			error("Undo: index="+UndoIndex+" size="+UndoStack.size());
			return;
		}
		undoInfo U = UndoStack.get(--UndoIndex);

		// A backspace is undone with the cursor after the restored text, and a forward delete with
		// the cursor before it.
		if (U.type==DELETE || U.type==BACKSP)
			insertDeletedText(U, U.type==BACKSP);
		else if (U.type==INSERT)
			deleteInsertedText(U);
		else if (U.type==REPLACE)
		{
			deleteInsertedText(U);
			Undo();		// also undo the deletion that preceded the replacement
			return;
		}
		else if (U.type==BUF)
			switchBuffer();
		else
		{
			error("Unknown undo type "+U.type);
			return;
		}
		makeVisible(U.lineNo);

		TextChanged = true;
		ErrLine = -1;			// clear error and save text
		SaveScript(Sess[CurBufNo].name);
	}

	void pushUndoInfo()
	{
		if (UndoInfo != null)
		{
			UndoStack.push(UndoInfo);
			UndoIndex++;
			UndoInfo = null;
		}
	}

	/**
	 * Reapplies the step at the index and moves the index past it.
	 */
	void Redo()
	{
		if (UndoIndex<0 || UndoIndex >= UndoStack.size())
		{
			error("Redo: index="+UndoIndex+" size="+UndoStack.size());
			return;
		}
		undoInfo U = UndoStack.get(UndoIndex++);
 
		if (U.type==DELETE || U.type==BACKSP)
		{
			deleteInsertedText(U);
			if (UndoIndex<UndoStack.size() && UndoStack.get(UndoIndex).type==REPLACE)
				Redo();
		}
		else if (U.type==INSERT || U.type==REPLACE)
			insertDeletedText(U, false);
		else if (U.type==BUF)
			switchBuffer();
		else
		{
			error("Unknown redo type "+U.type);
			return;
		}
		makeVisible(U.lineNo);
		
		TextChanged = true;
		ErrLine = -1;			// clear error and save text
		SaveScript(Sess[CurBufNo].name);
	}

	/**
	 * Reopens the gap with `arraycopy`, which copies overlapping ranges correctly, and moves the
	 * trailing byte along. The length is the string's encoded byte count, so multi-byte characters
	 * take the right space.
	 */
	void insertDeletedText(undoInfo U, boolean selTxt)
	{
		try
		{
			// The byte length is the UTF-8 length, e.g. "aé" is 3 bytes.
			int len = U.text.getBytes().length;
			log("insertDeletedText len="+len+" length="+U.text.length());

			Selecting = false;
			SelPos = CurPos = U.pos;
			System.arraycopy(Buf, U.pos, Buf, U.pos + len, Bytes - U.pos + 1);
			byte text[] = U.text.getBytes();
			for (int i = 0; i < len; i++)
				Buf[CurPos + i] = text[i];

			Bytes += len;
			if (selTxt)
				SelPos = CurPos += len;
		}
		catch (Throwable e)
		{
			error("insertDeletedText: "+e.toString());
		}
	}

	/**
	 * Removes the recorded text only if the buffer still holds exactly that text at the step's
	 * position; otherwise it shows an error and leaves the buffer unchanged.
	 */
	void deleteInsertedText(undoInfo U)
	{
		int len = U.text.getBytes().length;		// UTF-8 chars occupy more
		String delInsertion = new String(Buf, U.pos, len);

		if (U.text.compareTo(delInsertion) != 0)
		{
			error("delInsertion='"+delInsertion+"' orig='"+U.text+"'");
			return;
		}
		Selecting = false;
		SelPos = CurPos = U.pos;
		System.arraycopy(Buf, CurPos + len, Buf, CurPos, Bytes - CurPos + 1);
		Bytes -= len;
	}

	/**
	 * The font size is clamped between 8 and 24 dp. At density 2, a request of 100 gives 48. The
	 * line height is the ascent plus half the descent, and `LineStart` is resized because the
	 * number of lines that fit depends on it.
	 */
	void setSizes(short size)
	{
		FontSize = (short) Math.min(Math.max(size, 8*Density), 24*Density);
		Paint.setTextSize(FontSize);
		FontH = Math.abs(Paint.getFontMetricsInt().ascent) + Paint.getFontMetricsInt().descent/2;
		TabW = 2*(int)Paint.measureText( "\t",0,1 );
		MaxCharW = (int)Paint.measureText("W", 0, 1);
		LineStart = new int[(getHeight()/FontH+2)*2+1];
		Activity.TitleBar.fontSize(FontSize);
	}
	
	/**
	 * Removes the bytes from `CurPos` up to `SelPos`, including the trailing byte in the move, and
	 * leaves the cursor at the removal point.
	 */
	void delSelection()
	{
		System.arraycopy(Buf, SelPos, Buf, CurPos, Bytes - SelPos + 1);
		Bytes -= SelPos - CurPos;
		SelPos = 0;
		Selecting = false;
		TextChanged = true;
		ErrLine = -1;			// clear error and save text
		SaveScript(Sess[CurBufNo].name);
	}

	/**
	 * Advances `LineNo` for each newline inserted, so the cursor line stays correct when
	 * `makeVisible` scrolls to it.
	 */
	void insSelection(String S)
	{
		// The byte count is the UTF-8 length (two or three bytes for a character above 0x7F), as
		// undo counts it.
		byte str[] = S.getBytes();
		int Len = str.length;
		System.arraycopy(Buf, CurPos, Buf, CurPos+Len, Bytes - CurPos + 1);
		for (int i=0; i<Len; i++)
		{
			Buf[CurPos+i] = str[i];
			if (str[i] == '\n')
				LineNo++;
		}
		Bytes += Len;
		CurPos += Len;

		TextChanged = true;
		ErrLine = -1;
		SaveScript(Sess[CurBufNo].name);
		makeVisible(LineNo);
	}

	/**
	 * Horizontally, keeps the cursor at least one wide character from each edge. Vertically, keeps
	 * its line between one line below the top and the middle of the view. With height 800, `FontH`
	 * 40 and the line at 2000, `ViewportY` ends between 1600 and 1960.
	 */
	void scrollToView()
	{
		int lineY = getFileY(LineNo);
		if (ViewportX < CursX - (getWidth() - MaxCharW))
			ViewportX = CursX - (getWidth() - MaxCharW);		// Ensure text's dragged onto the screen or the cursor is visible
		if (ViewportX > CursX - MaxCharW)
			ViewportX = Math.max(CursX - MaxCharW, 0);
		if (ViewportY < lineY - getHeight() / 2)				// jump to far up
			ViewportY = lineY - getHeight() / 2;
		if (ViewportY > lineY - FontH)							// jump to far down?
			ViewportY = Math.max(lineY - FontH, 0);
		showCurSymbolTip();
		invalidate();
	}

	/**
	 * Makes `lineNo` the cursor line and scrolls it in with the same vertical rule as
	 * `scrollToView`.
	 */
	void makeVisible(short lineNo)
	{
		int lineY = getFileY(lineNo);

		LineNo = lineNo;
		if (ViewportY < lineY - getHeight() / 2)
			ViewportY = lineY - getHeight() / 2;
		if (ViewportY > lineY - FontH)
			ViewportY = Math.max(lineY - FontH, 0);
		setViewportX(lineNo, -1);	// use offset of cursor
		showCurSymbolTip();
		invalidate();
	}

	/**
	 * Refreshes `LineStart` for the current viewport, then scrolls horizontally so the x of
	 * `offset` bytes into the line is on screen. A negative offset means the cursor's own offset,
	 * and the line must be within the viewport.
	 */
	void setViewportX(int lineNo, int offset)
	{
		recalcLineStarts();
		int start = LineStart[lineNo-TopLine], end = LineStart[lineNo-TopLine+1];
		if (end>0 && Buf[end-1]=='\n')
			end--;
		if (end>0 && Buf[end-1]=='\r')
			end--;
		if (offset<0)
			offset = CurPos - start;		// use current cursor offset
		if (end<start)
		{
			log("setViewportX line="+lineNo+"1 offset="+offset+"1 start="+start+" end="+end);
			end = start;
		}
		String str = new String(Buf, start, end - start);
		if (offset > str.length())
		{
			log("setViewportX: line="+(lineNo+1)+" offset="+offset+" len="+str.length());
			offset = str.length();
		}

		int cursX = getTextW(str, offset);
		if (ViewportX >= cursX)						// Ensure text's dragged onto the screen or the cursor is visible
			ViewportX = Math.max(cursX - FontH, 0);
		if (ViewportX + getWidth() - FontH < cursX)
			ViewportX = Math.max(cursX - getWidth() + FontH, 0);
	}
	
	/**
	 * A draw-free version of the `onDraw` scan. It fills `TopLine` and `LineStart` for the current
	 * viewport, stops once past the bottom, and accepts CR LF or LF line ends. Callers use it
	 * after moving the viewport between draws.
	 */
	void recalcLineStarts()					// ensure local text storage is text that's on screen
	{
		int y = FontH, i = 0, start, lineStart = 0;
		TopLine = 0;

		for (start=0; start<Bytes && y<ViewportY+getHeight()+FontH; start=lineStart)
		{
			boolean show = y>ViewportY && y<ViewportY+getHeight()+FontH;
			if (y <= ViewportY)
				TopLine++;
			else if (show)
				LineStart[i] = lineStart;
			for (lineStart=start; lineStart<Bytes; lineStart++)
				if (Buf[lineStart]=='\r' || Buf[lineStart]=='\n')
					break;
			if (show)
				i++;
			if (Buf[lineStart]=='\r')
				lineStart++;
			if (Buf[lineStart]=='\n')
			{
				lineStart++;
				y += getLineHgt(lineStart-1);
			}
		}
		LineStart[i] = lineStart;
	}
	
	int getLineHgt(int Pos)
	{
		// `Pos` is a line-ending byte; the line is half height when it is empty, meaning the
		// newline directly precedes it, alone or followed by a CR.
		if (Pos!=0
		 && !(Buf[Pos-1]=='\n' || (Pos>1 && Buf[Pos-2]=='\n' && Buf[Pos-1]=='\r')))
			return FontH;
		return FontH/2;
	}
	
	/**
	 * Returns the byte offset of the character boundary at or left of bigX and stores its pixel x
	 * in SelX or CursX. A two- or three-byte UTF-8 character advances the offset by 2 or 3 but
	 * the string index by 1.
	 */
	int getOffset(int idx, int bigX, boolean IsSelX)
	{								// returns the offset to insert text
		// Stops at the first boundary whose x would reach `bigX`, so a touch inside a character
		// lands before it. With 10-pixel characters, `bigX` 25 gives offset 2 and x 20. An empty
		// or inverted line gives 0.
		int start, end, i, n, xpos, xpos2 = 0;
		start = LineStart[idx];
		end = LineStart[idx+1];
		if (end>0 && Buf[end-1] == '\n')
			end--;
		if (end>0 && Buf[end-1] == '\r')
			end--;
		if (IsSelX)
			SelX = 0;
		else
			CursX = 0;		// default - line is empty or negative
		if (end < start)
			return 0;
		String str = new String(Buf, start, end - start);
		for (i = 0, n = 0, xpos = 0; i < str.length(); i++)
		{
			xpos2 = getXpos(xpos, str, i);
			if (xpos2 >= bigX)
				break;
			xpos = xpos2;
			if (Buf[start+n] < 0)			// UTF-8 chars occupy more
				n += (Buf[start+n] & 0xF0) == 0xE0 ? 3 : 2;
			else
				n++;
		}
		if (IsSelX)
			SelX = xpos;
		else
			CursX = xpos;
		return n;
	}

	/**
	 * MaxPos is in buffer bytes, with characters above 0x7F counting as two, above 0x7FF as three.
	 */
	int getTextW(String s, int MaxPos)
	{
		// Walks characters until their byte count reaches `MaxPos`. For `"aéb"`, `MaxPos` 3 stops
		// after `é` and returns the width of `"aé"`.
		int n, i, xpos;
		for (n=0, i=0, xpos=0; n<MaxPos; i++)
		{
			if (s.charAt(i) > 0x7F)						// UTF-8 chars occupy more
				n += s.charAt(i) > 0x7FF ? 3 : 2;
			else
				n++;
			xpos = getXpos(xpos, s, i);
		}
		return xpos;
	}

	int getTextW(int start, int end)
	{
		// The width of the bytes from `start` to `end`, measured the same way as drawn text.
		String s = new String(Buf, start, end - start);
		return getTextW(s, end - start);
	}

	int getXpos (int xpos, String s, int i)
	{
		// A tab goes to the next multiple of `TabW`; other characters add their measured width.
		if (s.charAt(i) == '\t')
			xpos = (xpos/TabW)*TabW + TabW;
		else
			xpos += Paint.measureText(s, i, i + 1);
		return xpos;
	}

	// ****************************************************************************************************
	// Save, load, help and jump to definition
	// ****************************************************************************************************
	boolean SaveScript(String NewName)
	{
		// Does nothing when the text is unchanged. It re-analyses constants so highlighting
		// follows the edits, writes the current buffer under the session name or a new one, and
		// clears `TextChanged` only after a successful write, so a failed save is attempted again
		// on the next edit. An empty buffer is not written.
		if (!TextChanged)
			return true;
		Analyser.setBuf(Buf, Bytes);
		Analyser.FindAllConstants();

		if (NewName != null && NewName.length() > 0) Sess[CurBufNo].name = NewName;
		else NewName = Sess[CurBufNo].name;
		if (NewName == null || NewName.length() == 0) NewName = "<Untitled>";

		if (NewName == null)
			return false;
		try
		{
			Sess[CurBufNo].bytes = Bytes;
			if (Bytes<=0)
				return false;
			FileOutputStream Op = new FileOutputStream(SimplesActivity.SimplesDir+NewName+".simp");
			Op.write(Buf, 0, Bytes);
			Op.close();
			TextChanged = false;
		}
		catch (Throwable e)
		{
			error("Save: "+e.toString());
			return false;
		}
		return true;
	}

	void showCurSymbolTip()
	{
		// The analyser describes the symbol at the cursor; an empty description only cancels the
		// previous tip.
		showTip(Analyser.IdentifyCurSymbol(CurPos));
	}

	/**
	 * Uses the definition found by the last symbol identification. A definition in the same file
	 * is selected, with the old position held for `RestorePos`; one in an include file is opened
	 * in the other session. Returns null after jumping, or else the analyser's help link.
	 */
	String GetHelpLinkOrGotoDefn()
	{
		if (Analyser.DefnPos >= 0)					// if include and defn is in another file then move to
		{								//  this file's buffer (saved as other buffer)
			if (Analyser.Including)
				moveIncludeFileToOtherSession(Analyser.DefnPos
					, Analyser.DefnPos+Analyser.DefnLen, Analyser.DefnLineNo);
			else
			{
				HoldLine = LineNo;
				HoldPos = CurPos;
				HoldSelPos = SelPos;
				CurPos = Analyser.DefnPos;
				SelPos = Analyser.DefnPos + Analyser.DefnLen;
				Selecting = true;
				makeVisible(Analyser.DefnLineNo);
			}
			return null;
		}
		return Analyser.GetHelpLink();
	}

	// Loads the include file into the other session and switches to it
	void moveIncludeFileToOtherSession(int pos, int selPos, short lineNo)
	{
		// The other session's buffer is replaced by the analyser's include buffer before switching
		// to it, and the static include fields are cleared afterwards.
		log("Switch to include file: "+SymbolAnalyser.InclName+" buf="+SymbolAnalyser.InclBuf+" bytes="+SymbolAnalyser.InclBytes);

		Sess[1-CurBufNo].name = SymbolAnalyser.InclName;
		Sess[1-CurBufNo].buf = SymbolAnalyser.InclBuf;
		Sess[1-CurBufNo].bytes = SymbolAnalyser.InclBytes;
		Sess[1-CurBufNo].pos = pos;
		Sess[1-CurBufNo].selPos = selPos;
		Sess[1-CurBufNo].lineNo = lineNo;

		switchBuffer();

		SymbolAnalyser.InclName = null;
		SymbolAnalyser.InclBuf = null;
		SymbolAnalyser.InclBytes = 0;
	}

	/**
	 * Cancels any showing tip first, so a new message replaces the old one rather than queueing.
	 */
	void showTip(String msg)
	{
		if (Tip != null)
			Tip.cancel();
		if (msg != null && msg.length()>0)
			(Tip = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG)).show();
	}

	/**
	 * Logs and shows the message; it returns false so callers can `return error(...)`.
	 */
	boolean error(String s)
	{
		log("Ed err: "+s);
		msgBox(s);
		return false;
	}

	/**
	 * A modal message box that only the OK button closes.
	 */
	void msgBox(String s)
	{
		new AlertDialog.Builder(Activity).setMessage(s).setPositiveButton("OK", null).setCancelable(false).show();
	}
}
