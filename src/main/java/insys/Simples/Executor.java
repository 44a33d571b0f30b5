package insys.Simples;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

//-------------------------------------------------------
// The main execution engine

public class Executor extends ExecutorBase implements ExecCodes
 {		
   /**
    * Sizes subrForLev, retAddr and subrVar; execSubroutine refuses a call once subrLev reaches 126
    * and startInterrupt refuses at 126 too, so every index used stays within 0..126.
    */
   protected static final int	MAX_SUBR_LEV = 127;		// max function call nesting
   /**
    * Sizes the five per-loop arrays below; execFor and execFloatFor raise an error when the
    * incremented forLev reaches 127.
    */
   protected static final int	MAX_FOR_NESTING = 127;		// max for nesting
   /**
    * execWindow counts dialogs in Dialogs and refuses to build a third one, giving back the count
    * it took.
    */
   protected static final int   MAX_DIALOGS = 2;                // max sticky (non-button) dialogs
   /**
    * RelativeSize starts at this value and dialogs are built with it; once RelativeSize is at
    * least 100, getters such as TOUCHX scale pixels by RelativeSize/ScreenMin, so a touch at x=540
    * on a screen whose short side is 1080 reads back as 540*480/1080 = 240.
    */
   protected static final int   SCALE_FACTOR = 480;             // reference size for RelativeSize
   
   /**
    * Rebuilt on each createFilelist call, including the recursive calls made when a directory
    * entry is chosen.
    */
   AlertDialog.Builder builder;
   /**
    * In the code shown it is used only by addScore, to compute the checksum appended to the score
    * record.
    */
   Licensor         Licensor;
   /**
    * Opened by OPEN with mode 1 or by onSaveEvent, and set back to null by CLOSE with mode 1;
    * every write method checks it for null before writing.
    */
   DataOutputStream SaveOutput = null;     // the .save file
   DataInputStream  SaveInput = null;      // .."
   /**
    * Set by the first failing write so only one strictError is raised; OPEN for output and
    * onSaveEvent reset it to false.
    */
   boolean          WriteFail;             // read/write error
   /**
    * The read-side counterpart, set by the first failing read and reset by OPEN for input; READ_OK
    * pushes its negation.
    */
   boolean          ReadFail;              // .."
   boolean          Debug;
   /**
    * When true, show() draws text with a STROKE style, giving outlined letters; set by the
    * HOLLOWTEXT opcode.
    */
   boolean          HollowText;
   /**
    * Set before each HttpTask starts and cleared by the background task after it has pushed its
    * reply; execute runs no instructions while it is true.
    */
   boolean          WaitforConnect;        // waiting for a connection
   /**
    * Distinguishes a WAIT issued inside a handler: execute keeps honouring waitTime while this is
    * set, even though inInterrupt is true.
    */
   boolean			IsIntrptWait;		// interrupt processing is waiting: suspended by 'WAIT'

   /**
    * The full request URL built by addScore, getScores or execRequest; HttpTask reads it on its
    * background thread.
    */
   String			HttpStr;
   
   /**
    * Holds the flag popped by execDialog so execWindow can copy it into the new dialog window's
    * touchAway field.
    */
   boolean          touchAway;
   /**
    * Created with five streams on the music stream; the ids returned by load are the audio values
    * scripts hold.
    */
   SoundPool        soundPool;
   /**
    * Each sound request adds two integers to its queue, the duration first and then the frequency,
    * in the order used by both SOUND and sound().
    */
   SoundGen         soundThread;        // sound generator thread
   
   // Start, stop and step values of nested FOR loops are kept so they don't have to be
   // recalculated on each iteration
   int[]  step = new int[MAX_FOR_NESTING];           // for-next Step
   /**
    * Limit of each integer FOR level, kept with step so execEndFor compares against it without
    * re-evaluating the expression.
    */
   int[]  to = new int[MAX_FOR_NESTING];             // "   To
   /**
    * Float counterparts used by execFloatFor and execFloatEndFor; they share forLev and forVarNo
    * with the integer loops.
    */
   double[] floatStep = new double[MAX_FOR_NESTING]; // "   FloatStep
   double[] floatTo = new double[MAX_FOR_NESTING];   // "   FloatTo
   /**
    * Variable slot of each loop level, read back by the ENDFOR opcodes, which carry only a jump
    * address.
    */
   byte[] forVarNo = new byte[MAX_FOR_NESTING];      // "   For variable no.
   /**
    * -1 means no loop is open; a byte, so 127 is the highest value it can hold before the nesting
    * check fires.
    */
   byte forLev;                                      // "   nesting (ie nested for-next statements)

   /**
    * Restored by execReturn, which drops any FOR levels a procedure opened and did not finish.
    */
   byte[] subrForLev = new byte[MAX_SUBR_LEV];    // forLev at point of call
   /**
    * Indexed by the level number of the call, and holds the address just past the call's two-byte
    * operand.
    */
   int[] retAddr = new int[MAX_SUBR_LEV];         // byte address to return to after call   
   /**
    * Local variables of each call level, 64 slots per level, held as boxed objects so one slot
    * can hold an int, a double or a reference. The row is indexed by subrLev, so a local index
    * must be below 64 and nesting below 127.
    */
   Object[][] subrVar = new Object[MAX_SUBR_LEV][64];     // subroutine variables
   /**
    * Level 0 is the main program; each call and each interrupt handler takes one level and its own
    * row of subrVar.
    */
   int subrLev;                                   // subroutine call nesting

   /**
    * Filled by execMenuCase with the address of each non-empty label's inline handler;
    * menuOptionSelected starts an interrupt at the chosen entry.
    */
   int[]     menuOptAddr = new int[MAX_MENU_OPTIONS];    // array of option addresses in menu
   /**
    * clearData and execMenu null the first 50 entries, so that many labels are reset per menu.
    */
   String[]  menuOpt = new String[MAX_MENU_OPTIONS];    // option labels; SimplesActivity builds its options menu from them
             
   /**
    * Display density used to turn fixed dp padding into pixels when buttons and edit boxes size
    * themselves.
    */
   float Density;
   
   /**
    * Holds only the most recent dropdown; each execDropdown call replaces it.
    */
   Spinner spinner;     
   /**
    * The LIST control; it is removed from ExctrLayout when an item is clicked or when the back key
    * answers the list.
    */
   ListView  listview;
   // Touch screen position, spacing and time
   int touchAction;
   /**
    * Set to -1 by InitExec so scripts can tell that no touch has happened; touchX2 and touchY2 are
    * also -1 whenever fewer than two pointers are down.
    */
   int touchX, touchY, touchX2, touchY2;
   /**
    * Distance in pixels between the first two pointers, or 0 with a single pointer, computed by
    * getFingerSpacing.
    */
   int touchSpacing = 0;
   /**
    * Event time from the MotionEvent, in the uptime clock's milliseconds; TOUCHTIME truncates it
    * to int.
    */
   long touchMsecs;
   /**
    * Compared against SystemClock.elapsedRealtime in execute and set by the WAIT opcode to now
    * plus the requested delay.
    */
   long waitTime;                   // time to wait: wait until this time in millisecs (0 = none)
   /**
    * A copy made with MotionEvent.obtain; execute replays it once the handler has ended and then
    * recycles it.
    */
   MotionEvent HoldTouchEvent;      // touch event held back during an interrupt
   /**
    * Whether the held touch came from a dialog popup, passed on unchanged when the touch is
    * replayed.
    */
   boolean HoldTouchFromDlg;
   /**
    * The window that was current when the touch was held; execute replays the touch only if the
    * same window is still current.
    */
   ExctrWin HoldTouchWin;
   /**
    * Set by execRun to the stack level below the caller's arguments; ARGS counts received
    * arguments as stkLev minus this value, and END in a subapp rewinds the stack relative to it.
    */
   int HoldStkLev;                  // stack level at RUN
   /**
    * How many times HttpTask tries the URL: 2 for score calls, or the script's value with a
    * minimum of 1 for REQUEST.
    */
   int NumAttempts;
   /**
    * Count of non-empty menu labels gathered since the last MENU, and also the index the next
    * label is written to.
    */
   int caseNum;
   /**
    * The root content view that holds MainWin and any LIST view, installed by InitExec.
    */
   FixedLayout ExctrLayout;
   /**
    * Created fresh on each InitExec; RANDOMIZE reseeds it for a repeatable sequence.
    */
   Random RandNum;                  // random number generator
   /**
    * Typeface style constants that execFont, execBold and execItalic add together, so BOLD plus
    * ITALIC gives the BOLD_ITALIC style.
    */
   int Italic = Typeface.NORMAL;   // Text formatting
   int Bold = Typeface.NORMAL;
   
   /**
    * 0 means no ONSAVE handler is registered; onSaveEvent does nothing then.
    */
   int onSaveAddr = 0;             // OnSave handler address
   /**
    * Copied from the activity by setDimensions on init and on every rotation.
    */
   int ScreenW, ScreenH;           // The screen size
   String FontFamily = "Arial";
   /**
    * lastTime is the time of the previous execute call, used to spot gaps of more than 400 ms for
    * logging; prevTime is recorded on each return.
    */
   long prevTime, lastTime;
   /**
    * A single scratch rectangle reused by every text measurement, so its contents are valid only
    * right after getTextBounds.
    */
   Rect textBounds = new Rect();
   /**
    * Pattern "0" gives at least one integer digit; FLOAT_TO_STR_DP sets the fraction digits before
    * each format, so 3.14159 with 2 digits becomes "3.14".
    */
   DecimalFormat DecFormat = new DecimalFormat("0"); 
   
   
//----------------------------------------------
// Constructor
   
   public Executor(Activity in_Act)
    {Activity = (SimplesActivity)in_Act;
     // The activity has just been cast to SimplesActivity on the line above, so any other Activity
     // type throws ClassCastException here.
     Licensor = new Licensor(Activity);
     Density = Activity.getResources().getDisplayMetrics().density;
     
     // The first 40 stack slots are created once so later pushes can fill existing entries.
     for (int p = 0; p < 40; p++)
      stack[p] = new stackVal();
    }

//----------------------------------------------
// Initialise the run-time engine
   
   public boolean InitExec()
    {try
      {

       // The run's own name names the save file and the score flag, also on an autorun start.
       Activity.CurrScript = new File(Activity.CurrRunName).getName().replaceFirst("\\.run$", "");
       // Every run starts from cleared flags so nothing carries over from an earlier script or
       // subapp.
       HollowText = Debug = WaitforConnect = Strict = SubProg = ReadFail = WriteFail = IsIntrptWait = inMenu = inInterrupt = Abort = false;
       SaveOutput = null; SaveInput = null;
       
       // Full-screen mode hides the status bar; the STATUSBAR opcode can later set or clear the
       // same flag.
       Activity.getWindow().setFlags
         (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    		WindowManager.LayoutParams.FLAG_FULLSCREEN);

       // Slot 0 holds the main program's state and slot 1 is used by RUN for a subapp; Run starts
       // at slot 0 and records the live variable tables so they can be found again after a subapp.
       RunData[0] = new runData();
       RunData[1] = new runData();   
       Run = RunData[0];
       Run.arrayVar = ArrayVar;
       Run.winVar = winVar;
       Run.winType = winType;
       Run.bmpVar = bmpVar;
       Run.strVar = strVar;
       Run.floatVar = floatVar;
       Run.intVar = intVar;
       Run.boolVar = boolVar;

       // Globals are cleared before the handler addresses and counters below are reset.
       clearData();  // start with fresh data structures
       
       HoldTouchEvent = null;
       // Zero addresses disable every event handler until the script registers new ones.
       Run.onRotateAddr = Run.onTouchAddr = Run.onMoveAddr = Run.onWaitAddr = OnDlgAddr = OnDlgAddr2 = Dialogs = subrLev = stkLev = HoldStkLev = onSaveAddr = Run.onQuitAddr = 0;
       intrptSavePos = 0;
       touchMsecs = waitTime = 0; 
       // -1 means no FOR loop is open, which BREAK_FOR and the ENDFOR opcodes check.
       forLev = -1;
        
       // -1 tells scripts that no touch has been seen yet.
       touchX = touchY = touchX2 = touchY2 = touchAction = -1;
       waitforInput = 0;
       // Relative scaling at 480 is active from the start because it is at least 100.
       RelativeSize = SCALE_FACTOR;
       HoldRelativeSize = SCALE_FACTOR;
       FontFamily = "Arial";
       Italic = Bold = Typeface.NORMAL;
       Popup2 = Popup1 = null;
       WaitDlg2 = WaitDlg = null; 

       // Up to five sounds can play at once.
       soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
       // The sound thread is started here for the whole run and is fed through its queue.
       soundThread = new SoundGen(Activity);
       soundThread.start();
       
       // A new layout replaces any previous content view, so each run builds its windows from
       // scratch.
       ExctrLayout = new FixedLayout(Activity); 
	   Activity.setContentView(ExctrLayout);
       
       setDimensions();
	   // MainWin covers the whole screen and is also the first window interrupts return to.
	   MainWin = CurrWin = intrptSaveWin = new ExctrWin(Activity, 0, 0, ScreenW, ScreenH);
       ExctrLayout.addView(MainWin);
	   // Global control slot 0 is preset to the main window, tagged with class label 8, the same
	   // label WIN_ASGN stores.
	   winType[0] = 8;
	   winVar[0] = MainWin;
       RandNum = new Random();
      }
     catch (Throwable e) 
      {log("initExec: "+e.toString()); 
       msgBox(e.toString()); 
       return false;
      }
     return true;
    }

//---------------------------------------------- 
// Interpreter execution iterator
   
   public boolean execute()
    {int beyondThreshold;
     
     // 1 when more than 400 ms have passed since the previous call; it only decides whether
     // waiting states are logged.
     beyondThreshold = SystemClock.elapsedRealtime() > lastTime+400 ? 1:0;
     lastTime = SystemClock.elapsedRealtime();
     
     try 
      {
	   // A touch held back during a handler is replayed once no handler runs, but only if the
	   // window it was aimed at is still current.
	   if (!inInterrupt && HoldTouchEvent != null) 
		{if (HoldTouchWin == CurrWin)
          touchEvent(HoldTouchEvent, HoldTouchFromDlg);
         HoldTouchEvent.recycle();
         HoldTouchEvent = null;
		}
	   
   	   // ONWAIT timer: with onWaitMilli 500 and onWaitTime 1000 the handler fires on the first
   	   // call after 1500; onWaitTime is moved to now first, so the next period counts from this
   	   // firing.
   	   if (Run.onWaitAddr > 0 && !inInterrupt && lastTime > Run.onWaitTime + Run.onWaitMilli) 
		{Run.onWaitTime = lastTime;
		 startInterrupt(Run.onWaitAddr, true);
		}
	
          // While an HTTP request is pending no instruction runs; returning true keeps the caller
          // polling.
          if (WaitforConnect) 
           {if (beyondThreshold>0) log("WaitforConnect");
        	return true;
		   }
          // A deadline that has passed clears the wait; an unexpired one holds the main program,
          // but a handler that did not itself call WAIT may keep running.
          if (waitTime > 0)                                                                   // when false, nothing to do
		   if (SystemClock.elapsedRealtime() >= waitTime)
			{if (SystemClock.elapsedRealtime() - waitTime > 1000) log("***** clock="+SystemClock.elapsedRealtime()+" waitTime="+waitTime);
             waitTime = 0;
             IsIntrptWait = false;
		    }
		else
		  if (!inInterrupt || IsIntrptWait) 
           {if (beyondThreshold > 0) log("waitTime>400");
            prevTime = SystemClock.elapsedRealtime();
        	return true;
		   }
          // A dialog wait holds the main program but still lets handlers run, so the dialog's own
          // events are processed.
          if (WaitDlg2 != null && !inInterrupt) 
           {prevTime = SystemClock.elapsedRealtime();
    	    return true;
           }
          if (WaitDlg != null && !inInterrupt) 
           {prevTime = SystemClock.elapsedRealtime();
        	return true;
           }
          while(waitforInput == 0 && execInstruction()); 
      }							   
     catch(Throwable e) 
      {error(e.getMessage());
      }
     prevTime = SystemClock.elapsedRealtime();
     // Returns true while code remains, the byte at epos is not SUSPEND and no abort was requested.
     return (epos < ebytes && (ebuf[epos] & 0xFF) != SUSPEND && !Abort);
    }

//---------------------------------------------- 
// End an execution

   public void endExec()
    {log("endExec: Popup1="+Popup1+" .popup="+(Popup1 == null ? null:Popup1.popup)+" Popup2="+Popup2);
	 // An unexpired wait is logged to help trace why the script stopped.
	 if (waitTime > 0) log("Wait active: clock="+SystemClock.elapsedRealtime()+" waitTime="+waitTime);
	 // A running subapp is closed first so the main program's state is restored before clearing.
	 if (SubProg) endSubProg();
     // Setting Abort makes execute and execInstruction stop at once.
     Abort = true;
 	 // Orientation and keep-screen-on may have been set by ORIENTATION or STOPAUTODIM, so both are
 	 // released for the activity.
 	 Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
     Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     // Dialog popups are dismissed so none outlives the run.
     if (Popup1 != null && Popup1.popup != null) Popup1.popup.dismiss();
     if (Popup2 != null && Popup2.popup != null) Popup2.popup.dismiss();
     clearData();         // otherwise held in memory
    }
 
   /**
    * Besides the globals, the 50 menu labels and every local slot of every level are nulled so
    * windows, bitmaps and strings can be collected.
    */
   void clearData()
	{clearGlobals();	
   	 CurrWin = null;
   	 int i;
   	 for (i = 0; i < 50; i++)     
	  menuOpt[i] = null;
   	 for (i = 0; i < MAX_SUBR_LEV; i++)      
 	  for (int j = 0; j < 64; j++)
 	   subrVar[i][j] = null;	
	}
   
//----------------------------------------------
// Check for script termination
   
   public boolean finished()
    {return Abort;
    }

//---------------------------------------------- 
// Handle back key being pressed

   public boolean HandleBackKey()
    {log("HandleBackKey()");
     // Each kind of pending input is answered with a default: an empty string for the input box, 0
     // for a list whose items start at 1, false for confirm and nothing for OK; clearing
     // waitforInput lets execute resume.
     switch(waitforInput)
      {case WAITFOR_STR:
      	pushStr(""); 
      	waitforInput = 0;
      	return true;
         
       case WAITFOR_LIST:
    	ExctrLayout.removeView(listview);
    	pushInt(0); 
    	waitforInput = 0;
    	return true;
         
       case WAITFOR_CONFIRM:
       	pushBool(false);
       	waitforInput = 0;
       	return true;
         
       case WAITFOR_OK:
       	waitforInput = 0;
       	return true;
   	  }
     // With no input pending, a touch-away dialog is closed; false is returned when there was
     // none.
     return destroyButtonlessDialog();
    }

//----------------------------------------------
// Handle onQuitEvent
   
   boolean onQuitEvent()
	{log("hit onQuitAddr="+Run.onQuitAddr+" epos="+epos);
   	 // Starts the ONQUIT handler if one is registered and returns true; returns false otherwise.
   	 if (Run.onQuitAddr!= 0) startInterrupt(Run.onQuitAddr, true);
   	 if (Run.onQuitAddr == 0) return false;
   	 return true;
	}

//----------------------------------------------
// Handle rotation related methods
   
   public void onRotateEvent()
    {setDimensions();
 	 // Sizes are refreshed and the main window relaid out before the handler starts, so the
 	 // handler reads the new dimensions; while another handler runs, the rotation handler is
 	 // skipped, not queued.
 	 MainWin.resize(ScreenW, ScreenH);		// size and re-layout Main Window
 	 
	 if (!inInterrupt && Run.onRotateAddr != 0) startInterrupt(Run.onRotateAddr, true);
    }
   
   /**
    * ScreenMin is the divisor used by every relative-size conversion in this class.
    */
   void setDimensions()
	{ScreenW = Activity.ScreenW;
     ScreenH = Activity.ScreenH;
	 ScreenMin = Math.min(ScreenW, ScreenH);
	}

//----------------------------------------------
// Handle move related methods
   
   public void onMoveEvent()
    {if (!inInterrupt) 
	   if (Run.onMoveAddr != 0) 
	     startInterrupt(Run.onMoveAddr, true);
    }

//----------------------------------------------
// Handle a touch screen event
   
   public void onTouchEvent(MotionEvent event, boolean fromDlg)
	{if (inInterrupt)	// these events are best stored and performed at the end of the current Interrupt
      {if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE)
		{if (HoldTouchEvent == null)
    	  {HoldTouchEvent = MotionEvent.obtain(event);	// the framework recycles its own after dispatch
    	   // Only the first non-move event is kept during a handler; move events are dropped and
    	   // later ones are logged and lost.
    	   HoldTouchFromDlg = fromDlg;
    	   HoldTouchWin = CurrWin;
    	  } 
    	 else log("inInterrupt: Touch event ignored, action="+event.getAction()+" held="+HoldTouchEvent.getAction());
		}
   	  } 
     else touchEvent(event, fromDlg);
	}
   
  /**
   * Picks the topmost popup only if it can be touched away; when Popup2 exists but cannot be,
   * Popup1 is not considered.
   */
  void touchEvent(MotionEvent event, boolean fromDlg)
	{ExctrWin away = (Popup2 != null ? (Popup2.touchAway ? Popup2:null) : (Popup1 != null ? (Popup1.touchAway ? Popup1:null):null));
	 // True while the current window is a dialog other than the main window.
	 boolean dlg = (CurrWin != MainWin && CurrWin != null && CurrWin.inDialog());
	 int x = (int)event.getX(), y = (int)event.getY(); 
	 // A touch outside a touch-away dialog is dropped unless it is a DOWN that closes the dialog,
	 // in which case it goes on to be handled as a normal touch.
	 if (away != null && (x < away.getLeft() || x > away.getRight() || y < away.getTop() || y > away.getBottom()))
  	  if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN || !destroyButtonlessDialog()) return;
	 // While a dialog is current, touches that did not come through its popup are ignored.
	 if (dlg && !fromDlg) return;		// no touches outside an active sticky dlg
	 // Coordinates are made relative to the dialog's top-left corner so handlers see dialog-local
	 // positions.
	 touchX = dlg ? x-CurrWin.getLeft():x;
	 touchY = dlg ? y-CurrWin.getTop():y; 
	 touchX2 = (event.getPointerCount() < 2 ? -1:(int)event.getX(1)-(dlg ? CurrWin.getLeft():0));
	 touchY2 = (event.getPointerCount() < 2 ? -1:(int)event.getY(1)-(dlg ? CurrWin.getTop():0)); 
	 touchMsecs = event.getEventTime();
	 touchAction = event.getAction() & MotionEvent.ACTION_MASK;
	 touchSpacing = getFingerSpacing(event);
	 // Dialog touches go to the first dialog's handler when at most one dialog exists and to the
	 // second's otherwise; all other touches go to onTouchAddr.
	 int addr = dlg ? (Dialogs <= 1 ? OnDlgAddr:OnDlgAddr2):Run.onTouchAddr;
     if (addr > 0) startInterrupt(addr, false);
	}

  /**
   * Uses the same topmost-popup choice as touchEvent; returns true only if a dialog was destroyed.
   */
  boolean destroyButtonlessDialog()		// see if there is a buttonless dialog and destroy it
	{ExctrWin dlg = Popup2 != null ? (Popup2.touchAway ? Popup2:null) : Popup1 != null ? (Popup1.touchAway ? Popup1:null):null;
	 if (dlg == null) return false;
	 destroy(dlg);
	 return true;
	}
  
  /**
   * Euclidean distance between pointers 0 and 1, so points at (0,0) and (30,40) give 50.
   */
  private int getFingerSpacing(MotionEvent event) 
   {if (event.getPointerCount() < 2) return 0;
	double x = event.getX(0) - event.getX(1);
    double y = event.getY(0) - event.getY(1);
    return (int)Math.sqrt(x * x + y * y);
   }
  
