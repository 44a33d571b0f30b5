/*
 * Compiles a session's source buffer into the byte buffer ebuf, which is the same array as
 * ExecBuf. Precompile makes a first pass that registers every proc and func signature as a global
 * symbol, then rewinds so that CompileStatement can be called once per statement. CompileStatement
 * dispatches on keyword codes and calls endCompile when the main source ends; endCompile checks
 * symbol usage, writes the line table and appends resource data. Includes swap Buf between the two
 * session buffers, saving the return point in HoldPos and HoldLineNo. Pos, Buf, LineNo, epos and
 * compErrors are shared by every method.
 */
package insys.Simples;

public class Compiler extends Parser implements Keywords, SrcBuffers {

  /**
   * Describes one resource file that is copied into the output at the end. refPos holds the
   * position of a placeholder that endCompile patches with setTriByte once the data's offset is
   * known.
   */
  class fileData {
    String name;
    short lineNo;
    short colNo;
    int refPos;
  }

  /**
   * Describes one symbol-table entry. A type of -128 marks a proc or func: Precompile declares
   * subroutines with that type, and endCompile skips it when checking assignment and use. For a
   * proc, retType is 0.
   */
  class symbolDef {
    String name;
    byte type;
    byte dims;
    byte retType;
    byte retDims;
    byte[] argType;
    byte[] argDims;
    boolean assigned;
    boolean used;
    short lineNo;
    short colNo;
    byte blkLevel;
    boolean inclVar;
    boolean sectionVar;
    boolean eventHandler;
    boolean staticVar;
    boolean outOfScope;
    int val;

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

  /**
   * Holds a fixed 16-slot argument type and dims record for one call.
   */
  class callDef {
    short symNo;
    char addr;
    byte[] argType = new byte[16];
    byte[] argDims = new byte[16];
  }

  /**
   * One row of the operator table: its source text, its emitted code, its precedence (0 to 4) and
   * the type bytes for the result and both operands.
   */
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
  /**
   * The same operator text appears several times with different operand types, so an entry is
   * identified by name plus operand types. For example, "=" has code 92 with operands 3, code 104
   * with 5, code 90 with 1, code 98 with 4 and code 238 with 6. "not" is the only entry with opd2
   * 0, and "^" is the only one whose two operand types differ (4 and 3).
   */
  operatorDef[] operator = {
    new operatorDef ("=", (short) 92, (byte) 1, (byte) 1, (byte) 3, (byte) 3),
    new operatorDef ("<>", (short) 93, (byte) 1, (byte) 1, (byte) 3, (byte) 3),
    new operatorDef ("<", (short) 94, (byte) 1, (byte) 1, (byte) 3, (byte) 3),
    new operatorDef (">", (short) 95, (byte) 1, (byte) 1, (byte) 3, (byte) 3),
    new operatorDef ("<=", (short) 96, (byte) 1, (byte) 1, (byte) 3, (byte) 3),
    new operatorDef (">=", (short) 97, (byte) 1, (byte) 1, (byte) 3, (byte) 3),
    new operatorDef ("=", (short) 104, (byte) 1, (byte) 1, (byte) 5, (byte) 5),
    new operatorDef ("<>", (short) 105, (byte) 1, (byte) 1, (byte) 5, (byte) 5),
    new operatorDef ("<", (short) 106, (byte) 1, (byte) 1, (byte) 5, (byte) 5),
    new operatorDef (">", (short) 107, (byte) 1, (byte) 1, (byte) 5, (byte) 5),
    new operatorDef ("<=", (short) 108, (byte) 1, (byte) 1, (byte) 5, (byte) 5),
    new operatorDef (">=", (short) 109, (byte) 1, (byte) 1, (byte) 5, (byte) 5),
    new operatorDef ("and", (short) 110, (byte) 0, (byte) 1, (byte) 1, (byte) 1),
    new operatorDef ("or", (short) 111, (byte) 0, (byte) 1, (byte) 1, (byte) 1),
    new operatorDef ("not", (short) 112, (byte) 0, (byte) 1, (byte) 1, (byte) 0),
    new operatorDef ("+", (short) 114, (byte) 2, (byte) 3, (byte) 3, (byte) 3),
    new operatorDef ("-", (short) 115, (byte) 2, (byte) 3, (byte) 3, (byte) 3),
    new operatorDef ("*", (short) 116, (byte) 3, (byte) 3, (byte) 3, (byte) 3),
    new operatorDef ("/", (short) 117, (byte) 3, (byte) 3, (byte) 3, (byte) 3),
    new operatorDef ("mod", (short) 118, (byte) 3, (byte) 3, (byte) 3, (byte) 3),
    new operatorDef ("+", (short) 150, (byte) 2, (byte) 5, (byte) 5, (byte) 5),
    new operatorDef ("=", (short) 90, (byte) 1, (byte) 1, (byte) 1, (byte) 1),
    new operatorDef ("<>", (short) 91, (byte) 1, (byte) 1, (byte) 1, (byte) 1),
    new operatorDef ("+", (short) 132, (byte) 2, (byte) 4, (byte) 4, (byte) 4),
    new operatorDef ("-", (short) 133, (byte) 2, (byte) 4, (byte) 4, (byte) 4),
    new operatorDef ("*", (short) 134, (byte) 3, (byte) 4, (byte) 4, (byte) 4),
    new operatorDef ("/", (short) 135, (byte) 3, (byte) 4, (byte) 4, (byte) 4),
    new operatorDef ("=", (short) 98, (byte) 1, (byte) 1, (byte) 4, (byte) 4),
    new operatorDef ("<>", (short) 99, (byte) 1, (byte) 1, (byte) 4, (byte) 4),
    new operatorDef ("<", (short) 100, (byte) 1, (byte) 1, (byte) 4, (byte) 4),
    new operatorDef (">", (short) 101, (byte) 1, (byte) 1, (byte) 4, (byte) 4),
    new operatorDef ("<=", (short) 102, (byte) 1, (byte) 1, (byte) 4, (byte) 4),
    new operatorDef (">=", (short) 103, (byte) 1, (byte) 1, (byte) 4, (byte) 4),
    new operatorDef ("^", (short) 142, (byte) 4, (byte) 4, (byte) 4, (byte) 3),
    new operatorDef ("=", (short) 238, (byte) 1, (byte) 1, (byte) 6, (byte) 6),
    new operatorDef ("<>", (short) 239, (byte) 1, (byte) 1, (byte) 6, (byte) 6)
  };

