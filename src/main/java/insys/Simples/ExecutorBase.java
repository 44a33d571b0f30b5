/*
 * Implements the array, value-stack and helper parts of an interpreter for compiled code. Opcodes
 * and operands are read from ebuf at epos through getByte and the other readers, and operands come
 * from a typed stack of stackVal entries; results are pushed back onto that stack. Array opcodes
 * use an operand byte in which the low five bits give the element type, bits 5–6 the dimension
 * count minus one, and bit 7 the slot table. Element assignments leave their value and indices in
 * shared fields, and the repeat routines read those fields later, so a repeat must follow its
 * assignment. Failures go through error, which logs, shows a dialog, and then either sets Abort or
 * ends a subprogram through endSubProg.
 */
package insys.Simples;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.nio.ByteBuffer;

/**
 * ExecBuf, STACK_SIZE and MAX_VARS are not declared in this class, so they come from the
 * implemented interfaces. All interpreter state lives in the instance fields below and is changed
 * in place by the methods.
 */
class ExecutorBase implements Simples, Utils  {
// Run time data - held on a stack for subprogram calls
class runData  {
	String name;
	/**
	 * Number of dialogs the subprogram opened and has not destroyed. destroy decrements it while
	 * SubProg is set, and endSubProg reads it to remove any dialogs still open.
	 */
	byte dialogs;
	int onTouchAddr, onMoveAddr, onRotateAddr, onQuitAddr;
	int onWaitAddr, onWaitMilli;
	long onWaitTime;
	// private instance variables
	Object[] arrayVar;
	byte[] winType;
	View[] winVar;
	Bitmap[] bmpVar;
	String[] strVar;
	double[] floatVar;
	int[] intVar;
	boolean[] boolVar;

