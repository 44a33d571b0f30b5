/*
 * Compiles source into a bytecode image in ExecBuf. Token helpers built on Parser read
 * identifiers, literals and type specifiers from Buf at Pos, and the put methods append opcodes,
 * literals and addresses at epos. Resource files are embedded as length-prefixed blobs, and
 * LinePos records the epos where each source line begins. Errors and warnings share the
 * ErrLine/ErrPos/ErrEndPos fields. Only the first error is reported: later cError calls just
 * return false, so callers can write return(cError(...)). Type codes (1 boolean to 8 window, 32-37
 * controls, negative for constants and names) are shared by the lookup, suffix and message
 * helpers.
 */
package insys.Simples;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.Random;

public class Compiler extends Parser implements SrcBuffers,Keywords {
 int compErrors,Warnings,ErrBufNo,SessNo,EventHandlerLev;
 byte TabLev;
 String WarningStr;
 SimplesActivity Activity;
 Licensor licensor = new Licensor(Activity); // licensed feature support
 /**
  * local() reads intrptVar while EventHandlerLev is above zero and localVar otherwise, so event
  * handler code has its own 64 local slots.
  */
 symbolDef[] localVar = new symbolDef[64],
             intrptVar = new symbolDef[64];
 /**
  * Every put method advances epos by exactly the number of bytes it writes.
  */
 int epos=16;          // output index in ExecBuf
 /**
  * Indexed by LineNo and filled in skipFillerAndNewlines, with one entry per line number up to
  * 2000.
  */
 short[] LinePos = new short[2001];     // Array of execBuf index per source code line
 byte[] ebuf = ExecBuf;

 symbolDef local(int i) { return(EventHandlerLev>0 ? intrptVar[i] : localVar[i]); }

 /**
  * Appends a 3-byte big-endian length and then the file bytes. Audio is copied raw, while images
  * are decoded and recompressed. Returns true on success, otherwise cError's false.
  */
 boolean insertResourceData(String fileName, int line, int pos) {
  Bitmap.CompressFormat bitmapFmt; // must be of declared type
  byte[] buf;
  int i,len;
  FileInputStream fis;

  // The format is chosen by a case-sensitive extension test, so "PIC.PNG" is reported as an
  // unknown format.
  if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")) bitmapFmt = Bitmap.CompressFormat.JPEG;
  else if (fileName.endsWith(".png")) bitmapFmt = Bitmap.CompressFormat.PNG;
  else if (fileName.endsWith(".mp3") || fileName.endsWith(".wav") || fileName.endsWith(".amr")) {
   try {
    // Audio is looked up only in SimplesDir, unlike bitmaps, which try the session folder first.
    fis = new FileInputStream(SimplesDir+fileName);
    len = fis.available();
    buf = new byte[len];
    fis.read(buf,0,len);
    fis.close();
    // The 500000 cap covers the whole image, so at epos 499000 a 2000-byte file is rejected.
    if (epos+len > 500000) return(cError("Audio '"+fileName+"' would make .run file too big",line,pos,pos,""));
    epos = setTriByte(epos,len);
    for (i=0; i<len; i++) ebuf[epos++] = buf[i];
   }
   catch (IOException e) { return(cError("Could not load audio file '"+SimplesDir+fileName+"'",line,pos,pos,"")); }
   return(true);
  }
  else
   return(cError("Unknown file format: '"+fileName+"' (see help for supported file types)",line,pos,pos,""));

  Bitmap bmp = BitmapFactory.decodeFile(SimplesDir+Sess[SessNo].name+"/"+fileName);
  if (bmp == null) bmp = BitmapFactory.decodeFile(SimplesDir+fileName);
  if (bmp == null) return(cError("Could not load bitmap '"+SimplesDir+fileName+"'",line,pos,pos,""));
  try {
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   // For PNG the quality argument is ignored, since PNG is lossless.
   bmp.compress(bitmapFmt,100,baos);
   buf = baos.toByteArray();
   if (epos+buf.length > 500000) return(cError("Bitmap '"+fileName+"' would make .run file too big",line,pos,pos,""));
   // overwrite the format signature with a marker byte and random bytes
   if (bitmapFmt == Bitmap.CompressFormat.PNG && buf[0]==(byte)0x89 && buf[1]=='P' && buf[2]=='N' && buf[3]=='G') {
    Random rand = new Random(); byte[] seq = new byte[3]; rand.nextBytes(seq); buf[0] = (byte)0;
    for (i=0; i<3; i++) buf[i+1] = seq[i];
   }
   else if (bitmapFmt == Bitmap.CompressFormat.JPEG && buf[6]=='J' && buf[7]=='F' && buf[8]=='I' && buf[9]=='F') {
    Random rand = new Random(); byte[] jfifId = new byte[4]; rand.nextBytes(jfifId);
    buf[0] = (byte)1;
    for (i=0; i<4; i++) buf[i+6] = jfifId[i];
   }
   epos = setTriByte(epos,buf.length);
   for (i=0; i<buf.length; i++) ebuf[epos++] = (byte)buf[i];
  }
  catch (Throwable t) { return(cError(t.toString(),line,pos,pos,"")); }
  return(true);
 }

