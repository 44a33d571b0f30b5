/*
 * Runs a small scripting environment on Android: a main menu, file lists of scripts to edit
 * (.simp) or compiled programs to run (.run), an editor view, a compiler that fills ExecBuf, and
 * an Executor that runs a program in slices on the UI thread. AppState holds the current screen,
 * and OldAppState holds the screen to return to after help, the tutorial, compiling or a run.
 * onPause writes the states, help page, sort flags and editor buffers to Simples!.save, and
 * onResume reads them back in the same order to rebuild the screen. Accelerometer and magnetometer
 * readings become Azimuth, Pitch and Roll for running programs. On a new release, or when the data
 * folder is missing, supplied files are copied into SimplesDir once a notice is accepted.
 */
package insys.Simples;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

// Main activity: menus, file selection, editor hosting, compile and run


public class SimplesActivity extends Activity implements Simples, SrcBuffers,
Licence, Utils
{

// App states
	public static final byte MAIN_MENU         = 0;
	public static final byte SELECT_APP        = 1;   // Select script file to run
	public static final byte SELECT_FILE       = 2;   // Select script file to edit
	public static final byte EDITING           = 3;
	public static final byte COMPILING         = 4;
	public static final byte EXECUTING         = 5;
	/**
	 * AUTORUN is only ever stored in OldAppState, when $$auto.run exists at startup; endRun then
	 * finishes the activity instead of returning to a screen. States are saved as single bytes, so
	 * changing these values would misread existing save files.
	 */
	public static final byte AUTORUN		   = 6;
	public static final byte DEBUGGING         = 7;
	public static final byte SHOW_HELP         = 8;
	public static final byte TUTORIAL          = 9;

 
    /**
     * loadLicence is called in onCreate; the static Licensor.LicType it sets controls which
     * upgrade options appear and is passed to the compiler.
     */
    Licensor licensor = new Licensor(this);
    
	// Version of the Simples!.save file written by onPause
	public static final byte SAVE_FILE_VER = 3;

	// Message to execHandler
	public static final int EXEC_UPDATE = 0x101;

    FileOutputStream logFile;
    /**
     * Records whether showKeyboard or hideKeyboard ran last; it is not read back from the input
     * method.
     */
    private boolean  mKeyboardStatus;
    /**
     * Cancelled each time the options menu is prepared, so a timed tip does not stay on screen
     * over the menu.
     */
    Toast Tip = null;
    
    /**
     * Holds TitleBar plus either ListWin or Editor. Help, keyword and tutorial pages replace the
     * whole content view, and leaving them sets DefaultLayout back.
     */
    FixedLayout DefaultLayout;  // Default screen layout - as created in onCreate()

    TitleView  TitleBar;
    ListView   ListWin;
    
    WebView helpView;
    WebView tutView;
    /**
     * onPause saves pageUrl only when pageView is not helpView; an empty address is saved for
     * helpView.
     */
    WebView pageView;	// The page on show in SHOW_HELP: helpView, or a new view opened at pageUrl
    String pageUrl;
    
    SimplesEditor Editor;
    Executor Exec;
    
	private SensorManager sensorService;
	private Sensor Accelerometer, Magnetometer, sensor;
	/**
	 * These keep their starting values until the first magnetometer reading arrives.
	 */
	double Azimuth = -1, Pitch = 999, Roll = 999;
	
	Uri SimplesUri;

	String  CurrScript;   // name of current script without prefix - e.g. "Test"
	String  CurrRunName;  // path of the run file to execute
	
	boolean WantEditMenu;  // true to show Edit menu rather than the file menu
	
	/**
	 * The default of 30 is replaced in onCreate by the title font height times 11/10, e.g. a 40 px
	 * font gives 44.
	 */
	int ScreenW, ScreenH, titlesH = 30;
	
	byte AppState = MAIN_MENU;
	/**
	 * Set to the current state just before help, the tutorial or a compile starts, and restored
	 * when they end. endRun also returns to this state, so it decides where a finished program
	 * leaves the user.
	 */
	byte OldAppState = MAIN_MENU;
	/**
	 * AssetsCopied gates saving in onPause. Paused tells onResume that this instance was only
	 * paused and its views still exist. Ending stops execHandler calling endRun a second time.
	 * Suspended is true while the back-key quit dialog is open.
	 */
	boolean AssetsCopied, Paused, Ending, Suspended; 

	/**
	 * Saved in Simples!.save and toggled from the options menu of the two file lists.
	 */
	boolean SortEditFilesByName, SortRunFilesByName;

	String VersionName;
	/**
	 * Taken from the package versionCode and written to the save file; onResume compares the saved
	 * value with it to decide whether to offer the asset copy again.
	 */
	int ReleaseCode;

	// Exec Message Handler msgs
	Handler execHandler = new Handler () {
		// Each EXEC_UPDATE runs one slice of the interpreter and reposts itself while execute()
		// returns true, so the UI thread handles input between slices. When it returns false and
		// the program has finished, the run ends, unless endRun has already set Ending. A program
		// stopped at the end of its main code is still polled while an ONWAIT timer is set or a
		// touch is held back, unless an EXEC_UPDATE is already queued.
		public void handleMessage (Message msg) {
			if (msg.what == EXEC_UPDATE) {
				if (Exec.execute())
					execHandler.sendEmptyMessage(EXEC_UPDATE);
				else if (Exec.finished() && !Ending)
				endRun();
				else if (!Exec.finished() && (Exec.Run.onWaitAddr > 0 || Exec.HoldTouchEvent != null)
				&& !execHandler.hasMessages(EXEC_UPDATE))
					execHandler.sendEmptyMessageDelayed(EXEC_UPDATE, 10);
			} else {
				// Any other message code is logged and passed to the default Handler.
				log("Unknown execHandler msg="+msg.what);
				super.handleMessage(msg); } } };

	// Tracks device orientation from accelerometer and magnetometer readings
	private SensorEventListener EventListener = new SensorEventListener() {
		private final float[] AccelReading = new float[3];
		private final float[] MagnetReading = new float[3];
		private final float[] RotationMatrix = new float[9];
		private final float[] orientation = new float[3];

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Accelerometer readings are only stored. Orientation is recomputed on each
			// magnetometer reading, using the latest stored acceleration, so updates come at the
			// magnetometer's rate.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				System.arraycopy(event.values, 0, AccelReading, 0, 3);
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				System.arraycopy(event.values, 0, MagnetReading, 0, 3);
				SensorManager.getRotationMatrix(RotationMatrix, null, AccelReading, MagnetReading);
				SensorManager.getOrientation(RotationMatrix, orientation);
				// getOrientation gives radians (azimuth, pitch, roll); they are converted to
				// degrees, e.g. π/2 becomes 90.
				Azimuth = Math.toDegrees(orientation[0]);
				Pitch = Math.toDegrees(orientation[1]);
				Roll = Math.toDegrees(orientation[2]);
				// The interpreter is told of movement only while a program is running or being
				// debugged.
				if (AppState == EXECUTING || AppState == DEBUGGING)
					Exec.onMoveEvent(); } }

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {} };

	// onCreate---------------------------------------------------------------------
	@Override public void onCreate(Bundle savedInstanceState) {
		// Anything thrown during setup is shown in a message box rather than ending the activity.
		try {
			super.onCreate(savedInstanceState);
			
			// Check storage permissions for our data folder "Simples/"
			
			if (ContextCompat.checkSelfPermission (this, 
			Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED )
				ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },1);
			
			// Write permission is only asked for up to API 29.
			if (Build.VERSION.SDK_INT <= 29 && 
			ContextCompat.checkSelfPermission (this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED )
				ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },1);			
			
			// The data folder is created on first start; failure is reported but setup goes on.
			File simplesDir = new File(SimplesDir);
			if (!simplesDir.exists()) {
				if (!simplesDir.mkdir()) msgBox("Can't create Simples directory "+simplesDir); }
			
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
			Date date = Calendar.getInstance().getTime();
			log("----------- "+dateFormat.format(date)+" -----------");

			log("onCreate AppState="+AppState+" ebuf="+ExecBuf+" Exec="+Exec+
			" DefaultLayout="+(DefaultLayout != null)+" Ed="+(Editor != null));
			
			// Remove notification bar, make full screen for all screens
			getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// requestWindowFeature has to run before setContentView is first called further down,
			// or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// A builder with nothing enabled installs a VM policy that detects nothing, replacing
			// any earlier one.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			
			// The help and tutorial views are created and loaded once, so they keep their scroll
			// positions between visits; helpView is the view whose position is restored with an
			// empty saved address.
			helpView = new WebView(getBaseContext());
			helpView.loadUrl("file:///android_asset/Simples.html");
			helpView.getSettings().setBuiltInZoomControls(true);

			tutView = new WebView(getBaseContext());
			tutView.loadUrl("file:///android_asset/Simples! Tutorial.html");
			tutView.getSettings().setBuiltInZoomControls(true);
			
			Display display = getWindowManager().getDefaultDisplay();
			PackageInfo info;
			// If the package lookup fails, VersionName stays null and ReleaseCode stays 0; the
			// error is only logged.
			try {
				info = getPackageManager().getPackageInfo(
						this.getPackageName(), 0);
				VersionName = info.versionName;
				ReleaseCode = info.versionCode;
				}
				catch (PackageManager.NameNotFoundException e) {
					log("Can't get package: "+e.getMessage()); }
			
			log("Version="+VersionName+" display="+(display != null)+
				" Android="+Build.VERSION.SDK_INT);

			// Setup default layout if not already done
			if (DefaultLayout == null)
				DefaultLayout = new FixedLayout(this);
			setContentView(DefaultLayout);
			
			// Set actual screen width & height
			SetScreenWandH();
			
			// Add TitleBar to default layout
			TitleBar = new TitleView(this);
			// The title height follows the title font, and every list and the editor are placed
			// one pixel below it.
			titlesH = TitleBar.fontH()*11/10;
			TitleBar.layout(0, 0, ScreenW, titlesH);
			DefaultLayout.addView(TitleBar);

			licensor.loadLicence();
			
			if (Exec == null)
				Exec = new Executor(this);

			sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
			// With no sensor service, onCreate returns here, so neither the autorun check nor the
			// main menu runs.
			if (sensorService == null) {
				log ("Can't get SENSOR_SERVICE");
				return; }
		
			Accelerometer = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (Accelerometer == null)
				log ("Can't create Accelerometer");
			Magnetometer = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (Magnetometer == null)
				log ("Can't create Magnetometer");
			
			// Check for instant Load & Run start
			if (new File(SimplesDir,"$$auto.run").exists()) {
				CurrRunName = SimplesDir+"$$auto.run";
				OldAppState = AUTORUN;
				runScript();
				return; }
			
			// Add main menu
			mainMenu();
			log ("onCreate finished lic="+Licensor.LicType);
		} catch (Throwable t) { msgBox("onCreate: "+t.toString()); } }

	// onConfigurationChanged -------------------------------------------------------
	@Override public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
	
			log("Config changed: O="+getRequestedOrientation()+" W="+
				getWindowManager().getDefaultDisplay().getWidth()+
				" H="+getWindowManager().getDefaultDisplay().getHeight());

			// Change titleBar to reflect current display width, and reposition
			// listWin to reflect current height
			
			SetScreenWandH();
			TitleBar.layout(0, 0, ScreenW, titlesH);

			// Only the list screens have ListWin on show, so only they re-lay it for the new
			// height.
			if (AppState == MAIN_MENU || AppState == SELECT_APP ||
			AppState == SELECT_FILE)
				ListWin.layout(0, titlesH+1, ScreenW, ScreenH);

			// A running program is told of the rotation so it can react to the new size.
			if (AppState == EXECUTING || AppState == DEBUGGING)
				Exec.onRotateEvent();
			
		} catch (Throwable t) { log("onConfigurationChanged: "+
			t.toString()); } }

	// onResume ---------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume () {
		super.onResume();

		DataInputStream inFile = null;
		short savedRelease = 0;	// ReleaseCode recorded in the save file
		try {
			// register this class as a listener for accelerometer events and magnetometer events
			if (!sensorService.registerListener(EventListener, Accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL))
					log("Register for Accelerometer failed");
			if (!sensorService.registerListener(EventListener, Magnetometer,
            SensorManager.SENSOR_DELAY_NORMAL))
					log("Register for Magnetometer failed");

			// An autorun program was already started in onCreate, so there is no state to restore.
			if (OldAppState == AUTORUN) {
				Paused = false;
				return; }
			
			// Fields must be read in exactly the order onPause writes them: version, release,
			// AppState, OldAppState, help page address (from version 3) and scroll (only in
			// SHOW_HELP), two sort flags and 100 reserved bytes (from version 1), CurrScript
			// (SELECT_APP only), then editor state. A file of a newer version is logged but still
			// read with this layout.
			inFile = new DataInputStream( new BufferedInputStream(
				openFileInput("Simples!.save")));
			
			// Reaching this point means the save file opened. When it is absent (first start or
			// after Reset data), the exception jumps to the catch with savedRelease still 0, which
			// later brings up the asset notice.
			short saveVer = inFile.readShort();
			
			savedRelease = inFile.readShort();
			
			// A newer file is still read, on the assumption that its leading fields are laid out
			// the same way.
			if (saveVer > SAVE_FILE_VER)
				log("Restore file is later version: "+saveVer+" vs "+SAVE_FILE_VER);
		
			AppState    = inFile.readByte();
			
			OldAppState = inFile.readByte();
			if (AppState == SHOW_HELP) {
				// The address is "" for helpView. A new instance opens the page again; one that
				// was only paused still shows it.
				pageUrl = saveVer >= 3 ? inFile.readUTF() : "";
				if (!Paused) pageView = helpView;
				if (!Paused && pageUrl.length() > 0) {
					pageView = new WebView(getBaseContext());
					pageView.loadUrl(pageUrl);
					pageView.getSettings().setBuiltInZoomControls(true); }
				// The two scroll ints always follow the address, for a fresh or a paused instance.
				pageView.setScrollX(inFile.readInt());
				pageView.setScrollY(inFile.readInt());
				log("Help: x="+pageView.getScrollX()+" y="+pageView.getScrollY()); }
			
			if (saveVer >= 1) {
				SortEditFilesByName = inFile.readByte()==1;
				SortRunFilesByName  = inFile.readByte()==1;
				// Skips the 100 reserved bytes that onPause writes as zeros.
				inFile.skipBytes(100);
			}

			// From version 2, the script name of the run list comes before the editor state.
			if (saveVer >= 2 && OldAppState == SELECT_APP) {
				CurrScript = inFile.readUTF(); }
			
			// Editor state is only read into a new editor. A paused instance still has its editor
			// and buffers, so the remaining bytes are left unread.
			if (Editor == null) {
				Editor = new SimplesEditor(this);
				String srcName = Editor.RestoreEditor(inFile);
				// A script name restored above takes priority; otherwise the name of the source
				// restored in the editor becomes current.
				if (CurrScript == null || CurrScript.length() == 0)
					CurrScript = srcName; }
			
			// Version 0 and 1 files stored the run-list script name after the editor state, so it
			// is read here for them.
			if (saveVer < 2 && OldAppState == SELECT_APP) {
				CurrScript = inFile.readUTF(); }

			if (OldAppState == SELECT_APP) {
				log("Restore SELECT_APP: "+CurrScript); }

		} catch (Throwable t) { log("onResume: "+
			t.toString()); }
		// Closed here rather than in a finally block, so a failed restore still releases the file
		// before the screen is rebuilt.
		if (inFile != null)
			try { inFile.close(); } catch (Throwable t) {
				log("onResume: "+t.toString()); }
				
		try {
			// Ensures an editor exists even when the restore failed before creating one.
			if (Editor == null) {
				Editor = new SimplesEditor(this); }
			
			// Assets are offered again when the saved release is older than the installed one
			// (e.g. saved 5, installed 6), or when the folder or its Simples.html is missing.
			// Until copyAssets completes, AssetsCopied stays false and onPause saves nothing.
			if (savedRelease < ReleaseCode || !new File(SimplesDir).exists() ||
			!new File(SimplesDir,"Simples.html").exists()) {

				// Copy Simples! assets to storage once the notice is accepted
				log("onResume new install");
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage("The name, character, images and sounds of "+
					"'Boppy' and 'Snapper' and all other graphic images "+
					"and audio files supplied with Simples! are copyright "+
					"(c) Examplesoft.\n\n"+
					"They may be used in your apps created with Simples!, "+
					"but not with any other app or program or for any "+
					"other purpose.");
				
				builder.setPositiveButton("Accept",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
						int which) {
							
							copyAssets(); }
				});

				// Not cancelable, so Accept is the only way to close the notice.
				builder.setCancelable(false);
				builder.show(); }
			else
				AssetsCopied = true;
			
			// A paused instance still shows its last screen, so only a new instance rebuilds it
			// from the restored state.
			if (Paused) {
				Paused = false;
				return; }
			
			if (AppState == MAIN_MENU)
				showMainTitle();
			else if (AppState == SELECT_APP)
				selectRunFile();
			else if (AppState == SELECT_FILE)
				selectScriptFile();
			else if (AppState == EDITING || AppState == COMPILING ||
				OldAppState == EDITING)
				startEditor(false);

			// A program that was running is started again from the beginning of its .run file; if
			// that fails, the saved previous state is used instead.
			if (AppState == EXECUTING) {
				CurrRunName = SimplesDir + CurrScript + ".run";
				if (!runScript())
					AppState = OldAppState; }
				
			else if (AppState == SHOW_HELP)
				setContentView(pageView);
			else if (AppState == TUTORIAL)
				setContentView(tutView);

		} catch (Throwable t) { log("onResume: "+
			t.toString()); } }
					
	// onPause ----------------------------------------------------------------------
	// Saves app and editor state to Simples!.save
	@Override
	protected void onPause() {
		super.onPause();
		DataOutputStream outFile = null;
		log("onPause");
		// An AUTORUN state is stored as EXECUTING.
		if (AppState == AUTORUN)
			AppState = EXECUTING;
		
		// Don't save state until assets have been copied; the sensors stop all the same
		if (!AssetsCopied) {
			sensorService.unregisterListener(EventListener);
			return; }

		// Write order must match the reads in onResume: version, release, both states, help
		// address and scroll (SHOW_HELP only), sort flags, 100 reserved bytes, run-list script
		// name (SELECT_APP only), then editor state.
		try {
			outFile = new DataOutputStream(
					new BufferedOutputStream(openFileOutput("Simples!.save",0)));

			outFile.writeShort(SAVE_FILE_VER);
			outFile.writeShort(ReleaseCode);
			outFile.writeByte(AppState);
			outFile.writeByte(OldAppState);

			if (AppState == SHOW_HELP) {
				// An empty address stands for helpView; onResume then uses helpView instead of
				// opening a new page.
				outFile.writeUTF(pageView == helpView ? "" : pageUrl);
				outFile.writeInt(pageView.getScrollX());
				outFile.writeInt(pageView.getScrollY()); }
			
			outFile.writeByte(SortEditFilesByName ? 1 : 0);
			outFile.writeByte(SortRunFilesByName  ? 1 : 0);
			
			outFile.write(new byte[100],0,100);
			
			// Written before the editor state, which is the version 2 layout.
			if (OldAppState == SELECT_APP) {
				outFile.writeUTF(CurrScript); }
			if (Editor != null) Editor.SaveEditor(outFile);
			
			if (OldAppState == SELECT_APP) {
				log("Save SELECT_APP: "+CurrScript); }

			} catch (Throwable t) { log("onPause: "+ t.toString()); }
		// If opening the file failed, outFile is null; the resulting exception is caught and
		// logged here.
		try { outFile.close(); } catch (Throwable t) {
			log("onPause: "+t.toString()); }
		
		// The running program gets its save event after the state file has been written.
		if (AppState == EXECUTING || AppState == DEBUGGING)
			Exec.onSaveEvent();

		// Lets the next onResume on this same instance skip rebuilding its screen.
		Paused = true;
		sensorService.unregisterListener(EventListener);
	}

	// onDestroy --------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log ("Destroyed");
	}
	
	// onTouchEvent -----------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// While a program runs, every touch goes to the interpreter and the menu zones below
			// are ignored.
			if (AppState == EXECUTING || AppState == DEBUGGING) {

				// Give touch event to interpreter
				Exec.onTouchEvent(event, false);
				return true;
			}
			
			// Left edge opens the options menu; in the editor the right edge
			// switches buffer and the rest opens the Edit menu
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The left strip is twice the title height wide, e.g. 88 px when titlesH is 44.
				if (event.getX() < titlesH*2) {
					WantEditMenu = false;
					openOptionsMenu();
				} else if (AppState == EDITING) {
					
					// The right zone is the last eighth of the width when the other buffer is
					// empty, and the last quarter otherwise, e.g. beyond 945 or 810 px on a 1080
					// px screen.
					if (event.getX() > (Editor.isOtherBufEmpty() ?
					ScreenW*7/8 : ScreenW*3/4)) {

						// Choose a script for the empty buffer, or switch to the other buffer
						if (Editor.isOtherBufEmpty()) {
							chooseScriptFile(true);
							
						} else {
							try {
								// SwitchBuffer returns the name of the script in the buffer now
								// shown, which becomes current.
								CurrScript = Editor.SwitchBuffer();
								
							} catch (Throwable t) {
								log("Switch buf: "+t.toString()); } }
								
					} else {
						WantEditMenu = true;
						openOptionsMenu(); } }
			} } catch (Throwable t) {
				log("onTouchEvent: "+t.toString()); }
			return true;
	}

	// onBackPressed----------------------------------------------------------------
	@Override
	public void onBackPressed() {
		log("onBackPressed");
		super.onBackPressed();
	}
 
	// onKeyUp ----------------------------------------------------------------------
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is handled here, and it is handled on key up.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyUp(keyCode, event);
		// The superclass turns a tracked back key into onBackPressed, which closes the activity.
		if (AppState == MAIN_MENU || AppState == AUTORUN) {
			log("Quitting");
			ShowFullScreenAd();
			super.onKeyUp(keyCode, event);
		} else if (AppState == SELECT_APP || AppState == SELECT_FILE) {
			DefaultLayout.removeView(ListWin);
			mainMenu();
		} else if (AppState == COMPILING) {
			// During a compile, back only sets the state to EDITING.
			log("AbortCompile");
			AppState = EDITING;
		} else if (AppState == SHOW_HELP || AppState == TUTORIAL) {
			// Help and the tutorial return to the state they were opened from, with the default
			// layout back on screen.
			AppState = OldAppState;
			setContentView(DefaultLayout);
		} else if (AppState == EDITING) {
			// An edited script is saved under its current name before returning to the file list.
			if (Editor.TextChanged) {
				Editor.SaveScript(null); }
		
			DefaultLayout.removeView(Editor);
			selectScriptFile();
		} else if (AppState == EXECUTING || AppState == DEBUGGING) {
			// Give key event to interpreter
			if (!Exec.HandleBackKey()) {
				
				log("Abort prog dialog");
				Suspended = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("Back key pressed").
						setMessage("End this app ?");
				
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								Suspended = false;
								
								// onQuitEvent returns true when the program handles the quit
								// itself; otherwise the run is ended here.
								if (!Exec.onQuitEvent())
									endRun(); } });
				
				builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						Suspended = false; } });
				
				builder.setCancelable(false);
				builder.show(); } }
				
		// Back is always reported as handled, so the default action only happens through the
		// superclass call for the main menu.
		return true;
	}