//----------------------------------------------
// Handle a save event
  
  public void onSaveEvent()
	{log("OnSave addr="+onSaveAddr+" subprog="+SubProg);
	 // Nothing happens without a handler or inside a subapp; ONSAVE in a subapp is skipped when
	 // registered.
	 if (onSaveAddr == 0 || SubProg) return;
	 try
 	  {SaveOutput = new DataOutputStream(new BufferedOutputStream(Activity.openFileOutput(Activity.CurrScript+".save", Context.MODE_PRIVATE)));
 	  }
 	 catch (FileNotFoundException e)
 	  {log("OnSave open: "+e.toString());
 	   return;
 	  }
 	 // MODE_PRIVATE above replaces any earlier .save contents; the flag reset lets the handler's
 	 // first write failure be reported.
 	 WriteFail = false;
 	 int save = epos;
 	 // The handler runs synchronously from its address until an instruction returns false, and the
 	 // interrupted position is then restored; SaveOutput is not closed by this method.
 	 epos = onSaveAddr;
 	 while (execInstruction()) {}
 	 epos = save;
	} 


//----------------------------------------------
/*
 * Bytecode interpreter: decodes and runs one instruction at a time, covering stack,
 * variable, arithmetic, string, array, flow-control, window, sensor, bitmap and file operations.
 */

boolean execInstruction()
{
	// Addresses below 16 belong to the file header; epos equal to ebytes is the normal end of code
	// and is treated as a stop, not as an error.
	if (epos < 16 || epos > ebytes) return error("Invalid address "+epos);
	// A paused or suspended activity stops the loop without consuming the opcode, so execution
	// resumes at the same instruction.
	if (epos >= ebytes || Abort || Activity.Paused || Activity.Suspended) return false;
	
	// Masking gives opcodes 0..255; EXTENDED_CODE reaches the rest through a second byte.
	switch (ebuf[epos++]&0xFF)						// Switch on bytecode
	{
	case FALSE:
		pushBool(false);
		break;
	case TRUE:
		pushBool(true);
		break;
	case BYTE_VAL:
		pushInt(getByte()); 
		break;
	case SHORT_VAL:
		pushInt(getShort());
		break;
	case INT_VAL:
		pushInt(getIntVal());
		break;
	case FLOAT_VAL:
		pushFloat(getFloatVal());
		break;
	case STR_VAL:
		pushStr(getStr());
		break;
	case POP_STACK:
		// Type 0 marks the slot as empty; popping an empty stack is reported and nothing else
		// changes.
		if (stkLev<1) error("popStack: Stack empty !");
		else stack[--stkLev].type = 0;
		break;
	
//*****	Global and local variable access
	case CTRL_VAR:
		pushControl(winVar[getByte()]);
		break;
	case BOOL_VAR:
		pushBool(boolVar[getByte()]);
		break;
	// Char and int variables share intVar; only the assignment opcodes differ.
	case CHAR_VAR:
		pushInt(intVar[getByte()]);
		break;
	case INT_VAR:
		pushInt(intVar[getByte()]);
		break;
	case FLOAT_VAR:
		pushFloat(floatVar[getByte()]);
		break;
	case STR_VAR:
		pushStr(getStrObj(strVar[getByte()]));
		break;
	case BITMAP_VAR:
		pushBitmap(bmpVar[getByte()]);
		break;
	case AUDIO_VAR:
		// Audio ids are SoundPool ids kept in the integer table.
		pushAudio(intVar[getByte()]);
		break;
	case WIN_VAR:
		pushWindow((ExctrWin) winVar[getByte()]);
		break;
		
	case LOCAL_CTRL_VAR:
		// Local reads use the row of the current call level, so each procedure or handler sees
		// only its own 64 slots.
		pushControl((View) subrVar[subrLev][getByte()]);
		break;
	case LOCAL_BOOL_VAR:
		// Local booleans are stored as 1 or 0 (see LOCAL_BOOL_ASGN below), and any nonzero value
		// reads back as true.
		pushBool((getIntObj(subrVar[subrLev][getByte()]) != 0)); 
		break;
	case LOCAL_CHAR_VAR:
		pushInt(getIntObj(subrVar[subrLev][getByte()])); 
		break;
	case LOCAL_INT_VAR:
		pushInt(getIntObj(subrVar[subrLev][getByte()]));  
		break;
	case LOCAL_FLOAT_VAR:
		pushFloat(getFloatObj(subrVar[subrLev][getByte()]));
		break;
	case LOCAL_STR_VAR:
		pushStr(getStrObj(subrVar[subrLev][getByte()]));
		break;
	case LOCAL_BMP_VAR:
		pushBitmap((Bitmap) subrVar[subrLev][getByte()]);
		break;
	case LOCAL_AUDIO_VAR:
		pushAudio(getIntObj(subrVar[subrLev][getByte()]));
		break;
	case LOCAL_WIN_VAR:
		pushWindow((ExctrWin) subrVar[subrLev][getByte()]);
		break;
		
	case CTRL_ASGN:
	{
		// The variable index comes first and the class label byte after it, both from the code
		// stream.
		int num = getByte();
		winVar[num] = popControl();
		winType[num] = (byte) getByte();				// Set the class label
		break; 
	}
	case BOOL_ASGN:
		boolVar[getByte()] = popBool();
		break;
	case CHAR_ASGN:
		intVar[getByte()] = getCharVal(popInt());
		break;
	case INT_ASGN:
		intVar[getByte()] = popInt();
		break;
	case FLOAT_ASGN:
		floatVar[getByte()] = popFloat();
		break;
	case STRING_ASGN:
		strVar[getByte()] = popStr();
		break;
	case BITMAP_ASGN:
		bmpVar[getByte()] = popBitmap();
		break;
	case AUDIO_ASGN:
		intVar[getByte()] = popAudio();
		break;
	case WIN_ASGN:							
	{
		int num = getByte();
		ExctrWin win = (ExctrWin) winVar[num];
		winVar[num] = popWindow();
		// Window variables always get class label 8.
		winType[num] = 8;
		break;
	}
	case LOCAL_CTRL_ASGN:
		subrVar[subrLev][getByte()] = popControl();
		break;
	case LOCAL_BOOL_ASGN:
		subrVar[subrLev][getByte()] = (popBool() ? 1 : 0);
		break; 
	case LOCAL_CHAR_ASGN:
		subrVar[subrLev][getByte()] = getCharVal(popInt()); 
		break; 
	case LOCAL_INT_ASGN:
		subrVar[subrLev][getByte()] = popInt(); 
		break; 
	case LOCAL_FLOAT_ASGN:		
		subrVar[subrLev][getByte()] = popFloat(); 
		break; 
	case LOCAL_STR_ASGN:
		subrVar[subrLev][getByte()] = popStr(); 
		break; 
	case LOCAL_BMP_ASGN:
		subrVar[subrLev][getByte()] = popBitmap(); 
		break; 
	case LOCAL_AUDIO_ASGN:
		subrVar[subrLev][getByte()] = popAudio(); 
		break; 
	case LOCAL_WIN_ASGN:
		subrVar[subrLev][getByte()] = popWindow(); 
		break;
	
//*****	Arrays
	case ARRAY_DEF:
		// Local array definitions store the new array in the current level's row; STACK_ARRAY_DEF
		// passes no row.
		arrayDefn(subrVar[subrLev], false); 
		break; 
	case STACK_ARRAY_DEF:
		arrayDefn(null, true); 
		break; 
	case ARR_1D_VAR:
		pushArrayValue1d(ArrayVar); 
		break; 
	case ARR_2D_VAR:
		pushArrayValue2d(ArrayVar); 
		break; 
	case ARR_3D_VAR:
		pushArrayValue3d(ArrayVar); 
		break; 
	case ARR_1D_ASGN:
		arrayAsgn1d(ArrayVar); 
		break; 
	case ARR_2D_ASGN:
		arrayAsgn2d(ArrayVar); 
		break; 
	case ARR_3D_ASGN:
		arrayAsgn3d(ArrayVar); 
		break; 
	case ARR_PLUS_EQ:
		arrPlusEquals(ArrayVar); 
		break; 
	case ARR_MINUS_EQ:
		arrMinusEquals(ArrayVar); 
		break; 
	case LOCAL_ARR_1D_VAR:
		pushArrayValue1d(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_2D_VAR:
		pushArrayValue2d(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_3D_VAR:
		pushArrayValue3d(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_1D_ASGN:
		arrayAsgn1d(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_2D_ASGN:
		arrayAsgn2d(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_3D_ASGN:
		arrayAsgn3d(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_PLUS_EQ:
		arrPlusEquals(subrVar[subrLev]); 
		break; 
	case LOCAL_ARR_MINUS_EQ:
		arrMinusEquals(subrVar[subrLev]); 
		break; 
	case ARRAY_LEN:
		arrayLen(subrVar[subrLev]); 
		break; 
	case ARRAY_SLICE_LEN:
		arraySliceLen(); 
		break;
	case FILL_ARRAY_1D:
		fillArray1d(ArrayVar); 
		break; 
	case FILL_ARRAY_2D:
		fillArray2d(ArrayVar); 
		break; 
	case FILL_ARRAY_3D:
		fillArray3d(ArrayVar); 
		break; 
	case LOCAL_FILL_ARRAY_1D:
		fillArray1d(subrVar[subrLev]); 
		break; 
	case LOCAL_FILL_ARRAY_2D:
		fillArray2d(subrVar[subrLev]); 
		break; 
	case LOCAL_FILL_ARRAY_3D:
		fillArray3d(subrVar[subrLev]); 
		break; 
	case STACK_ARR_1D_ASGN:
		stackArray1dAsgn(); 
		break;
	case WHOLE_ARRAY:
		// The whole array is pushed with zero offsets.
		pushArray(ArrayVar[getByte()], 0, 0); 
		break; 
	case LOCAL_WHOLE_ARRAY:
		pushArray(subrVar[subrLev][getByte()], 0, 0); 
		break; 
	case ARRAY_COPY:
		asgnArray(getByte(), subrVar[subrLev]); 
		break; 
	case ARRAY_SLICE:
		pushArraySlice(getByte(), subrVar[subrLev]); 
		break; 
	case ARRAY_SLICE2:
		pushArraySlice2(getByte(), subrVar[subrLev]); 
		break; 
	case COPY_TO_ARRAY_SLICE:
		copyToArraySlice(subrVar[subrLev]); 
		break; 
	case COPY_TO_ARRAY_SLICE2:
		copyToArraySlice2(subrVar[subrLev]); 
		break; 

//*****	Boolean operators
	case BOOL_EQUALS:
		boolean bInt1 = popBool();				// Booleans are pushed on the stack in reverse order
		boolean bInt2 = popBool();
		pushBool((bInt1==bInt2));
		break;
	case BOOL_NOT_EQUAL:
		bInt1 = popBool();
		bInt2 = popBool();
		pushBool((bInt1!=bInt2));
		break;	
	
	case EQUALS:
		// LESS_THAN and the comparisons after it test the operands swapped because the right
		// operand is popped first: for 3 < 5, int1 is 5 and int2 is 3, and 5 > 3 yields true.
		int int1 = popInt();					// Integers are pushed on the stack in reverse order
		int int2 = popInt();
		pushBool((int1==int2));
		break;
	case NOT_EQUAL:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1!=int2));
		break;
	case LESS_THAN:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1>int2));
		break;
	case MORE_THAN:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1<int2));
		break;
	case LESS_OR_EQ:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1>=int2));
		break;
	case MORE_OR_EQ:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1<=int2));
		break;

	case FLOAT_EQUALS:
		double flt1 = popFloat();
		double flt2 = popFloat();
		pushBool((flt1==flt2));
		break;
	case FLOAT_NOT_EQUAL:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1!=flt2));
		break;
	case FLOAT_LESS_THAN:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1>flt2));
		break;
	case FLOAT_MORE_THAN:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1<flt2));
		break;
	case FLOAT_LESS_OR_EQ:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1>=flt2));
		break;
	case FLOAT_MORE_OR_EQ:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1<=flt2));
		break;

	case STR_EQUALS:
		// Equality is symmetric, so the pop order does not matter here.
		pushBool((popStr().equals(popStr())));
		break;
	case STR_NOT_EQUAL:
		pushBool(!(popStr().equals(popStr())));
		break;
	case STR_LESS_THAN:
		String str1 = popStr();
		String str2 = popStr();
		// The same swap applies to string ordering: str1 is the right operand, so "a" < "b" tests
		// "b".compareTo("a") > 0.
		pushBool((str1.compareTo(str2)>0));
		break;
	case STR_MORE_THAN:
		str1 = popStr();
		str2 = popStr();
		pushBool((str1.compareTo(str2)<0));
		break;
	case STR_LESS_OR_EQ:
		str1 = popStr();
		str2 = popStr();
		pushBool((str1.compareTo(str2)>=0));
		break;
	case STR_MORE_OR_EQ:
		str1 = popStr();
		str2 = popStr();
		pushBool((str1.compareTo(str2)<=0));
		break;
	
//*****	Control codes
	case GOTO:										// Jump
	{
		// The two-byte operand becomes the new epos.
		epos = getAddr();
		break;
	}
	case AND:										// Jump if top of stack is false
	{								
		// The address is read before the test so epos is past the operand whichever way the branch
		// goes.
		int addr = getAddr();
		// The condition stays on the stack when the jump is taken and is popped only on
		// fall-through, unlike BNE, which always pops.
		if (stack[stkLev-1].intVal==0)
			epos = addr;
		else popBool();									// Otherwise pop the condition
		break;										
	}
	case OR:										// Jump if top of stack is true
	{								
		int addr = getAddr();
		if (stack[stkLev-1].intVal!=0)
			epos = addr;
		else popBool();									// Otherwise pop the condition
		break;										
	}
	case NOT:
		pushBool(!popBool());
		break;
	
	
//*****	Integer operators
	case NEGATE:
		// Negating Integer.MIN_VALUE leaves it unchanged under Java int arithmetic.
		pushInt(-popInt());
		break;
	case ADD:
		pushInt(popInt() + popInt());
		break;
	case SUBTRACT:
		// The right operand is popped first: for 10 - 3, int1 is 3 and 10 - 3 = 7 is pushed.
		int1 = popInt();
		pushInt(popInt() - int1);
		break;
	case MULTIPLY:
		pushInt(popInt() * popInt());
		break;
	case DIVIDE:
		int2 = popInt();
		// Outside strict mode, division by zero yields the dividend's sign times
		// Integer.MAX_VALUE: -7 / 0 gives -2147483647 and 0 / 0 gives 0.
		if (int2==0)
		{
			if (Strict) error("Divide by zero");
			else pushInt(Integer.signum(popInt())*Integer.MAX_VALUE);
		}
		else pushInt(popInt() / int2);
		break;
	case MOD:						// Note !! NOT modulus operator !!
		// Java's % keeps the dividend's sign, so -7 MOD 3 is -1; a zero divisor outside strict
		// mode leaves the dividend as the result.
		int2 = popInt();
		if (int2==0)
		{
			if (Strict) error("Divide (modulus) by zero");
			else pushInt(popInt());
		}
		else pushInt(popInt() % int2);
		break;
	case ABS:	
		pushInt(Math.abs(popInt()));
		break;
	
	case CH_PLUS_EQ:							// Incr char variable by value on tos
	{
		int num = getByte();
		// The sum goes through getCharVal before it is stored in the shared integer table.
		intVar[num] = getCharVal(intVar[num]+popInt());
		break;
	}
	case PLUS_EQ:							// Incr int variable by value on tos
		intVar[getByte()] += popInt();
		break;
	case FLOAT_PLUS_EQ:						// Incr float variable by value on tos
		floatVar[getByte()] += popFloat();
		break;
		
	case CH_MINUS_EQ:							// Decr char variable by value on tos
	{
		int num = getByte();
		intVar[num] = getCharVal(intVar[num]-popInt());
		break;
	}
	case MINUS_EQ:						// Decr int variable by value on tos
		intVar[getByte()] -= popInt();
		break;
	case FLOAT_MINUS_EQ:						// Decr float variable by value on tos
		floatVar[getByte()] -= popFloat();
		break;
	
	case LOCAL_CH_PLUS_EQ:							// Incr char variable by value on tos
	{
		int num = getByte();
		// Local slots hold boxed values, so each update reads the slot, computes, and stores a new
		// box.
		subrVar[subrLev][num] = getCharVal(getIntObj(subrVar[subrLev][num])+popInt());
		break;
	}
	case LOCAL_PLUS_EQ:						// Incr int variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getIntObj(subrVar[subrLev][num]) + popInt();
		break;
	}
	case LOCAL_FLOAT_PLUS_EQ:						// Incr float variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getFloatObj(subrVar[subrLev][num]) + popFloat();
		break;
	}
	
	case LOCAL_CH_MINUS_EQ:							// Decr char variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getCharVal(getIntObj(subrVar[subrLev][num])-popInt());
		break;
	}
	case LOCAL_MINUS_EQ:						// Decr int variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getIntObj(subrVar[subrLev][num]) - popInt();
		break;
	}
	case LOCAL_FLOAT_MINUS_EQ:						// Decr float variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getFloatObj(subrVar[subrLev][num]) - popFloat();
		break;
	}

