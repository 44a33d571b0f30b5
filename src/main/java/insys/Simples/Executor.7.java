package insys.Simples;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Opcode handlers for bitmaps, audio and on-screen controls. Each handler pops its script
 * arguments in reverse order, last argument first, and pushes any result back onto the same stack.
 */
public class Executor extends ExecutorBase implements ExecCodes {
	FixedLayout ExctrLayout;
    ListView listview;
	SoundPool soundPool;
	Rect textBounds = new Rect();
	float Density;

/* Bitmap */
	void execCreateBitmap()
	/*
.create
	Bitmap create(Bitmap src, int x, int y, int w, int h)
	Cuts or copies rectangular part of source bitmap
	e.g create a rectangular bitmap out of a round one
	*/
	{
		Bitmap bmp;
		int x, y, w, h;
		// w and h of 0 or less mean "to the right or bottom edge". For a 100 px wide bitmap, x=30
		// and w=0 give w=70. Out-of-range x or y is reported, then clamped to 0.
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		bmp = popBitmap();	// source
		if (bmp == null) {
			pushBitmap(null);
			strictError("'.create': bitmap is empty");
			return;
		}
		if (x < 0) {
			strictError("'.create': x="+x);
			x = 0;
		}
		if (y < 0) {
			strictError("'.create': y="+y);
			y = 0;
		}
		if (w <= 0) {
			w = bmp.getWidth() - x;
		}
		if (h <= 0) {
			h = bmp.getHeight() - y;
		}
		// This clamps the region to the source. With x=30 and w=90 on a 100 px bitmap, w becomes
		// 70. If x is past the edge, w ends up negative and the call below fails.
		if (x + w > bmp.getWidth()) {
			strictError("'.create': x="+x+" w="+w+" bmpW="+bmp.getWidth());
			w = bmp.getWidth() - x;	// fix it
		}
		if (y + h > bmp.getHeight()) {
			strictError("'.create': y="+y+" h="+h+" bmpH="+bmp.getHeight());
			h = bmp.getHeight() - y;
		}
		// On any failure null is still pushed, so the script always gets a result.
		try {
			pushBitmap(Bitmap.createBitmap(bmp, x, y, w, h));
		} catch (Throwable exc) {
			pushBitmap(null);
			strictError("'.create': "+exc.toString());
		}
	}

	void execResizeBitmap()
	/*
.resize
	Bitmap resize(Bitmap src, int w, int h)
	Returns a scaled copy of the bitmap and recycles the source bitmap.
	*/
	{
		Bitmap bmp;
		int w, h;
		h = popInt();
		w = popInt();
		bmp = popBitmap();
		pushBitmap(Bitmap.createScaledBitmap(bmp, w, h, false));
		// The source is recycled once the scaled copy exists, so the script must not use the old
		// bitmap value again.
		bmp.recycle();
	}

	void execShowBitmap()
	/*
.show
	void show(Bitmap b, int x, int y, int w, int h)
	Draws the bitmap on the current window
	*/
	{
		try {
			int x, y, w, h;

			// All arguments are popped before the checks, so the early returns leave the stack
			// balanced.
			h = popRelInt();
			w = popRelInt();
			y = popRelInt();
			x = popRelInt();
			Bitmap b = popBitmap();

			if (CurrWin == null) {
				if (Strict) error(".show failed: no current window");
				return;
			}

			if (b == null) {
				if (Strict) error(".show failed: null bitmap");
				return;
			}

			// Only exactly 0 selects the bitmap's own size. Other values stretch or shrink it into
			// the rectangle.
			if (w == 0) {
				w = b.getWidth();
			}
			if (h == 0) {
				h = b.getHeight();
			}

            Rect r;
            r = new Rect(x, y, x+w, y+h);

			CurrWin.mCanvas.drawBitmap(b, null, r, null);
            // Only the drawn rectangle is redrawn, not the whole window.
            CurrWin.invalidate(r);
		} catch (Throwable e) {
			if (Strict) error("SHOWBITMAP function failed: "+e.toString());
		}
	}

