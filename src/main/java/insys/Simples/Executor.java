package insys.Simples;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.Random;

//-------------------------------------------------------
// The main execution engine

public class Executor extends ExecutorBase implements ExecCodes
 {		
   protected static final int	MAX_SUBR_LEV = 127;		// max function call nesting
   protected static final int	MAX_FOR_NESTING = 127;		// max for nesting
   protected static final int   MAX_DIALOGS = 2;                // max sticky (non-button) dialogs
   protected static final int   SCALE_FACTOR = 480;             // reference size for RelativeSize
   
   AlertDialog.Builder builder;
   Licensor         Licensor = new Licensor(Activity);
   DataOutputStream SaveOutput = null;     // the .save file
   DataInputStream  SaveInput = null;      // .."
   boolean          WriteFail;
   boolean          ReadFail;
   boolean          Debug;
   boolean          HollowText;
   boolean          WaitforConnect;        // waiting for a connection
   boolean			IsIntrptWait;		// interrupt processing is waiting 

   String			HttpStr;
   
   boolean          touchAway;
   SoundPool        soundPool;
   SoundGen         soundThread;        // sound generator thread
   
   int[]  step = new int[MAX_FOR_NESTING];           // for-next Step
   int[]  to = new int[MAX_FOR_NESTING];             // "   To
   double[] floatStep = new double[MAX_FOR_NESTING]; // "   FloatStep
   double[] floatTo = new double[MAX_FOR_NESTING];   // "   FloatTo
   byte[] forVarNo = new byte[MAX_FOR_NESTING];      // "   For variable no.
   byte forLev;                                      // "   nesting (ie nested for-next statements)

   byte[] subrForLev = new byte[MAX_SUBR_LEV];    // forLev at point of call
   int[] retAddr = new int[MAX_SUBR_LEV];         // byte address to return to after call   
   Object[][] subrVar = new Object[MAX_SUBR_LEV][64];     // subroutine variables
   int subrLev;                                   // subroutine call nesting

   int[]     menuOptAddr = new int[50];    // array of option addresses in menu
   String[]  menuOpt = new String[50];
             
   float Density;
   
   Spinner spinner;     
   ListView  listview;
   int touchAction;
   int touchX, touchY, touchX2, touchY2;
   int touchSpacing = 0;
   long touchMsecs;
   long waitTime;   
   MotionEvent HoldTouchEvent;      // touch event held back during an interrupt
   boolean HoldTouchFromDlg;
   ExctrWin HoldTouchWin;
   int HoldStkLev;
   int NumAttempts;
   int caseNum;
   FixedLayout ExctrLayout;
   Random RandNum;
   int Italic = Typeface.NORMAL;   // Text formatting
   int Bold = Typeface.NORMAL;
   
   int onQuitAddr = 0;             // OnQuit handler address
   int onSaveAddr = 0;             // OnSave handler address
   int ScreenW, ScreenH;           // The screen size
   String FontFamily = "Arial";
   long prevTime, lastTime;
   Rect textBounds = new Rect();
   DecimalFormat DecFormat = new DecimalFormat("0"); 
   
   
//----------------------------------------------
// Constructor
   
   public Executor(Activity in_Act)
    {Activity = (SimplesActivity)in_Act;
     Density = Activity.getResources().getDisplayMetrics().density;
     
     // Fills the first 40 stack entries with objects.
     for (int p = 0; p < 40; p++)
      stack[p] = new stackVal();
    }

//----------------------------------------------
// Initialise the run-time engine
   
   public boolean InitExec()
    {try
      {

       HollowText = Debug = Strict = SubProg = ReadFail = WriteFail = IsIntrptWait = inMenu = inInterrupt = Abort = false;
       
       Activity.getWindow().setFlags
         (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    		WindowManager.LayoutParams.FLAG_FULLSCREEN);

       // Run starts on slot 0 and shares the global variable arrays.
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

       clearData();  // start with fresh data structures
       
       HoldTouchEvent = null;
       Run.onRotateAddr = Run.onTouchAddr = Run.onMoveAddr = Run.onWaitAddr = OnDlgAddr = OnDlgAddr2 = Dialogs = subrLev = stkLev = HoldStkLev = onSaveAddr = onQuitAddr = 0;
       intrptSavePos = 0;
       touchMsecs = waitTime = 0; 
       // -1 means no for loop is active, so the first loop uses index 0.
       forLev = -1;
        
       // -1 marks that no touch has happened yet.
       touchX = touchY = touchX2 = touchY2 = touchAction = -1;
       waitforInput = 0;
       RelativeSize = SCALE_FACTOR;
       HoldRelativeSize = SCALE_FACTOR;
       FontFamily = "Arial";
       Italic = Bold = Typeface.NORMAL;
       Popup2 = Popup1 = null;
       WaitDlg2 = WaitDlg = null; 

       soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
       soundThread = new SoundGen(Activity);
       soundThread.start();
       
       ExctrLayout = new FixedLayout(Activity); 
	   Activity.setContentView(ExctrLayout);
       
       setDimensions();
	   // This must follow setDimensions so the main window fills the screen. It also becomes the
	   // initial interrupt save window.
	   MainWin = CurrWin = intrptSaveWin = new ExctrWin(Activity, 0, 0, ScreenW, ScreenH);
       ExctrLayout.addView(MainWin);
	   // Slot 0 of the window tables always holds the main window.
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
     
     // Set to 1 only when more than 400 ms have passed since the previous call, e.g. last call at
     // 1000, now 1500 gives 1. It only throttles the log lines below.
     beyondThreshold = SystemClock.elapsedRealtime() > lastTime+400 ? 1:0;
     lastTime = SystemClock.elapsedRealtime();
     
     try 
      {
	   // A held touch is replayed only once no interrupt is running, and only if the same window
	   // is still current. Otherwise it is dropped.
	   if (!inInterrupt && HoldTouchEvent != null) 
		{if (HoldTouchWin == CurrWin)
          touchEvent(HoldTouchEvent, HoldTouchFromDlg);
         HoldTouchEvent = null;
		}
	   
   	   // Periodic wait handler: it fires once onWaitMilli ms have passed since the last firing,
   	   // and the timer restarts from now.
   	   if (Run.onWaitAddr > 0 && !inInterrupt && lastTime > Run.onWaitTime + Run.onWaitMilli) 
		{Run.onWaitTime = lastTime;
		 startInterrupt(Run.onWaitAddr, true);
		}
	
          if (WaitforConnect) 
           {if (beyondThreshold>0) log("WaitforConnect");
        	return true;
		   }
          // The else below belongs to the inner if. While a wait is still pending, the main
          // program idles, but an interrupt keeps running unless the interrupt itself started the
          // wait (IsIntrptWait).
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
          // An open wait dialog halts the main program but not an interrupt.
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
     // Returns true while code remains, the byte at epos is not 180 and no abort was requested.
     return (epos < ebytes && ebuf[epos] != 180 && !Abort);
    }

//---------------------------------------------- 
// End an execution

   public void endExec()
    {log("endExec: Popup1="+Popup1+" .popup="+(Popup1 == null ? null:Popup1.popup)+" Popup2="+Popup2);
	 if (waitTime > 0) log("Wait active: clock="+SystemClock.elapsedRealtime()+" waitTime="+waitTime);
	 // The subprogram is ended before the abort flag is set.
	 if (SubProg) endSubProg();
     Abort = true;
 	 Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
     Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     if (Popup1 != null && Popup1.popup != null) Popup1.popup.dismiss();
     if (Popup2 != null && Popup2.popup != null) Popup2.popup.dismiss();
     clearData();         // otherwise held in memory
    }
 
   /**
    * Releases menu options and all subroutine variable slots along with the globals.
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
     // Each input wait mode gets a default answer so the script can resume. Returns true when the
     // key was consumed.
     switch(waitforInput)
      {case 3:
      	pushStr(""); 
      	waitforInput = 0;
      	return true;
         
       case 1:
    	ExctrLayout.removeView(listview);
    	pushInt(0); 
    	waitforInput = 0;
    	return true;
         
       case 4:
       	pushBool(false);
       	waitforInput = 0;
       	return true;
         
       case 5:
       	waitforInput = 0;
       	return true;
   	  }
     return destroyButtonlessDialog();
    }

//----------------------------------------------
// Handle onQuitEvent
   
   boolean onQuitEvent()
	{log("hit onQuitAddr="+onQuitAddr+" epos="+epos);
   	 if (onQuitAddr!= 0) startInterrupt(onQuitAddr, true);
   	 // Returns false when no quit handler is set.
   	 if (onQuitAddr == 0) return false;
   	 return true;
	}

//----------------------------------------------
// Handle rotation related methods
   
   public void onRotateEvent()
    {setDimensions();
 	 MainWin.resize(ScreenW, ScreenH);		// size and re-layout Main Window
 	 
	 // The main window is resized even during an interrupt. Only the handler call is skipped.
	 if (!inInterrupt && Run.onRotateAddr != 0) startInterrupt(Run.onRotateAddr, true);
    }
   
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
    	  {HoldTouchEvent = event;
    	   HoldTouchFromDlg = fromDlg;
    	   HoldTouchWin = CurrWin;
    	  } 
    	 else log("inInterrupt: Touch event ignored, action="+event.getAction()+" held="+HoldTouchEvent.getAction());
		}
   	  } 
     else touchEvent(event, fromDlg);
	}
   
  void touchEvent(MotionEvent event, boolean fromDlg)
	{ExctrWin away = (Popup2 != null ? (Popup2.touchAway ? Popup2:null) : (Popup1 != null ? (Popup1.touchAway ? Popup1:null):null));
	 boolean dlg = (CurrWin != MainWin && CurrWin != null && CurrWin.inDialog());
	 int x = (int)event.getX(), y = (int)event.getY(); 
	 // A touch strictly outside a touch-away popup is dropped, unless it is an ACTION_DOWN that
	 // closes the popup. That touch is then processed normally.
	 if (away != null && (x < away.getLeft() || x > away.getRight() || y < away.getTop() || y > away.getBottom()))
  	  if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN || !destroyButtonlessDialog()) return;
	 if (dlg && !fromDlg) return;		// no touches outside an active sticky dlg
	 // Inside a dialog, coordinates are relative to the dialog window, e.g. x=300 with left edge
	 // 100 gives 200.
	 touchX = dlg ? x-CurrWin.getLeft():x;
	 touchY = dlg ? y-CurrWin.getTop():y; 
	 // The second-finger coordinates are -1 when only one pointer is down.
	 touchX2 = (event.getPointerCount() < 2 ? -1:(int)event.getX(1)-(dlg ? CurrWin.getLeft():0));
	 touchY2 = (event.getPointerCount() < 2 ? -1:(int)event.getY(1)-(dlg ? CurrWin.getTop():0)); 
	 touchMsecs = event.getEventTime();
	 touchAction = event.getAction() & MotionEvent.ACTION_MASK;
	 touchSpacing = getFingerSpacing(event);
	 // Dialog touches go to the first or second dialog handler depending on how many dialogs are
	 // open.
	 int addr = dlg ? (Dialogs <= 1 ? OnDlgAddr:OnDlgAddr2):Run.onTouchAddr;
     if (addr > 0) startInterrupt(addr, false);
	}

  boolean destroyButtonlessDialog()		// see if there is a buttonless dialog and destroy it
	{ExctrWin dlg = Popup2 != null ? (Popup2.touchAway ? Popup2:null) : Popup1 != null ? (Popup1.touchAway ? Popup1:null):null;
	 if (dlg == null) return false;
	 destroy(dlg);
	 return true;
	}
  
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
	 // Nothing is written when no handler is set or a subprogram is running.
	 if (onSaveAddr == 0 || SubProg) return;
	 try
 	  {SaveOutput = new DataOutputStream(new BufferedOutputStream(Activity.openFileOutput(Activity.CurrScript+".save", Context.MODE_PRIVATE)));
 	  }
 	 catch (FileNotFoundException e)
 	  {log("OnSave open: "+e.toString());
 	   return;
 	  }
 	 WriteFail = false;
 	 // The save handler runs to completion in place, ignoring waitforInput. epos is then restored
 	 // so the main program resumes where it stopped.
 	 int save = epos;
 	 epos = onSaveAddr;
 	 while (execInstruction()) {}
 	 epos = save;
	} 
 }