 /**
  * Writes v as three big-endian bytes and returns the index after them; e.g. v=70000 (0x011170)
  * writes 0x01, 0x11, 0x70.
  */
 int setTriByte(int pos, int v) { // adds to ebuf at index pos
  ebuf[pos++] = (byte)(v>>16 & 0xFF); ebuf[pos++] = (byte)(v>>8 & 0xFF); ebuf[pos++] = (byte)(v & 0xFF);
  return(pos);
 }

 /**
  * On no match, Pos is restored to the token start so the caller can reparse the word as something
  * else.
  */
 byte getIdfrType() { // returns type code if next token is a type label, else 0
  skipFiller(); CurrTokenPos = Pos;
  if (!IsAlpha(Buf[Pos])) return(0);
  if (matchStr("bool"))        return(1);
  if (matchStr("char"))        return(2);
  if (matchStr("int"))         return(3);
  if (matchStr("string"))      return(5);
  if (matchStr("float"))       return(4);
  if (matchStr("bitmap"))      return(6);
  if (matchStr("audio"))       return(7);
  if (matchStr("window"))      return(8);
  if (matchStr("editbox"))     return(32);
  if (matchStr("tickbox"))     return(33);
  if (matchStr("dropdown"))    return(34);
  if (matchStr("combo"))       return(35);
  if (matchStr("label"))       return(36);
  if (matchStr("button"))      return(37);
  Pos = CurrTokenPos; return(0);
 }

 /**
  * A mismatch reported by getSuffix also yields 0, which becomes 3 here, so parsing continues as
  * integer.
  */
 byte chkSuffix(byte idfrType) { // returns idfr type or integer if no specifier
  byte t = getSuffix(idfrType);
  return(t != 0 ? t : (byte)3);
 }

 /**
  * Must run after the identifier is consumed, since the suffix is read from Buf[Pos-1]; e.g.
  * declared type 5 with a name ending '$' gives 5, and type 3 with '$' reports an error and gives
  * 0.
  */
 byte getSuffix(byte idfrType) { // if identifier has specifier char, match with idfrType
  byte idfrSuffix = getRawSymbolType();
  if (idfrType == 0) idfrType = idfrSuffix;
  else if (idfrSuffix != idfrType && idfrSuffix != 0) {
   cError("Type specifier "+typeName(idfrType)+" does not match identifier suffix "+typeName(idfrSuffix));
   idfrType = 0;
  }
  return(idfrType);
 }

 String getIdentifier(String kwdType) {
  String idfr = getSymbol();
  // Both failures report through cError and return null, which callers must check.
  if (idfr.length() == 0) { cError("A "+kwdType+" was expected, not '"+getToken()+"'"); return(null); }
  if (IsKeyword(idfr))    { cError("Keyword '"+idfr+"' not expected here ("+kwdType+" expected)"); return(null); }
  return(idfr);
 }

