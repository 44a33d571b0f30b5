package insys.Simples;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.view.View;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.DecimalFormat;
import java.util.Random;

/*
 * Bytecode interpreter: decodes and runs one instruction at a time, covering stack,
 * variable, arithmetic, string, array, flow-control, window, sensor, bitmap and file operations.
 */
public class Executor extends ExecutorBase implements ExecCodes
{			
	Random 						RandNum;							// Random number generator

	// Variables and flags
	byte 							forLev;				// For loop nesting level
	int								ScreenW, ScreenH,					// Screen dimensions
										subrLev,						// Subroutine nesting level
									
									// Touch screen position, spacing and time
										touchX, touchY, touchX2, touchY2,
										touchSpacing, touchAction;
	long							touchMsecs;	
	/**
	 * One row of 64 slots per subroutine level, indexed by subrLev, so a local index must be below
	 * 64 and nesting below 127.
	 */
	Object							subrVar[][] = new Object[127][64];		// Sub- and function-local data
	DataOutputStream				SaveOutput = null;
	DataInputStream					SaveInput = null;
	boolean							ReadFail;
	SoundGen						soundThread;
	DecimalFormat					DecFormat = new DecimalFormat("0");

/**
 * Runs one instruction. It returns false when execution should stop (end of code, pause, abort,
 * stop instruction or error) and true to keep going.
 */
boolean execInstruction()
{
	if (epos < 16 || epos > ebytes) return error("Invalid address "+epos);
	// Reaching exactly ebytes ends quietly rather than raising an error. Pausing, suspending or
	// aborting returns before epos advances, so the same instruction is read again on resume.
	if (epos >= ebytes || Abort || Activity.Paused || Activity.Suspended) return false;
	
	switch (ebuf[epos++]&0xFF)						// Switch on bytecode
	{
	case 0:
		pushBool(false);
		break;
	case 1:
		pushBool(true);
		break;
	case 2:
		pushInt(getByte()); 
		break;
	case 3:
		pushInt(getShort());
		break;
	case 4:
		pushInt(getIntVal());
		break;
	case 6:
		pushFloat(getFloatVal());
		break;
	case 7:
		pushStr(getStr());
		break;
	case 8:
		// On underflow stkLev is left unchanged. A normal pop only clears the type tag of the
		// slot.
		if (stkLev<1) error("popStack: Stack empty !");
		else stack[--stkLev].type = 0;
		break;
	
//*****	Global and local variable access
	case 10:
		pushControl(winVar[getByte()]);
		break;
	case 11:
		pushBool(boolVar[getByte()]);
		break;
	case 12:
		pushInt(intVar[getByte()]);
		break;
	case 13:
		pushInt(intVar[getByte()]);
		break;
	case 14:
		pushFloat(floatVar[getByte()]);
		break;
	case 15:
		pushStr(getStrObj(strVar[getByte()]));
		break;
	case 16:
		pushBitmap(bmpVar[getByte()]);
		break;
	case 17:
		// int1 is the top of stack, so this tests top > value beneath; the other comparisons below
		// use the same order.
		pushAudio(intVar[getByte()]);
		break;
	case 18:
		pushWindow((ExctrWin) winVar[getByte()]);
		break;
		
	case 20:
		pushControl((View) subrVar[subrLev][getByte()]);
		break;
	case 21:
		// Local booleans are stored as 1 or 0 (see 41 below), and any nonzero value reads back as
		// true.
		pushBool((getIntObj(subrVar[subrLev][getByte()]) != 0)); 
		break;
	case 22:
		pushInt(getIntObj(subrVar[subrLev][getByte()])); 
		break;
	case 23:
		pushInt(getIntObj(subrVar[subrLev][getByte()]));  
		break;
	case 24:
		pushFloat(getFloatObj(subrVar[subrLev][getByte()]));
		break;
	case 25:
		pushStr(getStrObj(subrVar[subrLev][getByte()]));
		break;
	case 26:
		pushBitmap((Bitmap) subrVar[subrLev][getByte()]);
		break;
	case 27:
		pushAudio(getIntObj(subrVar[subrLev][getByte()]));
		break;
	case 28:
		pushWindow((ExctrWin) subrVar[subrLev][getByte()]);
		break;
		
	case 30:
	{
		int num = getByte();
		winVar[num] = popControl();
		// The class label operand follows the variable number and is read after the control is
		// popped.
		winType[num] = (byte) getByte();				// Set the class label
		break; 
	}
	case 31:
		boolVar[getByte()] = popBool();
		break;
	case 32:
		intVar[getByte()] = getCharVal(popInt());
		break;
	case 33:
		intVar[getByte()] = popInt();
		break;
	case 34:
		floatVar[getByte()] = popFloat();
		break;
	case 35:
		strVar[getByte()] = popStr();
		break;
	case 36:
		bmpVar[getByte()] = popBitmap();
		break;
	case 37:
		intVar[getByte()] = popAudio();
		break;
	case 38:							
	{
		int num = getByte();
		ExctrWin win = (ExctrWin) winVar[num];
		winVar[num] = popWindow();
		winType[num] = 8;
		break;
	}
	case 40:
		subrVar[subrLev][getByte()] = popControl();
		break;
	case 41:
		subrVar[subrLev][getByte()] = (popBool() ? 1 : 0);
		break; 
	case 42:
		subrVar[subrLev][getByte()] = getCharVal(popInt()); 
		break; 
	case 43:
		subrVar[subrLev][getByte()] = popInt(); 
		break; 
	case 44:		
		subrVar[subrLev][getByte()] = popFloat(); 
		break; 
	case 45:
		subrVar[subrLev][getByte()] = popStr(); 
		break; 
	case 46:
		subrVar[subrLev][getByte()] = (Bitmap) popBitmap(); 
		break; 
	case 47:
		subrVar[subrLev][getByte()] = popAudio(); 
		break; 
	case 48:
		subrVar[subrLev][getByte()] = (ExctrWin) popWindow(); 
		break;
	
//*****	Arrays
	case 50:
		arrayDefn(subrVar[subrLev], false); 
		break; 
	case 51:
		arrayDefn(null, true); 
		break; 
	case 52:
		pushArrayValue1d(ArrayVar); 
		break; 
	case 53:
		pushArrayValue2d(ArrayVar); 
		break; 
	case 54:
		pushArrayValue3d(ArrayVar); 
		break; 
	case 55:
		arrayAsgn1d(ArrayVar); 
		break; 
	case 56:
		arrayAsgn2d(ArrayVar); 
		break; 
	case 57:
		arrayAsgn3d(ArrayVar); 
		break; 
	case 58:
		arrPlusEquals(ArrayVar); 
		break; 
	case 59:
		arrMinusEquals(ArrayVar); 
		break; 
	case 60:
		pushArrayValue1d(subrVar[subrLev]); 
		break; 
	case 61:
		pushArrayValue2d(subrVar[subrLev]); 
		break; 
	case 62:
		pushArrayValue3d(subrVar[subrLev]); 
		break; 
	case 63:
		arrayAsgn1d(subrVar[subrLev]); 
		break; 
	case 64:
		arrayAsgn2d(subrVar[subrLev]); 
		break; 
	case 65:
		arrayAsgn3d(subrVar[subrLev]); 
		break; 
	case 66:
		arrPlusEquals(subrVar[subrLev]); 
		break; 
	case 67:
		arrMinusEquals(subrVar[subrLev]); 
		break; 
	case 68:
		arrayLen(subrVar[subrLev]); 
		break; 
	case 69:
		arraySliceLen(); 
		break;
	case 70:
		fillArray1d(ArrayVar); 
		break; 
	case 71:
		fillArray2d(ArrayVar); 
		break; 
	case 72:
		fillArray3d(ArrayVar); 
		break; 
	case 73:
		fillArray1d(subrVar[subrLev]); 
		break; 
	case 74:
		fillArray2d(subrVar[subrLev]); 
		break; 
	case 75:
		fillArray3d(subrVar[subrLev]); 
		break; 
	case 76:
		stackArray1dAsgn(); 
		break;
	case 80:
		pushArray(ArrayVar[getByte()], 0, 0); 
		break; 
	case 81:
		pushArray(subrVar[subrLev][getByte()], 0, 0); 
		break; 
	case 82:
		asgnArray(getByte(), subrVar[subrLev]); 
		break; 
	case 83:
		pushArraySlice(getByte(), subrVar[subrLev]); 
		break; 
	case 84:
		pushArraySlice2(getByte(), subrVar[subrLev]); 
		break; 
	case 85:
		copyToArraySlice(subrVar[subrLev]); 
		break; 
	case 86:
		copyToArraySlice2(subrVar[subrLev]); 
		break; 

//*****	Boolean operators
	case 90:
		boolean bInt1 = popBool();				// Booleans are pushed on the stack in reverse order
		boolean bInt2 = popBool();
		pushBool((bInt1==bInt2));
		break;
	case 91:
		bInt1 = popBool();
		bInt2 = popBool();
		pushBool((bInt1!=bInt2));
		break;	
	
	case 92:
		int int1 = popInt();					// Integers are pushed on the stack in reverse order
		int int2 = popInt();
		pushBool((int1==int2));
		break;
	case 93:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1!=int2));
		break;
	case 94:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1>int2));
		break;
	case 95:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1<int2));
		break;
	case 96:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1>=int2));
		break;
	case 97:
		int1 = popInt();
		int2 = popInt();
		pushBool((int1<=int2));
		break;

	case 98:
		double flt1 = popFloat();
		double flt2 = popFloat();
		pushBool((flt1==flt2));
		break;
	case 99:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1!=flt2));
		break;
	case 100:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1>flt2));
		break;
	case 101:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1<flt2));
		break;
	case 102:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1>=flt2));
		break;
	case 103:
		flt1 = popFloat();
		flt2 = popFloat();
		pushBool((flt1<=flt2));
		break;

	case 104:
		pushBool((popStr().equals(popStr())));
		break;
	case 105:
		pushBool(!(popStr().equals(popStr())));
		break;
	case 106:
		String str1 = popStr();
		String str2 = popStr();
		pushBool((str1.compareTo(str2)>0));
		break;
	case 107:
		str1 = popStr();
		str2 = popStr();
		pushBool((str1.compareTo(str2)<0));
		break;
	case 108:
		str1 = popStr();
		str2 = popStr();
		pushBool((str1.compareTo(str2)>=0));
		break;
	case 109:
		str1 = popStr();
		str2 = popStr();
		pushBool((str1.compareTo(str2)<=0));
		break;
	
