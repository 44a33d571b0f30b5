/*
 * Compiles Simples statements into bytecode by writing opcodes and operands into ebuf at epos,
 * while the Parser side scans Buf through Pos. Names are kept in three symbol tables: Symbol for
 * globals, localVar for PROC/FUNC variables and intrptVar for event handlers. varAssignment
 * compiles scalar assignments and passes whole-array assignments to wholeArrayOrSliceAssignment.
 * That method handles an array or slice on the right and otherwise falls back to a single fill
 * value or to compileArrayValues for brace lists. defineSubr compiles a PROC or FUNC body only if
 * the name was already entered as a symbol, and it backpatches the call sites recorded in call[].
 */
package insys.Simples;

// Compiles Simples source into bytecode in ExecBuf.
public class Compiler extends Parser implements Keywords, SrcBuffers {

    /**
     * One entry per name, used alike in the Symbol, localVar and intrptVar tables. The same flags
     * mean the same thing whichever table holds the entry.
     */
    class symbolDef {   // a variable, array, constant, PROC or FUNC
        String name;    // variable or array name
        boolean sectionVar; // variable declared in a section header
        boolean staticVar;  // variable declared inside a PROC or FUNC
        boolean eventHandler;
        boolean inclVar;
        short lineNo;   // line no of declaration or 1st use
        short colNo;    // column no
        byte blkLevel;
        byte type, retType; // type of variable; retType also records the type of a constant
        byte dims, retDims; // no. of dimensions of array
        byte[] argType; // argument types of PROC or FUNC
        byte[] argDims; // argument array dimensions of PROC or FUNC
        boolean assigned;   // true when a value has been assigned to a variable
        boolean used;   // true when the variable has been used in the program
        boolean outOfScope; // set for static variables at the end of their PROC or FUNC
        /**
         * defineSubr sets this to epos cast to short, so it holds the address of the subroutine's
         * first byte in ebuf.
         */
        int val;    // for a PROC or FUNC, its location in the code

        symbolDef(String n, byte t) {
            name = n;
            type = t;
        }
        symbolDef(String n, byte t, byte d) {
            name = n;
            type = t;
            dims = d;
        }
        symbolDef(String n, byte t, boolean a) {
            name = n;
            type = t;
            assigned = a;
        }
    }

    /**
     * Records one compiled call whose target address is not yet known. defineSubr scans entries up
     * to numCalls or the first null and patches addr with the subroutine's position.
     */
    class callDef {
        char addr;  // subroutine call addr in ExecBuf (to be updated once subroutine addr found)
        short symNo;      // symbol no of PROC or FUNC being called
        byte[] argDims = new byte[16]; // argument array dimensions of subroutine
        byte[] argType = new byte[16]; // argument type of subroutine
    }