	void execSetBitmap()
	/*
.set
	set(window, bitmap)
	Copies the bitmap to the window, stretched to the window size.
	*/
	{
		Bitmap bmp;
		Rect dest;
		ExctrWin wnd;

		bmp = popBitmap();
		wnd = popWindow();

		if (wnd == null) {
			strictError("SET failed: no window");
			return;
		}
		if (bmp == null) {
			strictError("SET failed: no bitmap");
			return;
		}
        dest = new Rect(0, 0, wnd.getWidth(), wnd.getHeight());
		// Clear window bitmap
		wnd.mCanvas.drawColor(0, PorterDuff.Mode.SRC);

		// Draw user bitmap
		wnd.mCanvas.drawBitmap(bmp, null, dest, null);

		wnd.invalidate();
	}

	void execReadAudio()
	/*
ReadAudio
	Audio = ReadAudio(Addr)
	Reads one audio segment from the downloaded file
	@param	Addr	address of the segment's length bytes
	@return	ID, or 0 if the address is 0
	*/
	{
		int id, a, len;

		// A 24-bit big-endian address from the code stream. For example, bytes 0x01 0x02 0x03 give
		// 66051.
		a = getByte()<<16|getByte()<<8|getByte();
		if (a == 0) {
			pushAudio(0);
			return;
		}
		if (a < 16 || a > RunLen) {
			error("Invalid audio address "+a);
		} else {
			// Three length bytes sit at the address, and the audio data follows immediately after
			// them.
			len = getTriByte(a);
			a += 3;	// skip length bytes
			FileInputStream car;
			try {
				car = new FileInputStream(Activity.CurrRunName);
				// SoundPool reads len bytes starting at offset a of the run file. The stream is
				// closed only after load returns.
				id = soundPool.load(car.getFD(), a, len, 1);	// priority 1
				if (id == 0) log("audio: soundId=0");
				pushAudio(id);
				car.close();
			} catch (Throwable e) {
				error(e.toString());
			}
		}
	}

	void execPlayAudio()
	/*
Play
	Play(sound, loop, vol)
	Plays audio segment; vol 0 means 100
	*/
	{
		int vol = popInt();
		int loop = popInt();
		// vol is a percentage, so 50 becomes 0.5f for both channels.
		if (vol == 0) vol = 100;
		float rvol = vol/(float)100;

        // A negative loop count (-1 loops forever in SoundPool) gets priority 0. Other loop counts
        // get priority 1.
        int id = soundPool.play(popAudio(), rvol, rvol, loop<0?0:1, loop, 1);
		if (id == 0) log("PlayAudio failed");
	}

	void execMoveControl()
	/*
move()
	void move(Control ctrl, int x, int y)
	Moves control to x,y
	*/
	{
		int x, y;
		View c;

		y = popRelInt();
		x = popRelInt();
		c = popControl();
		if (c == null) {
			strictError("'move' failed: no control");
			return;
		}
		// The current width and height are kept. Only the position changes.
		c.layout(x, y, x + c.getWidth(), y+c.getHeight());
	}

	void execResizeControl()
	/*
resize()
	void resize(Control ctrl, int w, int h)
	Changes width and height of a control
	Updates the control's display
	*/
	{
		int left, top, h, w;
		View ctr;

		h = popRelInt();
		w = popRelInt();
		ctr = popControl();
		if (ctr == null) {
			strictError("'resize' failed: no control");
			return;
		}
		left = ctr.getLeft();
		top = ctr.getTop();
        // Default w and h
		if (h <= 0) h = ctr.getHeight();
		if (w <= 0) w = ctr.getWidth();
		// The top-left corner stays where it is. A w or h of 0 or less keeps that dimension
		// unchanged.
		ctr.layout(left, top, left+w, top+h);
	}