	/**
	 * Window that was current for this program; endSubProg copies RunData[0]'s value back into
	 * CurrWin.
	 */
	ExctrWin currWin;
}
/**
 * Run is the active snapshot. RunData holds two, and endSubProg makes Run point at RunData[0]
 * again.
 */
runData Run, RunData[] = new runData[2];

/**
 * One stack entry. type is 1–8 for scalars (see typeName), 15 for a View control, and 16 plus the
 * element type for arrays. intVal carries booleans as 0 or 1, integers, characters and audio
 * values, floatVal carries doubles, and ptr carries object values.
 */
class stackVal  {
	byte type;
	byte dims;	// if array
	int intVal;
	double floatVal;
	Object ptr;  // View, Bitmap, String, ExctrWin or array
}
/**
 * The entries start as null. Each push writes into the existing stackVal at stkLev, so every entry
 * must hold an object before the first push. stkLev counts the used entries, and the top value is
 * stack[stkLev-1].
 */
stackVal[] stack = new stackVal[STACK_SIZE];

/**
 * All code readers read from this field. endSubProg sets it back to ExecBuf when a subprogram
 * ends.
 */
byte[] ebuf = ExecBuf;	// code being executed

/**
 * Slot tables indexed by a byte read from code. clearGlobals walks indices 255 down to 0, so each
 * table needs at least 256 entries. ArrayVar stores arrays of every element type as plain Objects,
 * and the cast in each accessor decides the type.
 */
Object[] ArrayVar = new Object[MAX_VARS];
View[] winVar = new View[MAX_VARS];
Bitmap[] bmpVar = new Bitmap[MAX_VARS];
String[] strVar = new String[MAX_VARS];
double[] floatVar = new double[MAX_VARS];
int[] intVar = new int[MAX_VARS];

/**
 * Code positions that end each source line, scanned by showLineNo. char entries hold unsigned
 * 16-bit positions. HoldLinePos keeps the caller's table while a subprogram runs.
 */
char[] LinePos = new char[2001], HoldLinePos;
byte[] winType = new byte[MAX_VARS];
boolean[] boolVar = new boolean[MAX_VARS];

/**
 * The Hold-prefixed fields keep the calling program's execution state while a subprogram runs;
 * endSubProg copies each one back into its live counterpart.
 */
int HoldEpos, HoldEbytes, HoldRelativeSize, HoldRunLen, HoldIntrptSavePos, 
		ScreenMin, RunLen, ebytes, RelativeSize, intrptSavePos;

/**
 * epos is the read position in ebuf and advances with every reader. ebytes is the highest address
 * getAddr accepts. Index1–Index3 and the Val fields are written by element assignments and read
 * afterwards by the repeat routines.
 */
int MaxLineNo, HoldMaxLineNo, epos, Dialogs, Index1, Index2, Index3, IntVal;
/**
 * stkLev is the number of used stack entries. waitforInput holds a WAITFOR code while the user is
 * expected to answer, and msgBox's OK button resets it to 0.
 */
int OnDlgAddr, OnDlgAddr2, stkLev, waitforInput ;

double FloatVal;

char CharVal;

/**
 * Strict turns bad indices, undefined arrays and out-of-range character values into reported
 * errors; when it is false these yield default values or are skipped. Destroying is true only
 * during the dismiss call in destroy.
 */
boolean Strict, Destroying;

String StrVal;

SimplesActivity Activity;
Bitmap BmpVal;

/**
 * Popup1 and Popup2 hold up to two open dialogs and are cleared by destroy. WaitDlg with
 * OnDlgAddr, and WaitDlg2 with OnDlgAddr2, are reset by destroy according to the dialog count.
 */
ExctrWin CurrWin, HoldIntrptSaveWin, intrptSaveWin, WaitDlg, WaitDlg2,
		Popup1, Popup2, MainWin, WinVal;

/**
 * error sets Abort when not in a subprogram, and afterwards it no longer shows dialogs. SubProg
 * selects the subprogram branches in error, destroy and showLineNo.
 */
boolean Abort, inMenu, inInterrupt, HoldInMenu, HoldInInterrupt; 
boolean BoolVal, SubProg;
byte intrptForLev, HoldIntrptForLev;

/**
 * Values for waitforInput; msgBox sets WAITFOR_OK.
 */
protected static final int WAITFOR_LIST=1, WAITFOR_FILELIST=2 ;
protected static final int WAITFOR_STR=3, WAITFOR_CONFIRM=4, WAITFOR_OK=5 ;



// ARRAYS		
	// ARRAY DEFINITION
	void arrayDefn (Object[] arrVar, boolean isStatic) {
		// Reads the operand byte, then getArrayDefn pops the sizes. A static definition pushes the
		// new array with element type 0 (so the stack type is 16) and reads no slot byte;
		// otherwise the next byte names the slot. Bit 7 keeps the table passed in, and a clear bit
		// 7 selects ArrayVar. Example: op 0x43 gives type 3, dims ((0x43>>>5)&3)+1 = 3, and table
		// ArrayVar.
		int op, i, dims, arrayType;

		op = getByte();
		arrayType = op & 31;
		dims = ((op >>> 5) & 0x03) + 1;
		arrVar = ((op & 0x80)>0 ? arrVar : ArrayVar);
		if(isStatic)  {
			pushArray (getArrayDefn (arrayType, dims), 0, dims);
		} else {
			i = getByte();
			arrVar [i] = getArrayDefn (arrayType, dims);
		}
	}
	/**
	 * Pops one size per dimension, the last dimension first. For a 3D array with sizes pushed as
	 * 2, 3, 4, this ends with size1=2, size2=3, size3=4 and builds [2][3][4]. Every size must be 1
	 * to 65535. Types 3 (integer) and 7 (audio) both become int arrays. error returns boolean, so
	 * each failure path returns a boxed false instead of an array.
	 */
	Object getArrayDefn (int arrayType, int dims) {
		int size1, size2;
		int size3;

		// This first pop happens before the dimension count is validated.
		size1 = popInt();
		if(dims<1 || dims>3)  {
			return error ("ArrayDef - Invalid no. of dimensions for array: "+dims);
		}
		size2 = size3 = 0;
		// As each earlier dimension's size is popped, the sizes already read move one place to the
		// right.
		if(dims>1)  {
			size2 = size1;
			size1 = popInt();
			if(dims>2)  {
				size3 = size2;
				size2 = size1;
				size1 = popInt();
				if(size3<1 || size3>65535)
					return error ("ArrayDef - third size must be between 1 and 65535, not "+size3);
			}
			if(size2<1 || size2>65535)
				return error ("ArrayDef - second size must be between 1 and 65535, not "+size2);
		}
		if(size1<1 || size1>65535)
			return error ("ArrayDef -  size must be between 1 and 65535, not "+size1);
		// Catching Throwable turns an allocation failure, such as an OutOfMemoryError for three
		// large sizes, into a call to error.
		try {
			if(dims==3)  {
				switch(arrayType) {
					case 1:
						return new boolean[size1][size2][size3];
					case 8:
						return new ExctrWin[size1][size2][size3];
					case 6:
						return new Bitmap[size1][size2][size3];
					case 5:
						return new String[size1][size2][size3];
					case 3:
					case 7:
						return new int[size1][size2][size3];
					case 4:
						return new double[size1][size2][size3];
					case 2:
						return new char[size1][size2][size3];
				}
				return error ("ArrayDef - Unknown 3D array type "+arrayType);
			}
			if(dims==2)  {
				switch(arrayType) {
					case 1:
						return new boolean[size1][size2];
					case 8:
						return new ExctrWin[size1][size2];
					case 6:
						return new Bitmap[size1][size2];
					case 5:
						return new String[size1][size2];
					case 3:
					case 7:
						return new int[size1][size2];
					case 4:
						return new double[size1][size2];
					case 2:
						return new char[size1][size2];
				}
				return error ("ArrayDef - Unknown array type "+arrayType);
			}
			if(dims==1)  {
				switch(arrayType) {
					case 1:
						return new boolean[size1];
					case 8:
						return new ExctrWin[size1];
					case 6:
						return new Bitmap[size1];
					case 5:
						return new String[size1];
					case 3:
					case 7:
						return new int[size1];
					case 4:
						return new double[size1];
					case 2:
						return new char[size1];
				}
				return error ("ArrayDef - Unknown array type "+arrayType);
			}
			return error ("ArrayDef - Invalid no. of dimensions for array: "+dims);

		} catch (Throwable t)  {
			return error ("ArrayDef - " + t);
		}
	}

// 1D ARRAYS
		// 1D PUSH ARRAY ELEMENT
		void pushArrayValue1d (Object[] arrVar) {
			// Reads a plain element type byte with no dimension or table bits and hands off to the
			// typed reader. That reader then reads the slot byte and pops the index.
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 1:
					boolArrVar(arrVar);
					break;
				case 3:
					intArrVar(arrVar);
					break;
				case 4:
					floatArrVar(arrVar);
					break;
				case 5:
					strArrVar(arrVar);
					break;
				case 6:
					bmpArrVar(arrVar);
					break;
				case 8:
					winArrVar(arrVar);
					break;
				case 7:
					audioArrVar(arrVar);
					break;
				case 2:
					charArrVar(arrVar);
					break;
				default:
					error ("pushArrayValue - unknown array type "+arrayType);
			}
		}

		// 1D ASSIGN ARRAY ELEMENT
		void arrayAsgn1d (Object[] arrVar) {
			// Same dispatch for stores. Each typed store pops the value and then the index, so the
			// code that pushes them must push the index first.
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 1:
					boolArrAsgn(arrVar);
					break;
				case 3:
					intArrAsgn(arrVar);
					break;
				case 4:
					floatArrAsgn(arrVar);
					break;
				case 5:
					strArrAsgn(arrVar);
					break;
				case 6:
					bmpArrAsgn(arrVar);
					break;
				case 8:
					winArrAsgn(arrVar);
					break;
				case 7:
					audioArrAsgn(arrVar);
					break;
				case 2:
					charArrAsgn(arrVar);
					break;
				default:
					error ("arrayAsgn - unknown array type "+arrayType);
			}
		}

			// BOOLEANS
			void boolArrVar (Object[] arrVar) {
				// The index is popped before the array is checked, so the stack stays balanced
				// whether or not the array exists. For a missing array, Strict mode reports an
				// error and pushes nothing; otherwise false is pushed. For an out-of-range index,
				// chkIndex1 returns false and false is pushed.
				int id, n;
				boolean[] ArrBool;

				id = getByte();
				n = popInt();
				ArrBool = (boolean[]) arrVar [id];
				if(ArrBool==null)  {
					if(Strict)
						error ("Bool array is not defined");
					else
						pushBool (false);
				} else
					pushBool (chkIndex1 (n, ArrBool.length) ? ArrBool [n] : false);
			}
			/**
			 * BoolVal and Index1 keep the popped values even when nothing is stored; arrayRepeat
			 * reads both later.
			 */
			void boolArrAsgn (Object[] arrVar) {
				int id;
				boolean[] ArrBool;

				id = getByte();
				BoolVal = popBool();
				Index1 = popInt();
				ArrBool = (boolean[]) arrVar [id];
				if(ArrBool==null)  {
					if(Strict)
						error ("Bool array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrBool.length))
					ArrBool [Index1] =BoolVal ;
			}
			// Characters
			void charArrVar (Object[] arrVar) {
				// Characters travel on the stack as integer entries, so the element is pushed with
				// pushInt. A missing array or failed index yields 0.
				int id, n;
				char[] ArrChar;

				id = getByte();
				n = popInt();
				ArrChar = (char[]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushInt (0);
				} else
					pushInt (chkIndex1 (n, ArrChar.length) ? ArrChar [n] : 0);
			}
			/**
			 * getCharVal clamps the popped integer to 0–65535 before the narrowing cast. So 70000
			 * stores 65535 and -5 stores 0, and Strict mode also reports an error.
			 */
			void charArrAsgn (Object[] arrVar) {
				int id;
				char[] ArrChar;

				id = getByte();
				CharVal = (char) getCharVal (popInt());
				Index1 = popInt();
				ArrChar = (char[]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrChar.length))
					ArrChar [Index1] =CharVal ;
			}

			// INTEGERS
			void intArrVar (Object[] arrVar) {
				// Integer element read. A missing array (when not Strict) or a failed index pushes
				// 0.
				int id, n;
				int[] ArrInt;

				id = getByte();
				n = popInt();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushInt (0);
				} else
					pushInt (chkIndex1 (n, ArrInt.length) ? ArrInt [n] : 0);
			}
			/**
			 * Shares IntVal with audioArrAsgn, so whichever of the two ran last supplies the value
			 * for an integer repeat.
			 */
			void intArrAsgn (Object[] arrVar) {
				int id;
				int[] ArrInt;

				id = getByte();
				IntVal = popInt();
				Index1 = popInt();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrInt.length))
					ArrInt [Index1] =IntVal ;
			}
			// FLOATING-POINT
			void floatArrVar (Object[] arrVar) {
				// Pushes 0.0 when the array is missing and Strict is off, or when the index fails.
				int id, n;
				double[] ArrFloat;

				id = getByte();
				n = popInt();
				ArrFloat = (double[]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushFloat (0);
				} else
					pushFloat (chkIndex1 (n, ArrFloat.length) ? ArrFloat [n] : 0.0);
			}
			/**
			 * popFloat also accepts an integer entry and widens it, so assigning 3 stores 3.0.
			 */
			void floatArrAsgn (Object[] arrVar) {
				int id;
				double[] ArrFloat;

				id = getByte();
				FloatVal = popFloat();
				Index1 = popInt();
				ArrFloat = (double[]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrFloat.length))
					ArrFloat [Index1] =FloatVal ;
			}
			// STRINGS
			void strArrVar (Object[] arrVar) {
				// getStrObj turns a null element into an empty string, so a read from a defined
				// array always pushes a non-null string.
				int id, n;
				String[] ArrString;

				id = getByte();
				n = popInt();
				ArrString = (String[]) arrVar [id];
				if(ArrString==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushStr ("");
				} else
					pushStr (chkIndex1 (n, ArrString.length) ? getStrObj (ArrString [n]) : "");
			}
			/**
			 * popStr returns null on an empty stack or a wrong type, and that null is stored as it
			 * is. Later reads turn it back into an empty string through getStrObj.
			 */
			void strArrAsgn (Object[] arrVar) {
				int id;
				String[] ArrString;

				id = getByte();
				StrVal = popStr();
				Index1 = popInt();
				ArrString = (String[]) arrVar [id];
				if(ArrString==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrString.length))
					ArrString [Index1] =StrVal ;
			}
			// BITMAPS
			void bmpArrVar (Object[] arrVar) {
				// Pushes a null bitmap when the array is missing and Strict is off, or when the
				// index fails.
				int id, n;
				Bitmap[] ArrBmp;

				id = getByte();
				n = popInt();
				ArrBmp = (Bitmap[]) arrVar [id];
				if(ArrBmp==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushBitmap (null);
				} else
					pushBitmap (chkIndex1 (n, ArrBmp.length) ? ArrBmp [n] : null);
			}
			/**
			 * BmpVal keeps the popped bitmap for a later arrayRepeat.
			 */
			void bmpArrAsgn (Object[] arrVar) {
				int id;
				Bitmap[] ArrBmp;

				id = getByte();
				BmpVal = popBitmap();
				Index1 = popInt();
				ArrBmp = (Bitmap[]) arrVar [id];
				if(ArrBmp==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrBmp.length))
					ArrBmp [Index1] =BmpVal ;
			}
			// AUDIO
			void audioArrVar (Object[] arrVar) {
				// Audio values are ints stored in int arrays but pushed with type 7, so popInt
				// rejects them and only popAudio reads them back.
				int id, n;
				int[] ArrInt;

				id = getByte();
				n = popInt();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Audio array is not defined");
					else
						pushAudio (0);
				} else
					pushAudio (chkIndex1 (n, ArrInt.length) ? ArrInt [n] : 0);
			}
			/**
			 * popAudio accepts only type 7 entries. For any other entry it reports an error and
			 * returns 0, and that 0 then goes into IntVal.
			 */
			void audioArrAsgn (Object[] arrVar) {
				int id;
				int[] ArrInt;

				id = getByte();
				IntVal = popAudio();
				Index1 = popInt();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Audio array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrInt.length))
					ArrInt [Index1] =IntVal ;
			}
			// WINDOWS
			void winArrVar (Object[] arrVar) {
				// Window element read. A missing array or failed index pushes a null window.
				int id, n;
				ExctrWin[] ArrWindow;

				id = getByte();
				n = popInt();
				ArrWindow = (ExctrWin[]) arrVar [id];
				if(ArrWindow==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushWindow (null);
				} else
					pushWindow (chkIndex1 (n, ArrWindow.length) ? ArrWindow [n] : null);
			}
			/**
			 * Stores the ExctrWin reference itself, so the array and every other holder of that
			 * window refer to the same object.
			 */
			void winArrAsgn (Object[] arrVar) {
				int id;
				ExctrWin[] ArrWindow;

				id = getByte();
				WinVal = popWindow();
				Index1 = popInt();
				ArrWindow = (ExctrWin[]) arrVar [id];
				if(ArrWindow==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrWindow.length))
					ArrWindow [Index1] =WinVal ;
			}
	// 1D ARRAY STACK VARIABLES
		void stackArray1dAsgn() {
			// Stores into the array on top of the stack instead of a slot. It reads the type byte,
			// pops the value and the index, and then writes the array entry at stkLev-1 without
			// popping it, so that array stays available for further stores. Only types 1 to 4 are
			// handled, and the log call runs on every store.
			int id, n, intVal;
			char ch;
			boolean boolVal;
			double floatVal;
			double[] ArrFloat;
			int[] ArrInt;
			char[] ArrChar;
			boolean[] ArrBool;

			id = getByte();
			log("stackArrayAsgn type="+id);

			switch(id) {

				case 1:
					boolVal = popBool();
					n = popInt();
					// This check comes after the two pops, so it tests whether an array entry is
					// still left below them.
					if(stkLev<1) {
						error ("Array stack empty !");
						return;
					}
					ArrBool = (boolean[]) stack [stkLev-1].ptr;
					if(ArrBool==null)  {
						if(Strict)
							error ("Bool stack array is not defined");
						return;
					}
					if(chkIndex1 (n, ArrBool.length))
						ArrBool [n] = boolVal ;
					break;

				case 2:
					ch = (char) getCharVal(popInt());
					n = popInt();
					if(stkLev<1) {
						error ("Array stack empty !");
						return;
					}
					ArrChar = (char[]) stack [stkLev-1].ptr;
					if(ArrChar==null)  {
						if(Strict)
							error ("Char stack array is not defined");
						return;
					}
					if(chkIndex1 (n, ArrChar.length))
						ArrChar [n] = ch ;
					break;

				case 3:
					intVal = popInt();
					n = popInt();
					if(stkLev<1) {
						error ("Array stack empty !");
						return;
					}
					ArrInt = (int[]) stack [stkLev-1].ptr;
					if(ArrInt==null)  {
						if(Strict)
							error ("Int stack array is not defined");
						return;
					}
					if(chkIndex1 (n, ArrInt.length))
						ArrInt [n] =intVal ;
					break;

				case 4:
					floatVal = popFloat();
					n = popInt();
					if(stkLev<1) {
						error ("Array stack empty !");
						return;
					}
					ArrFloat = (double[]) stack [stkLev-1].ptr;
					if(ArrFloat==null)  {
						if(Strict)
							error ("float stack array is not defined");
						return;
					}
					if(chkIndex1 (n, ArrFloat.length))
						ArrFloat [n] =floatVal ;
					break;

				default:
					error ("stackArray1dAsgn - unknown array type "+id);
			}
		}

	// 1D FILL ARRAY
		void fillArray1d(Object[] arrVar) {
			// The type byte picks a filler. Each filler reads the slot byte and pops one value
			// that every element receives.
			int arrayType;

			arrayType = getByte();
			switch (arrayType) {
				case 1:
					fillBoolArray(arrVar);
					break;
				case 2:
					fillCharArray(arrVar);
					break;
				case 3:
					fillIntArray(arrVar);
					break;
				case 4:
					fillFloatArray(arrVar);
					break;
				case 5:
					fillStrArray(arrVar);
					break;
				case 6:
					fillBmpArray(arrVar);
					break;
				case 7:
					fillAudioArray(arrVar);
					break;
				case 8:
					fillWinArray(arrVar);
					break;
				default:
					error("fillArray1d - unknown array type " + arrayType);
			}
		}
			/**
			 * An undefined array is skipped without any error, even in Strict mode.
			 */
			void fillBoolArray (Object[] arrVar) {
				int id, n;
				boolean[] ArrBool;
				boolean val;


				id = getByte();
				val = popBool();
				ArrBool = (boolean[]) arrVar [id];
				if(ArrBool!=null)
					for(n=0; n<ArrBool.length; n++)
						ArrBool [n] =val ;
			}
			/**
			 * The integer is cast straight to char with no getCharVal clamp, so only its low 16
			 * bits are kept: 65601 becomes 65.
			 */
			void fillCharArray (Object[] arrVar) {
				int id, n;
				char[] ArrChar;
				char val;

				id = getByte();
				val = (char) popInt();
				ArrChar = (char[]) arrVar [id];
				if(ArrChar!=null)
					for(n=0; n<ArrChar.length; n++)
						ArrChar [n] =val ;
			}
			void fillIntArray (Object[] arrVar) {
				int id, n;
				int[] ArrInt;
				int val;

				id = getByte();
				val = popInt();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt!=null)
					for(n=0; n<ArrInt.length; n++)
						ArrInt [n] =val ;
			}
			void fillFloatArray (Object[] arrVar) {
				int id, n;
				double[] ArrFloat;
				double val;

				id = getByte();
				val = popFloat();
				ArrFloat = (double[]) arrVar [id];
				if(ArrFloat!=null)
					for(n=0; n<ArrFloat.length; n++)
						ArrFloat [n] =val ;
			}
			/**
			 * Every element receives the same String reference.
			 */
			void fillStrArray (Object[] arrVar) {
				int id, n;
				String[] ArrString;
				String val;

				id = getByte();
				val = popStr();
				ArrString = (String[]) arrVar [id];
				if(ArrString!=null)
					for(n=0; n<ArrString.length; n++)
						ArrString [n] =val ;
			}
			/**
			 * Every element ends up referring to the one popped Bitmap object.
			 */
			void fillBmpArray (Object[] arrVar) {
				int id, n;
				Bitmap[] ArrBmp;
				Bitmap val;

				id = getByte();
				val = popBitmap();
				ArrBmp = (Bitmap[]) arrVar [id];
				if(ArrBmp!=null)
					for(n=0; n<ArrBmp.length; n++)
						ArrBmp [n] =val ;
			}
			void fillAudioArray (Object[] arrVar) {
				int id, n;
				int[] ArrInt;
				int val;

				id = getByte();
				val = popAudio();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt!=null)
					for(n=0; n<ArrInt.length; n++)
						ArrInt [n] =val ;
			}
			void fillWinArray (Object[] arrVar) {
				int id, n;
				ExctrWin[] ArrWindow;
				ExctrWin val;

				id = getByte();
				val = popWindow();
				ArrWindow = (ExctrWin[]) arrVar [id];
				if(ArrWindow!=null)
					for(n=0; n<ArrWindow.length; n++)
						ArrWindow [n] =val ;
			}

	// 1D  ARRAY (PLUS/MINUS)-EQUALS
		void arrPlusEquals (Object[] arrVar) {
			// Unlike arr1dPlusEquals, this type byte also carries the dimension bits. 0x44 decodes
			// to type 4 with ((0x44>>>5)&3)+1 = 3 dimensions and goes to floatArr3dPlusEquals. Bit
			// 7 is not used; the handler indexes the table passed in. Only character, integer and
			// floating-point arrays accept +=.
			int arrayType, dims;

			arrayType = getByte();
			dims = ((arrayType >>> 5) & 0x03) + 1;
			arrayType &= 31;
			switch (dims) {
				case 1:
					switch(arrayType) {
						case 3:
							intArrPlusEquals(arrVar);
							break;
						case 4:
							floatArrPlusEquals(arrVar);
							break;
						case 2:
							charArrPlusEquals(arrVar);
							break;
						default:
							error ("arr1dPlusEquals - unknown array type "+arrayType);
					}
					return;
				case 2:
					switch(arrayType) {
						case 3:
							intArr2dPlusEquals(arrVar);
							break;
						case 4:
							floatArr2dPlusEquals(arrVar);
							break;
						case 2:
							charArr2dPlusEquals(arrVar);
							break;
						default:
							error ("arr2dPlusEquals - unknown array type "+arrayType);
					}
					return;
				case 3:
					switch(arrayType) {
						case 3:
							intArr3dPlusEquals(arrVar);
							break;
						case 4:
							floatArr3dPlusEquals(arrVar);
							break;
						case 2:
							charArr3dPlusEquals(arrVar);
							break;
						default:
							error ("arr3dPlusEquals - unknown array type "+arrayType);
					}
					return;
				default:
					error("Array += unknown dimensions: " + dims);
			}
		}
		/**
		 * Takes a plain type byte with no dimension bits and goes straight to the 1D handlers.
		 */
		void arr1dPlusEquals (Object[] arrVar) {
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 3:
					intArrPlusEquals(arrVar);
					break;
				case 4:
					floatArrPlusEquals(arrVar);
					break;
				case 2:
					charArrPlusEquals(arrVar);
					break;
				default:
					error ("arrPlusEquals - unknown array type "+arrayType);
			}
		}
		/**
		 * The value is popped before the index. int addition wraps, so 2147483647 + 1 stores
		 * -2147483648.
		 */
		void intArrPlusEquals (Object[] arrVar) {
			int id, n;
			int val;
			int[] ArrInt;

			id = getByte();
			val = popInt();
			n = popInt();
			ArrInt = (int[]) arrVar [id];
			if(ArrInt==null)  {
				if(Strict)
					error ("Array is not defined");
				return;
			}
			if(chkIndex1 (n, ArrInt.length))
				ArrInt [n] += val;
		}
		/**
		 * The amount added is first clamped to 0–65535. The compound assignment then narrows the
		 * sum back to char, so 65535 + 1 wraps to 0.
		 */
		void charArrPlusEquals (Object[] arrVar) {
			int n;
			int id;
			int val;
			char[] ArrChar;

			id = getByte();
			val = (char) getCharVal(popInt());
			n = popInt();
			ArrChar = (char[]) arrVar [id];
			if(ArrChar==null)  {
				if(Strict)
					error ("Array is not defined");
				return;
			}
			if(chkIndex1 (n, ArrChar.length))
				ArrChar [n] += val;
		}
		/**
		 * popFloat widens an integer entry, so adding 2 to 1.5 stores 3.5.
		 */
		void floatArrPlusEquals (Object[] arrVar) {
			int n;
			int id;
			double val;
			double[] ArrFloat;

			id = getByte();
			val = popFloat();
			n = popInt();
			ArrFloat = (double[]) arrVar [id];
			if(ArrFloat==null)  {
				if(Strict)
					error ("Array is not defined");
				return;
			}
			if(chkIndex1 (n, ArrFloat.length))
				ArrFloat [n] += val;
		}

	/**
	 * Decodes the byte the same way as arrPlusEquals and routes to the subtracting handlers.
	 */
	void arrMinusEquals (Object[] arrVar) {
		int arrayType, dims;
		arrayType = getByte();
		dims = ((arrayType >>> 5) & 0x03) + 1;
		arrayType &= 31;
		switch (dims) {
			case 1:
				switch(arrayType) {
					case 3:
						intArrMinusEquals(arrVar);
						break;
					case 4:
						floatArrMinusEquals(arrVar);
						break;
					case 2:
						charArrMinusEquals(arrVar);
						break;
					default:
						error ("arr1dMinusEquals - unknown array type "+arrayType);
				}
				return;
			case 2:
				switch(arrayType) {
					case 3:
						intArr2dMinusEquals(arrVar);
						break;
					case 4:
						floatArr2dMinusEquals(arrVar);
						break;
					case 2:
						charArr2dMinusEquals(arrVar);
						break;
					default:
						error ("arr2dMinusEquals - unknown array type "+arrayType);
				}
				return;
			case 3:
				switch(arrayType) {
					case 3:
						intArr3dMinusEquals(arrVar);
						break;
					case 4:
						floatArr3dMinusEquals(arrVar);
						break;
					case 2:
						charArr3dMinusEquals(arrVar);
						break;
					default:
						error ("arr3dMinusEquals - unknown array type "+arrayType);
				}
				return;
			default:
				error("Array -= unknown dimensions: " + dims);
		}
	}
	/**
	 * Plain type byte form of -= for 1D arrays.
	 */
	void arr1dMinusEquals (Object[] arrVar) {
		int arrayType;

		arrayType = getByte();
		switch(arrayType) {
			case 3:
				intArrMinusEquals(arrVar);
				break;
			case 4:
				floatArrMinusEquals(arrVar);
				break;
			case 2:
				charArrMinusEquals(arrVar);
				break;
			default:
				error ("arrMinusEquals - unknown array type "+arrayType);
		}
	}
			/**
			 * Subtraction wraps the same way: -2147483648 - 1 stores 2147483647.
			 */
			void intArrMinusEquals (Object[] arrVar) {
				int id, n, val;
				int[] ArrInt;

				id = getByte();
				val = popInt();
				n = popInt();
				ArrInt = (int[]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n, ArrInt.length))
					ArrInt [n] -=val ;
			}
			/**
			 * The subtrahend is clamped to 0–65535 and the result is narrowed to char, so 0 - 1
			 * wraps to 65535.
			 */
			void charArrMinusEquals (Object[] arrVar)  {
				int id, n;
				int val;
				char[] ArrChar;

				id = getByte();
				val = (char) getCharVal(popInt());
				n = popInt();
				ArrChar = (char[]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n, ArrChar.length))
					ArrChar [n] -= val;
			}
			/**
			 * popFloat widens an integer subtrahend before it is subtracted.
			 */
			void floatArrMinusEquals (Object[] arrVar)  {
				int id, n;
				double val;
				double[] ArrFloat;

				id = getByte();
				val = popFloat();
				n = popInt();
				ArrFloat = (double[]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n, ArrFloat.length))
					ArrFloat [n] -= val;
			}

	// 1D ARRAY REPEAT <TYPE><ID>
		void arrayRepeat() {
			// Fills every element after Index1 with the value that the last element assignment
			// left in the matching shared field (BoolVal, CharVal, IntVal and so on). Example:
			// after a[1] = 7 on a length-5 int array, a[2], a[3] and a[4] become 7. The slot is
			// always looked up in ArrayVar. Types 1–6 and 8 are handled; every other code, 7
			// included, reaches the error.
			int id, n, arrayType;
			Object[] obj;
			boolean[] ArrBool;
			char[] ArrChar;
			int[] ArrInt;
			double[] ArrFloat;
			String[] ArrString;
			Bitmap[] ArrBmp;
			ExctrWin[] ArrWindow;

			arrayType = getByte();

			switch(arrayType) {

				case 1:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrBool = (boolean[]) obj[id];
					// If Index1+1 is at or past the end, the loop runs zero times; element Index1
					// itself was already set by the assignment.
					for(n = Index1+1; n<ArrBool.length;n++)
						ArrBool [n] =BoolVal ;
					break;

				case 2:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrChar = (char[]) obj[id];
					for(n = Index1+1; n<ArrChar.length;n++)
						ArrChar [n] =CharVal ;
					break;

				case 3:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrInt = (int[]) obj[id];
					for(n = Index1+1; n<ArrInt.length;n++)
						ArrInt [n] =IntVal ;
					break;

				case 4:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrFloat = (double[]) obj[id];
					for(n = Index1+1; n<ArrFloat.length;n++)
						ArrFloat [n] =FloatVal ;
					break;

				case 5:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrString = (String[]) obj[id];
					for(n = Index1+1; n<ArrString.length;n++)
						ArrString [n] =StrVal ;
					break;

				case 6:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrBmp = (Bitmap[]) obj[id];
					for(n = Index1+1; n<ArrBmp.length;n++)
						ArrBmp [n] =BmpVal ;
					break;

				case 8:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrWindow = (ExctrWin[]) obj[id];
					for(n = Index1+1; n<ArrWindow.length;n++)
						ArrWindow [n] =WinVal ;
					break;

				default:
					error ("ArrayRepeat: unknown type " + arrayType);
			}
		}