    /**
     * Global indices are written to ebuf as one byte through a (byte) cast, so indices above 127
     * are emitted as negative bytes.
     */
    symbolDef[] Symbol = new symbolDef[256]; // global symbols
    symbolDef[] localVar = new symbolDef[64]; // local (PROC/FUNC) variables
    symbolDef[] intrptVar = new symbolDef[64]; // event handler variables
    int maxSymbols;			// number of global symbols
    int compErrors;			// count of compilation errors
    callDef[] call = new callDef[200];	// table of details of PROC/FUNC calls
    int numCalls;				// no of PROC/FUNC calls
    /**
     * Refers to the same array as ExecBuf, so every byte written through ebuf is the compiled
     * output itself.
     */
    byte[] ebuf = ExecBuf; 	// buffer for compiled code
    byte blkLevel;			// block depth
    int stkLevel;			// expression stack depth
    short[] blkType = new short[100];	// block type for each block level
    /**
     * Starts at 16, so code emission begins at offset 16 and never writes the first 16 bytes.
     */
    int epos = 16;			// current position in execution buffer ebuf
    boolean InSubr;					// if compiling a PROC or FUNC
    /**
     * Indexed by stkLevel; after putExpr, varAssignment reads the entry at the result's level to
     * reject array results.
     */
    byte[] DimsStack = new byte[40];	//	array dimensions for each stack level
    byte SubrType = 0;				// type of PROC/FUNC, 0 = PROC, else as for type
    int EventHandlerLev;			// event handler nesting level
    /**
     * InMainCode is cleared by the first defineSubr, which writes the byte -76 exactly once at
     * that point.
     */
    boolean InSectionHdr, InMainCode = true;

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
                if (IsConst && Type != -126)
                    return cError("'" + Id + "' has already been used as a variable, so cannot be declared as a constant");
                if (!IsConst && Type == -126)
                    return cError("'" + Id + "' has already been used as a constant, so cannot be declared as a variable");
                if (Type == -126)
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
        // A dims entry above 1 at the result's stack level means the expression produced an array.
        if (DimsStack[stkLevel] > 1) return cError("Array cannot be assigned to a normal variable");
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
                ebuf[epos++] = (byte) ((ch == '+' ? 126 : 129) + (Type - 2));
            }
            ebuf[epos++] = (byte) index;
            local(index).assigned = true;
        } else {
            // First assignment to an unknown global declares it, with type -126 when it is a
            // constant.
            if (globSymNo < 0) {
                globSymNo = declareGlobalSymbol(Id, (byte) (IsConst ? -126 : Type), 0);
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
            } else ebuf[epos++] = (byte) ((ch == '+' ? 120 : 123) + (Type - 2));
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
            if (globSymNo < 0) {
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
                    putInstruction(((rhsVar.dims-dims) > 1)? 84 : 83);
                    // Flag byte example: Type 4, lhsDims 2 and a local give 4 | 32 | 128 = 164.
                    putByte(Type | ((lhsDims-1)<<5) | (local? 0x80 : 0));
                } else putInstruction(local? 81 : 80);
                putByte(globSymNo);
                // For a slice target, 86 is used when rhsDims exceeds lhsDims by more than 1 and
                // 85 otherwise; 82 assigns a whole array.
                putInstruction(slice ? (rhsDims-lhsDims>1? 86 : 85) : 82);		// assign array or array slice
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
            putInstruction((local ? 73 : 70) + lhsDims - 1);		// clear array and instantiate with one value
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
                        putInstruction(76 + lhsDims - 1);
                        putByte(Type);							// type of values to be assigned
                    } else if (local) { // if assigning to local array
                        putInstruction(63 + lhsDims - 1);
                        putByte(Type);							// type of values to be assigned
                    } else { // if assigning to global array
                        putInstruction(55 + lhsDims - 1);
                        putByte(Type);						// type of values to be assigned
                    }
                    if (!slice) ebuf[epos++] = (byte)varIndexOrAddr;				// local or global variable index

                    // A value followed by ".." fills the rest of the row: opcode 490 for 1D
                    // arrays, or 491/492 for 2D arrays depending on whether a row brace is open.
                    // It ends the current row and is rejected for 3D arrays.
                    if (Buf[Pos] == '.') {
                        if (Buf[++Pos] == '.') {	// ie. {1..}
                            if (lhsDims == 3) return cError(".. cannot be used with 3-dimensional arrays");
                            putInstruction(lhsDims > 1 ? (insertingValue? 492 : 491) : 490);
                            ebuf[epos++] = (byte)Type;
                            ebuf[epos++] = (byte) varIndexOrAddr;	// local or global variable index
                            ++Pos;
                            break;
                        } else {
                            cError("Unexpected symbol '" + Buf[Pos - 1] + "'");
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
            ebuf[epos++] = -76;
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
        int index = chkForGlobalSymbol(Id, (byte) -128, 0);	// ensure that this PROC or FUNC has already been declared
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
        // 8 pushes five integer zeros and then opcode 190, and type 37 pushes two bytes, four
        // integer zeros and then opcode 190.
        if (!isProc) {	// default return value of a FUNC
            type = SubrType;
            if (type == 1) ebuf[epos++] = (byte) 0;
            else if (type == 3 || type == 2) putIntVal(0);
            else if (type == 4) putFloatVal(0.0000);
            else if (type == 5) {
                ebuf[epos++] = (byte) 7;
                ebuf[epos++] = (byte) 0;
            } else if (type == 6) {
                putInstruction(410);
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
            } else if (type == 7) {
                putInstruction(413);
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
                ebuf[epos++] = (byte) 0;
            } else if (type == 8) {
                for(int i=0;i<5;++i) putIntVal(0);
                putInstruction(190);
            } else if (type == 37) {
                ebuf[epos++] = (byte) 7;
                ebuf[epos++] = (byte) 0;
                for(int i=0;i<4;++i) putIntVal(0);
                putInstruction(190);
            } else cError("No default return value for type " + typeName(SubrType));
        }
        // The byte -78 ends both PROC and FUNC bodies, after any default return value.
        ebuf[epos++] = -78;
        InSubr = false;
        return true;
    }

}