	void execDestroyControl()
	// Removes control from its parent
	{
		View ctr;

		log("execDestroyControl");
		ctr = popControl();
		// The parent is checked before the cast, so a control never added to a window is reported
		// instead of throwing.
		if (ctr == null || ctr.getParent() == null) {
			strictError("Invalid control window to 'destroy': "+ctr);
			return;
		}
		((ViewGroup )ctr.getParent()).removeView(ctr);
	}


/* sfmm - user interface layer */
	void execButton()
	/*
Button
	Ctrl = Button(Prompt, X, Y, W, H, Disabled)
	Draws a button on window using current font size.
	Sets the handler the User tapps on it
	*/
	{
		int x, y, w, h;
		String prompt;
		boolean disabled;

		disabled = popBool();
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		prompt = popStr();

		ExctrButton but = new ExctrButton (Activity, epos+2);
	    if (disabled) {
			but.setEnabled(false);
	    }
	    but.setTextSize(0, CurrWin.paint.getTextSize());
	    but.setText(prompt);
	    CurrWin.addView(but);

    		/* Auto size */
	    if (w <= 0 || h <= 0) {
	    	// "Ag" is appended so the measured height covers both ascenders and descenders.
	    	CurrWin.paint.getTextBounds(prompt+"Ag", 0, prompt.length()+2, textBounds);
	    }
	    if (w <= 0) {
	    	w = textBounds.width();
	    		// At density 2 with text 100 px wide, the auto width is 100+70=170 px.
	    		w += (int )(35*Density);
	    }
	    if (h <= 0) {
			// For text 20 px high at density 2, the auto height is 30+36=66 px.
			h = textBounds.height()*3/2;
	    		h += (int )(18*Density);
	    }

	    but.layout(x, y, x+w, y+h);

		// The button is already added and returned before the click address is checked. An invalid
		// address therefore leaves a button with no listener.
		pushControl(but);  // return the control

		epos = getAddr();	// Click address
		if (epos < 0 || epos > ebytes) {
			error("Invalid button address "+epos);
			return;
		}

		but.setOnClickListener(new View.OnClickListener(){
		/**
		 * Handle button clicks
		 */
		@Override
			public void onClick(View v) {
				ExctrButton tappedButton = (ExctrButton )v;
				// Taps that arrive while a handler runs, or that belong to another sub-program,
				// are dropped rather than queued.
				if (inInterrupt) {
					log("inInterrupt: Button click ignored");
					return;	// Ignore
				}
				if (SubProg != tappedButton.subProg) {
					log("Button ignored: subProg="+tappedButton.subProg);
					return;	// Ignore
				}
				startInterrupt(tappedButton.clickAddr, true);
			}
	    });
	}

	void execImageButton()
	/*
ImageButton
	ImageButton create(bmp, x, y, w, h)
	Creates an image button
	*/
	{
		Bitmap bmp;
		int x, y, w, h;
		// Failures anywhere below, such as a null bitmap with auto size, are reported by the catch
		// at the end.
		try {
			h = popRelInt();
			w = popRelInt();
			y = popRelInt();
			x = popRelInt();
			bmp = popBitmap();

			ImageButton but = new ImageButton (Activity);
			but.setImageBitmap(bmp);	// normal state

		    /* Auto size */
		    if (w <= 0) {
		    	w = bmp.getWidth();
		    }
		    if (h <= 0) {
		    	h = bmp.getHeight();
		    }
		    but.layout(x, y, x+w, y+h);
		    but.setScaleType (ImageButton.ScaleType.CENTER_CROP);

		    CurrWin.addView(but);
			pushControl(but);

			epos = getAddr();	// Click address
			if (epos < 0 || epos > ebytes) {
				error("Invalid button address "+epos);
				return;
			}

			but.setOnClickListener(new View.OnClickListener(){
			/**
			 * Handle button clicks
			 */
			@Override
				public void onClick(View v) {
					ExctrImageButton tappedButton = (ExctrImageButton )v;
					if (inInterrupt) {
						log("inInterrupt: Image Button click ignored");
						return;	// Ignore
					}
					if (SubProg != tappedButton.subProg) {
						log("Image Button ignored: subProg="+tappedButton.subProg);
						return;	// Ignore
					}
					startInterrupt(tappedButton.clickAddr, true);
				}
		    });
		} catch (Throwable e) {
			error("ImageButton: "+e.toString());
		}
	}

