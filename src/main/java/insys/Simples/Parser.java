/*
 * Scans source text held as bytes in Buf, with Pos as a cursor that matchStr, getSymbol,
 * skipFiller and getIntVal each advance from where the previous call stopped. The loops in
 * skipFiller stop at a 0 byte after the text, which readIncludeFile writes. LineNo, LineSrcPos and
 * CurrTokenPos track the current token, so setError can record the first error as a line plus
 * column offsets. setError always returns false, so callers can return its result directly.
 */
package insys.Simples;

import java.io.File;
import java.io.FileInputStream;

class Parser implements Parsing, Licence, Utils
{
    byte[] Buf = null;
    int Bytes;

    int ErrLine = -1, ErrPos = -1, ErrEndPos = -1;
    String ErrMsg;

    short LineNo = 0;       // Current line no
    int CurrTokenPos;       // For error reports

    int LineSrcPos;         // Pos of line start (e.g. last 0A)
    int Pos;                // Current position in buffer
    /**
     * The include name, buffer and length are static, so every Parser instance shares one loaded
     * include file.
     */
    static String InclName;
    static byte [] InclBuf;
    static int InclBytes;

    boolean Including;

    void setBuf( byte[] Buf, int Bytes )
    {
        this.Buf = Buf;
        this.Bytes = Bytes;
    }

    // Loads an include file into the shared buffer, reusing it if the same file is already loaded

    boolean readIncludeFile( String Name )
    {
        try
        {
            int MAX_LINES;

            // A LicType of LIC_STD or above (standard or pro) allows 100,000 bytes; any lower
            // level allows 40,000.
            if (Licensor.LicType >= LIC_STD )
                MAX_LINES =  100000;
            else
                MAX_LINES = 40 * 1000;

            // The buffer is sized only on first use; later calls keep the existing array.
            if( InclBuf == null )
                InclBuf = new byte [MAX_LINES+1];  // Room for the terminating 0

            // Asking for the name already loaded skips the disk and only rewinds Pos and LineNo
            // below.
            if ( InclName == null || Name.compareTo( InclName ) != 0 )
            {
                File f = new File( SimplesDir + Name + ".simp" );
                if ( !f.exists() ) return setError( "File '" + f + "' doesn't exist" );
                FileInputStream inStream = new FileInputStream(f);
                if ( inStream.available() > MAX_LINES )
                {
                    inStream.close();
                    return setError( "file '" + f + " is too big - upgrade to Standard version" );
                }

                int len = inStream.read( InclBuf, 0, MAX_LINES );            // Read the file
                inStream.close();
                // An empty file makes read return -1, which is reported as unreadable.
                if( len <= 0 ) return setError(  "Cannot read from file '"+f+"'" );
                InclName = Name;
                InclBuf[ len ] = 0;
                InclBytes = len;
            }

            Buf = InclBuf;
            Bytes = InclBytes;

            Pos = 0;
            LineNo = 0;

            return( true );

        } catch ( Throwable e)
        {
            // Any exception or error, including I/O failure, becomes the recorded message and a
            // false result.
            setError( e.toString() );
            return false;
        }

    }

    boolean matchStr( String s )   // Matches only a whole word at the current position
    {
        // Rejects a match that starts mid-word: if Buf holds "xend", matchStr("end") at the e
        // fails because x is an identifier character.
        if ( Pos > 0 && IsIdfrCh(Buf[Pos-1])) return( false );

        for ( int i=0; i<s.length(); i++ )
            if ( s.charAt( i ) != Buf[ Pos + i] ) return ( false );

        // A following identifier or suffix character also rejects the match, so "end" matches
        // neither "ending" nor "end$". Pos moves only on success.
        if ( Pos + s.length() < Bytes && (IsIdfrCh(Buf[Pos+s.length()])
                || IsSuffix(Buf[Pos+s.length()]))) return( false );

        Pos += s.length();
        return( true );
    }