 char getChar() {
  skipFiller(); CurrTokenPos = Pos;
  // Consumes exactly one byte after filler, and CurrTokenPos marks it for error columns.
  return((char)Buf[Pos++]);
 }


 /**
  * Tries in order a symbol, an integer literal, a string literal (quotes included), then
  * two-character operators. The operator and single-character cases do not advance Pos, and the
  * last yields display text such as 'x' or "End-of-line", which suits error messages.
  */
 String getToken() {
  int srcStart;
  byte ch;
  String s;
  s = getSymbol();
  if (s.length() > 0) return(s);
  srcStart = Pos; ch = Buf[Pos]; CurrTokenPos = Pos;
  if (Buf[Pos] >= '0' && Buf[Pos] <= '9') { // integer literal
   while (Buf[Pos] >= '0' && Buf[Pos] <= '9') Pos++;
   return(new String(Buf,srcStart,Pos-srcStart));
  }
  if (Buf[Pos] == '\"') { // string literal
   Pos++;
   while (Buf[Pos] != '\"' && Buf[Pos] != '\r' && Buf[Pos] != '\n' && Pos-srcStart < 255 && Buf[Pos] != 0) Pos++;
   if (Buf[Pos] == '\"') Pos++;
   return(new String(Buf,srcStart,Pos-srcStart));
  }
  if ((ch == '<' || ch == '>' || ch == '+' || ch == '-') && Buf[Pos+1] == '=') return(new String(Buf,Pos,2)); // <=   >=   +=  -=
  if (ch == '<' && Buf[Pos+1] == '>') return(new String(Buf,Pos,2)); // <>
  return(currBytePrintable()); // return character symbol
 }

 /**
  * Pure lookahead: Pos is restored, so the same symbol is read again by the next getSymbol.
  */
 String chkSymbol() {
  String s; int sp;
  sp = Pos; // save position
  s = getSymbol();
  Pos = sp; // restore old position
  return(s);
 }

 // returns type from the specifier char ending the last symbol, integer if none
 byte getSymbolType() {
  byte t;
  t = Buf[Pos-1] == '@' ? (byte)6        : // bitmap
      Buf[Pos-1] == '$' ? (byte)5        : // string
      Buf[Pos-1] == '?' ? (byte)1        : // boolean
      Buf[Pos-1] == '!' ? (byte)4        : // float
      Buf[Pos-1] == '#' ? (byte)2        : // character
                          (byte)3;
  return(t);
 }

 byte getRawSymbolType() { // as getSymbolType(), but 0 if no specifier char
  byte t;
  t = Buf[Pos-1] == '@' ? (byte)6     : // bitmap
      Buf[Pos-1] == '$' ? (byte)5     : // string
      Buf[Pos-1] == '?' ? (byte)1     : // boolean
      Buf[Pos-1] == '!' ? (byte)4     : // float
      Buf[Pos-1] == '#' ? (byte)2     : // character
      (byte)0;
  return(t);
 }

 /**
  * Each newline stores the current epos in LinePos for the main source only, since include files
  * only bump LineNo. TabLev is reset only when a newline is crossed with withTab set.
  */
 void skipFillerAndNewlines(boolean withTab) { // if withTab, counts leading tabs of each new line
  skipFiller();
  while (Buf[Pos] == '\n') { // increment line no
   LineSrcPos = ++Pos;
   if (Including) LineNo++;
   else LinePos[LineNo++] = (short)epos;
   if (withTab) {
    TabLev = 0;
    while (Buf[Pos] == '\t') { Pos++; TabLev++; }
   }
   skipFiller();
  }
  CurrTokenPos = Pos;
 }


 @Override
 int skipFiller() { // reports any error left by the parser
  int r;
  r = super.skipFiller();
  if (ErrMsg != null) cError(ErrMsg,ErrLine,ErrPos,ErrEndPos,"");
  return(r);
 }

