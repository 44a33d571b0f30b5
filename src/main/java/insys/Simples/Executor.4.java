package insys.Simples;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Executor extends ExecutorBase implements ExecCodes {
    boolean WriteFail, ReadFail;
    Object[][] subrVar = new Object[127][64];
    int subrLev;

    /**
     * Arguments come off the stack last-first, so thickness is popped before the end point. The
     * line starts at the window's current pen position (lineX, lineY).
     */
    void execLineTo() { // LINE_TO to_x to_y color thickness
        int thickness=popRelInt();
        int color=popInt();
        int y2=popRelInt();
        int x2=popRelInt();
        if (CurrWin==null) { strictError("'lineto': no window"); return; }
        // The paint colour and stroke width are saved here and restored after drawing, so a
        // one-off colour or thickness never carries over to later drawing commands. A colour of 0
        // or a thickness of 0 or less keeps the current paint setting.
        int oldc=CurrWin.paint.getColor(), oldt=(int)CurrWin.paint.getStrokeWidth();
        if (color!=0) CurrWin.paint.setColor(color);
        if (thickness>0) CurrWin.paint.setStrokeWidth(thickness);
        CurrWin.mCanvas.drawLine(CurrWin.lineX, CurrWin.lineY, x2, y2, CurrWin.paint);
        // Moving the pen to the end point lets the next LINE_TO continue from where this one
        // stopped.
        CurrWin.invalidate(); CurrWin.lineX=x2; CurrWin.lineY=y2; CurrWin.paint.setColor(oldc); CurrWin.paint.setStrokeWidth(oldt);
    }

    void execLine() { // LINE x1 y1 x2 y2 color thickness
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

    /**
     * The corner radius is popped only for the rounded form, because the plain rectangle has no
     * corner argument on the stack.
     */
    void execRectangle(boolean round) {
        int thickness=popRelInt();
        int color=popInt();
        int corner=(round)?popRelInt():0;
        int height=popRelInt();
        int width=popRelInt();
        int y=popRelInt();
        int x=popRelInt();
        if (CurrWin==null) { log("RECTANGLE failed: no window"); return; }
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
        // A height of 0 means a circle whose diameter is the width.
        if (height==0) height=width;
        if (CurrWin==null) { if (Strict) error("CIRCLE failed: no window"); return; }
        RectF oval = new RectF(x, y, x + width, y + height);
        int oldc=CurrWin.paint.getColor(), oldt=(int)CurrWin.paint.getStrokeWidth();
        if (color!=0) CurrWin.paint.setColor(color);
        if (thickness>0) CurrWin.paint.setStrokeWidth(thickness);
        CurrWin.mCanvas.drawOval(oval, CurrWin.paint);
        CurrWin.invalidate(); CurrWin.paint.setColor(oldc); CurrWin.paint.setStrokeWidth(oldt);
    }

    void execArc() {
        boolean line=popBool();
        int angle=popInt();
        int start=popInt();
        int height=popRelInt();
        int width=popRelInt();
        int y=popRelInt();
        int x=popRelInt();
        // A height of 0 falls back to the width before the range checks, so only an explicit
        // negative height, or a width of 0 or less, is rejected.
        if (height==0) height=width;
        if (width<=0) { log("Width of arc must be larger than 0"); return; }
        if (height<=0) { log("Height of arc must be larger than 0"); return; }
        if (CurrWin==null) { log("ARC failed: no window"); return; }
        RectF oval = new RectF(x, y, x + width, y + height);
        CurrWin.mCanvas.drawArc(oval, start, angle, line, CurrWin.paint);
        CurrWin.invalidate();
    }

    /**
     * The point count comes from the code stream, not the stack.
     */
    void execPolygon() {
        int nc=getByte();
        int x[]=new int[nc], y[]=new int[nc];
        Path path=new Path();
        // Pairs are popped in reverse, y before x, and this runs before the count check so the
        // stack is emptied even when the polygon is rejected.
        for (int i=nc-1; i>=0; --i) { y[i]=popRelInt(); x[i]=popRelInt(); }
        if (nc<2) { log("POLYGON failed, invalid no. of points: "+nc); return; }
        if (CurrWin==null) { log("POLYGON failed: no window"); return; }
        path.moveTo(x[0], y[0]);
        for (int i=1; i<nc; ++i) path.lineTo(x[i], y[i]);
        path.close();
        CurrWin.mCanvas.drawPath(path, CurrWin.paint);
        CurrWin.invalidate();
    }

    /**
     * The colour count comes from the code stream. The colours are popped before the type, so on
     * the stack the type sits below the colours.
     */
    void execGradient() {
        int type, count=getByte();
        GradientDrawable.Orientation orientation;

        if (count<2 || count>8) { error("GRADIENT failed, invalid no. of colours: " + count); return; }
        int[] colours = new int[count];
        while (--count >= 0) colours[count] = popInt();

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
        CurrWin.setBackgroundDrawable(grad);
    }

    /**
     * MID takes a 1-based start. For example, mid("hello", 2, 3) gives pos=1 and end=4, which
     * yields "ell".
     */
    void execMidStr() {
        int count=popInt();
        int pos=popInt()-1, end=pos+count;
        String s=popStr();
        if (pos<0 || count<0) {
            strictError("Invalid arguments to 'mid'': start="+pos+", length="+count);
            pushStr(""); return;
        }
        // An end past the string is cut to its length, and a start past the end yields an empty
        // string rather than an exception.
        if (end>s.length()) end=s.length();
        if (pos>end) pos=end;
        pushStr(s.substring(pos, end));
    }

    /**
     * Positions are 1-based, and a start of 0 or 1 both search from the beginning. A miss returns
     * length+1, not 0. For example, find("abcabc", "c", 4) searches from index 3, finds index 5,
     * and returns 6.
     */
    void execFindStr() {
        int pos=popInt();
        String s2=popStr(), s1=popStr();
        int found=s1.indexOf(s2, (pos>0)?pos-1:pos)+1;
        pushInt((found==0)?s1.length()+1:found);
    }

    DataOutputStream SaveOutput=null;
    DataInputStream SaveInput=null;

    void execOpen() {
        int mod=popInt();
        if (mod==1) { // OUTPUT
            try {
                // There is one save file per script, named after it with ".save" appended. Mode 0
                // is Context.MODE_PRIVATE, which replaces any earlier contents.
                SaveOutput=new DataOutputStream(new BufferedOutputStream(Activity.openFileOutput(Activity.CurrScript+".save", 0)));
            }
            catch(Throwable e) { log("openOut: "+e.toString()); pushBool(false); return; }
            // Clearing the flag lets the first write error of this new session be reported again.
            WriteFail=false;
        }
        else if (mod==0) { // INPUT
            try {
                SaveInput=new DataInputStream(new BufferedInputStream(Activity.openFileInput(Activity.CurrScript+".save")));
            }
            catch(Throwable e) { log("openIn: "+e.toString()); pushBool(false); return; }
            ReadFail=false;
        }
        else error("Unknown open type: "+mod);
        // True is pushed on every path that does not return early from a failed open.
        pushBool(true);
    }

    void execClose() {
        int mod=popInt();
        if (mod==1) {
            try { if (SaveOutput!=null) SaveOutput.close(); } catch (Throwable e) { strictError("closeOutput: " + e.toString()); }
        }
        else if (mod==0) {
            try { if (SaveInput!=null) SaveInput.close(); } catch (Throwable e) { strictError("closeInput: " + e.toString()); }
        }
        else error("Unknown close type: "+mod);
    }

    /**
     * Each write pops its value even when no output is open, so the stack stays balanced.
     */
    void writeBool() {
        if (SaveOutput==null) { strictError("writeBool: output not opened"); popBool(); return; }
        // Only the first write failure after an open is reported, and later ones are silent.
        try { SaveOutput.writeBoolean(popBool()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeBool: " + e.toString()); } }
    }

    void writeChar() {
        if (SaveOutput==null) { strictError("writeChar: output not opened"); popInt(); return; }
        try { SaveOutput.writeChar(popInt()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeChar: " + e.toString()); } }
    }

    void writeInt() {
        if (SaveOutput==null) { strictError("writeInt: output not opened"); popInt(); return; }
        try { SaveOutput.writeInt(popInt()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeInt: " + e.toString()); } }
    }

    void writeFloat() {
        if (SaveOutput==null) { strictError("writeFloat: output not opened"); popFloat(); return; }
        // Floats are stored as 8-byte doubles.
        try { SaveOutput.writeDouble(popFloat()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeFloat: " + e.toString()); } }
    }

    void writeStr() {
        if (SaveOutput==null) { strictError("writeStr: output not opened"); popStr(); return; }
        try { SaveOutput.writeUTF(popValidStr()); } catch (Throwable e) { if (!WriteFail) { WriteFail=true; strictError("writeStr: " + e.toString()); } }
    }

    void execWriteArray() {
        // For example, num=0xA3 means a subroutine-local array with 2 dimensions and element type
        // 3 (int).
        int num=getByte();
        // bit 7: subroutine-local array, bits 5-6: dimensions-1, bits 0-4: element type
        Object p = ((num & 0x80)>0)?subrVar[subrLev][getByte()]:ArrayVar[getByte()];
        writeArray(p, num&0x1F, ((num & 0x60)>>5)+1);
    }

    void execWriteArraySlice() {
        // Type and dimensions are peeked before popArray so they describe the slice about to be
        // popped.
        byte type=peekArrayType(), dims=peekArrayDims();
        if (dims<=2) writeArray(popArray(), type, dims);
        else error("Write array slice: Too many dimensions for array ("+dims+")");
    }

    /**
     * Format: each dimension size is written as a 16-bit char, outermost first, followed by the
     * elements in row order. Type codes are 1 boolean, 2 char, 3 int, 4 double, 5 string, 6
     * bitmap. Inner sizes are taken from the first row, so every row is assumed to have that
     * length.
     */
    void writeArray(Object p, int type, int dims) {
        int i;
        if (SaveOutput == null) { strictError("writeArray: output not opened"); return; }
        // A null array writes nothing, not even sizes, and reports only in strict mode.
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
                        // getStrObj is applied to each element before it is written.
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
                        // The inner size is written once, from row 0, and every row is written
                        // with that many elements.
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
                            for (i=0; i<pp[0].length; ++i) SaveOutput.writeUTF(pp[j][i]);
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
                                for (i=0; i<pp[0].length; ++i) SaveOutput.writeChar(pp[k][j][i]);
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
                                for (i=0; i<pp[0].length; ++i) SaveOutput.writeInt(pp[k][j][i]);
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
                                for (i=0; i<pp[0].length; ++i) SaveOutput.writeDouble(pp[k][j][i]);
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
                                for (i=0; i<pp[0].length; ++i) SaveOutput.writeUTF(pp[k][j][i]);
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
                                for (i=0; i<pp[0].length; ++i) writeBitmap(pp[k][j][i]);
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
            if (!WriteFail) {
                WriteFail = true;
                strictError("Write array: " + typeName(type) + ": " + e.toString());
            }
        }
    }
}
