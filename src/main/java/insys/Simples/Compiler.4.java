/*
 * Compiles structured statements into bytes in ebuf, reading source from Buf at Pos and advancing
 * epos with every byte it emits. Nesting is tracked by blkLevel together with the parallel arrays
 * blkType, blkIndent, numBreaks and breakAddr, all indexed by level. A block ends when a line is
 * indented no deeper than the column that opened it. Forward jumps are emitted as placeholder
 * addresses and patched with putAddr(addr, epos) once the target is known. Break jumps are
 * collected per level and patched when their loop closes. Boolean compile methods return the
 * result of cError on failure.
 */
package insys.Simples;
import java.lang.reflect.Array;

public class Compiler extends Parser implements Keywords, SrcBuffers {

/**
 * Instruction output starts at offset 16. Each offset saved for later patching is a value of epos
 * taken before the bytes were written.
 */
int epos = 16;		// Position in executable buffer
byte blkLevel, TabLev;		// Structured statement nesting level and tab level
/**
 * Kind of block open at each level. Codes used here: 161 IF, 1000 ELSE, 1001 WHILE, 1002 REPEAT,
 * 166 FOR, 162 SWITCH, 268 MENU. compileBreak refuses to cross 1003 and 1004.
 */
short[] blkType = new short[100];
/**
 * Tab level of the statement that opened each level; body lines must start at a column greater
 * than this.
 */
byte[] blkIndent = new byte[100];

// class for symbol definition
class symbolDef {
	String name;
	int val;
	byte type, dims;
	byte[] argType, argDims;
	byte retType, retDims;
	byte blkLevel;
	boolean assigned;		// Has variable been assigned a value
	boolean outOfScope;
	boolean sectionVar;
	boolean inclVar;
	boolean staticVar;
	boolean eventHandler;
	boolean used;
	short lineNo;
	short colNo;
	
