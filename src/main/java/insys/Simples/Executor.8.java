package insys.Simples;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Executor extends ExecutorBase implements ExecCodes
{
    byte forLev;									// The nested FOR-level
   	int subrLev;									// The depth of nested subroutine calls
   	Object[][] subrVar  = new Object[127][64];		// The subroutine variable stacks

    long waitTime;								// Time to wait

    int HoldStkLev;					// Stack level at RUN


   	AlertDialog.Builder builder;
   	Licensor Licensor = new Licensor(Activity);
   	int NumAttempts;
   	boolean WaitforConnect;

	String HttpStr;
	SoundGen soundThread;												// The sound generator thread

	//***  Filelist

	void execFileList()
  {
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
				return s.endsWith(suffix1) ||
					(suffix2.length() != 0 && s.endsWith(suffix2)) ||
					(suffix3.length() != 0 && s.endsWith(suffix3)) ||
					(suffix4.length() != 0 && s.endsWith(suffix4)) ||
					(suffix5.length() != 0 && s.endsWith(suffix5)) ||
					(suffix6.length() != 0 && s.endsWith(suffix6)) ||
					((sortType & 2) > 0 && (new File(file.getAbsolutePath() + "/" + s).isDirectory()));
			}
		}, sortType, "");
	  waitforInput = 2;
	}