//*****	Control codes
	case 160:										// Jump
	{
		epos = getAddr();
		break;
	}
	case 110:										// Jump if top of stack is false
	{								
		int addr = getAddr();
		// The condition stays on the stack when the jump is taken and is popped only on
		// fall-through, unlike 161, which always pops.
		if (stack[stkLev-1].intVal==0)
			epos = addr;
		else popBool();									// Otherwise pop the condition
		break;										
	}
	case 111:										// Jump if top of stack is true
	{								
		int addr = getAddr();
		if (stack[stkLev-1].intVal!=0)
			epos = addr;
		else popBool();									// Otherwise pop the condition
		break;										
	}
	case 112:
		pushBool(!popBool());
		break;
	
	
//*****	Integer operators
	case 113:
		pushInt(-popInt());
		break;
	case 114:
		pushInt(popInt() + popInt());
		break;
	case 115:
		int1 = popInt();
		// Subtraction is not commutative, so the top (right operand) is taken first. For example,
		// pushing 10 then 3 gives 10 - 3 = 7.
		pushInt(popInt() - int1);
		break;
	case 116:
		pushInt(popInt() * popInt());
		break;
	case 117:
		int2 = popInt();
		// In non-strict mode the dividend is still popped so the stack stays balanced. 7/0 gives
		// 2147483647, -7/0 gives -2147483647 and 0/0 gives 0.
		if (int2==0)
		{
			if (Strict) error("Divide by zero");
			else pushInt(Integer.signum(popInt())*Integer.MAX_VALUE);
		}
		else pushInt(popInt() / int2);
		break;
	case 118:						// Note !! NOT modulus operator !!
		// Java % takes the dividend's sign, so -7 % 3 is -1. In non-strict mode a zero divisor
		// leaves the dividend unchanged, so 7 % 0 gives 7.
		int2 = popInt();
		if (int2==0)
		{
			if (Strict) error("Divide (modulus) by zero");
			else pushInt(popInt());
		}
		else pushInt(popInt() % int2);
		break;
	case 119:	
		pushInt(Math.abs(popInt()));
		break;
	
	case 120:							// Incr char variable by value on tos
	{
		int num = getByte();
		intVar[num] = getCharVal(intVar[num]+popInt());
		break;
	}
	case 121:							// Incr int variable by value on tos
		intVar[getByte()] += popInt();
		break;
	case 122:						// Incr float variable by value on tos
		floatVar[getByte()] += popFloat();
		break;
		
	case 123:							// Decr char variable by value on tos
	{
		int num = getByte();
		intVar[num] = getCharVal(intVar[num]-popInt());
		break;
	}
	case 124:						// Decr int variable by value on tos
		intVar[getByte()] -= popInt();
		break;
	case 125:						// Decr float variable by value on tos
		floatVar[getByte()] -= popFloat();
		break;
	
	case 126:							// Incr char variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getCharVal(getIntObj(subrVar[subrLev][num])+popInt());
		break;
	}
	case 127:						// Incr int variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getIntObj(subrVar[subrLev][num]) + popInt();
		break;
	}
	case 128:						// Incr float variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getFloatObj(subrVar[subrLev][num]) + popFloat();
		break;
	}
	
	case 129:							// Decr char variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getCharVal(getIntObj(subrVar[subrLev][num])-popInt());
		break;
	}
	case 130:						// Decr int variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getIntObj(subrVar[subrLev][num]) - popInt();
		break;
	}
	case 131:						// Decr float variable by value on tos
	{
		int num = getByte();
		subrVar[subrLev][num] = getFloatObj(subrVar[subrLev][num]) - popFloat();
		break;
	}

