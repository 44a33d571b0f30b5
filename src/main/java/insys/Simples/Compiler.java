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

public class Compiler extends Parser implements Keywords, SrcBuffers {

  /**
   * Describes one resource file that is copied into the output at the end. refPos holds the
   * position of a placeholder that endCompile patches with setTriByte once the data's offset is
   * known.
   *
   * One record per resource name compiled, with the source position for messages and the ebuf
   * offset of its placeholder bytes.
   */
  class fileData {
    String name;
    // where the resource was referenced
    short lineNo;
    short colNo;
    /**
     * The epos value just before the three zero placeholder bytes that recordResource writes.
     */
    int refPos;
  }

  /**
   * Describes one symbol-table entry. A type of -128 marks a proc or func: Precompile declares
   * subroutines with that type, and endCompile skips it when checking assignment and use. For a
   * proc, retType is 0. A type of -126 marks a constant and -127 an enum constant. For constant
   * arrays the element type is kept in retType.
   *
   * One entry per name, used alike in the Symbol, localVar and intrptVar tables; local() also
   * returns these. The same flags mean the same thing whichever table holds the entry.
   *
   * Each constructor sets only name and type, plus optionally dims or assigned, so every other
   * field starts at zero, false or null.
   */
  class symbolDef {   // a variable, array, constant, PROC or FUNC
    String name;        // variable or array name
    byte type;          // type of variable
    byte dims;          // no. of dimensions of array
    byte retType;       // return type for functions, or element type for const arrays; also records
                        // the type of a constant
    byte retDims;
    byte[] argType;     // argument types of PROC or FUNC
    /**
     * Parallel to argType, this holds one dimension count per argument. compileSubrCall checks
     * it against DimsStack for each argument it compiles.
     */
    byte[] argDims;     // argument array dimensions of PROC or FUNC
    boolean assigned;   // true when a value has been assigned to a variable
    boolean used;       // true when the variable has been used in the program
    /**
     * A lineNo of 0 means no position has been recorded yet, as setSymbolDeclOrUsedPos relies on.
     */
    short lineNo;       // line no of declaration or 1st use
    short colNo;        // column no
    byte blkLevel;      // block level a local variable was declared at
    boolean inclVar;    // declared in an included file
    boolean sectionVar; // variable declared in a section header
    boolean eventHandler;
    boolean staticVar;  // variable declared inside a PROC or FUNC
    /**
     * Set for static variables at the end of their PROC or FUNC (defineSubr), for locals by
     * endBlock, for include variables by endInclude and for section variables by endSection;
     * searchGlobalSymbol, declareGlobalSymbol, findLocalVar and declareLocalSymbol skip entries
     * with it set.
     */
    boolean outOfScope;
    /**
     * defineSubr sets this to epos cast to short, so it holds the address of the subroutine's
     * first byte in ebuf. A nonzero val is taken by compileSubrCall as the subroutine's code
     * address.
     */
    int val;            // for a PROC or FUNC, its location in the code; value of an enum constant

    // Normal var or label
    symbolDef(String name, byte type) {
      this.name = name;
      this.type = type;
    }

    // Array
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
   *
   * Records one compiled call whose target address is not yet known. defineSubr scans entries up
   * to numCalls or the first null and patches addr with the subroutine's position.
   */
  class callDef {
    short symNo;        // symbol no of PROC or FUNC being called
    /**
     * The ebuf index of the zero placeholder address that must later be overwritten.
     */
    char addr;  // subroutine call addr in ExecBuf (to be updated once subroutine addr found)
    byte[] argType = new byte[16]; // argument type of subroutine
    byte[] argDims = new byte[16]; // argument array dimensions of subroutine
  }

  /**
   * One row of the operator table: its source text, its emitted code, its precedence (0 to 4) and
   * the type bytes for the result and both operands. opd1 and opd2 are the expected operand
   * types, and result becomes the type left at this level. For codes 110 and 111 an address is
   * written instead of the code byte.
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
    new operatorDef ("=", EQUALS, (byte) 1, BOOL, INT, INT),
    new operatorDef ("<>", NOT_EQUAL, (byte) 1, BOOL, INT, INT),
    new operatorDef ("<", LESS_THAN, (byte) 1, BOOL, INT, INT),
    new operatorDef (">", MORE_THAN, (byte) 1, BOOL, INT, INT),
    new operatorDef ("<=", LESS_OR_EQ, (byte) 1, BOOL, INT, INT),
    new operatorDef (">=", MORE_OR_EQ, (byte) 1, BOOL, INT, INT),
    new operatorDef ("=", STR_EQUALS, (byte) 1, BOOL, STR, STR),
    new operatorDef ("<>", STR_NOT_EQUAL, (byte) 1, BOOL, STR, STR),
    new operatorDef ("<", STR_LESS_THAN, (byte) 1, BOOL, STR, STR),
    new operatorDef (">", STR_MORE_THAN, (byte) 1, BOOL, STR, STR),
    new operatorDef ("<=", STR_LESS_OR_EQ, (byte) 1, BOOL, STR, STR),
    new operatorDef (">=", STR_MORE_OR_EQ, (byte) 1, BOOL, STR, STR),
    new operatorDef ("and", AND, (byte) 0, BOOL, BOOL, BOOL),
    new operatorDef ("or", OR, (byte) 0, BOOL, BOOL, BOOL),
    new operatorDef ("not", NOT, (byte) 0, BOOL, BOOL, NONE),
    new operatorDef ("+", ADD, (byte) 2, INT, INT, INT),
    new operatorDef ("-", SUBTRACT, (byte) 2, INT, INT, INT),
    new operatorDef ("*", MULTIPLY, (byte) 3, INT, INT, INT),
    new operatorDef ("/", DIVIDE, (byte) 3, INT, INT, INT),
    new operatorDef ("mod", MOD, (byte) 3, INT, INT, INT),
    new operatorDef ("+", CONCATENATE, (byte) 2, STR, STR, STR),
    new operatorDef ("=", BOOL_EQUALS, (byte) 1, BOOL, BOOL, BOOL),
    new operatorDef ("<>", BOOL_NOT_EQUAL, (byte) 1, BOOL, BOOL, BOOL),
    new operatorDef ("+", FLOAT_ADD, (byte) 2, FLOAT, FLOAT, FLOAT),
    new operatorDef ("-", FLOAT_SUBTRACT, (byte) 2, FLOAT, FLOAT, FLOAT),
    new operatorDef ("*", FLOAT_MULTIPLY, (byte) 3, FLOAT, FLOAT, FLOAT),
    new operatorDef ("/", FLOAT_DIVIDE, (byte) 3, FLOAT, FLOAT, FLOAT),
    new operatorDef ("=", FLOAT_EQUALS, (byte) 1, BOOL, FLOAT, FLOAT),
    new operatorDef ("<>", FLOAT_NOT_EQUAL, (byte) 1, BOOL, FLOAT, FLOAT),
    new operatorDef ("<", FLOAT_LESS_THAN, (byte) 1, BOOL, FLOAT, FLOAT),
    new operatorDef (">", FLOAT_MORE_THAN, (byte) 1, BOOL, FLOAT, FLOAT),
    new operatorDef ("<=", FLOAT_LESS_OR_EQ, (byte) 1, BOOL, FLOAT, FLOAT),
    new operatorDef (">=", FLOAT_MORE_OR_EQ, (byte) 1, BOOL, FLOAT, FLOAT),
    new operatorDef ("^", TOPOWER, (byte) 4, FLOAT, FLOAT, INT),
    new operatorDef ("=", BMP_EQUALS, (byte) 1, BOOL, BITMAP, BITMAP),
    new operatorDef ("<>", BMP_NOT_EQUAL, (byte) 1, BOOL, BITMAP, BITMAP)
  };

  SimplesActivity Activity;
  Licensor licensor;                          // licensed feature support
  boolean Finished;
  /**
   * Has the same 256 entries that Precompile sets as maxSymbols. Every scan stops at the first
   * null, so entries must be filled without gaps.
   * Indexed by symbol number. Symbol numbers are written into ebuf as a single byte, so only the
   * first 256 entries can be encoded.
   * Global indices are written to ebuf as one byte through a (byte) cast, so indices above 127
   * are emitted as negative bytes.
   */
  symbolDef[] Symbol = new symbolDef[MAX_VARS];  // global symbols
  /**
   * Same layout as Symbol: entries fill from 0, and the first null ends every scan; 64 is also
   * the limit hard-coded in the loops.
   * Subroutine arguments, cleared at each getSubrArgs call up to the first null slot, so entries
   * are expected to be contiguous.
   * local() reads intrptVar while EventHandlerLev is above zero and localVar otherwise, so event
   * handler code has its own 64 local slots.
   */
  symbolDef[] localVar = new symbolDef[MAX_LOCAL_VARS]; // Local (and argument) variable table
  /**
   * Used instead of localVar whenever EventHandlerLev is above 0, both for declaring and for
   * finding locals. It also holds the locals of MENU case bodies. Entries are cleared, from index
   * 0 up to the first null, by the outermost compileEventHandler and when a MENU case is entered
   * outside any event handler.
   */
  symbolDef[] intrptVar = new symbolDef[MAX_LOCAL_VARS]; // local variables of event handlers
  int numCalls;                             // no of PROC/FUNC calls (filled call[] entries)
  callDef[] call = new callDef[200];        // table of details of PROC/FUNC calls
  /**
   * Index of the next free FileData slot; only recordResource advances it.
   */
  int numResources;                         // entries used in FileData
  fileData[] FileData = new fileData[100];  // referenced resource files
  /**
   * The name checked by recordResource; when it is null or empty, only the placeholder bytes are
   * written and nothing is recorded.
   */
  String ResName;
  /**
   * Once this is above zero, the typed wrappers return false without adding their own type
   * message.
   */
  int compErrors;                           // count of compilation errors
  int ErrBufNo;
  /**
   * Set by the indented form of compileStatementBlock after its block closes; CompileStatement
   * clears it at the start of every statement.
   */
  boolean EndOfBlock;                       // set when a statement block has just ended
  String CurrKwd = "";
  /**
   * Keyword of the statement being compiled; putExpr checks its code against 161 to decide whether
   * 'then' starts a conditional operator.
   */
  Keywords.kwdDef Keywd;
  int StmntStart;
  /**
   * Compared with blkIndent to decide where an indented block ends.
   */
  byte TabLev;                              // indent/tab level of this statement
  /**
   * Current nesting depth of control structures and the index into blkType for the innermost
   * one. Zero means the code is outside any control structure.
   * Raised on entering a block and lowered on leaving it; kept below 100 so it can index
   * blkIndent, numBreaks and blkType.
   */
  byte blkLevel;                            // statement block level
  /**
   * Current operator level; memberCmdOrFunc raises it for its arguments and refuses to reach 40,
   * and removeOpFromStack lowers it after folding an operator.
   */
  int stkLevel;                             // expression stack depth
  /**
   * Output starts at 16 because Precompile clears bytes 0 to 15 as a header. endCompile later
   * passes offsets 14 and 10 to putAddr.
   * Every put method advances epos by exactly the number of bytes it writes. Each offset saved
   * for later patching is a value of epos taken before the bytes were written.
   */
  int epos = HDR_LEN;                            // current position in execution buffer ebuf
  boolean InSectionHdr;                     // True while compiling section header
  boolean InSubr;                           // if compiling a PROC or FUNC
  byte SubrType;                            // type of PROC/FUNC, 0 = PROC, else as for type
  boolean FuncWithHandler; // True to disable error about missing separator after a declaration
  /**
   * Event handler nesting level: 0 = main prog; 1 = level-1 event handler; 2 = level 2 (not
   * allowed to have local vars). Above 1, findLocalVar always returns -1 and declareLocalSymbol
   * rejects every declaration.
   */
  int EventHandlerLev;
  /**
   * Break count per block level; compileBreak accepts at most 19 per level even though breakAddr
   * rows hold 20.
   * Indexed by blkLevel and reset to 0 each time compileStatementBlock opens a block.
   */
  char[] numBreaks = new char[100];         // if in a for loop, how many 'break's queued up
  /**
   * Holds up to 20 pending break addresses for each of 100 block levels; the count for each level
   * is kept in numBreaks.
   * Each entry is the ebuf offset of the two-byte placeholder after a break jump opcode, patched to
   * the loop's exit address.
   */
  char breakAddr[][] = new char[100][20];   // break statement addresses for each block
  /**
   * For each stack level, the ebuf offset of the address that follows a short-circuit and/or
   * instruction, kept so that address can be patched later; stored as char, so offsets wrap above
   * 65535.
   * Indexed by stkLevel; when an AND operator is written, processOperator passes this level's
   * entry and epos to putAddr instead of writing an opcode.
   */
  char[] AndAddr = new char[40];            // queue of AndAddrs (for each operator)
  char[] OrAddr = new char[40];             // queue of OrAddrs
  /**
   * Offset of the address slot that the next initialised section declaration patches with its
   * code position. After each such group it moves to the slot emitted at the end of
   * varDeclaration.
   */
  char LastSectionAddr = SECTION_ADDR;
  /**
   * Has 2001 slots because CompileStatement rejects LineNo >= 2000, and endCompile writes entries
   * 0 through LineNo.
   * Indexed by LineNo and filled in skipFillerAndNewlines, with one entry per line number up to
   * 2000.
   */
  short[] LinePos = new short[2001];        // Array of execBuf index per source code line
  /**
   * Kind of block open at each level. Codes used by the structured statements: 161 IF, 1000 ELSE,
   * 1001 WHILE, 1002 REPEAT, 166 FOR, 162 SWITCH, 268 MENU. compileBreak refuses to cross 1003,
   * 1004 and the event-handler and MENU codes (191 to 999).
   * Indexed by block level. compileEventHandler writes one slot above the current blkLevel, and
   * after endBlock lowers blkLevel, blkType[blkLevel + 1] names the block just closed in the
   * empty-block message.
   */
  short[] blkType = new short[100];         // block type for each block level
  /**
   * Refers to the same array as ExecBuf, so writes through either name are shared. ExecBuf is
   * class-wide, so every instance writes into the same buffer.
   */
  byte[] ebuf = ExecBuf;                    // the buffer being compiled into
  /**
   * Tab level of the statement that opened each level; body lines must start at a column greater
   * than this.
   * The TabLev of the line that opened each block, stored when the block is entered.
   */
  byte[] blkIndent = new byte[100];         // tab level of each block
  /**
   * Licence level compared with each keyword's licType in putOperand; a keyword with a higher
   * level is rejected through verError.
   * A member keyword whose licType is higher than this is rejected in memberCmdOrFunc through
   * verError.
   */
  int LicType;                              // licence level available

  //
  // Operator-processing stuff
  //

  /**
   * Parallel stacks with 40 levels: opStack holds the pending operator index (-1 for none),
   * opd1Stack and opd2Stack hold the left and right operand type codes, and putOperand resets
   * DimsStack to 0 for each operand.
   * Index into the operator table per level; a negative value means no operator is pending, and
   * processOperator sets -1 after writing one.
   */
  byte[] opStack = new byte[40];            // operator stack
  byte[] opd1Stack = new byte[40];          // the operand (1) preceding this operator
  byte[] opd2Stack = new byte[40];          // the operand (2) following this operator
  /**
   * Holds, per stkLevel, the dimension count of the expression compiled at that level.
   * Written by putVar when a whole array is pushed as a pointer, at the current stkLevel. After
   * putExpr, varAssignment reads the entry at the result's level to reject array results.
   */
  byte[] DimsStack = new byte[40];          // dims of array operands pushed as pointers
  /**
   * Bounds both the create and the search loops; if it is 0, no symbol can be created and every
   * declaration reports the table as full.
   */
  int maxSymbols;                           // number of global symbols
  int SessNo;
  int HoldPos;
  short HoldLineNo;
  /**
   * A value of -1 means no unreachable block. It is set to blkLevel after keyword 433 and reset at
   * every statement, so only the statement that follows directly is checked. compileReturn and
   * compileBreak also set it, to the level at which code became unreachable after RETURN or BREAK.
   */
  byte unreachBlkLev = -1;
  int Warnings;
  String WarningStr;
  /**
   * Stays true until the first endSection or the first defineSubr, whichever comes first,
   * appends byte -76 and clears it, so the byte -76 is written exactly once.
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
    licensor = new Licensor(Activity);
    LicType = licType;
    maxSymbols = MAX_VARS;
    Including = false;

    for (int k = 0; k < HDR_LEN; k++)
      ebuf[k] = 0;
    ebuf[0] = RUN_VERSION;
    Pos = 0;
    // Each iteration handles one line. The inner loop stops on the '\n', and the for loop's Pos++
    // steps over it. An include's terminating 0 gets an iteration of its own, to return from it.
    for (; Pos < Bytes || Including; Pos++) {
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
        int symNo = declareGlobalSymbol(name, SUBR, 0);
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
      // including file; one step back lets the next iteration count the rest of the include line.
      if (Including &&  Buf[Pos] == 0) {
        finishInclude ();
        Pos--;
      }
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
    if (LineNo >= MAX_LINES)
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
      if (keyword.code == ARGS)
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
      if (keyword.code == FOR)
        return compileFor();
      if (keyword.code == SWITCH)
        return compileSwitch();
      if (keyword.code == MENU)
        return compileMenu();
      if (keyword.code == 1100 && blkType[blkLevel] != 1002)
        return cError("UNTIL without matching REPEAT");
      if (keyword.code == RETURN) {
        if (! compileReturn())
          return false;
      }
      else if (keyword.code == 1103) {
        compileBreak();
      }
      else if (keyword.code == GRADIENT) {
        if (! compileGradient())
          return false;
      }
      else if (keyword.code == POLYGON) {
        if (! compilePolygon())
          return false;
      }
      else if (keyword.code == WRITE_BOOL) {
        if (! compileWrite())
          return false;
      }
      else if (keyword.category >= 3 && keyword.category <= 39) {
        // When putSysFunc returns a nonzero value, byte 8 is appended after its output.
        if (putSysFunc(keyword, 0, true) != 0)
          ebuf[epos++] = POP_STACK;
      }
      else {
        if (! compileKwdArgs(keyword, 0))
          return false;
        // Code 1100 is emitted as instruction 161 rather than under its own code.
        putInstruction (keyword.code == 1100 ? BNE : keyword.code); 
      }
      // These codes are followed by an event-handler body, which compileEventHandler compiles as
      // the rest of this statement.
      if (keyword.code == ONTOUCH || keyword.code == ONROTATE
        || keyword.code == ONMOVE || keyword.code == ONSAVE
        || keyword.code == ONQUIT || keyword.code == ONWAIT) {
        return compileEventHandler(keyword.code);
      }
      if (keyword.code == BNE) {
        if (! compileIfAndWhile (str, startEpos))
          return false;
        if (compErrors > 0)
          return false;
        return true;
      }
      if (keyword.code == END)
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
    if (epos > MAX_RUN_LEN)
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
    putAddr(END_POS, epos);
    // Records the error but keeps going, so the symbol diagnostics below are still reported.
    if (epos > 65535)
      cError ("Code is too big: " + epos + " bytes (max is 65535 bytes)");

    // check all variables were assigned a value and are used
    for (int symNo = 0; symNo < maxSymbols; symNo++) {
      if (Symbol[symNo] == null)
        break;
      // Subroutine entries (type -128) are never checked for assignment or use.
      if (Symbol[symNo].type != SUBR) {
        if (Symbol[symNo].assigned == false) {
          String explanatoryNote = "";
          if (Symbol[symNo].eventHandler == true)
            explanatoryNote = ".\n\n(N.B. Event handlers can't use local variables in a proc or func because event handlers are executed later)";
          cError("Global variable " + Symbol[symNo].name + " is never assigned a value",
            Symbol[symNo].lineNo, Symbol[symNo].colNo, Symbol[symNo].colNo, explanatoryNote);
        }
      }
      if (Symbol[symNo].type != SUBR && Symbol[symNo].used == false)
        warning(Symbol[symNo].name + " is never used", Symbol[symNo].lineNo, Symbol[symNo].colNo, Symbol[symNo].colNo);
    }

    // put line positions into exe file
    putAddr(LINE_NOS, LineNo + 1);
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
      ebuf[epos++] = (byte) SUSPEND;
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

  /*
   * Compiles declarations and non-keyword statements into bytes in ebuf, reading source characters
   * from Buf at Pos and advancing both Pos and epos. Each compile method parses its statement,
   * records names in the Symbol table (or the local table via local()), and emits instruction codes
   * through putInstruction followed by raw operand bytes. The scope flags InMainCode, InSectionHdr,
   * InSubr and blkLevel decide which statements are allowed and whether a symbol is marked staticVar
   * or sectionVar. Statements end through endOfStatement or an equivalent check. Initialised
   * declarations in section headers are chained through LastSectionAddr.
   */