	void execTickbox()
 	/*
TICKBOX
	Control = TICKBOX create(Prompt, X, Y, W, H, Checked)
	Creates a tick box (checkbox).
	@return the control
	*/
	{
		int x, y, w, h;
		String prompt;
		boolean tick;

		tick = popBool();
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		prompt = popStr();

		CheckBox checkBox = new CheckBox(Activity);

		checkBox.setTextColor(CurrWin.paint.getColor());
	    	checkBox.setTypeface(CurrWin.paint.getTypeface());
		checkBox.setTextSize(0, CurrWin.paint.getTextSize());
		checkBox.setText(prompt);
		checkBox.setChecked(tick);
	    	if (w <= 0 || h <= 0) {
	    		CurrWin.paint.getTextBounds(prompt+"Ag", 0, prompt.length()+2, textBounds);
	    	}
		// With auto width, the box runs to 10 px short of the window's right edge, whatever x is.
		// The auto height adds a fixed 20 px that is not scaled by density.
		checkBox.layout(x, y, w>0 ? x+w : CurrWin.getWidth()-10,
				y+(h>0?h:(textBounds.height()*3/2+20)));

		CurrWin.addView(checkBox);
		pushControl(checkBox);
	}

	void execGetTicked()
	{
		pushBool(((CheckBox )popControl()).isChecked());
	}

	void execLabel()
	/*
LABEL
	Label = LABEL(Prompt, X, Y, W, H, Flags, Rotation, Color)
	Creates label using specified parameters.
	If w or h is 0 then the system assumes some reasonable auto-select values.
	Position 0,0 means top-left corner of current window.
	Text color, size and typeface are taken from the current window's paint.
	*/
	{
		int x, y, w, h;
		String prompt;

		int col = popInt();
		int rot = popInt();	// rotate (0-360)
		int flags = popInt();
		h = popRelInt();	// True coordinates
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		prompt = popStr();

		TextView text = new TextView(Activity);

	    	CurrWin.paint.getTextBounds(prompt, 0, prompt.length(), textBounds);
		// Auto width is the text width plus 10 px. Auto height is 1.5 times the measured text
		// height.
		text.layout(x, y, x+(w > 0 ? w : textBounds.width()+10),
				y+(h > 0 ? h : (textBounds.height()*3/2)));
	    	text.setBackgroundColor(col);
	    	text.setRotation(rot);

		// Set alignment
	    	int a = Gravity.LEFT;
	    	// Flag bits: 2 right, 1 centre horizontally, 8 bottom, 4 centre vertically. Right
	    	// overrides centre, and bottom overrides centre. For example, flags=10 gives right and
	    	// bottom, and flags=0 gives left and top.
	    	if ((flags & 2) == 2)
	    		a = Gravity.RIGHT;
	    	else if ((flags & 1) == 1)
	    		a = Gravity.CENTER_HORIZONTAL;

	    	if ((flags & 8) == 8)
	    		a |= Gravity.BOTTOM;
	    	else if ((flags & 4) == 4)
	    		a |= Gravity.CENTER_VERTICAL;
	    	else
	    		a |= Gravity.TOP;

	    	text.setGravity(a);
	    	// Set text color to current
		text.setTextColor(CurrWin.paint.getColor());
		// Set text size
		text.setTextSize(0, CurrWin.paint.getTextSize());
		text.setTypeface(CurrWin.paint.getTypeface());
		text.setText(prompt);

		CurrWin.addView(text);
		pushControl(text);
	}

	void execSetLabel()
	/*
.set
	Label.set(prompt)
	*/
	{
		String prompt;
		TextView txt;

		prompt = popStr();
		txt = (TextView) popControl();
		if (txt != null) {
			txt.setText(prompt);
		} else {
			strictError(".set: label is null");
		}
	}