//*****	Float operators
	case 132:
		pushFloat(popFloat() + popFloat());
		break;
	case 133:
		flt1 = popFloat();
		pushFloat(popFloat() - flt1);
		break;
	case 134:
		pushFloat(popFloat() * popFloat());
		break;
	case 135:
		flt1 = popFloat();
		// No zero check here, unlike integer division; x/0.0 yields Infinity, or NaN for 0/0.
		pushFloat(popFloat() / flt1);
		break;
	case 136:
		pushFloat(-popFloat());
		break;
	case 137:
		pushFloat(Math.abs(popFloat()));
		break;
	case 138:
		pushFloat(Math.sin(Math.toRadians(popFloat())));
		break;
	case 139:
		pushFloat(Math.cos(Math.toRadians(popFloat())));
		break;
	case 140:
		pushFloat(Math.tan(Math.toRadians(popFloat())));
		break;
	case 141:
		pushFloat(Math.sqrt(popFloat()));
		break;
	case 142:
		int1 = popInt();
		// The exponent is on top and is an integer; the base is beneath.
		pushFloat(Math.pow(popFloat(), int1));
		break;
	case 143:
		flt1 = popFloat();
		// A cast truncates toward zero, so adding or subtracting 0.5 rounds half away from zero:
		// 2.5 gives 3 and -2.5 gives -3.
		pushInt((flt1>=0) ? (int) (flt1+0.5) : (int) (flt1-0.5));
		break;
	