  SimplesActivity Activity;
  Licensor licensor = new Licensor(Activity);
  boolean Finished;
  /**
   * Has the same 256 entries that Precompile sets as maxSymbols. Every scan stops at the first
   * null, so entries must be filled without gaps.
   */
  symbolDef[] Symbol = new symbolDef[256];
  symbolDef[] localVar = new symbolDef[64];
  symbolDef[] intrptVar = new symbolDef[64];
  int numCalls;
  callDef[] call = new callDef[200];
  int numResources;
  fileData[] FileData = new fileData[100];
  String ResName;
  int compErrors;
  int ErrBufNo;
  boolean EndOfBlock;
  String CurrKwd = "";
  Keywords.kwdDef Keywd;
  int StmntStart;
  byte TabLev;
  byte blkLevel;
  int stkLevel;
  /**
   * Output starts at 16 because Precompile clears bytes 0 to 15 as a header. endCompile later
   * passes offsets 14 and 10 to putAddr.
   */
  int epos = 16;
  boolean InSectionHdr;
  boolean InSubr;
  byte SubrType;
  boolean FuncWithHandler;
  int EventHandlerLev;
  char[] numBreaks = new char[100];
  /**
   * Holds up to 20 pending break addresses for each of 100 block levels; the count for each level
   * is kept in numBreaks.
   */
  char breakAddr[][] = new char[100][20];
  char[] AndAddr = new char[40];
  char[] OrAddr = new char[40];
  char LastSectionAddr = 12;
  /**
   * Has 2001 slots because CompileStatement rejects LineNo >= 2000, and endCompile writes entries
   * 0 through LineNo.
   */
  short[] LinePos = new short[2001];
  short[] blkType = new short[100];
  /**
   * Refers to the same array as ExecBuf, so writes through either name are shared.
   */
  byte[] ebuf = ExecBuf;
  byte[] blkIndent = new byte[100];
  int LicType;
  byte[] opStack = new byte[40];
  byte[] opd1Stack = new byte[40];
  byte[] opd2Stack = new byte[40];
  byte[] DimsStack = new byte[40];
  int maxSymbols;
  int SessNo;
  int HoldPos;
  short HoldLineNo;
  /**
   * A value of -1 means no unreachable block. It is set to blkLevel after keyword 433 and reset at
   * every statement, so only the statement that follows directly is checked.
   */
  byte unreachBlkLev = -1;
  int Warnings;
  String WarningStr;
  /**
   * Stays true until the first endSection appends byte -76 and clears it.
   */
  boolean InMainCode = true;

