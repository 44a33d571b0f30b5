package insys.Simples;
import android.graphics.Bitmap;
import java.io.DataInputStream;
import java.lang.reflect.Array;

/**
 * Executes the READ opcodes: each takes values from SaveInput and stores them in global variables,
 * global arrays or the current subroutine's local slots.
 */
public class Executor extends ExecutorBase implements ExecCodes
{
	// Current input stream
	DataInputStream SaveInput = null;

boolean ReadFail;
int subrLev;
/**
 * One row of 64 local slots per subroutine level, so subrLev must stay in 0..126 and local slot
 * bytes below 64.
 */
Object[][] subrVar = (Object[][]) Array.newInstance(Object.class, 127, 64);

void execRead()
{
	// Opcode byte layout: the low 5 bits give the type (1 boolean, 2 char, 3 int, 4 double, 5
	// string, 6 bitmap) and bit 7 selects subroutine locals.
	int cm = getByte();
	int tp = cm & 0x1f;
	boolean local = (cm & 0x80) == 0x80;

	try {
		if (local) {
			switch (tp) {
			// A char is widened to int (0..65535) because there is no separate char variable
			// store.
			case 2: subrVar[subrLev][getByte()] = (int)(SaveInput.readChar()); break;
			case 1: subrVar[subrLev][getByte()] = SaveInput.readBoolean(); break;
			case 3: subrVar[subrLev][getByte()] = SaveInput.readInt(); break;
			case 4: subrVar[subrLev][getByte()] = SaveInput.readDouble(); break;
			case 5: subrVar[subrLev][getByte()] = SaveInput.readUTF(); break;
			case 6: subrVar[subrLev][getByte()] = readBitmap(); break;
			default: error("READ local: Invalid type " + tp); return; 
			}
		} else {
			switch (tp) {
			// Type 2 shares intVar with type 3; only the number of bytes read from the stream
			// differs.
			case 2: intVar[getByte()] = (int)(SaveInput.readChar()); break;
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
		// After the first failure ReadFail stays set, and later failing reads return silently;
		// nothing in this class clears it.
		ReadFail = true;
		strictError("READ " + (local?"local ":"") + typeName(tp) + ": " + ex.toString());
	}	
}

void execReadArrayElement()
{
	int cm = getByte();
	int tp = cm & 0x1f;
	// Bits 5-6 hold dimensions minus one. For example, 0xA3 gives a local 2D int array, so the
	// value 4 can only reach the error branch.
	int dims = ((cm & 0x60)>>5)+1;
	boolean local = (cm & 0x80) > 0;
	Object[] arr = local ? subrVar[subrLev] : ArrayVar;
	try {
		if (dims==1) {
			int idx = popInt();
			switch (tp) {
			// The value is read only when the index check passes, so a rejected index leaves its
			// value in the stream.
			case 2: { char[] arr2 = (char[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readChar(); break; }
			case 1: { boolean[] arr2 = (boolean[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readBoolean(); break; }
			case 3: { int[] arr2 = (int[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readInt(); break; }
			case 4: { double[] arr2 = (double[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readDouble(); break; }
			case 5: { String[] arr2 = (String[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = SaveInput.readUTF(); break; }
			case 6: { Bitmap[] arr2 = (Bitmap[])arr[getByte()]; if (chkIndex1(idx, arr2.length)) arr2[idx] = readBitmap(); break; }
			default: error("READ1: Invalid type " + tp); return; 
			}
		} else if (dims==2) {
			// The last index is on top of the stack, so indices are popped in reverse order.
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
			int idx3=popInt(), idx2=popInt(), idx1=popInt();
			switch (tp) {
			// The bounds for the second and third index come from element [0], which holds only if
			// every row has the same lengths.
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
	Object obj = arr[getByte()];
	// When the array slot is empty, nothing is consumed from the stream.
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
			// The stream carries its own extents as unsigned 16-bit values. Every value is read so
			// the stream stays aligned, and values outside the target array are dropped. For
			// example, stream extents 3x2x2 into a 2x2x2 array read 12 values and store 8.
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
		// Unlike execRead, this failure is reported only in Strict mode.
		if (Strict) error("Read array: " + typeName(tp) + ": " + ex.toString());
	}
}

void execReadArraySlice()
{
	int cm = getByte();
	int tp = cm & 0x1f;
	int dims = ((cm & 0x60)>>5)+1;
	Object[] arr = (cm & 0x80) > 0 ? subrVar[subrLev] : ArrayVar;
	Object obj = arr[getByte()];
	if (obj == null) {
		if (Strict) error("Read: array is not defined"); 
		return;
	}
	// Here dims is the rank of the slice: 1 reads one row of a 2D array (row index popped from the
	// stack).
	if (dims==1) {
		read1dArray(obj, tp, 1);
	} else if (dims==2) {
		read2dArray(obj, tp, true);		
	} else error("Read array slice: Too many dimensions for array (" + dims + ")");
}

void execReadArraySlice2()
{
	int cm = getByte();
	int tp = cm & 0x1f;
	int dims = ((cm & 0x60)>>5)+1;
	Object[] arr = (cm & 0x80) > 0 ? subrVar[subrLev] : ArrayVar;
	Object obj = arr[getByte()];
	if (obj == null) {
		if (Strict) error("Read: array is not defined"); 
		return;
	}
	// A 1D slice here is one row of a 3D array, addressed by two popped indices.
	if (dims==1) {
		read1dArray(obj, tp, 2);
	} else error("Read array slice2: Too many dimensions for array (" + dims + ")");
}

// Read a one dimensional array
// depth: 0 - 1D array, 1 - slice of 2D array, 2 - slice of 3D array
void read1dArray(Object obj, int tp, int depth)
{
	int idx1 = 0, idx2 = 0;
	try {
		// The second index is popped first because it was pushed last.
		if (depth>=2) idx2=popInt();
		if (depth>=1) idx1=popInt();
		// A length prefix is read first. If it is longer than the array, the extra values are
		// consumed and dropped; if it is shorter, the trailing elements keep their old values. For
		// example, max 5 into length 3 reads 5 values and stores 3.
		int max= SaveInput.readChar();
		switch (tp) {
			// The row is resolved after the length is read, so a bad row index throws into the
			// catch with only the prefix consumed.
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

}
