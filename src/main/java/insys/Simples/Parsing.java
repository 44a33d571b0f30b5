/*
 * ASCII-only byte tests given as default methods, so implementing classes such as Parser inherit
 * them. Identifier characters are letters, digits and underscore, and IsSuffix accepts five
 * characters that may end a symbol.
 */
package insys.Simples;

interface Parsing
{
    default boolean IsIdfrCh(byte b)
    {
        return( IsAlpha( b ) || b >= '0' && b <= '9' || b == '_' );
    }

    default boolean IsAlpha(byte b)
    {
        return( b >= 'a' && b <= 'z' || b >='A' && b <= 'Z' );
    }

    default boolean IsOperatorCh( byte b )
    {
        return( b == '=' || b == '<' || b == '>' || b == '+' || b == '-' || b == '*' || b == '/' || b == '^' );
    }

    default boolean IsSuffix( byte b )
    {
        return( b == '?' || b == '#' || b == '!'  || b == '$'  || b == '@' );
    }
    
}