//*****	Float operators
	case FLOAT_ADD:
		pushFloat(popFloat() + popFloat());
		break;
	case FLOAT_SUBTRACT:
		flt1 = popFloat();
		pushFloat(popFloat() - flt1);
		break;
	case FLOAT_MULTIPLY:
		pushFloat(popFloat() * popFloat());
		break;
	case FLOAT_DIVIDE:
		flt1 = popFloat();
		// No zero check here: IEEE rules give infinity, or NaN for 0/0.
		pushFloat(popFloat() / flt1);
		break;
	case FLOAT_NEGATE:
		pushFloat(-popFloat());
		break;
	case FLOAT_ABS:
		pushFloat(Math.abs(popFloat()));
		break;
	case SIN:
		// SIN, COS and TAN take degrees and convert them to radians.
		pushFloat(Math.sin(Math.toRadians(popFloat())));
		break;
	case COS:
		pushFloat(Math.cos(Math.toRadians(popFloat())));
		break;
	case TAN:
		pushFloat(Math.tan(Math.toRadians(popFloat())));
		break;
	case SQRT:
		pushFloat(Math.sqrt(popFloat()));
		break;
	case TOPOWER:
		// The integer exponent is on top and the float base below it.
		int1 = popInt();
		pushFloat(Math.pow(popFloat(), int1));
		break;
	case FLOAT_TO_INT:
		flt1 = popFloat();
		// Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2.
		pushInt((flt1>=0) ? (int) (flt1+0.5) : (int) (flt1-0.5));
		break;
	
//*****	Type conversions
	case STR_TO_INT:
		pushInt(strToInt(popStr()));
		break;
	case STR_TO_FLOAT:
		// Text that does not parse as a double yields 0.0 instead of an error.
		try		{ pushFloat(Double.parseDouble(popStr())); }
		catch (Throwable e)	{ pushFloat(0); }
		break;
	case CHAR_TO_INT:
		// Stack type 2 is char and 3 is int; the tag is changed to int even after the error is
		// reported.
		if (stack[stkLev-1].type!=2 && stack[stkLev-1].type!=3)
			error("Convert to int: stack level "+stkLev+" is type "+typeName(stack[stkLev-1].type)+", not char");
		stack[stkLev-1].type = 3;
		break;
	case INT_TO_CHAR:
		if (stack[stkLev-1].type!=3)
			error("Convert to char: stack level "+stkLev+" is type "+typeName(stack[stkLev-1].type)+", not integer");
		stack[stkLev-1].type = 2;
		// Clamps into the char range, so 70000 becomes 65535 and -5 becomes 0.
		stack[stkLev-1].intVal = Math.max(Math.min(stack[stkLev-1].intVal, 0xFFFF), 0);
		break;
		
//*****	String operators
	case CHR_STR:
		int1 = popInt();
		// The cast keeps the low 16 bits of the integer.
		pushStr(String.valueOf((char) int1));
		break;
	
	case CONCATENATE:
		// The right-hand string is popped first, so str1 + str2 keeps the source order.
		str2 = popStr();
		str1 = popStr();
		pushStr(str1 + str2);
		break;		
	case STRLEN:
		pushInt(popStr().length());
		break;
	
	case MID_STR:
		execMidStr();
	    break;			
	case FIND_STR:
		execFindStr();
	    break;			
	case BOOL_TO_STR:
		pushStr(""+popBool());
	    break;			
	case INT_TO_STR:
		pushStr(""+popInt());
	    break;			
	case FLOAT_TO_STR:
		pushStr(""+popFloat());
	    break;					
	case FLOAT_TO_STR_DP:	
		// The digit count is on top and the value below it.
		DecFormat.setMaximumFractionDigits(popInt());
		pushStr(DecFormat.format(popFloat()));
	    break;		

//*****	Program control
	case SUBROUTINE:
		execSubroutine();
		break;
	case RETURN:
		execReturn();
		break;
	case FOR:
		execFor(false, false);						// Test beginning of a FOR loop
		break;
	case CHAR_FOR:
		execFor(false, true);						// Test beginning of a FOR loop
		break;
	case LOCAL_FOR:
		execFor(true, false);						// Test beginning of a FOR loop
		break;
	case LOCAL_CHAR_FOR:
		execFor(true, true);						// Test beginning of a FOR loop
		break;
	case ENDFOR:
		execEndFor(false);							// Increment FOR loop and branch to next iteration
		break;
	case LOCAL_ENDFOR:
		execEndFor(true);							// Increment FOR loop and branch to next iteration
		break;
		
	case FLOAT_FOR:
		execFloatFor(false);						// Set up and test float FOR loop
		break;
	case LOCAL_FLOAT_FOR:
		execFloatFor(true);							// Set up and test float FOR loop
		break;
	case FLOAT_ENDFOR:										// Increment FOR loop and branch to next iteration
		execFloatEndFor(false);
		break;
	case LOCAL_FLOAT_ENDFOR:										// Increment FOR loop and branch to next iteration
		execFloatEndFor(true);
		break;
		
	case BREAK_FOR:
		// Leaves the innermost loop by dropping its level and jumping to the operand address.
		if (forLev<0) 	return error("'break' without a 'for' loop");
		--forLev;
		epos = getAddr();
		break;
	case BNE:										// Skip over THEN block if condition is false
	{								
		int addr = getAddr();
		// Unlike AND and OR, BNE always removes the condition.
		if (!popBool()) epos = addr;				// Pops the bool result on the stack
		break;										
	}

	case SWITCH:
		execSwitch();
		break;
	case SWITCH_STR:
		execSwitchStr();
		break;
	case DEFAULT:
		error("Unexpected 'default' instruction");
		break;
	case SUSPEND:										// Stop, leaving epos on this instruction
		// epos is moved back onto the SUSPEND byte, and execute checks that byte to report that
		// execution has paused.
		--epos;
		return false;
	case EXEC_ONCE:
	{
		if (subrLev<1) return error("EXEC_ONCE when not in a procedure or function");
		// Only valid inside a procedure. The instruction rewrites itself in the code buffer into a
		// GOTO, so later passes skip the block, and this pass runs it once.
		ebuf[epos-1] = (byte)GOTO;					// Turn this instruction into a jump past the block,
		getAddr();									//   and skip over the address this time
		break;
	}
	case END_INTERRUPT:										// Exit code interpreter
		return endInterrupt();
		
//*****	Mouse and touchscreen functions		
	case TOUCHACTION:
		pushInt(touchAction);
	    break;			
	case TOUCHX:
		// Negative values mean no touch and are pushed unscaled, so -1 stays -1 in relative mode
		// too.
		pushInt( (RelativeSize<100 || touchX<0) ? touchX : touchX * RelativeSize /ScreenMin);
	    break;			
	case TOUCHY:
		pushInt( (RelativeSize<100 || touchY<0) ? touchY : touchY * RelativeSize /ScreenMin);
	    break;			
	case TOUCHX2:
		pushInt( (RelativeSize<100 || touchX2<0) ? touchX2 : touchX2 * RelativeSize /ScreenMin);
	    break;			
	case TOUCHY2:
		pushInt( (RelativeSize<100 || touchY2<0) ? touchY2 : touchY2 * RelativeSize /ScreenMin);
	    break;			
	case TOUCHGAP:
		// Spacing is scaled like coordinates when relative sizing is on.
		pushInt( (RelativeSize<100) ? touchSpacing : touchSpacing * RelativeSize /ScreenMin);
	    break;			
	case TOUCHTIME:
		pushInt((int) touchMsecs);
	    break;	
	
	case COND_OP:										// Skip the address if true, otherwise jump to it
	{
		// When true the address is skipped and execution falls into the true branch; when false it
		// jumps to the address.
		if (popBool())
			getAddr();
		else epos = getAddr();
		break;
	}
	
//*****	Window and screen drawing	
	case SCREENW:
		// In relative mode the short side reads as RelativeSize and the long side in proportion: a
		// 1920x1080 landscape screen at 480 gives width 1920*480/1080 = 853 and height 480.
		pushInt( (RelativeSize<100) ? ScreenW : ((ScreenW > ScreenH) ? ScreenW * RelativeSize / ScreenH : RelativeSize) );
	    break;			
	case SCREENH:
		pushInt( (RelativeSize<100) ? ScreenH : ((ScreenW > ScreenH) ? RelativeSize : ScreenH * RelativeSize / ScreenW) );
	    break;			
	case MAIN:
		pushWindow(MainWin);
	    break;			
	case CURRWIN:
		pushWindow(CurrWin);
	    break;			
		
	case SELECT_WINDOW:
		ExctrWin win = popWindow();
		// Only a window still attached to a parent can be selected.
		if (win==null || win.getParent()==null) strictError("SELECT failed: no window");
		else CurrWin = win;
		break;
	case CLEAR_WINDOW:
		if (CurrWin==null) { popInt(); if (Strict) error("CLEAR failed: no window"); }
		else { CurrWin.mCanvas.drawColor(popInt(), PorterDuff.Mode.SRC); CurrWin.invalidate(); }
		break;
	case WINDOW_EXISTS:
		win = popWindow();
	    pushBool (win!=null && win.getParent()!=null);	
		break;
	case ROTATE:
		execRotate();
		break;
	case FILLMODE:
		if (CurrWin==null) { popBool(); log("FILLMODE failed: no window"); }
		else CurrWin.paint.setStyle(popBool() ? Paint.Style.FILL : Paint.Style.STROKE);
		break;
	case LINEWIDTH:
		execLinewidth();
		break;
	case COLOUR:
		execColour();
		break;
	case RGB:
		execRGB();
		break;
	case FONT:
		execFont();
		break;
	case FONTSIZE:
		execFontsize();
		break;
	case TEXTH:
		execTextheight();
		break;
	case TEXTW:
		execTextwidth();
		break;
	case FONTH:
		if (CurrWin==null) { pushInt(0); log("FONTH failed: no window"); }
		else pushInt( RelativeSize>=100 ? (int) (Math.abs(CurrWin.paint.ascent())+0.5) * RelativeSize/ScreenMin : (int) (Math.abs(CurrWin.paint.ascent())+0.5) );
		break;
	case SHOW:
		execShow();
		break;
	case SHOWA:
		execShowAngle();
		break;
	case MOVETO:
		if (CurrWin==null) { popInt(); popInt(); log("MOVETO failed: no window"); }
		else {CurrWin.lineY = popRelInt(); CurrWin.lineX = popRelInt();}
		break;
	case LINETO:
		execLineTo();
		break;

	case LINE:
		execLine();
		break;
	case RECTANGLE:
		execRectangle(false);
		break;
	case ROUNDRECT:
		execRectangle(true);
		break;
	case CIRCLE:
		execCircle();
		break;
	case ARC:
		execArc();
		break;
	case POLYGON:
		execPolygon();
		break;
	case GRADIENT:
		execGradient();
		break;
	
//*****	Creating and sizing windows
	case CREATE_WINDOW:
 		execWindow(false);
 		break;
 	case CREATE_DIALOG:
 		execDialog();
 		break;
 	case SPRITE:
 		execSprite();
 		break;
	case DESTROY:
		execDestroy();
		break;
	case MOVE:
		execMove();
		break;
	case RESIZE:
		execResize();
		break;
	
//*****	Bitmaps and pixels
	case GET_PIXEL:
		execGetPixel();
		break;
	case SET_PIXEL:
		execSetPixel();
		break;
	case GET_BITMAP:
 		execGetBitmap();
 		break;
 	case SET_BITMAP:
 		execSetBitmap();
 		break;
	case CREATE_BITMAP:
 		execCreateBitmap();
 		break;
	case SHOW_BITMAP:
		execShowBitmap();
		break;
	case BMP_WIDTH:
	{
		Bitmap bmp = popBitmap();
	    // A null bitmap gives 0 instead of an error.
	    pushInt( (bmp==null) ? 0 : ( (RelativeSize<100) ? bmp.getWidth() : bmp.getWidth() * RelativeSize / ScreenMin) );
		break;
	}
	case BMP_HEIGHT:
	{
		Bitmap bmp = popBitmap();
	    pushInt( (bmp==null) ? 0 : ( (RelativeSize<100) ? bmp.getHeight() : bmp.getHeight() * RelativeSize / ScreenMin) );
		break;
	}
	case BMP_EQUALS:
		// Compares object identity, not pixel contents.
		pushBool((popBitmap()==popBitmap()));
		break;
	case BMP_NOT_EQUAL:
		pushBool((popBitmap()!=popBitmap()));
		break;	
	
//*****	Time, date, and random numbers		
	case MILLISECS:
		// The uptime clock is truncated to int.
		pushInt((int) SystemClock.uptimeMillis());
	    break;			
	case RAND:
		int1 = popInt();
		// A limit of zero or less returns any int, negatives included; otherwise the result is in
		// 0..limit-1.
		pushInt( (int1<=0) ? RandNum.nextInt() : RandNum.nextInt(int1) );
		break;
		
	case SOUND:
	{ 
		// The first value popped becomes the duration and the second the frequency, matching
		// sound().
		soundThread.queue.add(popInt());
		soundThread.queue.add(popInt());						  
		break; 
	}

//*****	Phone sensors
	case AZIMUTH:
		// Orientation values are read straight from fields the activity keeps.
		pushFloat(Activity.Azimuth);
	    break;			
	case PITCH:
		pushFloat(Activity.Pitch);
	    break;			
	case ROLL:
		pushFloat(Activity.Roll);
	    break;			
	
//*****	Input-output
	case OPEN:
		execOpen();
		break;
	case CLOSE:
		execClose();
		break;

 	case WRITE_BOOL:						
		writeBool();
		break;
 	case WRITE_CHAR:						
		writeChar();
		break;
 	case WRITE_INT:						
		writeInt();
		break;
 	case WRITE_FLOAT:						
		writeFloat();
		break;
	case WRITE_STR:						
		writeStr();
		break;
	case WRITE_ARRAY:						
		execWriteArray();
		break;
	case WRITE_BMP:						
	{								
		// The bitmap is still popped when no output is open, keeping the stack balanced.
		if (SaveOutput==null) { strictError("writeBitmap: output not opened"); popBitmap(); break; }
		writeBitmap(popBitmap());
		break;
	}
		
	case READ:					
		execRead();
		break;
	case READ_ELEMENT:
		execReadArrayElement();
		break;
	case READ_ARRAY:
		execReadArray();
		break;
		
	case READ_OK:
		pushBool(!ReadFail);	
		break;
	case EOF:
		// available() of zero or less counts as end of file; with no input open the exception is
		// reported as an error.
		try		{ pushBool((SaveInput.available()<=0)); }
		catch (Throwable e)	{ error("eof: "+e.toString()); }
		break;
				
	case EXTENDED_CODE:
		// The extended handler decides whether the loop continues.
		return extendedCode();
		
	default:
		return error("Unknown instruction "+(ebuf[epos-1]&0xFF)+" at address "+(epos-1));
	}
	
	// Returning !Abort lets QUIT or END stop the loop at once.
	return !Abort;
}