// 2D ARRAYS
	// 2D PUSH ARRAY ELEMENT
		void pushArrayValue2d (Object[] arrVar) {
			// 2D read dispatch. The typed readers pop the second index and then the first.
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 1:
					boolArrVar2d(arrVar);
					break;
				case 3:
					intArrVar2d(arrVar);
					break;
				case 4:
					floatArrVar2d(arrVar);
					break;
				case 5:
					strArrVar2d(arrVar);
					break;
				case 6:
					bmpArrVar2d(arrVar);
					break;
				case 8:
					winArrVar2d(arrVar);
					break;
				case 7:
					audioArrVar2d(arrVar);
					break;
				case 2:
					charArrVar2d(arrVar);
					break;
				default:
					error ("pushArrayValue2d - unknown array type "+arrayType);
			}
		}
		/**
		 * 2D store dispatch. The typed stores pop the value, the second index and then the first.
		 */
		void arrayAsgn2d (Object[] arrVar) {
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 1:
					boolArrAsgn2d(arrVar);
					break;
				case 3:
					intArrAsgn2d(arrVar);
					break;
				case 4:
					floatArrAsgn2d(arrVar);
					break;
				case 5:
					strArrAsgn2d(arrVar);
					break;
				case 6:
					bmpArrAsgn2d(arrVar);
					break;
				case 8:
					winArrAsgn2d(arrVar);
					break;
				case 7:
					audioArrAsgn2d(arrVar);
					break;
				case 2:
					charArrAsgn2d(arrVar);
					break;
				default:
					error ("arrayAsgn2d - unknown array type "+arrayType);
			}
		}

			// BOOLEANS
			void boolArrVar2d (Object[] arrVar) {
				// The && short-circuit reads the row length only after the first index passes. The
				// second index is checked against that row's own length, so rows of different
				// lengths are handled. Either failure pushes false.
				int id, n1, n2;
				boolean[][] ArrBool;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrBool = (boolean[][]) arrVar [id];
				if(ArrBool==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushBool (false);
				} else
					pushBool (chkIndex1 (n1, ArrBool.length) && chkIndex2 (n2, ArrBool[n1].length) ? ArrBool [n1][n2] : false);
			}
			/**
			 * The nested checks stop at the first bad index, and the first index is checked before
			 * it is used to pick a row.
			 */
			void boolArrAsgn2d (Object[] arrVar) {
				int id;
				boolean[][] ArrBool;

				id = getByte();
				BoolVal = popBool();
				Index2 = popInt();
				Index1 = popInt();

				ArrBool = (boolean[][]) arrVar [id];
				if(ArrBool==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrBool.length))
					if(chkIndex2 (Index2, ArrBool[Index1].length))
						ArrBool [Index1][Index2] =BoolVal ;
			}

			// Characters
			void charArrVar2d (Object[] arrVar) {
				// Pushed as an integer entry; a failed index at either level gives 0.
				int id, n1, n2;
				char[][] ArrChar;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrChar = (char[][]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushInt (0);
				} else
					pushInt (chkIndex1 (n1, ArrChar.length) && chkIndex2 (n2, ArrChar[n1].length) ? ArrChar [n1][n2] : 0);
			}
			/**
			 * Clamps through getCharVal before the store, as the 1D form does.
			 */
			void charArrAsgn2d (Object[] arrVar) {
				int id;
				char[][] ArrChar;

				id = getByte();
				CharVal = (char) getCharVal(popInt());
				Index2 = popInt();
				Index1 = popInt();
				ArrChar = (char[][]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrChar.length))
					if(chkIndex2 (Index2, ArrChar[Index1].length))
						ArrChar [Index1][Index2] =CharVal ;
			}

			// INTEGERS
			void intArrVar2d (Object[] arrVar) {
				// Integer read with the same two-level check; a failure pushes 0.
				int id, n1, n2;
				int[][] ArrInt;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushInt (0);
				} else
					pushInt (chkIndex1 (n1, ArrInt.length) && chkIndex2 (n2, ArrInt[n1].length) ? ArrInt [n1][n2] : 0);
			}
			/**
			 * Index1 and Index2 stay set for array2dRepeat and arrayRowRepeat.
			 */
			void intArrAsgn2d (Object[] arrVar)  {
				int id;
				int[][] ArrInt;

				id = getByte();
				IntVal = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrInt.length))
					if(chkIndex2 (Index2, ArrInt[Index1].length))
						ArrInt [Index1][Index2] =IntVal ;
			}
			// FLOATING-POINT
			void floatArrVar2d (Object[] arrVar) {
				// A failure at either level pushes 0.
				int id, n1, n2;
				double[][] ArrFloat;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrFloat = (double[][]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushFloat (0);
				} else
					pushFloat (chkIndex1 (n1, ArrFloat.length) && chkIndex2 (n2, ArrFloat[n1].length) ? ArrFloat [n1][n2] : 0);
			}
			void floatArrAsgn2d (Object[] arrVar) {
				int id;
				double[][] ArrFloat;

				id = getByte();
				FloatVal = popFloat();
				Index2 = popInt();
				Index1 = popInt();
				ArrFloat = (double[][]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrFloat.length))
					if(chkIndex2 (Index2, ArrFloat[Index1].length))
						ArrFloat [Index1][Index2]= FloatVal ;
			}
			// STRINGS
			void strArrVar2d (Object[] arrVar) {
				// Null elements read back as empty strings through getStrObj.
				int id, n1, n2;
				String[][] ArrString;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrString = (String[][]) arrVar [id];
				if(ArrString==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushStr ("");
				} else
					pushStr (chkIndex1 (n1, ArrString.length) && chkIndex2 (n2, ArrString[n1].length) ? getStrObj (ArrString [n1][n2]) : "");
			}
			void strArrAsgn2d (Object[] arrVar) {
				int id;
				String[][] ArrString;

				id = getByte();
				StrVal = popStr();
				Index2 = popInt();
				Index1 = popInt();
				ArrString = (String[][]) arrVar [id];
				if(ArrString==null) {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrString.length))
					if(chkIndex2 (Index2, ArrString[Index1].length))
						ArrString [Index1][Index2] =StrVal ;
			}
			// BITMAPS
			void bmpArrVar2d (Object[] arrVar) {
				// A failure at either level pushes a null bitmap.
				int id, n1, n2;
				Bitmap[][] ArrBmp;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrBmp = (Bitmap[][]) arrVar [id];
				if(ArrBmp==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushBitmap (null);
				} else
					pushBitmap (chkIndex1 (n1, ArrBmp.length) && chkIndex2 (n2, ArrBmp[n1].length) ? ArrBmp [n1][n2] : null);
			}
			void bmpArrAsgn2d (Object[] arrVar)  {
				int id;
				Bitmap[][] ArrBmp;

				id = getByte();
				BmpVal = popBitmap();
				Index2 = popInt();
				Index1 = popInt();
				ArrBmp = (Bitmap[][]) arrVar [id];
				if(ArrBmp==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrBmp.length))
					if(chkIndex2 (Index2, ArrBmp[Index1].length))
						ArrBmp [Index1][Index2] =BmpVal ;
			}
			// AUDIO
			void audioArrVar2d (Object[] arrVar) {
				// Pushed as type 7, like the 1D audio read.
				int id, n1, n2;
				int[][] ArrInt;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Audio array is not defined");
					else
						pushAudio (0);
				} else
					pushAudio (chkIndex1 (n1, ArrInt.length) && chkIndex2 (n2, ArrInt[n1].length) ? ArrInt [n1][n2] : 0);
			}
			void audioArrAsgn2d (Object[] arrVar)  {
				int id;
				int[][] ArrInt;

				id = getByte();
				IntVal = popAudio();
				Index2 = popInt();
				Index1 = popInt();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Audio array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrInt.length))
					if(chkIndex2 (Index2, ArrInt[Index1].length))
						ArrInt [Index1][Index2] =IntVal ;
			}
			// WINDOWS
			void winArrVar2d (Object[] arrVar) {
				// A failure at either level pushes a null window.
				int id, n1, n2;
				ExctrWin[][] ArrWindow;

				id = getByte();
				n2 = popInt();
				n1 = popInt();
				ArrWindow = (ExctrWin[][]) arrVar [id];
				if(ArrWindow==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushWindow (null);
				} else
					pushWindow (chkIndex1 (n1, ArrWindow.length) && chkIndex2 (n2, ArrWindow[n1].length) ? ArrWindow [n1][n2] : null);
			}
			void winArrAsgn2d (Object[] arrVar)  {
				int id;
				ExctrWin[][] ArrWindow;

				id = getByte();
				WinVal = popWindow();
				Index2 = popInt();
				Index1 = popInt();
				ArrWindow = (ExctrWin[][]) arrVar [id];
				if(ArrWindow==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrWindow.length))
					if(chkIndex2 (Index2, ArrWindow[Index1].length))
						ArrWindow [Index1][Index2] =WinVal ;
			}
	// 2D FILL ARRAY
		void fillArray2d(Object[] arrVar) {
			// 2D filler dispatch. Each filler walks the rows and then each row's own length.
			int arrayType;

			arrayType = getByte();
			switch (arrayType) {
				case 1:
					fillBoolArray2d(arrVar);
					break;
				case 2:
					fillCharArray2d(arrVar);
					break;
				case 3:
					fillIntArray2d(arrVar);
					break;
				case 4:
					fillFloatArray2d(arrVar);
					break;
				case 5:
					fillStrArray2d(arrVar);
					break;
				case 6:
					fillBmpArray2d(arrVar);
					break;
				case 7:
					fillAudioArray2d(arrVar);
					break;
				case 8:
					fillWinArray2d(arrVar);
					break;
				default:
					error("fillArray2d - unknown array type " + arrayType);
			}
		}
			/**
			 * A missing array is skipped silently. The inner loop uses ArrBool[n].length, so rows
			 * of any length are filled completely.
			 */
			void fillBoolArray2d (Object[] arrVar) {
				int id, n, m;
				boolean[][] ArrBool;
				boolean val;

				id = getByte();
				val = popBool();
				ArrBool = (boolean[][]) arrVar [id];
				if(ArrBool!=null)
					for(n=0; n<ArrBool.length; n++)
						for(m=0; m<ArrBool[n].length; m++)
							ArrBool [n][m] =val ;
			}
			/**
			 * The cast keeps only the low 16 bits, as in the 1D character fill.
			 */
			void fillCharArray2d (Object[] arrVar) {
				int id, n, m;
				char[][] ArrChar;
				char val;

				id = getByte();
				val = (char) popInt();
				ArrChar = (char[][]) arrVar [id];
				if(ArrChar!=null)
					for(n=0; n<ArrChar.length; n++)
						for(m=0; m<ArrChar[n].length; m++)
							ArrChar [n][m] =val ;
			}
			void fillIntArray2d (Object[] arrVar) {
				int id, n, m;
				int[][] ArrInt;
				int val;

				id = getByte();
				val = popInt();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt!=null)
					for(n=0; n<ArrInt.length; n++)
						for(m=0; m<ArrInt[n].length; m++)
							ArrInt [n][m] =val ;
			}
			void fillFloatArray2d (Object[] arrVar) {
				int id, n, m;
				double[][] ArrFloat;
				double val;

				id = getByte();
				val = popFloat();
				ArrFloat = (double[][]) arrVar [id];
				if(ArrFloat!=null)
					for(n=0; n<ArrFloat.length; n++)
						for(m=0; m<ArrFloat[n].length; m++)
							ArrFloat [n][m] =val ;
			}
			void fillStrArray2d (Object[] arrVar) {
				int id, n, m;
				String[][] ArrString;
				String val;

				id = getByte();
				val = popStr();
				ArrString = (String[][]) arrVar [id];
				if(ArrString!=null)
					for(n=0; n<ArrString.length; n++)
						for(m=0; m<ArrString[n].length; m++)
							ArrString [n][m] =val ;
			}
			void fillBmpArray2d (Object[] arrVar) {
				int id, n, m;
				Bitmap[][] ArrBmp;
				Bitmap val;

				id = getByte();
				val = popBitmap();
				ArrBmp = (Bitmap[][]) arrVar [id];
				if(ArrBmp!=null)
					for(n=0; n<ArrBmp.length; n++)
						for(m=0; m<ArrBmp[n].length; m++)
							ArrBmp [n][m] =val ;
			}
			void fillAudioArray2d (Object[] arrVar) {
				int id, n, m;
				int[][] ArrInt;
				int val;

				id = getByte();
				val = popAudio();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt!=null)
					for(n=0; n<ArrInt.length; n++)
						for(m=0; m<ArrInt[n].length; m++)
							ArrInt [n][m] =val ;
			}
			void fillWinArray2d (Object[] arrVar) {
				int id, n, m;
				ExctrWin[][] ArrWindow;
				ExctrWin val;

				id = getByte();
				val = popWindow();
				ArrWindow = (ExctrWin[][]) arrVar [id];
				if(ArrWindow!=null)
					for(n=0; n<ArrWindow.length; n++)
						for(m=0; m<ArrWindow[n].length; m++)
							ArrWindow [n][m] =val ;
			}
	// 2D  ARRAY (PLUS/MINUS)-EQUALS
		void arr2dPlusEquals (Object[] arrVar) {
			// Plain type byte form of += for 2D arrays.
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 3:
					intArr2dPlusEquals(arrVar);
					break;
				case 4:
					floatArr2dPlusEquals(arrVar);
					break;
				case 2:
					charArr2dPlusEquals(arrVar);
					break;
				default:
					error ("arr2dPlusEquals - unknown array type "+arrayType);
			}
		}
		/**
		 * Pops the value, then the second index, then the first.
		 */
		void intArr2dPlusEquals (Object[] arrVar) {
			int id, n, m;
			int val;
			int[][] ArrInt;

			id = getByte();
			val = popInt();
			m = popInt();
			n = popInt();
			ArrInt = (int[][]) arrVar [id];
			if(ArrInt==null)  {
				if(Strict)
					error ("Array is not defined");
				return;
			}
			if(chkIndex1 (n, ArrInt.length))
				if(chkIndex2 (m, ArrInt[n].length))
					ArrInt [n][m] += val;
		}
		/**
		 * The amount is clamped and the sum narrowed to char, as in the 1D form.
		 */
		void charArr2dPlusEquals (Object[] arrVar) {
			int n, m, id, val;
			char[][] ArrChar;

			id = getByte();
			val = (char) getCharVal(popInt());
			m = popInt();
			n = popInt();
			ArrChar = (char[][]) arrVar [id];
			if(ArrChar==null)  {
				if(Strict)
					error ("Array is not defined");
				return;
			}
			if(chkIndex1 (n, ArrChar.length))
				if(chkIndex2 (m, ArrChar[n].length))
					ArrChar [n][m] += val;
		}
		void floatArr2dPlusEquals (Object[] arrVar) {
			int n, m, id;
			double val;
			double[][] ArrFloat;

			id = getByte();
			val = popFloat();
			m = popInt();
			n = popInt();
			ArrFloat = (double[][]) arrVar [id];
			if(ArrFloat==null)  {
				if(Strict)
					error ("Array is not defined");
				return;
			}
			if(chkIndex1 (n, ArrFloat.length))
				if(chkIndex2 (m, ArrFloat[n].length))
					ArrFloat [n][m] += val;
		}

	/**
	 * Plain type byte form of -= for 2D arrays.
	 */
	void arr2dMinusEquals (Object[] arrVar) {
		int arrayType;

		arrayType = getByte();
		switch(arrayType) {
			case 3:
				intArr2dMinusEquals(arrVar);
				break;
			case 4:
				floatArr2dMinusEquals(arrVar);
				break;
			case 2:
				charArr2dMinusEquals(arrVar);
				break;

			default:
				error ("arr2dMinusEquals - unknown array type "+arrayType);
		}
	}
			/**
			 * Pops the value, then the second index, then the first; int subtraction wraps.
			 */
			void intArr2dMinusEquals (Object[] arrVar) {
				int id, n, m, val;
				int[][] ArrInt;

				id = getByte();
				val = popInt();
				m = popInt();
				n = popInt();
				ArrInt = (int[][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n, ArrInt.length))
					if(chkIndex2 (m, ArrInt[n].length))
						ArrInt [n][m] -=val ;
			}
			void charArr2dMinusEquals (Object[] arrVar)  {
				int n, m, id, val;
				char[][] ArrChar;

				id = getByte();
				val = (char) getCharVal(popInt());
				m = popInt();
				n = popInt();
				ArrChar = (char[][]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n, ArrChar.length))
					if(chkIndex2 (m, ArrChar[n].length))
						ArrChar [n][m] -= val;
			}
			void floatArr2dMinusEquals (Object[] arrVar)  {
				int n, m, id;
				double val;
				double[][] ArrFloat;

				id = getByte();
				val = popFloat();
				m = popInt();
				n = popInt();
				ArrFloat = (double[][]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n, ArrFloat.length))
					if(chkIndex2 (m, ArrFloat[n].length))
						ArrFloat [n][m] -= val;
			}

	// 2D ARRAY REPEAT <TYPE><ID>
		void array2dRepeat() {
			// Continues a 2D assignment in row-major order. It first fills the rest of row Index1
			// after Index2, then every element of all later rows. Example: on a 3x3 array after
			// a[1][0] = 5, a[1][1], a[1][2] and all of row 2 become 5, while row 0 is unchanged.
			// Index1 must be a valid row, because its length is read without a check.
			int id, n, m, arrayType;
			Object[] obj;
			boolean[][] ArrBool;
			char[][] ArrChar;
			int[][] ArrInt;
			double[][] ArrFloat;
			String[][] ArrString;
			Bitmap[][] ArrBmp;
			ExctrWin[][] ArrWindow;

			arrayType = getByte();

			switch(arrayType) {

				case 1:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrBool = (boolean[][]) obj[id];
					for(m = Index2+1;  m<ArrBool[Index1].length; m++)
						ArrBool [Index1][m] =BoolVal ;
					// Rows after Index1 are filled from column 0, each up to its own length.
					for(n = Index1+1;  n<ArrBool.length; n++)
						for(m=0; m<ArrBool[n].length; m++)
							ArrBool [n][m] =BoolVal ;
					break;

				case 2:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrChar = (char[][]) obj[id];
					for(m = Index2+1;  m<ArrChar[Index1].length; m++)
						ArrChar [Index1][m] =CharVal ;
					for(n = Index1+1;  n<ArrChar.length; n++)
						for(m=0; m<ArrChar[n].length; m++)
							ArrChar [n][m] =CharVal ;
					break;

				case 3:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrInt = (int[][]) obj[id];
					for(m = Index2+1;  m<ArrInt[Index1].length; m++)
						ArrInt [Index1][m] =IntVal ;
					for(n = Index1+1;  n<ArrInt.length; n++)
						for(m=0; m<ArrInt[n].length; m++)
							ArrInt [n][m] =IntVal ;
					break;

				case 4:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrFloat = (double[][]) obj[id];
					for(m = Index2+1;  m<ArrFloat[Index1].length; m++)
						ArrFloat [Index1][m] =FloatVal ;
					for(n = Index1+1;  n<ArrFloat.length; n++)
						for(m=0; m<ArrFloat[n].length; m++)
							ArrFloat [n][m] =FloatVal ;
					break;

				case 5:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrString = (String[][]) obj[id];
					for(m = Index2+1;  m<ArrString[Index1].length; m++)
						ArrString [Index1][m] =StrVal ;
					for(n = Index1+1;  n<ArrString.length; n++)
						for(m=0; m<ArrString[n].length; m++)
							ArrString [n][m] =StrVal ;
					break;

				case 6:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrBmp = (Bitmap[][]) obj[id];
					for(m = Index2+1;  m<ArrBmp[Index1].length; m++)
						ArrBmp [Index1][m] =BmpVal ;
					for(n = Index1+1;  n<ArrBmp.length; n++)
						for(m=0; m<ArrBmp[n].length; m++)
							ArrBmp [n][m] =BmpVal ;
					break;

				case 8:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrWindow = (ExctrWin[][]) obj[id];
					for(m = Index2+1;  m<ArrWindow[Index1].length; m++)
						ArrWindow [Index1][m] =WinVal ;
					for(n = Index1+1;  n<ArrWindow.length; n++)
						for(m=0; m<ArrWindow[n].length; m++)
							ArrWindow [n][m] =WinVal ;
					break;

				default:
					error ("ArrayRepeat: unknown type " + arrayType);
			}
		}
	// ARRAYROWREPEAT <TYPE><ID>
		void arrayRowRepeat() {
			// Fills only the rest of row Index1 after Index2 with the shared value and leaves
			// later rows alone. It handles the same type codes as array2dRepeat.
			int id, m, arrayType;
			Object[] obj;
			boolean[][] ArrBool;
			char[][] ArrChar;
			int[][] ArrInt;
			double[][] ArrFloat;
			String[][] ArrString;
			Bitmap[][] ArrBmp;
			ExctrWin[][] ArrWindow;

			arrayType = getByte();

			switch(arrayType) {

				case 1:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrBool = (boolean[][]) obj[id];
					for(m = Index2+1;  m<ArrBool[Index1].length; m++)
						ArrBool [Index1][m] =BoolVal ;
					break;

				case 2:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrChar = (char[][]) obj[id];
					for(m = Index2+1;  m<ArrChar[Index1].length; m++)
						ArrChar [Index1][m] =CharVal ;
					break;

				case 3:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrInt = (int[][]) obj[id];
					for(m = Index2+1;  m<ArrInt[Index1].length; m++)
						ArrInt [Index1][m] =IntVal ;
					break;

				case 4:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrFloat = (double[][]) obj[id];
					for(m = Index2+1;  m<ArrFloat[Index1].length; m++)
						ArrFloat [Index1][m] =FloatVal ;
					break;

				case 5:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrString = (String[][]) obj[id];
					for(m = Index2+1;  m<ArrString[Index1].length; m++)
						ArrString [Index1][m] =StrVal ;
					break;

				case 6:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrBmp = (Bitmap[][]) obj[id];
					for(m = Index2+1;  m<ArrBmp[Index1].length; m++)
						ArrBmp [Index1][m] =BmpVal ;
					break;

				case 8:
					obj = ArrayVar;
					id = getByte();
					if(obj[id]==null)
						return;
					ArrWindow = (ExctrWin[][]) obj[id];
					for(m = Index2+1;  m<ArrWindow[Index1].length; m++)
						ArrWindow [Index1][m] =WinVal ;
					break;

				default:
					error ("ArrayRepeat: unknown type " + arrayType);
			}
		}

