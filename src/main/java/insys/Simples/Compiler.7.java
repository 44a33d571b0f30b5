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
package insys.Simples;

public class Compiler extends Parser implements Keywords, SrcBuffers
{
    /**
     * Filled from index 0 with no gaps, because declareGlobalSymbol creates at the first null slot
     * and both search loops stop at the first null.
     */
    symbolDef[]     Symbol = new symbolDef[256];                    // Symbol table
    /**
     * Bounds both the create and the search loops; if it is 0, no symbol can be created and every
     * declaration reports the table as full.
     */
    int             maxSymbols;                                     // -- how many entries may be searched
    /**
     * Set by the indented form of compileStatementBlock after its block closes; nothing here
     * clears it.
     */
    boolean         EndOfBlock;                                     // set when a statement block has just ended
    /**
     * Raised on entering a block and lowered on leaving it; kept below 100 so it can index
     * blkIndent, numBreaks and blkType.
     */
    byte            blkLevel;                                       // statement block level
    /**
     * Same layout as Symbol: entries fill from 0, and the first null ends every scan; 64 is also
     * the limit hard-coded in the loops.
     */
    symbolDef[]     localVar = new symbolDef[64];                   // Local (and argument) variable table
    /**
     * Used instead of localVar whenever EventHandlerLev is above 0, both for declaring and for
     * finding locals.
     */
    symbolDef[]     intrptVar = new symbolDef[64];                  // local variables of event handlers
    /**
     * Above 1, findLocalVar always returns -1 and declareLocalSymbol rejects every declaration.
     */
    int             EventHandlerLev;                                // 0= main prog; 1= level-1 event handler; 2= level 2 (not allowed to have local vars)
    /**
     * Index of the next free FileData slot; only recordResource advances it.
     */
    int             numResources;                                   // entries used in FileData

    /**
     * One record per resource name compiled, with the source position for messages and the ebuf
     * offset of its placeholder bytes.
     */
    class fileData
    {
        short lineNo, colNo; // where the resource was referenced
        String name;
        /**
         * The epos value just before the three zero placeholder bytes that recordResource writes.
         */
        int refPos;
    }
    fileData[]      FileData = new fileData[100];                   // referenced resource files

    /**
     * The name checked by recordResource; when it is null or empty, only the placeholder bytes are
     * written and nothing is recorded.
     */
    String          ResName;
    /**
     * A member keyword whose licType is higher than this is rejected in memberCmdOrFunc through
     * verError.
     */
    int             LicType;                                        // licence level available

    /**
     * Starts at 16, so none of the code here writes bytes 0 to 15 of ebuf.
     */
    int             epos = 16;                  // where in Cpu exec buf (ebuf) to write next command

    /**
     * Indexed by blkLevel and reset to 0 each time compileStatementBlock opens a block.
     */
    char[]          numBreaks = new char[100];  // if in a for loop, how many 'break's queued up
    /**
     * Indexed by stkLevel; when an AND operator is written, processOperator passes this level's
     * entry and epos to putAddr instead of writing an opcode.
     */
    char[]          AndAddr = new char[40];     // queue of AndAddrs (for each operator)
    char[]          OrAddr = new char[40];      // queue of OrAddrs
    /**
     * Indexed by block level; after endBlock lowers blkLevel, blkType[blkLevel + 1] names the
     * block just closed in the empty-block message.
     */
    short[]         blkType = new short[100];
    /**
     * Compared with blkIndent to decide where an indented block ends.
     */
    byte            TabLev;                     // indent/tab level of this statement

    /**
     * Current operator level; memberCmdOrFunc raises it for its arguments and refuses to reach 40,
     * and removeOpFromStack lowers it after folding an operator.
     */
    int             stkLevel;

    /**
     * Holds the same array reference as ExecBuf, so every write through ebuf lands in ExecBuf.
     */
    byte[]          ebuf = ExecBuf;             // the buffer being compiled into

    /**
     * The TabLev of the line that opened each block, stored when the block is entered.
     */
    byte[]          blkIndent = new byte[100];  // tab level of each block

    //
    // Operator-processing stuff
    //

    int             compErrors;

