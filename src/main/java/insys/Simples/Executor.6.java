package insys.Simples;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

public class Executor extends ExecutorBase implements ExecCodes {

	Random RandNum; // Random number generator

	// Menus
	String[] menuOpt = new String[50];
	int[] menuOptAddr = new int[50];


	int caseNum;

	boolean IsIntrptWait;  // interrupt has been suspended by 'WAIT'
	boolean HollowText;
	boolean ReadFail, WriteFail;		// read/write error

	SoundPool soundPool;

	DataOutputStream SaveOutput = null;
	DataInputStream SaveInput = null;

	int onQuitAddr, onSaveAddr;
	long waitTime; // wait until time in millisecs

	/**
	 * Stored layout: rows and cols as 16-bit unsigned chars, then every value in row-major order.
	 * For a 3D target the slice index is popped from the stack. Types run 1 to 6.
	 */
	void read2dArray(Object array, int type, boolean isArray) {
		try {
			int rows = SaveInput.readChar();
			int cols = SaveInput.readChar();
			int arrayOfArrays = 0;

			Bitmap[][] bmparray = null;
			boolean[][] bolarray = null;
			char[][] charray = null;
			int[][] intarray = null;
			double[][] dblarray = null;
			String[][] strarray = null;

			if (isArray) {
				arrayOfArrays = popInt();  // the 3rd dimension index
				switch (type) {
					case 1: bolarray = ((boolean[][][]) array)[arrayOfArrays]; break;
					case 2: charray = ((char[][][]) array)[arrayOfArrays]; break;
					case 3: intarray = ((int[][][]) array)[arrayOfArrays]; break;
					case 4: dblarray = ((double[][][]) array)[arrayOfArrays]; break;
					case 5: strarray = ((String[][][]) array)[arrayOfArrays]; break;
					case 6: bmparray = ((Bitmap[][][]) array)[arrayOfArrays]; break;
					default:
						error("Read array: Invalid type "+type);
						return;
				}
			}
			else {
				switch (type) {
					case 1: bolarray = (boolean[][]) array; break;
					case 2: charray = (char[][]) array; break;
					case 3: intarray = (int[][]) array; break;
					case 4: dblarray = (double[][]) array; break;
					case 5: strarray = (String[][]) array; break;
					case 6: bmparray = (Bitmap[][]) array; break;
					default:
						error("Read array: Invalid type "+type);
						return;
				}
			}

			for (int n=0; n<rows; n++) {
				for (int m=0; m<cols; m++) {
					// Load in order of rows then cols
					boolean bol = false;
					char cha = 0;
					int itg = 0;
					double rel = 0;
					String str = null;
					Bitmap bmp = null;
					switch (type) {
						case 1: bol = SaveInput.readBoolean(); break;
						case 2: cha = SaveInput.readChar(); break;
						case 3: itg = SaveInput.readInt(); break;
						case 4: rel = SaveInput.readDouble(); break;
						case 5: str = SaveInput.readUTF(); break;
						case 6: bmp = readBitmap(); break;
					}

					// Values outside the current array bounds are read but dropped
					switch (type) {
						case 1: if (n<bolarray.length && m<bolarray[0].length) bolarray[n][m] = bol; break;
						case 2: if (n<charray.length && m<charray[0].length) charray[n][m] = cha; break;
						case 3: if (n<intarray.length && m<intarray[0].length) intarray[n][m] = itg; break;
						case 4: if (n<dblarray.length && m<dblarray[0].length) dblarray[n][m] = rel; break;
						case 5: if (n<strarray.length && m<strarray[0].length) strarray[n][m] = str; break;
						case 6: if (n<bmparray.length && m<bmparray[0].length) bmparray[n][m] = bmp; break;
					}
				}
			}
		}
		catch (Throwable e) {
			// Only the first read failure is reported, and only under Strict; later failures stay
			// silent until ReadFail is cleared.
			if (!ReadFail) {
				ReadFail = true;
				if (Strict)
					error("Read 2D array: "+typeName(type)+": "+e.toString());
			}
		}
	}