 @Override
 int getIntVal () {
  int n;
  n = super.getIntVal();
  if (ErrMsg != null) cError(ErrMsg);
  return(n);
 }

 /**
  * Codes 0-254 take one byte, and 255-511 take an escape byte 255 followed by instr-255; e.g. 300
  * writes 255, 45.
  */
 void putInstruction(int instr) {
  if (instr < 0 || instr > 0x1FF) cError("Invalid instruction: "+instr);       // error: invalid instruction
  else if (instr >= 255) { ebuf[epos++] = (byte)255; ebuf[epos++] = (byte)(instr-255); }
  else ebuf[epos++] = (byte)instr;
 }

 /**
  * Pos must be on the opening quote. Writes byte 7, the decoded length and the bytes, turning each
  * \n escape into one newline; e.g. a\nb (4 source chars) gives length 3.
  */
 void putString() {				// moves string to pos after pushstring
  int srcPos = Pos+1, escChars=0, i;         // misses out quotes
  // The loop body is only the following if, which counts escapes while scanning.
  while (Buf[++Pos] != '\"' && Buf[Pos] != '\r' && Buf[Pos] != '\n' && Pos-srcPos < 255 && Buf[Pos] != 0)
  if (Buf[Pos] == '\\' && Buf[Pos+1] == 'n') escChars++; // count \n escapes
  ebuf[epos++] = 7; ebuf[epos++] = (byte)(Pos-srcPos-escChars);
  for (i=srcPos; i<Pos; i++) {
   if (Buf[i] == '\\' && Buf[i+1] == 'n') { ebuf[epos++] = (byte)'\n'; i++; }
   else ebuf[epos++] = (byte)Buf[i];
  }
  // Pos always moves one past the stop byte, which is the closing quote only on success.
  if (Buf[Pos++] != '\"') cError("String terminator \" missing or string > 255 characters");
 }

 void putSysConstVal(kwdDef kwd) { // puts integer
  int n;
  // Masking each byte prevents sign extension, so arg bytes FF FF FF FF assemble to -1.
  n = (kwd.arg[0] & 0xff) << 24 | (kwd.arg[1] & 0xff) << 16 | (kwd.arg[2] & 0xff) << 8 | (kwd.arg[3] & 0xff); // same wrt twos complement
  putIntVal(n);
 }

 /**
  * Uses the smallest form: code 2 plus 1 byte for 0-255, code 3 plus 2 bytes for -32768..32766,
  * otherwise code 4 plus 4 bytes; e.g. -5 writes 3, 0xFF, 0xFB.
  */
 void putIntVal(int n) {
  if (n >= 0 && n < 256) { ebuf[epos++] = 2; ebuf[epos++] = (byte)n; }
  else if (n >= -32768 && n < 32767) { ebuf[epos++] = 3; ebuf[epos++] = (byte)(n >> 8); ebuf[epos++] = (byte)(n); }
  else { ebuf[epos++] = 4; ebuf[epos++] = (byte)(n >> 24); ebuf[epos++] = (byte)(n >> 16 & 0xFF); ebuf[epos++] = (byte)(n >> 8 & 0xFF); ebuf[epos++] = (byte)(n); }
 }

 void putFloatVal(double d) {
  // ByteBuffer is big-endian by default, so the 8 double bytes are written most significant first.
  ebuf[epos++] = 6; ByteBuffer.wrap(ebuf,epos,8).putDouble(d); epos += 8;
 }

 /**
  * Patches a 16-bit big-endian address at pos without moving epos; only the low 16 bits of adr are
  * kept.
  */
 void putAddr(int pos, int adr) {
  ebuf[pos++] = (byte)(adr >> 8 & 0xFF); ebuf[pos] = (byte)(adr & 0xFF);
 }

 void putAddr(int adr) { // against epos
  ebuf[epos++] = (byte)(adr >> 8 & 0xFF);
  ebuf[epos++] = (byte)(adr & 0xFF);
 }