// The 'dirName' is relative to the SimplesDir

	void createFilelist(final String title, final FilenameFilter filter, final int sortType, final String dirName)
	{
		final File[] sdDirList = (new File(SimplesDir + dirName)).listFiles(filter);

		if (sdDirList == null)
		{
			pushStr("");
			return;
		}

		Activity.sortFileList(sdDirList, (sortType & 1) == 0);

		boolean addDotDot = ((sortType & 2) > 0 && dirName.length() > 0);
		final CharSequence[] items = new CharSequence[sdDirList.length + (addDotDot?1:0)];
		for (int i = 0; i < sdDirList.length; i++)
			items[i] = (CharSequence)sdDirList[i].getName();
		if (addDotDot)
			items[sdDirList.length] = "..";

	 	builder = new AlertDialog.Builder(Activity);
	 	builder.setTitle(title + " " + dirName).setItems(items, new DialogInterface.OnClickListener()
	  {
			public void onClick(DialogInterface dialog, int which)
			{
				String dirName1 = dirName.concat(String.valueOf(items[which]));
				if (which == sdDirList.length)
				{
					createFilelist(title, filter, sortType, "");	// '..' returns to the top directory
				}
				else if (sdDirList[which].isDirectory())
				{
					createFilelist(title, filter, sortType, dirName1 + "/");
				}
				else
				{
					waitforInput = 0;
					pushStr(dirName1);
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
        public void onCancel(DialogInterface dialog)
        {
				log("Filelist dialog dismissed !");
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
		builder.setCancelable(false);
		final AlertDialog dialog = builder.show();

		Button OKButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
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
		waitforInput = 3;
	}

	boolean isNameChar(char Ltr)
	{
		return (Ltr >= 'a' && Ltr <= 'z') || (Ltr >= 'A' && Ltr <= 'Z') || Ltr == ' ' || Ltr == '\'' || Ltr == '-' || Ltr == '.';
	}

	boolean isPasswordChar(char Ltr)
	{
		return (Ltr >= 'a' && Ltr <= 'z') || (Ltr >= 'A' && Ltr <= 'Z') || (Ltr >= '0' && Ltr <= '9') || Ltr == ' ' || Ltr == '\'' || Ltr == '-' || Ltr == '.';
	}

	/****************************************************************************

	confirm cmd

	****************************************************************************/

	void execConfirm()
  {
  	if (inInterrupt && Strict) error("'confirm' should not be called in an event handler");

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
		waitforInput = 4;
  }

	void addScore()
	{
		String flag = popStr();
		String country = popStr();
		String name = popStr();
		int level = popInt();
		int score = popInt();
		int crc = popInt();
		String hexCrc = String.format("%08X", crc);

		if (!checkName(name.toLowerCase()))
		{
			pushStr("99");
			return;
		}

		if (flag.length() == 0) flag = Activity.CurrScript;
		if (country.length() == 0) country = Activity.getResources().getConfiguration().locale.getCountry();
		HttpStr = String.format("%-20s", name) + String.format("%-10s", country) + String.format("%8d", score) + String.format("%2d", level);
		crc = Licensor.calcScoreCRC(HttpStr + hexCrc.substring(6, 7) + hexCrc.substring(2, 3) + hexCrc.substring(5, 6));
		HttpStr = "https://scores.example/" + flag + "/" + HttpStr + hexCrc.substring(0, 3) + String.format("%08X", crc) + hexCrc.substring(3);
		NumAttempts = 2;
		WaitforConnect = true;
		new HttpTask().execute();
	}

	boolean checkName(String name)
	{
		return !name.contains("fuck") && !name.contains("cunt");
	}

	void getScores()
	{
		String flag = popStr();
		HttpStr = "http://scores.example/" + (flag.length() == 0 ? Activity.CurrScript : flag);
		NumAttempts = 2;
		WaitforConnect = true;
		new HttpTask().execute();
	}

	void execRequest()
	{
		NumAttempts = popInt();
		String flag = popStr();
		String cmd = popStr();
		HttpStr = "https://scores.example/" + (flag.length() > 0 ? flag : Activity.CurrScript) + "/" + cmd;
		NumAttempts = NumAttempts < 1 ? 1 : NumAttempts;
		WaitforConnect = true;
		new HttpTask().execute();
	}

	private class HttpTask extends AsyncTask<Void, Void, Void>
	{
		protected Void doInBackground(Void... params)
		{
			String Rply = "";

			for (int iAttempts = 0; iAttempts < NumAttempts; iAttempts++)
			{
				try
				{
					String HttpString = HttpStr;
					byte recvbuf[] = new byte[2250];
					URL url = new URL(HttpString);
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					con.setReadTimeout(2000);
					InputStream in = con.getInputStream();
					int noOfBytes = in.read(recvbuf);
					if (noOfBytes <= 0 || recvbuf[0] == '<')
						log("HttpTask: " + new String(recvbuf, 0, noOfBytes, "UTF-8"));	// 1st byte is '<'
					else
						Rply = new String(recvbuf, 0, noOfBytes, "UTF-8");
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
    if (SubProg) // Is already a subprog ?
  	{
  		popStr();
  		pushStr("");
  		msgBoxLog("A subapp cannot call a subapp");
			return false;
  	}

	 	int CallerParams = getByte();
	 	log("RUN args=" + CallerParams + " epos=" + epos);

		onSaveEvent();

		HoldStkLev = (stkLev -= CallerParams);
		HoldRunLen = RunLen;
		HoldEbytes = ebytes;
		HoldEpos = epos;
		RunData[1].name = popStr(); // Name of file to RUN excluding extension

		if (!OpenRunFile(SimplesDir + RunData[1].name + ".run", null))
		{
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
		Run.currWin = CurrWin; // Save current screen

		Run = RunData[1];

		stkLev = (HoldStkLev + CallerParams);
		ArrayVar = new Object[256];
		winVar = new View[256];
		winType = new byte[256];
		bmpVar = new Bitmap[256];
		strVar  = new String[256];
		floatVar  = new double[256];
		intVar = new int[256];
		boolVar = new boolean[256];
		Run.dialogs = 0;

		return true;
  }

	boolean OpenRunFile(String Path, byte[] Buf)
	{
		int bytesRead;
    try
    {
			File file = new File(Path);

			if (file.length() > 500000)
			{
				msgBoxLog("File '" + file + "' is too big");
				return false;
			}

			FileInputStream fin = new FileInputStream(file);
			if (Buf == null) Buf = new byte[500000];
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

		if (Buf[0] != 10 || Buf[1] != 0)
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
    if (lineCount < 0 || lineCount > LinePos.length || lineCount > (Length - bytesInSection) / 2)
    {
    	msgBoxLog("Invalid line count: " + lineCount);
     	return false;
    }

    ebuf = Buf;
    RunLen = Length;
    ebytes = bytesInSection;
    epos = ebytes; // The line position table is read by getByte() from here
    MaxLineNo = getAddrAt(Buf, 10);
    for (int i = 0; i < MaxLineNo; i++)
     	LinePos[i] = (short)(getByte() * 256 + getByte());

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
 		int NumValReceived = (stkLev - HoldStkLev);
  	log("ARGS var=" + Variable + " args=" + NoOfArgs);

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
  	inInterrupt = true;
   	intrptSavePos = epos;
  	epos = addr;
  	intrptSaveWin = CurrWin;
		intrptForLev = forLev;
    if (subrLev++ >= 126)
    {
    	error("startInterrupt: too many nested calls to procs/funcs");
    	return;
    }
    for (int i = 0; i < 64; i++) subrVar[subrLev][i] = null; // Delete any local arrays
    if (intrptSavePos == ebytes || ebuf[intrptSavePos] == 180) Activity.execHandler.sendEmptyMessage(257);
 	}

	boolean endInterrupt()
  {
  	if (inMenu) { inMenu = false; return true; }
   	if (inInterrupt)
   	{
 	   	if (CurrWin != MainWin && CurrWin != null && CurrWin.inDialog());
 	   	else CurrWin = intrptSaveWin;
    	if (--subrLev < 0) return error("endInterrupt subrLev=" + subrLev + " inInterrupt=" + inInterrupt);
    	epos = intrptSavePos;
    	forLev = intrptForLev;
   		inInterrupt = false;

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
		try
		{
			Process process = Runtime.getRuntime().exec(popStr());
			process.waitFor();
			pushInt(process.exitValue());
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			pushInt(-999);
		}
	}

  void sound(int flag, int fq)
  {
    soundThread.queue.add(fq);
    soundThread.queue.add(flag);
  }

	boolean execPopup()
  {
		return true;
	}

	class ExctrEditText extends EditText
	{
		boolean created;
		int textChangeAddr;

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
			if (addr <= 0) addr = (Dialogs <= 1 ? OnDlgAddr : OnDlgAddr2); // Fall back to the dialog's handler
			if (addr > 0 && inInterrupt)
			{
				log("'editbox': in interrupt, text change ignored");
				return;
			}
			if (addr > 0 && !inInterrupt && created) startInterrupt(addr, false);
		}
	}
}