	/**
	 * Enum constants are always global symbols, even inside a sub, where they are only flagged
	 * staticVar. Values run from a counter that an explicit "=" resets. For example, "enum A, B=5,
	 * C" gives A=0, B=5, C=6.
	 */
	boolean compileEnum()
	{
		if (!InMainCode && !InSectionHdr)
			if (!InSubr)
			return cError("'enum' cannot be used here");

		skipFillerAndNewlines(false);
		int def = 0;
		
		do {
			String name = getIdentifier("constant name");

			// A type other than 3 means the name carried a type suffix, which enums reject.
			if (getSymbolType() != 3)
				return cError("enum names cannot have a suffix");

			int i = declareGlobalSymbol(name, ENUM, 0);
			// A negative index means the declaration failed and cError has presumably already
			// reported it, so the method just returns false.
			if (i<0)
				return false;

			setSymbolDeclOrUsedPos(Symbol[i]);
			
			skipFiller();

			if (Buf[Pos]=='=') {
				CurrTokenPos = ++Pos;
				skipFiller();
				def = getIntVal();
				skipFiller();
			}

			// Repeating an enum is allowed only when the value matches and the earlier definition
			// was made in the same kind of scope. These checks apply only to names already
			// assigned.
			if (Symbol[i].assigned && InSubr && !Symbol[i].staticVar) {
				return cError("Enum is defined in a func or proc, but was previously defined not in a func or proc");
			}
			
			if (Symbol[i].assigned && InSectionHdr && !Symbol[i].sectionVar) {
				return cError("Enum is defined in a section, but was previously defined not in a section");
			}

			if (Symbol[i].assigned && Symbol[i].val != def)
				return cError("Constant '"+name+"' has already been assigned a value (look at previous ENUMs)");

			Symbol[i].val = def;
			Symbol[i].assigned = true;

			// the next enum without an explicit value gets the following number
			def++;

			if (InSubr)
				Symbol[i].staticVar = true;
			else if (InSectionHdr)
				Symbol[i].sectionVar = true;

			// Only a comma continues the list. Newlines may follow the comma, so a list can span
			// lines.
			if (Buf[Pos]!=',')
			{
				break;
			}
			Pos++;
			skipFillerAndNewlines(false);
		} while (true);

		return endOfStatement();
	}

	// Compile the ARGS command
	boolean compileArgsCmd()
	{
		// Fixed arrays of 16 entries. The limit check after each comma stops a seventeenth
		// argument before it is stored.
		byte [] argType = new byte[16];
		byte [] argSym = new byte[16];

		// ARGS is accepted only at top level outside any sub.
		if (blkLevel != 0 || InSubr )
			return cError ("ARGS cannot be inside a control structure (" +
								ctrlStruct(blkType[blkLevel]) + ")");

		int argCnt = 0;
		String name;

		do
		{
			skipFiller();

			argType[argCnt] = getIdfrType();
			name = getIdentifier ("argument name");
			if (name == null)
				return false;
			// declare global var with name as arg
			argType[argCnt] = chkSuffix (argType[argCnt]);
			skipFiller();

			int sym = declareGlobalVar(name, argType[argCnt]);
			if (sym<0)
				return false;
			argSym[argCnt++] = (byte) sym;
			if (Buf[Pos]!=',')
				break;
			Pos++;
			skipFillerAndNewlines(false);

			if (argCnt >= 16)
				return cError ("Maximum of 16 arguments for ARGS command");
		} while (true);

		if (!endOfStatement())
			return false;
		// Emits the symbol number of the first argument and the count, then the argument types
		// from last to first. For three arguments the bytes are argSym[0], 3, argType[2],
		// argType[1], argType[0].
		putInstruction(ARGS);

		ebuf[epos++] = argSym[0];
		ebuf[epos++] = (byte) argCnt;
		while (--argCnt >= 0)
			ebuf[epos++] = argType[argCnt];

		return true;
	}

	// returns true for success
	boolean endOfStatement()
	{
		skipFiller();
		// A zero byte counts as end of input. Only ';' or ':' is consumed, so a newline is left
		// for the caller.
		if (Buf[Pos]!=';' && Buf[Pos]!=':' && Buf[Pos]!='\r' && Buf[Pos]!='\n' && Buf[Pos]!=0)
			return cError("A colon, semicolon or newline was expected");

		if (Buf[Pos]==';' || Buf[Pos]==':')
			Pos++;
		return true;
	}

	// statement starting with 'var' or 'local' or 'const'
	boolean varDeclaration(boolean isLocal, boolean isConst, byte givenType)
	{
		if (isConst && InSubr)
			return cError ("local 'const' not currently implemented");
		
		if (!InMainCode && !InSectionHdr &&!InSubr)
			return cError ("'var' or 'local' or 'const' cannot be used here");

		byte varType = 0;

		FuncWithHandler = false;

		skipFillerAndNewlines(false);
		// true until an initialised declaration in a section header has been linked to the previous section address
		boolean first = true;

		do
		{
			byte prevType;

			if (givenType != 0) {
				prevType = varType;
				varType = givenType;
			}
			else {
				skipFiller();
				byte iType = getIdfrType();
				if (iType != 0) {
					varType = iType;
				}
				prevType = varType;
			}

			String name = getIdentifier(isConst ? "constant name" : "variable name");
			if (name==null)
				return false;
			
			byte suffixType = getSuffix(varType);

			skipFiller();

			int localNo;

			if (isConst && Buf[Pos]!='=' && Buf[Pos]!='[')
				return cError ("A constant must be assigned a value when declared");

			if (Buf[Pos]=='=') { // simple var
				// A global may be initialised only at block level 0, or at level 1 inside a sub,
				// which is the sub body itself.
				if (!isLocal) {
					if (blkLevel!=0 && (!InSubr || blkLevel>1))
						return cError ("Global variable declaration cannot be initialised inside a control structure (" +
								ctrlStruct(blkType[blkLevel]) + ")");
				}

				if (isLocal)
					localNo = declareLocalVar(name, suffixType);
				else
					localNo = -1;

				int marker = 0;
				if (!isLocal) {
					if (InSubr) {
						// Inside a sub, a global's initialisation is preceded by instruction 181
						// and a placeholder address. The placeholder is patched further down to the
						// position just after the initialisation code.
						putInstruction(EXEC_ONCE);
						marker = epos;
						// make room for the address patched in after the initialisation code
						putAddr(0);
					}
					else if (InSectionHdr && first) {
						// The first initialised declaration in a section header patches the
						// previous section's slot with the current position.
						putAddr(LastSectionAddr, epos);
						first = false;
					}
				}
				if (!varAssignment(name, suffixType, true, isConst))
					return(false);

				if (InSubr && !isLocal) {
					putAddr(marker, epos);
				}
			}
			else if (Buf[Pos]=='[') { // var array, e.g. var arr[]
				// Array declarations get the same block-level restriction as initialised globals.
				if (blkLevel!=0 && (!InSubr || blkLevel>1))
					return cError ("Global array declaration cannot be inside a control structure (" +
								ctrlStruct(blkType[blkLevel]) + ")");

				int marker = 0;
				if (InSubr && !isLocal) {
					putInstruction(EXEC_ONCE);
					marker = epos;
					putAddr(0);
				}
				else if (InSectionHdr && first) {
					putAddr(LastSectionAddr, epos);
					first = false;
				}

				byte dims = putArrayDims();
				skipFiller();

				byte symbType = 3;
	
				if (suffixType != 0)
					symbType = suffixType;

				int symvar;
				if (isLocal)
					symvar = declareLocalSymbol(name, isConst ? USER_CONST : symbType, dims);
				else
					symvar = declareGlobalSymbol(name, isConst ? USER_CONST : symbType, dims);
				if (symvar<0)
					return false;

				// A global array can be declared only once, because the first declaration sets
				// assigned.
				if (!isLocal && Symbol[symvar].assigned)
					return cError ("Array '" + name + "' has already been declared");

				symbolDef def = isLocal ? local(symvar) : Symbol[symvar];

				if (isConst) {
					def.retType = symbType;
				}

				setSymbolDeclOrUsedPos(def);
				def.assigned = true;

				if (InSubr && !isLocal) {
					def.staticVar = true;
				}
				else if (InSectionHdr)
					def.sectionVar = true;

				putInstruction(ARRAY_DEF);

				int instrPointer = epos;
				// Packs the local flag into bit 7, the element type into the low bits and dims-1
				// into bits 5 and 6. For example, a local 2-dimensional array of type 3 gives
				// 128|3|32 = 163.
				ebuf[epos++] = (byte) ((isLocal ? 128 : 0) | symbType | ((dims-1)<<5));
				ebuf[epos++] = (byte) symvar;

				if (isConst && Buf[Pos]!='=') {
					return cError ("A constant array must be assigned values when declared");
				}

				// now do like ARR[]=
				if (Buf[Pos]=='=') {
					// Receives the position of the packed header byte, along with the symbol and
					// dimensions, to compile the "=" initialiser.
					if (!wholeArrayOrSliceAssignment(suffixType, dims, isLocal, symvar, false, 0, instrPointer))
						return false;
					// An untyped constant array took its element type from the values into type:
					// keep the type in retType and the symbol constant.
					if (isConst && def.type != USER_CONST) {
						def.retType = def.type;
						def.type = USER_CONST;
					}
				}

				if (InSubr && !isLocal) {
					putAddr(marker, epos);
				}
				localNo = -1;
			}
			else {
				if (isLocal) { // local variable was just name
					localNo = declareLocalVar(name, suffixType);
				}
				else {
					if (InSectionHdr) {
						// Only a name that is marked inclVar may be reused as a section variable.
						// A constant name cannot be reused as a variable at all.
						int result = searchGlobalSymbol(name, suffixType);
						if (result >= 0) {
							if (!Symbol[result].inclVar)
								return cError("'" + name + "' has already been used as a global variable or const, so cannot be declared as a section variable");

							if (!isConst && Symbol[result].type == USER_CONST)
								return cError("'" + name + "' has already been used as a constant, so cannot be declared as a variable");
						}
					}
					int no = declareGlobalVar(name, suffixType);
					if (no<0)
						return false;

					setSymbolDeclOrUsedPos(Symbol[no]);

					if (InSubr)
						Symbol[no].staticVar = true;
					else if (InSectionHdr)
						Symbol[no].sectionVar = true;

					localNo = -1;
				}
			}

			// a local without a known type defaults to float
			if (localNo>=0 && local(localNo).type==0)
				local(localNo).type = 3;

			if (Buf[Pos]!=',')
			{
				break;
			}
			Pos++;
			skipFillerAndNewlines(false);
			varType = prevType;
		} while (true);

		// Closes a section group that had initialisers with instruction 160 and a new slot, filled
		// with 16, for the next section to patch.
		if (InSectionHdr && !first) {
			putInstruction(GOTO);
			LastSectionAddr = (char) epos;
			putAddr(HDR_LEN);
		}
		skipFiller();

		if ((Buf[Pos]!=';') && (Buf[Pos]!=':') &&
				(Buf[Pos]!='\r') && (Buf[Pos]!='\n') && (Buf[Pos]!=0) && !FuncWithHandler) {
			return cError ("A colon, semicolon or newline was expected (not '" +
						getToken() + "')");
		}

		if (Buf[Pos]==';' || Buf[Pos]==':')
			Pos++;

		return true;
	} // end varDeclaration(s)

	boolean compileNonKeyword(String s) {
		// Saves the identifier's line and column span before parsing moves on, so the final error
		// can underline the name itself.
		short nameLineNo = LineNo;
		int nameStart = CurrTokenPos - LineSrcPos;
		int nameEnd = Pos - LineSrcPos;
		byte suffixType;
		short sym;

		// for error messages
		nameEnd--;

		suffixType = getRawSymbolType();

		sym = (short) searchGlobalSymbol(s, (byte) 0);

		// Compiles the call. If the result is neither used for member access nor void, byte 8 is
		// emitted to discard it.
		if (sym>=0 && Symbol[sym].type==SUBR) { // function or procedure call
			if (!compileSubrCall(Symbol[sym], sym))
				return false;

			// Member vars/functions can be applied to the result of a function call
			// (we must exclude .. because that is used with arrays and is different)
			if (Buf[Pos]=='.' && Buf[Pos+1]!='.') {
				if (!putMemberCmdOrFunc(Symbol[sym].retType)) return(false);
			}
			else {
				// discard the unused return value
				if (Symbol[sym].retType != 0)
					ebuf[epos++] = POP_STACK;
			}
		}
		else {
			skipFiller();

			// Handles "=", "+=" and "-=". The constant flag is true only for a known global of
			// type -126, so varAssignment can reject a write to it.
			if (Buf[Pos]=='=' ||
					Buf[Pos+1]=='=' && (Buf[Pos]=='+' || Buf[Pos]=='-')) {
				if (!varAssignment(s, suffixType, false, (sym<0 || Symbol[sym].type!=USER_CONST) ? false : true))
					return false;
			}
			else if (Buf[Pos]=='[') {
				int arraySym;
				boolean isLocalArray;
				byte dims;
				byte elemType;
				// Emits the index expressions and returns how many were given.
				int dimensions = putArrayDims();

				arraySym = findLocalVar(s, suffixType);
				if (arraySym<0) {
					arraySym = searchGlobalSymbol(s, suffixType);
					if (arraySym<0) {
						return cError("Symbol '" + s + "' not defined");
					}
					isLocalArray = false;
				}
				else
					isLocalArray = true;

				dims = (isLocalArray ? local(arraySym) : Symbol[arraySym]).dims;

				// More indices than declared is an error. Fewer indices form a slice, which may
				// only be assigned whole.
				if (dimensions>dims) {
					return cError("Symbol '" + s + "' is already defined as a " + dimsName(dims) + " - can't be used as a " + dimsName(dimensions));
				}

				elemType = (isLocalArray ? local(arraySym) : Symbol[arraySym]).type;

				skipFiller();

				if (dimensions<dims) {
					if (Buf[Pos]!='=') {
						return cError("Array slice cannot be used here");
					}
					else {
						if (elemType==USER_CONST)
							return cError("A constant array can only be declared or assigned a value once");

						// The slice keeps the remaining dimensions. For example, a 3-dimensional
						// array with one index gives a 2-dimensional slice.
						return wholeArrayOrSliceAssignment(elemType, (byte)(dims-dimensions), isLocalArray, arraySym, true, dims, 0);
					}
				}

				if (Buf[Pos]=='.' && Buf[Pos+1]!='.') { // member access on an array element
					(isLocalArray ? local(arraySym) : Symbol[arraySym]).used = true;
					if (elemType==USER_CONST)
						elemType = Symbol[arraySym].retType;

					if (isLocalArray) {
						// Loads the element for member access with opcode 59+n for locals or 51+n
						// for globals, where n is the index count. For example, two indices on a
						// global give 53.
						putInstruction(59 + dimensions);
						ebuf[epos++] = elemType;
					}
					else {
						putInstruction(51 + dimensions);
						ebuf[epos++] = elemType;
					}
					ebuf[epos++] = (byte) arraySym;
					return putMemberCmdOrFunc(elemType);
				}

				skipFiller();
				CurrTokenPos = Pos;
				// Holds '+', '-' or '='. After a '+' or '-' is skipped, the next character must
				// still be '='.
				byte adjust = Buf[Pos];
				if (adjust=='+' || adjust=='-') {
					if (elemType==USER_CONST)
						return cError("+= and -= cannot be used with const arrays");

					if (elemType!=2 && elemType!=3 && elemType!=4)
						return cError("+= and -= can only be used with numeric arrays");

					Pos++;
				}

				if (Buf[Pos]!='=') {
					return cError("= was expected, not " + getToken());
				}

				if (elemType==USER_CONST)
					return cError("A constant array can only be declared or assigned a value once");

				Pos++;
				skipFillerAndNewlines(false);

				int oldPos = Pos;
				byte valueType = putExpr(0, false);
				// Types 2 and 3 are accepted for each other and for type 4; any other mismatch is
				// reported.
				if (!(valueType==elemType || (valueType==2 && elemType==3) || (valueType==3 && elemType==2) || (elemType==4 && (valueType==2 || valueType==3))))
					cError("Expected " + typeName(elemType) + ", not " + typeName(valueType) + " value to be assigned",
							LineNo, oldPos - LineSrcPos, Pos - LineSrcPos, "");

				// A plain store uses 54+n for globals or 62+n for locals. A compound store uses
				// 58/59 or 66/67 with a packed byte, e.g. a 2-dimensional type-3 array gives
				// (1<<5)|3 = 35.
				if (adjust=='=') {
					if (isLocalArray) {
						putInstruction(62 + dimensions);
						ebuf[epos++] = elemType;
					}
					else {
						putInstruction(54 + dimensions);
						ebuf[epos++] = elemType;
					}
				}
				else { // += or -=
					putInstruction(isLocalArray ? (adjust=='+' ? LOCAL_ARR_PLUS_EQ : LOCAL_ARR_MINUS_EQ) : (adjust=='+' ? ARR_PLUS_EQ : ARR_MINUS_EQ));
					putByte(((dimensions-1)<<5) | elemType);
				}
				ebuf[epos++] = (byte) arraySym;
			}
			else if (Buf[Pos]=='.' && Buf[Pos+1]!='.') { // Command or function. NOTE that we must exclude .. because that is used with arrays and is different
				// Locals are searched before globals. The variable is pushed with opcode 20+type
				// for a local or 10+type for a global, followed by its number, before member
				// dispatch.
				int varNo = findLocalVar(s, suffixType);
				byte varType;
	
				if (varNo>=0) {
					varType = (local(varNo).type == USER_CONST ? local(varNo).retType : local(varNo).type);
					ebuf[epos++] = (byte) (varType<32 ? 20 + varType : 20);
				}
				else if ((varNo = chkForGlobalSymbol(s, suffixType, 0))<0) {
					return false;
				}
				else {
					Symbol[varNo].used = true;
					varType = (Symbol[varNo].type == USER_CONST ? Symbol[varNo].retType : Symbol[varNo].type);
					ebuf[epos++] = (byte) (varType<32 ? 10 + varType : 10);
				}

				ebuf[epos++] = (byte) varNo;
				if (!putMemberCmdOrFunc(varType)) return(false);
			}
			else {
				// Error: bad statement or command
				return cError("'" + s + "' is not a command or system function", nameLineNo, nameStart, nameEnd, "");
			}

		}

		return true;
	} // end compileNonKeyword(s)

	/**
	 * Compiles the member variable, command or function after the dot for a value of type ftype.
	 */
	boolean putMemberCmdOrFunc(byte ftype)
	{
		// member var or cmd/func
		byte memberInfo = memberCmdOrFunc(ftype, true);

		// A result below 2 is a failure. Results from 3 to 39 get byte 8, the same byte compileNonKeyword
		// uses to drop an unused call result.
		if (memberInfo<2)
			return false;
		// discard an unused returned value
		if (memberInfo >= 3 && memberInfo <= 39) {
			ebuf[epos++] = POP_STACK;
		}

		return true;
	}

  /*
   * Compiles Simples statements into bytecode by writing opcodes and operands into ebuf at epos,
   * while the Parser side scans Buf through Pos. Names are kept in three symbol tables: Symbol for
   * globals, localVar for PROC/FUNC variables and intrptVar for event handlers. varAssignment
   * compiles scalar assignments and passes whole-array assignments to wholeArrayOrSliceAssignment.
   * That method handles an array or slice on the right and otherwise falls back to a single fill
   * value or to compileArrayValues for brace lists. defineSubr compiles a PROC or FUNC body only if
   * the name was already entered as a symbol, and it backpatches the call sites recorded in call[].
   */