  /**
   * Must run before the first CompileStatement. It scans line by line only for include, proc and
   * func, then restores the session buffer and zeroes the positions and line counters for the real
   * pass.
   */
  public void Precompile (int sessionNo, SimplesActivity activity, int licType) {

    SessNo = sessionNo;
    Buf = Sess[sessionNo].buf;
    Bytes = Sess[sessionNo].bytes;
    Activity = activity;
    LicType = licType;
    maxSymbols = 256;
    Including = false;

    for (int k = 0; k < 16; k++)
      ebuf[k] = 0;
    ebuf[0] = '\n';
    Pos = 0;
    // Each iteration handles one line. The inner loop stops on the '\n', and the for loop's Pos++
    // steps over it.
    for (; Pos < Bytes; Pos++) {
      // allow for blanks and comments
      skipFiller();
      if (compErrors > 0)
        return;
      if (matchStr("include")) {
        if (! includeFile())
          return;
      }
      boolean isProc = matchStr("proc");
      if (isProc || matchStr("func")) {
        // After matchStr, Pos is just past the four letters, so Pos - 5 is the character before
        // the keyword. For example, a keyword at position 10 leaves Pos at 14, and Buf[9] is
        // tested. The test Pos > 4 keeps that index non-negative.
        if (Pos > 4 && (Buf[Pos - 5] == '\t' || Buf[Pos - 5] == ' ')) {
          cError("'proc' or 'func' must not be indented (have tab or space before it)");
          return;
        }
        // it's a subroutine
        CurrKwd = isProc ? "'proc': " : "'func': ";
        byte type = isProc ? 0 : getIdfrType();
        String name = getIdentifier("proc/func name");
        type = chkSuffix(type);
        // Uses type -128 to mark the entry as a subroutine; the real return type is kept
        // separately in retType.
        int symNo = declareGlobalSymbol(name, (byte) -128, 0);
        if (symNo < 0)
          return;
        Symbol[symNo].retType = isProc ? (byte) 0 : type;
        if (getSubrArgs(Symbol[symNo]) < 0)
          return;
        if (compErrors > 0)
          return;
      }
      // skip the rest of the line, stepping over quoted strings
      while (Buf[Pos] != '\n' && Buf[Pos] != 0) {
        if (skipFiller() > 0)
          continue;
        if (Buf[Pos] == '"') {
          Pos++;
          while (Buf[Pos] != '"' && Buf[Pos] != '\n' && Buf[Pos] != 0)
            Pos++;
          if (Buf[Pos] == '"')
            Pos++;
        }
        else Pos++;
      }
      LineNo++;
      CurrTokenPos = LineSrcPos = Pos;
      // While inside an include, reaching its terminating 0 returns to the position saved in the
      // including file.
      if (Including &&  Buf[Pos] == 0)
        finishInclude ();
    }
    Including = false;
    SessNo = sessionNo;
    Buf = Sess[sessionNo].buf;
    Bytes = Sess[sessionNo].bytes;
    HoldLineNo = 0;
    LineNo = 0;
    CurrTokenPos = Pos = LineSrcPos = 0;
  }

  @Override
  boolean matchStr (String kwd) {
    int k;
    for (k = 0; k < kwd.length(); k++)
      if (kwd.charAt(k) != Buf[Pos + k])
        return false;
    // if not followed by a separator, it is not the keyword
    if (Buf[Pos + k] != ' ' && Buf[Pos + k] != '\t' && (Buf[Pos + k] != '/' || Buf[Pos + k + 1] != '*'))
      return false;
    Pos += k;
    return true;
  }

  public int exeLen () {
    // Reports a length of 0 if any error occurred, so a failed compile yields no output.
    if (compErrors > 0)
      return 0;
    return epos;
  }