	void writeBitmap( Bitmap bmp ) {
		try {
			if (bmp==null) {
				// writeBitmap and readBitmap must agree on this length-prefixed layout.
				SaveOutput.writeInt(0);  // bitmap length of 0 is used in file to mean null bitmap
				return;
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The quality setting is ignored for PNG, which is lossless.
			bmp.compress( Bitmap.CompressFormat.PNG, 100, outputStream );
			byte[] bitmapdata = outputStream.toByteArray();
			SaveOutput.writeInt(bitmapdata.length);  // bitmap length
			SaveOutput.write(bitmapdata, 0, bitmapdata.length);  // bitmap data
		}
		catch (Throwable e) {
			if (!WriteFail) {
				WriteFail = true;
				strictError("writeBmp: "+ e.toString());
			}
		}
	}

	Bitmap readBitmap() throws Throwable {
		int size = SaveInput.readInt();
		// Negative lengths are also treated as null.
		if (size <= 0)  // zero is used to save a null Bitmap
			return null;
		byte[] data = new byte[size];
		SaveInput.read(data, 0, size);
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, size);
		if (bmp == null)
			log("Can't load bitmap, size "+size);
		return bmp;
	}

	// Extended codes

	// Returns false to leave the execution loop (error, dialog or wait)
	boolean extendedCode() {
		// The extended opcode byte is offset by 255, so byte 0 selects case 255 and byte 3 selects
		// case 258 (max); the default message reports the raw byte.
		int b = (short) (ebuf[epos++] & 255) + 255;
		switch (b) {

			case 255: execWriteArraySlice(); break;
			case 256: execReadArraySlice(); break;
			case 257: execReadArraySlice2(); break;

			case 258: {  // max
				pushInt(Math.max(popInt(), popInt()));
				break;
			}

			case 259: {  // min
				pushInt(Math.min(popInt(), popInt()));
				break;
			}

			case 260: {  // On rotation event
				// The handler body starts right after the two-byte skip address, so that is where
				// the event will jump in; getAddr then moves execution past the body. Valid
				// targets lie from 16 to ebytes.
				Run.onRotateAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onRotate skip address " + epos);
				break;
			}

			case 261: {  // On move event
				Run.onMoveAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onMove skip address " + epos);
				break;
			}

			case 262: {  // On touch event
				Run.onTouchAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onTouch skip address " + epos);
				return true;
			}

			case 263: {  // OnSave event
				if (SubProg) {
					if (Strict)
						error("When running as a subapp, ONSAVE will be ignored");
					break;
				}
				onSaveAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onSave skip address " + epos);
				return true;
			}

			case 264: {  // OnQuit event
				onQuitAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onQuit skip address " + epos);
				return true;
			}

			case 265: execOnWait();    break;

			case 268:	 execMenu();	break;
			case 269:  execMenuCase();	break;

			case 270: execList();  return false;

			case 271: execFileList();  return false;

			case 274:	// MessageBox
				if (inInterrupt && Strict)
					error("'messagebox' should not be called in an event handler");
				msgBox(popStr());
				return false;

			case 273:	execConfirm();  return false;

			case 275:  showTip(popStr());	return false;

			case 276: execInputbox();  return false;

			case 279: execSetScrollH();  break;

			case 277: {  // enable
				View v = popControl();
				if (v == null)
					return strictError("'enable' failed: no control");
				v.setEnabled(true);
				break;
			}

			case 278: {  // disable
				View v = popControl();
				if (v == null)
					return strictError("'disable' failed: no control");
				v.setEnabled(false);
				break;
			}

			case 280:	 execLabel();  break;

			case 281:  execButton();	break;

			case 292:  execImageButton();  break;

			case 283: execEditbox();  break;

			case 293:	execSetLabel();  break;

			case 284:  execGetText();	break;

			case 294:  execSetText();	break;

			case 285:	 execTickbox();  break;

			case 286:	execGetTicked();  break;

			case 287:	 execDropdown();  break;

			case 288: execGetSelection(); break;

			case 289: execGetSelectionText(); break;

			case 290: execCombobox();  break;

			case 291: execGetComboText(); break;

			case 295: {  // control width
				int v = 0;
				View view = popControl();
				if (view != null)
					v = view.getWidth();
				// Pixels are scaled into relative units: a width of 540 with RelativeSize 1000 and
				// ScreenMin 1080 gives 500.
				if (RelativeSize >= 100)
					v = (v * RelativeSize) / ScreenMin;
				pushInt(v);
				break;
			}

			case 296: {  // control height
				int v = 0;
				View view = popControl();
				if (view != null)
					v = view.getHeight();
				if (RelativeSize >= 100)
					v = (v * RelativeSize) / ScreenMin;
				pushInt(v);
				break;
			}

			case 297: execMoveControl();  	break;

			case 298: execResizeControl();  break;

			case 299: execDestroyControl();  break;


			case 410: pushBitmap( execReadBitmap() );  break;

			case 411: execLoadFileBitmap(); break;

			case 412: saveBitmap();  break;

			case 413:	execReadAudio();  break;

			case 414: { // LoadAudio
				String name = popStr();
				String path = simplesPath(name);
				// Zero stands for failure here, including when the path is rejected.
				int audio = (path == null) ? 0 : soundPool.load(path, 1);
				if (audio==0)
					log("loadaudio failed: '"+name+"'");
				pushAudio(audio);
				break;
			}

			case 415:	execPlayAudio();  break;

			case 416:  execResizeBitmap();  break;

			case 420: { // Interrupt wait
				int intrptDly = popInt();  // Milliseconds to wait
				// The deadline is based on elapsedRealtime, which is monotonic, so wall-clock
				// changes do not affect it.
				waitTime = SystemClock.elapsedRealtime()+intrptDly;
				if (inInterrupt)
					IsIntrptWait = true;
				return false;
			}

			case 421: execDlgWait();
				return false;

			case 422: {  // random seed
				int seed = popInt();
				RandNum.setSeed(seed);
				break;
			}

			case 423: Activity.openOptionsMenu();	break;

			case 424: {  // Syslog
				String msg = popStr();
				log(Activity.CurrScript+": "+msg);
				break;
			}

			case 425: Strict = popBool();  break;

			case 426:	execSystem();  break;

			case 427: Activity.ShowFullScreenAd();  break;

			case 428: {  // file exists
				String fname = popValidStr();
				String path = simplesPath(fname);
				// A path outside SimplesDir reports false.
				pushBool(path != null && new File(path).exists());
				break;
			}

			case 429: { // Zero relative GetByte--start at 0
				int arraytype = popInt();
				int value = popInt();
				// Byte index 0 is the lowest byte. For 0x12345678, index 1 gives 0x56. The
				// unsigned shift keeps the top byte from being sign-extended. Java masks the shift
				// count to 5 bits, so index 4 gives byte 0 again.
				pushInt((value >>> (arraytype*8)) & 255);
				break;
			}

			case 430:  execRun();	break;

			case 431: execArgs(); break;

			case 432:  // quit
				log("QUIT");
				Abort = true;
				break;

			case 433:  // end
				// In a subapp, end returns to the caller instead of stopping the program.
				if (SubProg) {
					endSubProg();
					break;
				}
				else
					Abort = true;
				break;

			case 434: addScore(); return false;

			case 435: getScores();  return false;

			case 436: {  // check name
				String name = popValidStr().toLowerCase();
				pushBool( checkName(name) );
				break;
			}

			case 437:  execRequest(); return false;

			case 438: {  // country
				Locale locale = Activity.getResources().getConfiguration().locale;
				pushStr(locale.getCountry());
				break;
			}

			case 440:  pushStr(popValidStr().toLowerCase());  break;

			case 441:  pushStr(popValidStr().toUpperCase());  break;

			case 442: pushStr(String.valueOf(popBitmap()));  break;

			case 445: execBold();  break;

			case 446: execItalic(); break;

			case 447: HollowText = popBool();  break;

			case 448: execShowc();	break;

			case 490:	arrayRepeat();  break;

			case 491: array2dRepeat();  break;

			case 492:  arrayRowRepeat();  break;

			case 500: RelativeSize = popInt(); break;

			case 501:  // full screen
				boolean t = popBool();
				if (t)	// true
					Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				else
					Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;

			case 502:	{
				int imode = popInt();  // requested screen orientation
				Activity.setRequestedOrientation(imode);
				return false;
			}

			case 503: execStopAutodim();	break;

			default: error("Unknown extended instruction "+	(ebuf[epos-1] & 255) +
					" at address "+(epos-1));  break;
		}
		// quit and end set Abort, which makes the caller leave the execution loop.
		return !Abort;
	}