	symbolDef(String name, byte type) {
		this.name = name; this.type = type;
	}
	symbolDef(String name, byte type, byte dims) {
		this.name = name; this.type = type; this.dims = dims;
	}
	symbolDef(String name, byte type, boolean asgned) {
		this.name = name; this.type = type; this.assigned = asgned;
	}
}
symbolDef[] Symbol = new symbolDef[256];
/**
 * Subroutine arguments, cleared at each getSubrArgs call up to the first null slot, so entries are
 * expected to be contiguous.
 */
symbolDef[] localVar = new symbolDef[64];
/**
 * Locals of MENU case bodies, cleared only when entering a case outside any event handler.
 */
symbolDef[] intrptVar = new symbolDef[64];

int StmntStart;
boolean InSubr;
/**
 * Break count per block level; compileBreak accepts at most 19 per level even though breakAddr
 * rows hold 20.
 */
char numBreaks[] = new char[100];
/**
 * Each entry is the ebuf offset of the two-byte placeholder after a break jump opcode, patched to
 * the loop's exit address.
 */
char breakAddr[][] = (char[][]) Array.newInstance(char.class, 100, 20);	// break statement addresses for each block
byte[] ebuf = ExecBuf;
int compErrors;
int EventHandlerLev;
Keywords.kwdDef Keywd;
int stkLevel;
byte SubrType = 0;
/**
 * Level at which code became unreachable after RETURN or BREAK; -1 means reachable.
 */
byte unreachBlkLev = -1;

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
	for (; ixi < 64; ixi++) {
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
	// return opcode 178.
	if (EventHandlerLev > 0) {
		endEventHandler(blkType[blkLevel]);
	}
	else {
		putInstruction(178);
	}
	// Marks the rest of the current block as unreachable.
	unreachBlkLev = (byte)blkLevel;
	return true;
}

// Compile REPEAT .. UNTIL
boolean compileRepeat() {
	// Loop-back target recorded before anything of the body is emitted.
	int aStart = epos;
	if (blkLevel++ >= 100)
		return cError("Too many nested control structures");
	blkIndent[blkLevel] = TabLev; blkType[blkLevel] = 1002;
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
		ebuf[epos++] = (byte)160; putAddr(aStart);
	} else if (getSymbol().compareTo("else") == 0 && TabLev == blkIndent[blkLevel + 1]) {		// IF..ELSE
		// put in a jump to endif if this is an IF
		StmntStart = CurrTokenPos;
		// Jump 160 at the end of the IF body skips the ELSE block; pos2 holds its placeholder
		// offset.
		ebuf[epos++] = (byte)160; pos2 = putPlaceholderAddr();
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
	// Type 0 (no type given) and types 2, 3 and 4 are allowed; type 4 selects float expressions
	// and opcodes below.
	if (aType != 0 && aType != 3 && aType != 4 && aType != 2)
		return cError("'for' variable: '" + aSymbol + "' should be " + typeName(3) + " or " + typeName(4) + ", not " + typeName(aType));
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
			Pos = pos; ebuf[epos++] = 2; ebuf[epos++] = 1;
		}
		if (parens && Buf[Pos++] != ')')
			return cError("FOR: open bracket '(' has no matching close bracket ')'");
		// Opcode by type and scope: float local 172, float global 168, type-2 local 175, type-2
		// global 174, other local 170, other global 166. Example: a local with type 3 gives 170.
		ebuf[epos++] = (byte)(aType == 4 ? (aLocal != 0 ? 172 : 168) :
			aType == 2 ? (aLocal != 0 ? 175 : 174) :
			aLocal != 0 ? 170 : 166);		// initialise the loop variable
		// The variable index is written as one byte, which holds both the 64 locals and the 256
		// globals.
		ebuf[epos++] = (byte)varNo;
		breakPos = putPlaceholderAddr();		// exit address, filled in later
		// The loop-back target lies after the initialising opcode, so start, end and step are
		// evaluated only once.
		pos2 = epos;							// save this position to loop back to
		blkType[blkLevel + 1] = 166;
		if (!compileStatementBlock(false))		// compile the block, eventually stops at correct dedent level
			return false;
			// now do increment, goto top
		ebuf[epos++] = (byte)(aType == 4 ? (aLocal != 0 ? 173 : 169) :
			aLocal != 0 ? 171 : 167);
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
		if (blkType[aLevel] == 1003 || blkType[aLevel] == 1004) {
			return cError("BREAK is not inside a WHILE or REPEAT loop");		// a block a BREAK may not leave
		}
		if (blkType[aLevel] == 1001 || blkType[aLevel] == 1002 || blkType[aLevel] == 166) {
			putInstruction(blkType[aLevel] == 166 ? 176 : 160);
			if (numBreaks[aLevel] < 19)
				breakAddr[aLevel][numBreaks[aLevel]++] = (char)epos;
			else
				return cError("Too many 'break' statements");
			// Zero placeholder, patched when the enclosing loop closes.
			putAddr(0);
			unreachBlkLev = (byte)blkLevel;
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
	blkIndent[blkLevel] = TabLev; blkType[blkLevel] = 162;		// locate CASE and DEFAULT
	skipFillerAndNewlines(true);
	if (Buf[Pos] == '{') {
		Pos++; skipFillerAndNewlines(true);		// gobble '{'
		parens = true;
	}
	// Opcode 162 starts an integer switch (types 3 and 2) and 164 a string switch (type 5).
	ebuf[epos++] = (byte)(aType == 3 || aType == 2 ? 162 : 164);
	while (true) {
		if (Buf[Pos] == '\0' || Buf[Pos] == '}' || (Pos - LineSrcPos) < blkIndent[blkLevel])
			break;
		String aSymbol = getSymbol();
		StmntStart = CurrTokenPos;
		if (aSymbol.compareTo("default") == 0) {
			skipFiller();
			ebuf[epos++] = (byte)165;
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
						if (varNo < 0 || Symbol[varNo].type != -127)	// must be an un-typed enumeration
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
			ebuf[epos++] = (byte)160; breakPx[aNumCases] = (short)epos; ebuf [epos++] = (byte)0; ebuf [epos++] = (byte)0;		// end of case break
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
		ebuf[epos++] = (byte)165;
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
	putInstruction(268);
	skipFiller();
	if (getSymbol().compareTo("none") == 0) {
		putInstruction(179);
		skipFiller(); return true;
	}
	blkLevel++;
	blkIndent[blkLevel] = TabLev; blkType[blkLevel] = 268;		// locate CASEs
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
			if (aNumCases >= 50)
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
			putInstruction(269);
			// Placeholder skipping over this case's body, patched after its closing 179.
			breakPos = putPlaceholderAddr();
			// Locals of menu bodies get a fresh table only when not already inside an event
			// handler. Nested handlers keep the outer table.
			if (EventHandlerLev < 1)		// new set of local symbols for menu
				for (aLocal = 0; aLocal < 64; aLocal++) {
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
			putInstruction(179);		// end of case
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
	putInstruction(179);
	blkLevel--;
	if (parens) {
		if (Buf[Pos] != '}')				// check for closing brace
			return cError("'}' expected to match '{' for MENU");
		else Pos++;
	}
	return true;
}

}