	void execEditbox()
	/*
EDITBOX
	Edit = EDITBOX(X, Y, W, H, Text, Len, Flags)
	Creates a standard edit box at x,y with w and h size.
	@param	x, y	Coordinates in current window
	@param	w	Width. 0 = auto
	@param	h	Height. 0 = auto
	@param	text	Current text to display
	@param	len	Max text length
	@param	flags	1 - alfanumeric, 2 - password, 3 - number
	@param	changeEvent	Skip address past the TextChanged interrupt handler code
	@return	the control
	*/
	{
		String prompt;
		int x, y, w, h;
		int len;
		int type;
		int a;

		type = popInt();
		len = popInt();
		prompt = popStr();
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		// A 16-bit skip address. When it is non-zero, the handler code starts at the current epos
		// and execution jumps past it to a.
		a = getByte()<<8|getByte();
		ExctrEditText editbox = new ExctrEditText (Activity);

		if (a != 0) {
			if (a < 16 || a > ebytes) {
				error("Invalid editbox skip address "+a);
				return;
			}
			editbox.textChangeAddr = epos;
			epos = a;
		}
		editbox.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editbox.setTextColor(CurrWin.paint.getColor());
		// A len of 0 or less falls back to a 30-character limit.
		editbox.setFilters(new InputFilter[] { new InputFilter.LengthFilter (len>0?len:30) });
		if (type == 3) {
			// This replaces the text input type entirely, so the no-suggestions flag does not
			// apply to number boxes.
			editbox.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editbox.setTextSize(0, CurrWin.paint.getTextSize());
		editbox.setText(prompt);
		if (w <= 0 || h <= 0) {
			CurrWin.paint.getTextBounds(prompt+"Ag", 0, prompt.length()+2, textBounds);
		}
		editbox.layout(x, y, w > 0 ? x+w : CurrWin.getWidth()-10,
				y+(h > 0 ? h: (textBounds.height()*3/2 + (int )(20*Density))));

		CurrWin.addView(editbox);

		// Filter alpha numeric and password
		editbox.addTextChangedListener(new TextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {
                    int i;
                    // type 1 keeps only name characters and type 2 keeps only password characters.
                    // Other types are not filtered.
                    if (type == 1) {	// Filter ALFA
                        for (i=0; i<s.length(); i++) {
                            if ( !(isNameChar(s.charAt(i))) ){
                                s.delete(i, i+1);
                            }
                        }
                    } else if (type == 2) {
                        for (i=0; i<s.length(); i++) {
                            if ( !(isPasswordChar(s.charAt(i))) ){
                                s.delete(i, i+1);
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
		pushControl(editbox);
		editbox.created = true;
	}

	void execGetText()
	/*
.get
	Text string = Edit.get()
	Reads text from the edit box
	@return string
	*/
	{
		View editbox = popControl();
		if (editbox == null) {
			if (Strict) error("'.get': no editbox");
			else pushStr("");
			return;
		}
		pushStr(((EditText )editbox).getText().toString());
	}

	void execSetText()
	{
		String txt;
		EditText editbox;

		txt = popStr();
		editbox = (EditText )popControl();
		if (editbox == null) {
			if (Strict) error("'.set': no editbox");
			return;
		}
		editbox.setText(txt);
	}
	Spinner spinner;

void execDropdown()
{
/*
	Dropdown control() create(X, Y, W, H, Items(separated with comma), defaultItem)
	Creates combobox
*/
	int x, y, w, h, defaultItem;
	String str;
	defaultItem = popInt();
	h = popRelInt();
	w = popRelInt();
	y = popRelInt();
	x = popRelInt();
	str = popStr();

	ArrayList<String> l = new ArrayList<String>();
    	// Scan for items
	int b1, b2;

	b1 = 0;
	b2 = 0;
	// Items are split on commas. Empty items between adjacent commas are kept, but a trailing
	// comma adds none. "a,,b," gives "a", "", "b".
	while (( b2 < str.length() )) {
		if (str.charAt(b2) == ',') {
			l.add(str.substring(b1, b2));
			b2++;
	    		b1 = b2;
		} else
			b2++;
	}
	if (b2 > b1) {
		l.add(str.substring(b1, b2));
	}

	// Mode 1 is Spinner.MODE_DROPDOWN.
	spinner = new Spinner(Activity, 1);
	spinner.setBackgroundColor(0xff808080);

	log("spinner="+(spinner != null) + " w="+w+" h="+h);

	ArrayAdapter<String> adapter = new ArrayAdapter<String>(Activity,
	android.R.layout.simple_spinner_item, l);

	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);
	spinner.setGravity(Gravity.CENTER_HORIZONTAL);
	spinner.setSelection(defaultItem);

	if (w <= 0 || h <= 0) {
		// Only the first two characters of the first item are measured. For "Red" that is "Re".
		// The height is three times the text height.
		CurrWin.paint.getTextBounds(l.get(0)+"Ag", 0, 2, textBounds);
		w = textBounds.width();
		h = textBounds.height()*3;
	}
	spinner.layout(x, y, x+w, y+h);
	// add the listener
	log("spinner layout ok");

	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			log("setOnItemSelectedListener pos="+pos);
			try {
				spinner.setSelection(pos);
			} catch (Throwable e) {
				error("DropDown item sel: " + e.toString());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			log("onNothingSelected");
		}
	});
	CurrWin.addView(spinner);

	pushControl(spinner);

	log("dropdown end");
    }



	void execGetSelection()
	{
		try {
			pushInt(((Spinner )popControl()).getSelectedItemPosition());
		} catch (Throwable e) {
			error("DropDown sel: " + e.toString());
		}
	}

	void execGetSelectionText()
	{
		try {
			Spinner sp;
			// The spinner is read from the top of the stack before popSontrol removes it, so both
			// refer to the same control.
			sp = (Spinner )stack[stkLev-1].ptr;

			pushStr((String )((Spinner )popControl()).getSelectedItem());
			ArrayList<String> l = new ArrayList<String>(Arrays.asList("Agjy"));
			sp.setAdapter(new ArrayAdapter<String>(Activity, android.R.layout.simple_spinner_item, l));
		} catch (Throwable e) {
			error("DropDown text: " + e.toString());
		}
	}

	/*
COMBOBOX
	Creates a combobox layout (arrow image and text).
	The items and color parameters are popped but not used.
	*/
	void execCombobox()
	{
		int x, y, w, h;

		// Unused parameters
		popInt();
		popInt();
		popStr();

		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();

		popStr();

		log("execCombobox "+x+","+y+","+w+","+h);

		if (CurrWin == null) {
			strictError("Combobox - no parent window");
			// null is pushed so the script always gets a result, even with no window.
			pushControl(null);
		} else {
			LinearLayout lay = new LinearLayout (Activity);
			lay.setOrientation(LinearLayout.VERTICAL);
			lay.setLayoutParams(new LinearLayout.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			ImageView iv = new ImageView (Activity);
			iv.setImageResource(android.R.drawable.arrow_down_float);
			iv.setLayoutParams (new LinearLayout.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        lay.addView(iv);

			TextView tv = new TextView(Activity);
			tv.setText("Hello world");
			tv.setId(5);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

			tv.setTextSize(16.0f);
			tv.setPadding(5, 3, 0, 3);
	        lay.addView(tv);

			pushControl(lay);
		}
	}

	void execGetComboText()
	{
		try {
			pushStr(((ComboBox2)popControl()).getText().toString());
		} catch (Throwable e) {
			error("Combo text: " + e.toString());
		}
	}

    void execList() {
        if (inInterrupt && Strict) {
            error("'list' should not be called in an event handler");
        }

			int x, y, w, h;
        // Collect items to array
        int n = getByte();
        String[] itemArray = new String[n];
        // Items are popped last-first into descending slots, so the array keeps push order. With
        // "a","b","c" pushed, "c" lands in slot 2.
        for (int c = n-1; c >= 0; c--) itemArray[c] = popStr();

			h = popRelInt();
			w = popRelInt();
			y = popRelInt();
			x = popRelInt();

        listview = new ListView (Activity);
        listview.setAdapter(new ArrayAdapter<String>(Activity, android.R.layout.simple_list_item_1, itemArray));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExctrLayout.removeView(listview);
		// Selecting an item removes the list, pushes its 1-based position and releases the input
		// wait.
		pushInt(position+1);	// 1-based item index
		waitforInput = 0;
            }
        });

	listview.layout(x, y, x+w, y+h);
	listview.setBackgroundColor(0xff000000);

        ExctrLayout.addView(listview);
		for(int c=0; c < listview.getChildCount(); c++) {
			((TextView)listview.getChildAt(c)).setTextColor(Color.WHITE);
		}

        // The interpreter waits for a selection after the list is shown.
        waitforInput = 1;
    }
}