//	Options menu--------------------------------------------------------------

	int recentFileId, contextHelpOptId, findMenuOptId, saveMenuOptId,
		edHelpMenuOptId, newMenuOptId, loadMenuOptId,
		runMenuOptId, helpMenuOptId, kwdsMenuOptId, tutMenuOptId,
		selectLineMenuOptId, moveLeftMenuOptId, moveRightMenuOptId,
		unindentMenuOptId, indentMenuOptId,
		upgradeMenuOptId, licMenuOptId,
		creditsOptId, resetOptId, restorePosMenuOptId,
		keybdMenuOptId, undoMenuOptId, redoMenuOptId, cutMenuOptId,
		copyMenuOptId, pasteMenuOptId, delSelnMenuOptId, delLineMenuOptId,
		findNextMenuOptId, findPrevMenuOptId,
		fileTopMenuOptId, fileBottomMenuOptId,

	// File sort order toggles
		sortByModifiedOptId, sortByNameOptId;

	/**
	 * Called each time the menu opens; it clears the menu and rebuilds it for the current state,
	 * so the items always match the screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			menu.clear();

			// Abort timed TIP
			if (Tip != null) Tip.cancel();

			// Get menu option list from Executor if executing
			if (AppState == EXECUTING || AppState == DEBUGGING) {

				// Menu suppressed by Dialog
				if (Exec.CurrWin != null && Exec.CurrWin.isDialog) return false;

				int i;
				for (i = 0; i < MAX_MENU_OPTIONS; i++)
					if (Exec.menuOpt[i] != null)
						menu.add(Menu.NONE, i, Menu.NONE, Exec.menuOpt[i]);

				// No menu if the app has no first option
				if (Exec.menuOpt[0] == null) return false;
				
				return true; }

			// Change Options Menu depending on state
			if (AppState == EDITING) {
				
				// WantEditMenu is set by where the screen was touched: the left strip gives the
				// file menu, the middle gives the Edit menu.
				if (!WantEditMenu) {
					edHelpMenuOptId = menu.add(Menu.NONE, 8, Menu.NONE, "How to use the editor").
					getItemId();
					newMenuOptId = menu.add(Menu.NONE, 1, Menu.NONE, "New").
                        getItemId();
					loadMenuOptId = menu.add(Menu.NONE, 2, Menu.NONE, "Load").
                        getItemId();
					saveMenuOptId = menu.add(Menu.NONE, 3, Menu.NONE, "Save as").
                        getItemId();
					runMenuOptId = menu.add(Menu.NONE, 4, Menu.NONE, "RUN").
                        getItemId();
					helpMenuOptId = menu.add(Menu.NONE, 5, Menu.NONE, "Help").
                        getItemId();
					kwdsMenuOptId = menu.add(Menu.NONE, 6, Menu.NONE, "Keywords").
                        getItemId();
					tutMenuOptId = menu.add(Menu.NONE, 7, Menu.NONE, "Tutorial").
                        getItemId();

					// Recent files get ids from 9 upward. onOptionsItemSelected handles six of
					// them, recentFileId to recentFileId+5.
					for (int fr = 0; fr < RecentFile.size(); fr++)
							if (RecentFile.get(fr) != null)
							menu.add(Menu.NONE, fr+9, Menu.NONE,
								"'"+RecentFile.get(fr).name+"'");
					recentFileId = 9;
				} else {
					// Returns a caption for help on, or the definition of, the symbol at the
					// cursor, or null when there is none.
					String caption = Editor.Analyser.HelpOnOrDefnOfCurSymbol();
					if (caption != null)
						contextHelpOptId = menu.add(Menu.NONE, 36, Menu.NONE, caption).
                            getItemId();
					findMenuOptId = menu.add(Menu.NONE, 20, Menu.NONE, "Find").
                        getItemId();
					if (Editor.FindStr != null && Editor.FindStr.length() > 0)
						findNextMenuOptId = menu.add(Menu.NONE, 37,
							Menu.NONE, "Find next '"+Editor.FindStr+"'").
                                getItemId();
					if (Editor.FindStr != null && Editor.FindStr.length() > 0)
						findPrevMenuOptId = menu.add(Menu.NONE, 38,
							Menu.NONE, "Find previous '"+Editor.FindStr+"'").
                                getItemId();
					// Undo is offered when entries remain below UndoIndex or a pending UndoInfo
					// exists.
					if (Editor.UndoIndex > 0 || Editor.UndoInfo != null)
						undoMenuOptId = menu.add(Menu.NONE, 21, Menu.NONE, "Undo").
                            getItemId();
					// An index below the stack size means undone entries remain to be redone.
					if (Editor.UndoIndex < Editor.UndoStack.size())
						redoMenuOptId = menu.add(Menu.NONE, 22, Menu.NONE, "Redo").
                            getItemId();
						
					// CurPos below Bytes means the cursor is not at the end of the text.
					if (Editor.CurPos < Editor.Bytes)
						selectLineMenuOptId = menu.add(Menu.NONE, 23, Menu.NONE, "Select current line").
                            getItemId();
					if (Editor.Selecting)
						cutMenuOptId = menu.add(Menu.NONE, 24, Menu.NONE, "Cut").
                            getItemId();
					if (Editor.Selecting)
						copyMenuOptId = menu.add(Menu.NONE, 25, Menu.NONE, "Copy").
                            getItemId();
					// && binds tighter than ||, so text held in the editor's own clipboard is
					// enough; otherwise the system clipboard must hold plain text or HTML.
					if (Editor.ClipboardText != null || 
					Editor.Clipboard.hasPrimaryClip() &&
					(Editor.Clipboard.getPrimaryClipDescription().
					hasMimeType("text/plain") || Editor.Clipboard.
					getPrimaryClipDescription().
					hasMimeType("text/html")))
						pasteMenuOptId = menu.add(Menu.NONE, 26, Menu.NONE, "Paste").
                            getItemId();
					if (Editor.CurPos < Editor.Bytes)
						delSelnMenuOptId = menu.add(Menu.NONE, 27, Menu.NONE, "Delete").
                            getItemId();
					if (Editor.CurPos < Editor.Bytes)
						indentMenuOptId = menu.add(Menu.NONE, 28, Menu.NONE, "Indent selected lines").
                            getItemId();
					if (Editor.CurPos < Editor.Bytes)
						unindentMenuOptId = menu.add(Menu.NONE, 29, Menu.NONE, "Unindent selected lines").
                            getItemId();
					keybdMenuOptId = menu.add(Menu.NONE, 30, Menu.NONE, "Keyboard").
                        getItemId();
					// Offered only when a previous position is held and differs from the cursor.
					if (Editor.HoldPos >= 0 && Editor.HoldPos != Editor.CurPos)
						restorePosMenuOptId = menu.add (Menu.NONE, 35,
							Menu.NONE, "Previous position").getItemId();
					if (Editor.TopLine > 0)
						fileTopMenuOptId =
							menu.add (Menu.NONE, 31, Menu.NONE,
								"Top of file").getItemId();
					// Offered while the last line is not on screen, e.g. with 200 lines and 40
					// lines fitting, while TopLine is below 160.
					if (Editor.TopLine < Editor.MaxLineNo-Editor.getHeight()/Editor.FontH)
						fileBottomMenuOptId =
							menu.add (Menu.NONE, 32, Menu.NONE,
								"Bottom of file").getItemId();
					if (Editor.CurPos > 0)
						moveLeftMenuOptId = menu.add(Menu.NONE, 33, Menu.NONE, "Move left").
                            getItemId();
					if (Editor.CurPos < Editor.Bytes)
						moveRightMenuOptId = menu.add(Menu.NONE, 34, Menu.NONE, "Move right").
                            getItemId(); }
			} else {
				if (AppState == SELECT_FILE || AppState == SELECT_APP) {

					// Each list offers only the order it is not currently using.
					if (AppState == SELECT_FILE && SortEditFilesByName ||
					AppState == SELECT_APP && SortRunFilesByName)
						sortByModifiedOptId = menu.add(Menu.NONE, 104, Menu.NONE, 
							"List apps by recently changed").getItemId();
					else
						sortByNameOptId = menu.add(Menu.NONE, 105, Menu.NONE, 
							"List apps by alphabetical order").getItemId(); }

				// Licence type 3 gets no upgrade options.
				if (Licensor.LicType != 3)
					upgradeMenuOptId  = menu.add(Menu.NONE,
						100, Menu.NONE,
						"Request upgrade").
                            getItemId();

				if (Licensor.LicType != 3)
					licMenuOptId   = menu.add(Menu.NONE,
						101, Menu.NONE,
						"Upgrade licence").
                            getItemId();

				creditsOptId   = menu.add(Menu.NONE,
					102, Menu.NONE,
					"Credits").
						getItemId();

				resetOptId   = menu.add(Menu.NONE,
					103, Menu.NONE,
					"Reset data").
						getItemId(); } } catch (Throwable t) {
					// After an error the message is shown and the partly built menu is still
					// returned as shown.
					msgBox("PrepareMenu: "+t.toString()); } menu.close(); return true; }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		try {
			
			// While running, the chosen item's index goes straight to the interpreter.
			if (AppState == EXECUTING || AppState == DEBUGGING) {
				Exec.menuOptionSelected(item.getItemId());
				return true; }

			// Ids are compared with the values stored when the menu was built, so the first
			// matching field in this chain decides the action.
			if (item.getItemId() == sortByModifiedOptId) {
				if (AppState == SELECT_FILE) {
					SortEditFilesByName = false;
					selectScriptFile();
				} else if (AppState == SELECT_APP) {
					SortRunFilesByName = false;
					selectRunFile(); }
				
			} else if (item.getItemId() == sortByNameOptId) {
				if (AppState == SELECT_FILE) {
					SortEditFilesByName = true;
					selectScriptFile();
				} else if (AppState == SELECT_APP) {
					SortRunFilesByName = true;
					selectRunFile(); }
				
			} else
			if (item.getItemId() == upgradeMenuOptId)
				licensor.reqUpgrade();
			
			else {
				
				if (item.getItemId() == licMenuOptId) {
					licensor.licenceBox(); return true; } 
				else if (item.getItemId() == creditsOptId) {
					new AlertDialog.Builder(this)
							.setMessage("Simples! "+VersionName+". Written by Alex Example (c) Examplesoft")
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show(); }
								
				else if (item.getItemId() == resetOptId)
					resetData();
				else if (item.getItemId() == edHelpMenuOptId)
					editorHelp();
				else if (item.getItemId() == newMenuOptId)
					newSrcFile(false);
				else if (item.getItemId() == loadMenuOptId)
					chooseScriptFile(false);
				else if (item.getItemId() == saveMenuOptId)
					saveAs();
				else if (item.getItemId() == runMenuOptId)
					compileAndRunScript();
				else if (item.getItemId() == helpMenuOptId) {
					// pageView is set back to helpView so onPause saves an empty address for this
					// page.
					setContentView(pageView = helpView);
					OldAppState = AppState;
					AppState = SHOW_HELP;
				} else if (item.getItemId() == kwdsMenuOptId) {
					listOfKeywords();
				} else if (item.getItemId() == tutMenuOptId) {
					setContentView(tutView);
					OldAppState = AppState;
					AppState = TUTORIAL; 
				} else if (item.getItemId() >= recentFileId &&
					item.getItemId() < recentFileId+MAX_RECENT_FILES) {
					CurrScript =
					RecentFile.get(item.getItemId()-recentFileId).name;
					if (Editor.LoadScript(CurrScript)) {
						
						Editor.invalidate(); }
				} else if (item.getItemId() == contextHelpOptId) {
					contextHelpOrGotoDefn();
				} else if (item.getItemId() == findMenuOptId) {
					Editor.FindAndReplace();
				} else if (item.getItemId() == findNextMenuOptId) {
					Editor.FindNext();
				} else if (item.getItemId() == findPrevMenuOptId) {
					Editor.FindPrevious();
				} else if (item.getItemId() == undoMenuOptId) {
					Editor.Undo();
				} else if (item.getItemId() == redoMenuOptId) {
					Editor.Redo();
				} else if (item.getItemId() == selectLineMenuOptId) {
					Editor.SelectLine();
				} else if (item.getItemId() == cutMenuOptId) {
					Editor.CutSelectedText();
				} else if (item.getItemId() == copyMenuOptId) {
					Editor.CopySelectedText();
				} else if (item.getItemId() == pasteMenuOptId) {
					Editor.PasteSelectedText();
				} else if (item.getItemId() == delSelnMenuOptId) {
					// Without a selection, Delete moves right and backspaces, which removes the
					// character after the cursor.
					if (Editor.Selecting)
						Editor.DelSelectedText(); 
					else {
						Editor.MoveRight();
						Editor.Backspace(true); }
				} else if (item.getItemId() == indentMenuOptId) {
					Editor.IndentSelectedLines();
					
				} else if (item.getItemId() == unindentMenuOptId) {
					Editor.UnindentSelectedLines();
					
				} else if (item.getItemId() == keybdMenuOptId) {
					showKeyboard();
				} else if (item.getItemId() == restorePosMenuOptId) {
					Editor.RestorePos();
				} else if (item.getItemId() == fileTopMenuOptId) {
					Editor.Selecting = false;
					// Setting SelPos with CurPos makes the selection anchor follow the cursor to
					// the start.
					Editor.SelPos = Editor.CurPos = 0;
					Editor.makeVisible((short)0);
				} else if (item.getItemId() == fileBottomMenuOptId) {
					Editor.Selecting = false;
					Editor.CurPos = Editor.Bytes;
					Editor.makeVisible((short) Editor.MaxLineNo);
				} else if (item.getItemId() == moveLeftMenuOptId) {
					Editor.MoveLeft();
				} else if (item.getItemId() == moveRightMenuOptId) {
					Editor.MoveRight();
				}
			}
			
		} catch (Throwable t) {
			msgBox("Menu: "+t.toString()); }
		
		return false;
	}
	
	/**
	 * Opens the editor section of the help page in its own view. pageUrl is recorded so onPause
	 * saves the address and a new instance can reopen it.
	 */
	void editorHelp() {
		WebView edHelpView = new WebView(getBaseContext());
		edHelpView.loadUrl(pageUrl = "file:///android_asset/Simples.html#The_Editor");
		edHelpView.getSettings().setBuiltInZoomControls(true);
		setContentView(pageView = edHelpView);
		OldAppState = AppState;
		AppState = SHOW_HELP;
	}

	/**
	 * On Yes, deletes the save file and finishes the activity; the supplied files are restored by
	 * the asset copy offered on the next start.
	 */
	void resetData() {
		log("resetData");
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Reset Simples data").
			setMessage("This will lose editor data and restore supplied files");
		
		builder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				log("Save file deleted="+deleteFile("Simples!.save"));
				// Clearing AssetsCopied stops the onPause that finish triggers from writing a new
				// save file, so the next start finds none and offers the assets again.
				AssetsCopied = false;
				finish();
			} });

		builder.setNegativeButton("No",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			} });

		builder.show();
	}

    /**
     * Builds a fresh main menu list under the title bar each time it is called; it always returns
     * true.
     */
    boolean mainMenu () {
        showMainTitle();
		
		AppState = MAIN_MENU;
		
		// The order of these strings must match the positions handled in the click listener below.
		final String[] optionStr = {"Run app",
			"Edit app",
			"New app",
			"Help",
			"List of keywords",
			"Tutorial",
			"Import file"};

		ListWin = new ListView(this);
		ListWin.setAdapter(new ArrayAdapter<String>
			(this, android.R.layout.simple_list_item_1, optionStr));
		// A red-green-blue gradient one pixel high is used as the divider between entries.
		GradientDrawable grad =
				new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0xFFFF0000,0xFF00FF00,0xFF0000FF });
		ListWin.setDivider(grad);
		ListWin.setDividerHeight(1);

		ListWin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						switch (position) {
						case 0:
							// The main list is removed before a file list replaces it.
							DefaultLayout.removeView(ListWin);
							selectRunFile();
							break;

						case 1:
							DefaultLayout.removeView(ListWin);
							selectScriptFile();
							break;

						case 2:
							newSrcFile(false);
							break;

						case 3:
							// Full screen is set again before the help page is shown.
							getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
							setContentView(pageView = helpView);
							OldAppState = AppState;
							AppState = SHOW_HELP;
							break;

						case 4:
							listOfKeywords();
							break;

						case 5:
							getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
							setContentView(tutView);
                            OldAppState = AppState;
							AppState = TUTORIAL;
							break;

                        case 6:
                            importFile();
                            break;
                    }
                }
            });

        // Placed just below the title bar and sized by hand to the screen.
        ListWin.layout(0, titlesH+1, ScreenW, ScreenH);

        DefaultLayout.addView(ListWin);

		for (int i = 0; i < ListWin.getChildCount(); i++)
			((TextView)ListWin.getChildAt(i)).setTextColor(Color.WHITE);

		return true;
	}

	// Let the user pick a file to copy into SimplesDir
	void importFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
			Uri.parse(Environment.getExternalStorageDirectory()+"/Download/"));
			
		startActivityForResult(intent, 111);
	}

	/**
	 * Same as editorHelp but opened at the keyword list, with the address saved through pageUrl.
	 */
	void listOfKeywords() {
		WebView kwdsView = new WebView(getBaseContext());
		kwdsView.loadUrl(pageUrl = "file:///android_asset/Simples.html#ListOfKeywords");
		kwdsView.getSettings().setBuiltInZoomControls(true);
		setContentView(pageView = kwdsView);
		OldAppState = AppState;
		AppState = SHOW_HELP;
	}

	/**
	 * When GetHelpLinkOrGotoDefn returns null, there is no help page to open and the editor stays
	 * on screen; otherwise the link names an anchor in the help page.
	 */
	void contextHelpOrGotoDefn() {
		String helpLink = Editor.GetHelpLinkOrGotoDefn();
		if (helpLink == null) return;
		
		WebView linkView = new WebView(getBaseContext());
		linkView.loadUrl(pageUrl = "file:///android_asset/Simples.html#"+helpLink);
		linkView.getSettings().setBuiltInZoomControls(true);
		setContentView(pageView = linkView);
		OldAppState = AppState;
		AppState = SHOW_HELP;
	}

	/**
	 * Shows the licence type and version in the title bar.
	 */
	void showMainTitle() {
        String licTypeStr = licensor.GetLicTypeStr(Licensor.LicType);
        
		TitleBar.set(licTypeStr+"   "+VersionName+"   -   Main menu"); }
		
	/**
	 * Lists the .run files in SimplesDir; a click runs the chosen program. OldAppState becomes
	 * SELECT_APP, so a finished run returns here and onPause saves the chosen script name.
	 */
	boolean selectRunFile () {

        if (ListWin != null)
            DefaultLayout.removeView(ListWin);
		TitleBar.set("Select Simples app to RUN:");
		AppState = SELECT_APP;
		OldAppState = AppState;
		
		try {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".run");
				}
			};
			
			// listFiles returns null when the folder is missing or cannot be read.
			File[] files = new File(SimplesDir).listFiles(filter);
			if (files == null) {
				msgBox("No Simples files");
				return false; }

			List fileList = new ArrayList();
			
			sortFileList(files, SortRunFilesByName);
		
			for (int i = 0; i < files.length; i++) {
				String s = files[i].getName();
				// The extension is cut at the last dot, e.g. "Game.run" shows as "Game".
				s = s.substring(0, s.lastIndexOf("."));
				if (!fileList.contains(s)) fileList.add(s); }
		
			if (fileList.isEmpty()) {
				msgBox("No files");
				return false; }
			
			ListWin = new ListView(this);
			ListWin.setAdapter(new ArrayAdapter(this,
				R.layout.list_white_text, fileList));

			GradientDrawable grad = new GradientDrawable(
			GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xFFFF0000, 0xFF400000});

			ListWin.setBackgroundDrawable(grad);

			ListWin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// CurrScript is kept so onPause and onResume can name the program being
						// run.
						CurrScript = (String)fileList.get(position);
						CurrRunName = SimplesDir + CurrScript + ".run";
						runScript();
					}
				});

			ListWin.layout(0, titlesH+1, ScreenW, ScreenH-titlesH);
			DefaultLayout.addView(ListWin);
			return true;
			
		} catch (Throwable t) { msgBox(t.toString()); }
		return false; }

	/**
	 * Lists the .simp scripts for editing. Unlike the run list, an empty folder still shows an
	 * empty list.
	 */
	boolean selectScriptFile () {
		try {
        if (ListWin != null)
            DefaultLayout.removeView(ListWin);
		
			TitleBar.set("Select Simples app to EDIT:");
			AppState = SELECT_FILE;
			OldAppState = AppState;

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".simp");
				}
			};

			File[] files = new File(SimplesDir).listFiles(filter);
			if (files == null) {
				msgBox("No Simples script files");
				return false; }
			
		final List fileList = new ArrayList();
		
        sortFileList(files, SortEditFilesByName);

        for (int i = 0; i < files.length; i++) {
            String s = files[i].getName();
			s = s.substring(0, s.lastIndexOf("."));
			fileList.add(s); }

		ListWin = new ListView(this);
		ListWin.setAdapter(new ArrayAdapter(this,
        R.layout.list_white_text, fileList));

			GradientDrawable grad = new GradientDrawable(
			GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xFF0000FF, 0xFF000040});
		ListWin.setBackgroundDrawable(grad);

		ListWin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
				try {
					CurrScript = (String)fileList.get(position);
					
					// Already loaded in the other buffer - switch to it
					if (Sess[1-Editor.CurBufNo].name != null &&
					Sess[1-Editor.CurBufNo].name.compareTo(CurrScript) == 0) {
						Editor.SwitchBuffer();
						startEditor(true);
					} else if (Editor.LoadScript(CurrScript)) {
						startEditor(true); }
				} catch (Throwable t) { msgBox(t.toString()); }
			} });

			ListWin.layout(0, titlesH+1, ScreenW, ScreenH-titlesH);
			DefaultLayout.addView(ListWin);
			return true;
			
		} catch (Throwable t) { msgBox(t.toString()); }
		return false; }			// Return success

	// Offer list of SimplesDir/ scripts to switch to
	boolean chooseScriptFile(final boolean doSwitch) {
		try {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".simp"); } };
		
			File[] files = new File(SimplesDir).listFiles(filter);
			if (files == null) {
				msgBox("No Simples script files");
				return false; }
			
			PopupMenu popup = new PopupMenu(this, TitleBar);
			Menu menu = popup.getMenu();
			// The -1 id cannot clash with the file entries, which use ids 0 upward.
			if (doSwitch)
				menu.add(Menu.NONE, -1, Menu.NONE, "<New app>");

			sortFileList(files, SortEditFilesByName);

			for (int i = 0; i < files.length; i++) {
				String s = files[i].getName();
				s = s.substring(0, s.lastIndexOf("."));
				menu.add(Menu.NONE, i, Menu.NONE, s); }

			popup.show();

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						if (item.getItemId() == -1 && doSwitch) {
							newSrcFile(true);
							return true; }
							
						// Save current script before loading another
						Editor.SaveScript(null);
						// The item title is the script name, so ids other than -1 are not used.
						CurrScript = item.getTitle().toString();
						
						if (doSwitch) {
							try {
								// Switching first makes LoadScript fill the other buffer and
								// leaves the current one intact.
								Editor.SwitchBuffer();
								
							} catch (Throwable t) {
								log("Switch buf: "+t.toString()); } }
						
						if (Editor.LoadScript(CurrScript))
							Editor.invalidate();
							
					} catch (Throwable t) {
						msgBox(t.toString()); }
					return true;
				} });
		
			return true;
			
		} catch (Throwable t) { msgBox(t.toString()); }
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request code 111 is the file import; 222 only makes sure the data folder exists.
		if (resultCode == RESULT_OK && (requestCode == 111 || requestCode == 222)) {
			
			if (resultData == null) {
				log("onActivityResult: null data");
				return; }
				
			if (requestCode == 222) {
				File simplesDir = new File(SimplesDir);
				if (!simplesDir.exists()) {
					if (!simplesDir.mkdir()) msgBox("Cannot create Simples directory "+simplesDir); }
				return; }

			InputStream in = null;
			OutputStream out = null;
			try {
				Uri simplesFileUri = resultData.getData();
			
				if (requestCode != 111) {
					SimplesUri = simplesFileUri;
					log("dir uri="+simplesFileUri.getPath());
					return; }
				
				// Copy the picked file into SimplesDir under its own name, the provider's display
				// name (the path ends in a document id such as msf:123)
				Cursor cursor = getContentResolver().query(simplesFileUri,
					new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				cursor.moveToFirst();
				final File importedFile = new File(SimplesDir, cursor.getString(0));
				cursor.close();
					
				out = new FileOutputStream(importedFile);
				in = getContentResolver().openInputStream(simplesFileUri);
				copyFile(in, out);
				
			} catch (Throwable t) {
					msgBox("onActivityResult error: "+t); t.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		} else
			log("onActivityResult fail code="+requestCode+" result="+resultCode);
		}

    /**
     * Asks for a new script name, creates the script and opens it in the editor. With switchBuf,
     * the new script goes into the other buffer.
     */
    void newSrcFile(final boolean switchBuf) {
		// The keyboard is raised first so the name can be typed at once.
		showKeyboard();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("New app name:");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);	
        input.setSelected(false);
        builder.setView(input);

    builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dia, int which) {
			try {
						if (!fileNameOk(input.getText().toString()))
                            return;
				File f = new File(SimplesDir,
					input.getText()+".simp");
				// An existing .simp of that name is not replaced; a message is shown and the
				// editor stays as it was.
				if (f.exists())
					msgBox("Error - file already exists");
				else {
					
			if (switchBuf) Editor.SwitchBuffer();
			
			CurrScript = input.getText().toString();
			Editor.NewScript(CurrScript);
			startEditor(true); } } catch (Throwable t) {
								log("new src: "+t.toString()); } } });

        builder.setNegativeButton("Cancel", null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only returns the button once the dialog is shown, so show must come first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); //Disable OK button on blank text

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Enable OK only when the name starts with a visible character
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s)&& s.toString().charAt(0) > ' ');
        }
    });
    }

	/**
	 * Sorts the array in place. By name the order ignores case, so "apple" comes before "Banana";
	 * otherwise the newest modification time comes first.
	 */
	void sortFileList(File[] files, boolean byName) {
		if (byName)
			Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				return file1.getName().compareToIgnoreCase(file2.getName()); } } );
			
		else
			Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				// Most recently modified first
				return Long.compare(file2.lastModified(), file1.lastModified()); } } ); }
		
	// Display editor, and set AppState to EDITING if initBufs
	void startEditor (boolean initBufs) {
		try {
			log("startEditor parent="+Editor.getParent());
			SetScreenWandH();
			
			if (ListWin != null)
				DefaultLayout.removeView(ListWin);
			// Adding a view that already has a parent throws, so the editor is added only when it
			// is detached.
			if (Editor.getParent() == null)
				DefaultLayout.addView(Editor);
			
			Editor.layout(0, titlesH+1, ScreenW, ScreenH);
			
			Editor.Init(this, initBufs);
			// Pan mode moves the window so the cursor stays visible above the soft keyboard.
			getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			if (initBufs)
				AppState = EDITING;
			
			log("startEditor done h="+Editor.getHeight());
			
		} catch (Throwable t) {
			log("startEditor: "+t.toString()); } }

	// Compile script to execution buffer
	void compileAndRunScript () {
		// A program already running is not compiled again.
		if (AppState == EXECUTING) return;
		
		Compiler cp = null;
		
		// Hide keyboard & remove tip
		if (AppState == EDITING) {
			hideKeyboard();
			Editor.showTip(null);
			// Marks the editor as the screen to return to after the compile and the run.
			OldAppState = EDITING; }
			
		log("Compile+Run '"+CurrScript+"' bufNo="+Editor.CurBufNo);
		
		if (CurrScript == null || CurrScript.isEmpty())
			msgBox("App has no name");
		else {
        	try {
				AppState = COMPILING;
				cp = new Compiler();
				
				// Tokenise buffers
				cp.Precompile(Editor.CurBufNo, this, Licensor.LicType);
				
				// Compile Token list to ExecBuf
				while (cp.CompileStatement(false)) { }
				// Ending the loop without Finished is treated as a compile error through cError.
				if (!cp.Finished) cp.cError("Compiler didn't complete");
			} catch (Throwable t) {
				msgBox("Line "+(cp.LineNo+1)+": ("+cp.CurrKwd+") "+
					t.toString());
				
				AppState = OldAppState;
				return; }

			int runLen = cp.exeLen();
			log("Compiled runLen="+runLen+" ErrLine="+cp.ErrLine+" errBuf="+cp.ErrBufNo+" curBuf="+Editor.CurBufNo);

				Editor.ShowCompileError(cp.ErrBufNo, cp.ErrLine, cp.ErrPos,
					cp.ErrEndPos, cp.Buf);
		
			AppState = OldAppState;	// Restore previous state
			
			// A result no longer than the header holds no program, so nothing is written or run.
			if (runLen <= HDR_LEN) return;
			
			CurrRunName = SimplesDir+CurrScript+".run";
			
			FileOutputStream outFile = null;
			
			try {
				// The compiled program is kept as a .run file so it can also be run from the run
				// list.
				outFile = new FileOutputStream(CurrRunName);
				outFile.write(ExecBuf, 0, runLen);
				outFile.close();
				
			} catch (Throwable t) {
				msgBox(t.toString());
				try { if (outFile != null) outFile.close(); } catch (Throwable t2) { } }

			// The warning dialog is shown before the program starts; the program is then held at
			// WAITFOR_OK. "Ignore" clears that wait so it goes on, and "Check" ends the run.
			if (cp.WarningStr != null)
				new AlertDialog.Builder(this).
				setMessage(cp.WarningStr).
				setPositiveButton("Ignore",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int which) {
						Editor.RestorePos();
						Editor.showTip(null);
						Exec.waitforInput = 0; } }).
				setNegativeButton("Check",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int which) {
					endRun(); } }).
				setCancelable(false).
				show();
			
			// If either step fails, the state is already restored and nothing runs.
			if (!Exec.InitProg(ExecBuf, runLen) || !Exec.InitExec())
				return;
				
			// Set after InitExec, so the wait for the warning dialog is in place when the first
			// slice runs.
			if (cp.WarningStr != null) Exec.waitforInput = ExecutorBase.WAITFOR_OK;

			// Start execution!
			Ending = false;
			AppState = EXECUTING;
			execHandler.sendEmptyMessage(EXEC_UPDATE);
		} }

	// Ask for a name and save the current script under it
	void saveAs () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("Save as:");

		final EditText input = new EditText(this);
		input.setInputType(
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI |
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The field starts with the current name, so Yes is enabled until the field is emptied.
		input.setText(Editor.CurName());
		input.setSelected(false);
		builder.setView(input);
		
		final Activity activity = this;	// Define final var for listener below

		builder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dia, int which) {
				String s = input.getText().toString();
				if (input.getText().length() <= 0) return;
			
				if (!fileNameOk(s)) return;
				
				// If saving to different name check if name already exists
				if (Editor.CurName().compareTo(s) != 0 &&
				new File(SimplesDir, input.getText()+".simp").exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).
							setTitle("File "+input.getText()+" already exists").
						setMessage("Overwrite it ?");

					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dia, int which) {
							Editor.TextChanged = true;
							CurrScript = input.getText().toString();
							Editor.SaveScript(CurrScript);
                            Editor.invalidate(); } });

					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dia, int which) { } });
				
					builder.setCancelable(false);
					builder.show();
				} else {
					Editor.TextChanged = true;
					if (Editor.SaveScript (s))
						CurrScript = s;
					Editor.invalidate(); } } });

		builder.setNegativeButton("No", null);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();

		// Enable OK only when a name has been entered
		input.addTextChangedListener(new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		});
	}

	/**
	 * Rejects names containing '/' or '!', e.g. "a/b". An empty name passes here, and callers
	 * check for it.
	 */
	boolean fileNameOk(String s) {
		if (s.contains("/") || s.contains("!")) {
				   msgBox("Name cannot contain '/' or '!'");
				   return false; }
		
		return true;
	}
	
	// Open run file CurrRunName and start executing it
    protected boolean runScript() {
		if (!Exec.OpenRunFile(CurrRunName, ExecBuf) || !Exec.InitExec())
			return false;
		
		// Set up initial state
		
		Ending = false;
		AppState = EXECUTING;
		execHandler.sendEmptyMessage (EXEC_UPDATE);
		
		return true;
    }

	/**
	 * Stops the interpreter and returns to the screen in OldAppState; after an autorun, the
	 * activity is finished instead.
	 */
	public void endRun() {
		try {
		// Set first, so a slice already queued on execHandler does not end the run again.
		Ending = true;
		log("endRun OldAppState="+OldAppState);
			Exec.endExec();
			Suspended = false;

			// Removes any orientation lock a program may have set.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			SetScreenWandH();
			AppState = OldAppState;
			
			if (AppState != AUTORUN)
				ShowFullScreenAd();
			
			if (AppState == EDITING) {
				setContentView(DefaultLayout);
			} else if (AppState == AUTORUN) {
				finish();
			} else {
				setContentView(DefaultLayout);
			}
		} catch (Throwable t) { 
			msgBox("endRun: "+t.getMessage()); }
	}

	/**
	 * Scales dp by density over 160, e.g. 24 dp at 480 dpi gives 72 px.
	 */
	public static int convertDpToPixel(int dp) {
		// e.g. 480 dpi / 160 = 3.0 scale
		return Math.round(dp *
			(Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Sets ScreenW and ScreenH from the display metrics, less a notch or a tall status bar, and
	 * lays out the editor to match. A posted task later replaces them with the content view size
	 * once layout has run.
	 */
	void SetScreenWandH () {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ScreenW = metrics.widthPixels;
		ScreenH = metrics.heightPixels;
		
		log("DisplayMetrics w="+ScreenW+" h="+ScreenH);
		
		// After layout, use the content view size if it fits within the display
		final View vContent = findViewById(android.R.id.content);
		// Runs later on the UI thread, so callers first get the metrics-based size. This then
		// takes the content view size when it is non-zero and fits within that size.
		vContent.post(new Runnable() {
			@Override
			public void run() {
				if (vContent.getWidth() > 0 && vContent.getHeight() > 0 && 
					vContent.getWidth() <= ScreenW && vContent.getHeight() <= ScreenH) {
					ScreenW = vContent.getWidth();
					ScreenH = vContent.getHeight(); }
					
				if (Editor != null)
					Editor.layout(0, titlesH+1, ScreenW, ScreenH);
			}
		});

		if (Build.VERSION.SDK_INT >= 28) {
			// Allow for a display cutout (notch)
			WindowInsets wi = this.getWindow().getDecorView().getRootWindowInsets();
			if (wi != null) {
				DisplayCutout dc = wi.getDisplayCutout();
				if (dc != null && dc.getBoundingRects() != null && dc.getBoundingRects().size() > 0) {
					Rect r = dc.getBoundingRects().get(0);
					// The height of the first cutout rectangle is taken off, e.g. 2400 - 80 =
					// 2320.
					if (r != null) ScreenH -= r.height();
					log("Notch height in pixels="+r.height());
				} }
		} else {
			// Allow for a tall status bar in portrait
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				int statusBarH =
					getResources().getDimensionPixelSize(resourceId); 
				log("statusBarH="+statusBarH+" 24dp="+convertDpToPixel(24));
				// Only a status bar taller than 24 dp, in portrait, is taken off, e.g. 96 px
				// against 72 px at 3x density on a 1080×2340 screen.
				ScreenH -= (statusBarH > convertDpToPixel(24) && ScreenH > ScreenW ? statusBarH : 0);
			}
		}

		if (Editor != null)
			Editor.layout(0, titlesH+1, ScreenW, ScreenH);
		}
		
	// Copy supplied apps, images, sounds and help pages to SimplesDir
	private void copyAssets() {
		AssetManager assetManager = getAssets();
		log("copyAssets="+(assetManager != null));
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			msgBox("Failed to get asset file list - "+e.getMessage()); }
		
		if (files.length <= 0) {
			msgBox("No assets found"); return; }

		for (String filename : files)
			if (filename.endsWith(".simp") || filename.endsWith(".run") ||
				filename.endsWith(".png")  || filename.endsWith(".jpg") ||
				filename.endsWith(".mp3") ||
				filename.endsWith(".html")) {

				File outFile = new File(SimplesDir, filename);
				InputStream in = null;
				OutputStream out = null;
            try {
                in = assetManager.open(filename);
                if (in == null) {
                   msgBox("No inFile: "+filename); continue; }

                out = new FileOutputStream(outFile);
                // copyFile has already shown the error; the whole copy stops here.
                if (!copyFile(in, out)) return;
			} catch(Exception e) {
                msgBox("Failed to open asset file '"+outFile.toString()+"' - "+e.getMessage()); return;
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { }
                }
				if (out != null) {
                    try { out.close(); } catch (IOException e) { }
				}
			}
		}

		// MegaTrumps files go in their own folder, replacing any copy in SimplesDir
		File megaTrumpsDir = new File(SimplesDir+"MegaTrumps");
		if (!megaTrumpsDir.exists()) {
			if (!megaTrumpsDir.mkdir()) msgBox("Can't create MegaTrumps directory "+megaTrumpsDir); }

		try {
			files = assetManager.list("MegaTrumps");
		} catch (IOException e) {
			msgBox("Failed to get asset file list - "+e.getMessage()); }

		for (String filename : files)
			if (filename.endsWith(".simp") || filename.endsWith(".run") ||
				filename.endsWith(".png")  || filename.endsWith(".jpg") ||
				filename.endsWith(".mp3") ||
				filename.endsWith(".html")) {

				File outFile = new File(SimplesDir+"MegaTrumps/", filename);
				InputStream in = null;
				OutputStream out = null;
            try {
                in = assetManager.open("MegaTrumps/"+filename);

            } catch(Exception e) {
                msgBox("Failed to open asset file '"+filename+"' - "+e.getMessage()); return;
            }

            try {
                out = new FileOutputStream(outFile);

            } catch(Exception e) {
                msgBox("Failed to create asset file: " + e.getMessage()) ;return;
            }

            boolean copied = copyFile(in, out);
            // Both streams are closed before the result is checked, so a failed copy does not
            // leave them open.
            try { in.close(); out.close(); } catch (IOException e) { }
            if (!copied) return;
			
			try {
				// A same-named copy at the top level is removed, so the file exists only in the
				// subfolder.
				new File(SimplesDir, filename).delete();
			} catch(Exception e) {
				log("copyAssets: "+filename+" - " + e.getMessage()); }
		}
		
		// Set only after every file has been copied, which allows onPause to save state.
		AssetsCopied = true;
	}

	private boolean copyFile(InputStream in, OutputStream out) {
		try {
			// Copies in 16 KB (0x4000) chunks. copyFile leaves both streams open for the caller to
			// close, and returns false after a failure, which stops copyAssets.
			byte[] buffer = new byte[0x4000];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return true;
		} catch(Exception e) {
			msgBox("Failed to copy asset file: "+e.getMessage()); return false; }
	}
		
	/**
	 * Logs the message and shows it in a dialog that only OK can close.
	 */
	void msgBox(String s) {
		log(s);
		new AlertDialog.Builder(this).
			setMessage(s).
			setPositiveButton("OK", null).
			setCancelable(false).
			show(); }
			
	/**
	 * Hides the soft keyboard for the layout's window and again for the editor's, and asks that it
	 * stay hidden for this window.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(DefaultLayout.getWindowToken(), 0);
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mKeyboardStatus = false; 
		imm.hideSoftInputFromWindow(Editor.getWindowToken(), 0); 
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mKeyboardStatus = true; 
		// toggleSoftInput hides the keyboard if it is already up, though mKeyboardStatus is set
		// true either way.
		imm.toggleSoftInput(0, 0);
	} 
		
	private boolean isKeyboardActive(){
		return mKeyboardStatus;
	}

	/**
	 * Has an empty body, so the calls made when quitting and at the end of a run do nothing.
	 */
	void ShowFullScreenAd () { }
	}