    /**
     * Index into the operator table per level; a negative value means no operator is pending, and
     * processOperator sets -1 after writing one.
     */
    byte[]          opStack = new byte[40];     // operator stack
    byte[]          opd1Stack = new byte[40];   // the operand (1) preceding this operator
    byte[]          opd2Stack = new byte[40];   // the operand (2) following this operator
    /**
     * Written by putVar when a whole array is pushed as a pointer, at the current stkLevel.
     */
    byte[]          DimsStack = new byte[40];   // dims of array operands pushed as pointers

    /**
     * One entry shape serves both the global and the local tables. Per the code's comments, type
     * -128 marks a proc/func, -127 a numeric constant, and -126 an enum var whose value type is in
     * retType.
     */
    class symbolDef
    {
        String name;
        byte type;
        byte dims;
        boolean assigned;
        byte[] argDims;
        byte[] argType;
        byte blkLevel;          // block level a local variable was declared at
        short colNo;
        short lineNo;
        boolean eventHandler;
        boolean inclVar;        // declared in an included file
        /**
         * Set by endBlock; searchGlobalSymbol and declareGlobalSymbol skip entries with it set.
         */
        boolean outOfScope;
        byte retDims;
        byte retType;
        boolean sectionVar;
        boolean staticVar;
        boolean used;
        /**
         * The number putUserSymbol writes when the entry is a numeric constant (type -127).
         */
        int val;

        symbolDef(String name, byte type)
        {
            this.name = name;
            this.type = type;
        }

        symbolDef(String name, byte type, byte dims)
        {
            this.name = name;
            this.type = type;
            this.dims = dims;
        }

        symbolDef(String name, byte type, boolean assigned)
        {
            this.name = name;
            this.type = type;
            this.assigned = assigned;
        }
    }

    /**
     * One row of the operator table: opd1 and opd2 are the expected operand types, and result
     * becomes the type left at this level. For codes 110 and 111 an address is written instead of
     * the code byte.
     */
    class operatorDef
    {
        String name;
        short code;
        byte precedence;
        byte result;
        byte opd1;
        byte opd2;

        operatorDef(String name, short code, byte precedence, byte result, byte opd1, byte opd2)
        {
            this.name = name;
            this.code = code;
            this.precedence = precedence;
            this.result = result;
            this.opd1 = opd1;
            this.opd2 = opd2;
        }
    }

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

        if (symbol.type == -128) {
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
        else if (symbol.type == -127) {
            putIntVal(symbol.val);
            // Values from 0 to 0xffff give type 2, others type 3: 100 gives 2, while 70000 and -1
            // give 3. processOperator widens 2 to 3 before checking operands.
            return (symbol.val < 0 || symbol.val > 0xffff ? (byte) 3 : (byte) 2);
        }
        return putVar(symbolNo, false);
    }

