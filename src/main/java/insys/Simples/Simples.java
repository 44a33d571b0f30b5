/*
 * Shared limits, header sizes and one-byte type codes used across the program.
 */
package insys.Simples;

interface Simples
{
    int LINE_NOS = 10;
    int HDR_LEN = 0x10;		// Header length (16 bytes)
    int END_POS = 0x0e;

    int INPUT_ANY   = 0x00;
    int INPUT_NAME  = 0x01;
    int INPUT_PWD   = 0x02;
    int INPUT_INT   = 0x03;
    int INPUT_DEC   = 0x04;

    int MAX_LINES       = 2000;
    int SECTION_ADDR    = 0xC;
    int MAX_VARS        = 256;
    int MAX_ELEMENTS    = 0xffff;
    int MAX_LOCAL_VARS  = 0x40;
    int MAX_MENU_OPTIONS = 50;

    int STACK_SIZE      = 40;

    int MAX_RUN_LEN = 500 * 1000;
    /**
     * As an interface field, ExecBuf is implicitly static and final: the reference cannot change,
     * but every user shares the single 500,000-byte array.
     */
    static byte [] ExecBuf = new byte[ MAX_RUN_LEN ];

    /**
     * Flags combine with base types. DATATYPE_MASK 0x3f strips OPTIONAL 0x40 but keeps ARRAY 0x10,
     * so INT | OPTIONAL = 0x43 masks to 0x03, while INT | ARRAY = 0x13 is unchanged. The three
     * codes cast from 0x80–0x82 are negative bytes.
     */
    byte
            NONE        = 0,

            BOOL        = 1,
            CHAR        = 2,
            INT         = 3,
            FLOAT       = 4,
            STR         = 5,
            BITMAP      = 6,
            AUDIO       = 7,
            WINDOW      = 8,
            FILE        = 9,

            DATATYPE_MASK   = 0x3f,
            CONTROL         = 0x0f,
            ANY             = 0x31,     // Match any valid type
            EDITBOX         = 0x20,
            TICKBOX         = 0x21,
            BUTTON          = 0x25,
            DROPDOWN        = 0x22,
            COMBO           = 0x23,
            LABEL           = 0x24,

            ARRAY       = 0x10,
            OPTIONAL    = 0x40,         // Optional arg/return - can be used in addition to any of the above
            FILENAME    = 0x30,

            USER_CONST  = (byte)0x82,
            ENUM        = (byte)0x81,
            SUBR        = (byte)0x80;
}