//*****	Type conversions
	case 145:
		pushInt(strToInt(popStr()));
		break;
	case 146:
		try		{ pushFloat(Double.parseDouble(popStr())); }
		catch (Throwable e)	{ pushFloat(0); }
		break;
	case 147:
		if (stack[stkLev-1].type!=2)
			error("Convert to int: stack level "+stkLev+" is type "+typeName(stack[stkLev-1].type)+", not char");
		// Only the type tag changes; the value is kept.
		stack[stkLev-1].type = 3;
		break;
	case 148:
		if (stack[stkLev-1].type!=3)
			error("Convert to char: stack level "+stkLev+" is type "+typeName(stack[stkLev-1].type)+", not integer");
		stack[stkLev-1].type = 2;
		// Clamps into the char range 0..65535, so 70000 becomes 65535 and -5 becomes 0.
		stack[stkLev-1].intVal = Math.max(Math.min(stack[stkLev-1].intVal, 0xFFFF), 0);
		break;
		
//*****	String operators
	case 149:
		int1 = popInt();
		// The cast keeps only the low 16 bits of the integer.
		pushStr(String.valueOf((char) int1));
		break;
	
	case 150:
		// The right-hand string is on top, so str2 is popped first and the result is beneath +
		// top.
		str2 = popStr();
		str1 = popStr();
		pushStr(str1 + str2);
		break;		
	case 151:
		pushInt(popStr().length());
		break;
	
	case 153:
		execMidStr();
	    break;			
	case 155:
		execFindStr();
	    break;			
	case 156:
		pushStr(""+popBool());
	    break;			
	case 157:
		pushStr(""+popInt());
	    break;			
	case 158:
		pushStr(""+popFloat());
	    break;					
	case 159:	
		// The digit count sits above the value. With the "0" pattern, 3.14159 and 2 digits give
		// "3.14". The formatter is shared, so each use must set the digit count before formatting.
		DecFormat.setMaximumFractionDigits(popInt());
		pushStr(DecFormat.format(popFloat()));
	    break;		