// 3D ARRAYS
	// 3D PUSH ARRAY ELEMENT
		void pushArrayValue3d (Object[] arrVar) {
			// 3D read dispatch. The typed readers pop the third index first.
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 1:
					boolArrVar3d (arrVar);
					break;
				case 3:
					intArrVar3d (arrVar);
					break;
				case 4:
					floatArrVar3d (arrVar);
					break;
				case 5:
					strArrVar3d (arrVar);
					break;
				case 6:
					bmpArrVar3d (arrVar);
					break;
				case 8:
					winArrVar3d (arrVar);
					break;
				case 7:
					audioArrVar3d (arrVar);
					break;
				case 2:
					charArrVar3d (arrVar);
					break;
				default:
					error ("pushArrayValue3d - unknown array type "+arrayType);
			}
		}
		/**
		 * 3D store dispatch. The stores pop the value, then the third, second and first index.
		 */
		void arrayAsgn3d (Object[] arrVar) {
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 1:
					boolArrAsgn3d (arrVar);
					break;
				case 3:
					intArrAsgn3d (arrVar);
					break;
				case 4:
					floatArrAsgn3d (arrVar);
					break;
				case 5:
					strArrAsgn3d (arrVar);
					break;
				case 6:
					bmpArrAsgn3d (arrVar);
					break;
				case 8:
					winArrAsgn3d (arrVar);
					break;
				case 7:
					audioArrAsgn3d (arrVar);
					break;
				case 2:
					charArrAsgn3d (arrVar);
					break;
				default:
					error ("arrayAsgn3d - unknown array type "+arrayType);
			}
		}

			// BOOLEANS
			void boolArrVar3d (Object[] arr) {
				// Each level's length is read only after the index above it has passed, through
				// the && chain. Any failure pushes false.
				int id, m, n1, n2;
				boolean[][][] ArrBool;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrBool = (boolean[][][]) arr [id];
				if(ArrBool==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushBool (false);
				} else
					pushBool (chkIndex1 (n1, ArrBool.length) && chkIndex2 (n2, ArrBool[n1].length) && chkIndex3 (m, ArrBool[n1][n2].length)
							? ArrBool [n1][n2][m] : false);
			}
			// Characters
			void charArrVar3d (Object[] arr) {
				// Pushed as an integer entry; any failed index gives 0.
				int id, m, n1, n2;
				char[][][] ArrChar;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrChar = (char[][][]) arr [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushInt (0);
				} else
					pushInt (chkIndex1 (n1, ArrChar.length) && chkIndex2 (n2, ArrChar[n1].length) && chkIndex3 (m, ArrChar[n1][n2].length)
							? ArrChar [n1][n2][m] : 0);
			}
			// INTEGERS
			void intArrVar3d (Object[] arr) {
				// Any failed index pushes 0.
				int id, m, n1, n2;
				int[][][] ArrInt;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrInt = (int[][][]) arr [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushInt (0);
				} else
					pushInt (chkIndex1 (n1, ArrInt.length) && chkIndex2 (n2, ArrInt[n1].length) && chkIndex3 (m, ArrInt[n1][n2].length)
							? ArrInt [n1][n2][m] : 0);
			}

			// FLOATING-POINT
			void floatArrVar3d (Object[] arr) {
				// Any failed index pushes 0.0.
				int id, m, n1, n2;
				double[][][] ArrFloat;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrFloat = (double[][][]) arr [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushFloat (0);
				} else
					pushFloat (chkIndex1 (n1, ArrFloat.length) && chkIndex2 (n2, ArrFloat[n1].length) && chkIndex3 (m, ArrFloat[n1][n2].length)
							? ArrFloat [n1][n2][m] : 0.0);
			}
			// STRINGS
			void strArrVar3d (Object[] arr) {
				// The cast to Object[][][] accepts the String[][][] that getArrayDefn builds,
				// because arrays are covariant. getStrObj casts each element back and turns null
				// into an empty string.
				int id, m, n1, n2;
				Object[][][] ArrString;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrString = (Object[][][]) arr [id];
				if(ArrString==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushStr ("");
				} else
					pushStr (chkIndex1 (n1, ArrString.length) && chkIndex2 (n2, ArrString[n1].length) && chkIndex3 (m, ArrString[n1][n2].length)
							? getStrObj (ArrString [n1][n2][m]) : "");
			}
			// BITMAPS
			void bmpArrVar3d (Object[] arr) {
				// Any failed index pushes a null bitmap.
				int id, m, n1, n2;
				Bitmap[][][] ArrBmp;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrBmp = (Bitmap[][][]) arr [id];
				if(ArrBmp==null)  {
					if(Strict)
						error ("Array is not defined");
					else
						pushBitmap (null);
				} else
					pushBitmap (chkIndex1 (n1, ArrBmp.length) && chkIndex2 (n2, ArrBmp[n1].length) && chkIndex3 (m, ArrBmp[n1][n2].length)
							? ArrBmp [n1][n2][m] : null);
			}
			// AUDIO
			void audioArrVar3d (Object[] arr) {
				// Pushed as type 7, so only popAudio reads the result.
				int id, m, n1, n2;
				int[][][] ArrInt;

				id = getByte();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrInt = (int[][][]) arr [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Audio array is not defined");
					else
						pushAudio (0);
				} else
					pushAudio (chkIndex1 (n1, ArrInt.length) && chkIndex2 (n2, ArrInt[n1].length) && chkIndex3 (m, ArrInt[n1][n2].length)
							? ArrInt [n1][n2][m] : 0);
			}
			// WINDOWS
			void winArrVar3d (Object[] arr) {
			// Any failed index pushes a null window.
			int id, m, n1, n2;
			ExctrWin[][][] ArrWindow;

			id = getByte();
			m = popInt();
			n2 = popInt();
			n1 = popInt();
			ArrWindow = (ExctrWin[][][]) arr [id];
			if(ArrWindow==null)  {
				if(Strict)
					error ("Array is not defined");
				else
					pushWindow (null);
			} else
				pushWindow (chkIndex1 (n1, ArrWindow.length) && chkIndex2 (n2, ArrWindow[n1].length) && chkIndex3 (m, ArrWindow[n1][n2].length)
							? ArrWindow [n1][n2][m] : null);
		}

			// BOOLEANS
			void boolArrAsgn3d (Object[] arr) {
				// Index1 to Index3 and BoolVal are set from the pops even when the array is
				// missing or an index fails.
				int id;
				boolean[][][] ArrBool;

				id = getByte();
				BoolVal = popBool();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrBool = (boolean[][][]) arr [id];
				if(ArrBool==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrBool.length))
					if(chkIndex2 (Index2, ArrBool[Index1].length))
						if(chkIndex3 (Index3, ArrBool[Index1][Index2].length))
							ArrBool [Index1][Index2][Index3] =BoolVal ;
			}
			// Characters
			void charArrAsgn3d (Object[] arr)  {
				// The value is clamped by getCharVal before the three index checks.
				int id;
				char[][][] ArrChar;

				id = getByte();
				CharVal = (char) getCharVal(popInt());
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrChar = (char[][][]) arr [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrChar.length))
					if(chkIndex2 (Index2, ArrChar[Index1].length))
						if(chkIndex3 (Index3, ArrChar[Index1][Index2].length))
							ArrChar [Index1][Index2][Index3] =CharVal ;
			}

			// INTEGERS
			void intArrAsgn3d (Object[] arr) {
				// Index1 to Index3 and IntVal stay set after the store.
				int id;
				int[][][] ArrInt;

				id = getByte();
				IntVal = popInt();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrInt = (int[][][]) arr [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrInt.length))
					if(chkIndex2 (Index2, ArrInt[Index1].length))
						if(chkIndex3 (Index3, ArrInt[Index1][Index2].length))
							ArrInt [Index1][Index2][Index3] =IntVal ;
			}

			// FLOATING-POINT
			void floatArrAsgn3d (Object[] arr) {
				// popFloat widens an integer value before it is stored.
				int id;
				double[][][] ArrFloat;

				id = getByte();
				FloatVal = popFloat();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrFloat = (double[][][]) arr [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrFloat.length))
					if(chkIndex2 (Index2, ArrFloat[Index1].length))
						if(chkIndex3 (Index3, ArrFloat[Index1][Index2].length))
							ArrFloat [Index1][Index2][Index3] =FloatVal ;
			}

			// STRINGS
			void strArrAsgn3d (Object[] arr) {
				// A null from popStr is stored as it is and later reads back as an empty string.
				int id;
				String[][][] ArrString;

				id = getByte();
				StrVal = popStr();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrString = (String[][][]) arr [id];
				if(ArrString==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrString.length))
					if(chkIndex2 (Index2, ArrString[Index1].length))
						if(chkIndex3 (Index3, ArrString[Index1][Index2].length))
							ArrString [Index1][Index2][Index3] =StrVal ;
			}

			// BITMAPS
			void bmpArrAsgn3d (Object[] arr) {
				int id;
				Bitmap[][][] ArrBmp;

				id = getByte();
				BmpVal = popBitmap();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrBmp = (Bitmap[][][]) arr [id];
				if(ArrBmp==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrBmp.length))
					if(chkIndex2 (Index2, ArrBmp[Index1].length))
						if(chkIndex3 (Index3, ArrBmp[Index1][Index2].length))
							ArrBmp [Index1][Index2][Index3] =BmpVal ;
			}

			// AUDIO
			void audioArrAsgn3d (Object[] arr) {
				int id;
				int[][][] ArrInt;

				id = getByte();
				IntVal = popAudio();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrInt = (int[][][]) arr [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Audio array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrInt.length))
					if(chkIndex2 (Index2, ArrInt[Index1].length))
						if(chkIndex3 (Index3, ArrInt[Index1][Index2].length))
							ArrInt [Index1][Index2][Index3] =IntVal ;
			}

			// WINDOWS
			void winArrAsgn3d (Object[] arr) {
				int id;
				ExctrWin[][][] ArrWindow;

				id = getByte();
				WinVal = popWindow();
				Index3 = popInt();
				Index2 = popInt();
				Index1 = popInt();
				ArrWindow = (ExctrWin[][][]) arr [id];
				if(ArrWindow==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (Index1, ArrWindow.length))
					if(chkIndex2 (Index2, ArrWindow[Index1].length))
						if(chkIndex3 (Index3, ArrWindow[Index1][Index2].length))
							ArrWindow [Index1][Index2][Index3] =WinVal ;
			}

	// 3D FILL ARRAY
		void fillArray3d(Object[] arrVar) {
			// 3D filler dispatch, using the same type codes as the 1D and 2D dispatchers.
			int arrayType;

			arrayType = getByte();
			switch (arrayType) {
				case 1:
					fillBoolArray3d (arrVar);
					break;
				case 2:
					fillCharArray3d (arrVar);
					break;
				case 3:
					fillIntArray3d (arrVar);
					break;
				case 4:
					fillFloatArray3d (arrVar);
					break;
				case 5:
					fillStrArray3d (arrVar);
					break;
				case 6:
					fillBmpArray3d (arrVar);
					break;
				case 7:
					fillAudioArray3d (arrVar);
					break;
				case 8:
					fillWinArray3d (arrVar);
					break;
				default:
					error("fillArray3d - unknown array type " + arrayType);
			}
		}
			/**
			 * A triple loop in which each level is bounded by its own length; a missing array is
			 * skipped.
			 */
			void fillBoolArray3d (Object[] arrVar) {
				int id, n, m, k;
				boolean[][][] ArrBool;
				boolean val;

				id = getByte();
				val = popBool();
				ArrBool = (boolean[][][]) arrVar [id];
				if(ArrBool!=null)
					for(n=0; n<ArrBool.length; n++)
						for(m=0; m<ArrBool[n].length; m++)
							for(k=0; k<ArrBool[n][m].length; k++)
								ArrBool [n][m][k] =val ;
			}
			/**
			 * The cast keeps only the low 16 bits of the popped integer.
			 */
			void fillCharArray3d (Object[] arrVar) {
				int id, n, m, k;
				char[][][] ArrChar;
				char val;

				id = getByte();
				val = (char) popInt();
				ArrChar = (char[][][]) arrVar [id];
				if(ArrChar!=null)
					for(n=0; n<ArrChar.length; n++)
						for(m=0; m<ArrChar[n].length; m++)
							for(k=0; k<ArrChar[n][m].length; k++)
								ArrChar [n][m][k] =val ;
			}
			void fillIntArray3d (Object[] arrVar) {
				int id, n, m, k;
				int[][][] ArrInt;
				int val;

				id = getByte();
				val = popInt();
				ArrInt = (int[][][]) arrVar [id];
				if(ArrInt!=null)
					for(n=0; n<ArrInt.length; n++)
						for(m=0; m<ArrInt[n].length; m++)
							for(k=0; k<ArrInt[n][m].length; k++)
								ArrInt [n][m][k] =val ;
			}
			void fillFloatArray3d (Object[] arrVar) {
				int id, n, m, k;
				double[][][] ArrFloat;
				double val;

				id = getByte();
				val = popFloat();
				ArrFloat = (double[][][]) arrVar [id];
				if(ArrFloat!=null)
					for(n=0; n<ArrFloat.length; n++)
						for(m=0; m<ArrFloat[n].length; m++)
							for(k=0; k<ArrFloat[n][m].length; k++)
								ArrFloat [n][m][k] =val ;
			}
			void fillStrArray3d (Object[] arrVar) {
				int id, n, m, k;
				String[][][] ArrString;
				String val;

				id = getByte();
				val = popStr();
				ArrString = (String[][][]) arrVar [id];
				if(ArrString!=null)
					for(n=0; n<ArrString.length; n++)
						for(m=0; m<ArrString[n].length; m++)
							for(k=0; k<ArrString[n][m].length; k++)
								ArrString [n][m][k] =val ;
			}
			void fillBmpArray3d (Object[] arrVar) {
				int id, n, m, k;
				Bitmap[][][] ArrBmp;
				Bitmap val;

				id = getByte();
				val = popBitmap();
				ArrBmp = (Bitmap[][][]) arrVar [id];
				if(ArrBmp!=null)
					for(n=0; n<ArrBmp.length; n++)
						for(m=0; m<ArrBmp[n].length; m++)
							for(k=0; k<ArrBmp[n][m].length; k++)
								ArrBmp [n][m][k] =val ;
			}
			void fillAudioArray3d (Object[] arrVar) {
				int id, n, m, k;
				int[][][] ArrInt;
				int val;

				id = getByte();
				val = popAudio();
				ArrInt = (int[][][]) arrVar [id];
				if(ArrInt!=null)
					for(n=0; n<ArrInt.length; n++)
						for(m=0; m<ArrInt[n].length; m++)
							for(k=0; k<ArrInt[n][m].length; k++)
								ArrInt [n][m][k] =val ;
			}
			void fillWinArray3d (Object[] arrVar) {
				int id, n, m, k;
				ExctrWin[][][] ArrWindow;
				ExctrWin val;

				id = getByte();
				val = popWindow();
				ArrWindow = (ExctrWin[][][]) arrVar [id];
				if(ArrWindow!=null)
					for(n=0; n<ArrWindow.length; n++)
						for(m=0; m<ArrWindow[n].length; m++)
							for(k=0; k<ArrWindow[n][m].length; k++)
								ArrWindow [n][m][k] =val ;
			}
	// 3D  ARRAY (PLUS/MINUS)-EQUALS
		void arr3dPlusEquals (Object[] arrVar) {
			// Plain type byte form of += for 3D arrays.
			int arrayType;

			arrayType = getByte();
			switch(arrayType) {
				case 3:
					intArr3dPlusEquals(arrVar);
					break;
				case 4:
					floatArr3dPlusEquals (arrVar);
					break;
				case 2:
					charArr3dPlusEquals(arrVar);
					break;
				default:
					error ("arr3dPlusEquals - unknown array type "+arrayType);
			}
		}
			/**
			 * Pops the value, then the third, second and first index.
			 */
			void intArr3dPlusEquals (Object[] arrVar) {
				int id, m, n1, n2, val;
				int[][][] ArrInt;

				id = getByte();
				val = popInt();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrInt = (int[][][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n1, ArrInt.length))
					if(chkIndex2 (n2, ArrInt[n1].length))
						if(chkIndex3 (m, ArrInt[n1][n2].length))
							ArrInt [n1][n2][m] += val;
			}
			/**
			 * The amount is clamped and the sum narrowed to char.
			 */
			void charArr3dPlusEquals (Object[] arrVar) {
				int id, m, n1, n2, val;
				char[][][] ArrChar;

				id = getByte();
				val = (char) getCharVal(popInt());
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrChar = (char[][][]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n1, ArrChar.length))
					if(chkIndex2 (n2, ArrChar[n1].length))
						if(chkIndex3 (m, ArrChar[n1][n2].length))
							ArrChar [n1][n2][m] += val;
			}
			void floatArr3dPlusEquals (Object[] arrVar) {
				int id, m, n1, n2;
				double val;
				double[][][] ArrFloat;

				id = getByte();
				val = popFloat();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrFloat = (double[][][]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n1, ArrFloat.length))
					if(chkIndex2 (n2, ArrFloat[n1].length))
						if(chkIndex3 (m, ArrFloat[n1][n2].length))
							ArrFloat [n1][n2][m] += val;
			}

	/**
	 * Plain type byte form of -= for 3D arrays.
	 */
	void arr3dMinusEquals (Object[] arrVar) {
		int arrayType;

		arrayType = getByte();
		switch(arrayType) {
			case 3:
				intArr3dMinusEquals(arrVar);
				break;
			case 4:
				floatArr3dMinusEquals(arrVar);
				break;
			case 2:
				charArr3dMinusEquals(arrVar);
				break;
			default:
				error ("arr3dMinusEquals - unknown array type "+arrayType);
		}
	}
			/**
			 * Pops the value, then the third, second and first index; int subtraction wraps.
			 */
			void intArr3dMinusEquals (Object[] arrVar) {
				int id, m, n1, n2, val;
				int[][][] ArrInt;

				id = getByte();
				val = popInt();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrInt = (int[][][]) arrVar [id];
				if(ArrInt==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n1, ArrInt.length))
					if(chkIndex2 (n2, ArrInt[n1].length))
						if(chkIndex3 (m, ArrInt[n1][n2].length))
							ArrInt [n1][n2][m] -=val ;
			}
			/**
			 * The subtrahend is clamped and the result narrowed to char.
			 */
			void charArr3dMinusEquals (Object[] arrVar)  {
				int id, m, n1, n2, val;
				char[][][] ArrChar;

				id = getByte();
				val = (char) getCharVal(popInt());
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrChar = (char[][][]) arrVar [id];
				if(ArrChar==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n1, ArrChar.length))
					if(chkIndex2 (n2, ArrChar[n1].length))
						if(chkIndex3 (m, ArrChar[n1][n2].length))
							ArrChar [n1][n2][m] -= val;
			}
			void floatArr3dMinusEquals (Object[] arrVar)  {
				int id, m, n1, n2;
				double val;
				double[][][] ArrFloat;

				id = getByte();
				val = popFloat();
				m = popInt();
				n2 = popInt();
				n1 = popInt();
				ArrFloat = (double[][][]) arrVar [id];
				if(ArrFloat==null)  {
					if(Strict)
						error ("Array is not defined");
					return;
				}
				if(chkIndex1 (n1, ArrFloat.length))
					if(chkIndex2 (n2, ArrFloat[n1].length))
						if(chkIndex3 (m, ArrFloat[n1][n2].length))
							ArrFloat [n1][n2][m] -= val;
			}

	// ARRAY ASGN <TYPE><SLOT>
	// Second operator is an array or an arraySlice already pushed
		void asgnArray (int op, Object[] arrVar) {
			// Copies the array on top of the stack into a slot array. The slot byte is read before
			// the pop, and op supplies the type, dims and table bit. Each dimension copies up to
			// the shorter extent, so a 2x3x4 source copied into a 3x2x5 destination fills a 2x2x4
			// block and leaves the rest unchanged. Both arrays must be defined; otherwise nothing
			// is copied, and Strict reports which one is missing.
			int id, arrayType, dims;
			Object obj;

			id = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			arrVar= ((op & 0x80)>0 ? arrVar : ArrayVar);

			// After popArray, stkLev indexes the popped entry, so stack[stkLev].ptr in the 3D
			// branch is the same source array as obj.
			obj = popArray ();
			if(obj==null) {
				if(Strict)
					error ("Source array is not defined");
				return;
			}
			if(arrVar[id]==null) {
				if(Strict)
					error ("Destination array is not defined");
				return;
			}
			// dims 1 copies the whole array through copy1dArray with no leading indices, and dims
			// 2 goes to copy2dArray without a slice index.
			if(dims==1)
				copy1dArray (obj, arrVar [id], arrayType, 0);
			else
			if(dims==2)
				copy2dArray (obj, arrVar [id], arrayType, false);
			else
			if(dims==3) {
				// The inner extents come from element [0] at each level, so these 3D arrays are
				// treated as rectangular, which is how getArrayDefn creates them.
				if(arrayType==1) {
					boolean[][][] sb = (boolean[][][]) stack [stkLev].ptr;
					boolean[][][] db = (boolean[][][]) arrVar [id];
					for (int n1 = 0; n1 < Math.min (sb.length, db.length); n1++)
						for (int n2 = 0; n2 < Math.min (sb[0].length, db[0].length); n2++)
							for (int n3 = 0; n3 < Math.min (sb[0][0].length, db[0][0].length); n3++)
								db[n1][n2][n3] = sb[n1][n2][n3];
				} else
				if(arrayType==2) {
					char[][][] sb = (char[][][]) stack [stkLev].ptr;
					char[][][] db = (char[][][]) arrVar [id];
					for (int n1 = 0; n1 < Math.min (sb.length, db.length); n1++)
						for (int n2 = 0; n2 < Math.min (sb[0].length, db[0].length); n2++)
							for (int n3 = 0; n3 < Math.min (sb[0][0].length, db[0][0].length); n3++)
								db[n1][n2][n3] = sb[n1][n2][n3];
				} else
				if(arrayType==3 || arrayType==7) {
					int[][][] sb = (int[][][]) stack [stkLev].ptr;
					int[][][] db = (int[][][]) arrVar [id];
					for (int n1 = 0; n1 < Math.min (sb.length, db.length); n1++)
						for (int n2 = 0; n2 < Math.min (sb[0].length, db[0].length); n2++)
							for (int n3 = 0; n3 < Math.min (sb[0][0].length, db[0][0].length); n3++)
								db[n1][n2][n3] = sb[n1][n2][n3];

				} else
				if(arrayType==4) {
					double[][][] sb = (double[][][]) stack [stkLev].ptr;
					double[][][] db = (double[][][]) arrVar [id];
					for (int n1 = 0; n1 < Math.min (sb.length, db.length); n1++)
						for (int n2 = 0; n2 < Math.min (sb[0].length, db[0].length); n2++)
							for (int n3 = 0; n3 < Math.min (sb[0][0].length, db[0][0].length); n3++)
								db[n1][n2][n3] = sb[n1][n2][n3];
				} else
				if(arrayType==5 || arrayType==6 || arrayType==8) {
					// String, bitmap and window arrays share the Object[][][] view, so one loop
					// copies their references.
					Object[][][] sb = (Object[][][]) stack [stkLev].ptr;
					Object[][][] db = (Object[][][]) arrVar [id];
					for (int n1 = 0; n1 < Math.min (sb.length, db.length); n1++)
						for (int n2 = 0; n2 < Math.min (sb[0].length, db[0].length); n2++)
							for (int n3 = 0; n3 < Math.min (sb[0][0].length, db[0][0].length); n3++)
								db[n1][n2][n3] = sb[n1][n2][n3];
				} else
					error("Unknown 3D array type: " + arrayType);
			} else
				error("Invalid array dimensions: " + dims);
		}

	// ARRAY SLICE <DIMS><TYPE><INDEX><ID>
		void pushArraySlice (int op, Object[] arrVar) {
			// Pushes one sub-array of a slot array without copying it. With dims 1 the slot holds
			// a 2D array and row n is pushed as 1D; with dims 2 the slot holds a 3D array and
			// plane n is pushed as 2D. The pushed reference is the same array object, so writes
			// through it change the original. A failed index pushes null.
			int n, id, arrayType, dims;

			// The index is popped from the stack before the slot byte is read from code.
			n = popInt();
			id = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			arrVar= ((op & 0x80)>0 ? arrVar : ArrayVar);
			if(arrVar[id]==null)  {
				if(Strict)
					error ("Source array is not defined");
				return;
			}
			// The casts assume the slot holds an array one rank higher than dims, with the element
			// type given in op.
			if(dims==1)
				if(arrayType==1)
					pushArray (chkIndex1 (n, ((boolean[][]) arrVar [id]).length) ? ((boolean[][]) arrVar [id])[n] : null, arrayType, 1);
				else
				if(arrayType==2)
					pushArray (chkIndex1 (n, ((char[][]) arrVar [id]).length) ? ((char[][]) arrVar [id])[n] : null, arrayType, 1);
				else
				if(arrayType==3 || arrayType==7)
					pushArray (chkIndex1 (n, ((int[][]) arrVar [id]).length) ? ((int[][]) arrVar [id])[n] : null, arrayType, 1);
				else
				if(arrayType==4)
					pushArray (chkIndex1 (n, ((double[][]) arrVar [id]).length) ? ((double[][]) arrVar [id])[n] : null, arrayType, 1);
				else
				if(arrayType==5 || arrayType==6 || arrayType==8)
					pushArray (chkIndex1 (n, ((Object[][]) arrVar [id]).length) ? ((Object[][]) arrVar [id])[n] : null, arrayType, 1);
				else
					error ("Unknown 1D array slice type: " + arrayType);
			else
			if(dims==2)
				if(arrayType==1)
					pushArray (chkIndex1 (n, ((boolean[][][]) arrVar [id]).length) ? ((boolean[][][]) arrVar [id])[n] : null, arrayType, 2);
				else
				if(arrayType==2)
					pushArray (chkIndex1 (n, ((char[][][]) arrVar [id]).length) ? ((char[][][]) arrVar [id])[n] : null, arrayType, 2);
				else
				if(arrayType==3 || arrayType==7)
					pushArray (chkIndex1 (n, ((int[][][]) arrVar [id]).length) ? ((int[][][]) arrVar [id])[n] : null, arrayType, 2);
				else
				if(arrayType==4)
					pushArray (chkIndex1 (n, ((double[][][]) arrVar [id]).length) ? ((double[][][]) arrVar [id])[n] : null, arrayType, 2);
				else
				if(arrayType==5 || arrayType==6 || arrayType==8)
					pushArray (chkIndex1 (n, ((Object[][][]) arrVar [id]).length) ? ((Object[][][]) arrVar [id])[n] : null, arrayType, 2);
				else
					error ("Unknown 2D array slice type: " + arrayType);
			else error ("Array slice: wrong no. of dimensions: " + dims);
		}

	// ArraySlice2 -- pushes an ArraySlice 1 level lower
		void pushArraySlice2 (int op, Object[] arrVar) {
			// Pops the second index and then the first, and pushes row [n1][n2] of a 3D slot array
			// as a 1D array. Only dims 1 is accepted.
			int n1, n2, id, arrayType, dims;

			n2 = popInt();
			n1 = popInt();
			id = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			arrVar= ((op & 0x80)>0 ? arrVar : ArrayVar);

			if(arrVar[id]==null)  {
				if(Strict)
					error ("Source array is not defined");
				return;
			}
			// The && chain reads the second level only after n1 has passed; either failure pushes
			// null.
			if(dims==1)
				if(arrayType==1)
					pushArray (chkIndex1 (n1, ((boolean[][][]) arrVar [id]).length)
							&& chkIndex2 (n2, ((boolean[][][]) arrVar [id])[n1].length) ? ((boolean[][][]) arrVar [id])[n1][n2] : null, arrayType, 1);
				else
				if(arrayType==2)
					pushArray (chkIndex1 (n1, ((char[][][]) arrVar [id]).length)
							&& chkIndex2 (n2, ((char[][][]) arrVar [id])[n1].length) ? ((char[][][]) arrVar [id])[n1][n2] : null, arrayType, 1);
				else
				if(arrayType==3 || arrayType==7)
					pushArray (chkIndex1 (n1, ((int[][][]) arrVar [id]).length)
							&& chkIndex2 (n2, ((int[][][]) arrVar [id])[n1].length) ? ((int[][][]) arrVar [id])[n1][n2] : null, arrayType, 1);
				else
				if(arrayType==4)
					pushArray (chkIndex1 (n1, ((double[][][]) arrVar [id]).length)
							&& chkIndex2 (n2, ((double[][][]) arrVar [id])[n1].length) ? ((double[][][]) arrVar [id])[n1][n2] : null, arrayType, 1);
				else
				if(arrayType==5 || arrayType==6 || arrayType==8)
					pushArray (chkIndex1 (n1, ((Object[][][]) arrVar [id]).length)
							&& chkIndex2 (n2, ((Object[][][]) arrVar [id])[n1].length) ? ((Object[][][]) arrVar [id])[n1][n2] : null, arrayType, 1);
				else
					error ("Unknown array slice 2 type: " + arrayType);
			else error ("Array slice 2: wrong no. of dimensions: " + dims);
		}

	// COPYTOARRAYSLICE <TYPE><ID>
		// Copies data from an array to another array slice
		void copyToArraySlice (Object[] arrVar) {
			// Reads the op and slot bytes and pops the source array, and then the copy routine
			// pops the index. The index must therefore be pushed before the source array. dims 1
			// copies into row n1 of a 2D array, and dims 2 into plane n1 of a 3D array.
			int op, id, arrayType, dims;
			Object arr;

			op = getByte();
			id = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			arrVar= ((op & 0x80)>0 ? arrVar : ArrayVar);

			arr = popArray ();
			if(arr==null) {
				if(Strict)
					error ("Source array is not defined");
				return;
			}
			if(arrVar[id]==null) {
				if(Strict)
					error ("Destination array is not defined");
				return;
			}
			if(dims==1)
				copy1dArray (arr, arrVar [id], arrayType, 1);
			else
			if(dims==2)
				copy2dArray (arr, arrVar [id], arrayType, true);
			else
				error("Invalid array slice dimensions: " + dims);
		}

	// COPYTOARRAYSLICE2 <TYPE><ID>
		// Copies data from an array to a slice two levels down
		void copyToArraySlice2 (Object[] arrVar)  {
			// Works like copyToArraySlice, but copy1dArray pops two indices and writes row
			// [n1][n2] of a 3D array. Only dims 1 is accepted.
			int op, id, arrayType, dims;
			Object arr;

			op = getByte();
			id = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			arrVar= ((op & 0x80)>0 ? arrVar : ArrayVar);

			arr = popArray ();
			if(arr==null) {
				if(Strict)
					error ("Source array is not defined");
				return;
			}
			if(arrVar[id]==null) {
				if(Strict)
					error ("Destination array is not defined");
				return;
			}
			if(dims==1)
				copy1dArray (arr, arrVar [id], arrayType, 2);
			else
				error("Invalid array slice2 dimensions: " + dims);
		}
	// Copy to a 1D array or a element of a 2D or a 3D array
		void copy1dArray (Object src, Object dst, int arrayType, int dims) {
			// dims counts the leading indices to pop, not the rank of the array. 0 copies into dst
			// itself, 1 into dst[n1], and 2 into dst[n1][n2], with n2 popped before n1. Only the
			// shared prefix is copied: a length-3 source copied into a length-5 row sets elements
			// 0–2 and leaves 3–4 unchanged.
			int m = 0, n1, n2;

			n1 = n2 = 0;
			if(dims>=2)
				n2 = popInt();
			if(dims>=1)
				n1 = popInt();
			// An index outside the destination copies nothing, as an element access does.
			if(dims>=1 && !chkIndex1 (n1, ((Object[]) dst).length) || dims==2 && !chkIndex2 (n2, ((Object[]) ((Object[]) dst) [n1]).length))
				return;

			if(arrayType==1) {
				boolean[] s = (boolean[]) src;
				boolean[] d;
				if(dims==0)
					d = (boolean[]) dst;
				else
				if(dims==1)
					d = ((boolean[][]) dst) [n1];
				else
					d = ((boolean[][][]) dst) [n1][n2];
				while (m < Math.min (s.length, d.length)) {
					d[m] = s[m];
					m++;
				}
			} else if(arrayType==2) {
				char[] s = (char[]) src;
				char[] d;
				if(dims==0)
					d = (char[]) dst;
				else
				if(dims==1)
					d = ((char[][]) dst) [n1];
				else
					d = ((char[][][]) dst) [n1][n2];
				while (m < Math.min (s.length, d.length)) {
					d[m] = s[m];
					m++;
				}
			} else if(arrayType==3 || arrayType==7) {
				int[] s = (int[]) src;
				int[] d;
				if(dims==0)
					d = (int[]) dst;
				else
				if(dims==1)
					d = ((int[][]) dst) [n1];
				else
					d = ((int[][][]) dst) [n1][n2];
				while (m < Math.min (s.length, d.length)) {
					d[m] = s[m];
					m++;
				}
			} else if(arrayType==4) {
				double[] s = (double[]) src;
				double[] d;
				if(dims==0)
					d = (double[]) dst;
				else
				if(dims==1)
					d = ((double[][]) dst) [n1];
				else
					d = ((double[][][]) dst) [n1][n2];
				while (m < Math.min (s.length, d.length)) {
					d[m] = s[m];
					m++;
				}
			} else if(arrayType==5 || arrayType==6 || arrayType==8) {
				Object[] s = (Object[]) src;
				Object[] d;
				if(dims==0)
					d = (Object[]) dst;
				else
				if(dims==1)
					d = ((Object[][]) dst) [n1];
				else
					d = ((Object[][][]) dst) [n1][n2];
				while (m < Math.min (s.length, d.length)) {
					d[m] = s[m];
					m++;
				}
			}
			else error ("Unknown 1D array type: " + arrayType);
		}
	// Copy to a 2D array or a element of a 3D array
		void copy2dArray (Object src, Object dst, int arrayType, boolean isSlice) {
			// With isSlice, one index is popped and the source goes into plane n1 of a 3D
			// destination; otherwise dst itself is the 2D target. Column counts come from row 0 on
			// each side, and each dimension copies up to the smaller extent.
			int n1, n2, n3;

			n1 = 0;
			if(isSlice)
				n1 = popInt();
			if(isSlice && !chkIndex1 (n1, ((Object[]) dst).length))
				return;
			if(arrayType==1) {
				boolean[][] s = (boolean[][]) src;
				boolean[][] d;
				if(isSlice)
					d = ((boolean[][][]) dst) [n1];
				else
					d = (boolean[][]) dst;
				for ( n2 = 0; n2 < Math.min (s.length, d.length); n2++)
					for ( n3 = 0; n3 < Math.min (s[0].length, d[0].length); n3++)
						d[n2][n3] = s[n2][n3];
			} else if(arrayType==2) {
				char[][] s = (char[][]) src;
				char[][] d;
				if(isSlice)
					d = ((char[][][]) dst) [n1];
				else
					d = (char[][]) dst;
				for ( n2 = 0; n2 < Math.min (s.length, d.length); n2++)
					for ( n3 = 0; n3 < Math.min (s[0].length, d[0].length); n3++)
						d[n2][n3] = s[n2][n3];
			} else if(arrayType==3 || arrayType==7) {
				int[][] s = (int[][]) src;
				int[][] d;
				if(isSlice)
					d = ((int[][][]) dst) [n1];
				else
					d = (int[][]) dst;
				for ( n2 = 0; n2 < Math.min (s.length, d.length); n2++)
					for ( n3 = 0; n3 < Math.min (s[0].length, d[0].length); n3++)
						d[n2][n3] = s[n2][n3];
			} else if(arrayType==4) {
				double[][] s = (double[][]) src;
				double[][] d;
				if(isSlice)
					d = ((double[][][]) dst) [n1];
				else
					d = (double[][]) dst;
				for ( n2 = 0; n2 < Math.min (s.length, d.length); n2++)
					for ( n3 = 0; n3 < Math.min (s[0].length, d[0].length); n3++)
						d[n2][n3] = s[n2][n3];
			} else if(arrayType==5 || arrayType==6 || arrayType==8) {
				Object[][] s = (Object[][]) src;
				Object[][] d;
				if(isSlice)
					d = ((Object[][][]) dst) [n1];
				else
					d = (Object[][]) dst;
				for ( n2 = 0; n2 < Math.min (s.length, d.length); n2++)
					for ( n3 = 0; n3 < Math.min (s[0].length, d[0].length); n3++)
						d[n2][n3] = s[n2][n3];
			} else
				error ("Unknown 2D array type: " + arrayType);
		}

	// LEN
		void arrayLen(Object[] arrVar) {
			// Pushes the outer length of a slot array, or 0 when the slot is empty; a [4][10] int
			// array gives 4. The slot byte is read inside each branch, so an unknown type reaches
			// error before that byte is read and pushes nothing. Only type 3 counts as integer
			// here, so 7 reaches the error.
			int op, arrayType, dims, len;

			op = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			arrVar= ((op & 0x80)>0 ? arrVar : ArrayVar);

			len = 0;
			if(dims==1)  {
				if(arrayType==1)  {
					boolean[] ba = (boolean[]) arrVar [getByte()];
					if(ba!=null)
						len = ba.length;
				} else
				if(arrayType==2)  {
					char[] ca = (char[]) arrVar [getByte()];
					if(ca!=null)
						len = ca.length;
				} else
				if(arrayType==3)  {
					int[] ia = (int[]) arrVar [getByte()];
					if(ia!=null)
						len = ia.length;
				} else
					if(arrayType==4)  {
						double[] fa = (double[]) arrVar [getByte()];
						if(fa!=null)
							len = fa.length;
					} else
						if(arrayType==5 || arrayType==6 || arrayType==8)  {
							Object[] oa = (Object[]) arrVar [getByte()];
							if(oa!=null)
								len = oa.length;
						} else {
							error ("len: unknown array type: " + arrayType);
							return;
						}
			} else if(dims==2)  {
				if(arrayType==1)  {
					boolean[][] ba = (boolean[][]) arrVar [getByte()];
					if(ba!=null)
						len = ba.length;
				} else
				if(arrayType==2)  {
					char[][] ca = (char[][]) arrVar [getByte()];
					if(ca!=null)
						len = ca.length;
				} else
				if(arrayType==3)  {
					int[][] ia = (int[][]) arrVar [getByte()];
					if(ia!=null)
						len = ia.length;
				} else
					if(arrayType==4)  {
						double[][] fa = (double[][]) arrVar [getByte()];
						if(fa!=null)
							len = fa.length;
					} else
						if(arrayType==5 || arrayType==6 || arrayType==8)  {
							Object[][] oa = (Object[][]) arrVar [getByte()];
							if(oa!=null)
								len = oa.length;
						} else {
							error ("len: unknown array type: " + arrayType);
							return;
						}
			} else if(dims==3)  {
				if(arrayType==1)  {
					boolean[][][] ba = (boolean[][][]) arrVar [getByte()];
					if(ba!=null)
						len = ba.length;
				} else
				if(arrayType==2)  {
					char[][][] ca = (char[][][]) arrVar [getByte()];
					if(ca!=null)
						len = ca.length;
				} else
					if(arrayType==3)  {
						int[][][] ia = (int[][][]) arrVar [getByte()];
						if(ia!=null)
							len = ia.length;
					} else
					if(arrayType==4)  {
						double[][][] fa = (double[][][]) arrVar [getByte()];
						if(fa!=null)
							len = fa.length;
					} else
					if(arrayType==5 || arrayType==6 || arrayType==8)  {
						Object[][][] oa = (Object[][][]) arrVar [getByte()];
						if(oa!=null)
							len = oa.length;
					} else {
						error ("len: unknown array type: " + arrayType);
						return;
					}
			} else {
				error ("len: wrong dimensions: " + dims);
				return;
			}
			pushInt(len);
		}
		/**
		 * Like arrayLen, but the array is popped from the stack and only 1 or 2 dimensions are
		 * accepted; a null array gives 0.
		 */
		void arraySliceLen() {
			int op, arrayType, dims, len;

			op = getByte();
			arrayType = op & 31;
			dims = ((op >>> 5) & 0x03) + 1;
			len = 0;

			if(dims==1) {
				if(arrayType==1) {
					boolean[] ba = (boolean[]) popArray ();
					if(ba!=null)
						len = ba.length;
				} else
				if(arrayType==2) {
					char[] ca = (char[]) popArray ();
					if(ca!=null)
						len = ca.length;
				} else
				if(arrayType==3) {
					int[] ia = (int[]) popArray ();
					if(ia!=null)
						len = ia.length;
				} else
				if(arrayType==4) {
					double[] fa = (double[]) popArray ();
					if(fa!=null)
						len = fa.length;
				} else
				if(arrayType==5 || arrayType==6 || arrayType==8) {
					Object[] oa = (Object[]) popArray ();
					if(oa!=null)
						len = oa.length;
				} else {
					error ("len2: unknown array type: " + arrayType);
					return;
				}
			} else if(dims==2) {
				if(arrayType==1) {
					boolean[][] ba = (boolean[][]) popArray ();
					if(ba!=null)
						len = ba.length;
				} else
				if(arrayType==2) {
					char[][] ca = (char[][]) popArray ();
					if(ca!=null)
						len = ca.length;
				} else
				if(arrayType==3) {
					int[][] ia = (int[][]) popArray ();
					if(ia!=null)
						len = ia.length;
				} else
				if(arrayType==4) {
					double[][] fa = (double[][]) popArray ();
					if(fa!=null)
						len = fa.length;
				} else
				if(arrayType==5 || arrayType==6 || arrayType==8) {
					Object[][] oa = (Object[][]) popArray ();
					if(oa!=null)
						len = oa.length;
				} else {
					error ("len2: unknown array type: " + arrayType);
					return;
				}
			} else {
				error ("len2: wrong dimensions: " + dims);
				return;
			}
			pushInt (len);
		}

