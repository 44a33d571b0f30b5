/*
 * Compiles statements of a scripting language into the byte buffer ebuf, reading source text from
 * Buf at the cursor Pos and writing code at the index epos. Each construct reads its arguments
 * through the putExpr family and then emits an opcode, often followed by a count byte or a packed
 * type byte. putExpr emits code and returns a type code, which is 0 when no expression was found.
 * stkLevel counts open brackets, compErrors counts errors, and call[] collects calls whose target
 * address is still unknown. Errors go through cError, whose result the boolean methods return
 * directly.
 */
package insys.Simples;

public class Compiler extends Parser implements Keywords, SrcBuffers {
    /**
     * One symbol table entry. Each constructor sets only name and type, plus optionally dims or
     * assigned, so every other field starts at zero, false or null. A nonzero val is taken by
     * compileSubrCall as the subroutine's code address.
     */
    class symbolDef {
        String name;
        byte type;
        boolean assigned;
        boolean staticVar;
        boolean eventHandler;
        byte blkLevel;
        int val;
        byte dims;
        byte retType;
        byte retDims;
        byte[] argType; // argument types, the list ends with a terminating 0
        /**
         * Parallel to argType, this holds one dimension count per argument. compileSubrCall checks
         * it against DimsStack for each argument it compiles.
         */
        byte[] argDims;
        boolean used;
        boolean outOfScope;
        boolean sectionVar;
        short colNo, lineNo;
        boolean inclVar;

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

    //********************************  compile event handler  *********************************************/

    symbolDef[] Symbol = new symbolDef[256];
    /**
     * Entries are cleared only by the outermost compileEventHandler, from index 0 up to the first
     * null.
     */
    symbolDef[] intrptVar = new symbolDef[64];
    int stkLevel, EventHandlerLev;
    /**
     * epos is the next free index in ebuf, and every emitter here advances it. numCalls is the
     * number of filled call[] entries.
     */
    int epos = 16, numCalls;
    /**
     * Indexed by block level. compileEventHandler writes one slot above the current blkLevel.
     */
    short[] blkType = new short[100];
    byte blkLevel;
    /**
     * Holds a reference to the same array as ExecBuf, so writes through ebuf land in ExecBuf.
     */
    byte[] ebuf = ExecBuf;
    /**
     * Holds, per stkLevel, the dimension count of the expression compiled at that level.
     */
    byte[] DimsStack = new byte[40];
    boolean FuncWithHandler;
    int compErrors;
    String ResName;

    /**
     * Records an emitted call whose target was unknown. addr is the ebuf index of the zero
     * placeholder address that must later be overwritten.
     */
    class callDef {
        short symNo;
        char addr;
        byte[] argType = new byte[16];
        byte[] argDims = new byte[16];
    }

    callDef[] call = new callDef[200];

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
        if (blkTyp == 281 || blkTyp == 283 || blkTyp == 191) FuncWithHandler = true;
        // Nested handlers (EventHandlerLev above 1) keep the outer handler's intrptVar entries.
        if (EventHandlerLev <= 1)//clear intrptVar
            for (byte i = 0; i < 64; i++) {
                if (intrptVar[i] == null) break;
                intrptVar[i] = null;
            }
        if (compileStatementBlock(blkTyp == 265 || blkTyp == 191 || blkTyp == 283)) {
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
        if (blkTyp == 263) {
            putInstruction(2);
            ebuf[epos++] = 1;
            putInstruction(241);
            putInstruction(180);
        } else putInstruction(blkTyp == 264 ? 432 : 179);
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
            if (typ != 3) return cError("Integer expression expected, not " + typeName(typ));
        }
        // A closing bracket is required only if one was opened and the expression code raised
        // stkLevel. One level is popped.
        if (bra && stkLevel > stkSaved) {
            if (Buf[Pos] != ')') return cError("Arguments: open bracket '(' has no matching close bracket ')'");
            Pos++;
            stkLevel--;
        }
        ebuf[epos++] = -37;
        // The count byte equals the argument count minus one, as traced above.
        ebuf[epos++] = (byte) i;
        return true;
    }