 /**
  * Returns the index of the two zero bytes so a later putAddr(pos, adr) can fill them in.
  */
 int putPlaceholderAddr() { // place holder
  ebuf[epos++] = (byte)0; ebuf[epos++] = (byte)0;
  return(epos-2);
 }

 void putByte(int i) {
  ebuf[epos++] = (byte)i;
 }

 void setSymbolDeclOrUsedPos(symbolDef symbol) {
  // Only the first call records a position, with colNo counted from the line start.
  if (symbol.lineNo == 0) { symbol.lineNo = LineNo; symbol.colNo = (short)(CurrTokenPos-LineSrcPos); }
 }

 String currBytePrintable() {
  return(Buf[Pos] == 0 ? "End-of-file"    : Buf[Pos] >= '0' && Buf[Pos] <= '9' ? "a number" : Buf[Pos] == '\"' ? "a string" : Buf[Pos] == '\r' ||
         Buf[Pos] == '\n' ? "End-of-line" : Buf[Pos] >= 32 && Buf[Pos] <= 126 ? "'"+(char)Buf[Pos]+"'" : "character "+(Buf[Pos]&0xff));
 }

 boolean verError(String keyword, int licLev) {
  return(cError("Keyword "+keyword+" is only available in "+licensor.GetLicTypeStr(licLev),LineNo,CurrTokenPos-LineSrcPos,Pos-LineSrcPos,".\n\nTo upgrade, select 'Request Upgrade' on the system menu on the Simples start page"));
 }

 boolean cError(String err) {
  return(cError(err,LineNo,CurrTokenPos-LineSrcPos,Pos-LineSrcPos,""));
 }


 /**
  * The error is shown in a dialog and written to error.txt, which is overwritten each time, with
  * 1-based line and positions. A hit in InclBuf is attributed to session 1-SessNo. Always returns
  * false.
  */
 boolean cError(String err, int posL, int posP, int posPE, String addAfter) {
  if (compErrors > 0) return(false);
  compErrors++; WarningStr = null;
  ErrBufNo = Buf == InclBuf ? 1-SessNo : SessNo;
  ErrLine = posL; ErrPos = posP; ErrEndPos = posPE;
  msgBox("ERROR - "+err+" at line "+(ErrLine+1)+", position "+(ErrEndPos+1)+addAfter);
  try {
   FileOutputStream outs = new FileOutputStream(SimplesDir+"error.txt",false);
   OutputStreamWriter errorFile = new OutputStreamWriter(outs); // open error output file
   errorFile.write(Sess[SessNo].name+": "+(ErrLine+1)+","+(ErrPos+1)+"-"+(ErrEndPos+1)+","+err+"\r\n");
   errorFile.close();
  }
  catch (IOException e) { e.printStackTrace(); }
  return(false);
 }

 /**
  * A negative posL means the current token position. At most one warning is logged, and none after
  * an error; cError clears WarningStr.
  */
 void warning(String msg, int posL, int posP, int posPE) {
  String s; int i;
  if (compErrors > 0 || Warnings > 0) return;
  if (posL < 0) { posL = LineNo; posP = CurrTokenPos-LineSrcPos; posPE = Pos-LineSrcPos; }
  Warnings++;
  ErrBufNo = SessNo;
  ErrLine = posL; ErrPos = posP; ErrEndPos = posPE;
  s = Sess[SessNo].name; i = ErrLine+1;
  log(WarningStr = "Warning: "+msg+" in '"+s+"' at line "+i+", position "+(ErrEndPos+1));
 }

 // shows message in a dialog
 void msgBox(String msg) {
  log(msg);
  new AlertDialog.Builder(Activity).setMessage(msg).setPositiveButton("OK",null).setCancelable(false).show();
 }

 /**
  * E.g. 2 gives "2-dimensional array".
  */
 String dimsName(int dims) {
  return(dims == 0 ? "variable" : dims+"-dimensional array");
 }

