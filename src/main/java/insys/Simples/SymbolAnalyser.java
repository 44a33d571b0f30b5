package insys.Simples;

class SymbolAnalyser extends Parser implements Keywords
{ // Parser to identify symbols, finding enum and constant values and type information
  String[] ConstName = new String[256];   // Names of const values
  String[] ConstType = new String[256];   // and their types
  int[] ConstVal = new int[256];          // The values of enums
  int[] ConstPos = new int[256];          // Positions in the buffer
  short[] ConstLineNo = new short[256];   // Line numbers
  boolean[] ConstIsEnum = new boolean[256];          // True if it's an enum
  int NumConsts;                          // The number of such constants
  int CurSymbolPos = -1;                  // Position in Buf[] of text of current symbol
  int DefnPos = -1, DefnLen;              // Where the symbol was defined
  short DefnLineNo;
  String CurType, CurKwd, LastStr;        // Type of var under cursor, keyword info., and the last ID or kwd that was parsed

  int findToken(int pos)
  { // Identify token at pos - return offset in Buf[] of start of token, and set Pos to next char after it
    int pos2;
    Pos = pos;
    if (!IsIdfrCh(Buf[pos]) && !IsSuffix(Buf[pos]))
    {
      while (--pos >= 0 && !IsIdfrCh(Buf[pos]) && !IsSuffix(Buf[pos]) && Buf[pos] != '\r' && Buf[pos] != '\n') ;
      pos2 = ++pos;
      while (!IsIdfrCh(Buf[pos2]) && !IsSuffix(Buf[pos2]) && Buf[pos2] != '\r' && Buf[pos2] != '\n' && Buf[pos2] != 0) pos2++;
    }
    else
    {
      while (--pos >= 0 && IsIdfrCh(Buf[pos])) ;
      pos2 = ++pos;
      while (IsIdfrCh(Buf[pos2])) pos2++;
      if (IsSuffix(Buf[pos2])) pos2++;
    }
    Pos = pos2;
    return (pos);
  }

  void FindAllConstants()
  { // Find all const values
    try
    {
      boolean isEnum;
      NumConsts = 0;
      LineNo = 0;
      for (Pos = 0; Pos < Bytes; )
      {
        // enum and const are recognised only at the start of a line, after filler.
        skipFiller();               // Find start of a line
        if (matchStr("enum"))       // Match 'enum'
        {
          skipFiller();
          // The name list may begin on the next line.
          if (Buf[Pos] == '\n')
          {
            Pos++;
            LineNo++;
            skipFiller();
          }

          isEnum = true;
          int enumVal = 0;
          do
          {
            // The table holds 256 entries. Beyond that, the scan stops and every later constant is
            // missing.
            if (NumConsts >= ConstName.length)
            {
              log("FindAllConstants: Too many enums");
              return;
            }
            // The symbol is written into slot NumConsts here, but the count only goes up once its
            // value or type is stored.
            if (!storeSymbol(isEnum))
            {
              break;
            }
            if (Buf[Pos] == '=')
            {
              Pos++;
              skipFiller();
              enumVal = getIntVal();
              skipFiller();
            }
            // Enum values count up from 0 unless '=' sets one. For example, "enum a, b = 5, c"
            // gives 0, 5, 6.
            ConstVal[NumConsts++] = enumVal++; // Write to the const table
          }
          while (moreIdfrs());
        } // enum
        else
        {
          if (matchStr("const"))    // Match 'const'
          {
            LastStr = null;
            skipFiller();
            if (Buf[Pos] == '\n')
            {
              Pos++;
              LineNo++;
              skipFiller();
            }

            do
            {
              if (NumConsts >= ConstName.length)
              {
                log("FindAllConstants: Too many consts");
                return;
              }

              if (matchIdfrType())
              {
                skipFiller();
              }

              if (!storeSymbol(false))
              {
                break;
              }
              // LastStr is cleared per const line but kept across the comma list. So "const int a,
              // b" gives b the type int too, and an untyped const gets null.
              ConstType[NumConsts++] = LastStr;
            }
            while (moreIdfrs());
          } // const
        }
        // Skip the rest of the line. Strings are skipped whole so their text is not scanned.
        while (Buf[Pos] != '\n' && Buf[Pos] != 0)
        {
          if (!skipCommentsAndStrings())
          {
            Pos++;
          }
        }
        if (Buf[Pos] == '\n')
        {
          LineNo++;
        }

        // This steps over the '\n', or over the final 0, which takes Pos past Bytes and ends the
        // loop.
        Pos++;
      } // for all bytes
    } // try
    catch (Throwable exc)
    {
      log("FindAllConstants ERROR: " + exc.toString());
    }
  } // FindAllConstants

