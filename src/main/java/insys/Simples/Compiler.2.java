/*
 * Compiles declarations and non-keyword statements into bytes in ebuf, reading source characters
 * from Buf at Pos and advancing both Pos and epos. Each compile method parses its statement,
 * records names in the Symbol table (or the local table via local()), and emits instruction codes
 * through putInstruction followed by raw operand bytes. The scope flags InMainCode, InSectionHdr,
 * InSubr and blkLevel decide which statements are allowed and whether a symbol is marked staticVar
 * or sectionVar. Statements end through endOfStatement or an equivalent check. Initialised
 * declarations in section headers are chained through LastSectionAddr.
 */
package insys.Simples;

public class Compiler extends Parser implements Keywords, SrcBuffers {

	boolean FuncWithHandler; // True to disable error about missing separator after a declaration
	boolean InSectionHdr;	// True while compiling section header
	boolean InSubr;			// true if in sub or func
	/**
	 * Current nesting depth of control structures and the index into blkType for the innermost
	 * one. Zero means the code is outside any control structure.
	 */
	byte blkLevel;

	/**
	 * Entry of the global symbol table; local() also returns these. A type of -128 marks a
	 * function or procedure, -126 a constant and -127 an enum constant. For constant arrays the
	 * element type is kept in retType.
	 */
	class symbolDef
	{
		String name;
		byte type;
		byte dims;
		boolean assigned;
		boolean inclVar;
		boolean staticVar;	// True = declared inside a func or proc
		boolean sectionVar;	// True = declared inside a section header
		boolean outOfScope;
		int val;			// value of an enum constant
		byte argType[];
		byte argDims[];
		byte retType;		// return type for functions, or element type for const arrays
		byte retDims;
		short lineNo;
		short colNo;
		byte blkLevel;
		boolean eventHandler;
		boolean used;

		// Normal var or label
		symbolDef(String _name, byte _type)
		{
			name = _name; type = _type;
		}

		// Array
		symbolDef(String _name, byte _type, byte _dims)
		{
			name = _name; type = _type; dims = _dims;
		}

		symbolDef(String _name, byte _type, boolean _assigned)
		{
			name = _name; type = _type; assigned = _assigned;
		}
	}

	/**
	 * Indexed by symbol number. Symbol numbers are written into ebuf as a single byte, so only the
	 * first 256 entries can be encoded.
	 */
	symbolDef Symbol[] = new symbolDef[256];

	// Control structure blocks
	short blkType[] = new short[100];

	/**
	 * All emitted code goes through this alias. Emission starts at offset 16.
	 */
	byte[] ebuf = ExecBuf;
	int epos = 16;
	/**
	 * Offset of the address slot that the next initialised section declaration patches with its
	 * code position. After each such group it moves to the slot emitted at the end of
	 * varDeclaration.
	 */
	char LastSectionAddr = 12;
	boolean InMainCode = true;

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

			int i = declareGlobalSymbol(name, (byte) -127, 0);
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
		putInstruction(431);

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
	boolean varDeclaration(boolean isLocal, boolean isConst, byte myVar)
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