    /**
     * Writes a load of a variable, an array element, a sub-array or an array length. Returns the
     * value type, 16 for a sub-array, or 3 for .len.
     */
    byte putVar(int pVar,                       // var no to compile (index of local var if isLocal)
                boolean isLocal)                    // it's a local var
    {
        byte outType;
        symbolDef variable = (isLocal ? local(pVar) : Symbol[pVar]);

        outType = (variable.type == -126 ? variable.retType : variable.type);   // an enum var uses its retType

        if (Buf[Pos] == '[')                       // we have a subscript
        {
            // Compiles the subscripts themselves; the count decides which instruction follows.
            byte dimCnt = putArrayDims();           // number of subscripts found (1 to 3)
            // Example: a 3-dim array with one subscript gives dimCnt 1 < 3, so instruction 83 is
            // written, with 3-1-1 = 1 in the bits from 5 up.
            if (dimCnt < variable.dims) {
                putInstruction(dimCnt > 1 ? 84 : 83);    // fewer subscripts than dims: a sub-array
                // Packs the remaining dims minus one from bit 5 up, the type in the low bits, and
                // bit 7 set for a local; the variable index follows.
                putByte((variable.dims - dimCnt - 1) << 5 | outType | (isLocal ? 128 : 0));
                putByte(pVar);
                if (variable.dims > 0 && Buf[Pos] == '.') {
                    Pos++;
                    if (getToken().compareTo("len") == 0) {
                        putInstruction(69);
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
                dimCnt += 60;
                putInstruction(dimCnt - 1);
            }
            else
                putInstruction(dimCnt + 52 - 1);
            // The element type byte follows the opcode; the variable index is added at the end of
            // the method.
            putByte(outType);
        } else if (variable.dims > 0 && Buf[Pos] == '.') {
            Pos++;
            if (getToken().compareTo("len") == 0) {
                putInstruction(68);
                putByte((variable.dims - 1) << 5 | outType | (isLocal ? 128 : 0));
                putByte(pVar);
                return 3;
            }
        } else {
            // a var or an array without a subscript (pushed as a pointer)

            if (variable.dims != 0) {
                // A whole array is pushed as a pointer; DimsStack keeps its dims at this level for
                // the operator code.
                putInstruction(isLocal ? 81 : 80);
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
            if ((operator[opNo].code == 110 || operator[opNo].code == 111)   // AND / OR
                    && opd2Stack[stkLevel] == 8) {
                putInstruction(199);
                opd2Stack[stkLevel] = 1;
            }
            if (sig.code == 110)                        // if an AND operator
                putAddr(AndAddr[stkLevel], epos);             // then put appropriate addr here
            else if (sig.code == 111)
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
            return cError("Too many nested control structures");
        }
        blkIndent[blkLevel] = TabLev;
        numBreaks[blkLevel] = 0;
        skipFillerAndNewlines(true);
        // "donothing" restores the level and returns false without compiling anything or reporting
        // an error.
        if (super.matchStr("donothing")) {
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
     * The slots of closed-block locals are not freed, so table indexes stay stable and the names
     * still occupy their slots.
     */
    void endBlock()
    {
        blkLevel--;
        symbolDef[] vp = (EventHandlerLev > 0 ? intrptVar : localVar);

        // local variables of the closed block go out of scope
        for (byte i = 0; i < 64 && vp[i] != null; i++)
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
            case 161: return "IF";
            case 1000: return "ELSE";
            case 162: return "SWITCH";
            case 1002: return "REPEAT";
            case 1001: return "WHILE";
            case 166: return "FOR";
            case 191: return "DIALOG";
            case 268: return "MENU";
            case 281: return "BUTTON";
            case 283: return "EDITBOX";
            case 261: return "ONMOVE";
            case 262: return "ONTOUCH";
            case 260: return "ONROTATE";
            case 265: return "ONWAIT";
            case 263: return "ONSAVE";
            case 264: return "ONQUIT";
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
                Symbol[i].inclVar = (Including && type != -128);
                // Set for a global created inside an event handler whose name also exists in the
                // main program's local table.
                Symbol[i].eventHandler = (EventHandlerLev > 0
                        && findLocalVar(symbol, type, localVar) >= 0);
                return i;
            } // Create symbol and record its type
            // Symbol found
            else if (symbol.compareTo(s.name) == 0 && !s.outOfScope // do not match a local variable now out-of-scope
                    && (!Including || s.type == -128 || s.inclVar)) // while including a file, only match procs and symbols from included files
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
                if (type == -128)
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
                    && (!Including || s.type == -128 || s.inclVar)) // while including a file, the symbol must either be a proc, or declared in an included file
            {
                // When a type is given, a proc/func and a non-proc never match each other.
                if (type != 0         // no type specified, so can be anything
                        && (type == -128) != (s.type == -128))
                    return (cError("Symbol '" + symbol + "' is already defined as " + symbolType(s.type)
                            + " - can't be used as " + symbolType(type)) ? -1 : -1);
                // An enum var is compared through its retType, the type its values have.
                byte declType = (s.type == -126 ? s.retType : s.type);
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

        if ((globalNo = searchGlobalSymbol(symbol, (byte) 0)) >= 0 && (Symbol[globalNo].type == -126
                || Symbol[globalNo].type == -127 || Symbol[globalNo].type == -128)) {
            // Only constants, enum values and procs block a local name; an ordinary global may be
            // hidden, since putUserSymbol looks in the local table first.
            cError("Symbol '" + symbol + "' is already defined as a constant or enumerated value or proc or func - cannot be reused as a local variable");
            return -1;
        }

        // event handlers keep their local variables in a separate table

        symbolDef[] vp = (EventHandlerLev > 0 ? intrptVar : localVar);

        // Because the table has no gaps, the duplicate check before the first free slot covers
        // every existing entry.
        for (i = 0; i < 64; i++)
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

            if (symbol.compareTo(vp[i].name) == 0)      // local var with that name already declared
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
        for (i = 0; i < 64 && vp[i] != null; i++)
        {
            if (symbol.compareTo(vp[i].name) == 0)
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

}
