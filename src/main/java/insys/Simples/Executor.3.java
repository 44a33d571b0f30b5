package insys.Simples;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/**
 * Runs the interpreter's loop, CASE, call and window/drawing opcodes. The per-level arrays below
 * are indexed by forLev (FOR levels) or subrLev (call levels), so both must stay in 0..126.
 */
public class Executor extends ExecutorBase implements ExecCodes
{
    /**
     * Local variables of each call level, 64 slots per level, held as boxed objects so one slot
     * can hold an int, a double or a reference.
     */
    Object[][] subrVar = new Object[127][64];
    byte forLev;
    int subrLev;
    double[] floatStep = new double[127];    // Keep start,stop and step values
    double[] floatTo = new double[127];      // for nested FOR loops
    int[] step = new int[127];        // so they don't have to be recalculated
    int[] to = new int[127];              // on each iteration
    int[] retAddr = new int[127];        // and for the GOSUBs as well

    byte[] subrForLev = new byte[127];           // Save forLev when doing GOSUB
    byte[] forVarNo = new byte[127];            // To know which var is the FOR index
    boolean HollowText;
    String FontFamily = "Arial";
    int Bold;
    int Italic;
    boolean touchAway;
    Rect textBounds = new Rect();

    void execFor(boolean isSubrVar, boolean isChar)
    {                                       // ----------- FOR var, expr TO expr [STEP expr]
        forLev++;                                   // Insert new level in stack
        // forLev is a byte, so the mask turns a wrapped negative value into 128 and still trips
        // the limit; the deepest usable level is 126.
        if((forLev&0x00FF)>=127)
        {
            error("Too many nested FOR loops");
            return;
        }
        int var = (forVarNo[forLev] = (byte)getByte()) & 0xFF;   // Get the index var no.
        int addr = getAddr();                       // Save the jump addr for Next
        // Operands come off the stack in reverse: STEP first, then TO, then the start value, so
        // they must be pushed as start, TO, STEP.
        step[forLev] = isChar? getCharVal(popInt()) : popInt();
        to[forLev] = isChar? getCharVal(popInt()) : popInt();
        int value = isChar? getCharVal(popInt()) : popInt();
        if (isSubrVar)
            subrVar[subrLev][var] = value;
        else
            intVar[var] = value;
        // Only a warning: with a step of 0 neither exit test below can be true, so the loop never
        // ends by itself.
        if(step[forLev]==0.0)
            strictError("FOR loop has step of 0, will execute forever");
        // The loop is skipped when the start is already past the limit, e.g. FOR i=5 TO 1 with
        // STEP 1; addr here is the code after the loop.
        if((step[forLev]>0 && value>to[forLev])
        || (step[forLev]<0 && value<to[forLev]))
        {   // Never do loop, avoid verifying or executing the FOR body
            forLev--;
            epos = addr;
        }
    } // end execFor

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
        val += step[forLev];              // Incr loop control var by step val
        // The variable is written back only when the loop continues, so after FOR i=1 TO 3 it is
        // left at 3, not 4.
        if((step[forLev]>0 && val>to[forLev])
        || (step[forLev]<0 && val<to[forLev]))  // Done ?
        {
            forLev--;    // FOR is done, remove level from stack
        }
        else
        {   // Continue by jumping to the first statement in the FOR body
            // Here addr is the first statement of the loop body.
            epos = addr;
            if (isSubrVar)
                 subrVar[subrLev][var] = val;
            else
                 intVar[var] = val;    // Update loop control var
        }
    }   // end execEndFor

    void execFloatFor(boolean isSubrVar)
    {                                       // ----------- FOR real_var, expr TO expr [STEP expr]
        forLev++;                                   // Insert new level in stack
        if((forLev&0x00FF)>=127)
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
        // Real loops compare exactly, so accumulated rounding can add or drop the final pass, e.g.
        // stepping 0.1 towards 1.0.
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
     * Each CASE entry is a tag byte (2, 3 or 4 for a byte, short or int value), the value, then a
     * 2-byte address of the next entry. Tag 165 ends the list with no match, leaving epos just
     * past it.
     */
    void execSwitch()
    {   // CASE <expr>: . . . ENDCASE
        int i = popInt();
        int val;
        while(true)
        {
            switch( ebuf[epos++]&0xFF )
            {
            case 2:
                val = getByte();    // Byte CASE value
                break;
            case 3:
                val = getShort();    // Short CASE value
                break;
            case 4:
                val = getIntVal();    // Int CASE value
                break;
            case 165:    // End of the CASE list
                return;
            default:
                error("An integer CASE value was expected for SWITCH, not code" + (ebuf[epos-1]&0xFF));
                return;
            }
            if( val == i )
            {
                // On a match, epos lands on the start of this CASE's body.
                epos += 2;    // Skip over the jump address
                return;
            }
            // On no match, follow the link to the next CASE entry.
            epos = getAddr();
        }
    } // end execSwitch

    void execSwitchStr()
    {   // CASE <expr$>: . . . ENDCASE
        String s1 = popStr();
        String s2;
        while(true)
        {
            switch( ebuf[epos++]&0xFF )
            {
            case 7:
                s2 = getStr();    // String CASE value
                // String CASE values match only by exact, case-sensitive equality.
                if( s2.equals(s1) )
                {
                    epos += 2;    // Skip over the jump address
                    return;
                }
                epos = getAddr();
                break;
            case 165:    // End of the CASE list
                return;
            default:
                error("A string CASE value was expected for SWITCH, not code " + (ebuf[epos-1]&0xFF));
                return;
            }
        }
    } // end execSwitchStr

    void execSubroutine()
    {    // --------------- GOSUB or call to PROC or FUNC
        // ++subrLev below must not exceed 126, the last index of the per-level arrays; level 0 is
        // the main program.
        if(subrLev>=126)
        {
            error("Too many nested calls to procs/funcs");
            return;
        }
        // The return point is past the 2-byte call target that getAddr reads next.
        retAddr[++subrLev] = epos+2;    // Save return address for subr
        epos = getAddr();
        // Targets below 16 or at or past the end of the code are refused.
        if(epos<16 || epos>=ebytes)
        {
            error("Invalid proc/func address "+epos);
            return;
        }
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
                error("Invalid argument type: "+(int)stack[stkLev].type);
        }
        // Saved so RETURN discards any FOR levels opened inside this call, including unfinished
        // ones.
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
        epos = retAddr[subrLev--];        // Get return address and decr level
    } // end execReturn

    void execDialog()
    {
        // Only the first dialog saves the screen size, so a second dialog cannot overwrite the
        // size to restore with 480.
        if(Dialogs==0)
            HoldRelativeSize=RelativeSize;    // Save prev. screen size
        // Dialog coordinates are scaled against a fixed size of 480 rather than the current one.
        RelativeSize = 480;
        touchAway = popBool();
        execWindow(true);
        // The skip address is big-endian; 0 means there is no handler code to jump over.
        int addr = (getByte() << 8) | getByte();
        if(addr != 0)
        {
            if(addr<16 || addr>ebytes)
            {
                error("Invalid dialog skip address " + addr); // Error, invalid address
                return;
            }
            // execWindow has already counted this dialog, so 1 here means the first dialog. The
            // handler code starts right after the skip address.
            if(Dialogs==1) OnDlgAddr = epos;      // Save code addr of handler
            else OnDlgAddr2 = epos;
            epos = addr;
        }
    } // end execDialog

    void execWindow(boolean isDialog)
    {                            // ------------- WINDOW x, y, w, h, color
        // Operands pop in reverse: colour, h, w, y, x.
        final int bg = popInt();
        final int h = popRelInt();
        final int w = popRelInt();
        int y = popRelInt();
        int x = popRelInt();
        ExctrWin win = null;
        try
        {
            // A zero or negative size gives a null window on the stack with no error.
            if (w<=0 || h<=0)
            {
                pushWindow(null);
                return;
            }
            if(isDialog)
            {
                if(++Dialogs>2)
                {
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
                // Dialogs get a one-pixel border drawn in the current paint colour; the style is
                // put back to FILL afterwards.
                win.paint.setStyle(Paint.Style.STROKE);
                win.mCanvas.drawRect(new Rect(0, 0, w - 1, h - 1), win.paint);
                win.paint.setStyle(Paint.Style.FILL);
                win.popup = new PopupWindow(win, w, h, true);
                win.popup.setTouchable(true);
                win.popup.setOutsideTouchable(false);
                win.popup.setTouchInterceptor(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Touches always go to the topmost dialog, which is the second one when
                        // two are open.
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
                        // Destroying is set while destroy() dismisses the popup itself; without
                        // this check that dismiss would destroy the window a second time.
                        if(!Destroying) // if the dismiss is NOT because of  popup.dismiss() in destroy()
                        {
                            ExctrWin win = Popup2==null? Popup1 : Popup2;
                            destroy(win);
                        }
                    }
                });
                win.popup.showAtLocation(MainWin, Gravity.NO_GRAVITY, x, y);
                win.popup.showAsDropDown(MainWin);
                if(Popup1==null) Popup1 = win;
                else Popup2 = win;
                if(SubProg) Run.dialogs++;
            }
            win.isDialog = isDialog;
            win.touchAway = isDialog?touchAway:false;
            // A dialog floats in its own popup and is not added to the current window; it only
            // records which window to go back to.
            if(isDialog)
                win.prevWin=CurrWin;
            else
                CurrWin.addView(win);
            pushWindow(win);
            if(w>0 && h>0)
                CurrWin = win;        // Select this window
        }
        catch(Throwable ex)
        {
            // The popup is dismissed so a half-built dialog does not stay on screen, and null is
            // still pushed so the caller finds a value on the stack.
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
            // A non-positive width or height takes the bitmap's own size; otherwise the bitmap is
            // scaled to fit w by h.
            if(w<=0 && bmp!=null) w=bmp.getWidth();    // set w to bmp width
            if(h<=0 && bmp!=null) h=bmp.getHeight();	// set h to bmp height
            Rect rect = new Rect(0, 0, w, h);
            ExctrWin win = new ExctrWin(Activity, x, y, w, h);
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
        // The main window, a null window and one already removed from its parent cannot be
        // destroyed.
        if (win==MainWin || win==null || win.getParent()==null)
        {
            strictError("Invalid window to 'destroy': "+win);
            return;
        }
        destroy(win);
    } // end execDestroy

    void execDlgWait()
    {
        // With 0 or 1 dialogs open the first wait slot is used; with 2, the second.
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
        // The first call wraps the window in a ScrollView at the window's old position; later
        // calls only change the height.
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
            // A view can have only one parent, so the window must leave its old parent before
            // going into the ScrollView.
            vg.removeView(win);
            ((ScrollView)win.scrollFrame).addView(win);
            vg.addView(win.scrollFrame);
            // The background moves to the frame and the window becomes transparent so the frame's
            // colour shows behind it.
            win.scrollFrame.setBackgroundColor(win.bg);
            win.setBackgroundColor(Color.TRANSPARENT);
        }
        // h is the window's full height inside the frame; content beyond the frame's visible
        // height scrolls.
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
        // Dialog popups are not moved. A scrolled window is moved through its frame, since the
        // window itself sits at 0,0 inside it.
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
        // A non-positive width or height keeps the current value.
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
        // The angle is in degrees about the view's pivot, which defaults to its centre.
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
            // Out-of-range coordinates make getPixel throw; 0 is pushed instead.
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
        // Components pop in reverse, so they are pushed as red, green, blue, alpha. E.g.
        // 255,0,0,255 gives 0xFFFF0000, a negative int as Android colour ints are. A component
        // above 255 spills into its neighbour.
        int alpha = popInt();
        int blue = popInt();
        int green = popInt();
        int red = popInt();
        pushInt((alpha*0x1000000) + (red*0x10000) + (green*0x100) + blue);    // RGB -> Int
    } // end execRGB

    void execFont()
    {        // ---------------- FONT name$, italic, bold, size
        // Pop order is italic, bold, size, name. The style fields change even when there is no
        // window, so later BOLD or ITALIC calls build on them.
        Italic = popBool() ? Typeface.ITALIC : Typeface.NORMAL; // bool
        Bold = popBool() ? Typeface.BOLD : Typeface.NORMAL; // bool
        int fontsize = popRelInt(); // size
        FontFamily = popStr(); // name$
        if(CurrWin==null)
        {
            log("FONT failed: no window");
            return;
        }
        // Bold + Italic gives BOLD_ITALIC when both are set.
        Typeface tf = Typeface.create(FontFamily, Bold + Italic);
        // A size of 0 keeps the current text size.
        CurrWin.paint.setTextSize(fontsize == 0 ? CurrWin.paint.getTextSize() : fontsize);
        CurrWin.fontH = Math.abs(CurrWin.paint.getFontMetricsInt().ascent);
        CurrWin.paint.setTypeface(tf);
    } // end execFont

    void execBold()
    {        // ---------------- BOLD [var] bold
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
            // The operand is still popped so the stack stays balanced.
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
        CurrWin.paint.getTextBounds(s, 0, s.length(), textBounds);  // Yields integer height, bounds (in pixels)
        // Pixel bounds are scaled back to the program's relative units, multiplying first to keep
        // integer precision. E.g. 30 px with RelativeSize 480 and ScreenMin 1440 gives 30*480/1440
        // = 10.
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
        // Widths below 1 are raised to 1.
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
        // The canvas is rotated about the text origin and rotated back so later drawing is not
        // rotated.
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
        // x is an offset from the centred position. E.g. a 100 px text in a 400 px window with x=0
        // starts at 150.
        show(x + (CurrWin.getWidth()-textBounds.width())/2, y, txtVar);    // Centre on window
    } // end execShowc

    void show(int x, int y, String label)
    {            // ----------- Display label at x and y coordinate
        // The paint style is saved and restored so HollowText affects only text, not later shapes.
        Paint.Style style = CurrWin.paint.getStyle();
        CurrWin.paint.setStyle(HollowText? Paint.Style.STROKE : Paint.Style.FILL);
        // drawText places y on the baseline; adding the ascent in fontH makes y the top of the
        // text.
        CurrWin.mCanvas.drawText(label, x, y+CurrWin.fontH, CurrWin.paint);
        CurrWin.paint.setStyle(style);
    } // end show
} // end Executor