  boolean storeSymbol(boolean isEnum)
  {
    int pos0 = Pos;

    // Names must start with a letter or '_'.
    if (!IsAlpha(Buf[Pos]) && Buf[Pos] != '_')
    {
      return false;
    }

    while (IsIdfrCh(Buf[Pos]))
    {
      Pos++;
    }

    // Only const names may end with a suffix character; enum names may not.
    if (!isEnum && IsSuffix(Buf[Pos]))
    {
      Pos++;
    }

    ConstName[NumConsts] = new String(Buf, pos0, Pos - pos0); // Write to the const table
    ConstIsEnum[NumConsts] = isEnum;
    ConstPos[NumConsts] = pos0;
    ConstLineNo[NumConsts] = LineNo;

    skipFiller();
    return true;
  } // storeSymbol

  boolean IsEnum(int i)
  {
    return ConstIsEnum[i];
  }

  int FindConstant(String s)
  { // Find index of s in ConstName[]
    int i;
    // This is a linear, case-sensitive search. For duplicate names the first entry wins.
    for (i = 0; i < NumConsts; i++)
    {
      if (s.compareTo(ConstName[i]) == 0)
        return i; // Found it
    }
    return -1; // Not found
  }

  String IdentifyCurSymbol(int pos)
  { // Identify symbol at pos, returning its category, value or type
    try
    {
      String sym;
      CurSymbolPos = -1;
      DefnPos = -1;
      // When the cursor sits just after a symbol, on a space or punctuation, step back onto the
      // symbol.
      if (pos > 0 && (Buf[pos] == ' ' || Buf[pos] == '\t' || Buf[pos] == '.' || Buf[pos] == ':' || Buf[pos] == ';' || Buf[pos] == '\n' || Buf[pos] == '\r'))
        pos--; // Get back onto the symbol, not the following space

      if (IsOperatorCh(Buf[pos]))
      { // The symbol is an operator
        // A two-character operator is taken to start at the preceding character.
        if (pos > 0 && IsOperatorCh(Buf[pos - 1])) pos--;
        CurSymbolPos = pos;
        if ((Buf[pos] == '/' && (Buf[pos + 1] == '/' || Buf[pos + 1] == '*')) || (Buf[pos] == '*' && Buf[pos + 1] == '/'))
          CurSymbolPos = -1; // Comment
        else
          return null;
      } // operator
      else
      { // Not an operator
        if (IsIdfrCh(Buf[pos]) || IsSuffix(Buf[pos]))
        { // The symbol is an identifier
          while (--pos >= 0 && IsIdfrCh(Buf[pos]))
          {
          }

          // Digit-only tokens are not symbols and return null.
          if (IsAlpha(Buf[pos + 1]) || Buf[pos + 1] == '_')
          {
            // A leading dot is kept in the symbol, marking an object keyword. It is stripped
            // before the category lookup.
            CurSymbolPos = pos < 0 || Buf[pos] != '.' ? pos + 1 : pos; // With preceding dot if there is one
          }

          if (CurSymbolPos < 0)
          {
            return null;
          }

          sym = curSymbol();

          if (Buf[CurSymbolPos] == '.')
          {
            return categoryName(objKeywordCategory(sym.substring(1)));
          }

          kwdDef kwd = findKeyword(sym);

          if (kwd != null)
          {
            return categoryName(kwd.category);
          }
          else
          {
            int c = FindConstant(sym);
            if (c >= 0)
            {
              // An enum gives its value as text; a const gives its type, which may be null.
              return IsEnum(c) ? String.valueOf(ConstVal[c]) : ConstType[c];
            }
            else
            {
              return findIdfrDecl(sym);
            }
          }
        }
      }
    }
    catch (Throwable exc)
    {
      log("IdentifyCurSymbol ERROR: " + exc.toString());
    }

    return null;
  } // IdentifyCurSymbol