  /**
   * Returns true to continue and false to end the current block or the whole compile. When it
   * returns false after rewinding Pos to startPos, the enclosing block's compiler can read else,
   * case or default itself.
   */
  boolean CompileStatement (boolean inBlock) {

    if (compErrors > 0)
      return false;
    if (LineNo >= 2000)
      return cError("Too many lines (maximum 2000)");
    CurrKwd = "";
    skipFillerAndNewlines(true);
    // A "--" at the very start of a line is a section divider.
    if (Buf[Pos] == '-' && Buf[Pos + 1] == '-' && Pos > 0 && Buf[Pos - 1] == '\n')
      sectionDivider();
    if (stkLevel != 0)
      log("Warning: stkLevel = " + stkLevel + " line=" + (LineNo + 1) + " blkLev=" + blkLevel);
    EndOfBlock = false;
    if (Including && Buf[Pos] == 0)
      return endInclude();
    if (! inBlock && Buf[Pos] == 0) {
      endCompile ();
      return false;
    }
    // A '}' is never consumed here. Inside a block it returns false so the caller can close the
    // block; at blkLevel > 0 outside one it returns true and leaves the brace in place.
    if (Buf[Pos] == '}') {
      if (inBlock)
        return false;
      if (blkLevel > 0)
        return true;
      return cError("} without matching {");
    }
    int startPos = Pos;
    int startEpos = epos;
    String str = getSymbol();
    StmntStart = CurrTokenPos;
    if (str == "")
      return cError("A command was expected, not " + currBytePrintable());
    // Only the keywords listed here may follow a return, break or end at the same level without a
    // warning.
    if (blkLevel == unreachBlkLev && str.compareTo("else") != 0 && str.compareTo("case") != 0
        && str.compareTo("include") != 0 && str.compareTo("default") != 0 && str.compareTo("proc") != 0
        && str.compareTo("func") != 0) {
      warning("Unreachable code (statements after a RETURN, BREAK or END statement can never be executed)", -1, 0, 0);
    }
    unreachBlkLev = -1;
    Keywords.kwdDef keyword = Keywd = findKeyword (str);
    if (keyword != null) {
      CurrKwd = "'" + str + "': ";
      if (keyword.code == 1110)
        return true;
      if (keyword.code == 1108) {
        endSection ();
        return includeFile();
      }
      if (keyword.code == 1104)
        return varDeclaration(false, false, (byte) 0);
      if (keyword.code == 1105)
        return varDeclaration(true, false, (byte) 0);
      if (keyword.code == 1106)
        return varDeclaration(false, true, (byte) 0);
      if (keyword.code == 1107)
        return compileEnum();
      if (keyword.code == 1003)
        return defineSubr(true);
      if (keyword.code == 1004)
        return defineSubr(false);
      // Codes 1101 and 1102 belong to a switch block. Inside one, Pos is rewound so the switch
      // compiler sees them.
      if (keyword.code == 1101 || keyword.code == 1102) {
        if (inBlock) {
          Pos = startPos;
          return false;
        }
        return cError("'" + str + "' must be inside a 'switch' block");
      }
    }
    // After the first section divider, statements are allowed only inside a subroutine or an
    // included file.
    if (InMainCode == false && InSubr == false && Including == false)
      return cError("Code is not reachable (not inside a proc or func or at the beginning of a file)");
    if (keyword == null) {
      if (! compileNonKeyword(str))
        return false;
    }
    else {
      if (keyword.code == 431)
        return compileArgsCmd();
      if (keyword.code == 1002)
        return compileRepeat();
      if (keyword.code == 1000) {
        // Hands the else back to the enclosing if block. At level 1 this happens only outside a
        // subroutine, because a subroutine body already counts as level 1.
        if (blkLevel > 1 || blkLevel == 1 && ! InSubr) {
          Pos = startPos;
          return false;
        }
        return cError("ELSE without matching IF");
      }
      // Only keyword categories 2 to 39 can start a statement. Categories 3 to 39 are emitted
      // through putSysFunc further down.
      if (keyword.category < 2 || keyword.category > 39)
        return cError("Keyword '" + str + "' is not a command or system function");
      if (keyword.licType > LicType)
        return verError(keyword.name, keyword.licType);
      if (keyword.code == 166)
        return compileFor();
      if (keyword.code == 162)
        return compileSwitch();
      if (keyword.code == 268)
        return compileMenu();
      if (keyword.code == 1100 && blkType[blkLevel] != 1002)
        return cError("UNTIL without matching REPEAT");
      if (keyword.code == 178) {
        if (! compileReturn())
          return false;
      }
      else if (keyword.code == 1103) {
        compileBreak();
      }
      else if (keyword.code == 219) {
        if (! compileGradient())
          return false;
      }
      else if (keyword.code == 218) {
        if (! compilePolygon())
          return false;
      }
      else if (keyword.code == 242) {
        if (! compileWrite())
          return false;
      }
      else if (keyword.category >= 3 && keyword.category <= 39) {
        // When putSysFunc returns a nonzero value, byte 8 is appended after its output.
        if (putSysFunc(keyword, 0, true) != 0)
          ebuf[epos++] = 8;
      }
      else {
        if (! compileKwdArgs(keyword, 0))
          return false;
        // Code 1100 is emitted as instruction 161 rather than under its own code.
        putInstruction (keyword.code == 1100 ? 161 : keyword.code); 
      }
      // These codes are followed by an event-handler body, which compileEventHandler compiles as
      // the rest of this statement.
      if (keyword.code == 262 || keyword.code == 260
        || keyword.code == 261 || keyword.code == 263
        || keyword.code == 264 || keyword.code == 265) {
        return compileEventHandler(keyword.code);
      }
      if (keyword.code == 161) {
        if (! compileIfAndWhile (str, startEpos))
          return false;
        if (compErrors > 0)
          return false;
        return true;
      }
      if (keyword.code == 433)
        unreachBlkLev = blkLevel;
      else if (keyword.code == 1100)
        return false;
    }
    skipFiller();
    // Every bracket opened while compiling the statement must be closed, which brings stkLevel
    // back to 0.
    if (stkLevel != 0)
      return cError("Open bracket '(' without matching close bracket ')'");
    // This is a rough guard during compilation; endCompile applies the stricter limit of 65535.
    if (epos > 500000)
      return cError("Run file will be too big - try reducing size of bitmaps");
    if (EndOfBlock) {
      if (compErrors > 0)
        return false;
      return true;
    }
    String symbol = chkSymbol();
    // A statement must end with a separator, a closing brace or end of input, or be followed by
    // else on the same line.
    if (Buf[Pos] != ';' && Buf[Pos] != ':' && Buf[Pos] != '}'
      && Buf[Pos] != '\r' && Buf[Pos] != '\n' && Buf[Pos] != 0 && symbol.compareTo("else") != 0)
      return cError("A colon, semicolon or newline was expected, not '" + getToken() + "'");
    if (Buf[Pos] == ';' || Buf[Pos] == ':')
      Pos++;
    if (compErrors > 0)
      return false;
    return true;
  }