//*****	Program control
	case 177:
		execSubroutine();
		break;
	case 178:
		execReturn();
		break;
	case 166:
		execFor(false, false);						// Test beginning of a FOR loop
		break;
	case 174:
		execFor(false, true);						// Test beginning of a FOR loop
		break;
	case 170:
		execFor(true, false);						// Test beginning of a FOR loop
		break;
	case 175:
		execFor(true, true);						// Test beginning of a FOR loop
		break;
	case 167:
		execEndFor(false);							// Increment FOR loop and branch to next iteration
		break;
	case 171:
		execEndFor(true);							// Increment FOR loop and branch to next iteration
		break;
		
	case 168:
		execFloatFor(false);						// Set up and test float FOR loop
		break;
	case 172:
		execFloatFor(true);							// Set up and test float FOR loop
		break;
	case 169:										// Increment FOR loop and branch to next iteration
		execFloatEndFor(false);
		break;
	case 173:										// Increment FOR loop and branch to next iteration
		execFloatEndFor(true);
		break;
		
	case 176:
		// The address operand is the loop exit; the nesting level drops by one before jumping.
		if (forLev<0) 	return error("'break' without a 'for' loop");
		--forLev;
		epos = getAddr();
		break;
	case 161:										// Skip over THEN block if condition is false
	{								
		int addr = getAddr();
		if (!popBool()) epos = addr;				// Pops the bool result on the stack
		break;										
	}

	case 162:
		execSwitch();
		break;
	case 164:
		execSwitchStr();
		break;
	case 165:
		error("Unexpected 'default' instruction");
		break;
	case 180:										// Stop, leaving epos on this instruction
		// Stepping back keeps the stop instruction current, so a later call executes it again.
		--epos;
		return false;
	case 181:
	{
		if (subrLev<1) return error("EXEC_ONCE when not in a procedure or function");
		// Only valid inside a procedure. The instruction rewrites itself in the code buffer into a
		// jump, since 160 stored as a signed byte is 160 - 256 = -96. Later passes therefore skip
		// the block, and this pass runs it once.
		ebuf[epos-1] = -96;							// Turn this instruction into a jump (160) past the block,
		getAddr();									//   and skip over the address this time
		break;
	}
	case 179:										// Exit code interpreter
		return endInterrupt();
		