  String findIdfrDecl(String sym)
  { // Locate first declaration of identifier sym
    Including = false;
    CurType = null;
    DefnPos = -1;
    LineNo = 0;
    int symPos, bufSavePos = 0, bytesSave = 0;
    short bufSaveLine = 0;
    byte[] bufSave = null;

    try
    {
      Pos = 0;
      do
      {
        if (Pos >= Bytes)
          break;

        if (skipCommentsAndStrings()) ;
        else
        {
          // Inside an include file, only proc and func declarations are matched.
          if (!Including && (matchStr("var") || matchStr("local")))
          {
            if (Buf[Pos] == '\n')
            {
              Pos++;
              LineNo++;
              skipFiller();
            }
            LastStr = null;

            do
            {
              skipFiller();
              matchIdfrType();
              skipFiller();
              // Reaching the cursor's own symbol means no earlier declaration was found.
              if (Pos == CurSymbolPos)
                return (null);      // Don't identify current symbol as its own declaration

              symPos = Pos;
              if (matchStr(sym)) // Looking for sym at Pos
              {
                DefnPos = symPos;                         // Found where sym is defined
                DefnLineNo = LineNo;
                CurType = LastStr;
                if (!IsIdfrCh(Buf[Pos - 1]))
                  return (CurType);
                skipFiller();
                // An untyped var with no '=' is taken as int.
                if (LastStr == null && Buf[Pos] != '=')
                  CurType = "int";
              }
            }
            while (moreIdfrs());
          } // var
          else if (!Including && matchIdfrType())
          {
            skipFiller();
            if (Pos == CurSymbolPos)
              return (null); // Don't identify current symbol as its own declaration

            symPos = Pos;
            if (matchStr(sym)) // Looking for sym at Pos
            {
              DefnPos = symPos;                         // Found where sym is defined
              DefnLineNo = LineNo;
              CurType = LastStr;
            }
          } // idfr type
          else if (matchToken("proc") || matchToken("func"))
          {
            skipFiller();
            matchIdfrType();
            skipFiller();
            // Positions in an include file are not comparable with CurSymbolPos in the main file.
            if (!Including && Pos == CurSymbolPos)
              return (null); // Don't identify current symbol as its own declaration

            symPos = Pos;
            if (matchStr(sym)) // Looking for sym at Pos
            {
              if (Including)
              {
                Buf = bufSave;
                Bytes = bytesSave;
              }
              DefnPos = symPos;                         // Found where sym is defined
              DefnLineNo = LineNo;
              return (CurType = LastStr);
            }
          }
          else if (!Including && matchStr("include"))
          { // Get ready to read the included file, until it finishes in case the var etc. is defined there
            String relPath = getSymbol();
            bufSave = Buf;
            bytesSave = Bytes;
            bufSavePos = Pos;
            bufSaveLine = LineNo;
            if (readIncludeFile(relPath))
            {
              Including = true;
            } // if readIncludeFile()
          } // else if "include"
          else                // Scan over some other string or character
          {
            Pos++;
          }
        } // else skipCommentsAndStrings()

        if (Buf[Pos] == '\n')
          LineNo++;

        // At the end of the include file, the saved buffer, length, position and line are all
        // restored.
        if (Including && Pos >= Bytes)
        {
          Including = false;                    // Reached end of include file
          Buf = bufSave;
          Bytes = bytesSave;
          Pos = bufSavePos;
          LineNo = bufSaveLine;
        } // finished include file
      }
      while (CurType == null || Including || Pos < CurSymbolPos); // Haven't found it, or still in the include file?
    } // try
    catch (Throwable exc)
    {
      log("findIdfrDecl ERROR: " + exc.toString());
    }
    return (CurType);
  } // findIdfrDecl

  String HelpOnOrDefnOfCurSymbol()
  { // Caption for help on or defn. of symbol at CurSymbolPos
    try
    {
      if (CurSymbolPos < 0)
        return (null);

      String sym = curSymbol();
      if (sym.length() == 0)
        return (null);           // The cursor is apparently on a comment or in whitespace

      int c = FindConstant(sym);

      if (c >= 0)
      { // Found it
        DefnPos = ConstPos[c];
        DefnLen = sym.length();
        DefnLineNo = ConstLineNo[c];
        return (IsEnum(c)
          ? "Defn. of '" + sym + "' (" + ConstVal[c] + ')'
          : "Defn. of '" + sym + (ConstType[c] != null ? "' (" + ConstType[c] + ')' : "'"));
      }

      // A dotted name or an operator is always treated as a keyword for help.
      CurKwd = Buf[CurSymbolPos] == '.' || IsOperatorCh(Buf[CurSymbolPos]) ? sym : (IsKeyword(sym) ? sym : null);

      if (CurKwd == null)
      {
        DefnLen = sym.length();

        // DefnPos and CurType come from the last IdentifyCurSymbol call, so that must run first.
        return (DefnPos < 0 || DefnPos == CurSymbolPos && !Including ? null : "Defn. of '" + sym + (CurType != null ? "' (" + CurType + ')' : "'"));
      }
      else
      {
        return (CurKwd != null ? "Help on '" + sym + '\'' : "Defn. of '" + sym + "'");
      }
    } // try
    catch (Throwable exc)
    {
      log("HelpOnOrDefnOfCurSymbol ERROR: " + exc.toString());
    }
    return ("");
  } // HelpOnOrDefnOfCurSymbol