//----------------------------------------------
/*
 * Runs the interpreter's loop, CASE, call and window/drawing opcodes. The per-level arrays in the field block
 * are indexed by forLev (FOR levels) or subrLev (call levels), so both must stay in 0..126.
 */

    void execFor(boolean isSubrVar, boolean isChar)
    {                                       // ----------- FOR var, expr TO expr [STEP expr]
        // The step is on top, then the limit, then the start value; FOR i = 1 TO 3 enters the body
        // with i = 1.
        forLev++;                                   // Insert new level in stack
        if((forLev&0x00FF)>=MAX_FOR_NESTING)
        {
            error("Too many nested FOR loops");
            return;
        }
        // The variable slot is stored for ENDFOR, which has no variable operand of its own.
        int var = (forVarNo[forLev] = (byte)getByte()) & 0xFF;   // Get the index var no.
        // Here the operand is the exit address, used only when the loop must not run at all.
        int addr = getAddr();                       // Save the jump addr for Next
        step[forLev] = popInt();
        to[forLev] = isChar? getCharVal(popInt()) : popInt();
        int value = isChar? getCharVal(popInt()) : popInt();
        if (isSubrVar)
            subrVar[subrLev][var] = value;
        else
            intVar[var] = value;
        // A zero step is reported via strictError; neither skip condition below can hold for it,
        // so the loop is entered.
        if(step[forLev]==0.0)
            strictError("FOR loop has step of 0, will execute forever");
        // With step 1, a start of 5 and a limit of 3, the body is skipped and the level freed
        // straight away.
        if((step[forLev]>0 && value>to[forLev])
        || (step[forLev]<0 && value<to[forLev]))
        {   // Never do loop, avoid verifying or executing the FOR body
            forLev--;
            epos = addr;
        }
    } // end execFor

    /**
     * The operand of ENDFOR is the address of the first statement of the body.
     */
    void execEndFor(boolean isSubrVar)
    {
        if (forLev<0)
        {
            error("End FOR without a FOR loop");
            return;
        }    // Not in a FOR loop
        int var = forVarNo[forLev] & 0xFF; // varNo from stack
        int addr = getAddr();    // Save the addr of proc after FOR
        int val = isSubrVar? getIntObj(subrVar[subrLev][var]) : intVar[var];    // get int var value
        // For FOR i = 1 TO 3, ENDFOR computes 2 and 3 and loops; the next sum, 4, exceeds the
        // limit, so the loop ends with i still 3 because the variable is only written while
        // looping.
        val += step[forLev];              // Incr loop control var by step val
        if((step[forLev]>0 && val>to[forLev])
        || (step[forLev]<0 && val<to[forLev]))  // Done ?
        {
            forLev--;    // FOR is done, remove level from stack
        }
        else
        {   // Continue by jumping to the first statement in the FOR body
            epos = addr;
            if (isSubrVar)
                 subrVar[subrLev][var] = val;
            else
                 intVar[var] = val;    // Update loop control var
        }
    }   // end execEndFor

    /**
     * The float loop follows the same stack order and exit-address rules as execFor.
     */
    void execFloatFor(boolean isSubrVar)
    {                                       // ----------- FOR real_var, expr TO expr [STEP expr]
        forLev++;                                   // Insert new level in stack
        if((forLev&0x00FF)>=MAX_FOR_NESTING)
        {
            error("Too many nested FOR loops");
            return;
        }
        int var = (forVarNo[forLev] = (byte)getByte()) & 0xFF;   // Get the index var no.
        int addr = getAddr();                     // Save return addr
        floatStep[forLev] = popFloat();    // Keep control values
        floatTo[forLev] = popFloat();             // as they are used each time
        double value = popFloat();
        if (isSubrVar)
            subrVar[subrLev][var] = value;
        else
            floatVar[var] = value;
        if(floatStep[forLev]==0.0)
            strictError("FOR loop has step of 0, will execute forever");
        if((floatStep[forLev]>0.0 && value>floatTo[forLev])
        || (floatStep[forLev]<0.0 && value<floatTo[forLev]))
        {   // Never do loop, avoid verifying or executing the FOR body
            forLev--;
            epos = addr;
        }
    } // end execFloatFor

    void execFloatEndFor(boolean isSubrVar)
    {
        if (forLev<0)
        {
            error("End FOR without a FOR loop");
            return;
        }  // Not in a FOR loop
        int var = forVarNo[forLev] & 0xFF; // varNo from stack
        int addr = getAddr();    // Save the addr of proc after FOR
        double val = isSubrVar? getFloatObj(subrVar[subrLev][var]) : floatVar[var];    // get real var value
        // Steps are summed one at a time, so accumulated rounding decides whether a value close to
        // the limit gets one more iteration.
        val += floatStep[forLev];          // Incr loop ctrl var by step value
        if((floatStep[forLev]>0.0 && val>floatTo[forLev])
        || (floatStep[forLev]<0.0 && val<floatTo[forLev]))  // Done ?
        {
            forLev--;    // FOR loop is done, remove level from stack
        }
        else
        {   // Continue by jumping to the first statement in the FOR body
            epos = addr;
            if (isSubrVar)
                 subrVar[subrLev][var] = val;
            else
                 floatVar[var] = val;
        }
    } // end execFloatEndFor

    /**
     * After the opcode comes a list of entries, each a value opcode with its value and a two-byte
     * address, ended by DEFAULT; on a miss the entry's address is followed to the next entry, and
     * reaching DEFAULT falls into the code that follows it.
     */
    void execSwitch()
    {   // CASE <expr>: . . . ENDCASE
        int i = popInt();
        int val;
        while(true)
        {
            switch( ebuf[epos++]&0xFF )
            {
            case BYTE_VAL:
                val = getByte();    // Byte CASE value
                break;
            case SHORT_VAL:
                val = getShort();    // Short CASE value
                break;
            case INT_VAL:
                val = getIntVal();    // Int CASE value
                break;
            case DEFAULT:    // End of the CASE list
                return;
            default:
                error("An integer CASE value was expected for SWITCH, not code" + (ebuf[epos-1]&0xFF));
                return;
            }
            if( val == i )
            {
                // On a match the entry's address is skipped so execution continues with that
                // case's code just after it.
                epos += 2;    // Skip over the jump address
                return;
            }
            epos = getAddr();
        }
    } // end execSwitch

    /**
     * String CASE lists have the same layout, with STR_VAL entries compared using equals.
     */
    void execSwitchStr()
    {   // CASE <expr$>: . . . ENDCASE
        String s1 = popStr();
        String s2;
        while(true)
        {
            switch( ebuf[epos++]&0xFF )
            {
            case STR_VAL:
                s2 = getStr();    // String CASE value
                if( s2.equals(s1) )
                {
                    epos += 2;    // Skip over the jump address
                    return;
                }
                epos = getAddr();
                break;
            case DEFAULT:    // End of the CASE list
                return;
            default:
                error("A string CASE value was expected for SWITCH, not code " + (ebuf[epos-1]&0xFF));
                return;
            }
        }
    } // end execSwitchStr

    void execSubroutine()
    {    // --------------- GOSUB or call to PROC or FUNC
        // The limit of 126 keeps the incremented level a valid index into the 127-row arrays.
        if(subrLev>=126)
        {
            error("Too many nested calls to procs/funcs");
            return;
        }
        // The saved return point skips the two-byte target address that is read next.
        retAddr[++subrLev] = epos+2;    // Save return address for subr
        epos = getAddr();
        if(epos<16 || epos>=ebytes)
        {
            error("Invalid proc/func address "+epos);
            return;
        }
        // The first byte at a procedure's address is its argument count.
        int nargs = getByte();
        // Set all local vars to null
        for (int i=0; i<64; i++)
            subrVar[subrLev][i] = null;
        // Now place all parameters in the local subr vars
        for (int i=nargs-1; i>=0; i--)
        {
            if(stkLev<=0)
            { error("execSubroutine: Stack empty !"); return; }
            stkLev--;
            if ((stack[stkLev].type==1) ||
                    (stack[stkLev].type==3) ||
                    (stack[stkLev].type==7))
                subrVar[subrLev][i] = stack[stkLev].intVal;
            else if (stack[stkLev].type==2)
                subrVar[subrLev][i] = getCharVal(stack[stkLev].intVal);
            else if (stack[stkLev].type==4)
                subrVar[subrLev][i] = stack[stkLev].floatVal;
            else if ((stack[stkLev].type==5)
                    || (stack[stkLev].type==6)
                    || (stack[stkLev].type==8)
                    || (stack[stkLev].type==15)
                    || (stack[stkLev].type==16))
                subrVar[subrLev][i] = stack[stkLev].ptr;
            else
                error("Invalid argument type: "+stack[stkLev].type);
        }
        // Stored after the arguments are taken, so execReturn can drop loop levels the procedure
        // opens.
        subrForLev[subrLev] = forLev;// Save current index for NEXT
    } // end execSubroutine

    void execReturn()
    {                                           // --------------------- RETURN
        // Level 0 is the main program, which has nothing to return to.
        if(subrLev<1)
        {
            error("RETURN when not in a procedure");
            return;
        }    // Not in a procedure
        forLev = subrForLev[subrLev];    // Restore stack level for NEXT
        // Set all local vars to null
        for (int i=0; i<64; i++)
            subrVar[subrLev][i] = null;
        // Post-decrement reads the return address of the level being left.
        epos = retAddr[subrLev--];        // Get return address and decr level
    } // end execReturn

    void execDialog()
    {
        // Only the first dialog saves the script's scale, so a second one does not overwrite it
        // with the dialog value.
        if(Dialogs==0)
            HoldRelativeSize=RelativeSize;    // Save prev. screen size
        // Dialogs are always laid out at the reference scale; when a dialog is made, RelativeSize
        // stays at that value here.
        RelativeSize = SCALE_FACTOR;
        // The touch-away flag is on top of the stack, above the window arguments.
        touchAway = popBool();
        execWindow(true);
        if(Dialogs==0)
            RelativeSize=HoldRelativeSize;    // No dialog was made: restore the screen size
        // A two-byte big-endian skip address: bytes 0x01 and 0x2C give 300.
        int addr = (getByte() << 8) | getByte();
        if(addr != 0)
        {
            if(addr<16 || addr>ebytes)
            {
                error("Invalid dialog skip address " + addr); // Error, invalid address
                return;
            }
            // The handler code follows inline, so its address is the current epos; the first
            // dialog's goes to OnDlgAddr and the second's to OnDlgAddr2, and execution then jumps
            // past it.
            if(Dialogs==1) OnDlgAddr = epos;      // Save code addr of handler
            else OnDlgAddr2 = epos;
            epos = addr;
        }
    } // end execDialog

    void execWindow(boolean isDialog)
    {                            // ------------- WINDOW x, y, w, h, color
        // The colour is on top, then height, width, y and x; size and position pass through
        // popRelInt.
        final int bg = popInt();
        final int h = popRelInt();
        final int w = popRelInt();
        int y = popRelInt();
        int x = popRelInt();
        ExctrWin win = null;
        try
        {
            // A zero or negative size pushes null and creates nothing.
            if (w<=0 || h<=0)
            {
                pushWindow(null);
                return;
            }
            if(isDialog)
            {
                // The counter is taken before building; a third dialog gives it back, warns and
                // pushes null.
                if(++Dialogs>MAX_DIALOGS)
                {
                    Dialogs--;
                    strictError("Too many dialogs (2) on screen");
                    pushWindow(null);
                    return;
                }
            }
            win = new ExctrWin(Activity, x, y, w, h);
            win.setBackgroundColor(bg);
            win.bg = bg;
            if(isDialog)
            {
                win.paint.setStyle(Paint.Style.STROKE);
                // A one-pixel border is drawn in the current paint colour, then the paint is left
                // in FILL style.
                win.mCanvas.drawRect(new Rect(0, 0, w - 1, h - 1), win.paint);
                win.paint.setStyle(Paint.Style.FILL);
                // The popup is created focusable and filled by the window itself.
                win.popup = new PopupWindow(win, w, h, true);
                win.popup.setTouchable(true);
                win.popup.setOutsideTouchable(false);
                win.popup.setTouchInterceptor(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Touches are routed through the topmost popup; outside touches are
                        // swallowed unless it can be touched away, and inside touches go to
                        // onTouchEvent with fromDlg set while the popup still gets them.
                        ExctrWin win = Popup2==null? Popup1 : Popup2;
                        if(win==null)
                        {
                            log("OnTouchListener no popup!");
                            return false;
                        }
                        // Swallow touches outside the dialog unless it may be touched away
                        if(!win.touchAway && (event.getX()<0 || event.getX()>=w || event.getY()<0 || event.getY()>=h))
                            return true;
                        onTouchEvent(event, true);
                        return false;
                    }
                });
                win.popup.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        // A dismissal not started by destroy, such as the back key, destroys the
                        // topmost dialog so the counters and popup fields stay consistent.
                        if(!Destroying) // if the dismiss is NOT because of  popup.dismiss() in destroy()
                        {
                            ExctrWin win = Popup2==null? Popup1 : Popup2;
                            destroy(win);
                        }
                    }
                });
                win.popup.showAtLocation(MainWin, Gravity.NO_GRAVITY, x, y);
                win.popup.showAsDropDown(MainWin);
                // The first dialog fills Popup1 and the second Popup2.
                if(Popup1==null) Popup1 = win;
                else Popup2 = win;
                // In a subapp the dialog is also counted in Run.dialogs.
                if(SubProg) Run.dialogs++;
            }
            win.isDialog = isDialog;
            win.touchAway = isDialog?touchAway:false;
            // A dialog remembers the window to go back to; a plain window becomes a child of the
            // current window.
            if(isDialog)
                win.prevWin=CurrWin;
            else
                CurrWin.addView(win);
            pushWindow(win);
            // The new window becomes current so following drawing goes into it.
            if(w>0 && h>0)
                CurrWin = win;        // Select this window
        }
        catch(Throwable ex)
        {
            // Undoes the dialog count and popup on failure, then pushes null so the script still
            // gets a result.
            if(isDialog)
                Dialogs--;    // Counted above but never made
            if(win!=null && win.popup!=null)
            {
                win.popup.dismiss();
                win.popup = null;
            }
            pushWindow(null);    // Error, push null onto stack
            strictError("WINDOW failed: "+ex.toString());
        }
    } // end execWindow

    void execSprite()
    {                      // ---------- SPRITE bmp, x, y, w, h
        try
        {
            // Height is on top, then width, y, x and the bitmap; sizes of zero or less take the
            // bitmap's own width or height.
            int h = popRelInt();    // Get h,
            int w = popRelInt();    // w, and
            int y = popRelInt();    // [y,x] new window position
            int x = popRelInt();
            Bitmap bmp = popBitmap();
            if(bmp==null && Strict)
            {
                error("SPRITE failed: null bitmap");
                return;
            }
            if(w<=0 && bmp!=null) w=bmp.getWidth();    // set w to bmp width
            if(h<=0 && bmp!=null) h=bmp.getHeight();	// set h to bmp height
            Rect rect = new Rect(0, 0, w, h);
            ExctrWin win = new ExctrWin(Activity, x, y, w, h);
            // The bitmap is scaled into the window's full rectangle; with a null bitmap outside
            // strict mode the window stays empty.
            if (bmp!=null) win.mCanvas.drawBitmap(bmp, null, rect, null);
            CurrWin.addView(win);
            pushWindow(win);
        }
        catch(Throwable ex)
        {
            error("SPRITE failed: "+ex.toString());
        }
    } // end execSprite

    void execDestroy()
    {                      // ----------- DESTROY window
        ExctrWin win = popWindow();
        // The main window and windows no longer attached cannot be destroyed.
        if (win==MainWin || win==null || win.getParent()==null)
        {
            strictError("Invalid window to 'destroy': "+win);
            return;
        }
        destroy(win);
    } // end execDestroy

    void execDlgWait()
    {
        // With none or one dialog the wait goes in WaitDlg, with two in WaitDlg2; execute holds
        // the main program while either is set.
        if (Dialogs==0 || Dialogs==1)
        {
            WaitDlg = popWindow();
            if(WaitDlg==null)
                strictError(".wait: null WaitDlg");
        }
        else
        if (Dialogs==2)
        {
            WaitDlg2 = popWindow();
            if(WaitDlg2==null)
                strictError(".wait: null WaitDlg2");
        }
        else
            error(".wait: Dialogs="+Dialogs);
    }

    void execSetScrollH()
    {                      // ----------- SETSCROLLH window, height
        // The height on top is the new content height, which can exceed the visible frame.
        int h = popRelInt();
        ExctrWin win = popWindow();
        if (win==null)
        {
            strictError("'scrollh' failed: no window");
            return;
        }
        if(win.isDialog)
        {
            strictError(".scrollh: cannot use with dialog");
            return;
        }
        int w = win.getWidth();
        // The first call wraps the window in a ScrollView at the same place, moving the background
        // colour to the frame so the window can be transparent inside it.
        if(win.scrollFrame==null)
        {
            ViewGroup vg = (ViewGroup)win.getParent();
            if(vg==null)
            {
                error(".scrollh: no parent window");
                return;
            }
            win.scrollFrame = new ScrollView(Activity);
            win.scrollFrame.layout(win.getLeft(), win.getTop(), win.getRight(), win.getBottom());
            vg.removeView(win);
            win.scrollFrame.addView(win);
            vg.addView(win.scrollFrame);
            win.scrollFrame.setBackgroundColor(win.bg);
            win.setBackgroundColor(Color.TRANSPARENT);
        }
        // The window fills the frame's width and takes the requested height, which the ScrollView
        // then scrolls.
        win.layout(0, 0, w, h);
    }

    void execMove()
    {                      // ----------- MOVE window, x, y
        int y = popRelInt();
        int x = popRelInt();
        ExctrWin win = popWindow();
        if (win==null)
        {
            strictError("'move' failed: no window");
            return;
        }
        // Dialog windows are not moved; a scroll-wrapped window moves its frame instead.
        if(win.popup==null)
        {
            if(win.scrollFrame==null)
                win.layout(x, y, x+win.getWidth(), y+win.getHeight());
            else
                win.scrollFrame.layout(x, y, x+win.scrollFrame.getWidth(), y+win.scrollFrame.getHeight());
        }
    }

    void execResize()
    {                      // ----------- RESIZE window, w, h
        int h = popRelInt();
        int w = popRelInt();
        ExctrWin win = popWindow();
        if (win==null)
        {
            strictError("'resize' failed: no window");
            return;
        }
        // A height or width of zero or less keeps the current value, so resizing one dimension is
        // possible.
        if(h<=0)
            h = win.getHeight();
        if(w<=0)
            w = win.getWidth();
        if(win.popup==null)
        {
            if(win.scrollFrame==null)
                win.resize(w, h);
            else
                win.scrollFrame.layout(win.scrollFrame.getLeft(), win.scrollFrame.getTop(),
                        win.scrollFrame.getLeft()+w, win.scrollFrame.getTop()+h);
        }
    }

    void execRotate()
    {                      // ----------- ROTATE window, angle
        int a = popInt();
        ExctrWin win = popWindow();
        if (win==null)
        {
            strictError("'rotate' failed: no window");
            return;
        }
        // The angle is in degrees and applies to the whole view.
        win.setRotation(a);
    }

    void execGetPixel()
    {                      // --------------- GETPIXEL window, x, y
        int y = popRelInt();
        int x = popRelInt();
        ExctrWin win = popWindow();
        if (win==null)
        {
            strictError("'getpixel' failed: no window");
            return;
        }
        try
        {
            // Pixel access failures, such as coordinates outside the bitmap, push 0.
            pushInt(win.mBitmap.getPixel(x, y));
        }
        catch(Throwable ex)
        {
            pushInt(0);        // Error, push zero onto stack
        }
    } // end execGetPixel

    void execSetPixel()
    {                      // --------------- SETPIXEL window, x, y, colour
        int clr = popInt();
        int y = popRelInt();
        int x = popRelInt();
        final ExctrWin win = popWindow();
        if (win==null)
        {
            strictError("'setpixel' failed: no window");
            return;
        }
        try
        {
            // The colour is written straight into the window's bitmap with no blending.
            win.mBitmap.setPixel(x, y, clr );
        }
        catch(Throwable ex)
        {
            strictError("Set pixel failed: "+ex.toString());
        }
        win.invalidate();
    } // end execSetPixel

    void execColour()
    {                      // --------------- COLOUR
        // The colour is popped before the window check so the stack stays balanced.
        int c = popInt();
        if(CurrWin==null)
        {
            log("COLOUR failed: no window");
            return;
        }
        CurrWin.paint.setColor(c);
    } // end execColour

    void execRGB()
    {                      // --------------- RGB resolves to integer colour
        int alpha = popInt();
        int blue = popInt();
        int green = popInt();
        int red = popInt();
        // Packs ARGB with red below alpha: 255, 0, 0, 255 gives 0xFFFF0000; channels are not
        // masked, so a value above 255 spills into the next channel.
        pushInt((alpha*0x1000000) + (red*0x10000) + (green*0x100) + blue);    // RGB -> Int
    } // end execRGB

    void execFont()
    {        // ---------------- FONT name$, italic, bold, size
        // Italic is on top, then bold, size and the family name.
        Italic = popBool() ? Typeface.ITALIC : Typeface.NORMAL; // bool
        Bold = popBool() ? Typeface.BOLD : Typeface.NORMAL; // bool
        int fontsize = popRelInt(); // size
        FontFamily = popStr(); // name$
        if(CurrWin==null)
        {
            log("FONT failed: no window");
            return;
        }
        // Bold plus Italic forms the style, e.g. both set give BOLD_ITALIC.
        Typeface tf = Typeface.create(FontFamily, Bold + Italic);
        // A size of zero keeps the paint's current text size.
        CurrWin.paint.setTextSize(fontsize == 0 ? CurrWin.paint.getTextSize() : fontsize);
        // fontH is the absolute ascent, which show() adds so that y names the top of the text.
        CurrWin.fontH = Math.abs(CurrWin.paint.getFontMetricsInt().ascent);
        CurrWin.paint.setTypeface(tf);
    } // end execFont

    void execBold()
    {        // ---------------- BOLD [var] bold
        // Only the bold part of the style changes; the family and italic state come from the last
        // FONT or ITALIC.
        Bold = popBool() ? Typeface.BOLD : Typeface.NORMAL; // bool
        Typeface tf = Typeface.create(FontFamily, Bold + Italic);
        if(CurrWin==null)
        {
            strictError("'bold' failed: no window");
            return;
        }
        CurrWin.fontH = Math.abs(CurrWin.paint.getFontMetricsInt().ascent);
        CurrWin.paint.setTypeface(tf);
    } // end exec Bold

    void execItalic()
    {        // ---------------- ITALICS [var] italic
        // Only the italic part changes, keeping FontFamily and Bold.
        Italic = popBool() ? Typeface.ITALIC : Typeface.NORMAL; // bool
        Typeface tf = Typeface.create(FontFamily, Bold + Italic);
        if(CurrWin==null)
        {
            strictError("'italic' failed: no window");
            return;
        }
        CurrWin.fontH = Math.abs(CurrWin.paint.getFontMetricsInt().ascent);
        CurrWin.paint.setTypeface(tf);
    } // end exec Italic

    void execFontsize()
    {   // ----------- FONTSIZE sized [var]
        if(CurrWin==null)
        {
            // Without a window the size is still popped so the stack stays balanced.
            popInt();
            if(Strict)
                error("FONTSIZE failed: no window");
            return;
        }
        CurrWin.paint.setTextSize(popRelInt()); // set size
        CurrWin.fontH = Math.abs(CurrWin.paint.getFontMetricsInt().ascent);
    } // end execFontsize

    void execTextheight()
    {    // ----------- h = TEXTHEIGHT(s$)
        String s = popStr();
        if(CurrWin==null)
        {
            pushInt(0);
            log("TEXTH failed: no window");
            return;
        }
        // The height of the tight bounds of this string's glyphs, not the font's line height, so
        // "a" measures less than "Ag".
        CurrWin.paint.getTextBounds(s, 0, s.length(), textBounds);  // Yields integer height, bounds (in pixels)
        pushInt(RelativeSize>=100 ? textBounds.height() * RelativeSize/ScreenMin : textBounds.height());
    } // end execTextheight

    void execTextwidth()
    {    // ----------- w=TEXTWIDTH(s$)
        String s = popStr();
        if(CurrWin==null)
        {
            pushInt(0);
            log("TEXTW failed: no window");
            return;
        }
        // Width of the tight glyph bounds, scaled into relative units when relative sizing is on.
        CurrWin.paint.getTextBounds(s, 0, s.length(), textBounds);  // Integer return, bounds (in pixels)
        pushInt(RelativeSize>=100 ? textBounds.width() * RelativeSize/ScreenMin : textBounds.width());
    } // end execTextwidth

    void execLinewidth()
    {
        int lwt = popRelInt();    // Get the integer line width
        if(CurrWin==null)
        {
            log("LINEWIDTH failed: no window");
            return;
        }
        // Widths below 1 become 1.
        CurrWin.paint.setStrokeWidth(lwt >= 1 ? lwt : (float)1.0);  // Set line width (in pixels), min val is 1
    } // end execLinewidth

    void execShow()
    {          // ----------- SHOW [window,] x, y, string
        String txtVar = popStr();
        int y = popRelInt();    // Get the y relative coordinate
        int x = popRelInt();    // Get the x relative coordinate
        if(CurrWin==null)
        {
            strictError("'show' failed: no window");
            return;
        }
        // show() turns y from the top of the text into the baseline.
        show(x, y, txtVar);
        CurrWin.invalidate();
    } // end execShow

    void execShowAngle()
    {          // ---------- SHOWA [window,] angle, x, y, string
        String txtVar = popStr();
        int ang = popInt();
        int y = popRelInt();    // Get the y relative coordinate
        int x = popRelInt();    // Get the x relative coordinate
        if(CurrWin==null)
        {
            strictError("'showa' failed: no window");
            return;
        }
        // The canvas is rotated around the text's own origin and rotated back afterwards, so only
        // this text is turned.
        CurrWin.mCanvas.rotate(ang, x, y);
        show(x, y, txtVar);
        CurrWin.mCanvas.rotate(-ang, x, y);
        CurrWin.invalidate();
    } // end execShowAngle

    void execShowc()
    {                                           // ---------- SHOWC [window,] y, text$
        String txtVar = popStr();
        int y = popRelInt();                                // Get the y relative coordinate
        int x = popRelInt();
        if(CurrWin==null)
        {
            strictError("'showc' failed: no window");
            return;
        }
        CurrWin.paint.getTextBounds(txtVar, 0, txtVar.length(), textBounds);            // Get size of rect to hold expected text
        // Centres on the window and adds x: a 480-wide window with 100-wide text and x = 0 starts
        // at 190.
        show(x + (CurrWin.getWidth()-textBounds.width())/2, y, txtVar);    // Centre on window
        CurrWin.invalidate();
    } // end execShowc

    void show(int x, int y, String label)
    {            // ----------- Display label at x and y coordinate
        // The paint style is swapped for the text and restored after, so FILLMODE is not affected
        // by HollowText.
        Paint.Style style = CurrWin.paint.getStyle();
        CurrWin.paint.setStyle(HollowText? Paint.Style.STROKE : Paint.Style.FILL);
        CurrWin.mCanvas.drawText(label, x, y+CurrWin.fontH, CurrWin.paint);
        CurrWin.paint.setStyle(style);
    } // end show


