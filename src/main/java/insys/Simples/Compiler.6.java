/*
 * Compiles an expression from the source text in Buf at Pos into instructions written to ebuf at
 * epos, and returns the result's type code. The typed put...Expr wrappers call putExpr and then
 * check the returned type, emitting a default value when an optional value is absent. putExpr
 * alternates between reading operands, through putOperand or a nested bracket, and reading
 * operators. It uses the parallel stacks indexed by stkLevel to delay lower-precedence operators.
 * putSysFunc compiles built-in function arguments one level up the same stacks, and compileList
 * handles the list form of those arguments.
 */
package insys.Simples;

public class Compiler extends Parser implements Keywords, SrcBuffers
  {
  /**
   * Keyword of the statement being compiled; putExpr checks its code against 161 to decide whether
   * 'then' starts a conditional operator.
   */
  kwdDef Keywd;
  /**
   * Licence level compared with each keyword's licType in putOperand; a keyword with a higher
   * level is rejected through verError.
   */
  int LicType;
  /**
   * Once this is above zero, the typed wrappers return false without adding their own type
   * message.
   */
  int compErrors;

  /**
   * Types 2 and 3 both count as integer. A missing optional value is emitted as marker 2 followed
   * by dflt cast to one byte, so dflt must fit in a byte: 300 would be stored as 44.
   */
  boolean  putIntExpr(int _stkLevel, boolean optional, int dflt) {
    byte type= this.putExpr(_stkLevel,optional);
    if (optional && type==0) { this.ebuf[this.epos++]=2; this.ebuf[this.epos++]=(byte)dflt; return true; }
    return (compErrors>0 ? false : (type==3 || type==2) ? true : cError("Integer expression expected, not "+typeName(type)));
  }

  boolean  putFloatExpr(int _stkLevel, boolean optional) {
    byte type= this.putExpr(_stkLevel,optional);
    // A missing optional value is emitted as marker 6 followed by eight zero bytes.
    if (optional && type==0) { this.ebuf[this.epos++]=6; for (int i=0; i<8; i++) this.ebuf[this.epos++]=0; return true; }
    // Integer types 2 and 3 are also accepted where a floating-point value is wanted.
    return (compErrors>0 ? false : (type==2 || type==3 || type==4) ? true : cError("Floating-point expression expected, not "+typeName(type)));
  }

  boolean  putStrExpr(int _stkLevel, boolean optional) {
    byte type= this.putExpr(_stkLevel,optional);
    // A missing optional string is emitted as marker 7 followed by one zero byte.
    if (optional && type==0) { this.ebuf[this.epos++]=7; this.ebuf[this.epos++]=0; return true; }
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
    if (optional && type==0) { this.putInstruction(222); return true; }
    return (compErrors>0 ? false : (type==8) ? true : cError("Window expected, not "+typeName(type)));
  }

  boolean  putEditboxExpr(int _stkLevel) {
    byte type= this.putExpr(_stkLevel,false);
    return (type==32 ? true : cError("Editbox expected, not "+typeName(type)));
  }
  
  /**
   * Write offset into ebuf; emission starts at offset 16.
   */
  int epos=16;
  /**
   * For each stack level, the ebuf offset of the address that follows a short-circuit and/or
   * instruction, kept so that address can be patched later; stored as char, so offsets wrap above
   * 65535.
   */
  char[] AndAddr=new char[40];
  char[] OrAddr=new char[40];
  /**
   * Refers to the class-wide ExecBuf array itself, so every instance writes into the same buffer.
   */
  byte[] ebuf=Compiler.ExecBuf;
  /**
   * Parallel stacks with 40 levels: opStack holds the pending operator index (-1 for none),
   * opd1Stack and opd2Stack hold the left and right operand type codes, and putOperand resets
   * DimsStack to 0 for each operand.
   */
  byte[] opStack=new byte[40];
  byte[] opd1Stack=new byte[40];
  byte[] opd2Stack=new byte[40];
  byte[] DimsStack=new byte[40];
  int stkLevel;
  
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
        if (!putOperand(optional)) return (byte)0;
      } 
      else {
        Pos++;
        if (++this.stkLevel>=40) { cError("Expression too complicated"); return (byte)0; }

        if (this.putExpr(stkLevel,false)==0) return (byte)0;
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
        if (!this.addOperand(this.opd1Stack[this.stkLevel--])) return (byte)0;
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
      if (!(Keywd!=null && Keywd.code==161 && stkLevel<=0) && name.compareTo("then")==0) {
        // Skips the four letters of 'then'.
        Pos+=4;
        // Every pending operator above the caller's level is reduced, and then processOperator
        // finishes the current level, so the whole condition is complete before it is tested.
        for (; stkLevel>_stkLevel && operator[this.opStack[stkLevel]].precedence>=0; )
          if (!this.removeOpFromStack()) return (byte)0;
        if (this.opStack[stkLevel]>=0) this.processOperator();

        if (this.opd1Stack[stkLevel]!=1) { cError("Boolean expression required before the conditional operator 'then else'"); return (byte)0; }
        // Emits instruction 189 with a placeholder address, then the first result, then
        // instruction 160 with a second placeholder. The first placeholder is then patched to the
        // current epos, which is where the else result begins.
        this.putInstruction(189);
        start= this.putPlaceholderAddr();
        byte type= this.putExpr(stkLevel, false);
        this.putInstruction(160);
        int addr2= this.putPlaceholderAddr();
        this.putAddr(start,this.epos);
        name= this.getSymbol();
        if (name.compareTo("else")!=0) { cError("For the conditional operator 'then else' second result must be separated from first by 'else'"); return (byte)0; }
        // The else result must have exactly the same type code, so a type 2 result and a type 3
        // result don't match.
        if (this.putExpr(stkLevel,false)!= type) { cError("For the conditional operator 'then else' second result must be same type as first ("+typeName(type)+")"); return (byte)0; }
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
        if (!this.removeOpFromStack()) return (byte)0;
      byte top= this.opStack[this.stkLevel];
      // If the current operator binds at least as tightly, it is evaluated now. Otherwise its
      // right operand moves up a level to become the left operand of the new operator: in a+b*c,
      // the type of b moves up while '+' waits.
      if (top>=0) {
        if (operator[top].precedence>=operator[newIx].precedence) {
          if (this.processOperator()==(byte)0) return (byte)0;
        } 
        else {
          byte rhs= this.opd2Stack[stkLevel];
          this.opd2Stack[stkLevel]=0;  // move RHS operand down on stack to be a LHS
          if (++stkLevel>=40) { cError("Expression too complicated"); return (byte)0; }
          this.opd1Stack[stkLevel]=rhs;
          this.opd2Stack[stkLevel]=0;
        }
      }
      // adjustOperator chooses the operator entry from the new index and the current operand's
      // type.
      top= this.adjustOperator(newIx,this.currOpd());
      this.opStack[stkLevel]=top;
      // short-circuit 'and' / 'or': emit a jump whose address is filled in later
      if (operator[top].code==110 || operator[top].code==111) {
        // A type 8 left operand is first converted by instruction 199 and recorded as type 1.
        if (this.opd1Stack[stkLevel]==8) {
          this.putInstruction(199);
          this.opd1Stack[stkLevel]= 1;
        }
        if (operator[top].code==110) {
          this.putInstruction(110); 
          this.AndAddr[stkLevel]= (char)this.epos; 
          this.putAddr(0);
        }
        if (operator[top].code==111) {
          this.putInstruction(111); 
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
      if (!this.removeOpFromStack()) return (byte)0;
    }
    return (byte)this.processOperator();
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

    // For '-(' the bracket is compiled and followed by negate instruction 136 for type 4 or 113
    // otherwise; only types 3 and 4 are accepted.
    if (this.Buf[Pos]=='-') {
      Pos++; negate=true;
      if (Buf[Pos]=='(') {
        valType= this.putExpr(stkLevel,false);
        if (valType==0) return false;
        this.ebuf[this.epos++]= (byte)((valType==4) ? 136 : 113); 
        if (valType==3 || valType==4) return true;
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
        if (opd2Stack[stkLevel]==8) { this.putInstruction(199); opd2Stack[stkLevel]=1; }
        else if (opd2Stack[stkLevel]==0 && opd1Stack[stkLevel]==8) { this.putInstruction(199); opd1Stack[stkLevel]=1; }
        this.ebuf[this.epos++]= (byte)112;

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
        this.ebuf[this.epos++]= (byte)((valType==4) ? 136 : 113);
        if (valType==3 || valType==2 || valType==4) {}
        else return cError("Negate ('-') can only be used on numeric values (not "+typeName(valType)+")");
      }
    } 
    
    // not a symbol and not a (, so it must be a simple value
    else if (Buf[Pos]>='0' && Buf[Pos]<='9') {
      start=Pos; // note start is used only for getting error token
      int val=0;
      // Builds the decimal value digit by digit: '42' gives 4*10+2=42.
      for (; Buf[Pos]>='0' && Buf[Pos]<='9'; ) val= val*10 + ((int)Buf[Pos++]-(int)'0');
      // A single '.' makes a floating-point literal; '..' leaves the integer as it is.
      if (Buf[Pos]=='.' && Buf[Pos+1]!='.') { // must be floating-point
        double fval=(double)val; 
        double gp=10;
        for (Pos++; Buf[Pos]>='0' && Buf[Pos]<='9'; ) {
          // Each fraction digit is divided by a growing power of ten: 3.25 gives 3 + 2/10 + 5/100.
          fval+= ((double)Buf[Pos++]-(double)'0')/gp;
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
    return (byte)((opd2Stack[this.stkLevel] != 0) ? opd2Stack[this.stkLevel] : opd1Stack[this.stkLevel]);
  }

  /**
   * Compiles a built-in function call one stack level up, with the arguments optionally in
   * brackets. The result type is the keyword's category minus 2, or the result of a following
   * member access.
   */
  byte putSysFunc(kwdDef keyword, int _stkLevel, boolean optional) {
    int size;
    boolean useBrackets;

    if (++this.stkLevel>=40) { cError("Expression too complicated"); return (byte)0; }
    if (this.Buf[Pos]=='(') { useBrackets=true; Pos++; }
    else useBrackets=false;

    // Code 270 compiles a list, and the number of option strings is written as a byte after the
    // instruction.
    if (keyword.code==270) {
      size=this.compileList();
      if (size<1) return (byte)0;
    }
    else if (keyword.code==1109) {
      byte type= this.putExpr(stkLevel,false);
      // Type 2 is treated as 3, so one conversion instruction covers both integer types.
      if (type==2) type=3;
      if (type!=1 && type!=3 && type!=4 && type!=6) {
        cError("'str' needs a boolean, integer, floating-point or bitmap argument");
        return (byte)0;
      }
      // optional second argument for a floating-point value
      if (type==4 && this.Buf[Pos]==',') { 
        Pos++;
        if (!this.putIntExpr(stkLevel,false)) return (byte)0;
        // With a second integer argument, the byte -97 is written directly instead of calling
        // putInstruction.
        this.ebuf[this.epos++]= (byte)-97;
      } 
      else this.putInstruction((type==1) ? 156 : (type==3) ? 157 : (type==4) ? 158 : 442);
      size=0;
    }

    else if (keyword.code==430) {
      byte type;
      putStrExpr(stkLevel,false);
      // Code 430 takes a string and then any number of comma-separated arguments of type 5 or
      // below; size counts those extra arguments.
      for (size=0; Buf[Pos]==','; ) {
        Pos++; size=(byte)(++size);
        type= putExpr(stkLevel,false);
        if (type>5) { cError("Argument must be boolean, integer, floating-point or string"); return (byte)0; }
      }
    }
   
    else {
      if (keyword.code==250) { if (!compileRead()) return (byte)0; }
      else if (!compileKwdArgs(keyword,0)) return (byte)0;
      size=0;
    }

    if (useBrackets) {
      if (this.Buf[Pos]!=')')  { cError("'"+keyword.name+"' - open bracket '(' has no matching close bracket ')', '"+this.getToken()+"' not expected"); return (byte)0; }
      Pos++;
    }
    this.stkLevel--;

    // The keyword's instruction follows its arguments, except for code 1109, which emitted its
    // own, and code 250.
    if (keyword.code!=1109 && keyword.code!=250) putInstruction(keyword.code);
    if (keyword.code==270 || keyword.code==430) this.ebuf[this.epos++]=(byte)size;
    else if (keyword.code==410) { if (!recordResource(".jpeg",".jpg",".png")) return (byte)0; }
    else if (keyword.code==413) { if (!recordResource(".mp3",".wav",".amr")) return (byte)0; }
    else if (keyword.code==281 || keyword.code==292 || keyword.code==191 || keyword.code==283) { 
      if (!compileEventHandler((short)keyword.code)) return (byte)0;
      opd2Stack[stkLevel]= opd1Stack[stkLevel]= 0; // clear the operand types
    }

    // check for compound operator '.' note here that stkLevel has been decremented by 1
    if (Buf[Pos]=='.' && Buf[Pos+1]!='.') {  
      // Because stkLevel has already been decremented, a member access works on the function
      // result at the caller's level.
      byte ret= memberCmdOrFunc((byte)(keyword.category-2),optional);
      if (ret<2) return (byte)0; 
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
    for (i=0; i<50; i++,i=(byte)i) {
      byte type= putExpr(this.stkLevel,true);
      if (type==0) break;
      if (type!=5) { cError("A string argument was expected for LIST"); return 0; }
      if (this.Buf[Pos]==',') { Pos++; skipFillerAndNewlines(false); }
    }
    if (i<1) cError("There must be at least one option string for LIST");

    return (byte)i;
  }
}
/* eof */