    /**
     * Entered with Pos on '=' or on the '+'/'-' of '+='/'-='. A name is looked up as a local first
     * and then as a global. Unknown globals are declared here, and every error returns false
     * through cError.
     */
    boolean varAssignment(String Id, byte Type, boolean NewVar, boolean IsConst) {
        int index = findLocalVar(Id, Type), globSymNo = -1;
        boolean IsPendingLocalVar = index >= 0;   // if a local variable
        // ch is captured before Pos moves, so the operator tests further down still see '=', '+'
        // or '-' after Pos has passed it.
        byte ch = Buf[Pos], dims = 0;
        if (IsPendingLocalVar) {	// if this local variable has already been declared
            Type = local(index).type;
            dims = local(index).dims;
        } else {	// not a local var .. see if global
            globSymNo = searchGlobalSymbol(Id, Type);
            if (globSymNo >= 0) {	// if global symbol found
                Type = Symbol[globSymNo].type;
                dims = Symbol[globSymNo].dims;
                // Type -126 marks constants, since that is the type declareGlobalSymbol receives
                // when IsConst is set. Together these checks reject any second assignment to an
                // existing constant.
                if (IsConst && Type != USER_CONST)
                    return cError("'" + Id + "' has already been used as a variable, so cannot be declared as a constant");
                if (!IsConst && Type == USER_CONST)
                    return cError("'" + Id + "' has already been used as a constant, so cannot be declared as a variable");
                if (Type == USER_CONST)
                    return cError("A constant can only be declared or assigned a value once");
            }
        }
        if (dims > 0) {	// if this is an array
            if (ch == '=') {			// assigning an array
                // Only global arrays are checked for a repeated declaration; local arrays go
                // straight to the array assignment.
                if (!IsPendingLocalVar && NewVar && Symbol[globSymNo].assigned)
                    return cError("Array '" + Id + "' has already been declared or assigned a value");
                return wholeArrayOrSliceAssignment(Type, dims, IsPendingLocalVar, IsPendingLocalVar ? index : globSymNo, false, 0, 0);
            } else if (ch == '+' || ch == '-') {	// can't use '+=' or '-=' for entire array assignment
                return cError("+= and -= cannot be used with whole arrays");
            }
        }
        // For "x += 1" Pos sits on '+', so two bumps are needed to reach the expression.
        if (ch == '+' || ch == '-') ++Pos;		// if +=, or -= bump past the '+' or '-'
        ++Pos;		// bump past the '='
        skipFillerAndNewlines(false);
        byte type2 = putExpr(0, false);
        // A dims entry above 0 at the result's stack level means the expression produced an array.
        if (DimsStack[stkLevel] > 0) return cError("Array cannot be assigned to a normal variable");
        // An untyped target takes the expression's type, with type 2 widened to 3; for example,
        // putExpr returning 2 makes the variable type 3. Only a new local stores this back here; a
        // new global gets it from declareGlobalSymbol below.
        if (Type == 0) {	// type not yet known: take it from the expression
            Type = type2;
            if (type2 == 2) Type = 3;
            if (index >= 0 && NewVar) local(index).type = Type;
        }
        // The compound operators are limited to types 2, 3 and 4, which the error message calls
        // numeric.
        if ((ch == '+' || ch == '-') && Type != 3 && Type != 2 && Type != 4)
            return cError("+= and -= can only be used with numeric variables");
        // A type-3 target adopts the expression's own type, which may be 3, 6, 7, 8 or 32–37. The
        // opcode emitted below then uses that type instead of 3.
        if (Type == 3) {
            if (type2 == 2) type2 = 3;
            if (type2 != 3 && type2 != 6 && type2 != 7 && type2 != 8 && (type2 < 32 || type2 > 37))
                return cError("Assigned expression must be integer, bitmap, audio or a type of window, not " + typeName(type2));
            Type = type2;
        } else if (Type != type2 && !(Type == 2 && type2 == 3) && !(Type == 4 && (type2 == 3 || type2 == 2)))
            return cError("Assigned expression must be " + typeName(Type) + " (not " + typeName(type2) + ")");
        // Local opcodes: '=' gives Type+40, or 40 when Type is 32 or above; '+=' gives
        // 126+(Type-2) and '-=' gives 129+(Type-2). For example, a type-4 local with '-=' gives
        // 131, which is stored as the byte -125.
        if (index >= 0) { // local variable: instruction followed by local index
            if (ch == '=') {
                ebuf[epos++] = (byte) (Type < 32 ? Type + 40 : 40);
            } else {
                ebuf[epos++] = (byte) ((ch == '+' ? LOCAL_CH_PLUS_EQ : LOCAL_CH_MINUS_EQ) + (Type - 2));
            }
            ebuf[epos++] = (byte) index;
            local(index).assigned = true;
        } else {
            // First assignment to an unknown global declares it, with type -126 when it is a
            // constant.
            if (globSymNo < 0) {
                globSymNo = declareGlobalSymbol(Id, IsConst ? USER_CONST : Type, 0);
            }
            // A negative index here means declareGlobalSymbol failed, and no further message is
            // added.
            if (globSymNo < 0) return false;
            if (NewVar && Symbol[globSymNo].assigned) return cError("Variable '" + Id + "' has already been declared or assigned a value");
            if (NewVar && Symbol[globSymNo].used) return cError("Variable '" + Id + "' has already been used before it is declared");
            // The constant's own type stays -126, so retType is where the type of its value is
            // kept.
            if (IsConst) Symbol[globSymNo].retType = Type; // only gets set if the previous error condition is not true
            if (NewVar) {
                if (InSubr) Symbol[globSymNo].staticVar = true;
                else if (InSectionHdr) Symbol[globSymNo].sectionVar = true;
            }
            setSymbolDeclOrUsedPos(Symbol[globSymNo]);
            if (ch == '=') {
                Symbol[globSymNo].assigned = true;
                // Global opcodes: '=' gives Type+30, or 30 when Type is 32 or above; '+=' gives
                // 120+(Type-2) and '-=' gives 123+(Type-2). For example, a type-3 global with '+='
                // gives 121.
                ebuf[epos++] = (byte) (Type < 32 ? Type + 30 : 30);
            } else ebuf[epos++] = (byte) ((ch == '+' ? CH_PLUS_EQ : CH_MINUS_EQ) + (Type - 2));
            ebuf[epos++] =  (byte)globSymNo;
            // For types of 32 and above the base opcode is shared, so the real type follows as an
            // extra operand byte.
            if (Type >= 32) ebuf[epos++] = Type;
        }
        return true;
    }

    /**
     * Entered with Pos on '='. The right side may be an array name with an optional [i] or [i,j]
     * subscript, a bracketed single fill value, or a brace list. The last two are parsed after
     * rewinding to the token start.
     */
    boolean wholeArrayOrSliceAssignment(byte Type, byte lhsDims, boolean local, int varIndexOrAddr, boolean slice, int rhsDims, int lenAddrPos) {
        log("wholeArrayOrSliceAssignment type=" + Type + " typeAddr=" + lenAddrPos);
        // can be assigning to a local array, global array or array slice
        int globSymNo;
        symbolDef rhsVar;
        ++Pos;
        skipFillerAndNewlines(false);
        String Id = getSymbol();		// name of an array on the right-hand side, if any
        if (Id.length() > 0 && !IsKeyword(Id)) {
            rhsVar = null;
            // This lookup checks globals before locals, which is the reverse of varAssignment's
            // order. The local lookup is passed the left side's Type.
            globSymNo = searchGlobalSymbol(Id, getSymbolType());
            boolean rhsLocal = globSymNo < 0;	// the source's own table, which the push opcodes below name
            if (rhsLocal) {
                int index = findLocalVar(Id, Type);
                if (index >= 0) rhsVar = local(index);
                globSymNo = index;
            } else rhsVar = Symbol[globSymNo];
            if (globSymNo < 0 || rhsVar.dims <= 0) ; // if variable not found, or not an array then fall through
            else {
                int dims = rhsVar.dims;
                boolean isSlice;
                skipFiller();
                // Each subscript removes one dimension; for example, b[2] on a 3D array leaves 2
                // dimensions, and that must equal lhsDims. Each index is compiled one stack level
                // up and stkLevel is then lowered again.
                if (Buf[Pos] == '[') {	// if array slice
                    ++Pos;
                    --dims;
                    putIntExpr(stkLevel + 1, false);
                    --stkLevel;
                    if (Buf[Pos] == ',') {
                        ++Pos;
                        --dims;
                        putIntExpr(stkLevel + 1, false);
                        --stkLevel;
                    }
                    if (Buf[Pos] != ']') cError("] expected to match [");
                    ++Pos;
                    if (lhsDims != dims || Type != rhsVar.type)
                        return cError("Array slice assignment must be to an array of the same type and same number of dimensions");
                    isSlice = true;
                } else {
                    if (lhsDims != rhsVar.dims || Type != rhsVar.type) {
                        log("type=" + Type + " rhsVar.type=" + rhsVar.type);
                        return cError("Array assignment must be to an array of the same type and same number of dimensions");
                    }
                    isSlice = false;
                }
                if (isSlice) {
                    // Opcode 84 is used when two subscripts were taken and 83 when one was,
                    // followed by the flag byte of type, dims and local bit.
                    putInstruction(((rhsVar.dims-dims) > 1)? ARRAY_SLICE2 : ARRAY_SLICE);
                    // Flag byte example: Type 4, lhsDims 2 and a local give 4 | 32 | 128 = 164.
                    putByte(Type | ((lhsDims-1)<<5) | (rhsLocal? 0x80 : 0));
                } else putInstruction(rhsLocal? LOCAL_WHOLE_ARRAY : WHOLE_ARRAY);
                putByte(globSymNo);
                // For a slice target, 86 is used when rhsDims exceeds lhsDims by more than 1 and
                // 85 otherwise; 82 assigns a whole array.
                putInstruction(slice ? (rhsDims-lhsDims>1? COPY_TO_ARRAY_SLICE2 : COPY_TO_ARRAY_SLICE) : ARRAY_COPY);		// assign array or array slice
                putByte(Type | ((lhsDims-1)<<5) | (local? 0x80 : 0));
                putByte(varIndexOrAddr);		// global index or local index
                rhsVar.used = true;
                return true;
            }
        }
        // The right side was not an array, so the scan restarts at the token so that '[' or '{'
        // can be examined.
        Pos = CurrTokenPos;
        if (slice) return cError("Array slice cannot be used here (cannot assign single value to array slice)");
        if (Buf[Pos] == '[') { // if clearing array to contain one value
            ++Pos;
            byte type2 = putExpr(stkLevel, false);
            // An untyped array takes its type from the first value when lenAddrPos is set. The
            // type byte already written at lenAddrPos is patched, and the symbol is updated in
            // intrptVar inside an event handler, in localVar otherwise for locals, or in Symbol
            // for globals. Without lenAddrPos the type defaults to 3.
            if (Type == 0) {
                if (lenAddrPos > 0) {
                    Type = type2;
                    if (Type == 2) Type = 3;
                    ebuf[lenAddrPos] = (byte) (Type | ((lhsDims-1)<<5) | (local? 0x80 : 0));
                    (local ? (EventHandlerLev>0? intrptVar : localVar) : Symbol)[varIndexOrAddr].type = Type;
                } else Type = 3;
            }
            if (type2 != Type && !(Type == 3 && type2 == 2) &&!(Type == 4 && (type2 == 3 || type2 == 2)))
                return cError("Expected type " + typeName(Type) + ", but value is " + typeName(type2));
            // Fills the whole array with the single value: opcodes 70–72 for globals and 73–75 for
            // locals, chosen by dimension count.
            putInstruction((local ? LOCAL_FILL_ARRAY_1D : FILL_ARRAY_1D) + lhsDims - 1);		// clear array and instantiate with one value
            ebuf[epos++] = Type;
            ebuf[epos++] = (byte) varIndexOrAddr;		// local or global variable index
            skipFiller();
            if (Buf[Pos++] != ']') return cError("Clear array: '[' without matching ']'");
            return true;
        }
        return compileArrayValues(Type, lhsDims, local, varIndexOrAddr, lenAddrPos, false);
    }

    /**
     * For every element it pushes the integer indices (outer and row only as dimensions require),
     * then the value, then a store opcode. A 1D array takes {a,b}, a 2D array takes rows inside an
     * optional outer brace pair, and a 3D array takes a further optional outer pair.
     */
    boolean compileArrayValues(byte Type, byte lhsDims, boolean local, int varIndexOrAddr, int lenAddrPos, boolean slice) {
        log("compileArrayValues type="+Type+" typeAddr="+lenAddrPos);
        boolean insertingValue = false, isNestedBraces = false, isDblBraces = false, isTrplBraces = false;
        int dim = 0, outer = 0, row = 0;
        if (lhsDims>=3 && Buf[Pos]=='{') {	//  if extra braces pair for 3D array
            ++Pos;
            skipFillerAndNewlines(false);
            isTrplBraces = true;
        }
    nextIndex:
        while (true) {
            skipFillerAndNewlines(false);
            row = 0;
            if (lhsDims >= 2 && Buf[Pos] == '{') { //  if extra braces pair for 2D-3D array
                ++Pos;
                isDblBraces = true;
            }
        nextMdIndex:
            while (true) {
                skipFillerAndNewlines(false);
                if (Buf[Pos] != '{') {
                    return cError((lhsDims<=1)? "Braces {} required for assignment of values to an array" : "(Extra) braces {} required for assignment of values to a "+lhsDims+"D array");
                }
                if (Buf[Pos] == '{') {
                    ++Pos;
                    insertingValue = true;
                    isNestedBraces = true;
                }
                while (true) {
                    skipFillerAndNewlines(false);
                    // Example: a 2D list {{1,2},{3}} emits the index pairs (0,0), (0,1) and (1,0),
                    // each followed by its value.
                    if (lhsDims >= 3) putIntVal(outer);		// add in Outer, Row and Index if lhsDims>2
                    if (lhsDims >= 2) putIntVal(row);		// if lhsDims>1
                    putIntVal(dim++);				// Index

                    byte type2 = putExpr(stkLevel, false); // put expression of type Type
                    if (Type == 0) {
                        if (lenAddrPos > 0) {
                            Type = type2;
                            if (Type == 2) Type = 3;
                            ebuf[lenAddrPos] = (byte) (Type | ((lhsDims-1)<<5) | (local? 0x80 : 0));
                            (local ? (EventHandlerLev>0? intrptVar : localVar) : Symbol)[varIndexOrAddr].type = Type;
                        } else Type = 3;
                    }
                    if (type2 != Type && !(Type == 3 && type2 == 2) && !(Type == 4 && (type2 == 3 || type2 == 2) ))
                        return cError("Expected type " + typeName(Type) + ", but value is " + typeName(type2));
                    // Store opcodes are 76+ for slices, 63+ for locals and 55+ for globals, offset
                    // by dims-1. Slices take no variable index byte.
                    if (slice) { // if assigning to array slice
                        putInstruction(STACK_ARR_1D_ASGN + lhsDims - 1);
                        putByte(Type);							// type of values to be assigned
                    } else if (local) { // if assigning to local array
                        putInstruction(LOCAL_ARR_1D_ASGN + lhsDims - 1);
                        putByte(Type);							// type of values to be assigned
                    } else { // if assigning to global array
                        putInstruction(ARR_1D_ASGN + lhsDims - 1);
                        putByte(Type);						// type of values to be assigned
                    }
                    if (!slice) ebuf[epos++] = (byte)varIndexOrAddr;				// local or global variable index

                    // A value followed by ".." fills the rest of the row: opcode 490 for 1D
                    // arrays, or 491/492 for 2D arrays depending on whether a row brace is open.
                    // It ends the current row and is rejected for 3D arrays.
                    if (Buf[Pos] == '.') {
                        if (Buf[++Pos] == '.') {	// ie. {1..}
                            if (lhsDims == 3) return cError(".. cannot be used with 3-dimensional arrays");
                            putInstruction(lhsDims > 1 ? (insertingValue? ARRAY_ROW_REPEAT : ARRAY_2D_REPEAT) : ARRAY_REPEAT);
                            ebuf[epos++] = Type;
                            ebuf[epos++] = (byte) varIndexOrAddr;	// local or global variable index
                            ++Pos;
                            break;
                        } else {
                            cError("Unexpected symbol '" + (char) Buf[Pos - 1] + "'");
                        }
                    } else if (Buf[Pos] == ',') ++Pos;
                    else break;			// close off the element
                }	// end while(true)

                skipFillerAndNewlines(false);
                // insertingValue is set whenever a row's '{' is consumed, so that row must close
                // with '}'.
                if (insertingValue) {
                    if (Buf[Pos] == '}') ++Pos;
                    else return cError("Array assignment: '{' without matching '}'");	// close off the row
                    insertingValue = false;
                } else if (isDblBraces && !isNestedBraces && Buf[Pos] == '}') {
                    ++Pos;
                    isDblBraces = false;
                } else break nextMdIndex;
                // A comma after a closed row starts the next row with the element index reset to
                // 0; a 1D list stops after its single brace group.
                if (lhsDims >= 2) {
                    ++row;
                    dim = 0;
                    skipFiller();
                    if (Buf[Pos] == ',') ++Pos;
                    else break;
                } else break;
            } // end while(true)
            // Closes the 2D pair of braces. For 3D arrays, a following comma advances outer and
            // restarts the outer loop, which resets row to 0.
            if (isDblBraces) {
                skipFillerAndNewlines(false);
                if (Buf[Pos] == '}') ++Pos;
                else return cError("Array assignment: '{' without matching '}'");
                isDblBraces = false;
                if (lhsDims >= 3) {
                    ++outer;
                    skipFiller();
                    if (Buf[Pos] == ',') {
                        ++Pos;
                        continue nextIndex;
                    }
                }
            }
            if (isTrplBraces) {		//  if extra braces pair for 3D arrays
                skipFillerAndNewlines(false);
                if (Buf[Pos] == '}') ++Pos;
                else return cError("Array assignment: outer '{' without matching '}'");
                isTrplBraces = false;
                skipFiller();
            }
            break;
        } // end while(true)
        return true;			// closing brace found
    }

    /**
     * Only allowed at block level 0. The name must already be a subroutine symbol (type -128), so
     * definitions must follow their declaration. Calls compiled earlier are backpatched here
     * before the body is compiled.
     */
    boolean defineSubr(boolean isProc) {
        if (blkLevel != 0) return cError("PROC/FUNC cannot be inside a control structure (" + ctrlStruct(blkType[blkLevel]) + ")");
        if (InMainCode) {
            ebuf[epos++] = (byte) SUSPEND;
            InMainCode = false;
        }
        InSectionHdr = false;
        skipFiller();
        // A FUNC may carry a leading type specifier; when there is none, SubrType is taken from
        // the name's suffix.
        SubrType = isProc ? 0 : getIdfrType();
        if (!isProc) skipFiller();
        String Id = getSymbol();
        if (Id.equals("")) return cError("No PROC/FUNC name given");
        byte type = isProc ? 0 : getSymbolType();
        // The code treats a suffix type of 3 as the plain name, so any other value means a PROC
        // was given a suffix.
        if (isProc && getSymbolType() != 3) return cError("PROC name cannot have a type suffix: " + Id);
        if (!isProc && SubrType == 0) SubrType = type;
        if (!isProc && type != SubrType && type != 3)
            return cError("Type specifier " + typeName(SubrType) + " does not match function name suffix " + typeName(type));
        int index = chkForGlobalSymbol(Id, SUBR, 0);	// ensure that this PROC or FUNC has already been declared
        if (index < 0) return cError("Undefined " + (isProc ? "PROC" : "FUNC") + " '" + Id + "'");
        setSymbolDeclOrUsedPos(Symbol[index]);
        // A negative result means the parameter list had a syntax error. Any earlier compile error
        // also stops the definition before call sites are patched.
        byte lastDeclAddr = getSubrArgs(Symbol[index]);			// 	get list of arguments
        if (lastDeclAddr < 0 || compErrors > 0) return false;			// if syntax error in parameter list
        // Every recorded call to this symbol gets epos, the address of the lastDeclAddr byte
        // written just below.
        for (int i = 0; i < numCalls; ++i) {		// update each call-site with the PROC/FUNC's address
            if (call[i] == null) break;
            if (call[i].symNo == index) {
                putAddr(call[i].addr, epos);
            }
        }
        Symbol[index].val = (short) epos;		// store PROC location
        ebuf[epos++] = lastDeclAddr;
        // Marks the body's block level as PROC (1003) or FUNC (1004) for compileStatementBlock.
        blkType[blkLevel+1] = isProc? (short) 1003 : (short) 1004;
        InSubr = true;
        if (Buf[Pos]==':' || Buf[Pos]==';') ++Pos;
        if (!compileStatementBlock(false)) return false;

        // Static variables declared inside this body are marked out of scope once the body ends.
        for (int i = 0; i < maxSymbols; ++i) {	// close off static symbols i.e. static variables or static arrays
            if (Symbol[i] == null) break;
            if (Symbol[i].staticVar)
                Symbol[i].outOfScope = true;
        }
        // A FUNC that runs off its end pushes a zero value of its declared type. For example, type
        // 8 pushes five integer zeros and then opcode 190, and type 37 pushes an empty string, four
        // integer zeros and false, then opcode 281 with a handler that is only its closing 179.
        if (!isProc) {	// default return value of a FUNC
            type = SubrType;
            if (type == 1) ebuf[epos++] = FALSE;
            else if (type == 3 || type == 2) putIntVal(0);
            else if (type == 4) putFloatVal(0.0000);
            else if (type == 5) {
                ebuf[epos++] = STR_VAL;
                ebuf[epos++] = (byte) 0;
            } else if (type == 6) {
                putInstruction(READ_BITMAP);
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
            } else if (type == 7) {
                putInstruction(READ_AUDIO);
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
            } else if (type == 8) {
                for(int i=0;i<5;++i) putIntVal(0);
                putInstruction(CREATE_WINDOW);
            } else if (type == 37) {
                ebuf[epos++] = STR_VAL;
                ebuf[epos++] = (byte) 0;
                for(int i=0;i<4;++i) putIntVal(0);
                ebuf[epos++] = FALSE;
                putInstruction(CREATE_BUTTON);
                putAddr(epos + 3);
                putInstruction(END_INTERRUPT);
            } else cError("No default return value for type " + typeName(SubrType));
        }
        // The byte -78 ends both PROC and FUNC bodies, after any default return value.
        ebuf[epos++] = (byte) RETURN;
        InSubr = false;
        return true;
    }