	/**
	 * Both paths are made canonical, so ".." and links are resolved before the check. The prefix
	 * ends with a separator so a sibling directory whose name merely starts with the base name is
	 * rejected. Any path outside SimplesDir, or an IOException, yields null.
	 */
	private String simplesPath(String name) {
		try {
			String base = new File(SimplesDir).getCanonicalPath();
			// The name is appended to SimplesDir as given, with no separator added.
			String path = new File(SimplesDir + name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (path.equals(base) || path.startsWith(prefix))
				return path;
		}
		catch (IOException e) {
		}
		return null;
	}

	void execStopAutodim() {
		boolean t = popBool();
		if (t)	// true
			Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void execOnWait() {
		// The two-byte big-endian skip address is read first, so onWaitAddr points at the handler
		// body. A value of 0 turns the event off and execution falls straight through.
		int skip = (getByte() << 8) | getByte();
		if (skip != 0) {
			Run.onWaitAddr = epos;
			epos = skip;
		}
		else Run.onWaitAddr = 0;  // turn off event

		if ((epos < 16) || (epos > ebytes))  // Invalid address
			error("Invalid onwait skip address " + epos);

		// The interval is popped even when the event is turned off, which keeps the stack
		// balanced.
		Run.onWaitMilli = popInt();
		Run.onWaitTime = SystemClock.elapsedRealtime(); // Start timing
	}

	void execMenu() {  // Display menu
		inMenu = true;
		for (int i=0; i<50; i++)
			menuOpt[i] = null;
		caseNum = 0;
	}

	void execMenuCase() {  // MenuOpt <label>
		int addr = getAddr();  // Get address of success code from jump

		menuOpt[caseNum] = popStr();
		// An empty label does not advance caseNum, so the next option reuses the slot. This keeps
		// menuOptAddr indices matching the listed options. Both arrays hold 50 entries.
		if ((menuOpt[caseNum] == null) ||  (menuOpt[caseNum].length() <= 0)) {	// no label string
			menuOpt[caseNum] = null;
		}
		else	// non-null menu string
			menuOptAddr[caseNum++] = epos;
		epos = addr;
	}

	/**
	 * A selection is dropped while input is awaited or another interrupt is running.
	 */
	void menuOptionSelected(int opt) {
		if (waitforInput != 0) {
			log("WaitForInput: Menu event ignored");
			sound(600, 100);
			return;
		}
		if (inInterrupt) {
			log("inInterrupt: Menu event ignored");
			return;
		}
		startInterrupt(menuOptAddr[opt], true);
	}

	void execLoadFileBitmap() {
		String fileName = popStr();
		String path = simplesPath(fileName);
		Bitmap myBitmap = (path == null) ? null : BitmapFactory.decodeFile(path);
		pushBitmap(myBitmap);
	}

	Bitmap execReadBitmap() {  // Read bitmap resource address
		int ba1 = getByte();
		int ba2 = getByte();
		int ba3 = getByte();
		// 24-bit big-endian address of the resource. Zero stands for a null bitmap. The resource
		// holds a three-byte length followed by the image data.
		int pos = (ba1 << 16) | (ba2 << 8) | ba3;
		if (pos == 0)  // Address of null?
			return null;
		else if ((pos<16) || (pos>RunLen)) {
			msgBoxLog("Invalid bitmap address " + pos);
			return null;
		}
		int len = getTriByte(pos);	// length of bitmap resource
		pos += 3;

		// Restore the PNG/JPEG signature bytes so that Android recognizes the data.
		if ((ebuf[pos] == 0)) { // Value was 0, now 137
			ebuf[pos] = (byte) 137;
			ebuf[pos + 1] = (byte) 80;
			ebuf[pos + 2] = (byte) 78;
			ebuf[pos + 3] = (byte) 71;
		} else if (ebuf[pos] == 1) { // Value was 1, now 255
			ebuf[pos] = (byte) 255;
			ebuf[pos + 6] = (byte) 74;
			ebuf[pos + 7] = (byte) 70;
			ebuf[pos + 8] = (byte) 73;
			ebuf[pos + 9] = (byte) 70;
		}

		// The image is decoded straight from ebuf without copying it.
		Bitmap bmp = BitmapFactory.decodeByteArray(ebuf, pos, len);
		if (bmp==null)
			error("Can't load bitmap, size "+len);

		return bmp;
	}

	void execGetBitmap() {
		// Crop and return a bitmap fragment
		int height = popRelInt();  // height
		int width = popRelInt();  // width
		int y = popRelInt();
		int x = popRelInt();
		Bitmap bmp = popWindow().mBitmap;
		if (bmp==null) {
			strictError("GETBITMAP: Window has no bitmap");
			pushBitmap(null);
			return;
		}
		if (x<0) {
			log(".bitmap: Negative value, x="+x);
			x = 0;
		}
		if (y<0) {
			log(".bitmap: Negative value, y="+y);
			y = 0;
		}
		// An origin outside the bitmap gives null rather than an error.
		if (x >= bmp.getWidth()) {
			pushBitmap(null);
			return;
		}
		if (y >= bmp.getHeight()) {
			pushBitmap(null);
			return;
		}
		// The size is clipped to the bitmap, and 0 means "to the edge". With a width of 100, x=30
		// and width 0 the result is 70; x=80 with width 50 is clipped to 20.
		if (x + width > bmp.getWidth()) width = bmp.getWidth() - x;
		if (y + height > bmp.getHeight()) height = bmp.getHeight() - y;
		if (width == 0) width = bmp.getWidth() - x;
		if (height == 0) height = bmp.getHeight() - y;
		try {
			bmp = Bitmap.createBitmap(bmp, x, y, width, height);
			pushBitmap(bmp);
		}
		catch (Throwable ee) {
			error("GETBITMAP function failed: "+ee.toString());
		}
	}

	void saveBitmap() {  // save bitmap to a file
		Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
		// The file name is popped before the bitmap, so the bitmap was pushed first. The result is
		// pushed as a bool.
		String filename = popStr();

		Bitmap bmp = popBitmap();

		// The extension match is case-sensitive.
		if (filename.endsWith(".jpeg") || (filename.endsWith(".jpg")))
			fmt = Bitmap.CompressFormat.JPEG;
		else if (filename.endsWith(".png"))
			fmt = Bitmap.CompressFormat.PNG;
		else {
			msgBox("Unknown file format: '"+filename+"' (only .png, .jpg, .jpeg are supported)");
			pushBool(false);
			return;
		}

		try {
			String path = simplesPath(filename);
			if (path == null)
				throw new IOException("Invalid file name: '"+filename+"'");
			FileOutputStream out = new FileOutputStream(path);
			bmp.compress(fmt, 100, out);
			out.close();
			pushBool(true);
		}
		catch (Throwable e) {
			log(".save:"+e.toString());
			msgBox( e.toString());
			pushBool(false);
		}
	}

}