    //********************************  polygon  ***************************************************************/
    boolean compilePolygon() {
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
        ebuf[epos++] = -38;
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
        boolean paren = Buf[Pos] == '(';
        int arraySymNo;
        do {
            int pos = Pos;
            // Arrays named without a subscript are written whole by instruction 249, followed by a
            // packed type byte and the symbol number.
            if ((arraySymNo = lookForWholeArray()) >= 0) {
                putInstruction(249);
                // The low five bits hold the element type and bits 5 and up hold dims minus 1. For
                // example, an integer 2-D array gives 3 | 1<<5 = 35.
                putByte(Symbol[arraySymNo].type | (Symbol[arraySymNo].dims - 1) << 5);
                putByte(arraySymNo);
            } else {
                // lookForWholeArray consumed a name, so the cursor is rewound before the item is
                // compiled as an expression.
                Pos = pos;
                byte typ = putExpr(stkLevel, true);
                if (typ == 16) putInstruction(255);
                else {
                    // The opcode is 241 plus the type: boolean 242, integer 244, bitmap 247. It is
                    // emitted before the range check below.
                    putInstruction(242 - 1 + typ);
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
        boolean paren = Buf[Pos] == '(';
        skipFiller();
        do {
            int pos = Pos, arraySymNo;
            // Whole arrays are read by instruction 252, with the same packed type byte as in
            // compileWrite.
            if ((arraySymNo = lookForWholeArray()) >= 0) {
                byte typ = Symbol[arraySymNo].type;
                if (typ < 1 || typ > 6)
                    return cError("A boolean, char, integer, float, string or bitmap array " +
                            "was expected for 'read', not " + typeName(typ));
                putInstruction(252);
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
                // Three cases follow. A plain variable uses 250, with 0x80 flagging a local. A
                // fully subscripted element uses 251. A partial subscript uses 256 for one index
                // or 257 for more, with the remaining dimensions minus 1 in bits 5 and up. For
                // example, one index into a 3-D integer array gives 3 + (3-1-1)<<5 = 35 under
                // instruction 256.
                if (dim1 == 0) {
                    putInstruction(250);
                    putByte(typ + (local ? 0x80 : 0));
                    putByte(symNo);
                } else if (dim1 == Symbol[symNo].dims) {
                    putInstruction(251);
                    putByte(typ + ((dim1 - 1) << 5));
                    putByte(symNo);
                } else {//dim1<Symbol[symNo].dims
                    putInstruction(dim1 < 2 ? 256 : 257);
                    putByte(typ + ((Symbol[symNo].dims - dim1 - 1) << 5) + (local ? 0x80 : 0)); //typ + dim info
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
        putInstruction(253);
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
        ebuf[epos++] = -79;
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
                if (level >= 3) return cError("Maximum 3 dimensions for arrays");
                size[level++] = 1;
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
        putInstruction(51);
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
        // A keyword with no arguments may still be followed by an opening bracket, which is
        // consumed here.
        if (kd.arg[0] == 0 && Buf[Pos] == '(') {
            Pos++;
            skipFiller();
            stkLevel++;
        }
        for (n = i; n < 8; ) {
            // Each table entry keeps its type code in the low 6 bits, and the 0x40 bit marks the
            // argument as optional.
            boolean and = (kd.arg[n] & 0x40) == 0x40;
            switch (kd.arg[n] & 0x3f) {
                case 0:
                    n = 8;
                    break;
                case 49:
                    if (!putAnyArgs(kd)) return false;
                    break;
                case 4:
                    if (!putFloatExpr(stkLevel, and)) return false;
                    break;
                case 3:
                    // Keyword code 204 passes 255 as the extra integer argument, matching the
                    // default emitted for it below.
                    if (!putIntExpr(stkLevel, and, kd.code == 204 ? 255 : 0)) return false;
                    break;
                case 1:
                    if (!putBoolExpr(stkLevel, and)) return false;
                    break;
                case 48:
                    if ((ResName = getFilename(and)) == null && !and) return false;
                    break;
                case 5:
                    if (!putStrExpr(stkLevel, and)) return false;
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
                    if (!putWindowExpr(stkLevel, and)) return false;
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
                    ebuf[epos++] = 2;
                    ebuf[epos++] = (byte) (kd.code == 204 ? 255 : 0);
                    break;
                case 4:
                    ebuf[epos++] = 6;
                    for (int j = 0; j < 8; j++) ebuf[epos++] = 0;
                    break;
                case 1:
                    ebuf[epos++] = 0;
                    break;
                case 5:
                    ebuf[epos++] = 7;
                    ebuf[epos++] = 0;
                    break;
                case 8:
                    putInstruction(222);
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

    String getFilename(boolean and) {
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
            if (!and || (IsIdfrCh(Buf[Pos]) || IsOperatorCh(Buf[Pos])))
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
            if (typ == 1) putInstruction(156);
            else if (typ == 3 || typ == 2) putInstruction(157);
            else if (typ == 4) putInstruction(158);
            // Appended after each value except the first, so n values yield n-1 of these bytes.
            if (i > 0)
                ebuf[epos++] = -106;
            if (Buf[Pos] == ',') {
                Pos++;
                skipFillerAndNewlines(false);
            } else break;
        }
        return true;
    }

    boolean putBoolExpr(int stkLevel, boolean and) {
        byte typ = putExpr(stkLevel, and);
        // A type 8 result gets instruction 199 and is then accepted as boolean.
        if (typ == 8) {
            putInstruction(199);
            typ = 1;
        }
        // An optional boolean that is absent is replaced by a single 0 byte, the same default
        // compileKwdArgs emits.
        if (and && typ == 0) {
            ebuf[epos++] = 0;
            return true;
        } else if (compErrors > 0) return false;
        else if (typ != 1)
            return cError("Boolean expression expected, not " + typeName(typ));
        return true;
    }

    boolean putIntExpr(int stkLevel, boolean and) {
        // Passes 0 as the third argument. compileKwdArgs passes 255 instead for keyword code 204.
        return putIntExpr(stkLevel, and, 0);
    }
}