  /*
   * Compiles structured statements into bytes in ebuf, reading source from Buf at Pos and advancing
   * epos with every byte it emits. Nesting is tracked by blkLevel together with the parallel arrays
   * blkType, blkIndent, numBreaks and breakAddr, all indexed by level. A block ends when a line is
   * indented no deeper than the column that opened it. Forward jumps are emitted as placeholder
   * addresses and patched with putAddr(addr, epos) once the target is known. Break jumps are
   * collected per level and patched when their loop closes. Boolean compile methods return the
   * result of cError on failure.
   */

// Gets subroutine arguments from Buf; stores their types in aSub, or declares them as locals if aSub already has them
byte getSubrArgs(symbolDef aSub) {
	// ix counts parsed arguments and is the return value; -1 signals an error already reported.
	byte ix = 0, ixi = 0;
	boolean parens = false, savedVars = false;
	// A sub is parsed twice: the first pass records argument types in aSub, the second pass
	// (argType already set) declares the same names as locals.
	if (aSub.argType != null) {
		savedVars = true;			// argument types already known: declare the arguments as locals
	} else {
		aSub.argType = new byte[16]; aSub.argDims = new byte[16];
	}

	// Stops at the first null, so only a contiguous run of earlier locals is cleared.
	for (; ixi < MAX_LOCAL_VARS; ixi++) {
		if (localVar[ixi] != null)
			localVar[ixi] = null;
		else
			break;
	}
	skipFiller();
	if (Buf[Pos] == '(') {
		Pos++; skipFiller(); parens = true;
	}
	byte aDims;
	// Arguments come as a name (with optional type and array dimensions), separated by commas;
	// at the end of all the args, there may be a ')', newline, colon, semicolon or '{'
	do {	// Loop through all arguments in the line pointed to by Pos
		byte aType = getIdfrType();
		String aSymbol = getSymbol();
		// An empty name with no type ends the list. This is legal only before any argument, so
		// "()" gives 0 and a trailing comma is an error.
		if (aType != 0 || aSymbol.length() > 0) {		// type and or symbol detected
			if (IsKeyword(aSymbol)) {
				cError("Keyword '" + aSymbol + "' not expected here (argument name expected)");
				return -1;
			}
			aType = chkSuffix(aType);
			if (Buf[Pos] == '[') {				// are they array dimensions? (arrays are passed by ref)
				aDims = 1;
				// Dimensions are counted by commas inside the brackets: "a[]" gives 1 and "b[,]"
				// gives 2.
				while (Buf[++Pos] == ',') {
					aDims++;					// yes, count the dimensions
				}
				if (Buf[Pos] != ']') {
					cError("[ without ]");			// mismatched ']'
					return -1;
				}
				Pos++;
			}
			else {
				aDims = 0;
			}
			if (savedVars)
				declareLocalSymbol(aSymbol, aType, aDims);
			else {
				// Only the type and dimension count are stored on the first pass. Names are not
				// kept, which is why the second pass re-reads them.
				aSub.argType[ix] = aType; aSub.argDims[ix] = aDims;		// arrays are passed by ref
			}
			ix++;
		} else {
			if (ix != 0) {
				cError("An argument name was expected, not '" + getToken() + "'");
				return -1;
			}
			break;
		}
		if (Buf[Pos] != ',')
			break;
		// Checked only when another comma follows, so a 16th argument is stored at index 15 and a
		// 17th is rejected.
		if (ix >= 16) {
			cError("Too many arguments for proc or func, maximum is 16");
			return -1;
		}
		// A comma lets the argument list continue on the next line.
		Pos++; skipFillerAndNewlines(false); skipFiller();
	} while(true);
	skipFiller();
	if (parens) {
		if (Buf[Pos] != ')') {				// check for closing bracket
			cError("Expected ')' to match '('");
			return -1;
		}
		else Pos++;
	} else if (Buf[Pos] != '\n' && Buf[Pos] != ':' && Buf[Pos] != ';' && Buf[Pos] != '{') {
		cError("':' or ';' or newline expected, not '" + getToken() + "'");
		return -1;
	}
	skipFiller();
	return ix;
}

// Compiles RETURN
boolean compileReturn() {
	byte aType;
	if (EventHandlerLev <= 0 && !InSubr) {
		return cError("RETURN can only be used in a proc, a func or an ONROTATE, ONTOUCH, ONMOVE, ONSAVE, ONQUIT, ONWAIT, MENU, DIALOG or BUTTON block");
	}
	// Event-handler returns and type-0 subs compile no value. The only mismatch accepted is a
	// type-2 value in a type-3 function.
	if (EventHandlerLev <= 0 && SubrType != 0) {		// If non-event handler variable return, compile the value
		aType = putExpr(0, false);
		if (aType != SubrType && (SubrType != 3 || aType != 2))
			return cError("RETURN has type " + typeName(aType) + ", but function type is " + typeName(SubrType));
	}
	// Inside an event handler, RETURN closes the handler block instead of emitting the plain
	// return opcode 178. The handler's own level is found by stepping out of the IF, ELSE, loop
	// and SWITCH levels (161, 162, 166, 1000 and up) inside it; handler and MENU types lie between.
	if (EventHandlerLev > 0) {
		int aLevel = blkLevel;
		while (blkType[aLevel] < 191 || blkType[aLevel] >= 1000)
			aLevel--;
		endEventHandler(blkType[aLevel]);
	}
	else {
		putInstruction(RETURN);
	}
	// Marks the rest of the current block as unreachable.
	unreachBlkLev = blkLevel;
	return true;
}

// Compile REPEAT .. UNTIL
boolean compileRepeat() {
	// Loop-back target recorded before anything of the body is emitted.
	int aStart = epos;
	if (blkLevel >= 99)
		return cError("Too many nested control structures");
	blkIndent[++blkLevel] = TabLev; blkType[blkLevel] = 1002; numBreaks[blkLevel] = 0;
	skipFiller();
	if (Buf[Pos] == ':' || Buf[Pos] == ';')			// if line is repeat: or repeat;, skip it
		Pos++;
	do {
		skipFillerAndNewlines(true);
		if (chkSymbol().compareTo("until") == 0)		// check for UNTIL in the new line
			break;
	} while ((Pos - LineSrcPos) > blkIndent[blkLevel] && CompileStatement(false));	// do while on indent block
	skipFillerAndNewlines(true);
	if (chkSymbol().compareTo("until") != 0) {
		return cError("REPEAT without matching UNTIL");
	}
	if (Pos - LineSrcPos < blkIndent[blkLevel])
		return cError("UNTIL must not be indented less than its REPEAT");
	// The UNTIL line is compiled as a statement, and putAddr(aStart) then appends the loop-start
	// address as its jump operand.
	CompileStatement(false);
	putAddr(aStart);						// goto start
	// Breaks land just past the UNTIL's address operand.
	for (aStart = 0; aStart < numBreaks[blkLevel]; aStart++) {
		putAddr(breakAddr[blkLevel][aStart], epos);
	}
	endBlock();
	skipFiller();
	if (Buf[Pos] == ';' || Buf[Pos] == ':')
		Pos++;
	return true;
}

// Compiles IF and WHILE statements (assumes symbol if or while has been seen)
boolean compileIfAndWhile(String aSymbol, int aStart) {
	int pos, pos2 = 0, endAddr;
	pos = Pos;
	// The caller has already compiled the condition. This placeholder is the jump taken when it is
	// false, and it is patched to the end of the body or to the start of the ELSE.
	endAddr = putPlaceholderAddr();		// jump address past the block, filled in later
	// The body lives one level deeper; its type is set before compileStatementBlock so
	// compileBreak can see a WHILE.
	blkType[blkLevel + 1] = (short)(aSymbol.compareTo("if") == 0 ? 161 : 1001);
	Keywd = null;
	// THEN is optional. If the next symbol is not THEN, Pos is rewound so the symbol is compiled
	// as the first statement.
	if (aSymbol.compareTo("if") == 0) {				// skip to start of statement
		if (getSymbol().compareTo("then") == 0)
			skipFiller();
		else {
			Pos = pos;
		}
	}
	if (!compileStatementBlock(false)) return false;
	skipFillerAndNewlines(true);			// skip newlines preparing to check for a following ELSE
	pos = Pos;
	// Check for ELSE
	if (aSymbol.compareTo("while") == 0) {		// WHILE:
		// put in a loop back if this is a WHILE
		ebuf[epos++] = (byte)GOTO; putAddr(aStart);
	} else if (getSymbol().compareTo("else") == 0 && TabLev == blkIndent[blkLevel + 1]) {		// IF..ELSE
		// put in a jump to endif if this is an IF
		StmntStart = CurrTokenPos;
		// Jump 160 at the end of the IF body skips the ELSE block; pos2 holds its placeholder
		// offset.
		ebuf[epos++] = (byte)GOTO; pos2 = putPlaceholderAddr();
		unreachBlkLev = -1;							// the ELSE block is reachable
	} else {
		Pos = pos;
	}
	// Both while and if come here to release break statements
	putAddr(endAddr, epos);
	for (pos = 0; pos < numBreaks[blkLevel + 1]; pos++) {
		putAddr(breakAddr[blkLevel + 1][pos], epos);
	}
	if (pos2 != 0) {				// If it was an IF and we jumped around an else
		// The level is retagged so the ELSE body counts as an ELSE block, not an IF block.
		blkType[blkLevel + 1] = 1000;
		if (!compileStatementBlock(false))	// compile the else (stops at correct dedent level, which will be calling level)
			return false;
		putAddr(pos2, epos);			// fixup the jump around it
	}
	return true;
}

// Compiles a FOR statement
boolean compileFor() {
	String aSymbol; int pos, breakPos, pos2;
	byte aType, aLocal;
	boolean parens = false;
	skipFiller();
	// Accepted forms: "for [(] [var|local] name = start to end [step s] [)]", with the opening
	// bracket optional.
	if (Buf[Pos] == '(') parens = true;
	if (parens) Pos++;
	aSymbol = getSymbol();
	if (aSymbol.length() == 0) {
		return cError("A variable was expected, not '" + getToken() + "'");
	}
	else if (aSymbol.compareTo("var") == 0) {
		aType = getIdfrType();
		aSymbol = getIdentifier("variable name");
		aType = chkSuffix(aType);
		if (declareGlobalVar(aSymbol, aType) < 0) return false;		// var ix := 0
	}
	else if (aSymbol.compareTo("local") == 0) {
		aType = getIdfrType();
		aSymbol = getIdentifier("variable name");
		aType = chkSuffix(aType);
		if (declareLocalVar(aSymbol, aType) < 0) return false;		// local ix := 0
	}
	else {
		aType = getRawSymbolType();
		if (IsKeyword(aSymbol)) {
			return cError("Keyword '" + aSymbol + "' not expected here (variable expected)");
		}
	}
	// A local is preferred. Otherwise an existing global is used, and if none exists a new global
	// is declared, so an unknown name silently becomes a global.
	int varNo = findLocalVar(aSymbol, aType);
	if (varNo >= 0)
		aLocal = 1;
	else {
		aLocal = 0;
		varNo = searchGlobalSymbol(aSymbol, aType);
		if (varNo < 0)		// if it's not already a global variable
			varNo = declareGlobalSymbol(aSymbol, aType, 0);
		if (varNo < 0)		// or it can't be created as a global
			return false;
		if (Symbol[varNo].dims > 0)
			return cError("An array element cannot be used here, need a variable");
		Symbol[varNo].used = true;		// "used" and "assigned" for variable and it's not an array
		Symbol[varNo].assigned = true;
	}
	// The variable's declared type decides. Types 2, 3 and 4 are allowed (0, no type known, as 3);
	// type 4 selects float expressions and opcodes below.
	aType = aLocal != 0 ? local(varNo).type : Symbol[varNo].type;
	if (aType != 0 && aType != 3 && aType != 4 && aType != 2)
		return cError("'for' variable: '" + aSymbol + "' should be " + typeName(3) + " or " + typeName(4) + ", not " + typeName(aType));
	skipFiller();
	if (Buf[Pos] == '=') {			// variable or local variable
		Pos++;						// gobble =
		if (!(aType == 4 ? putFloatExpr(0, false) : putIntExpr(0, false))) return false;		// compile first part
		// stkLevel above zero after an expression means a '(' was left open.
		if (stkLevel > 0)
			return cError("Open bracket '(' without matching close bracket')'");
		if (getSymbol().compareTo("to") != 0)
			return cError("Keyword 'to' expected in FOR statement");
		if (!(aType == 4 ? putFloatExpr(0, false) : putIntExpr(0, false))) return false;		// compile to value
		if (stkLevel > 0)
			return cError("Open bracket '(' without matching close bracket')'");
		pos = Pos;
		if (getSymbol().compareTo("step") == 0) {		// compile step value (if there is one, else just increment by 1)
			if (!(aType == 4 ? putFloatExpr(0, false) : putIntExpr(0, false))) return false;
		} else {
			// Without STEP, Pos is rewound and the default step of 1 is emitted as the bytes 2, 1.
			Pos = pos; ebuf[epos++] = BYTE_VAL; ebuf[epos++] = 1;
		}
		if (parens && Buf[Pos++] != ')')
			return cError("FOR: open bracket '(' has no matching close bracket ')'");
		// Opcode by type and scope: float local 172, float global 168, type-2 local 175, type-2
		// global 174, other local 170, other global 166. Example: a local with type 3 gives 170.
		ebuf[epos++] = (byte)(aType == 4 ? (aLocal != 0 ? LOCAL_FLOAT_FOR : FLOAT_FOR) :
			aType == 2 ? (aLocal != 0 ? LOCAL_CHAR_FOR : CHAR_FOR) :
			aLocal != 0 ? LOCAL_FOR : FOR);		// initialise the loop variable
		// The variable index is written as one byte, which holds both the 64 locals and the 256
		// globals.
		ebuf[epos++] = (byte)varNo;
		breakPos = putPlaceholderAddr();		// exit address, filled in later
		// The loop-back target lies after the initialising opcode, so start, end and step are
		// evaluated only once.
		pos2 = epos;							// save this position to loop back to
		blkType[blkLevel + 1] = FOR;
		if (!compileStatementBlock(false))		// compile the block, eventually stops at correct dedent level
			return false;
			// now do increment, goto top
		ebuf[epos++] = (byte)(aType == 4 ? (aLocal != 0 ? LOCAL_FLOAT_ENDFOR : FLOAT_ENDFOR) :
			aLocal != 0 ? LOCAL_ENDFOR : ENDFOR);
		putAddr(pos2);
		// The exit placeholder from the initialiser and all collected breaks resolve to the first
		// byte after the loop.
		putAddr(breakPos, epos);				// loop exit lands here
		for (pos = 0; pos < numBreaks[blkLevel + 1]; pos++)		// break jumps here
			putAddr(breakAddr[blkLevel + 1][pos], epos);
		return true;
	}
	return cError("'=' expected, not '" + getToken() + "'");
}

// Generates a break, routine won't compile a break outside a WHILE or REPEAT loop
boolean compileBreak() {
	// Level 0 is never examined. FOR (166) is accepted as well as WHILE and REPEAT, and a FOR
	// break uses opcode 176 instead of the plain jump 160.
	for (int aLevel = blkLevel; aLevel > 0; aLevel--) {		// search outwards for the enclosing loop
		if (blkType[aLevel] == 1003 || blkType[aLevel] == 1004 || blkType[aLevel] >= 191 && blkType[aLevel] < 1000) {
			return cError("BREAK is not inside a WHILE or REPEAT loop");		// a PROC, FUNC, event handler or MENU: a BREAK may not leave it
		}
		if (blkType[aLevel] == 1001 || blkType[aLevel] == 1002 || blkType[aLevel] == FOR) {
			putInstruction(blkType[aLevel] == FOR ? BREAK_FOR : GOTO);
			if (numBreaks[aLevel] < 19)
				breakAddr[aLevel][numBreaks[aLevel]++] = (char)epos;
			else
				return cError("Too many 'break' statements");
			// Zero placeholder, patched when the enclosing loop closes.
			putAddr(0);
			unreachBlkLev = blkLevel;
			return true;
		}
	}
	return cError("BREAK is not inside a WHILE or REPEAT loop");
}

// Compiles SWITCH
boolean compileSwitch() {
	int aNumCases = 0, breakPos = 0, caseStart, varNo;
	// One break-jump placeholder per case, sized to the 256-case limit.
	short breakPx[] = new short[256];
	byte aType;
	boolean parens = false;
	aType = putExpr(0, false);
	if (aType != 3 && aType != 2 && aType != 5) {		// compile switch expression
		return cError("SWITCH only takes an integer or string argument");
	}
	blkLevel++;
	blkIndent[blkLevel] = TabLev; blkType[blkLevel] = SWITCH;		// locate CASE and DEFAULT
	skipFillerAndNewlines(true);
	if (Buf[Pos] == '{') {
		Pos++; skipFillerAndNewlines(true);		// gobble '{'
		parens = true;
	}
	// Opcode 162 starts an integer switch (types 3 and 2) and 164 a string switch (type 5).
	ebuf[epos++] = (byte)(aType == 3 || aType == 2 ? SWITCH : SWITCH_STR);
	while (true) {
		if (Buf[Pos] == '\0' || Buf[Pos] == '}' || (Pos - LineSrcPos) < blkIndent[blkLevel])
			break;
		String aSymbol = getSymbol();
		StmntStart = CurrTokenPos;
		if (aSymbol.compareTo("default") == 0) {
			skipFiller();
			ebuf[epos++] = (byte)DEFAULT;
			if (Buf[Pos++] != ':')
				return cError("A colon (':') was expected after DEFAULT");
			// breakPos doubles as a flag that DEFAULT was seen, then as the loop index at the end.
			breakPos = 1;
			do {							// do while on indent block
				skipFillerAndNewlines(true);
				if (Pos - LineSrcPos <= blkIndent[blkLevel] || !CompileStatement(true)) break;
			} while (true);
			// No CASE may follow DEFAULT; the switch ends there.
			break;			// default always ends CASE, so break out of loop
		}
		else if (aSymbol.compareTo("case") == 0) {
			if (aNumCases >= 256)
				return cError("Too many cases, maximum is 256");
			skipFiller();
			if (aType == 3 || aType == 2) {				// integer case: a number, system constant or enumerated value
				aSymbol = getSymbol();
				if (aSymbol.length() == 0) {
					putIntVal(getIntVal());
				} else {			// not a number literal e.g. 100, could be symbol
					kwdDef aKwd = findKeyword(aSymbol);
					if (aKwd != null) {
						if (aKwd.category != 1)
							return cError("Keyword '" + aSymbol + "' not expected after 'case'");
						putSysConstVal(aKwd);
					}
					else {
						varNo = searchGlobalSymbol(aSymbol, (byte)0);
						// An enumerated value is a global with type -127; its val is emitted as
						// the case constant.
						if (varNo < 0 || Symbol[varNo].type != ENUM)	// must be an un-typed enumeration
							return cError("Symbol '" + aSymbol + "' is not an enumerated value");
						Symbol[varNo].used = true;
						putIntVal(Symbol[varNo].val);
					}
				}
			}
			else {			//	string switch, case value is a string
				putString();
			}
			skipFiller();
			if (Buf[Pos++] != ':')
				return cError("A colon (':') was expected after CASE value");
			// Two-byte address of the next case test, patched to point just past this case's break
			// jump.
			caseStart = epos; ebuf [epos++] = (byte)0; ebuf [epos++] = (byte)0;		// address of next case, filled in later
			do {
				skipFillerAndNewlines(true);
				if (Buf[Pos] == '\0' || Pos - LineSrcPos <= blkIndent[blkLevel] || !CompileStatement(true)) break;
			} while (true);
			if (compErrors != 0) {
				log("case failed");
				return false;
			}
			// Jump 160 at the end of each case, whose address is patched to the end of the switch
			// after all cases are compiled.
			ebuf[epos++] = (byte)GOTO; breakPx[aNumCases] = (short)epos; ebuf [epos++] = (byte)0; ebuf [epos++] = (byte)0;		// end of case break
			putAddr(caseStart, epos);
			aNumCases++;
		}
		else if (CurrTokenPos - LineSrcPos > blkIndent[blkLevel]) {
			return cError("Keyword CASE expected in SWITCH");
		} else {
			Pos = CurrTokenPos; break;		// end of SWITCH, release breaks
		}
	}
	if (aNumCases < 1 && breakPos == 0) {
		return cError("There must be at least 1 CASE for a SWITCH");
	}
	// Without DEFAULT, opcode 165 is still emitted so the case chain always ends in a default
	// marker.
	if (breakPos == 0)
		ebuf[epos++] = (byte)DEFAULT;
	for (breakPos = 0; breakPos < aNumCases; breakPos++)
		putAddr(breakPx[breakPos], epos);		// break addresses for cases
	blkLevel--;
	if (parens) {
		if (Buf[Pos] != '}')				// check for closing brace
			return cError("'}' expected to match '{' for SWITCH");
		else Pos++;
	}
	return true;
}

// Compiles MENU
boolean compileMenu() {
	int aNumCases = 0, breakPos;
	byte aType, aLocal;
	boolean parens = false;
	// Opcode 268 opens the menu. "none" produces an empty menu closed at once by 179.
	putInstruction(MENU);
	skipFiller();
	if (getSymbol().compareTo("none") == 0) {
		putInstruction(END_INTERRUPT);
		skipFiller(); return true;
	}
	blkLevel++;
	blkIndent[blkLevel] = TabLev; blkType[blkLevel] = MENU;		// locate CASEs
	skipFillerAndNewlines(true);
	if (Buf[Pos] == '{') {
		Pos++; skipFillerAndNewlines(true);		// gobble '{'
		parens = true;
	}
	while (true) {
		if (Buf[Pos] == '\0' || Buf[Pos] == '}' || (Pos - LineSrcPos) < blkIndent[blkLevel])
			break;
		String aSymbol = getSymbol();
		if (aSymbol.compareTo("case") == 0) {
			if (aNumCases >= MAX_MENU_OPTIONS)
				return cError("Too many cases, maximum is 50");
			skipFiller();
			// Each case label is a string expression. Type 0 quietly ends the case list, and any
			// other type is an error.
			aType = putExpr(0, false);
			if (aType != 5) {		//	for menus, next is string expr
				if (aType != 0)
					return cError("A string argument was expected for a MENU CASE");
				break;
			}
			if (Buf[Pos++] != ':')
				return cError("A colon (':') was expected after a MENU option");
			skipFiller();
			putInstruction(MENU_CASE);
			// Placeholder skipping over this case's body, patched after its closing 179.
			breakPos = putPlaceholderAddr();
			// Locals of menu bodies get a fresh table only when not already inside an event
			// handler. Nested handlers keep the outer table.
			if (EventHandlerLev < 1)		// new set of local symbols for menu
				for (aLocal = 0; aLocal < MAX_LOCAL_VARS; aLocal++) {
					if (intrptVar[aLocal] != null)
						intrptVar[aLocal] = null;
					else
						break;
				}
			// Raising EventHandlerLev makes RETURN in the body end the handler rather than emit
			// opcode 178.
			EventHandlerLev++;
			do {
				skipFillerAndNewlines(true);
				if (Buf[Pos] == '\0' || Pos - LineSrcPos <= blkIndent[blkLevel] || !CompileStatement(true)) break;
			} while (true);
			EventHandlerLev--;
			if (compErrors != 0) return false;
			putInstruction(END_INTERRUPT);		// end of case
			aNumCases++;
			putAddr(breakPos, epos);
		}
		else if (CurrTokenPos - LineSrcPos > blkIndent[blkLevel]) {
			return cError("Keyword CASE expected in MENU command");
		} else {
			Pos = CurrTokenPos; break;		// end of MENU
		}
	}
	if (aNumCases < 1) {
		return cError("There must be at least 1 CASE for a MENU command");
	}
	// Final 179 closes the whole menu after the last case.
	putInstruction(END_INTERRUPT);
	blkLevel--;
	if (parens) {
		if (Buf[Pos] != '}')				// check for closing brace
			return cError("'}' expected to match '{' for MENU");
		else Pos++;
	}
	return true;
}