//----------------------------------------------
// Shapes, MID/FIND, file open/close and the WRITE opcodes (single values and arrays)

    void execLineTo() { // LINE_TO to_x to_y color thickness
        // Thickness is on top, then colour, y and x; the start point is the pen position left by
        // MOVETO or a previous LINETO.
        int thickness=popRelInt();
        int color=popInt();
        int y2=popRelInt();
        int x2=popRelInt();
        if (CurrWin==null) { strictError("'lineto': no window"); return; }
        int oldc=CurrWin.paint.getColor(), oldt=(int)CurrWin.paint.getStrokeWidth();
        // A colour of 0 or a thickness of 0 or less keeps the paint's current value for this line.
        if (color!=0) CurrWin.paint.setColor(color);
        if (thickness>0) CurrWin.paint.setStrokeWidth(thickness);
        CurrWin.mCanvas.drawLine(CurrWin.lineX, CurrWin.lineY, x2, y2, CurrWin.paint);
        // The end point becomes the next start point, and the paint's colour and width are put
        // back.
        CurrWin.invalidate(); CurrWin.lineX=x2; CurrWin.lineY=y2; CurrWin.paint.setColor(oldc); CurrWin.paint.setStrokeWidth(oldt);
    }

    void execLine() { // LINE x1 y1 x2 y2 color thickness
        // Thickness, colour and both end points are popped; colour and width are overridden only
        // for this line.
        int thickness=popRelInt();
        int color=popInt();
        int y2=popRelInt();
        int x2=popRelInt();
        int y1=popRelInt();
        int x1=popRelInt();
        if (CurrWin==null) { strictError("'line': no window"); return; }
        int oldc=CurrWin.paint.getColor(), oldt=(int)CurrWin.paint.getStrokeWidth();
        if (color!=0) CurrWin.paint.setColor(color);
        if (thickness>0) CurrWin.paint.setStrokeWidth(thickness);
        CurrWin.mCanvas.drawLine(x1, y1, x2, y2, CurrWin.paint);
        CurrWin.invalidate(); CurrWin.paint.setColor(oldc); CurrWin.paint.setStrokeWidth(oldt);
    }

    void execRectangle(boolean round) {
        int thickness=popRelInt();
        int color=popInt();
        // The corner radius is popped only for the rounded form, between the colour and the
        // height.
        int corner=(round)?popRelInt():0;
        int height=popRelInt();
        int width=popRelInt();
        int y=popRelInt();
        int x=popRelInt();
        if (CurrWin==null) { log("RECTANGLE failed: no window"); return; }
        // x and y are the top-left corner, with width and height added to them.
        Rect r = new Rect(x, y, x + width, y + height);
        int oldc=CurrWin.paint.getColor(), oldt=(int)CurrWin.paint.getStrokeWidth();
        if (color!=0) CurrWin.paint.setColor(color);
        if (thickness>0) CurrWin.paint.setStrokeWidth(thickness);
        if (round) CurrWin.mCanvas.drawRoundRect(new RectF(r), corner, corner, CurrWin.paint); else CurrWin.mCanvas.drawRect(r, CurrWin.paint);
        CurrWin.invalidate(); CurrWin.paint.setColor(oldc); CurrWin.paint.setStrokeWidth(oldt);
    }

    void execCircle() {
        int thickness=popRelInt();
        int color=popInt();
        int height=popRelInt();
        int width=popRelInt();
        int y=popRelInt();
        int x=popRelInt();
        // A height of 0 draws a circle of the given width.
        if (height==0) height=width;
        if (CurrWin==null) { if (Strict) error("CIRCLE failed: no window"); return; }
        // x and y are the top-left of the bounding box, not the centre.
        RectF oval = new RectF(x, y, x + width, y + height);
        int oldc=CurrWin.paint.getColor(), oldt=(int)CurrWin.paint.getStrokeWidth();
        if (color!=0) CurrWin.paint.setColor(color);
        if (thickness>0) CurrWin.paint.setStrokeWidth(thickness);
        CurrWin.mCanvas.drawOval(oval, CurrWin.paint);
        CurrWin.invalidate(); CurrWin.paint.setColor(oldc); CurrWin.paint.setStrokeWidth(oldt);
    }

    void execArc() {
        // true draws a wedge through the centre; start and sweep are in degrees as the Android
        // canvas defines them.
        boolean line=popBool();
        int angle=popInt();
        int start=popInt();
        int height=popRelInt();
        int width=popRelInt();
        int y=popRelInt();
        int x=popRelInt();
        if (height==0) height=width;
        // Zero or negative sizes are logged and nothing is drawn; the arc uses the paint's current
        // colour and width.
        if (width<=0) { log("Width of arc must be larger than 0"); return; }
        if (height<=0) { log("Height of arc must be larger than 0"); return; }
        if (CurrWin==null) { log("ARC failed: no window"); return; }
        RectF oval = new RectF(x, y, x + width, y + height);
        CurrWin.mCanvas.drawArc(oval, start, angle, line, CurrWin.paint);
        CurrWin.invalidate();
    }

    void execPolygon() {
        // The point count comes from the code stream, not the stack.
        int nc=getByte();
        int x[]=new int[nc], y[]=new int[nc];
        Path path=new Path();
        // Points are popped last first so x[0], y[0] is the first point pushed; all points are
        // popped before the validity checks so the stack stays balanced.
        for (int i=nc-1; i>=0; --i) { y[i]=popRelInt(); x[i]=popRelInt(); }
        if (nc<2) { log("POLYGON failed, invalid no. of points: "+nc); return; }
        if (CurrWin==null) { log("POLYGON failed: no window"); return; }
        path.moveTo(x[0], y[0]);
        for (int i=1; i<nc; ++i) path.lineTo(x[i], y[i]);
        // The path is closed back to the first point.
        path.close();
        CurrWin.mCanvas.drawPath(path, CurrWin.paint);
        CurrWin.invalidate();
    }

    void execGradient() {
        int type, count=getByte();
        GradientDrawable.Orientation orientation;

        // Between 2 and 8 colours are allowed; more or fewer is an error.
        if (count<2 || count>8) { error("GRADIENT failed, invalid no. of colours: " + count); return; }
        int[] colours = new int[count];
        while (--count >= 0) colours[count] = popInt();

        // The type was pushed before the colours, so it is popped after them: 0 left to right, 1
        // top to bottom, 2 and 3 diagonal.
        switch (type = popInt()) {
            case 0: orientation = GradientDrawable.Orientation.LEFT_RIGHT; break;
            case 1: orientation = GradientDrawable.Orientation.TOP_BOTTOM; break;
            case 2: orientation = GradientDrawable.Orientation.TL_BR; break;
            case 3: orientation = GradientDrawable.Orientation.TR_BL; break;
            default: log("Invalid GRADIENT type: "+stack[stkLev].intVal); return;
        }

        if (CurrWin == null) { log("GRADIENT failed: no window"); return; }
        GradientDrawable grad = new GradientDrawable(orientation, colours);
        grad.setSize(CurrWin.getWidth(), CurrWin.getHeight());
        // The gradient replaces the view's background, not pixels on its canvas.
        CurrWin.setBackgroundDrawable(grad);
    }

    void execMidStr() {
        int count=popInt();
        // The start position is 1-based: mid("Hello", 2, 3) gives pos 1 and end 4, that is "ell".
        int pos=popInt()-1, end=pos+count;
        String s=popStr();
        if (pos<0 || count<0) {
            strictError("Invalid arguments to 'mid'': start="+pos+", length="+count);
            pushStr(""); return;
        }
        // The end is cut to the string length, and a start past the end yields an empty string.
        if (end>s.length()) end=s.length();
        if (pos>end) pos=end;
        pushStr(s.substring(pos, end));
    }

    void execFindStr() {
        int pos=popInt();
        String s2=popStr(), s1=popStr();
        // Searching is 1-based: find("Hello", "l", 1) searches from index 0, finds 2, and pushes
        // 3.
        int found=s1.indexOf(s2, (pos>0)?pos-1:pos)+1;
        // A missing substring gives length plus 1, so not finding a letter in "Hello" pushes 6.
        pushInt((found==0)?s1.length()+1:found);
    }

    void execOpen() {
        // Mode 1 opens output and 0 opens input; true is pushed on success and false on an open
        // failure.
        int mod=popInt();
        if (mod==1) { // OUTPUT
            // An output still open is written out and released first
            try { if (SaveOutput!=null) SaveOutput.close(); } catch (Throwable e) { log("openOut: "+e.toString()); }
            try {
                // There is one save file per script, named after it with ".save" appended.
                // Context.MODE_PRIVATE replaces any earlier contents.
                SaveOutput=new DataOutputStream(new BufferedOutputStream(Activity.openFileOutput(Activity.CurrScript+".save", Context.MODE_PRIVATE)));
            }
            catch(Throwable e) { log("openOut: "+e.toString()); pushBool(false); return; }
            WriteFail=false;
        }
        else if (mod==0) { // INPUT
            // An input still open is closed first; a missing .save file makes the open fail and
            // false is pushed.
            try { if (SaveInput!=null) SaveInput.close(); } catch (Throwable e) { log("openIn: "+e.toString()); }
            try {
                SaveInput=new DataInputStream(new BufferedInputStream(Activity.openFileInput(Activity.CurrScript+".save")));
            }
            catch(Throwable e) { log("openIn: "+e.toString()); pushBool(false); return; }
            ReadFail=false;
        }
        else error("Unknown open type: "+mod);
        pushBool(true);
    }

    void execClose() {
        // Closing is idempotent: a null stream is skipped and the field is nulled either way.
        int mod=popInt();
        if (mod==1) {
            try { if (SaveOutput!=null) SaveOutput.close(); } catch (Throwable e) { strictError("closeOutput: " + e.toString()); }
            SaveOutput = null;
        }
        else if (mod==0) {
            try { if (SaveInput!=null) SaveInput.close(); } catch (Throwable e) { strictError("closeInput: " + e.toString()); }
            SaveInput = null;
        }
        else error("Unknown close type: "+mod);
    }

    void writeBool() {
        // The value is still popped without an output, keeping the stack balanced.
        if (SaveOutput==null) { strictError("writeBool: output not opened"); popBool(); return; }
        try { SaveOutput.writeBoolean(popBool()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeBool: " + e.toString()); } }
    }

    void writeChar() {
        if (SaveOutput==null) { strictError("writeChar: output not opened"); popInt(); return; }
        // writeChar stores the low 16 bits of the integer.
        try { SaveOutput.writeChar(popInt()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeChar: " + e.toString()); } }
    }

    void writeInt() {
        if (SaveOutput==null) { strictError("writeInt: output not opened"); popInt(); return; }
        try { SaveOutput.writeInt(popInt()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeInt: " + e.toString()); } }
    }

    void writeFloat() {
        if (SaveOutput==null) { strictError("writeFloat: output not opened"); popFloat(); return; }
        // Floats are written as 8-byte doubles.
        try { SaveOutput.writeDouble(popFloat()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeFloat: " + e.toString()); } }
    }

    void writeStr() {
        if (SaveOutput==null) { strictError("writeStr: output not opened"); popStr(); return; }
        // writeUTF uses modified UTF-8 with a two-byte length, so a string longer than 65535
        // encoded bytes fails and sets WriteFail.
        try { SaveOutput.writeUTF(popValidStr()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeStr: " + e.toString()); } }
    }

    void execWriteArray() {
        // For example 0xA3 means a local array, two dimensions and type 3.
        int num=getByte();
        // bit 7: subroutine-local array, bits 5-6: dimensions-1, bits 0-4: element type
        Object p = ((num & 0x80)>0)?subrVar[subrLev][getByte()]:ArrayVar[getByte()];
        writeArray(p, num&0x1F, ((num & 0x60)>>5)+1);
    }

    void execWriteArraySlice() {
        // Type and dimensions come from the stacked array before it is popped; only one- and
        // two-dimensional slices can be written.
        byte type=peekArrayType(), dims=peekArrayDims();
        if (dims<=2) writeArray(popArray(), type, dims);
        else error("Write array slice: Too many dimensions for array ("+dims+")");
    }

    void writeArray(Object p, int type, int dims) {
        int i;
        // Layout is each dimension's length as a two-byte char followed by the elements in
        // row-major order, which execReadArray and the read helpers expect.
        if (SaveOutput == null) { strictError("writeArray: output not opened"); return; }
        if (p==null) { if (Strict) error("Write: array is not defined"); return; }
        try {
            if (dims == 1) {
                switch (type) {
                    case 0x01: {
                        boolean pp[]=(boolean[])p;
                        SaveOutput.writeChar(pp.length);
                        for (i=0; i<pp.length; ++i) SaveOutput.writeBoolean(pp[i]);
                        break; }

                    case 0x02: {
                        char pp[]=(char[])p;
                        SaveOutput.writeChar(pp.length);
                        for (i=0; i<pp.length; ++i) SaveOutput.writeChar(pp[i]);
                        break; }

                    case 0x03: {
                        int pp[]=(int[])p;
                        SaveOutput.writeChar(pp.length);
                        for (i=0; i<pp.length; ++i) SaveOutput.writeInt(pp[i]);
                        break; }

                    case 0x04: {
                        double pp[]=(double[])p;
                        SaveOutput.writeChar(pp.length);
                        for (i=0; i<pp.length; ++i) SaveOutput.writeDouble(pp[i]);
                        break; }

                    case 0x05: {
                        String pp[]=(String[])p;
                        SaveOutput.writeChar(pp.length);
                        for (i=0; i<pp.length; ++i) SaveOutput.writeUTF(getStrObj(pp[i]));
                        break; }

                    case 0x06: {
                        Bitmap pp[]=(Bitmap[])p;
                        SaveOutput.writeChar(pp.length);
                        for (i=0; i<pp.length; ++i) writeBitmap(pp[i]);
                        break; }

                    default:
                        error("Write array: Invalid type "+type); return;
                }
            }

            else if (dims == 2) {
                int j;
                switch (type) {
                    case 0x01: {
                        boolean pp[][]=(boolean[][])p;
                        SaveOutput.writeChar(pp.length);
                        // All rows are written with the length of row 0; an empty outer array
                        // makes pp[0] throw, which the catch below reports once.
                        SaveOutput.writeChar(pp[0].length);
                        for (j=0; j<pp.length; ++j) {
                            for (i=0; i<pp[0].length; ++i) SaveOutput.writeBoolean(pp[j][i]);
                        }
                        break; }

                    case 0x02: {
                        char pp[][]=(char[][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        for (j=0; j<pp.length; ++j) {
                            for (i=0; i<pp[0].length; ++i) SaveOutput.writeChar(pp[j][i]);
                        }
                        break; }

                    case 0x03: {
                        int pp[][]=(int[][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        for (j=0; j<pp.length; ++j) {
                            for (i=0; i<pp[0].length; ++i) SaveOutput.writeInt(pp[j][i]);
                        }
                        break; }

                    case 0x04: {
                        double pp[][]=(double[][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        for (j=0; j<pp.length; ++j) {
                            for (i=0; i<pp[0].length; ++i) SaveOutput.writeDouble(pp[j][i]);
                        }
                        break; }

                    case 0x05: {
                        String pp[][]=(String[][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        for (j=0; j<pp.length; ++j) {
                            for (i=0; i<pp[0].length; ++i) SaveOutput.writeUTF(getStrObj(pp[j][i]));
                        }
                        break; }


                    case 0x06: {
                        Bitmap pp[][]=(Bitmap[][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        for (j=0; j<pp.length; ++j) {
                            for (i=0; i<pp[0].length; ++i) writeBitmap(pp[j][i]);
                        }
                        break; }

                    default:
                        error("Write array: Invalid type "+type); return;
                }
            }

            else if (dims == 3) {
                int j, k;
                switch (type) {
                    case 0x01: {
                        boolean pp[][][]=(boolean[][][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        // The three lengths precede all elements, so a reader can skip values that
                        // do not fit.
                        SaveOutput.writeChar(pp[0][0].length);
                        for (k=0; k<pp.length; ++k) {
                            for (j=0; j<pp[0].length; ++j) {
                                for (i=0; i<pp[0][0].length; ++i) SaveOutput.writeBoolean(pp[k][j][i]);
                            }
                        }
                        break; }

                    case 0x02: {
                        char pp[][][]=(char[][][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        SaveOutput.writeChar(pp[0][0].length);
                        for (k=0; k<pp.length; ++k) {
                            for (j=0; j<pp[0].length; ++j) {
                                for (i=0; i<pp[0][0].length; ++i) SaveOutput.writeChar(pp[k][j][i]);
                            }
                        }
                        break; }

                    case 0x03: {
                        int pp[][][]=(int[][][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        SaveOutput.writeChar(pp[0][0].length);
                        for (k=0; k<pp.length; ++k) {
                            for (j=0; j<pp[0].length; ++j) {
                                for (i=0; i<pp[0][0].length; ++i) SaveOutput.writeInt(pp[k][j][i]);
                            }
                        }
                        break; }

                    case 0x04: {
                        double pp[][][]=(double[][][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        SaveOutput.writeChar(pp[0][0].length);
                        for (k=0; k<pp.length; ++k) {
                            for (j=0; j<pp[0].length; ++j) {
                                for (i=0; i<pp[0][0].length; ++i) SaveOutput.writeDouble(pp[k][j][i]);
                            }
                        }
                        break; }

                    case 0x05: {
                        String pp[][][]=(String[][][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        SaveOutput.writeChar(pp[0][0].length);
                        for (k=0; k<pp.length; ++k) {
                            for (j=0; j<pp[0].length; ++j) {
                                for (i=0; i<pp[0][0].length; ++i) SaveOutput.writeUTF(getStrObj(pp[k][j][i]));
                            }
                        }
                        break; }


                    case 0x06: {
                        Bitmap pp[][][]=(Bitmap[][][])p;
                        SaveOutput.writeChar(pp.length);
                        SaveOutput.writeChar(pp[0].length);
                        SaveOutput.writeChar(pp[0][0].length);
                        for (k=0; k<pp.length; ++k) {
                            for (j=0; j<pp[0].length; ++j) {
                                for (i=0; i<pp[0][0].length; ++i) writeBitmap(pp[k][j][i]);
                            }
                        }
                        break; }

                    default:
                        error("Write array: Invalid type "+type); return;
                }
            }

            else {
                error("Write array: Invalid dimensions "+dims);
            }

        } catch (Throwable e) {
            // Only the first failure is reported until output is reopened.
            if (!WriteFail) {
                WriteFail = true;
                strictError("Write array: " + typeName(type) + ": " + e.toString());
            }
        }
    }


//----------------------------------------------

void execRead()
{
	// Bit 7 of the code byte selects local storage and the low five bits give the type.
	int cm = getByte();
	int tp = cm & 0x1f;
	boolean local = (cm & 0x80) == 0x80;

	try {
		if (local) {
			switch (tp) {
			// Local chars and booleans are boxed as integers, booleans as 1 or 0, the form the
			// local read opcodes expect.
			case 2: subrVar[subrLev][getByte()] = (int)(SaveInput.readChar()); break;
			case 1: subrVar[subrLev][getByte()] = SaveInput.readBoolean() ? 1 : 0; break;
			case 3: subrVar[subrLev][getByte()] = SaveInput.readInt(); break;
			case 4: subrVar[subrLev][getByte()] = SaveInput.readDouble(); break;
			case 5: subrVar[subrLev][getByte()] = SaveInput.readUTF(); break;
			case 6: subrVar[subrLev][getByte()] = readBitmap(); break;
			default: error("READ local: Invalid type " + tp); return; 
			}
		} else {
			switch (tp) {
			// Global chars share intVar with ints.
			case 2: intVar[getByte()] = SaveInput.readChar(); break;
			case 1: boolVar[getByte()] = SaveInput.readBoolean(); break;
			case 3: intVar[getByte()] = SaveInput.readInt(); break;
			case 4: floatVar[getByte()] = SaveInput.readDouble(); break;
			case 5: strVar[getByte()] = SaveInput.readUTF(); break;
			case 6: bmpVar[getByte()] = readBitmap(); break;
			default: error("READ var: Invalid type " + tp); return;
			}
		}
	} catch (Throwable ex) {
		// Errors during read raise only one exception
		if (ReadFail) return;
		// With no input open, the null stream throws here and sets ReadFail too.
		ReadFail = true;
		strictError("READ " + (local?"local ":"") + typeName(tp) + ": " + ex.toString());
	}	
}

void execReadArrayElement()
{
	// Same code byte layout as WRITE_ARRAY: bit 7 local, bits 5-6 dimensions minus 1, bits 0-4
	// type.
	int cm = getByte();
	int tp = cm & 0x1f;
	int dims = ((cm & 0x60)>>5)+1;
	boolean local = (cm & 0x80) > 0;
	Object[] arr = local ? subrVar[subrLev] : ArrayVar;
	try {
		if (dims==1) {
			// The index is popped before the array slot is read from the code stream.
			int idx = popInt();
			switch (tp) {
			// The value is read only when the index checks pass, so a rejected index leaves the
			// stream position unchanged.
			case 2: { char[] arr2 = (char[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readChar(); break; }
			case 1: { boolean[] arr2 = (boolean[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readBoolean(); break; }
			case 3: { int[] arr2 = (int[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readInt(); break; }
			case 4: { double[] arr2 = (double[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readDouble(); break; }
			case 5: { String[] arr2 = (String[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readUTF(); break; }
			case 6: { Bitmap[] arr2 = (Bitmap[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = readBitmap(); break; }
			default: error("READ1: Invalid type " + tp); return; 
			}
		} else if (dims==2) {
			int idx2=popInt(), idx1=popInt();
			switch (tp) {
			case 2: { char[][] arr2 = (char[][])arr[getByte()]; if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[idx1].length)) arr2[idx1][idx2] = SaveInput.readChar(); break; }
			case 1: { boolean[][] arr2 = (boolean[][])arr[getByte()]; if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[idx1].length)) arr2[idx1][idx2] = SaveInput.readBoolean(); break; }
			case 3: { int[][] arr2 = (int[][])arr[getByte()]; if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[idx1].length)) arr2[idx1][idx2] = SaveInput.readInt(); break; }
			case 4: { double[][] arr2 = (double[][])arr[getByte()]; if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[idx1].length)) arr2[idx1][idx2] = SaveInput.readDouble(); break; }
			case 5: { String[][] arr2 = (String[][])arr[getByte()]; if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[idx1].length)) arr2[idx1][idx2] = SaveInput.readUTF(); break; }
			case 6: { Bitmap[][] arr2 = (Bitmap[][])arr[getByte()]; if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[idx1].length)) arr2[idx1][idx2] = readBitmap(); break; }
			default: error("READ2: Invalid type " + tp); return; 
			}
		} else if (dims==3) {
			// The last index is on top; bounds of the second and third dimensions come from
			// element 0.
			int idx3=popInt(), idx2=popInt(), idx1=popInt();
			switch (tp) {
			case 2:{ char[][][] arr2 =(char[][][])arr[getByte()];  if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[0].length) && chkIndex3(idx3, arr2[0][0].length)) arr2[idx1][idx2][idx3]=SaveInput.readChar(); break; }
			case 1:{ boolean[][][] arr2 =(boolean[][][])arr[getByte()];  if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[0].length) && chkIndex3(idx3, arr2[0][0].length)) arr2[idx1][idx2][idx3]=SaveInput.readBoolean(); break; }
			case 3:{ int[][][] arr2 =(int[][][])arr[getByte()];  if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[0].length) && chkIndex3(idx3, arr2[0][0].length)) arr2[idx1][idx2][idx3]=SaveInput.readInt(); break; }
			case 4:{ double[][][] arr2 =(double[][][])arr[getByte()];if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[0].length) && chkIndex3(idx3, arr2[0][0].length)) arr2[idx1][idx2][idx3]=SaveInput.readDouble(); break; }
			case 5:{ String[][][] arr2 =(String[][][])arr[getByte()];if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[0].length) && chkIndex3(idx3, arr2[0][0].length)) arr2[idx1][idx2][idx3]=SaveInput.readUTF(); break; }
			case 6:{ Bitmap[][][] arr2 =(Bitmap[][][])arr[getByte()];if (chkIndex1(idx1, arr2.length) && chkIndex2(idx2, arr2[0].length) && chkIndex3(idx3, arr2[0][0].length)) arr2[idx1][idx2][idx3]=readBitmap(); break; }
			default: error("READ3: Invalid type " + tp); return; 
			}
		} else {
			error("READ element: Too many dimensions for array (" + dims + ")");
		}
	} catch (Throwable ex) {
		// Errors during read raise only one exception
		if (ReadFail) return;
		ReadFail = true;
		strictError("READ " + typeName(tp) + " " + dims + "D: " + ex.toString());
	}	
}

void execReadArray()
{
	int cm = getByte();
	int tp = cm & 0x1f;
	int dims = ((cm & 0x60)>>5)+1;
	Object[] arr = (cm & 0x80) > 0 ? subrVar[subrLev] : ArrayVar;
	// The array must already exist; reading never creates or resizes one.
	Object obj = arr[getByte()];
	if (obj == null) {
		if (Strict) error("Read: array is not defined"); 
		return;
	}
	try {
		if (dims==1) {
			read1dArray(obj, tp, 0);
		} else if (dims==2) {
			read2dArray(obj, tp, false);		
		} else if (dims==3) {
			// The saved lengths drive the loops, so a larger saved array is consumed in full and a
			// smaller one leaves the remaining elements unchanged.
			int max1 = SaveInput.readChar();
			int max2 = SaveInput.readChar();
			int max3 = SaveInput.readChar();
			switch (tp) {
			case 2:{ char[][][] arr2 =(char[][][])obj;  for(int n1=0;n1<max1;n1++)for(int n2=0;n2<max2;n2++)for(int n3=0;n3<max3;n3++) { char value=SaveInput.readChar(); if (n1<arr2.length&&n2<arr2[0].length&&n3<arr2[0][0].length) arr2[n1][n2][n3]=value; } break; }
			case 1:{ boolean[][][] arr2 =(boolean[][][])obj;for(int n1=0;n1<max1;n1++)for(int n2=0;n2<max2;n2++)for(int n3=0;n3<max3;n3++) { boolean value=SaveInput.readBoolean(); if (n1<arr2.length&&n2<arr2[0].length&&n3<arr2[0][0].length) arr2[n1][n2][n3]=value; } break; }
			case 3:{ int[][][] arr2 =(int[][][])obj;for(int n1=0;n1<max1;n1++)for(int n2=0;n2<max2;n2++)for(int n3=0;n3<max3;n3++) { int value=SaveInput.readInt(); if (n1<arr2.length&&n2<arr2[0].length&&n3<arr2[0][0].length) arr2[n1][n2][n3]=value; } break; }
			case 4:{ double[][][] arr2 =(double[][][])obj;for(int n1=0;n1<max1;n1++)for(int n2=0;n2<max2;n2++)for(int n3=0;n3<max3;n3++) { double value=SaveInput.readDouble(); if (n1<arr2.length&&n2<arr2[0].length&&n3<arr2[0][0].length) arr2[n1][n2][n3]=value; } break; }
			case 5:{ String[][][] arr2 =(String[][][])obj;for(int n1=0;n1<max1;n1++)for(int n2=0;n2<max2;n2++)for(int n3=0;n3<max3;n3++) { String value=SaveInput.readUTF(); if (n1<arr2.length&&n2<arr2[0].length&&n3<arr2[0][0].length) arr2[n1][n2][n3]=value; } break; }
			case 6:{ Bitmap[][][] arr2 =(Bitmap[][][])obj;for(int n1=0;n1<max1;n1++)for(int n2=0;n2<max2;n2++)for(int n3=0;n3<max3;n3++) { Bitmap value=readBitmap(); if (n1<arr2.length&&n2<arr2[0].length&&n3<arr2[0][0].length) arr2[n1][n2][n3]=value; } break; }
			default: error("Read array: Invalid type " + tp); return; 
			}
		} else error("Read array: Invalid dimensions " + dims);
	} catch (Throwable ex) {
		// Errors during read raise only one exception
		if (ReadFail) return;
		ReadFail = true;
		if (Strict) error("Read array: " + typeName(tp) + ": " + ex.toString());
	}
}

void execReadArraySlice()
{
	// Reads one row of a two-dimensional array, or one plane of a three-dimensional array, chosen
	// by an index on the stack.
	int cm = getByte();
	int tp = cm & 0x1f;
	int dims = ((cm & 0x60)>>5)+1;
	Object[] arr = (cm & 0x80) > 0 ? subrVar[subrLev] : ArrayVar;
	Object obj = arr[getByte()];
	if (obj == null) {
		if (Strict) error("Read: array is not defined"); 
		return;
	}
	if (dims==1) {
		read1dArray(obj, tp, 1);
	} else if (dims==2) {
		read2dArray(obj, tp, true);		
	} else error("Read array slice: Too many dimensions for array (" + dims + ")");
}

void execReadArraySlice2()
{
	// Reads one row of a three-dimensional array, picked by two indexes on the stack.
	int cm = getByte();
	int tp = cm & 0x1f;
	int dims = ((cm & 0x60)>>5)+1;
	Object[] arr = (cm & 0x80) > 0 ? subrVar[subrLev] : ArrayVar;
	Object obj = arr[getByte()];
	if (obj == null) {
		if (Strict) error("Read: array is not defined"); 
		return;
	}
	if (dims==1) {
		read1dArray(obj, tp, 2);
	} else error("Read array slice2: Too many dimensions for array (" + dims + ")");
}

// Read a one dimensional array
// depth: 0 - 1D array, 1 - slice of 2D array, 2 - slice of 3D array
void read1dArray(Object obj, int tp, int depth)
{
	// Indexes are popped last first: for depth 2 the script pushes i then j, so j comes off first.
	int idx1 = 0, idx2 = 0;
	try {
		if (depth>=2) idx2=popInt();
		if (depth>=1) idx1=popInt();
		// The saved length drives the loop; values past the target's length are read and dropped
		// so the stream stays aligned.
		int max= SaveInput.readChar();
		switch (tp) {
			case 2:{ char[] arr2 =depth==0 ? (char[])obj  : (depth==1 ? ((char[][])obj)[idx1]  : ((char[][][])obj)[idx1][idx2]);  for(int n=0;n<max;n++) { char value=SaveInput.readChar(); if (n<arr2.length) arr2[n]=value; } break; }
			case 1:{ boolean[] arr2 =depth==0 ? (boolean[])obj  : (depth==1 ? ((boolean[][])obj)[idx1] : ((boolean[][][])obj)[idx1][idx2]);for(int n=0;n<max;n++) { boolean value=SaveInput.readBoolean(); if (n<arr2.length) arr2[n]=value; } break; }
			case 3:{ int[] arr2 =depth==0 ? (int[])obj  : (depth==1 ? ((int[][])obj)[idx1]    : ((int[][][])obj)[idx1][idx2]);    for(int n=0;n<max;n++) { int value=SaveInput.readInt(); if (n<arr2.length) arr2[n]=value; } break; }
			case 4:{ double[] arr2 =depth==0 ? (double[])obj  : (depth==1 ? ((double[][])obj)[idx1]    : ((double[][][])obj)[idx1][idx2]);    for(int n=0;n<max;n++) { double value=SaveInput.readDouble(); if (n<arr2.length) arr2[n]=value; } break; }
			case 5:{ String[] arr2 =depth==0 ? (String[])obj  : (depth==1 ? ((String[][])obj)[idx1]    : ((String[][][])obj)[idx1][idx2]);    for(int n=0;n<max;n++) { String value=SaveInput.readUTF(); if (n<arr2.length) arr2[n]=value; } break; }
			case 6:{ Bitmap[] arr2 =depth==0 ? (Bitmap[])obj  : (depth==1 ? ((Bitmap[][])obj)[idx1]  : ((Bitmap[][][])obj)[idx1][idx2]);  for(int n=0;n<max;n++) { Bitmap value=readBitmap(); if (n<arr2.length) arr2[n]=value; } break; }
			default: error("Read array: Invalid type " + tp); return; 
		}
	} catch (Throwable ex) {
		// Errors during read raise only one exception
		if (ReadFail) return;
		ReadFail = true;
		if (Strict) error("Read 1D array: " + typeName(tp) + ": " + ex.toString());
	}
}


//----------------------------------------------
// 2-D reads, bitmaps in the .save stream, extended opcodes 255-510 (extendedCode), event
// registration, ONWAIT, menus, path safety and bitmap load/save/crop

	void read2dArray(Object array, int type, boolean isArray) {
		// Rows and columns come from the stream, and values outside the target array are read but
		// not stored.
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
				// For a plane of a three-dimensional array, the popped index selects which
				// two-dimensional array receives the data.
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
				// A length of 0 marks a null bitmap.
				SaveOutput.writeInt(0);  // bitmap length of 0 is used in file to mean null bitmap
				return;
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// PNG is lossless; the quality value 100 does not change it.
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
		// Lengths of zero or less read back as null; a failed decode is logged and returns null,
		// but its bytes have been consumed.
		int size = SaveInput.readInt();
		if (size <= 0)  // zero is used to save a null Bitmap
			return null;
		byte[] data = new byte[size];
		SaveInput.readFully(data, 0, size);
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, size);
		if (bmp == null)
			log("Can't load bitmap, size "+size);
		return bmp;
	}

	// Extended codes

	// Returns false to leave the execution loop (error, dialog or wait)
	boolean extendedCode() {
		// The extended opcode byte is offset by 255, so byte 0 selects WRITE_ARRAY_SLICE (255) and
		// byte 3 selects MAX (258); the default message reports the raw byte.
		int b = (ebuf[epos++] & 255) + 255;
		switch (b) {

			case WRITE_ARRAY_SLICE: execWriteArraySlice(); break;
			case READ_ARRAY_SLICE: execReadArraySlice(); break;
			case READ_ARRAY_SLICE2: execReadArraySlice2(); break;

			case MAX: {  // max
				pushInt(Math.max(popInt(), popInt()));
				break;
			}

			case MIN: {  // min
				pushInt(Math.min(popInt(), popInt()));
				break;
			}

			case ONROTATE: {  // On rotation event
				// The handler code follows inline: its start is recorded just past the two-byte
				// skip address and execution jumps over it, so the handler runs only when the
				// event fires.
				Run.onRotateAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onRotate skip address " + epos);
				break;
			}

			case ONMOVE: {  // On move event
				Run.onMoveAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onMove skip address " + epos);
				break;
			}

			case ONTOUCH: {  // On touch event
				Run.onTouchAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onTouch skip address " + epos);
				return true;
			}

			case ONSAVE: {  // OnSave event
				// In a subapp the handler is skipped and never registered.
				if (SubProg) {
					if (Strict)
						error("When running as a subapp, ONSAVE will be ignored");
					epos = getAddr();  // Skip over the handler
					break;
				}
				onSaveAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onSave skip address " + epos);
				return true;
			}

			case ONQUIT: {  // OnQuit event
				Run.onQuitAddr = epos + 2;  // Skip over
				epos = getAddr();
				if ((epos < 16) || (epos > ebytes))  // Invalid address
					return error("Invalid onQuit skip address " + epos);
				return true;
			}

			case ONWAIT: execOnWait();    break;

			case MENU:	 execMenu();	break;
			case MENU_CASE:  execMenuCase();	break;

			// These opcodes start waiting UI and return false so the loop stops until a callback
			// clears waitforInput.
			case LIST: execList();  return false;

			case FILELIST: execFileList();  return false;

			case MSGBOX:	// MessageBox
				if (inInterrupt && Strict)
					error("'messagebox' should not be called in an event handler");
				// The loop stops after the message is shown.
				msgBox(popStr());
				return false;

			case CONFIRM:	execConfirm();  return false;

			case SHOWTIP:  showTip(popStr());	return false;

			case INPUTBOX: execInputbox();  return false;

			case SET_SCROLLH: execSetScrollH();  break;

			case ENABLE_CTRL: {  // enable
				// A null control is reported through strictError and its return value ends this
				// instruction.
				View v = popControl();
				if (v == null)
					return strictError("'enable' failed: no control");
				v.setEnabled(true);
				break;
			}

			case DISABLE_CTRL: {  // disable
				View v = popControl();
				if (v == null)
					return strictError("'disable' failed: no control");
				v.setEnabled(false);
				break;
			}

			case CREATE_LABEL:	 execLabel();  break;

			case CREATE_BUTTON:  execButton();	break;

			case CREATE_IBUTTON:  execImageButton();  break;

			case CREATE_EDITBOX: execEditbox();  break;

			case SET_LABEL:	execSetLabel();  break;

			case GET_TEXT:  execGetText();	break;

			case SET_TEXT:  execSetText();	break;

			case CREATE_TICKBOX:	 execTickbox();  break;

			case GET_TICKED:	execGetTicked();  break;

			case CREATE_DROPDOWN:	 execDropdown();  break;

			case GET_SELECTION: execGetSelection(); break;

			case GET_SEL_TEXT: execGetSelectionText(); break;

			case CREATE_COMBO: execCombobox();  break;

			case GET_COMBO_TEXT: execGetComboText(); break;

			case CTRL_WIDTH: {  // control width
				int v = 0;
				View view = popControl();
				if (view != null)
					v = view.getWidth();
				// Sizes are scaled into relative units like the screen size getters.
				if (RelativeSize >= 100)
					v = (v * RelativeSize) / ScreenMin;
				pushInt(v);
				break;
			}

			case CTRL_HEIGHT: {  // control height
				int v = 0;
				View view = popControl();
				if (view != null)
					v = view.getHeight();
				if (RelativeSize >= 100)
					v = (v * RelativeSize) / ScreenMin;
				pushInt(v);
				break;
			}

			case MOVE_CTRL: execMoveControl();  	break;

			case RESIZE_CTRL: execResizeControl();  break;

			case DESTROY_CTRL: execDestroyControl();  break;


			case READ_BITMAP: pushBitmap( execReadBitmap() );  break;

			case LOAD_BITMAP: execLoadFileBitmap(); break;

			case SAVE_BITMAP: saveBitmap();  break;

			case READ_AUDIO:	execReadAudio();  break;

			case LOAD_AUDIO: { // LoadAudio
				String name = popStr();
				// The name is resolved inside SimplesDir; a rejected path or a failed load leaves
				// id 0, which is logged.
				String path = simplesPath(name);
				int audio = (path == null) ? 0 : soundPool.load(path, 1);
				if (audio==0)
					log("loadaudio failed: '"+name+"'");
				pushAudio(audio);
				break;
			}

			case PLAY_AUDIO:	execPlayAudio();  break;

			case RESIZE_BMP:  execResizeBitmap();  break;

			case WAIT: { // Interrupt wait
				// The deadline is absolute, and returning false makes execute start checking it on
				// the next call.
				int intrptDly = popInt();  // Milliseconds to wait
				waitTime = SystemClock.elapsedRealtime()+intrptDly;
				if (inInterrupt)
					IsIntrptWait = true;
				return false;
			}

			// Registers the dialog to wait on and stops the loop.
			case DLG_WAIT: execDlgWait();
				return false;

			case RANDOMIZE: {  // random seed
				int seed = popInt();
				// Each seed gives a repeatable sequence.
				RandNum.setSeed(seed);
				break;
			}

			case SHOWMENU: Activity.openOptionsMenu();	break;

			case LOG: {  // Syslog
				String msg = popStr();
				log(Activity.CurrScript+": "+msg);
				break;
			}

			case STRICT: Strict = popBool();  break;

			case SYSTEM:	execSystem();  break;

			case ADVERT: Activity.ShowFullScreenAd();  break;

			case FILE_EXISTS: {  // file exists
				String fname = popValidStr();
				String path = simplesPath(fname);
				pushBool(path != null && new File(path).exists());
				break;
			}

			case BYTE: { // Zero relative GetByte--start at 0
				int byteIndex = popInt();
				int value = popInt();
				// Byte 0 is the least significant: value 0x12345678 with index 1 gives 0x56; Java
				// masks shift counts to five bits, so index 4 reads byte 0 again.
				pushInt((value >>> (byteIndex*8)) & 255);
				break;
			}

			case RUN:  execRun();	break;

			case ARGS: execArgs(); break;

			case QUIT:  // quit
				log("QUIT");
				// Stops at once; execInstruction returns !Abort.
				Abort = true;
				break;

			case END:  // end
				// In a subapp, end returns to the caller instead of stopping the program, with "" as
				// RUN's result in place of the name and arguments, as on the error path.
				if (SubProg) {
					// HoldStkLev - 1 is the slot where RUN's name was, so the pushed "" becomes
					// RUN's result.
					stkLev = HoldStkLev - 1;
					pushStr("");
					endSubProg();
					break;
				}
				else
					Abort = true;
				break;

			case ADD_SCORE: addScore(); return false;

			case GET_SCORES: getScores();  return false;

			case CHECKNAME: {  // check name
				// Names are lower-cased before the check, so it ignores case.
				String name = popValidStr().toLowerCase();
				pushBool( checkName(name) );
				break;
			}

			case REQUEST:  execRequest(); return false;

			case GET_COUNTRY: {  // country
				Locale locale = Activity.getResources().getConfiguration().locale;
				pushStr(locale.getCountry());
				break;
			}

			case LOCASE:  pushStr(popValidStr().toLowerCase());  break;

			case UPCASE:  pushStr(popValidStr().toUpperCase());  break;

			// A null bitmap becomes "null", otherwise the object's toString.
			case BMP_TO_STR: pushStr(String.valueOf(popBitmap()));  break;

			case BOLD: execBold();  break;

			case ITALIC: execItalic(); break;

			case HOLLOWTEXT: HollowText = popBool();  break;

			case SHOWC: execShowc();	break;

			case ARRAY_REPEAT:	arrayRepeat();  break;

			case ARRAY_2D_REPEAT: array2dRepeat();  break;

			case ARRAY_ROW_REPEAT:  arrayRowRepeat();  break;

			// Values below 100 turn relative scaling off.
			case RELATIVESIZE: RelativeSize = popInt(); break;

			case STATUSBAR:  // full screen
				// true adds the full-screen flag, hiding the status bar, and false removes it.
				boolean t = popBool();
				if (t)	// true
					Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				else
					Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;

			case ORIENTATION:	{
				// The value goes straight to setRequestedOrientation as an ActivityInfo constant;
				// returning false lets the activity handle the change.
				int imode = popInt();  // requested screen orientation
				Activity.setRequestedOrientation(imode);
				return false;
			}

			case STOPAUTODIM: execStopAutodim();	break;

			default: error("Unknown extended instruction "+	(ebuf[epos-1] & 255) +
					" at address "+(epos-1));  break;
		}
		return !Abort;
	}

	private String simplesPath(String name) {
		try {
			// Canonical paths resolve ".." and symbolic links, so "../x" ends up outside the base
			// and yields null; only the base itself or paths under it are returned.
			String base = new File(SimplesDir).getCanonicalPath();
			// The name is appended directly to SimplesDir.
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
		// true keeps the screen on while the script runs; endExec clears the flag again.
		boolean t = popBool();
		if (t)	// true
			Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void execOnWait() {
		// A zero skip address turns the timer off; otherwise the handler starts right after the
		// address and execution jumps past it.
		int skip = (getByte() << 8) | getByte();
		if (skip != 0) {
			Run.onWaitAddr = epos;
			epos = skip;
		}
		else Run.onWaitAddr = 0;  // turn off event

		if ((epos < 16) || (epos > ebytes))  // Invalid address
			error("Invalid onwait skip address " + epos);

		// The period is popped afterwards and timing restarts from now, so re-registering resets
		// the countdown.
		Run.onWaitMilli = popInt();
		Run.onWaitTime = SystemClock.elapsedRealtime(); // Start timing
	}

	void execMenu() {  // Display menu
		// endInterrupt treats an END_INTERRUPT while inMenu as the end of the label block and
		// returns true.
		inMenu = true;
		for (int i=0; i<50; i++)
			menuOpt[i] = null;
		caseNum = 0;
	}

	void execMenuCase() {  // MenuOpt <label>
		int addr = getAddr();  // Get address of success code from jump

		// An empty or null label is not counted, so the next label reuses its index.
		menuOpt[caseNum] = popStr();
		if ((menuOpt[caseNum] == null) ||  (menuOpt[caseNum].length() <= 0)) {	// no label string
			menuOpt[caseNum] = null;
		}
		else	// non-null menu string
			menuOptAddr[caseNum++] = epos;
		epos = addr;
	}

	void menuOptionSelected(int opt) {
		// Menu choices are refused while input is awaited, with a 600 Hz beep of 100 ms, and also
		// while a handler runs.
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
		// The path must resolve inside SimplesDir; decodeFile yields null for unreadable files,
		// and null is pushed in both cases.
		Bitmap myBitmap = (path == null) ? null : BitmapFactory.decodeFile(path);
		pushBitmap(myBitmap);
	}

	Bitmap execReadBitmap() {  // Read bitmap resource address
		int ba1 = getByte();
		int ba2 = getByte();
		int ba3 = getByte();
		// The resource address is three bytes, big-endian.
		int pos = (ba1 << 16) | (ba2 << 8) | ba3;
		if (pos == 0)  // Address of null?
			return null;
		else if ((pos<16) || (pos>RunLen)) {
			msgBoxLog("Invalid bitmap address " + pos);
			return null;
		}
		// The resource is a three-byte length followed by the image data.
		int len = getTriByte(pos);	// length of bitmap resource
		pos += 3;

		// Restore the PNG/JPEG signature bytes so that Android recognizes the data.
		if ((ebuf[pos] == 0)) { // Value was 0, now 137
			// The bytes are restored in ebuf itself, so a later read of the same resource finds
			// neither marker and decodes the data as it is.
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
		// The crop is taken from the window's backing bitmap.
		Bitmap bmp = popWindow().mBitmap;
		if (bmp==null) {
			strictError("GETBITMAP: Window has no bitmap");
			pushBitmap(null);
			return;
		}
		// Negative coordinates are clamped to 0, and a start outside the bitmap returns null.
		if (x<0) {
			log(".bitmap: Negative value, x="+x);
			x = 0;
		}
		if (y<0) {
			log(".bitmap: Negative value, y="+y);
			y = 0;
		}
		if (x >= bmp.getWidth()) {
			pushBitmap(null);
			return;
		}
		if (y >= bmp.getHeight()) {
			pushBitmap(null);
			return;
		}
		// The region is clipped to the bitmap, and a width or height of 0 takes everything to the
		// right or below.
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
		String filename = popStr();

		Bitmap bmp = popBitmap();

		// The format follows the extension; any other extension shows a message and pushes false.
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
			// The name must resolve inside SimplesDir, and the stream is closed even when
			// compressing fails.
			String path = simplesPath(filename);
			if (path == null)
				throw new IOException("Invalid file name: '"+filename+"'");
			FileOutputStream out = new FileOutputStream(path);
			try { bmp.compress(fmt, 100, out); } finally { out.close(); }
			pushBool(true);
		}
		catch (Throwable e) {
			log(".save:"+e.toString());
			msgBox( e.toString());
			pushBool(false);
		}
	}


//----------------------------------------------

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
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		bmp = popBitmap();	// source
		// A null source pushes null so the script still gets a value.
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
		// A width or height of zero or less takes the rest of the source from x or y.
		if (w <= 0) {
			w = bmp.getWidth() - x;
		}
		if (h <= 0) {
			h = bmp.getHeight() - y;
		}
		// An oversize region is reported and then clipped to the source.
		if (x + w > bmp.getWidth()) {
			strictError("'.create': x="+x+" w="+w+" bmpW="+bmp.getWidth());
			w = bmp.getWidth() - x;	// fix it
		}
		if (y + h > bmp.getHeight()) {
			strictError("'.create': y="+y+" h="+h+" bmpH="+bmp.getHeight());
			h = bmp.getHeight() - y;
		}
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
		Bitmap bmp, scaled;
		int w, h;
		h = popRelInt();
		w = popRelInt();
		bmp = popBitmap();
		// Height is on top and width below; filtering is off, giving nearest-pixel scaling.
		pushBitmap(scaled = Bitmap.createScaledBitmap(bmp, w, h, false));
		// The source is recycled once the scaled copy exists, so the script must not use the old
		// bitmap value again. An unchanged immutable bitmap comes back as itself and is kept.
		if (scaled != bmp) bmp.recycle();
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

			// A width or height of 0 uses the bitmap's own size.
			if (w == 0) {
				w = b.getWidth();
			}
			if (h == 0) {
				h = b.getHeight();
			}

            Rect r;
            r = new Rect(x, y, x+w, y+h);

			CurrWin.mCanvas.drawBitmap(b, null, r, null);
            // Only the drawn rectangle is invalidated.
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
        // The bitmap is stretched over the whole window after the old content is cleared to
        // transparent.
        dest = new Rect(0, 0, wnd.getWidth(), wnd.getHeight());
		// Clear window bitmap
		wnd.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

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

		// The audio segment's address is three bytes, big-endian; 0 pushes audio id 0.
		a = getByte()<<16|getByte()<<8|getByte();
		if (a == 0) {
			pushAudio(0);
			return;
		}
		if (a < 16 || a > RunLen) {
			error("Invalid audio address "+a);
		} else {
			len = getTriByte(a);
			a += 3;	// skip length bytes
			FileInputStream runFile;
			try {
				// OpenRunFile read the whole file into ebuf from offset 0, so the ebuf address of
				// the segment is also its file offset, and SoundPool loads the bytes straight from
				// the file descriptor.
				runFile = new FileInputStream(Activity.CurrRunName);
				try { id = soundPool.load(runFile.getFD(), a, len, 1); } finally { runFile.close(); }	// priority 1
				if (id == 0) log("audio: soundId=0");
				pushAudio(id);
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
		// The volume is a percentage, with 0 meaning 100, so 50 becomes 0.5 on both channels.
		if (vol == 0) vol = 100;
		float rvol = vol/(float)100;

        // loop goes straight to SoundPool, where -1 repeats forever and 0 plays once; looping
        // sounds get priority 0 and others 1.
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
		// The control keeps its current size at the new position.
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
		ctr.layout(left, top, left+w, top+h);
	}

	void execDestroyControl()
	// Removes control from its parent
	{
		View ctr;

		log("execDestroyControl");
		ctr = popControl();
		// Controls already detached are reported instead of removed twice.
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

		// disabled is on top, then size, position and the prompt.
		disabled = popBool();
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		prompt = popStr();

		// The click handler starts just past the two-byte address read after the control is built.
		ExctrButton but = new ExctrButton (Activity, epos+2);
	    if (disabled) {
			but.setEnabled(false);
	    }
	    but.setTextSize(TypedValue.COMPLEX_UNIT_PX, CurrWin.paint.getTextSize());
	    but.setText(prompt);
	    CurrWin.addView(but);

    		/* Auto size */
	    if (w <= 0 || h <= 0) {
	    	// Measuring with "Ag" added takes in letters above and below the line; a 100 px text
	    	// width at density 2 gives 100 + 70 = 170 px.
	    	CurrWin.paint.getTextBounds(prompt+"Ag", 0, prompt.length()+2, textBounds);
	    }
	    if (w <= 0) {
	    	w = textBounds.width();
	    		w += (int )(35*Density);
	    }
	    if (h <= 0) {
			h = textBounds.height()*3/2;
	    		h += (int )(18*Density);
	    }

	    but.layout(x, y, x+w, y+h);

		pushControl(but);  // return the control

		// The address jumps over the inline click handler, so it runs only on a click.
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
				// Clicks are dropped during a handler and when the button belongs to a different
				// program level than the one running.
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
		try {
			h = popRelInt();
			w = popRelInt();
			y = popRelInt();
			x = popRelInt();
			bmp = popBitmap();

			// As for text buttons, the click handler is the code just past the skip address.
			ExctrImageButton but = new ExctrImageButton (Activity, epos+2);
			but.setImageBitmap(bmp);	// normal state

		    /* Auto size */
		    if (w <= 0) {
		    	w = bmp.getWidth();
		    }
		    if (h <= 0) {
		    	h = bmp.getHeight();
		    }
		    but.layout(x, y, x+w, y+h);
		    // CENTER_CROP fills the button and trims whatever overflows.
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

		// The checked state is on top, then size, position and the prompt.
		tick = popBool();
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		prompt = popStr();

		CheckBox checkBox = new CheckBox(Activity);

		checkBox.setTextColor(CurrWin.paint.getColor());
	    	checkBox.setTypeface(CurrWin.paint.getTypeface());
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, CurrWin.paint.getTextSize());
		checkBox.setText(prompt);
		checkBox.setChecked(tick);
	    	if (w <= 0 || h <= 0) {
	    		CurrWin.paint.getTextBounds(prompt+"Ag", 0, prompt.length()+2, textBounds);
	    	}
		// An automatic width reaches 10 px short of the window's right edge, and an automatic
		// height is one and a half text heights plus 20 px.
		checkBox.layout(x, y, w>0 ? x+w : CurrWin.getWidth()-10,
				y+(h>0?h:(textBounds.height()*3/2+20)));

		CurrWin.addView(checkBox);
		pushControl(checkBox);
	}

	void execGetTicked()
	{
		// The control must be a CheckBox; any other type throws.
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

		// Colour, rotation and flags are on top; the colour becomes the background and the text
		// takes the window's paint colour.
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
		// Width or height of zero or less fits the measured text, with 10 px of extra width.
		text.layout(x, y, x+(w > 0 ? w : textBounds.width()+10),
				y+(h > 0 ? h : (textBounds.height()*3/2)));
	    	text.setBackgroundColor(col);
	    	text.setRotation(rot);

		// Set alignment
	    	int a = Gravity.LEFT;
	    	// Bit 2 aligns right and bit 1 centres horizontally; bit 8 aligns to the bottom and
	    	// bit 4 centres vertically, so flags 5 centres both ways.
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
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, CurrWin.paint.getTextSize());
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
		// The control must be a TextView; a null control is reported under strict mode.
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

		// Type is on top, then the length limit, the initial text, size and position.
		type = popInt();
		len = popInt();
		prompt = popStr();
		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();
		// A two-byte skip address; when non-zero, the text-change handler starts right after it
		// and execution jumps over it.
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
		// A limit of zero or less becomes 30 characters.
		editbox.setFilters(new InputFilter[] { new InputFilter.LengthFilter (len>0?len:30) });
		// Type 3 switches to a numeric keyboard; types 1 and 2 filter characters in the watcher
		// below.
		if (type == 3) {
			editbox.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, CurrWin.paint.getTextSize());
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
                    // Type 1 keeps name characters only, type 2 password characters, by deleting
                    // anything else after each change.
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
		// Set only after the initial text is in place, so setText above does not start the change
		// handler.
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
		// Without a control, strict mode reports an error and the lenient case pushes an empty
		// string.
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
			// A null edit box is an error in strict mode and ignored otherwise.
			if (Strict) error("'.set': no editbox");
			return;
		}
		editbox.setText(txt);
	}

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

	// Splits on commas: "Red,Green" gives two items, and a trailing comma adds no empty last item.
	b1 = 0;
	b2 = 0;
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

	spinner = new Spinner(Activity, Spinner.MODE_DROPDOWN);
	spinner.setBackgroundColor(0xff808080);

	log("spinner="+(spinner != null) + " w="+w+" h="+h);

	ArrayAdapter<String> adapter = new ArrayAdapter<String>(Activity,
	android.R.layout.simple_spinner_item, l);

	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);
	spinner.setGravity(Gravity.CENTER_HORIZONTAL);
	// The default item is a 0-based position.
	spinner.setSelection(defaultItem);

	if (w <= 0 || h <= 0) {
		// Only the first two characters are measured, so "Red" plus "Ag" measures "Re"; the height
		// becomes three times that text height.
		CurrWin.paint.getTextBounds((l.isEmpty() ? "" : l.get(0))+"Ag", 0, 2, textBounds);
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
				// The listener only re-selects the item and logs; scripts read the choice through
				// GET_SELECTION.
				parent.setSelection(pos);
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
			// The position is 0-based, unlike LIST's 1-based result.
			pushInt(((Spinner )popControl()).getSelectedItemPosition());
		} catch (Throwable e) {
			error("DropDown sel: " + e.toString());
		}
	}

	void execGetSelectionText()
	{
		try {
			pushStr((String )((Spinner )popControl()).getSelectedItem());
		} catch (Throwable e) {
			error("DropDown text: " + e.toString());
		}
	}

	/*
COMBOBOX
	Creates a combobox: an edit field with a drop-down of the comma-separated items.
	The last three parameters are popped but not used.
	*/
	void execCombobox()
	{
		int x, y, w, h;
		String str;

		// Unused parameters
		popInt();
		popInt();
		popStr();

		h = popRelInt();
		w = popRelInt();
		y = popRelInt();
		x = popRelInt();

		str = popStr();

		log("execCombobox "+x+","+y+","+w+","+h);

		if (CurrWin == null) {
			strictError("Combobox - no parent window");
			pushControl(null);
		} else {
			// Items are split on commas as for a dropdown
			ArrayList<String> l = new ArrayList<String>(Arrays.asList(str.split(",")));
			ComboBox2 cb = new ComboBox2(Activity, CurrWin, l);
			CurrWin.addView(cb);
			// init runs after the view is attached and before it is laid out.
			cb.init(Activity, CurrWin, l);
			cb.layout(x, y, x+w, y+h);
			pushControl(cb);
		}
	}

	void execGetComboText()
	{
		try {
			// The control must be a ComboBox2; anything else throws and is reported.
			pushStr(((ComboBox2)popControl()).getText().toString());
		} catch (Throwable e) {
			error("Combo text: " + e.toString());
		}
	}

    void execList() {
        if (inInterrupt && Strict) {
            error("'list' should not be called in an event handler");
        }

			// The item count comes from the code byte; items are popped last first, so the first
			// pushed becomes item 1.
			int x, y, w, h;
        // Collect items to array
        int n = getByte();
        String[] itemArray = new String[n];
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
		// Pushes the 1-based index and clears waitforInput so execute resumes.
		pushInt(position+1);	// 1-based item index
		waitforInput = 0;
            }
        });

	listview.layout(x, y, x+w, y+h);
	listview.setBackgroundColor(Color.BLACK);

        ExctrLayout.addView(listview);
		for(int c=0; c < listview.getChildCount(); c++) {
			((TextView)listview.getChildAt(c)).setTextColor(Color.WHITE);
		}

        // The loop stops until a click or the back key supplies the answer.
        waitforInput = WAITFOR_LIST;
    }


//----------------------------------------------
// File list, inputbox, confirm, scores and HTTP, RUN, program loading, ARGS, interrupts,
// system() and sound

	//***  Filelist

	void execFileList()
  {
  	// Six suffixes, the sort flags and the title are on the stack, title lowest.
  	if (inInterrupt && Strict) error("'filelist' should not be called in an event handler");
  	final String suffix6 = popStr();
  	final String suffix5 = popStr();
  	final String suffix4 = popStr();
  	final String suffix3 = popStr();
  	final String suffix2 = popStr();
  	final String suffix1 = popStr();
  	final int sortType = popInt();
  	createFilelist(popStr(), new FilenameFilter()
		{
			public boolean accept(File file, String s)
			{
				// suffix1 is always tested, so an empty suffix1 matches every name; the others
				// count only when non-empty, and sort flag 2 also lets directories through.
				return s.endsWith(suffix1) ||
					(suffix2.length() != 0 && s.endsWith(suffix2)) ||
					(suffix3.length() != 0 && s.endsWith(suffix3)) ||
					(suffix4.length() != 0 && s.endsWith(suffix4)) ||
					(suffix5.length() != 0 && s.endsWith(suffix5)) ||
					(suffix6.length() != 0 && s.endsWith(suffix6)) ||
					((sortType & 2) > 0 && (new File(file.getAbsolutePath() + "/" + s).isDirectory()));
			}
		}, sortType, "");
	  waitforInput = WAITFOR_FILELIST;
	}


// The 'dirName' is relative to the SimplesDir

	void createFilelist(final String title, final FilenameFilter filter, final int sortType, final String dirName)
	{
		// dirName is relative to SimplesDir and ends in "/" when not empty; a missing or
		// unreadable directory pushes "".
		final File[] sdDirList = (new File(SimplesDir + dirName)).listFiles(filter);

		if (sdDirList == null)
		{
			pushStr("");
			return;
		}

		// Sort flag 1 reverses the order passed to sortFileList.
		Activity.sortFileList(sdDirList, (sortType & 1) == 0);

		// The ".." entry is added as the last item only when directories are listed and the view
		// is below the top level.
		boolean addDotDot = ((sortType & 2) > 0 && dirName.length() > 0);
		final CharSequence[] items = new CharSequence[sdDirList.length + (addDotDot?1:0)];
		for (int i = 0; i < sdDirList.length; i++)
			items[i] = sdDirList[i].getName();
		if (addDotDot)
			items[sdDirList.length] = "..";

	 	builder = new AlertDialog.Builder(Activity);
	 	builder.setTitle(title + " " + dirName).setItems(items, new DialogInterface.OnClickListener()
	  {
			public void onClick(DialogInterface dialog, int which)
			{
				String dirName1 = dirName.concat(String.valueOf(items[which]));
				// The extra last item leads back to the top directory, not to the parent.
				if (which == sdDirList.length)
				{
					createFilelist(title, filter, sortType, "");	// '..' returns to the top directory
				}
				else if (sdDirList[which].isDirectory())
				{
					// A directory opens a new list one level down with a trailing "/".
					createFilelist(title, filter, sortType, dirName1 + "/");
				}
				else
				{
					waitforInput = 0;
					// A file gives its path relative to SimplesDir.
					pushStr(dirName1);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
        public void onCancel(DialogInterface dialog)
        {
				log("Filelist dialog dismissed !");
       		// Cancelling the dialog answers with an empty string.
       		waitforInput = 0;
       		pushStr("");
        }
		}).show();
	}

	/****************************************************************************

	'inputbox' cmd

	****************************************************************************/

	void execInputbox()
  {
  	if (inInterrupt && Strict) error("'inputbox' should not be called in an event handler");
  	// The input type is on top, then the length limit, initial text, prompt and title.
  	int inputType = popInt();
  	int maxLen = popInt();
  	String Data = popStr();
  	String Prompt = popStr();
  	String Title = popStr();
 		inputBox(Title, Prompt, Data, maxLen, inputType);
  }

	/****************************************************************************

	Display the InputBox.

	'inputType' 3 gives a numeric keyboard, 1 accepts name characters only.
	The text is limited to 'MaxLen' characters (30 if MaxLen <= 0).

	****************************************************************************/

	void inputBox(final String Title, final String Prompt, final String Data, int MaxLen, final int inputType)
	{
		// A limit of zero or less becomes 30 characters.
		final int fMaxLen = (MaxLen <= 0 ? 30 : MaxLen);

		AlertDialog.Builder builder = new AlertDialog.Builder(Activity)
			.setTitle(Title)
			.setMessage(Prompt);
		final EditText input = new EditText(Activity);
		input.setInputType(inputType == 3 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText(Data);
		input.setSelected(true);
		builder.setView(input);
	  builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				pushStr(input.getText().toString());
				waitforInput = 0;
		  }
		});
	  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				pushStr("");
				waitforInput = 0;
		  }
		});
		// Not cancelable, so only OK or Cancel answers the dialog.
		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();

		Button OKButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // OK is disabled while the box is empty, and the watcher keeps that rule after each edit.
    OKButton.setEnabled(Data != null && Data.length() > 0);
		input.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable aword)
			{
				if (inputType == 1) // Name characters only
				{
					for (int i = 0; i < aword.length(); i++)
					{
						if (!isNameChar(aword.charAt(i)))
							aword.delete(i, i+1);
					}
				}

				Button OKButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				OKButton.setEnabled(aword.length() > 0);
				// Text over the limit loses the character at index fMaxLen.
				if (aword.length() > fMaxLen) aword.delete(fMaxLen, fMaxLen+1);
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
		waitforInput = WAITFOR_STR;
	}

	boolean isNameChar(char Ltr)
	{
		// Letters, space, apostrophe, hyphen and period; digits are not name characters.
		return (Ltr >= 'a' && Ltr <= 'z') || (Ltr >= 'A' && Ltr <= 'Z') || Ltr == ' ' || Ltr == '\'' || Ltr == '-' || Ltr == '.';
	}

	boolean isPasswordChar(char Ltr)
	{
		// Name characters plus the digits 0 to 9.
		return (Ltr >= 'a' && Ltr <= 'z') || (Ltr >= 'A' && Ltr <= 'Z') || (Ltr >= '0' && Ltr <= '9') || Ltr == ' ' || Ltr == '\'' || Ltr == '-' || Ltr == '.';
	}

	/****************************************************************************

	confirm cmd

	****************************************************************************/

	void execConfirm()
  {
  	if (inInterrupt && Strict) error("'confirm' should not be called in an event handler");

  	// The fourth string from the top is the prompt; empty button labels default to "Yes" and "No".
  	String button3 = popStr(), button2 = popStr(), Title = popStr(), Prompt = popStr();

  	if (button2.length() <= 0) button2 = "Yes";
  	if (button3.length() <= 0) button3 = "No";

		AlertDialog.Builder builder = new AlertDialog.Builder(Activity).setTitle(Title).setMessage(Prompt);
		builder.setPositiveButton(button2, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				pushBool(true);
				waitforInput = 0;
		  }
		});
	  builder.setNegativeButton(button3, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				pushBool(false);
				waitforInput = 0;
		  }
		});
		builder.setCancelable(false);

		builder.show();
		// OK pushes true and the other button false, each clearing the wait.
		waitforInput = WAITFOR_CONFIRM;
  }

	void addScore()
	{
		// Flag, country and name are on top, then level, score and a checksum seed.
		String flag = popStr();
		String country = popStr();
		String name = popStr();
		int level = popInt();
		int score = popInt();
		int crc = popInt();
		String hexCrc = String.format("%08X", crc);

		// A rejected name pushes "99" and sends nothing.
		if (!checkName(name.toLowerCase()))
		{
			pushStr("99");
			return;
		}

		if (flag.length() == 0) flag = Activity.CurrScript;
		if (country.length() == 0) country = Activity.getResources().getConfiguration().locale.getCountry();
		// Fixed-width record: "Ann", "GB", 1500 and 3 give 20, 10, 8 and 2 columns, 40 characters
		// in total.
		HttpStr = String.format("%-20s", name) + String.format("%-10s", country) + String.format("%8d", score) + String.format("%2d", level);
		// Three chosen hex digits of the seed are added to the record before the checksum is
		// computed.
		crc = Licensor.calcScoreCRC(HttpStr + hexCrc.substring(6, 7) + hexCrc.substring(2, 3) + hexCrc.substring(5, 6));
		// The URL carries the record, the first three hex digits of the seed, the eight-digit
		// checksum, then the seed's remaining five digits.
		HttpStr = scoresUrl() + flag + "/" + HttpStr + hexCrc.substring(0, 3) + String.format("%08X", crc) + hexCrc.substring(3);
		NumAttempts = 2;
		WaitforConnect = true;
		// The HTTP work runs off the UI thread while execute idles on WaitforConnect.
		new HttpTask().execute();
	}

	// The scores server's address: the first line of SimplesDir/$$scores.url where that file exists
	String scoresUrl()
	{
		// Only the first line counts and is trimmed; any failure, such as a missing file, returns
		// the built-in default.
		try (BufferedReader in = new BufferedReader(new FileReader(SimplesDir + "$$scores.url")))
		{
			return in.readLine().trim();
		}
		catch (Throwable t)
		{
			return "https://scores.example/";
		}
	}

	boolean checkName(String name)
	{
		// Rejects names that contain either of two listed substrings; callers lower-case the name
		// first.
		return !name.contains("fuck") && !name.contains("cunt");
	}

	void getScores()
	{
		String flag = popStr();
		// An empty flag falls back to the script's own name.
		HttpStr = scoresUrl() + (flag.length() == 0 ? Activity.CurrScript : flag);
		NumAttempts = 2;
		WaitforConnect = true;
		new HttpTask().execute();
	}

	void execRequest()
	{
		// The attempt count is on top, below it the flag and the command.
		NumAttempts = popInt();
		String flag = popStr();
		String cmd = popStr();
		HttpStr = scoresUrl() + (flag.length() > 0 ? flag : Activity.CurrScript) + "/" + cmd;
		NumAttempts = NumAttempts < 1 ? 1 : NumAttempts;
		WaitforConnect = true;
		new HttpTask().execute();
	}

	private class HttpTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Runs on a background thread and pushes its reply from there, then clears WaitforConnect;
		 * one read call collects at most 2250 bytes.
		 */
		protected Void doInBackground(Void... params)
		{
			String Rply = "";

			for (int iAttempts = 0; iAttempts < NumAttempts; iAttempts++)
			{
				try
				{
					byte recvbuf[] = new byte[2250];
					URL url = new URL(HttpStr);
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					// Each attempt waits at most 2 seconds for data.
					con.setReadTimeout(2000);
					InputStream in = con.getInputStream();
					int noOfBytes = in.read(recvbuf);
					// A reply starting with '<' is logged and not returned, leaving the result
					// empty.
					if (noOfBytes <= 0 || recvbuf[0] == '<')
						log("HttpTask: " + new String(recvbuf, 0, noOfBytes, "UTF-8"));	// 1st byte is '<'
					else
						Rply = new String(recvbuf, 0, noOfBytes, "UTF-8");
					// A reply with any bytes ends the retries, even a logged one.
					if (noOfBytes > 0) break;
				}
				catch (Throwable e)
				{
					log("HttpTask error: " + e.toString().substring(0, Math.min(e.toString().length(), 100)));
				}
			}

			pushStr(Rply);
			WaitforConnect = false;
			return null;
		}
	}

	/****************************************************************************

 RUN

	****************************************************************************/

	boolean execRun()
  {
    // A subapp cannot start another one: its arguments and name are dropped and "" is pushed as
    // the result.
    if (SubProg) // Is already a subprog ?
  	{
  		stkLev -= getByte();  // Drop the arguments
  		popStr();             // and the name
  		pushStr("");
  		msgBoxLog("A subapp cannot call a subapp");
			return false;
  	}

	 	// The argument count comes from the code stream.
	 	int CallerParams = getByte();
	 	log("RUN args=" + CallerParams + " epos=" + epos);

		// The running program's ONSAVE handler runs before switching programs.
		onSaveEvent();

		// The arguments are dropped from the stack level for now, and the name below them is
		// popped next.
		HoldStkLev = (stkLev -= CallerParams);
		HoldRunLen = RunLen;
		HoldEbytes = ebytes;
		HoldEpos = epos;
		RunData[1].name = popStr(); // Name of file to RUN excluding extension
		// The line table is copied because OpenRunFile overwrites LinePos.
		HoldLinePos = LinePos.clone();  // OpenRunFile replaces the line table
		HoldMaxLineNo = MaxLineNo;

		if (!OpenRunFile(SimplesDir + RunData[1].name + ".run", null))
		{
			// On failure the pushed "" takes the name's slot as RUN's result.
			pushStr("");
			return false;
		}

		log("execRun: inMenu=" + inMenu + " inInterrupt=" + inInterrupt + " CurrWin=" + CurrWin);

		HoldInMenu = inMenu;
		HoldInInterrupt = inInterrupt;
		HoldIntrptSavePos = intrptSavePos;
		HoldIntrptSaveWin = intrptSaveWin;
		HoldIntrptForLev = intrptForLev;
		inInterrupt = false;
		inMenu = false;
		SubProg = true;
		// The current window is kept in the main program's run data before Run switches.
		Run.currWin = CurrWin; // Save current screen

		Run = RunData[1];

		// The stack level is restored to include the caller's arguments so ARGS can pop them.
		stkLev = (HoldStkLev + CallerParams);
		// The subapp gets fresh 256-entry tables; the main program's tables were recorded in
		// RunData[0].
		ArrayVar = new Object[256];
		winVar = new View[256];
		winType = new byte[256];
		bmpVar = new Bitmap[256];
		strVar  = new String[256];
		floatVar  = new double[256];
		intVar = new int[256];
		boolVar = new boolean[256];
		Run.dialogs = 0;
		Run.onTouchAddr = Run.onMoveAddr = Run.onRotateAddr = Run.onWaitAddr = Run.onQuitAddr = 0;

		return true;
  }

	boolean OpenRunFile(String Path, byte[] Buf)
	{
		int bytesRead;
    try
    {
			File file = new File(Path);

			// Files over 500000 bytes are refused, matching the buffer size allocated below.
			if (file.length() > 500000)
			{
				msgBoxLog("File '" + file + "' is too big");
				return false;
			}

			FileInputStream fin = new FileInputStream(file);
			if (Buf == null) Buf = new byte[500000];
			// A single read must return the whole file, and 16 bytes or fewer is too short for the
			// header.
			bytesRead = fin.read(Buf, 0, (int)file.length());
			fin.close();
			if (bytesRead <= 16 || bytesRead != file.length())
			{
				msgBoxLog("Cannot read from file '" + file + "' " + bytesRead);
				return false;
			}
    }
    catch (Throwable e)
    {
      msgBoxLog("Run: " + e.toString());
    	return false;
    }

		// The first two bytes must be RUN_VERSION and 0.
		if (Buf[0] != RUN_VERSION || Buf[1] != 0)
		{
			msgBoxLog("Wrong run file version: " + ((Buf[0] & 0xff) + (Buf[1] & 0xff) * 256));
			return false;
		}

    if (!InitProg(Buf, bytesRead))
    	return false;
    return true;
	}

	/****************************************************************************

		Initialise the program to execute from the contents of a .run file:
			ebuf = buffer containing byte code & jump tables
			ebytes = offset in ebuf to byte code section
			epos = the current offset in 'ebuf'

	****************************************************************************/

	boolean InitProg(byte[] Buf, int Length)
  {
    int bytesInSection, ofs;

    // The header's offset 14 gives ebytes, the end of code and start of the line table; offset 12
    // gives the start address, with 0 meaning 16; offset 10 gives the line count.
    ofs = (Length < 16 ? 0 : getAddrAt(Buf, 14));
    if (ofs <= 16 || ofs > Length)
    {
    	log( "Can't execute: len=" + Length + " bytes=" + ofs);
     	msgBox("File is corrupt");
     	return false;
    }

    bytesInSection = ofs;
    int sectionAddrs = getAddrAt(Buf, 12);
    if (sectionAddrs == 0) sectionAddrs = 16;
    else if (sectionAddrs < 16 || sectionAddrs >= Length)
    {
    	msgBoxLog("Invalid section address: " + sectionAddrs);
     	return false;
    }

    int lineCount = getAddrAt(Buf, 10);
    // The line count must fit both LinePos and the bytes after the code, two bytes per line.
    if (lineCount < 0 || lineCount > LinePos.length || lineCount > (Length - bytesInSection) / 2)
    {
    	msgBoxLog("Invalid line count: " + lineCount);
     	return false;
    }

    ebuf = Buf;
    RunLen = Length;
    ebytes = bytesInSection;
    // getByte reads from epos, so pointing it at ebytes lets the loop below read the line table.
    epos = ebytes; // The line position table is read by getByte() from here
    MaxLineNo = getAddrAt(Buf, 10);
    for (int i = 0; i < MaxLineNo; i++)
     	LinePos[i] = (char)(getByte() * 256 + getByte());

    // Execution starts at the section address.
    epos = sectionAddrs;

    return true;
  }

//	****************************************************************************
//	ARGS - Subroutine Arguments
//	****************************************************************************

	void execArgs()
	{
  	int Variable = getByte();
  	int NoOfArgs = getByte();
 		// The number of values the caller left above HoldStkLev.
 		int NumValReceived = (stkLev - HoldStkLev);
  	log("ARGS var=" + Variable + " args=" + NoOfArgs);

 		// Slots are filled last first with type bytes read from code; called with 1 value and 3
 		// declared, slots 2 and 1 get defaults and slot 0 pops the value.
 		while (--NoOfArgs >= 0)
    {
    	int type = getByte();
	    switch(type)
	    {
	      case 1: // Boolean
	      	boolVar[NoOfArgs + Variable] = (NumValReceived >= NoOfArgs+1 ? popBool() : false);
	        break;
	      case 3: // Integer
	      	intVar[NoOfArgs + Variable] = (NumValReceived >= NoOfArgs+1 ? popInt() : 0);
	        break;
	      case 4: // Float
	      	floatVar[NoOfArgs + Variable] = (NumValReceived >= NoOfArgs+1 ? popFloat() : 0);
	        break;
	      case 5: // String
	      	strVar[NoOfArgs + Variable] = (NumValReceived >= NoOfArgs+1 ? popStr() : "");
	        break;
	      // Only boolean, integer, float and string parameters are accepted.
	      default:
	        error("ARGS: invalid variable type " + typeName(type));
	        break;
	    }
    }
	}

  /****************************************************************************

	Interrupts (event handlers)

  ****************************************************************************/

  void startInterrupt(int addr, boolean forMenu)
  {
  	// The current position, window and FOR level are saved so endInterrupt can return to the
  	// interrupted code.
  	inInterrupt = true;
   	intrptSavePos = epos;
  	epos = addr;
  	intrptSaveWin = CurrWin;
		intrptForLev = forLev;
    // The handler takes its own call level; the check uses the old value, so the level becomes 127
    // before the error is raised.
    if (subrLev++ >= 126)
    {
    	error("startInterrupt: too many nested calls to procs/funcs");
    	return;
    }
    for (int i = 0; i < 64; i++) subrVar[subrLev][i] = null; // Delete any local arrays
    // If the main loop was idle at the end of code or on SUSPEND, a message asks the activity to
    // run execute again so the handler starts.
    if (intrptSavePos == ebytes || (ebuf[intrptSavePos] & 0xFF) == SUSPEND) Activity.execHandler.sendEmptyMessage(SimplesActivity.EXEC_UPDATE);
 	}

	boolean endInterrupt()
  {
  	// END_INTERRUPT closing a menu block ends the block and continues.
  	if (inMenu) { inMenu = false; return true; }
   	if (inInterrupt)
   	{
 	   	// A dialog current at the end of the handler stays current; otherwise the saved window is
 	   	// restored.
 	   	if (CurrWin != MainWin && CurrWin != null && CurrWin.inDialog());
 	   	else CurrWin = intrptSaveWin;
    	if (--subrLev < 0) return error("endInterrupt subrLev=" + subrLev + " inInterrupt=" + inInterrupt);
    	epos = intrptSavePos;
    	forLev = intrptForLev;
   		inInterrupt = false;

   		// Returns false while anything is waiting, so the loop stops instead of resuming the
   		// interrupted code.
   		return (inMenu || waitforInput != 0 || waitTime > 0 || WaitDlg != null || WaitDlg2 != null ? false : true);
  	}

   	return error("END_INTERRUPT when not in an Event Handler");
  }

	/****************************************************************************
	*
	*	system(Cmd$)
	*
	*	Runs the command and returns its exit code, or -999 on failure.
	*
	****************************************************************************/

	void execSystem()
	{
		// The exit code is pushed, or -999 if the process could not be started or run.
		try
		{
			// The words of the command as exec(String) splits them; its output and errors are read and
			// dropped, so a command that writes more than a pipe holds still ends
			Process process = new ProcessBuilder(popStr().trim().split("\\s+")).redirectErrorStream(true).start();
			InputStream out = process.getInputStream();
			byte[] buf = new byte[4096];
			while (out.read(buf) != -1);
			process.waitFor();
			pushInt(process.exitValue());
			process.destroy();	// Closes the pipes
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			pushInt(-999);
		}
	}

  /**
   * Duration is queued before frequency, the order the sound thread reads them in.
   */
  void sound(int freq, int ms)
  {
    soundThread.queue.add(ms);
    soundThread.queue.add(freq);
  }

	boolean execPopup()
  {
		return true;
	}

	class ExctrEditText extends EditText
	{
		boolean created;
		int textChangeAddr;

		/**
		 * Hides the keyboard when the box loses focus.
		 */
		public ExctrEditText(Context context)
		{
			super(context);
			setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View view, boolean hasFocus)
				{
					if (!hasFocus) Activity.hideKeyboard();
				}
			});
		}

		@Override
		protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
		{
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
			int addr = textChangeAddr;
			// Without its own handler, the box uses the current dialog's handler, chosen by the
			// dialog count.
			if (addr <= 0) addr = (Dialogs <= 1 ? OnDlgAddr : OnDlgAddr2); // Fall back to the dialog's handler
			if (addr > 0 && inInterrupt)
			{
				log("'editbox': in interrupt, text change ignored");
				return;
			}
			// created keeps the initial setText from firing, and changes during a handler are
			// logged and dropped.
			if (addr > 0 && !inInterrupt && created) startInterrupt(addr, false);
		}
	}
 }