 /**
  * Codes 1-47 get " variable" appended, e.g. 5 gives "string variable" and -126 gives "constant".
  */
 String symbolType(int symbolType) {
  String s;
  if (symbolType >= 1 && symbolType < 48) s = typeName(symbolType)+" variable";
  else s = typeName(symbolType);
  return(s);
 }

 String typeName(int idfrType) {
  switch(idfrType) {
   case 16   : return("array");
   case -126 : return("constant");
   case -128 : return("proc/func name");
   case -127 : return("enumerated value");
   case 1    : return("boolean");
   case 2    : return("character");
   case 3    : return("integer");
   case 4    : return("floating-point");
   case 5    : return("string");
   case 6    : return("bitmap");
   case 7    : return("audio");
   case 8    : return("window");
   case 32   : return("editbox");
   case 33   : return("tickbox");
   case 34   : return("dropdown");
   case 36   : return("label");
   case 37   : return("button");
   case 0    : return("none");
   default   : return("unknown ("+idfrType+")");
  }
 }

 // picks the operator code variant for the operand type
 byte adjustOperator(byte opCode, byte Op2) {
  switch(opCode) {
   case 0:  return((byte)(Op2 == 5 ? 6  : Op2 == 1 ? 21 : Op2 == 4 ? 27 : Op2 == 6 ? 34 : 0));
   case 1:  return((byte)(Op2 == 5 ? 7  : Op2 == 1 ? 22 : Op2 == 4 ? 28 : Op2 == 6 ? 35 : 1));
   case 2:  return((byte)(Op2 == 5 ? 8  : Op2 == 4 ? 29 : 2));
   case 3:  return((byte)(Op2 == 5 ? 9  : Op2 == 4 ? 30 : 3));
   case 4:  return((byte)(Op2 == 5 ? 10 : Op2 == 4 ? 31 : 4));
   case 5:  return((byte)(Op2 == 5 ? 11 : Op2 == 4 ? 32 : 5));
   case 15: return((byte)(Op2 == 5 ? 20 : Op2 == 4 ? 23 : 15));
   case 16: return((byte)(Op2 == 4 ? 24 : 16));
   case 17: return((byte)(Op2 == 4 ? 25 : 17));
   case 18: return((byte)(Op2 == 4 ? 26 : 18));
   default: return(opCode);
  }
 }

 class fileData {
  short colNo;
  short lineNo;
  String name;
  int refPos;
 }

 /**
  * Argument type and dims are held in fixed 16-entry arrays.
  */
 class callDef {
  char addr;
  short symNo;
  byte[] argType = new byte[16];
  byte[] argDims = new byte[16];
 }

 /**
  * A lineNo of 0 means no position has been recorded yet, as setSymbolDeclOrUsedPos relies on.
  */
 class symbolDef {
  byte[] argDims;
  byte[] argType;
  byte blkLevel;
  short colNo;
  boolean eventHandler;
  boolean inclVar;
  short lineNo;
  boolean outOfScope;
  byte retDims;
  byte retType;
  boolean sectionVar;
  boolean staticVar;
  boolean used;
  int val;
  String name;
  byte type;
  byte dims;
  boolean assigned;

  symbolDef(String name, byte type) {
   this.name = name;
   this.type = type;
  }

  symbolDef(String name, byte type, byte dims) {
   this.name = name;
   this.type = type;
   this.dims = dims;
  }

  symbolDef(String name, byte type, boolean assigned) {
   this.name = name;
   this.type = type;
   this.assigned = assigned;
  }
 }

 class operatorDef {
  String name;
  short code;
  byte precedence;
  byte result;
  byte opd1;
  byte opd2;

  operatorDef(String name, short code, byte precedence, byte result, byte opd1, byte opd2) {
   this.name = name;
   this.code = code;
   this.precedence = precedence;
   this.result = result;
   this.opd1 = opd1;
   this.opd2 = opd2;
  }
 }

}