  /*
   * Compiles statements of a scripting language into the byte buffer ebuf, reading source text from
   * Buf at the cursor Pos and writing code at the index epos. Each construct reads its arguments
   * through the putExpr family and then emits an opcode, often followed by a count byte or a packed
   * type byte. putExpr emits code and returns a type code, which is 0 when no expression was found.
   * stkLevel counts open brackets, compErrors counts errors, and call[] collects calls whose target
   * address is still unknown. Errors go through cError, whose result the boolean methods return
   * directly.
   */

    //********************************  compile event handler  *********************************************/

    /**
     * Reserves a placeholder address, compiles the handler body one block level deeper, then emits
     * the closing instructions and patches the placeholder with the resulting epos, so the address
     * points just past the handler. On failure the placeholder is left unpatched. The result
     * reflects compErrors, not the block result.
     */
    boolean compileEventHandler(short blkTyp) {
        int epos1 = putPlaceholderAddr();
        blkType[blkLevel + 1] = blkTyp;
        EventHandlerLev++;
        // FuncWithHandler is only ever set here, never cleared.
        if (blkTyp == CREATE_BUTTON || blkTyp == CREATE_EDITBOX || blkTyp == CREATE_DIALOG || blkTyp == CREATE_IBUTTON) FuncWithHandler = true;
        // Nested handlers (EventHandlerLev above 1) keep the outer handler's intrptVar entries.
        if (EventHandlerLev <= 1)//clear intrptVar
            for (byte i = 0; i < MAX_LOCAL_VARS; i++) {
                if (intrptVar[i] == null) break;
                intrptVar[i] = null;
            }
        if (compileStatementBlock(blkTyp == ONWAIT || blkTyp == CREATE_DIALOG || blkTyp == CREATE_EDITBOX)) {
            endEventHandler(blkTyp);
            putAddr(epos1, epos);
        }
        // Runs whether or not the block compiled, so the nesting count stays balanced.
        EventHandlerLev--;
        return compErrors == 0;
    }

    void endEventHandler(short blkTyp) {
        // Block type 263 emits instruction 2 followed by an inline byte 1, then 241 and 180. Type
        // 264 ends with 432, and every other type ends with 179.
        if (blkTyp == ONSAVE) {
            putInstruction(BYTE_VAL);
            ebuf[epos++] = 1;
            putInstruction(CLOSE);
            putInstruction(SUSPEND);
        } else putInstruction(blkTyp == ONQUIT ? QUIT : END_INTERRUPT);
    }

    //********************************  gradient fills  ********************************************************/

    boolean compileGradient() {
        // stkSaved lets the closing-bracket check below tell whether this call opened a bracket
        // level.
        int stkSaved = stkLevel;
        skipFiller();
        boolean bra = Buf[Pos] == '(';
        if (!putIntExpr(stkLevel, false)) return false;
        if (Buf[Pos] == ',') {
            Pos++;
            skipFillerAndNewlines(false);
        } else cError("'gradient' must have minimum 3 arguments");
        if (!putIntExpr(stkLevel, false)) return false;
        if (Buf[Pos] == ',') {
            Pos++;
            skipFillerAndNewlines(false);
        } else cError("'gradient' must have minimum 3 arguments");
        if (!putIntExpr(stkLevel, false)) return false;
        int i;
        // Accepts up to six optional integer arguments after the three required ones. i ends one
        // below the argument count: with 5 arguments i reaches 4, and the maximum of 9 gives 8.
        for (i = 2; i < 8; i++) {
            if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            } else break;
            byte typ = putExpr(stkLevel, true);
            if (typ == 0) break;
            if (compErrors > 0) return false;
            if (typ != 3 && typ != 2) return cError("Integer expression expected, not " + typeName(typ));
        }
        // A closing bracket is required only if one was opened and the expression code raised
        // stkLevel. One level is popped.
        if (bra && stkLevel > stkSaved) {
            if (Buf[Pos] != ')') return cError("Arguments: open bracket '(' has no matching close bracket ')'");
            Pos++;
            stkLevel--;
        }
        ebuf[epos++] = (byte) GRADIENT;
        // The count byte equals the argument count minus one, as traced above.
        ebuf[epos++] = (byte) i;
        return true;
    }