//*****	Mouse and touchscreen functions		
	case 182:
		pushInt(touchAction);
	    break;			
	case 183:
		// Negative coordinates pass through unscaled. Otherwise, touchX 540 with RelativeSize 1000
		// and ScreenMin 1080 gives 500.
		pushInt( (RelativeSize<100 || touchX<0) ? touchX : touchX * RelativeSize /ScreenMin);
	    break;			
	case 184:
		pushInt( (RelativeSize<100 || touchY<0) ? touchY : touchY * RelativeSize /ScreenMin);
	    break;			
	case 185:
		pushInt( (RelativeSize<100 || touchX2<0) ? touchX2 : touchX2 * RelativeSize /ScreenMin);
	    break;			
	case 186:
		pushInt( (RelativeSize<100 || touchY2<0) ? touchY2 : touchY2 * RelativeSize /ScreenMin);
	    break;			
	case 187:
		pushInt( (RelativeSize<100) ? touchSpacing : touchSpacing * RelativeSize /ScreenMin);
	    break;			
	case 188:
		// The millisecond count is truncated to int.
		pushInt((int) touchMsecs);
	    break;	
	
	case 189:										// Skip the address if true, otherwise jump to it
	{
		// The address operand is consumed on both paths, so the true path continues right after
		// it.
		if (popBool())
			getAddr();
		else epos = getAddr();
		break;
	}
	
//*****	Window and screen drawing	
	case 220:
		// When sizes are relative, the shorter side reports RelativeSize and the longer side
		// scales to match. A 1920x1080 screen with RelativeSize 1000 reports width 1920*1000/1080
		// = 1777.
		pushInt( (RelativeSize<100) ? ScreenW : ((ScreenW > ScreenH) ? ScreenW * RelativeSize / ScreenH : RelativeSize) );
	    break;			
	case 221:
		pushInt( (RelativeSize<100) ? ScreenH : ((ScreenW > ScreenH) ? RelativeSize : ScreenH * RelativeSize / ScreenW) );
	    break;			
	case 197:
		pushWindow(MainWin);
	    break;			
	case 222:
		pushWindow(CurrWin);
	    break;			
		
	case 196:
		ExctrWin win = popWindow();
		if (win==null || win.getParent()==null) strictError("SELECT failed: no window");
		else CurrWin = win;
		break;
	case 198:
		// The operand is popped even without a window so the stack stays balanced; the same rule
		// applies to FILLMODE, MOVETO and writeBitmap.
		if (CurrWin==null) { popInt(); if (Strict) error("CLEAR failed: no window"); }
		else { CurrWin.mCanvas.drawColor(popInt(), PorterDuff.Mode.SRC); CurrWin.invalidate(); }
		break;
	case 199:
		win = popWindow();
	    pushBool (win!=null && win.getParent()!=null);	
		break;
	case 200:
		execRotate();
		break;
	case 201:
		if (CurrWin==null) { popBool(); log("FILLMODE failed: no window"); }
		else CurrWin.paint.setStyle(popBool() ? Paint.Style.FILL : Paint.Style.STROKE);
		break;
	case 202:
		execLinewidth();
		break;
	case 203:
		execColour();
		break;
	case 204:
		execRGB();
		break;
	case 205:
		execFont();
		break;
	case 206:
		execFontsize();
		break;
	case 207:
		execTextheight();
		break;
	case 208:
		execTextwidth();
		break;
	case 209:
		if (CurrWin==null) { pushInt(0); log("FONTH failed: no window"); }
		else pushInt( (int) (Math.abs(CurrWin.paint.ascent())+0.5) );
		break;
	case 210:
		execShow();
		break;
	case 223:
		execShowAngle();
		break;
	case 211:
		if (CurrWin==null) { popInt(); popInt(); log("MOVETO failed: no window"); }
		else {CurrWin.lineY = popRelInt(); CurrWin.lineX = popRelInt();}
		break;
	case 212:
		execLineTo();
		break;

	case 213:
		execLine();
		break;
	case 214:
		execRectangle(false);
		break;
	case 215:
		execRectangle(true);
		break;
	case 216:
		execCircle();
		break;
	case 217:
		execArc();
		break;
	case 218:
		execPolygon();
		break;
	case 219:
		execGradient();
		break;
	