  void endCompile () {

    // The Finished flag makes repeated calls do nothing, so the line table and resources are
    // appended only once.
    if (Finished)
      return;
    Finished = true;
    putAddr(14, epos);
    // Records the error but keeps going, so the symbol diagnostics below are still reported.
    if (epos > 65535)
      cError ("Code is too big: " + epos + " bytes (max is 65535 bytes)");

    // check all variables were assigned a value and are used
    for (int symNo = 0; symNo < maxSymbols; symNo++) {
      if (Symbol[symNo] == null)
        break;
      // Subroutine entries (type -128) are never checked for assignment or use.
      if (Symbol[symNo].type != -128) {
        if (Symbol[symNo].assigned == false) {
          String explanatoryNote = "";
          if (Symbol[symNo].eventHandler == true)
            explanatoryNote = ".\n\n(N.B. Event handlers can't use local variables in a proc or func because event handlers are executed later)";
          cError("Global variable " + Symbol[symNo].name + " is never assigned a value",
            Symbol[symNo].lineNo, Symbol[symNo].colNo, Symbol[symNo].colNo, explanatoryNote);
        }
      }
      if (Symbol[symNo].type != -128 && Symbol[symNo].used == false)
        warning(Symbol[symNo].name + " is never used", Symbol[symNo].lineNo, Symbol[symNo].colNo, Symbol[symNo].colNo);
    }

    // put line positions into exe file
    putAddr(10, LineNo + 1);
    for (int lineNo = 0; lineNo <= LineNo; lineNo++) {
      putAddr (LinePos[lineNo]);
    }

    // copy included data file(s) into exe file
    for (int k = 0; k < numResources; k++) {
      // put offset of file data into placeholder
      setTriByte (FileData[k].refPos, epos);
      insertResourceData (FileData[k].name, FileData[k].lineNo, FileData[k].colNo);
    }
  }