// ARRAY UTILITIES
	boolean chkIndex1 (int n, int max) {
		// Valid indices run from 0 to max-1. An out-of-range index returns false in both modes,
		// because error also returns false; Strict only adds the report. The three checks differ
		// only in their message.
		if (n<0 || n >= max) return (Strict ? error("First array index is " + n + ", size is " + max) : false);
		return true;
	}
	boolean chkIndex2 (int n, int max) {
		if (n<0 || n >= max) return (Strict ? error("Second array index is " + n + ", size is " + max) : false);
		return true;
	}
	boolean chkIndex3 (int n, int max) {
		if (n<0 || n >= max) return (Strict ? error("Third array index is " + n + ", size is " + max) : false);
		return true;
	}

	/**
	 * null reads as 0; any non-null object must be an Integer.
	 */
	int getIntObj (Object obj) {
		if (obj==null) return 0;
		return ((Integer) obj).intValue();
	}

	/**
	 * null reads as 0.0; any non-null object must be a Double.
	 */
	double getFloatObj (Object obj) {
		if (obj==null) return 0;
		return ((Double) obj).doubleValue();
	}

	/**
	 * Turns null into an empty string, so reads of unassigned string elements still push text.
	 */
	String getStrObj (Object obj) {
		if (obj==null) return "";
		return (String) obj;
	}