//*****	Creating and sizing windows
	case 190:
 		execWindow(false);
 		break;
 	case 191:
 		execDialog();
 		break;
 	case 192:
 		execSprite();
 		break;
	case 193:
		execDestroy();
		break;
	case 194:
		execMove();
		break;
	case 195:
		execResize();
		break;
	
//*****	Bitmaps and pixels
	case 230:
		execGetPixel();
		break;
	case 231:
		execSetPixel();
		break;
	case 232:
 		execGetBitmap();
 		break;
 	case 233:
 		execSetBitmap();
 		break;
	case 234:
 		execCreateBitmap();
 		break;
	case 235:
		execShowBitmap();
		break;
	case 236:
	{
		Bitmap bmp = popBitmap();
	    pushInt( (bmp==null) ? 0 : ( (RelativeSize<100) ? bmp.getWidth() : bmp.getWidth() * RelativeSize / ScreenMin) );
		break;
	}
	case 237:
	{
		Bitmap bmp = popBitmap();
	    pushInt( (bmp==null) ? 0 : ( (RelativeSize<100) ? bmp.getHeight() : bmp.getHeight() * RelativeSize / ScreenMin) );
		break;
	}
	case 238:
		// Compares bitmap references, not pixel contents.
		pushBool((popBitmap()==popBitmap()));
		break;
	case 239:
		pushBool((popBitmap()!=popBitmap()));
		break;	
	
//*****	Time, date, and random numbers		
	case 224:
		// Truncating to int makes the value wrap after 2^31 ms, about 24.8 days of uptime.
		pushInt((int) SystemClock.uptimeMillis());
	    break;			
	case 225:
		int1 = popInt();
		// nextInt(n) returns 0..n-1. A count of zero or less returns any int, negatives included.
		pushInt( (int1<=0) ? RandNum.nextInt() : RandNum.nextInt(int1) );
		break;
		
	case 226:
	{ 
		// The top value is queued first, then the one beneath.
		soundThread.queue.add(popInt());
		soundThread.queue.add(popInt());						  
		break; 
	}

//*****	Phone sensors
	case 227:
		pushFloat(Activity.Azimuth);
	    break;			
	case 228:
		pushFloat(Activity.Pitch);
	    break;			
	case 229:
		pushFloat(Activity.Roll);
	    break;			
	
//*****	Input-output
	case 240:
		execOpen();
		break;
	case 241:
		execClose();
		break;

 	case 242:						
		writeBool();
		break;
 	case 243:						
		writeChar();
		break;
 	case 244:						
		writeInt();
		break;
 	case 245:						
		writeFloat();
		break;
	case 246:						
		writeStr();
		break;
	case 249:						
		execWriteArray();
		break;
	case 247:						
	{								
		if (SaveOutput==null) { strictError("writeBitmap: output not opened"); popBitmap(); break; }
		writeBitmap(popBitmap());
		break;
	}
		
	case 250:					
		execRead();
		break;
	case 251:
		execReadArrayElement();
		break;
	case 252:
		execReadArray();
		break;
		
	case 253:
		pushBool(!ReadFail);	
		break;
	case 254:
		try		{ pushBool((SaveInput.available()<=0)); }
		catch (Throwable e)	{ error("eof: "+e.toString()); }
		break;
				
	case 255:
		return extendedCode();
		
	default:
		return error("Unknown instruction "+(ebuf[epos-1]&0xFF)+" at address "+(epos-1));
	}
	
	// An instruction may set Abort, so the result reflects it after the switch.
	return !Abort;
}
}