    //********************************  polygon  ***************************************************************/
    boolean compilePolygon() {
        skipFiller();
        boolean bra = Buf[Pos] == '(';
        int i;
        // A missing comma does not end the loop. It ends only when putExpr finds no expression
        // (type 0) or after 510 values, the most whose point count, 255, fits in one unsigned
        // byte.
        for (i = 0; i < 510; i++) {
            byte typ = putExpr(stkLevel, true);
            if (typ == 0) break;
            // Type 3 (integer) and type 2 (char) are both accepted as coordinates.
            if (typ != 3 && typ != 2) return cError("An integer argument was expected for POLYGON");
            if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            }
        }
        ebuf[epos++] = (byte) POLYGON;
        // The operand is the number of x,y points: six values give 3. It is emitted before the
        // count checks below.
        ebuf[epos++] = (byte) (i / 2);
        if (i < 4) return cError("There must be at least two x,y points for POLYGON");
        if (i % 2 != 0) return cError("Odd no. of arguments for POLYGON, must be x,y pairs");
        // A closing bracket is consumed only if present. If it is absent, no error is raised.
        if (bra && stkLevel > 0 && Buf[Pos] == ')') {
            Pos++;
            stkLevel--;
        }
        return true;
    }

    //********************************  write  *****************************************************************/
    boolean compileWrite() {
        skipFiller();
        boolean paren = Buf[Pos] == '(';
        int arraySymNo;
        do {
            int pos = Pos;
            // Arrays named without a subscript are written whole by instruction 249, followed by a
            // packed type byte and the symbol number.
            if ((arraySymNo = lookForWholeArray()) >= 0) {
                putInstruction(WRITE_ARRAY);
                // The low five bits hold the element type and bits 5 and up hold dims minus 1. For
                // example, an integer 2-D array gives 3 | 1<<5 = 35.
                putByte(Symbol[arraySymNo].type | (Symbol[arraySymNo].dims - 1) << 5);
                putByte(arraySymNo);
            } else {
                // lookForWholeArray consumed a name, so the cursor is rewound before the item is
                // compiled as an expression.
                Pos = pos;
                // A number literal up to 65535 has type 2 so that it fits a char; it is written as an
                // integer.
                while (Buf[pos] == '(' || Buf[pos] == ' ') pos++;
                byte typ = putExpr(stkLevel, true);
                if (typ == 2 && Buf[pos] >= '0' && Buf[pos] <= '9') typ = 3;
                if (typ == 16) putInstruction(WRITE_ARRAY_SLICE);
                else {
                    // The opcode is 241 plus the type: boolean 242, integer 244, bitmap 247. It is
                    // emitted before the range check below.
                    putInstruction(WRITE_BOOL - 1 + typ);
                    if (typ < 1 || typ > 6)
                        return cError("A boolean, char, integer, float, string or bitmap " +
                                "argument was expected for 'write', not " + typeName(typ));
                }
            }
            if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            } else break;
        } while (true);
        if (paren && stkLevel > 0 && Buf[Pos] == ')') {
            Pos++;
            stkLevel--;
        }
        return true;
    }

    //********************************  read  ******************************************************************/
    boolean compileRead() {
        skipFiller();
        boolean paren = Buf[Pos] == '(';
        // No expression follows to take the bracket, so it is taken here and closed below.
        if (paren) {
            Pos++;
            stkLevel++;
        }
        do {
            int pos = Pos, arraySymNo;
            // Whole arrays are read by instruction 252, with the same packed type byte as in
            // compileWrite.
            if ((arraySymNo = lookForWholeArray()) >= 0) {
                byte typ = Symbol[arraySymNo].type;
                if (typ < 1 || typ > 6)
                    return cError("A boolean, char, integer, float, string or bitmap array " +
                            "was expected for 'read', not " + typeName(typ));
                putInstruction(READ_ARRAY);
                putByte(typ | (Symbol[arraySymNo].dims - 1) << 5);
                putByte(arraySymNo);
                setSymbolDeclOrUsedPos(Symbol[arraySymNo]);
            } else {
                Pos = pos;
                String arg = getSymbol();
                if (arg.length() == 0) return cError("A variable was expected, not '" + getToken() + "'");
                byte typ;
                // "var" and "local" declare the target inline, as global or local, before it is
                // looked up below.
                if (arg.compareTo("var") == 0) {
                    typ = getIdfrType();
                    arg = getIdentifier("variable name");
                    typ = chkSuffix(typ);
                    if (declareGlobalVar(arg, typ) < 0) return false;
                } else if (arg.compareTo("local") == 0) {
                    typ = getIdfrType();
                    arg = getIdentifier("variable name");
                    typ = chkSuffix(typ);
                    if (declareLocalVar(arg, typ) < 0) return false;
                } else {
                    typ = getSymbolType();
                    if (IsKeyword(arg)) return cError("Keyword '" + arg + "' not expected here (variable expected)");
                }
                boolean local;
                // A local variable shadows a global of the same name, because the local table is
                // searched first.
                int symNo = findLocalVar(arg, typ);
                if (symNo >= 0) local = true;
                else {
                    local = false;
                    symNo = searchGlobalSymbol(arg, typ);
                }
                byte dim1 = 0;
                if (Buf[Pos] == '[') dim1 = putArrayDims();
                // An unknown scalar is declared global on the spot. An unknown name with
                // subscripts stays an error.
                if (symNo < 0 && dim1 == 0) symNo = declareGlobalSymbol(arg, typ, 0);
                if (symNo < 0) return cError("'read' - undeclared variable '" + arg + "'");
                if (!local && (dim1 > Symbol[symNo].dims)) return cError("Wrong no. of dimensions for array");
                if (local) {
                    local(symNo).assigned = true;
                    typ = local(symNo).type;
                } else {
                    Symbol[symNo].assigned = true;
                    typ = Symbol[symNo].type;
                    setSymbolDeclOrUsedPos(Symbol[symNo]);
                }
                if (typ < 1 || typ > 6)
                    return cError("A boolean, char, integer, float, string or bitmap " +
                            "argument was expected for 'read', not " + typeName(typ));
                // Three cases follow, each with 0x80 flagging a local. A plain variable uses 250. A
                // fully subscripted element uses 251. A partial subscript uses 256 for one index
                // or 257 for more, with the remaining dimensions minus 1 in bits 5 and up. For
                // example, one index into a 3-D integer array gives 3 + (3-1-1)<<5 = 35 under
                // instruction 256.
                if (dim1 == 0) {
                    putInstruction(READ);
                    putByte(typ + (local ? 0x80 : 0));
                    putByte(symNo);
                } else if (dim1 == (local ? local(symNo) : Symbol[symNo]).dims) {
                    putInstruction(READ_ELEMENT);
                    putByte(typ + ((dim1 - 1) << 5) + (local ? 0x80 : 0));
                    putByte(symNo);
                } else {//dim1<dims
                    putInstruction(dim1 < 2 ? READ_ARRAY_SLICE : READ_ARRAY_SLICE2);
                    putByte(typ + (((local ? local(symNo) : Symbol[symNo]).dims - dim1 - 1) << 5) + (local ? 0x80 : 0)); //typ + dim info
                    putByte(symNo);
                }
                skipFiller();
            }
            if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            } else break;
        } while (true);
        if (paren && stkLevel > 0 && Buf[Pos] == ')') {
            Pos++;
            stkLevel--;
        }
        // Emitted once after all items, to close the read statement.
        putInstruction(READ_OK);
        return true;
    }

    /**
     * This advances Pos whether or not it matches, so callers must restore the cursor on -1. It
     * searches only the global table, so local arrays always go through the element path.
     */
    int lookForWholeArray() {//returns symNo if current expression is a whole array, else -1
        skipFiller();
        String arg = getSymbol();
        if (arg.equals("") || IsKeyword(arg)) return -1;
        skipFiller();
        if (Buf[Pos] == '[') return -1;
        int symNo = searchGlobalSymbol(arg, (byte) 0);
        return symNo >= 0 && Symbol[symNo].dims > 0 ? symNo : -1;
    }

    boolean compileSubrCall(symbolDef sym, short symNo) {//if the subroutine address is not known yet, the call position is saved in call[]
        boolean bra, noArgs = sym.argType == null;
        // Arguments compile one stack level up, which puts their dimensions in
        // DimsStack[stkLevel]. The level is restored only on success.
        int pos = Pos, n, stkSaved = stkLevel;
        stkLevel++;
        sym.used = true;
        if (Buf[Pos] == '(') {
            Pos++;
            bra = true;
        } else bra = false;
        // This check comes after the opening bracket has been consumed.
        if (noArgs) return cError("Arguments not defined for " + sym.name);
        // A zero entry in argType ends the parameter list.
        for (n = 0; sym.argType[n] != 0; ) {
            skipFillerAndNewlines(false);
            byte typ = putExpr(stkLevel, true);
            if (typ == 0) break;
            if (n >= 16)
                return cError(sym.name + ": Too many arguments for proc or func, maximum is 16");
            // Besides exact type matches, a char (2) argument is accepted for an integer (3)
            // parameter.
            if (typ != sym.argType[n] && (typ != 2 || sym.argType[n] != 3))
                return cError(sym.name + ": argument " + (n + 1) + " is type " + typeName(typ) +
                        " - doesn't agree with proc/func definition (argument type " + typeName(sym.argType[n]) + ")");
            if (DimsStack[stkLevel] != sym.argDims[n])
                return cError(sym.name + ": argument " + (n + 1) + " has dimensions " + DimsStack[stkLevel] +
                        " - doesn't agree with proc/func definition (argument dimension " + sym.argDims[n] + ")");
            n++;
            if (Buf[Pos] == ',') {
                if (sym.argType[n] == 0) return cError(sym.name + ": Too many arguments");
                Pos++;
                skipFillerAndNewlines(false);
            } else break;
        }
        // The n < 16 guard stops the index at 16 when all sixteen arguments were supplied.
        if (n < 16 && sym.argType[n] != 0)
            return cError("'" + sym.name + "': Argument " + (n + 1) + " is missing - doesn't agree with " +
                    "proc/func definition (type " + typeName(sym.argType[n]) + ")");
        // The argument expressions must have closed every bracket they opened, leaving exactly the
        // one level added above.
        if (stkLevel != stkSaved + 1)
            return cError("'" + sym.name + "': problem with arguments");
        if (bra && getChar() != ')')
            return cError("proc/func '" + sym.name + "' - close bracket ')' expected here enclosing " + n + " arguments");
        ebuf[epos++] = (byte) SUBROUTINE;
        // If the target address is known it is emitted directly. Otherwise a zero address is
        // emitted and its position recorded in call[] so it can be patched later.
        if (sym.val != 0) putAddr(sym.val);
        else {
            call[numCalls] = new callDef();
            call[numCalls].symNo = symNo;
            call[numCalls++].addr = (char) epos;
            putAddr(0);
        }
        stkLevel = stkSaved;
        return true;
    }

    boolean compileLiteralArrayArg(int symNo, byte typ, byte dim1) {
        int pos = Pos, maxSize[] = new int[3], level;
        int size[] = new int[3];
        size[0] = 1;
        // First pass: steps one character at a time, using braces to track nesting and commas to
        // count elements, and records the largest count seen at each level. It stops when the
        // outermost brace closes, or fails at a zero byte.
        for (level = 0; level >= 0; ) {//scan the literal to find the size of each dimension
            Pos++;
            skipFillerAndNewlines(false);
            if (Buf[Pos] == '{') {
                if (level >= 2) return cError("Maximum 3 dimensions for arrays");
                size[++level] = 1;
            } else if (Buf[Pos] == ',') size[level]++;
            else if (Buf[Pos] == '}') {
                if (size[level] > maxSize[level]) maxSize[level] = size[level];
                level--;
            } else if (Buf[Pos] == 0) return cError("Incomplete literal array");
        }
        for (int i = 0; i < dim1; i++) log("maxSize=" + maxSize[i]);
        // The dimension sizes are emitted before instruction 51 and its type byte, which carries
        // dims minus 1 in bits 5 and up and the 0x80 flag.
        for (int i = 0; i < dim1; i++) putIntVal(maxSize[i]);
        putInstruction(STACK_ARRAY_DEF);
        ebuf[epos++] = (byte) (typ | ((dim1 - 1) << 5) | 0x80);
        // Rewinds the cursor so that compileArrayValues can make the second pass, this time
        // emitting the element values.
        Pos = pos;
        return compileArrayValues(typ, dim1, true, symNo, 0, true);
    }

    boolean compileKwdArgs(Keywords.kwdDef kd, int i) {//compile arguments by the type table of the keyword
        int pos = Pos, stkStart = stkLevel, n;
        skipFiller();
        boolean bra = (Buf[Pos] == '(');
        // A keyword with no arguments (after the receiver, for a member) may still be followed by
        // an opening bracket, which is consumed here.
        if (kd.arg[i] == 0 && Buf[Pos] == '(') {
            Pos++;
            skipFiller();
            stkLevel++;
        }
        for (n = i; n < 8; ) {
            // Each table entry keeps its type code in the low 6 bits, and the 0x40 bit marks the
            // argument as optional.
            boolean optional = (kd.arg[n] & 0x40) == 0x40;
            switch (kd.arg[n] & 0x3f) {
                case 0:
                    n = 8;
                    break;
                case 49:
                    if (!putAnyArgs(kd)) return false;
                    break;
                case 4:
                    if (!putFloatExpr(stkLevel, optional)) return false;
                    break;
                case 3:
                    // Keyword code 204 passes 255 as the extra integer argument, matching the
                    // default emitted for it below.
                    if (!putIntExpr(stkLevel, optional, kd.code == RGB ? 255 : 0)) return false;
                    break;
                case 1:
                    if (!putBoolExpr(stkLevel, optional)) return false;
                    break;
                case 48:
                    if ((ResName = getFilename(optional)) == null && !optional) return false;
                    break;
                case 5:
                    if (!putStrExpr(stkLevel, optional)) return false;
                    break;
                case 32:
                    if (!putEditboxExpr(stkLevel)) return false;
                    break;
                case 6:
                    if (!putBitmapExpr(stkLevel)) return false;
                    break;
                case 7:
                    if (!putAudioExpr(stkLevel)) return false;
                    break;
                case 8:
                    if (!putWindowExpr(stkLevel, optional)) return false;
                    break;
                default:
                    return cError(kd.name + ": Unknown argument type: " + typeName(kd.arg[n] & 0x3f));
            }
            n++;
            // When the table runs out, the loop repeats and hits case 0, which ends it.
            if (!(n < 8 && kd.arg[n] != 0)) continue;
            else if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            } else if ((kd.arg[n] & 0x40) != 0) break;
            else return cError(kd.name + ": argument " + (n - i + 1) + " missing");
        }
        // Each optional argument left out gets a literal default. An integer gets opcode 2 plus
        // one byte (255 for code 204, otherwise 0). A float gets 6 plus eight zero bytes, a
        // boolean a single 0, a string 7 then 0, and a window instruction 222.
        for (; n < 8 && (kd.arg[n] & 0x40) == 0x40; n++)//defaults for missing optional arguments
            switch (kd.arg[n] & 0x3f) {
                case 3:
                    ebuf[epos++] = BYTE_VAL;
                    ebuf[epos++] = (byte) (kd.code == RGB ? 255 : 0);
                    break;
                case 4:
                    ebuf[epos++] = FLOAT_VAL;
                    for (int j = 0; j < 8; j++) ebuf[epos++] = 0;
                    break;
                case 1:
                    ebuf[epos++] = FALSE;
                    break;
                case 5:
                    ebuf[epos++] = STR_VAL;
                    ebuf[epos++] = 0;
                    break;
                case 8:
                    putInstruction(CURRWIN);
                    break;
                default:
                    return cError(kd.name + ": Unknown optional argument type: " + (kd.arg[n] & 0x3f));
            }
        CurrTokenPos = pos;
        if (bra && stkLevel > stkStart && Buf[Pos] == ')') {
            Pos++;
            stkLevel--;
        }
        // Any bracket level still open at this point is an unmatched '('.
        if (stkLevel > stkStart)
            return cError(kd.name + ": open bracket '(' has no matching close bracket ')'");
        else return true;
    }

    String getFilename(boolean optional) {
        // A bracket opened here raises stkLevel, and the caller closes it.
        boolean bra = Buf[Pos] == '(';
        if (bra) {
            Pos++;
            stkLevel++;
        }
        skipFiller();
        if (Buf[Pos] != '\"') {
            // When the filename is optional and the next character starts neither an identifier
            // nor an operator, null is returned without an error.
            if (!optional || (IsIdfrCh(Buf[Pos]) || IsOperatorCh(Buf[Pos])))
                cError("A string containing a filename was expected (not '" + getToken() + "')");
            return null;
        } else {//constant filename
            int pos = Pos + 1;
            Pos++;
            // Scanning stops at a closing quote, CR, LF, a zero byte, or 255 characters.
            while (!(Buf[Pos] == '\"' || Buf[Pos] == 13 || Buf[Pos] == 10) && Pos - pos < 255 && Buf[Pos] != 0)
                Pos++;
            if (Buf[Pos++] != '\"') {
                cError("String terminator \" missing or > 255 characters");
                return null;
            }
            // Returns the text between the quotes. For the literal "a.txt" the length is Pos - pos
            // - 1 = 5.
            return new String(Buf, pos, Pos - pos - 1);
        }
    }

    boolean putAnyArgs(Keywords.kwdDef kd) {//for keywords accepting any arguments
        int i;
        for (i = 0; ; i++) {//any no. of expressions
            // The first expression is required. Every later one is optional, and a missing one
            // ends the list.
            byte typ = putExpr(stkLevel, i > 0);
            if (typ == 0) break;
            if (typ < 1 || typ > 5) {
                return cError("'" + kd.name + "' expected boolean, char, integer, float or string " +
                        "expression, not " + typeName(typ));
            }
            // Boolean values get instruction 156, char and integer 157, and float 158. A string
            // adds no instruction.
            if (typ == 1) putInstruction(BOOL_TO_STR);
            else if (typ == 3 || typ == 2) putInstruction(INT_TO_STR);
            else if (typ == 4) putInstruction(FLOAT_TO_STR);
            // Appended after each value except the first, so n values yield n-1 of these bytes.
            if (i > 0)
                ebuf[epos++] = (byte) CONCATENATE;
            if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            } else break;
        }
        return true;
    }

    boolean putBoolExpr(int stkLevel, boolean optional) {
        byte typ = putExpr(stkLevel, optional);
        // A type 8 result gets instruction 199 and is then accepted as boolean.
        if (typ == 8) {
            putInstruction(WINDOW_EXISTS);
            typ = 1;
        }
        // An optional boolean that is absent is replaced by a single 0 byte, the same default
        // compileKwdArgs emits.
        if (optional && typ == 0) {
            ebuf[epos++] = FALSE;
            return true;
        } else if (compErrors > 0) return false;
        else if (typ != 1)
            return cError("Boolean expression expected, not " + typeName(typ));
        return true;
    }

    boolean putIntExpr(int stkLevel, boolean optional) {
        // Passes 0 as the third argument. compileKwdArgs passes 255 instead for keyword code 204.
        return putIntExpr(stkLevel, optional, 0);
    }

  /*
   * Compiles an expression from the source text in Buf at Pos into instructions written to ebuf at
   * epos, and returns the result's type code. The typed put...Expr wrappers call putExpr and then
   * check the returned type, emitting a default value when an optional value is absent. putExpr
   * alternates between reading operands, through putOperand or a nested bracket, and reading
   * operators. It uses the parallel stacks indexed by stkLevel to delay lower-precedence operators.
   * putSysFunc compiles built-in function arguments one level up the same stacks, and compileList
   * handles the list form of those arguments.
   */

  /**
   * Types 2 and 3 both count as integer. A missing optional value is emitted as marker 2 followed
   * by dflt cast to one byte, so dflt must fit in a byte: 300 would be stored as 44.
   */
  boolean  putIntExpr(int _stkLevel, boolean optional, int dflt) {
    byte type= this.putExpr(_stkLevel,optional);
    if (optional && type==0) { this.ebuf[this.epos++]=BYTE_VAL; this.ebuf[this.epos++]=(byte)dflt; return true; }
    return (compErrors>0 ? false : (type==3 || type==2) ? true : cError("Integer expression expected, not "+typeName(type)));
  }

  boolean  putFloatExpr(int _stkLevel, boolean optional) {
    byte type= this.putExpr(_stkLevel,optional);
    // A missing optional value is emitted as marker 6 followed by eight zero bytes.
    if (optional && type==0) { this.ebuf[this.epos++]=FLOAT_VAL; for (int i=0; i<8; i++) this.ebuf[this.epos++]=0; return true; }
    // Integer types 2 and 3 are also accepted where a floating-point value is wanted.
    return (compErrors>0 ? false : (type==2 || type==3 || type==4) ? true : cError("Floating-point expression expected, not "+typeName(type)));
  }

  boolean  putStrExpr(int _stkLevel, boolean optional) {
    byte type= this.putExpr(_stkLevel,optional);
    // A missing optional string is emitted as marker 7 followed by one zero byte.
    if (optional && type==0) { this.ebuf[this.epos++]=STR_VAL; this.ebuf[this.epos++]=0; return true; }
    return (compErrors>0 ? false : (type==5) ? true : cError("String expression expected, not "+typeName(type)));
  }

  boolean  putBitmapExpr(int _stkLevel) {
    byte type= this.putExpr(_stkLevel,false);
    return (compErrors>0 ? false : (type==6) ? true : cError("Bitmap expected, not "+typeName(type)));
  }

  boolean  putAudioExpr(int _stkLevel) {
    byte type= this.putExpr(_stkLevel,false);
    return (compErrors>0 ? false : (type==7) ? true : cError("Audio expected, not "+typeName(type)));
  }

  boolean  putWindowExpr(int _stkLevel, boolean optional) {
    byte type= this.putExpr(_stkLevel,optional);
    // A missing optional window emits instruction 222 rather than a literal.
    if (optional && type==0) { this.putInstruction(CURRWIN); return true; }
    return (compErrors>0 ? false : (type==8) ? true : cError("Window expected, not "+typeName(type)));
  }

  boolean  putEditboxExpr(int _stkLevel) {
    byte type= this.putExpr(_stkLevel,false);
    return (type==32 ? true : cError("Editbox expected, not "+typeName(type)));
  }
  
  byte putExpr(int _stkLevel, boolean optional) {
    int start, i;
    
    // Each call starts its own level with no pending operator and no operand types.
    this.stkLevel= _stkLevel;
    this.opStack[stkLevel]=-1;
    this.opd2Stack[stkLevel]= this.opd1Stack[stkLevel]= 0;

    for (;;) {
      skipFiller();
      // A '(' opens a nested expression one level up; anything else is read as a single operand.
      if (Buf[Pos]!='(') {
        // putOperand returns false both on error and when an optional value is absent, and both
        // cases give 0 here.
        if (!putOperand(optional)) return 0;
      } 
      else {
        Pos++;
        if (++this.stkLevel>=40) { cError("Expression too complicated"); return 0; }

        if (this.putExpr(stkLevel,false)==0) return 0;
        // Without a closing ')' the nested type is returned immediately and nothing more is
        // consumed.
        if (Buf[Pos]!=')') return (this.opd1Stack[stkLevel]);
        Pos++;
        // Only a single '.' means member access; its result is offset by 2, the same way
        // putSysFunc offsets its type.
        if (Buf[Pos]=='.' && Buf[Pos+1]!='.') {      // '.': COMPOUND_ACCESS:
          this.opd1Stack[stkLevel]= (byte)(memberCmdOrFunc(this.opd1Stack[stkLevel],false)-2);
        }
        skipFiller();
        // Pops the nested level and adds its type as an operand of the enclosing level.
        if (!this.addOperand(this.opd1Stack[this.stkLevel--])) return 0;
      }
      
      // A ')' ends this expression without being consumed, and CurrTokenPos marks it for the
      // enclosing bracket.
      if (Buf[Pos]==')') {
        CurrTokenPos=Pos;
        break;
      }

      // now have finished an operand, now we need an operator
      start=Pos; skipFiller();
      for (i=start; (Buf[i]>='a' && Buf[i]<='z') || (Buf[i]>='A' && Buf[i]<='Z'); i++);
      String name= new String(Buf,Pos,i-Pos);

      // 'then ... else' conditional operator, except at the top level of a statement with keyword code 161
      if (!(Keywd!=null && Keywd.code==BNE && stkLevel<=0) && name.compareTo("then")==0) {
        // Skips the four letters of 'then'.
        Pos+=4;
        // Every pending operator above the caller's level is reduced, and then processOperator
        // finishes the current level, so the whole condition is complete before it is tested.
        for (; stkLevel>_stkLevel && operator[this.opStack[stkLevel]].precedence>=0; )
          if (!this.removeOpFromStack()) return 0;
        if (this.opStack[stkLevel]>=0) this.processOperator();

        if (this.opd1Stack[stkLevel]!=1) { cError("Boolean expression required before the conditional operator 'then else'"); return 0; }
        // Emits instruction 189 with a placeholder address, then the first result, then
        // instruction 160 with a second placeholder. The first placeholder is then patched to the
        // current epos, which is where the else result begins.
        this.putInstruction(COND_OP);
        start= this.putPlaceholderAddr();
        byte type= this.putExpr(stkLevel, false);
        this.putInstruction(GOTO);
        int addr2= this.putPlaceholderAddr();
        this.putAddr(start,this.epos);
        name= this.getSymbol();
        if (name.compareTo("else")!=0) { cError("For the conditional operator 'then else' second result must be separated from first by 'else'"); return 0; }
        // The else result must have exactly the same type code, so a type 2 result and a type 3
        // result don't match.
        if (this.putExpr(stkLevel,false)!= type) { cError("For the conditional operator 'then else' second result must be same type as first ("+typeName(type)+")"); return 0; }
        // Patches the second placeholder to the end of the else code and returns at once, so a
        // conditional always ends the expression.
        this.putAddr(addr2,this.epos);
        return type;
      }

      byte newIx=-1;
      // Symbol operators are tried only when no letters were scanned. '>=' sets twoChar and gives
      // index 3+2=5, a plain '<' gives 2, and '<>' gives 1.
      if (i==Pos && (Buf[Pos]=='-' || Buf[Pos]=='+' || Buf[Pos]=='*' || Buf[Pos]=='/' || Buf[Pos]=='^' 
      || Buf[Pos]=='=' || Buf[Pos]=='<' || Buf[Pos]=='>')) {
        char ch= (char)Buf[Pos++];
        boolean twoChar= ((ch=='>' || ch=='<') && Buf[Pos]=='='); if (twoChar) Pos++;
        if (ch=='<' && Buf[Pos]=='>') { newIx=1; Pos++; }
        else if (ch=='+') newIx=15;
        else if (ch=='-') newIx=16;
        else if (ch=='/') newIx=18;
        else if (ch=='*') newIx=17;
        else if (ch=='^') newIx=33;
        else if (ch=='=') newIx=0;
        else if (ch=='>') newIx=(byte)(3+(twoChar?2:0));
        else if (ch=='<') newIx=(byte)(2+(twoChar?2:0));
      } 
      else if (name.compareTo("and")==0) { Pos=i; newIx=12; }
      else if (name.compareTo("or")==0) { Pos=i; newIx=13; }
      else if (name.compareTo("mod")==0) { Pos=i; newIx=19; }
      else {
        // Any other word, or no operator at all, ends the expression. An error is raised only when
        // no word was read and the character is not one of the listed terminators.
        if (Buf[Pos]!=';' && Buf[Pos]!=':' && Buf[Pos]!=',' && Buf[Pos]!=']' 
        && Buf[Pos]!='{' && Buf[Pos]!='}' && Buf[Pos]!='.'
        && Buf[Pos]!='\r' && Buf[Pos]!='\n' && Buf[Pos]!=0 && name.compareTo("")==0) cError("Operator expected, not '"+this.getToken()+"'");
        break;
      }

      // now check precedence of supplied new op to pending ops, evaluate pending ops if relevant
      skipFillerAndNewlines(false);
      // Pending operators on higher levels whose precedence is at least that of the new operator
      // are reduced first, so equal precedence groups to the left: in a-b-c the first '-' is
      // applied before the second is pushed.
      for (; stkLevel>_stkLevel && operator[this.opStack[stkLevel]].precedence>=operator[newIx].precedence; ) 
        if (!this.removeOpFromStack()) return 0;
      byte top= this.opStack[this.stkLevel];
      // If the current operator binds at least as tightly, it is evaluated now. Otherwise its
      // right operand moves up a level to become the left operand of the new operator: in a+b*c,
      // the type of b moves up while '+' waits.
      if (top>=0) {
        if (operator[top].precedence>=operator[newIx].precedence) {
          if (this.processOperator()==0) return 0;
        } 
        else {
          byte rhs= this.opd2Stack[stkLevel];
          this.opd2Stack[stkLevel]=0;  // move RHS operand down on stack to be a LHS
          if (++stkLevel>=40) { cError("Expression too complicated"); return 0; }
          this.opd1Stack[stkLevel]=rhs;
          this.opd2Stack[stkLevel]=0;
        }
      }
      // adjustOperator chooses the operator entry from the new index and the current operand's
      // type.
      top= this.adjustOperator(newIx,this.currOpd());
      this.opStack[stkLevel]=top;
      // short-circuit 'and' / 'or': emit a jump whose address is filled in later
      if (operator[top].code==AND || operator[top].code==OR) {
        // A type 8 left operand is first converted by instruction 199 and recorded as type 1.
        if (this.opd1Stack[stkLevel]==8) {
          this.putInstruction(WINDOW_EXISTS);
          this.opd1Stack[stkLevel]= 1;
        }
        if (operator[top].code==AND) {
          this.putInstruction(AND); 
          this.AndAddr[stkLevel]= (char)this.epos; 
          this.putAddr(0);
        }
        if (operator[top].code==OR) {
          this.putInstruction(OR); 
          this.OrAddr[stkLevel]= (char)this.epos;  
          this.putAddr(0);
        }
      }
      // Only the first operand may be optional; after an operator a value is always required.
      optional=false;
    }
    this.skipFiller();
    // At the end, all levels above the caller's are reduced, and the final processOperator gives
    // the result type.
    for (; stkLevel>_stkLevel; ) {
      if (!this.removeOpFromStack()) return 0;
    }
    return this.processOperator();
  }

  /**
   * Compiles one operand, emitting its code and adding its type to the current level through
   * addOperand. It returns false on error, or for an absent optional value, and a rejected keyword
   * restores Pos to where it started.
   */
  boolean putOperand(boolean optional) {
    int start;
    byte valType=0;
    boolean negate=false;
    String s;
    kwdDef kw;

    start=Pos;
    this.DimsStack[stkLevel]=0;

    // For '-(' the bracket is compiled one level up, as for 'not (', and followed by negate
    // instruction 136 for type 4 or 113 otherwise; only types 2, 3 and 4 are accepted.
    if (this.Buf[Pos]=='-') {
      Pos++; negate=true;
      if (Buf[Pos]=='(') {
        if (++stkLevel>=40) return cError("Expression too complicated");
        valType= this.putExpr(stkLevel,false);
        if (valType==0) return false;
        this.ebuf[this.epos++]= (byte)((valType==4) ? FLOAT_NEGATE : NEGATE); 
        if (valType==3 || valType==4 || valType==2) return this.addOperand(this.opd1Stack[this.stkLevel--]);
        return cError("Negate ('-') can only be used on numeric values (not "+typeName(valType)+")");
      }
    }

    if ((s=this.getSymbol())!="") {
      // 'not' takes either a bracketed expression or a single operand, and instruction 112 is
      // emitted after that operand's code.
      if (s.compareTo("not")==0) {
        skipFiller();
        if (Buf[Pos]=='(') {
          if (++stkLevel>=40) return cError("Expression too complicated");
          if (this.putExpr(stkLevel,false)==0) return false;
          if (!this.addOperand(this.opd1Stack[this.stkLevel--])) return false;
        } 
        else if (!this.putOperand(false)) return false;

        // convert an operand of type 8 to boolean
        if (opd2Stack[stkLevel]==8) { this.putInstruction(WINDOW_EXISTS); opd2Stack[stkLevel]=1; }
        else if (opd2Stack[stkLevel]==0 && opd1Stack[stkLevel]==8) { this.putInstruction(WINDOW_EXISTS); opd1Stack[stkLevel]=1; }
        this.ebuf[this.epos++]= NOT;

        if (this.currOpd()!=1) return cError("NOT can only be used on boolean expressions (not "+typeName(this.currOpd())+")");
        return true;
      }

      //check if it is a keyword
      if ((kw=this.findKeyword(s))!=null) {
        if (kw.licType>this.LicType) return verError(kw.name,kw.licType);
        if (kw.category==0) {
          if (optional) { Pos=start; return false; }
          return cError("Keyword '"+s+"' is not allowed in an expression (a value was expected)");
        }

        else if (kw.category==2) {  // error if it is a cmd
          if (optional) { Pos=start; return false; }
          return cError("Command '"+s+"' is not allowed in an expression");
        } 

        else if (kw.category==1) {  // then it is a constant
          // A constant has type 2 when both of its first two arg values are 0, and type 3
          // otherwise.
          valType= (byte)((kw.arg[0]==0 && kw.arg[1]==0)? 2:3);
          this.putSysConstVal(kw);
        } 

        else { // so it is a built-in function
          if ((valType=putSysFunc(kw,this.stkLevel,false))==0) return false;
        }
        if (!this.addOperand(valType)) return false;
      } 
      
      // otherwise must be a user-defined symbol (variable or function)
      if (valType==0) {
        // putUserSymbol returns a type code, and zero or below means failure.
        if ((valType=putUserSymbol(s))<=0 || (!this.addOperand(valType))) return false;
      }
      // The negate instruction follows the symbol's emitted value.
      if (negate) {
        this.ebuf[this.epos++]= (byte)((valType==4) ? FLOAT_NEGATE : NEGATE);
        if (valType==3 || valType==2 || valType==4) {}
        else return cError("Negate ('-') can only be used on numeric values (not "+typeName(valType)+")");
      }
    } 
    
    // not a symbol and not a (, so it must be a simple value
    else if (Buf[Pos]>='0' && Buf[Pos]<='9') {
      start=Pos; // note start is used only for getting error token
      int val=0;
      // Builds the decimal value digit by digit: '42' gives 4*10+2=42.
      for (; Buf[Pos]>='0' && Buf[Pos]<='9'; ) val= val*10 + (Buf[Pos++]-'0');
      // A single '.' makes a floating-point literal; '..' leaves the integer as it is.
      if (Buf[Pos]=='.' && Buf[Pos+1]!='.') { // must be floating-point
        double fval=val; 
        double gp=10;
        for (Pos++; Buf[Pos]>='0' && Buf[Pos]<='9'; ) {
          // Each fraction digit is divided by a growing power of ten: 3.25 gives 3 + 2/10 + 5/100.
          fval+= (Buf[Pos++]-'0')/gp;
          gp*=10;
        }
        if (negate) fval=-fval;
        this.putFloatVal(fval);
        if (!this.addOperand((byte)4)) return false;
      } 
      else {
        this.putIntVal(negate ? -val : val);
        // Non-negative values up to 65535 get type 2 and all others type 3, so 70000 and -5 are
        // both type 3.
        if (!this.addOperand((!negate && val<=65535) ? (byte)2 : (byte)3)) return false;
      }
      // Letters, digits or '_' straight after a number turn the whole word into an error, as in
      // 12abc.
      if ((Buf[Pos]>='a' && Buf[Pos]<='z') || (Buf[Pos]>='A' && Buf[Pos]<='Z') || Buf[Pos]=='_') {
        for (; (Buf[Pos]>='a' && Buf[Pos]<='z') || (Buf[Pos]>='A' && Buf[Pos]<='Z') || Buf[Pos]=='_' || (Buf[Pos]>='0' && Buf[Pos]<='9'); ) Pos++;
        return cError("Unknown number: "+new String(Buf,start,Pos-start));
      }
    } 
    
    else if (Buf[Pos]=='"') { // it is a string
      this.putString();
      if (negate) return cError("Negate ('-') can only be used on numeric values (not string)");
      if (!this.addOperand((byte)5)) return false;
    } 
    
    else if (Buf[Pos]=='\'') { // it is a character symbol
      // The single byte between the quotes is compiled as a type 2 integer with that byte's value.
      this.putIntVal(Buf[++Pos]);
      if (Buf[++Pos]!='\'') return cError("' was expected for character");
      Pos++;
      if (negate) return cError("Negate ('-') can only be used on numeric values (not characters)");
      if (!this.addOperand((byte)2)) return false;
    } 
    
    else {
      // With optional set, an absent value returns false without an error.
      if (!optional && Buf[Pos]==',') return cError("A value was expected, not ','");
      if (!optional && (Buf[Pos]!='\r' && Buf[Pos]!='\n' && Buf[Pos]!=';' && Buf[Pos]!=':' && Buf[Pos]!=')' && Buf[Pos]!='}'))
      return cError("A value was expected, not "+currBytePrintable());
      if (!optional) return cError("A value was expected");
      return false;
    }
    skipFiller();
    return true;
  }

  
  // type of the current operand: the right-hand one if set, else the left-hand one
  byte currOpd() {
    return ((opd2Stack[this.stkLevel] != 0) ? opd2Stack[this.stkLevel] : opd1Stack[this.stkLevel]);
  }

  /**
   * Compiles a built-in function call one stack level up, with the arguments optionally in
   * brackets. The result type is the keyword's category minus 2, or the result of a following
   * member access.
   */
  byte putSysFunc(kwdDef keyword, int _stkLevel, boolean optional) {
    int size;
    boolean useBrackets;

    if (++this.stkLevel>=40) { cError("Expression too complicated"); return 0; }
    if (this.Buf[Pos]=='(') { useBrackets=true; Pos++; }
    else useBrackets=false;

    // Code 270 compiles a list, and the number of option strings is written as a byte after the
    // instruction.
    if (keyword.code==LIST) {
      size=this.compileList();
      if (size<1) return 0;
    }
    else if (keyword.code==1109) {
      byte type= this.putExpr(stkLevel,false);
      // Type 2 is treated as 3, so one conversion instruction covers both integer types.
      if (type==2) type=3;
      if (type!=1 && type!=3 && type!=4 && type!=6) {
        cError("'str' needs a boolean, integer, floating-point or bitmap argument");
        return 0;
      }
      // optional second argument for a floating-point value
      if (type==4 && this.Buf[Pos]==',') { 
        Pos++;
        if (!this.putIntExpr(stkLevel,false)) return 0;
        // With a second integer argument, the byte -97 is written directly instead of calling
        // putInstruction.
        this.ebuf[this.epos++]= (byte)FLOAT_TO_STR_DP;
      } 
      else this.putInstruction((type==1) ? BOOL_TO_STR : (type==3) ? INT_TO_STR : (type==4) ? FLOAT_TO_STR : BMP_TO_STR);
      size=0;
    }

    else if (keyword.code==RUN) {
      byte type;
      putStrExpr(stkLevel,false);
      // Code 430 takes a string and then any number of comma-separated arguments of type 5 or
      // below; size counts those extra arguments.
      for (size=0; Buf[Pos]==','; ) {
        Pos++; ++size;
        type= putExpr(stkLevel,false);
        if (type>5) { cError("Argument must be boolean, integer, floating-point or string"); return 0; }
      }
    }
   
    else {
      if (keyword.code==READ) { if (!compileRead()) return 0; }
      else if (!compileKwdArgs(keyword,0)) return 0;
      size=0;
    }

    if (useBrackets) {
      if (this.Buf[Pos]!=')')  { cError("'"+keyword.name+"' - open bracket '(' has no matching close bracket ')', '"+this.getToken()+"' not expected"); return 0; }
      Pos++;
    }
    this.stkLevel--;

    // The keyword's instruction follows its arguments, except for code 1109, which emitted its
    // own, and code 250.
    if (keyword.code!=1109 && keyword.code!=READ) putInstruction(keyword.code);
    if (keyword.code==LIST || keyword.code==RUN) this.ebuf[this.epos++]=(byte)size;
    else if (keyword.code==READ_BITMAP) { if (!recordResource(".jpeg",".jpg",".png")) return 0; }
    else if (keyword.code==READ_AUDIO) { if (!recordResource(".mp3",".wav",".amr")) return 0; }
    else if (keyword.code==CREATE_BUTTON || keyword.code==CREATE_IBUTTON || keyword.code==CREATE_DIALOG || keyword.code==CREATE_EDITBOX) { 
      if (!compileEventHandler(keyword.code)) return 0;
      opd2Stack[stkLevel]= opd1Stack[stkLevel]= 0; // clear the operand types
    }

    // check for compound operator '.' note here that stkLevel has been decremented by 1
    if (Buf[Pos]=='.' && Buf[Pos+1]!='.') {  
      // Because stkLevel has already been decremented, a member access works on the function
      // result at the caller's level.
      byte ret= memberCmdOrFunc((byte)(keyword.category-2),optional);
      if (ret<2) return 0; 
      return (byte)(ret-2);
    }
    return (byte)(keyword.category-2);
  }


  /**
   * Compiles four integer expressions and then up to 50 optional string expressions, and returns
   * the string count. A count below 1 makes putSysFunc fail.
   */
  byte compileList() {
    int i;
    for (i=0; i<4; i++) {
      putIntExpr(this.stkLevel,false);
      if (this.Buf[Pos]==',') { Pos++; skipFillerAndNewlines(false); }
    }
    // Stops at the first absent value; a comma and newlines may follow each string.
    for (i=0; i<50; i++) {
      byte type= putExpr(this.stkLevel,true);
      if (type==0) break;
      if (type!=5) { cError("A string argument was expected for LIST"); return 0; }
      if (this.Buf[Pos]==',') { Pos++; skipFillerAndNewlines(false); }
    }
    if (i<1) cError("There must be at least one option string for LIST");

    return (byte)i;
  }

  /*
   * Compiles identifiers, expressions, member calls and statement blocks into the byte buffer ebuf,
   * writing each instruction at epos and advancing it. An identifier is looked up first in the local
   * (or event-handler) variable table and then in the global Symbol table; an unknown global name is
   * created on first sight. The entry found decides whether a call, a constant or a variable load is
   * written. Binary operators use parallel stacks indexed by stkLevel: opStack holds the pending
   * operator, opd1Stack and opd2Stack hold its operand types, and processOperator writes the
   * operator once both are known. Entering a block raises blkLevel, and endBlock marks locals
   * declared deeper as out of scope.
   */

    /**
     * Accepts ResName only with one of the three suffixes and records its name, line, column and
     * ebuf offset, then reserves three zero bytes. If the suffix is wrong, it returns the error
     * result before any bytes are written. Example: epos 40 with an accepted name gives refPos 40,
     * and epos becomes 43.
     */
    boolean recordResource(String ext1, String ext2, String ext3) {
        if (ResName != null && ResName.length() != 0) {
            if (ResName.endsWith(ext1) || ResName.endsWith(ext2) || ResName.endsWith(ext3)) {
                FileData[numResources] = new fileData();
                FileData[numResources].name = ResName;
                FileData[numResources].lineNo = LineNo;
                // Column is the token's start offset minus the offset where its line starts.
                FileData[numResources].colNo = (short) (CurrTokenPos - LineSrcPos);
                FileData[numResources++].refPos = epos;
            }
            else
                return cError("Unknown file format: '" + ResName + "' (only " + ext1 + ", " + ext2 + ", " + ext3 + " are supported)");
        }
        // Written even when no name was given, so the instruction always has the same length.
        ebuf[epos++] = 0;                   // placeholder bytes
        ebuf[epos++] = 0;
        ebuf[epos++] = 0;
        return true;
    }

    /**
     * Compiles one identifier used in an expression and returns the type of the value left, or 0
     * after an error. Locals are tried first, so a local hides a global of the same name.
     */
    byte putUserSymbol(String name)
    {
        int localVarNo;
        if ((localVarNo =
                findLocalVar(name, getRawSymbolType())) >= 0)
            return putVar(localVarNo, true);

        // not in the local var table...

        int symbolNo;

        // Type 0 matches any entry; an unknown name is declared as a global of getSymbolType's
        // type, and declareGlobalSymbol turns type 0 into 3.
        if ((symbolNo = searchGlobalSymbol(name, (byte) 0)) < 0)
        {
            byte inType = getSymbolType();
            skipFiller();
            // An undeclared name followed by '[' stops here; one followed by '(' is reported but
            // still declared, so compiling continues.
            if (Buf[Pos] == '[') {
                cError("Value: array '" + name + "' not declared");
                return 0;
            }
            if (Buf[Pos] == '(')
                cError("Undefined function '" + name + "'");
            if ((symbolNo = declareGlobalSymbol(name, inType, 0)) < 0)
                return 0;
            setSymbolDeclOrUsedPos(Symbol[symbolNo]);
        }

        // Symbol[no] is now set

        symbolDef symbol = Symbol[symbolNo];
        // Once set, a later declareGlobalVar of the same name fails as "used before it is
        // declared".
        symbol.used = true;

        // A proc/func name: it must return a value, and is compiled as a call

        if (symbol.type == SUBR) {
            // retType 0 marks a proc with no value, which cannot appear in an expression.
            if (symbol.retType == 0) {
                cError("Procedure ('" + symbol.name + "') cannot be used in an expression");
                return 0;
            }
            if (!compileSubrCall(symbol, (short) symbolNo))
                return 0;
            // The check on Pos + 1 excludes '..'. The member keyword's category minus 2 is taken
            // as the resulting value type, as in the chained call inside memberCmdOrFunc.
            if (Buf[Pos] == '.' && Buf[Pos + 1] != '.')     // if followed by a member call (but not '..')
                return (byte) (memberCmdOrFunc(symbol.retType, false) - 2);
            return symbol.retType;
        }

        // A numeric constant: write the number itself
        else if (symbol.type == ENUM) {
            putIntVal(symbol.val);
            // Values from 0 to 0xffff give type 2, others type 3: 100 gives 2, while 70000 and -1
            // give 3. processOperator widens 2 to 3 before checking operands.
            return (symbol.val < 0 || symbol.val > 0xffff ? (byte) 3 : (byte) 2);
        }
        return putVar(symbolNo, false);
    }

    /**
     * Writes a load of a variable, an array element, a sub-array or an array length. Returns the
     * value type, 16 for a sub-array, 3 for .len, or 0 after an error.
     */
    byte putVar(int pVar,                       // var no to compile (index of local var if isLocal)
                boolean isLocal)                    // it's a local var
    {
        byte outType;
        symbolDef variable = (isLocal ? local(pVar) : Symbol[pVar]);

        outType = (variable.type == USER_CONST ? variable.retType : variable.type);   // a constant uses its retType

        if (Buf[Pos] == '[')                       // we have a subscript
        {
            // Compiles the subscripts themselves; the count decides which instruction follows.
            byte dimCnt = putArrayDims();           // number of subscripts found (1 to 3)
            if (dimCnt > variable.dims) {
                cError("Symbol '" + variable.name + "' is already defined as a " + dimsName(variable.dims) + " - can't be used as a " + dimsName(dimCnt));
                return 0;
            }
            // Example: a 3-dim array with one subscript gives dimCnt 1 < 3, so instruction 83 is
            // written, with 3-1-1 = 1 in the bits from 5 up.
            if (dimCnt < variable.dims) {
                putInstruction(dimCnt > 1 ? ARRAY_SLICE2 : ARRAY_SLICE);    // fewer subscripts than dims: a sub-array
                // Packs the remaining dims minus one from bit 5 up, the type in the low bits, and
                // bit 7 set for a local; the variable index follows.
                putByte((variable.dims - dimCnt - 1) << 5 | outType | (isLocal ? 128 : 0));
                putByte(pVar);
                if (variable.dims > 0 && Buf[Pos] == '.') {
                    Pos++;
                    if (getToken().compareTo("len") == 0) {
                        putInstruction(ARRAY_SLICE_LEN);
                        putByte((variable.dims - dimCnt - 1) << 5 | outType | (isLocal ? 128 : 0));
                        return 3;
                    }
                }
                // 16 is the type given to a sub-array, and no member call is checked after it.
                return 16;
            }
            // A full subscript picks one opcode per count: locals use 60 to 62, globals 52 to 54.
            // For example, a global with 2 subscripts gives 53.
            if (isLocal) {
                dimCnt += LOCAL_ARR_1D_VAR;
                putInstruction(dimCnt - 1);
            }
            else
                putInstruction(dimCnt + ARR_1D_VAR - 1);
            // The element type byte follows the opcode; the variable index is added at the end of
            // the method.
            putByte(outType);
        } else if (variable.dims > 0 && Buf[Pos] == '.') {
            Pos++;
            String member = getToken();
            if (member.compareTo("len") == 0) {
                putInstruction(ARRAY_LEN);
                putByte((variable.dims - 1) << 5 | outType | (isLocal ? 128 : 0));
                putByte(pVar);
                return 3;
            }
            cError("Unknown member command or function '" + member + "' for type " + typeName(16));
            return 0;
        } else {
            // a var or an array without a subscript (pushed as a pointer)

            if (variable.dims != 0) {
                // A whole array is pushed as a pointer; DimsStack keeps its dims at this level for
                // the operator code.
                putInstruction(isLocal ? LOCAL_WHOLE_ARRAY : WHOLE_ARRAY);
                DimsStack[stkLevel] = variable.dims;
            } else if (isLocal)
                ebuf[epos++] = (byte) (outType < 32 ? (outType + 20) : 20);
            else
                ebuf[epos++] = (byte) (outType < 32 ? (outType + 10) : 10);
        } // if no subscript
        // One byte per index is enough, since neither table has more than 256 entries.
        ebuf[epos++] = (byte) pVar;
        if (Buf[Pos] == '.' && Buf[Pos + 1] != '.')     // if followed by a member call (but not '..')
            return (byte) (memberCmdOrFunc(outType, false) - 2);
        return outType;
    } // putVar()

    /**
     * Because of the postfix decrement, the folded result type is read at the current level, and
     * addOperand then stores it one level lower.
     */
    boolean removeOpFromStack()                 // write the pending operator and pass its result
    {                                           // as an operand to the level below
        if (opStack[stkLevel] < 0)
            return cError("No operator or closing bracket");

        if (processOperator() == 0)
            return false;
        return addOperand(opd1Stack[stkLevel--]);
    }

    /**
     * A zero slot counts as empty: the first operand fills opd1, the second fills opd2, and a
     * third is an error until processOperator clears opd2.
     */
    boolean addOperand(byte opd)                   // record this operand type at the current stack level
    {
        if (stkLevel < 0)
            return cError("Stack level is " + stkLevel);
        if (opd2Stack[stkLevel] != 0)
            return cError("Right operand level " + stkLevel + " contains " + opd2Stack[stkLevel] + " (not 0)");
        if (opd1Stack[stkLevel] == 0)
            opd1Stack[stkLevel] = opd;
        else
            opd2Stack[stkLevel] = opd;
        return true;
    }

    /**
     * If no operator is pending, nothing is written and the single operand's type is returned.
     */
    byte processOperator()                    // write the pending operator of this level and check its operand types
    {
        int opNo;
        operatorDef sig;

        if ((opNo = opStack[stkLevel]) >= 0)
        {
            sig = operator[opNo];
            // An operator expecting a right operand of type 3 that receives type 4 is swapped for
            // the entry adjustOperator picks; the AND/OR test below still uses the original
            // entry's code.
            if (sig.opd2 == 3 && opd2Stack[stkLevel] == 4)
                sig = operator[adjustOperator((byte) opNo, opd2Stack[stkLevel])];

            // For AND/OR with a right operand of type 8, instruction 199 is written first and the
            // operand is treated as type 1.
            if ((operator[opNo].code == AND || operator[opNo].code == OR)   // AND / OR
                    && opd2Stack[stkLevel] == 8) {
                putInstruction(WINDOW_EXISTS);
                opd2Stack[stkLevel] = 1;
            }
            if (sig.code == AND)                        // if an AND operator
                putAddr(AndAddr[stkLevel], epos);             // then put appropriate addr here
            else if (sig.code == OR)
                putAddr(OrAddr[stkLevel], epos);
            else
                ebuf[epos++] = (byte) sig.code;
            // Widening 2 to 3 lets small constants match operators that expect type 3.
            if (opd1Stack[stkLevel] == 2)
                opd1Stack[stkLevel] = 3;
            if (opd2Stack[stkLevel] == 2)
                opd2Stack[stkLevel] = 3;

            // The left operand passes if it matches, if the operator accepts 4, or if the operand
            // is 3.
            if (sig.opd1 != opd1Stack[stkLevel] &&
                    sig.opd1 != 4 && opd1Stack[stkLevel] != 3) {
                cError("Operator '" + sig.name + "' left operand: expected " + typeName(sig.opd1)
                        + ", got " + typeName(opd1Stack[stkLevel]));
                return 0;
            }
            // The right operand passes if it matches, or if the operator expects 4 and the operand
            // is 3.
            if (sig.opd2 != opd2Stack[stkLevel] &&
                    !(sig.opd2 == 4 && opd2Stack[stkLevel] == 3)) {
                cError("Operator '" + sig.name + "' right operand: expected " + typeName(sig.opd2)
                        + ", got " + typeName(opd2Stack[stkLevel]));
                return 0;
            }
            // Clearing opd2 lets the level accept another right operand, and -1 marks it as having
            // no pending operator.
            opd1Stack[stkLevel] = sig.result;                 // the result type goes in the left hand
            opd2Stack[stkLevel] = 0;
            opStack[stkLevel] = -1;                        // We have added the operation
        }
        return opd1Stack[stkLevel];    // also returns the result type
    }

    //
    // Methods for handling statements
    //

    boolean compileStatementBlock(boolean isWhile)
    {
        // Holds the header's line, so a statement on the same line as the header never ends the
        // block, whatever its indent.
        int lastLineNo = LineNo;
        blkLevel++;
        // 100 is the size of blkIndent, numBreaks and blkType, which are all indexed by blkLevel.
        if (blkLevel >= 100) {
            blkLevel--;
            return cError("Too many nested control structures");
        }
        blkIndent[blkLevel] = TabLev;
        numBreaks[blkLevel] = 0;
        skipFillerAndNewlines(true);
        // For a block whose body may be left out, "donothing" restores the level and returns false
        // without compiling anything or reporting an error; elsewhere it is an empty statement.
        if (isWhile && super.matchStr("donothing")) {
            blkLevel--;
            return false;
        }
        if (Buf[Pos] == '{')
        {
            int cmntLine = LineNo;                  // of the first '{'
            Pos++;
            // Stops at '}', at the 0 that ends the buffer, or when a statement fails to compile.
            while (Buf[Pos] != 0 && Buf[Pos] != '}' && CompileStatement(false))
                ; // noop
            // The braced form lowers blkLevel directly, without endBlock, so it neither marks
            // locals out of scope nor sets EndOfBlock.
            blkLevel--;
            if (Buf[Pos] != '}')
                return cError("'}' expected (to match '{' on line " + cmntLine + ")");
            Pos++;
            // compErrors counts errors from the whole compile, so any earlier error makes this
            // false too.
            return (compErrors == 0);
        }
        int stmntCount = 0;
        // The first line's indent becomes the reference; a later line with a different indent
        // draws a warning but is still compiled.
        int prevIndent = -1;                 // indent of the first statement of the block
        while (Pos < Bytes)                    // indented lines follow
        {
            int stmntPos = Pos;
            skipFillerAndNewlines(true);
            // Example: a header at TabLev 1 stores blkIndent 1; following lines at 2 are compiled,
            // and the first later line at 1 or less ends the block.
            if (LineNo > lastLineNo && TabLev <= blkIndent[blkLevel])     // indent no deeper than the block's: block ends
                break;
            if (prevIndent < 0) // if prevIndent not already set
                prevIndent = TabLev;
            else if (TabLev != prevIndent)
                warning("Indent of " + TabLev + " is different to previous line (" + prevIndent + ")", -1, 0,0);
            if (Buf[Pos] == 0 || Pos >= Bytes || Buf[Pos] == '}' || !CompileStatement(false))
            {
                // Rewinding lets the caller read again the line that ended the block.
                Pos = stmntPos;   // rewind to before this line
                break;
            }
            stmntCount++;
        }
        EndOfBlock = true;
        endBlock();
        if (stmntCount < 1) {
            // An empty body is an error except for a while, which only returns false.
            if (!isWhile)
                return cError("Must be at least one indented statement after " + ctrlStruct(blkType[blkLevel + 1]));
            return false;
        }
        if (compErrors != 0)
            return false;
        return true;
    }

    /**
     * The slots of closed-block locals are not freed, so table indexes stay stable; the names
     * still occupy their slots but are no longer found.
     */
    void endBlock()
    {
        blkLevel--;
        symbolDef[] vp = (EventHandlerLev > 0 ? intrptVar : localVar);

        // local variables of the closed block go out of scope
        for (byte i = 0; i < MAX_LOCAL_VARS && vp[i] != null; i++)
            if (vp[i].blkLevel > blkLevel)
                vp[i].outOfScope = true;
    }

    /**
     * Turns a block-type code into its keyword for messages; any other code yields "<Unknown n>".
     */
    String ctrlStruct(short t)
    {
        switch (t)
        {
            case 1004: return "FUNC";
            case 1003: return "PROC";
            case BNE: return "IF";
            case 1000: return "ELSE";
            case SWITCH: return "SWITCH";
            case 1002: return "REPEAT";
            case 1001: return "WHILE";
            case FOR: return "FOR";
            case CREATE_DIALOG: return "DIALOG";
            case MENU: return "MENU";
            case CREATE_BUTTON: return "BUTTON";
            case CREATE_IBUTTON: return "IMAGEBUTTON";
            case CREATE_EDITBOX: return "EDITBOX";
            case ONMOVE: return "ONMOVE";
            case ONTOUCH: return "ONTOUCH";
            case ONROTATE: return "ONROTATE";
            case ONWAIT: return "ONWAIT";
            case ONSAVE: return "ONSAVE";
            case ONQUIT: return "ONQUIT";
            default: return "<Unknown " + t + ">";
        }
    }

    /**
     * Pos is at the '.'. Looks up the member keyword for the receiver type, compiles its
     * arguments, then writes its instruction. Returns the keyword's category, or 0 on error;
     * receiver types outside 5 to 47 are rejected.
     */
    byte memberCmdOrFunc(byte outType, boolean asStatement) {

        // Pos is at the '.'

        Pos++;
        skipFillerAndNewlines(false);
        String symbol;
        if ((symbol = getSymbol()) == null || symbol.length() == 0) {
            cError("No member command or function after '.'");
            return 0;
        }
        if (outType < 5 || outType >= 48) {
            cError("'." + symbol + "': invalid member command or function for expression of type " + typeName(outType));
            return 0;
        }

        kwdDef def;

        if ((def = findKeyword(symbol, outType)) == null) {
            cError("Unknown member command or function '" + symbol + "' for type " + typeName(outType));
            return 0;
        }
        // Category 0 is not callable, and category 2 is a command with no value. When chaining,
        // category minus 2 becomes the next receiver type, so a command gives 0, which fails the
        // range check.
        if (def.category == 0) {
            cError("Keyword '" + symbol + "' is not a command or system function");
            return 0;
        }
        if (def.licType > LicType) {
            verError(def.name, def.licType);
            return 0;
        }
        if (!asStatement && def.category == 2) {    // a command returns no value
            cError("Command '." + symbol + "' is not allowed in an expression (returns no value)");
            return 0;
        }

        // Arguments are compiled one level up so they leave the pending operator at this level
        // intact; 40 is the size of the operator stacks.
        if (++stkLevel >= 40) {
            cError("Expression too complicated");
            return 0;
        }
        if (!compileKwdArgs(def, 1))
            return 0;
        stkLevel--;
        // The keyword's instruction comes after its arguments, so they are evaluated first.
        putInstruction(def.code);
        if (Buf[Pos] == '.' && Buf[Pos + 1] != '.') // followed by another member call (but not '..')
            return memberCmdOrFunc((byte) (def.category - 2), asStatement);
        return (def.category);
    }

    //
    // Symbol table functions
    //

    int declareGlobalVar(String name, byte type)   // declare without emitting code. Return symbol no
    {
        int symbolNo;

        // Setting assigned after the checks makes a second declaration of the same name fail.
        if ((symbolNo = declareGlobalSymbol(name, type, 0)) < 0)
            return -1;
        if (Symbol[symbolNo].assigned)
        {
            cError("Variable '" + name + "' has already been declared or assigned a value");
            return -1;
        }
        if (Symbol[symbolNo].used)
        {
            cError("Variable '" + name + "' has already been used before it is declared");
            return -1;
        }
        Symbol[symbolNo].assigned = true;
        return symbolNo;
    }

    /**
     * Find-or-create: returns a matching entry if its type and dims are compatible, otherwise
     * creates one at the first free slot. Type 0 is treated as 3.
     */
    int declareGlobalSymbol(String symbol, byte type, int dims)               // find or create the entry for this symbol and return its index
    {
        if (symbol == null || symbol.length() == 0)
        {
            cError("declareGlobal: a symbol was expected");
            return -1;
        }
        if (type == 0)
            type = 3;

        for (int i = 0; i < maxSymbols; i++)                // If creating new symbol, i will be pointing to first free entry
        {
            symbolDef s = Symbol[i];
            if (Symbol[i] == null)
            {
                Symbol[i] = new symbolDef(symbol, type, (byte) dims);
                // Marks non-proc symbols created while Including, so that later searches during an
                // include can find only these and procs.
                Symbol[i].inclVar = (Including && type != SUBR);
                // Set for a global created inside an event handler whose name also exists in the
                // main program's local table.
                Symbol[i].eventHandler = (EventHandlerLev > 0
                        && findLocalVar(symbol, type, localVar) >= 0);
                return i;
            } // Create symbol and record its type
            // Symbol found
            else if (symbol.compareTo(s.name) == 0 && !s.outOfScope // do not match a local variable now out-of-scope
                    && (!Including || s.type == SUBR || s.inclVar)) // while including a file, only match procs and symbols from included files
            {
                if (s.type == 0)
                    return (cError("Null symbol: " + s.name) ? -1 : -1);
                // A different type is allowed only when type 3 is asked for and the existing type
                // is not 0, 1, 2, 4 or 5, and below 48 unsigned. Masking with 0xff turns negative
                // codes into 128 or more, so constants, enums and procs always clash with 3.
                if (s.type != type && (type != 3
                        || s.type == 0 || s.type == 1 || s.type == 2
                        || s.type == 4 || s.type == 5
                        || (s.type & 0xff) >= 48))
                    return (cError("Symbol '" + symbol + "' is already defined as " + symbolType(s.type)
                            + " - can't redefine as " + symbolType(type)) ? -1 : -1);
                // Dims must match exactly, so a scalar and an array can never share a name.
                if (s.dims != dims)
                            return (cError("Symbol '" + symbol + "' is already defined as a " + dimsName(s.dims)
                                    + " - can't redefine as a " + dimsName(dims)) ? -1 : -1);

                // It's a double definition of a procedure
                if (type == SUBR)
                    return (cError("Proc/func " + symbol + " has already been defined") ? -1 : -1);
                // Reached for a compatible match that is not a second proc definition; the
                // existing entry is reused.
                return i;
            }
        } // for~ each symbolNo

        // If we get here, it's a new symbol but the symbol table is full

        return (cError("Too many symbols - maximum is " + maxSymbols) ? -1 : -1);

    } // declareGlobalSymbol

    /**
     * Unlike declareGlobalSymbol, never creates an entry: the name must exist and its dims must
     * equal the requested dims.
     */
    int chkForGlobalSymbol(String symbol, byte inType, int dims) // returns symbol no, or -1 if not defined or clash
    {
        int i;
        if ((i = searchGlobalSymbol(symbol, inType)) < 0)
            return (cError("Symbol '" + symbol + "' not defined") ? -1 : -1);

        if (Symbol[i].dims != dims)
            return (cError("Symbol '" + symbol + "' is already defined as a " + dimsName(Symbol[i].dims)
                    + " - can't be used as a " + dimsName(dims)) ? -1 : -1);
        return i;
    }

    /**
     * Never creates entries; type 0 matches any type, and -128 asks specifically for a proc/func.
     */
    int searchGlobalSymbol(String symbol, byte type)                  // look for this symbol in the symbol table. Return index or -1
    {
        symbolDef s;
        int i;

        // Stops at the first empty slot or at maxSymbols, whichever comes first.
        for (i = 0; i <= maxSymbols && (s = Symbol[i]) != null && i != maxSymbols; i++)
        {
            if (symbol.compareTo(s.name) == 0 && !s.outOfScope
                    && (!Including || s.type == SUBR || s.inclVar)) // while including a file, the symbol must either be a proc, or declared in an included file
            {
                // When a type is given, a proc/func and a non-proc never match each other.
                if (type != 0         // no type specified, so can be anything
                        && (type == SUBR) != (s.type == SUBR))
                    return (cError("Symbol '" + symbol + "' is already defined as " + symbolType(s.type)
                            + " - can't be used as " + symbolType(type)) ? -1 : -1);
                // An enum var is compared through its retType, the type its values have.
                byte declType = (s.type == USER_CONST ? s.retType : s.type);
                // Asking for type 3 accepts any declared type from 1 to 47. For example, declType
                // 4 passes here, although declareGlobalSymbol rejects redefining a type-4 symbol
                // as 3.
                if (declType != type && type != 0 &&
                        (type != 3 || declType == 0 || (declType & 0xff) >= 48))
                    return (cError("Symbol '" + symbol + "' is already defined as " + symbolType(declType)
                            + " - can't use as " + symbolType(type)) ? -1 : -1);

                return i;
            }
        }
        return -1;
    }

    /**
     * A local declared this way is a scalar, with dims 0.
     */
    int declareLocalVar(String symbol, byte type) {
        return declareLocalSymbol(symbol, type, (byte) 0);
    }

    /**
     * Returns the local table index, or -1 after an error. The entry records blkLevel so endBlock
     * can put it out of scope later.
     */
    int declareLocalSymbol(String symbol, byte inType, byte dims)      // return index into the local variable table
    {
        if (symbol == null || symbol.length() == 0) {
            cError("declareLocal: a symbol was expected");
            return -1;
        }
        if (EventHandlerLev > 1) {
            cError("Nested event handler cannot have local variables");
            return -1;
        }
        byte i;
        int globalNo;

        // check if duplicate of global const/enum var or proc/func

        if ((globalNo = searchGlobalSymbol(symbol, (byte) 0)) >= 0 && (Symbol[globalNo].type == USER_CONST
                || Symbol[globalNo].type == ENUM || Symbol[globalNo].type == SUBR)) {
            // Only constants, enum values and procs block a local name; an ordinary global may be
            // hidden, since putUserSymbol looks in the local table first.
            cError("Symbol '" + symbol + "' is already defined as a constant or enumerated value or proc or func - cannot be reused as a local variable");
            return -1;
        }

        // event handlers keep their local variables in a separate table

        symbolDef[] vp = (EventHandlerLev > 0 ? intrptVar : localVar);

        // Because the table has no gaps, the duplicate check before the first free slot covers
        // every existing entry.
        for (i = 0; i < MAX_LOCAL_VARS; i++)
        {
            if (vp[i] == null)
            {
                vp[i] = new symbolDef(symbol, inType);      // a new entry
                vp[i].dims = dims;
                vp[i].assigned = true;                  // whether or not this was an arg or explicitly initialised var
                // Entries declared at a level deeper than the one endBlock returns to are marked
                // out of scope.
                vp[i].blkLevel = blkLevel;
                return i;
            }

            if (symbol.compareTo(vp[i].name) == 0 && !vp[i].outOfScope)      // local var with that name already declared
            {
                cError("Local variable or argument '" + symbol + "' is already defined");
                return -1;
            }
        }                                               // for each local var in symbol table
        cError("Too many local variables - maximum is 64");
        return -1;
    }                                           // function declareLocalSymbol()


    /**
     * Chooses the handler table or the main table as declareLocalSymbol does, so lookups search
     * where declarations went.
     */
    int findLocalVar(String symbol, byte inType)
    {
        if (EventHandlerLev > 1)            // ie, there are no local variables
            return -1;
        return findLocalVar(symbol, inType, (EventHandlerLev > 0 ? intrptVar : localVar));
    }

    int findLocalVar(String symbol, byte inType, symbolDef[] vp)  // search the given local variable table
    {
        byte i;
        for (i = 0; i < MAX_LOCAL_VARS && vp[i] != null; i++)
        {
            if (symbol.compareTo(vp[i].name) == 0 && !vp[i].outOfScope)
            {
                // Type 0 matches any local whose type is below 48 unsigned; otherwise the type
                // must match exactly. An enum local (-126, that is 130 unsigned) looked up with
                // type 0 is therefore an error.
                if (vp[i].type != inType && (inType != 0 || (vp[i].type & 0xff) >= 48))
                    return (byte) (cError("Local variable '" + symbol + "' is already defined as type "
                            + typeName(vp[i].type) + " - can't be used as type " + typeName(inType)) ? -1 : -1);
                else
                    return i;
            }

        }
        return -1;
    }

    /**
     * Returns the number of subscripts, from 1 to 3. Each one is compiled as an integer expression
     * one level above stkLevel, and stkLevel is decremented after each.
     */
    byte putArrayDims()                        // Pos is at '['. Compile the comma-separated subscripts
    {
        // number of dimensions (comma separations) found

        byte dimNo;
        byte dimsFound = 0;
        for (dimNo = 0; dimNo < 3; dimNo++) {
            Pos++;
            dimsFound++;
            putIntExpr(stkLevel + 1, false);
            stkLevel--;
            // After three subscripts the loop ends even if a ',' follows. For example, a[i,j,k,l]
            // returns 3 with Pos at the ',' and reports "] expected".
            if (Buf[Pos] != ',') {
                break;
            }
        } // at most 3 dimensions
        if (Buf[Pos] != ']') {
            cError("] expected to match [");
        }
        // Pos is advanced even after the error, so the caller always continues one character on.
        Pos++;
        return dimsFound;
    }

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
    if (epos+len > MAX_RUN_LEN) return(cError("Audio '"+fileName+"' would make .run file too big",line,pos,pos,""));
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
   if (epos+buf.length > MAX_RUN_LEN) return(cError("Bitmap '"+fileName+"' would make .run file too big",line,pos,pos,""));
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
   for (i=0; i<buf.length; i++) ebuf[epos++] = buf[i];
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
  else if (instr >= 255) { ebuf[epos++] = (byte)EXTENDED_CODE; ebuf[epos++] = (byte)(instr-255); }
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
  ebuf[epos++] = STR_VAL; ebuf[epos++] = (byte)(Pos-srcPos-escChars);
  for (i=srcPos; i<Pos; i++) {
   if (Buf[i] == '\\' && Buf[i+1] == 'n') { ebuf[epos++] = (byte)'\n'; i++; }
   else ebuf[epos++] = Buf[i];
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
  if (n >= 0 && n < 256) { ebuf[epos++] = BYTE_VAL; ebuf[epos++] = (byte)n; }
  else if (n >= -32768 && n < 32767) { ebuf[epos++] = SHORT_VAL; ebuf[epos++] = (byte)(n >> 8); ebuf[epos++] = (byte)(n); }
  else { ebuf[epos++] = INT_VAL; ebuf[epos++] = (byte)(n >> 24); ebuf[epos++] = (byte)(n >> 16 & 0xFF); ebuf[epos++] = (byte)(n >> 8 & 0xFF); ebuf[epos++] = (byte)(n); }
 }

 void putFloatVal(double d) {
  // ByteBuffer is big-endian by default, so the 8 double bytes are written most significant first.
  ebuf[epos++] = FLOAT_VAL; ByteBuffer.wrap(ebuf,epos,8).putDouble(d); epos += 8;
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
   errorFile.write((Buf == InclBuf ? InclName : Sess[SessNo].name)+": "+(ErrLine+1)+","+(ErrPos+1)+"-"+(ErrEndPos+1)+","+err+"\r\n");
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
  ErrBufNo = Buf == InclBuf ? 1-SessNo : SessNo;
  ErrLine = posL; ErrPos = posP; ErrEndPos = posPE;
  s = Buf == InclBuf ? InclName : Sess[SessNo].name; i = ErrLine+1;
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
   case USER_CONST : return("constant");
   case SUBR : return("proc/func name");
   case ENUM : return("enumerated value");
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
   case 35   : return("combo");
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

}