// STACK
	void pushControl (View ctrl) {
		// Type 15 marks a View control. The bound stkLev >= length-1 leaves the last entry unused,
		// so with 100 entries at most 99 values fit. On overflow nothing is pushed and error runs.
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =15;
			stack [stkLev++].ptr = ctrl;
		}
	}

	/**
	 * Booleans travel as intVal 0 or 1 under type 1.
	 */
	void pushBool (boolean n) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =1;
			stack [stkLev++].intVal = (n ? 1 : 0);
		}
	}

	void pushInt (int n) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =3;
			stack [stkLev++].intVal = n;
		}
	}

	void pushFloat (double n) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =4;
			stack [stkLev++].floatVal = n;
		}
	}

	void pushStr (String s) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =5;
			stack [stkLev++].ptr = s;
		}
	}

	void pushBitmap (Bitmap b) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =6;
			stack [stkLev++].ptr = b;
		}
	}

	/**
	 * Audio uses type 7, so popInt will not accept it.
	 */
	void pushAudio (int n) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =7;
			stack [stkLev++].intVal = n;
		}
	}

	void pushWindow (ExctrWin win) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =8;
			stack [stkLev++].ptr = win;
		}
	}

	/**
	 * Array entries use type 16 plus the element type, so 16+3 = 19 marks an integer array. dims
	 * records the rank for peekArrayDims.
	 */
	void pushArray (Object ptr, int type, int dims) {
		if (stkLev >= stack.length - 1) error ("Stack overflow");
		else
		{
			stack [stkLev].type =(byte)(16+type);
			stack [stkLev].dims =(byte) dims;
			stack [stkLev++].ptr = ptr;
		}
	}

	/**
	 * stkLev drops before the type check, so a mismatched entry is consumed anyway, and the
	 * message reports the level where it sat.
	 */
	View popControl() {
		if (stkLev<1) {
			error ("Control stack empty !");
			return null;
		}
		if (stack [--stkLev].type != 15) {
			error ("Stack value is not a control (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return null;
		}
		return (View) stack [stkLev].ptr;
	}

	/**
	 * Any nonzero intVal reads as true.
	 */
	boolean popBool() {
		if (stkLev<1) {
			error ("Boolean stack empty !");
			return false;
		}
		if (stack [--stkLev].type != 1) {
			error ("Stack value is not boolean (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return false;
		}
		return (stack [stkLev].intVal == 0 ? false : true);
	}

	/**
	 * Below a RelativeSize of 100 the value passes through unchanged. Otherwise it is scaled by
	 * ScreenMin / RelativeSize with the multiplication done first, so 50 with ScreenMin 720 and
	 * RelativeSize 1000 gives 36000 / 1000 = 36.
	 */
	int popRelInt() {
		if (RelativeSize < 100)
			return popInt();
		return (popInt() * ScreenMin / RelativeSize);
	}

	/**
	 * Accepts type 2 character entries as well as type 3 integers. After an error it returns 0,
	 * and the entry is still consumed.
	 */
	int popInt() {
		if (stkLev<1) {
			error ("Integer stack empty !");
			return 0;
		}
		if (stack [--stkLev].type != 3 &&
				stack [stkLev].type != 2) {
			error ("Stack value is not integer (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return 0;
		}
		return stack [stkLev].intVal;
	}

	/**
	 * An integer entry widens to double. Any type other than 3 or 4 reports an error and yields 0.
	 */
	double popFloat() {
		if (stkLev<1) {
			error ("Floating-point stack empty !");
			return 0;
		}
		--stkLev;
		if (stack [stkLev].type == 3) {
			return stack[stkLev].intVal;
		}
		if (stack [stkLev].type != 4) {
			error ("Stack value is not floating-point (type=" + stack[stkLev].type + " level=" + stkLev + ")");
			return 0;
		}
		return stack [stkLev].floatVal;
	}

	/**
	 * Never returns null, because popStr's failure null is replaced by an empty string.
	 */
	String popValidStr() {
		String s = popStr();
		return (s == null ? "" : s);
	}

	String popStr() {
		if (stkLev<1) {
			error ("String stack empty !");
			return null;
		}
		if (stack [--stkLev].type != 5) {
			error ("Stack value is not a string (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return null;
		}
		return (String) stack [stkLev].ptr;
	}

	Bitmap popBitmap() {
		if (stkLev<1) {
			error ("Bitmap stack empty !");
			return null;
		}
		if (stack [--stkLev].type != 6) {
			error ("Stack value is not a bitmap (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return null;
		}
		return (Bitmap) stack [stkLev].ptr;
	}

	int popAudio() {
		if (stkLev<1) {
			error ("Audio stack empty !");
			return 0;
		}
		if (stack [--stkLev].type != 7) {
			error ("Stack value is not an audio (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return 0;
		}
		return stack [stkLev].intVal;
	}

	ExctrWin popWindow() {
		if (stkLev<1) {
			error ("Window stack empty !");
			return null;
		}
		if (stack [--stkLev].type != 8) {
			error ("Stack value is not a window (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return null;
		}
		return (ExctrWin) stack [stkLev].ptr;
	}

	/**
	 * Reads the top entry without popping it; the value means something only when that entry was
	 * pushed by pushArray.
	 */
	byte peekArrayDims() {
		if (stkLev<1) {
			error ("Array peek stack empty !");
			return (byte) 0;
		}
		return stack [stkLev - 1].dims;
	}

	/**
	 * Reverses pushArray's offset of 16, so a type 19 entry gives 3.
	 */
	byte peekArrayType() {
		if (stkLev<1) {
			error ("Array peek stack empty !");
			return (byte) 0;
		}
		return (byte) (stack [stkLev - 1].type - 16);
	}

	/**
	 * Accepts any type at or above 16, whatever the element type or rank. A null reference is
	 * still returned, and only Strict reports it.
	 */
	Object popArray() {
		if (stkLev<1) {
			error ("Array stack empty !");
			return null;
		}
		if (stack [--stkLev].type < 16) {
			error ("Stack value is not an array (type=" + stack [stkLev].type + " level=" + stkLev + ")");
			return null;
		}
		if (stack [stkLev].ptr == null) {
			if (Strict) error ("Source array is not defined");
		}
		return stack [stkLev].ptr;
	}

// UTILITIES
	String getStr() {
		// Reads a length byte, then that many bytes decoded with the platform default charset, and
		// moves epos past them. Any exception shows a message box and returns null without going
		// through error.
		String s;
		int n;

		try {
			n = getByte();
			s = new String(ebuf, epos, n);
			epos += n;
			return s;
		} catch (Throwable t)  {
			msgBox(t.toString());
			return null;
		}
	}

	/**
	 * ByteBuffer is big-endian by default, so the eight bytes at epos are read most significant
	 * first.
	 */
	double getFloatVal() {
		double d;

		d= ByteBuffer.wrap (ebuf, epos, 8).getDouble();
		epos +=8;
		return d;
	}

	/**
	 * Four bytes, most significant first: 0x00 0x01 0x02 0x03 gives 66051.
	 */
	int getIntVal() {
		int i=getByte();
		i=(i << 8) | getByte();
		i=(i << 8) | getByte();
		i=(i << 8) | getByte();
		return i;
	}

	/**
	 * The first byte is read signed. A zero first byte means the value is the next byte alone,
	 * also signed; otherwise the value is first*256 plus the unsigned next byte. Bytes 0x00 0x05
	 * give 5, and 0x01 0x2C give 256 + 44 = 300.
	 */
	int getShort() {
		int n = ebuf [epos++];
		if (n == 0) return ebuf[epos++];
		return n * 256 + getByte();
	}

	/**
	 * Reads three bytes at pos, most significant first, without moving epos: 0x01 0x00 0x02 gives
	 * 65538.
	 */
	int getTriByte (int pos) {
		return ((ebuf[pos] & 0xFF) << 16) | ((ebuf[pos + 1] & 0xFF) << 8) | (ebuf[pos + 2] & 0xFF);
	}

	/**
	 * Reads two bytes from any buffer, most significant first, without moving epos.
	 */
	int getAddrAt (byte[] buf, int pos) {
		return ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
	}

	/**
	 * Reads a two-byte address. A value below 16 or above ebytes is reported; epos first moves
	 * back three bytes so that the code dump and line number in error point before the address.
	 * The value is returned either way.
	 */
	int getAddr() {
		int n;

		n=(getByte() << 8) | getByte();
		if (n<16 || n>ebytes)  {
			epos -= 3;
			error ("Got invalid address "+n);
		}
		return n;
	}
	/**
	 * Masks the signed byte to 0–255 and advances epos.
	 */
	int getByte() {
		return 0xFF & ebuf[epos++];
	}
	/**
	 * Reports an error in Strict mode and otherwise logs a warning with the line. It returns false
	 * either way, so callers can return its result.
	 */
	boolean strictError (String s) {
		if (Strict)
			error(s);
		else
			log("Warning: "+s + showLineNo());
		return false;
	}
	/**
	 * Logs the message with the line, epos and, when epos is at least 16, a dump of the sixteen
	 * bytes ending at epos plus the two after it. Once Abort is set, later errors only log. Inside
	 * a subprogram it pushes an empty string and returns control to the caller through endSubProg
	 * instead of setting Abort. Always returns false.
	 */
	boolean error (String s) {
		int n;
		String codebuf;

		codebuf ="";
		for(n=-15; n<=0; n++)
			codebuf +=","+(0xFF & ebuf[epos+n]);

		log ("Program failed! " + s + showLineNo() 
				+" epos="+epos
				+(epos>=16 
				? " code="+codebuf+"/"+(0xFF & ebuf[epos+1])+","+(0xFF & ebuf[epos+2]) 
				: ""));
		if (!Abort)
		{
			msgBox ("Program failed! " + s + showLineNo());
			if (SubProg)
			{
				pushStr ("");
				endSubProg();
			} else Abort = true;
		}
		return false;
	}

	/**
	 * The order of steps matters. Leftover dialogs are destroyed while Run still describes the
	 * subprogram, and the held caller state is copied back. clearGlobals then wipes the
	 * subprogram's slot tables, and only after that are the live table fields pointed at the
	 * caller's arrays in RunData[0]. Swapping the tables first would wipe the caller's variables.
	 */
	void endSubProg() {
		// Called on error or when the SubProg terminates
		// To remove any dialogs created and not destroyed.

		log("endSubProg: dlgs="+Run.dialogs+" Popup1="+Popup1+" Popup2="+Popup2);
		// With two dialogs open, Popup1 is destroyed first. The next line then finds Popup2 still
		// set and destroys it; with only Popup1 open, Popup1 is chosen.
		if (Run.dialogs>1)
			destroy (Popup1);
		if (Run.dialogs>0)
			destroy (Popup2==null ? Popup1 : Popup2);

		SubProg = false;
		ebuf = ExecBuf;
		RunLen =HoldRunLen;
		ebytes=HoldEbytes;
		epos=HoldEpos;
		LinePos=HoldLinePos;
		MaxLineNo=HoldMaxLineNo;

		inMenu=HoldInMenu;
		inInterrupt=HoldInInterrupt;
		intrptSavePos=HoldIntrptSavePos;
		intrptSaveWin=HoldIntrptSaveWin;
		intrptForLev=HoldIntrptForLev;

		clearGlobals();

// Restore from RunData[0]:

		Run = RunData[0];

		ArrayVar =Run.arrayVar;
		winType =Run.winType;
		winVar =Run.winVar;
		bmpVar =Run.bmpVar;
		strVar =Run.strVar;
		floatVar =Run.floatVar;
		intVar =Run.intVar;
		boolVar =Run.boolVar;
		CurrWin =Run.currWin;
		log ("Restored calling prog CurrWin="+CurrWin) ;
	}

	/**
	 * Resets slots 255 down to 0 in whichever tables are live: values become false, null or 0, and
	 * the window type becomes 0. A type 8 window that is not a popup is first removed from its
	 * parent view.
	 */
	void clearGlobals() {
		int n;
		for(n = 255; n>=0; n--) {
			boolVar[n] = false;
			strVar [n] = null;
			bmpVar [n] = null;
			ArrayVar [n] = null;
			if(winVar [n] !=null)  {
				if(winType[n] == 8)  {
					if(((ExctrWin) winVar [n]).popup == null
					&& ((ExctrWin) winVar [n]).getParent()!=null)
						((ViewGroup) ((ExctrWin) winVar [n]).getParent()).removeView((ExctrWin) winVar [n]);
				}
				winVar [n] =null;
			}
			// The chained assignment sets intVar to 0 and floatVar to 0.0.
			floatVar[n] = intVar[n] = 0;
			winType[n] = 0;
		}
	}

	/**
	 * Removes a window and repairs the references to it. MainWin is only detached from its parent.
	 * If CurrWin or intrptSaveWin is this window, it moves to prevWin for a dialog or to the owner
	 * otherwise. A dialog also clears its Popup slot, its wait state and the counts, while an
	 * ordinary window detaches its scrollFrame. Finally a popup is dismissed and any other window
	 * is removed from its parent.
	 */
	void destroy (ExctrWin view) {
		if(view==null)  {
			log ("Error: Destroy null");
			msgBox("Error: Destroy null");
			return;
		}
		if(view==MainWin)  {
			((ViewGroup) view.getParent()).removeView(view);
			return;
		}

		// If it's CurrWin, revert this to its owner
		if(childIsCurrWin(view))  {
			// CurrWin lies inside the window being removed. Pointing CurrWin at that window lets
			// the next check move it to the owner or prevWin, so it is not left inside the removed
			// subtree.
			log ("Found CurrWin");
			CurrWin=view;
		}
		if(view==CurrWin)  {
			CurrWin = (view.isDialog ? view.prevWin : view.getOwner());
		}
		if(view==intrptSaveWin) {
			intrptSaveWin = (view.isDialog ? view.prevWin : view.getOwner());
		}
		if(view.isDialog) {

			if (view == Popup2)
				Popup2 = null;
			else if (view == Popup1)
				Popup1 = null;
			else 
				log ("No dialog to destroy");
			// Dialogs==1 means this is the only open dialog, so the saved RelativeSize comes back
			// and the first wait slot is cleared; with more dialogs open, the second slot is
			// cleared instead.
			if(Dialogs==1)
				RelativeSize=HoldRelativeSize;

			if(Dialogs==1) {
				WaitDlg = null;
				OnDlgAddr = 0;
			} else {
				WaitDlg2 = null;
				OnDlgAddr2 = 0;
			}
			Dialogs--;
			if(Dialogs<0)
				log ("destroy: too few dialogs! " + Dialogs);
			if(SubProg)
				Run.dialogs--;
		} else {
			if (view.scrollFrame != null) 
				if (view.scrollFrame.getParent() != null) {
					((ViewGroup) view.scrollFrame.getParent()).removeView(view.scrollFrame);
				} else 
					log ("destroy: no scrollFrame parent window");
		}
		if(view.popup == null) { 
			if (view.getParent() != null)
				((ViewGroup) view.getParent()).removeView(view);
			else 
				log ("destroy: no parent window");
		} else {
			// Destroying is true only while dismiss runs, so code triggered by the dismissal can
			// tell that it was started here.
			Destroying = true;
			view.popup.dismiss();
			Destroying = false;
			view.popup = null;
		}
	}

	/**
	 * Depth-first search of the view tree below view for CurrWin; view itself is not compared.
	 */
	boolean childIsCurrWin (ViewGroup view) {
		for(int i = 0; i<view.getChildCount(); i++)
			if((view.getChildAt(i)==CurrWin) || (view.getChildAt(i) instanceof ViewGroup 
					&& childIsCurrWin ((ViewGroup) view.getChildAt(i))))
				return true;
		return false;
	} 
// ERROR HANDLING

	String showLineNo() {
		int n;
		// LinePos[n] is the code position just past line n+1, and the first entry at or beyond epos
		// names the line. With 10, 25, 40 and epos 30 the result is line 3. Returns "" when epos
		// lies past all MaxLineNo entries.
		for(n = 0; n<MaxLineNo;n++)
			if(LinePos[n]>=epos) {
				if (SubProg) 
					return " in '"+Run.name+"' at line "+(n+1);
				else 
					return " in '"+Activity.CurrScript+"' at line "+(n+1);
			}
		return "";
	}

	/**
	 * Sends the same text to the log and to a dialog.
	 */
	void msgBoxLog (final String msg)  {
		log (msg);
		msgBox (msg);
	}

	/**
	 * Shows a non-cancelable dialog and sets waitforInput to WAITFOR_OK, and pressing OK sets it
	 * back to 0. show returns at once, so the flag is how callers can tell that the user has not
	 * answered yet.
	 */
	void msgBox (final String msg) {
		new AlertDialog.Builder (Activity)
			.setMessage (msg)
			.setCancelable (false)
			.setPositiveButton ("OK", new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int id)
				{
					waitforInput =0;
				}
			}).show();
		waitforInput =WAITFOR_OK;
	}

	/**
	 * Cancels any earlier tip first. An empty string still replaces Activity.Tip but shows
	 * nothing, which clears a tip that is visible.
	 */
	void showTip (String s) {
		if (Activity.Tip != null)
			Activity.Tip.cancel();
		Activity.Tip = Toast.makeText (Activity, s, Toast.LENGTH_LONG);
		if (s.length()>0)
			Activity.Tip.show();
	}

// OTHER UTILITIES
	int getCharVal (int n) {
		// Clamps to the char range 0–65535: -3 gives 0 and 70000 gives 65535, with an error only
		// in Strict mode.
		if(n < 0) {
			if(Strict)
				error ("Can't assign " + n + " to a character variable");
			return 0;
		}
		if(n > 65535) {
			if(Strict)
				error ("Can't assign " + n + " to a character variable");
			return 65535;
		}
		return n;
	}

	/**
	 * Names the element type codes used by the stack and the arrays; an unknown code keeps its
	 * number in the text.
	 */
	String typeName (int type) {
		switch(type) {
			case 0:
				return "none";
			case 1:
				return "boolean";
			case 2:
				return "character";
			case 3:
				return "integer";
			case 4:
				return "floating-point";
			case 5:
				return "string";
			case 6:
				return "bitmap";
			case 7:
				return "audio";
			case 8:
				return "window";
		}
		return "unknown ("+type+")";
	}

	/**
	 * Reads an optional sign and then the leading digits, stopping at the first non-digit. "-12ab"
	 * gives -12, while "+", "abc", null and the empty string give 0. The digits are accumulated in
	 * int arithmetic, so values beyond the int range wrap.
	 */
	int strToInt (String s) {
		int n, k, sign;

		if(s==null || s.length()==0)
			return 0;
		k = 0;
		sign = 1;
		n = 0;
		if(s.charAt(0)=='+')
			k++;
		else
			if(s.charAt(0)=='-')  {
				sign = -1;
				k++;
			}
		while(k<s.length() && s.charAt(k)>='0' && s.charAt(k)<='9')
			n = 10 * n + (s.charAt(k++) - '0');
		return sign * n;
	}
}