    String getSymbol()
    {
        skipFiller();
        int startPos = Pos;
        CurrTokenPos = startPos;

        // When the text does not start with a letter or underscore, Pos stays just after the
        // skipped filler and the empty string is returned.
        if ( !IsAlpha( Buf[ Pos ]) && Buf[ Pos ] != '_' ) return( "" );   // misplaced symbol

        CurrTokenPos = Pos++;

        while ( IsIdfrCh(Buf[Pos]))  ++Pos;

        // At most one suffix character is taken, so "name$$" yields "name$".
        if ( IsSuffix(Buf[Pos]))  ++Pos;
        return( new String( Buf, startPos, Pos - startPos ));        // May include underscores, excl. spaces etc.
    }

    int skipFiller()        // Skips white space and comments
    {
        int startPos = Pos;
        // Skipping tabs does not clear bLineStart, so a space after leading tabs is reported too.
        // The error is recorded, but skipping continues.
        boolean bLineStart = startPos <= 0 || Buf[startPos-1] == '\n';

        do
        {
            if( Buf[ Pos ] == 0 ) return( Pos-startPos );

            if ( bLineStart && Buf [Pos] == ' ' ) setError( "Spaces cannot be at the start of lines (only tabs)");

            // A lone '\n' is not skipped, so a line end stops the scan and is left to the caller.
            // Of a CR LF pair, only the CR is consumed.
            if(  Buf[ Pos ] == ' ' || Buf[ Pos ] == '\t'
                    || Buf[ Pos ] == 0x0D && Buf[ Pos + 1 ] == 0x0A )
            {
                ++Pos;
                continue;
            }

            if (Buf[ Pos ] == '/' && Buf[ Pos + 1 ] == '*' )
            {
                Pos += 2;               // Nested comments must balance
                int nestLevel = 1;

                while( Buf[ Pos ] != 0 )
                {
                    if ( Buf[Pos] == '/' && Buf[Pos+1] == '*' )
                    {
                        Pos += 2;
                        nestLevel++;
                    }
                    else if ( Buf[Pos] == '*' && Buf[Pos+1] == '/' )
                    {
                        Pos += 2;
                        if ( --nestLevel <= 0 ) break;

                    } else
                    {
                        if ( Buf[ Pos ] == '\n' )
                        {
                            // Newlines inside a block comment still advance LineNo and the line
                            // start, so later errors report the right line.
                            ++LineNo;
                            LineSrcPos = Pos;
                            CurrTokenPos = Pos;
                        }
                        ++Pos;
                    }
                }
                if ( nestLevel > 0 ) setError( "Comment is not terminated - '/*' without matching '*/'" );

                bLineStart = false;

            } else if (Buf[ Pos ] == '/' && Buf[ Pos + 1 ] == '/' )
            {
                // The newline ending a line comment is not consumed, which matches the handling of
                // plain line ends.
                Pos += 2;
                while( Buf[ Pos ] != '\n' && Buf[ Pos ] != 0 ) ++Pos;

            }  else return( Pos-startPos );
        }
        while( true );
    }

    int getIntVal() // Parses an optional '-' followed by decimal digits
    {
        int startPos = Pos;
        boolean bNeg = Buf[startPos] == '-';
        if (bNeg) Pos = startPos+1;
        // With no digit, an error is recorded and 0 is returned, with Pos left after any '-'.
        // Values beyond int range wrap under Java int arithmetic.
        if ( Buf[ Pos ] < '0' || Buf[ Pos ] > '9' ) setError( "An integer number was expected" );

        int x = 0;
        // Example: "-42" gives x = 4, then 42, and -42 is returned.
        while(  Buf[ Pos ] >= '0' && Buf[ Pos ] <= '9' )
            x = x * 10 + Buf[ Pos++ ] - '0';

        return( bNeg ? -x : x );
    }

    boolean setError( String msg )
    {
        return( setError( msg, LineNo, CurrTokenPos-LineSrcPos, Pos-LineSrcPos ));
    }

    boolean setError( String msg, int lineNo, int iTokStart, int iTokEnd )
    {
        // Only the first error is kept; later calls leave the earlier message and position in
        // place.
        if ( ErrMsg != null ) return( false ); // Already have error
        ErrMsg = msg;
        ErrLine = lineNo;
        ErrPos = iTokStart;     // Offset from line start
        ErrEndPos = iTokEnd;

        return( false );
    }
}