			if (myVar != 0) {
				prevType = varType;
				varType = myVar;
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
						// and a placeholder address. The placeholder is patched at 261 to the
						// position just after the initialisation code.
						putInstruction(181);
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
					putInstruction(181);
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
					symvar = declareLocalSymbol(name, isConst ? (byte) -126 : symbType, dims);
				else
					symvar = declareGlobalSymbol(name, isConst ? (byte) -126 : symbType, dims);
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

				putInstruction(50);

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

							if (!isConst && Symbol[result].type == -126)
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
			putInstruction(160);
			LastSectionAddr = (char) epos;
			putAddr(16);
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
		short lnbr = LineNo;
		int lposa = CurrTokenPos - LineSrcPos;
		int lposb = Pos - LineSrcPos;
		byte myVar;
		short sym;

		// for error messages
		lposb--;

		myVar = getRawSymbolType();

		sym = (short) searchGlobalSymbol(s, (byte) 0);

		// Compiles the call. If the result is neither used for member access nor void, byte 8 is
		// emitted to discard it.
		if (sym>=0 && Symbol[sym].type==-128) { // function or procedure call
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
					ebuf[epos++] = 8;
			}
		}
		else {
			skipFiller();

			// Handles "=", "+=" and "-=". The constant flag is true only for a known global of
			// type -126, so varAssignment can reject a write to it.
			if (Buf[Pos]=='=' ||
					Buf[Pos+1]=='=' && (Buf[Pos]=='+' || Buf[Pos]=='-')) {
				if (!varAssignment(s, myVar, false, (sym<0 || Symbol[sym].type!=-126) ? false : true))
					return false;
			}
			else if (Buf[Pos]=='[') {
				int arraySym;
				boolean isLocalArray;
				byte dims;
				byte fvtype;
				// Emits the index expressions and returns how many were given.
				int dimensions = putArrayDims();

				arraySym = searchGlobalSymbol(s, myVar);
				if (arraySym<0) {
					arraySym = findLocalVar(s, myVar);
					if (arraySym<0) {
						return cError("Symbol '" + s + "' not defined");
					}
					isLocalArray = true;
				}
				else
					isLocalArray = false;

				dims = (isLocalArray ? local(arraySym) : Symbol[arraySym]).dims;

				// More indices than declared is an error. Fewer indices form a slice, which may
				// only be assigned whole.
				if (dimensions>dims) {
					return cError("Symbol '" + s + "' is already defined as a " + dimsName(dims) + " - can't be used as a " + dimsName(dimensions));
				}

				fvtype = (isLocalArray ? local(arraySym) : Symbol[arraySym]).type;

				skipFiller();

				if (dimensions<dims) {
					if (Buf[Pos]!='=') {
						return cError("Array slice cannot be used here");
					}
					else {
						if (fvtype==-126)
							return cError("A constant array can only be declared or assigned a value once");

						// The slice keeps the remaining dimensions. For example, a 3-dimensional
						// array with one index gives a 2-dimensional slice.
						return wholeArrayOrSliceAssignment(fvtype, (byte)(dims-dimensions), false, arraySym, true, dims, 0);
					}
				}

				if (Buf[Pos]=='.' && Buf[Pos+1]!='.') { // member access on an array element
					(isLocalArray ? local(arraySym) : Symbol[arraySym]).used = true;
					if (fvtype==-126)
						fvtype = Symbol[arraySym].retType;

					if (isLocalArray) {
						// Loads the element for member access with opcode 59+n for locals or 51+n
						// for globals, where n is the index count. For example, two indices on a
						// global give 53.
						putInstruction(59 + dimensions);
						ebuf[epos++] = fvtype;
					}
					else {
						putInstruction(51 + dimensions);
						ebuf[epos++] = fvtype;
					}
					ebuf[epos++] = (byte) arraySym;
					return putMemberCmdOrFunc(fvtype);
				}

				skipFiller();
				CurrTokenPos = Pos;
				// Holds '+', '-' or '='. After a '+' or '-' is skipped, the next character must
				// still be '='.
				byte adjust = Buf[Pos];
				if (adjust=='+' || adjust=='-') {
					if (fvtype==-126)
						return cError("+= and -= cannot be used with const arrays");

					if (fvtype!=2 && fvtype!=3 && fvtype!=4)
						return cError("+= and -= can only be used with numeric arrays");

					Pos++;
				}

				if (Buf[Pos]!='=') {
					return cError("= was expected, not " + getToken());
				}

				if (fvtype==-126)
					return cError("A constant array can only be declared or assigned a value once");

				Pos++;
				skipFillerAndNewlines(false);

				int oldPos = Pos;
				byte res2 = putExpr(0, false);
				// Types 2 and 3 are accepted for each other; any other mismatch is reported.
				if (!(res2==fvtype || (res2==2 && fvtype==3) || (res2==3 && fvtype==2)))
					cError("Expected " + typeName(fvtype) + ", not " + typeName(res2) + " value to be assigned",
							LineNo, oldPos - LineSrcPos, Pos - LineSrcPos, "");

				// A plain store uses 54+n for globals or 62+n for locals. A compound store uses
				// 58/59 or 66/67 with a packed byte, e.g. a 2-dimensional type-3 array gives
				// (1<<5)|3 = 35.
				if (adjust=='=') {
					if (isLocalArray) {
						putInstruction(62 + dimensions);
						ebuf[epos++] = fvtype;
					}
					else {
						putInstruction(54 + dimensions);
						ebuf[epos++] = fvtype;
					}
				}
				else { // += or -=
					putInstruction(isLocalArray ? (adjust=='+' ? 66 : 67) : (adjust=='+' ? 58 : 59));
					putByte(((dimensions-1)<<5) | fvtype);
				}
				ebuf[epos++] = (byte) arraySym;
			}
			else if (Buf[Pos]=='.' && Buf[Pos+1]!='.') { // Command or function. NOTE that we must exclude .. because that is used with arrays and is different
				// Locals are searched before globals. The variable is pushed with opcode 20+type
				// for a local or 10+type for a global, followed by its number, before member
				// dispatch.
				int localVar = findLocalVar(s, myVar);
				byte istype;
	
				if (localVar>=0) {
					istype = (local(localVar).type == -126 ? local(localVar).retType : local(localVar).type);
					ebuf[epos++] = (byte) (istype<32 ? 20 + istype : 20);
				}
				else if ((localVar = chkForGlobalSymbol(s, myVar, 0))<0) {
					return false;
				}
				else {
					Symbol[localVar].used = true;
					istype = (Symbol[localVar].type == -126 ? Symbol[localVar].retType : Symbol[localVar].type);
					ebuf[epos++] = (byte) (istype<32 ? 10 + istype : 10);
				}

				ebuf[epos++] = (byte) localVar;
				if (!putMemberCmdOrFunc(istype)) return(false);
			}
			else {
				// Error: bad statement or command
				return cError("'" + s + "' is not a command or system function", lnbr, lposa, lposb, "");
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

		// A result below 2 is a failure. Results from 3 to 39 get byte 8, the same byte used at
		// 423 to drop an unused call result.
		if (memberInfo<2)
			return false;
		// discard an unused returned value
		if (memberInfo >= 3 && memberInfo <= 39) {
			ebuf[epos++] = 8;
		}

		return true;
	}
}