  String curSymbol()
  { // Get text of the current symbol - from CurSymbolPos
    int start = CurSymbolPos;
    if (IsOperatorCh(Buf[start]))
    {
      // The two-character operators are "+=", "-=", "<=", ">=" and "<>". Any other operator is one
      // character.
      if ((Buf[start] == '+' || Buf[start] == '-' || Buf[start] == '<' || Buf[start] == '>') && Buf[start + 1] == '=')
        return (new String(Buf, start, 2));
      else if (Buf[start] == '<' && Buf[start + 1] == '>')
        return (new String(Buf, start, 2));
      else
        return (new String(Buf, CurSymbolPos, 1));
    } // operator

    if (Buf[start] == '.')
    {
      start++;
    }

    while (IsIdfrCh(Buf[start]))
    {
      start++;
    }

    if (IsSuffix(Buf[start]))
    {
      start++;
    }

    // For identifiers only, Pos is left just after the symbol.
    Pos = start;
    return (new String(Buf, CurSymbolPos, start - CurSymbolPos));
  } // CurSymbol

  String GetHelpLink()
  { // May be HelpLink, or one of the structured keywords
    int pos = CurSymbolPos;
    if (Buf[pos] == '^')
      return ("PowerOf");

    if (Buf[pos] == '<' || Buf[pos] == '>')
      return ("Comparison");

    if (Buf[pos] == '=' || (Buf[pos + 1] == '=' && (Buf[pos] == '+' || Buf[pos] == '-')))
      return ("Assignment");

    if (IsOperatorCh(Buf[pos]))
      return ("Arithmetic");

    if (CurKwd == null)
      return (null);

    if (Buf[pos] == '.')
      pos++;            // it's a dot

    while (IsIdfrCh(Buf[pos]))
      pos++;          // The keyword

    String curKeyword = new String(Buf, CurSymbolPos, pos - CurSymbolPos);

    // bool and float share the help topic for var.
    if (curKeyword.compareTo("bool") == 0 || curKeyword.compareTo("float") == 0)
    {
      return ("var");
    }

    if (curKeyword.compareTo("input") == 0 && Buf[pos] != '$')
    {
      return ("open");
    }

    return (curKeyword);
  } // GetHelpLink

  boolean moreIdfrs()
  {
    int level = 0, brace_level = 0;

    try
    {
      // Commas inside () or {} and inside strings are not separators. In "a = f(1, 2), b" the scan
      // stops at the comma after ')'.
      while ((level > 0 || brace_level > 0) || (Buf[Pos] != ',' && Buf[Pos] != '\n'))
      {
        if (skipCommentsAndStrings())
        {
          continue;
        }
        else if (Buf[Pos] == '(')
          level++;
        else if (Buf[Pos] == ')')
          level--;
        else if (Buf[Pos] == '{')
          brace_level++;
        else if (Buf[Pos] == '}')
          brace_level--;
        // The terminating 0 ends the list even inside unclosed brackets.
        if (Buf[Pos] == 0)
          return (false);
        Pos++;
      }
      if (Buf[Pos] == ',')
      {
        Pos++;
        while (true)
        { // Skip to the next identifier, which may be on a following line
          skipFiller();
          if (Buf[Pos] != '\n')
            return (true);
          Pos++;
          LineNo++;
        }
      }
      else
        return (false);
    } // try
    catch (Throwable exc1)
    {
      log("moreIdfrs ERROR: " + exc1.toString());
    }
    return (false);
  } // moreIdfrs

  boolean skipCommentsAndStrings()
  { // Skip filler, comments or a string at Pos
    if (skipFiller() > 0) // Skip space, /* */ comments, and // comments
      return (true);
    else if (Buf[Pos] == '"')
    { // Skip string
      Pos++;
      while (Buf[Pos] != '"' && Buf[Pos] != '\n' && Buf[Pos] != 0) Pos++;
      if (Buf[Pos] == '"') Pos++;
      return (true);
    }
    else
      return (false);
  } // skipCommentsAndStrings

  boolean matchIdfrType()
  { // Look for bool, char, int, float, string, bitmap, audio or window at Pos
    return (matchToken("bool") || matchToken("char") || matchToken("int") || matchToken("float") ||
      matchToken("string") || matchToken("bitmap") || matchToken("audio") || matchToken("window"));
  }

  boolean matchToken(String s)
  { // Match s at Pos, remembering it in LastStr
    if (matchStr(s))
    {
      LastStr = s;
      return (true);
    }
    else
      return (false);
  }

  String categoryName(int cat)
  {
    switch (cat)
    {
      // Several codes map to int. Unlisted codes give null.
      case 1:
        return ("int");
      case 3:
        return ("bool");
      case 4:
        return ("char");
      case 5:
        return ("int");
      case 6:
        return ("float");
      case 7:
        return ("string");
      case 8:
        return ("bitmap");
      case 9:
        return ("audio");
      case 10:
        return ("window");

      case 34:
        return ("editbox");
      case 35:
        return ("tickbox");
      case 39:
        return ("button");
      case 38:
        return ("label");
      case 36:
        return ("dropdown");

      case 2:
        return ("command");

      default:
        return (null);
    } // switch
  } // categoryName
} // SymbolAnalyser