  boolean includeFile() {
    // Includes cannot be nested, because only one return point (HoldPos and HoldLineNo) is kept.
    if (Including == true)
      return cError("'include' cannot be used inside an included file");
    if (TabLev != 0)
      return cError("'include' must not have tabs or spaces before it");
    String str = getSymbol();
    if (str == null || str.length() == 0)
      return cError("An 'include' filename (without quotes) was expected, not " + getToken());
    if (str.compareToIgnoreCase(Activity.CurrScript) == 0)
      return cError("'include' file cannot be this file");

    HoldPos = Pos;
    HoldLineNo = LineNo;
    // If the other session buffer already holds a file with this name, the code switches to that
    // buffer instead of reading the file again. Writing 0 at Bytes marks where that buffer ends.
    if (Sess[1 - SessNo].name != null && Sess[1 - SessNo].name.compareTo(str) == 0) {
      SessNo = 1 - SessNo;
      Buf = Sess[SessNo].buf;
      Bytes = Sess[SessNo].bytes;
      Buf[Bytes] = 0;
      Pos = LineSrcPos = CurrTokenPos = 0;
      LineNo = 0;
      Sess[SessNo].lineNo = 0;
      Sess[SessNo].selPos = 0;
      Sess[SessNo].pos = 0;
      Including = true;
    }
    else {
      if (readIncludeFile(str) == false)
        return cError("Cannot include '" + str + "': " + ErrMsg);
      Including = true;
      CurrTokenPos = LineSrcPos = 0;
    }
    return true;
  }

  boolean endInclude() {
    // Runs at the end of an included file. Each include variable must have been assigned, and is
    // then marked out of scope. An unassigned one ends compilation before finishInclude is called,
    // so the position is not restored.
    for (int symNo = 0; symNo < maxSymbols; symNo++) {
      if (Symbol[symNo] == null)
        break;
      if (Symbol[symNo].inclVar == false)
        continue;
      if (Symbol[symNo].used == false)
        warning(Symbol[symNo].name + " is never used", Symbol[symNo].lineNo, Symbol[symNo].colNo, Symbol[symNo].colNo);
      if (Symbol[symNo].assigned == false)
        return cError("Include variable '" + Symbol[symNo].name + "' is never assigned a value",
          Symbol[symNo].lineNo, Symbol[symNo].colNo, Symbol[symNo].colNo, "");
      Symbol[symNo].outOfScope = true;
    }
    finishInclude();
    return true;
  }

  void finishInclude () {
    // Flips SessNo only when Buf is still the current session's buffer. For example, an include
    // that switched SessNo from 0 to 1 leaves Buf as Sess[1].buf, so SessNo returns to 0 before
    // the saved position is restored.
    if (Buf == Sess[SessNo].buf)
      SessNo = 1 - SessNo;
    Buf = Sess[SessNo].buf;
    Bytes = Sess[SessNo].bytes;
    Pos = CurrTokenPos = LineSrcPos = HoldPos;
    LineNo = HoldLineNo;
    HoldLineNo = 0;
    Including = false;
  }

  void sectionDivider () {
    // Closes the current section, then skips the rest of the divider line and any blank lines
    // after it.
    endSection();
    while (Buf[Pos] != '\n' && Buf[Pos] != 0)
      Pos++;
    skipFillerAndNewlines(true);
  }

  void endSection () {
    if (InMainCode) {
      // Appended only once, at the first divider or include, to end the main code.
      ebuf[epos++] = -76;
      InMainCode = false;
    }
    for (int symNo = 0; symNo < maxSymbols; symNo++) {
      if (Symbol[symNo] == null)
        break;
      // Section variables stay in the table but are marked out of scope when a new section begins.
      if (Symbol[symNo].sectionVar == true)
        Symbol[symNo].outOfScope = true;
    }
    InSectionHdr = true;
  }

}
