/*
 * Fixed 16-bit codes for the operations of a compiled program: pushing literals, reading and
 * assigning global and local variables and arrays, comparisons, arithmetic, branching and loops,
 * and calls for windows, drawing, controls, bitmaps, audio, files and events. All constants are
 * shorts except RUN_VERSION, an int. As interface fields they are implicitly public, static and
 * final, so an implementing class can use the names unqualified. Codes come in numeric blocks per
 * family, and related codes often sit at a fixed offset from each other; the values, not the order
 * of declaration, define the encoding.
 */
package insys.Simples;

/**
 * Several codes exceed 0xff (RELATIVESIZE is 0x01f4 and the highest, STOPAUTODIM, is 0x1f7), so a
 * code does not fit in one byte.
 */
interface ExecCodes
{
    short TRUE = 0x01;
    short FALSE = 0x00;
    short INT_VAL = 0x0004;     // Int value follows
    short SHORT_VAL = 0x0003;
    short BYTE_VAL = 0x0002;
    short LONG_VAL = 0x0005;
    short FLOAT_VAL = 0x0006;
    short STR_VAL = 0x0007;
    short POP_STACK = 0x0008;

    // Variables:

    short CTRL_VAR = 0x000a;
    /**
     * BOOL_VAR through WIN_VAR equal 0x0a plus the data-type code in Simples (BOOL 1 up to WINDOW
     * 8): INT_VAR is 0x0a + 3 = 0x0d, and CTRL_VAR takes offset 0.
     */
    short BOOL_VAR = 0x000b;
    short CHAR_VAR = 0x000c;
    short INT_VAR = 0x000d;
    short FLOAT_VAR = 0x000e;
    short STR_VAR = 0x000f;
    short BITMAP_VAR = 0x0010;
    short AUDIO_VAR = 0x0011;
    short WIN_VAR = 0x0012;

    /**
     * Each global assignment code is its variable code plus 0x14, for example INT_VAR 0x0d + 0x14
     * = INT_ASGN 0x21.
     */
    short CTRL_ASGN = 0x001e;
    short BOOL_ASGN = 0x001f;
    short CHAR_ASGN = 0x0020;
    short INT_ASGN = 0x0021;
    short FLOAT_ASGN = 0x0022;
    short STRING_ASGN = 0x0023;
    short BITMAP_ASGN = 0x0024;
    short AUDIO_ASGN = 0x0025;
    short WIN_ASGN = 0x0026;

    /**
     * Local variable codes sit 0x0a above the global ones (INT_VAR 0x0d, LOCAL_INT_VAR 0x17), and
     * each is 0x14 below its local assignment code (LOCAL_INT_ASGN 0x2b).
     */
    short LOCAL_CTRL_VAR = 0x0014;
    short LOCAL_BOOL_VAR = 0x0015;
    short LOCAL_CHAR_VAR = 0x0016;
    short LOCAL_INT_VAR = 0x0017;
    short LOCAL_FLOAT_VAR = 0x0018;
    short LOCAL_STR_VAR = 0x0019;
    short LOCAL_BMP_VAR = 0x001a;
    short LOCAL_AUDIO_VAR = 0x001b;
    short LOCAL_WIN_VAR = 0x001c;

    short LOCAL_CTRL_ASGN = 0x0028;
    short LOCAL_BOOL_ASGN = 0x0029;
    short LOCAL_CHAR_ASGN = 0x002a;
    short LOCAL_INT_ASGN = 0x002b;
    short LOCAL_FLOAT_ASGN = 0x002c;
    short LOCAL_STR_ASGN = 0x002d;
    short LOCAL_BMP_ASGN = 0x002e;
    short LOCAL_AUDIO_ASGN = 0x002f;
    short LOCAL_WIN_ASGN = 0x0030;

    /**
     * Array codes run in dimension order 1D, 2D, 3D, and each local array code is the global one
     * plus 8, for example ARR_2D_ASGN 0x38 and LOCAL_ARR_2D_ASGN 0x40.
     */
    short ARRAY_DEF = 0x0032;
    short STACK_ARRAY_DEF = 0x0033;
    short ARR_1D_VAR = 0x0034;
    short ARR_2D_VAR = 0x0035;
    short ARR_3D_VAR = 0x0036;
    short ARR_1D_ASGN = 0x0037;
    short ARR_2D_ASGN = 0x0038;
    short ARR_3D_ASGN = 0x0039;
    short ARR_PLUS_EQ = 0x003a;
    short ARR_MINUS_EQ = 0x003b;
    short LOCAL_ARR_1D_VAR = 0x003c;
    short LOCAL_ARR_2D_VAR = 0x003d;
    short LOCAL_ARR_3D_VAR = 0x003e;
    short LOCAL_ARR_1D_ASGN = 0x003f;
    short LOCAL_ARR_2D_ASGN = 0x0040;
    short LOCAL_ARR_3D_ASGN = 0x0041;
    short LOCAL_ARR_PLUS_EQ = 0x0042;
    short LOCAL_ARR_MINUS_EQ = 0x0043;
    short LOCAL_FILL_ARRAY_1D = 0x0049;
    short LOCAL_FILL_ARRAY_2D = 0x004a;
    short LOCAL_FILL_ARRAY_3D = 0x004b;
    short STACK_ARR_1D_ASGN = 0x004c;
    short STACK_ARR_2D_ASGN = 0x004d;
    short STACK_ARR_3D_ASGN = 0x004e;

    // Assignment alternatives:

    short ARRAY_SLICE = 0x0053;
    /**
     * This block fills 0x50 to 0x56 with no gaps: whole-array codes, then ARRAY_COPY, then the two
     * slice codes and the two copy-to-slice codes.
     */
    short ARRAY_SLICE2 = 0x0054;
    short LOCAL_WHOLE_ARRAY = 0x0051;

    short WHOLE_ARRAY = 0x0050; // Whole array elements 1-to-1

    short ARRAY_COPY = 0x0052;

    short COPY_TO_ARRAY_SLICE = 0x0055;
    short COPY_TO_ARRAY_SLICE2 = 0x0056;

    /**
     * These two length codes sit between the local array codes, which end at 0x43, and the fill
     * codes, which start at 0x46.
     */
    short ARRAY_LEN = 0x0044;
    short ARRAY_SLICE_LEN = 0x0045;

    // Fill array elements with the same values

    short FILL_ARRAY_1D = 0x0046;
    short FILL_ARRAY_2D = 0x0047;
    short FILL_ARRAY_3D = 0x0048;

    // Comparisons:

    short BOOL_EQUALS = 0x005a;
    short BOOL_NOT_EQUAL = 0x005b;

    /**
     * Integer comparisons start at 0x5c in the order equal, not equal, less, more, less-or-equal,
     * more-or-equal. The float set repeats that order 6 higher and the string set 12 higher, so
     * LESS_THAN 0x5e, FLOAT_LESS_THAN 0x64 and STR_LESS_THAN 0x6a line up.
     */
    short EQUALS = 0x005c;
    short NOT_EQUAL = 0x005d;
    short MORE_THAN = 0x005f;
    short LESS_THAN = 0x005e;
    short MORE_OR_EQ = 0x0061;
    short LESS_OR_EQ = 0x0060;

    short FLOAT_EQUALS = 0x0062;
    short FLOAT_NOT_EQUAL = 0x0063;
    short FLOAT_LESS_THAN = 0x0064;
    short FLOAT_MORE_THAN = 0x0065;
    short FLOAT_LESS_OR_EQ = 0x0066;
    short FLOAT_MORE_OR_EQ = 0x0067;

    short STR_EQUALS = 0x0068;
    short STR_NOT_EQUAL = 0x0069;
    short STR_LESS_THAN = 0x006a;
    short STR_MORE_THAN = 0x006b;
    short STR_LESS_OR_EQ = 0x006c;
    short STR_MORE_OR_EQ = 0x006d;


    short NOT = 0x0070;
    short AND = 0x006e;
    short OR = 0x006f;

    short NEGATE = 0x0071;  // Negate value on TOS = multiply by -1
    /**
     * ADD through DIVIDE and ABS each have a float counterpart 0x12 higher (ADD 0x72, FLOAT_ADD
     * 0x84). NEGATE 0x71 does not follow that offset: its float form is 0x88.
     */
    short ADD = 0x0072;
    short SUBTRACT = 0x0073;
    short MULTIPLY = 0x0074;
    short DIVIDE = 0x0075;
    short MOD = 0x0076;    // Modulus operator
    short ABS = 0x0077;

    // Optimised +/- for char, integer and float vars

    short CH_PLUS_EQ = 0x0078;
    /**
     * Each local form of these six update codes is 6 higher than the global one, for example
     * PLUS_EQ 0x79 and LOCAL_PLUS_EQ 0x7f.
     */
    short PLUS_EQ = 0x0079;
    short FLOAT_PLUS_EQ = 0x007a;
    short MINUS_EQ = 0x007c;
    short CH_MINUS_EQ = 0x007b;
    short FLOAT_MINUS_EQ = 0x007d;

    short LOCAL_CH_PLUS_EQ = 0x007e;
    short LOCAL_PLUS_EQ = 0x007f;
    short LOCAL_FLOAT_PLUS_EQ = 0x0080;
    short LOCAL_MINUS_EQ = 0x0082;
    short LOCAL_CH_MINUS_EQ = 0x0081;
    short LOCAL_FLOAT_MINUS_EQ = 0x0083;

    short FLOAT_ADD = 0x0084;
    short FLOAT_SUBTRACT = 0x0085;
    short FLOAT_MULTIPLY = 0x0086;
    short FLOAT_DIVIDE = 0x0087;
    short FLOAT_NEGATE = 0x0088;
    short FLOAT_ABS = 0x0089;

    // Branching:

    short GOTO = 0x00a0;
    /**
     * The three switch codes are consecutive from 0xa2, with DEFAULT right after at 0xa5.
     */
    short SWITCH = 0x00a2;	// uses integers
    short SWITCH_FLOAT = 0x00a3;
    short SWITCH_STR = 0x00a4;

    short DEFAULT = 0x00a5;
    short BNE = 0x00a1;

    // FOR loop handling..

    short FOR = 0x00a6;  // int for (limit to TOS)
    short ENDFOR = 0x00a7;
    short FLOAT_FOR = 0x00a8;
    short FLOAT_ENDFOR = 0x00a9;

    /**
     * Each local loop code is its global one plus 4, for example FLOAT_ENDFOR 0xa9 and
     * LOCAL_FLOAT_ENDFOR 0xad. The char loop has only the pair CHAR_FOR 0xae and LOCAL_CHAR_FOR
     * 0xaf, and no end code.
     */
    short LOCAL_FOR = 0x00aa;  // int for (limit to TOS)
    short LOCAL_ENDFOR = 0x00ab;
    short LOCAL_FLOAT_FOR = 0x00ac;
    short LOCAL_FLOAT_ENDFOR = 0x00ad;

    short LOCAL_CHAR_FOR = 0x00af;
    short CHAR_FOR = 0x00ae;
    short BREAK_FOR = 0x00b0;


    // Subroutines:

    short RETURN = 0x00b2;
    short SUBROUTINE = 0x00b1;
    short ARC = 0x00d9;
    short CIRCLE = 0x00d8;
    short POLYGON = 0x00da;
    short ROUNDRECT = 0x00d7;
    short RECTANGLE = 0x00d6;
    short LINE = 0x00d5;
    short LINETO = 0x00d4;
    short MOVETO = 0x00d3;
    short SHOW = 0x00d2;
    short FONTH = 0x00d1;
    short TEXTW = 0x00d0;
    short TEXTH = 0x00cf;
    short FONTSIZE = 0x00ce;
    short FONT = 0x00cd;
    short RGB = 0x00cc;
    short COLOUR = 0x00cb;

    short LINEWIDTH = 0x00ca;
    short FILLMODE = 0x00c9;

    short ROTATE = 0x00c8;
    short WINDOW_EXISTS = 0x00c7;
    short CLEAR_WINDOW = 0x00c6;
    short MAIN = 0x00c5;
    short SELECT_WINDOW = 0x00c4;

    short RESIZE = 0x00c3;
    short MOVE = 0x00c2;
    short DESTROY = 0x00c1;
    short CREATE_WINDOW = 0x00be;
    short CREATE_DIALOG = 0x00bf;

    short COND_OP = 0x00bd;  // Conditional statement

    short SPRITE = 0x00c0;
    short STOPAUTODIM = 0x1f7;
    short ROLL = 0x00e5;
    short PITCH = 0x00e4;
    short AZIMUTH = 0x00e3;
    short SOUND = 0x00e2;
    short RELATIVESIZE = 0x01f4;
    short MILLISECS = 0x00e0;
    short SHOWA = 0x00df;
    short CURRWIN = 0x00de;
    short SCREENW = 0x00dc;
    short SCREENH = 0x00dd;
    short GRADIENT = 0x00db;

    //Events:

    short ONTOUCH = 0x0106;
    short ONMOVE = 0x0105;
    short ONROTATE = 0x0104;
    short ONWAIT = 0x0109;
    short ONQUIT = 0x0108;
    short ONSAVE = 0x0107;

    short TOUCHACTION = 0x00b6;
    short EXEC_ONCE = 0x00b5;
    short SUSPEND = 0x00b4;
    short END_INTERRUPT = 0x00b3;

    short MENU_CASE = 0x010d;
    short MENU = 0x010c;

    short STATUSBAR = 0x01f5;

    short LIST = 0x010e;
    short FILELIST = 0x010f;

    short CONFIRM = 0x0111;
    short MSGBOX = 0x0112;
    short SHOWTIP = 0x0113;
    short INPUTBOX = 0x0114;
    short ENABLE_CTRL = 0x0115;
    short DISABLE_CTRL = 0x0116;
    short SET_SCROLLH = 0x0117;

    /**
     * Dialog and control codes fill 0x111 to 0x12b with no gaps. A create code is often next to
     * its read code, as with CREATE_EDITBOX 0x11b and GET_TEXT 0x11c.
     */
    short CREATE_LABEL = 0x0118;
    short CREATE_IMG_BTN = 0x011a;
    short CREATE_EDITBOX = 0x011b;
    short CREATE_TICKBOX = 0x011d;
    short CREATE_DROPDOWN = 0x011f;
    short CREATE_COMBO = 0x0122;
    short CREATE_BUTTON = 0x0119;
    short CREATE_IBUTTON = 0x0124;

    short SET_LABEL = 0x0125;
    short GET_TEXT = 0x011c;
    short GET_TICKED = 0x011e;
    short GET_SELECTION = 0x0120;
    short GET_SEL_TEXT = 0x0121;
    short GET_COMBO_TEXT = 0x0123;

    short MOVE_CTRL = 0x0129;
    short RESIZE_CTRL = 0x012a;
    short SET_TEXT = 0x0126;

    short CTRL_WIDTH = 0x0127;              // Returns width of ctrl
    short CTRL_HEIGHT = 0x0128;             // Returns height of ctrl


    short DESTROY_CTRL = 0x012b;

    short BMP_WIDTH = 0x00ec;
    short BMP_HEIGHT = 0x00ed;
    short BMP_EQUALS = 0x00ee;
    short BMP_NOT_EQUAL = 0x00ef;
    short SHOW_BITMAP = 0x00eb;
    short CREATE_BITMAP = 0x00ea;
    short SET_BITMAP = 0x00e9;
    short GET_BITMAP = 0x00e8;
    short SET_PIXEL = 0x00e7;
    short GET_PIXEL = 0x00e6;

    short TOUCHX = 0x00b7;
    short TOUCHY = 0x00b8;
    short TOUCHX2 = 0x00b9;
    short TOUCHY2 = 0x00ba;
    short TOUCHGAP = 0x00bb;
    short TOUCHTIME = 0x00bc;

    short BOLD = 0x01bd;
    short ITALIC = 0x01be;

    short HOLLOWTEXT = 0x01bf;
    short SHOWC = 0x01c0;
    /**
     * Bool, int and float to-string codes sit at 0x9c–0x9f beside the string functions, while the
     * bitmap, audio and window ones sit at 0x1ba–0x1bc.
     */
    short WIN_TO_STR = 0x01bc;
    short BMP_TO_STR = 0x01ba;
    short BOOL_TO_STR = 0x009c;
    short INT_TO_STR = 0x009d;
    short FLOAT_TO_STR = 0x009e;
    short FLOAT_TO_STR_DP = 0x009f;


    short STRLEN = 0x0097;
    short LEFT_STR = 0x0098;
    short RIGHT_STR = 0x009a;
    short MID_STR = 0x0099;
    short FIND_STR = 0x009b;


    short CONCATENATE = 0x0096;
    short STR_TO_FLOAT = 0x0092;
    short INT_TO_CHAR = 0x0094;
    short CHAR_TO_INT = 0x0093;
    short CHR_STR = 0x0095;


    short FLOOR = 0x0090;       // Round down a floating point number
    short STR_TO_INT = 0x0091;
    short FLOAT_TO_INT = 0x008f;
    short TOPOWER = 0x008e;     // x^y
    short SQRT = 0x008d;
    short TAN = 0x008c;
    short COS = 0x008b;
    short SIN = 0x008a;

    short ADVERT = 0x01ab;
    short ADD_SCORE = 0x01b2;
    short ARGS = 0x01af;

    short RUN = 0x01ae;
    // Run executes the .simp code in the file whose name is given by the string
    int RUN_VERSION = 10;

    short BYTE = 0x01ad;

    short FILE_EXISTS = 0x01ac;
    short CHECKNAME = 0x01b4;

    short GET_SCORES = 0x01b3;
    short QUIT = 0x01b0;

    short END = 0x01b1;

    short AUDIO_TO_STR = 0x01bb;
    short UPCASE = 0x01b9;
    short LOCASE = 0x01b8;
    short REQUEST = 0x01b5;
    short GET_COUNTRY = 0x01b6;

    short EOF = 0x00fe;         // bool - for use with read etc.

    // File access:

    short OPEN = 0x00f0;
    short CLOSE = 0x00f1;

    /**
     * WRITE_BOOL through WRITE_AUDIO equal 0xf1 plus the data-type code in Simples, for example
     * WRITE_INT 0xf1 + 3 = 0xf4.
     */
    short WRITE_BOOL = 0x00f2;
    short WRITE_CHAR = 0x00f3;
    short WRITE_INT = 0x00f4;
    short WRITE_FLOAT = 0x00f5;
    short WRITE_STR = 0x00f6;
    short WRITE_BMP = 0x00f7;
    short WRITE_AUDIO = 0x00f8;
    short WRITE_ARRAY = 0x00f9;
    short WRITE_ARRAY_SLICE = 0x00ff;

    short READ = 0x00fa;
    short READ_ELEMENT = 0x00fb;
    short READ_OK = 0x00fd;

    short READ_ARRAY = 0x00fc;

    short READ_ARRAY_SLICE = 0x0100;
    short READ_ARRAY_SLICE2 = 0x0101;

    short MAX = 0x0102;
    short MIN = 0x0103;


    short RANDOMIZE = 0x01a6;	// Init the PRNG
    short RAND = 0x00e1;		// Get a random number
    short WAIT = 0x01a4;
    short DLG_WAIT = 0x01a5;	// wait for a dialog

    short SHOWMENU = 0x01a7;
    short LOG = 0x01a8;

    short STRICT = 0x01a9;
    short SYSTEM = 0x01aa;

    short EXTENDED_CODE = 0x00ff;

    short LOAD_BITMAP = 0x019b;
    short READ_BITMAP = 0x019a;

    short READ_AUDIO = 0x019d;
    short LOAD_AUDIO = 0x019e;
    short SAVE_BITMAP = 0x019c;

    short PLAY_AUDIO = 0x019f;
    short RESIZE_BMP = 0x01a0;

    short ARRAY_REPEAT = 0x01ea;
    short ARRAY_2D_REPEAT = 0x01eb;
    short ARRAY_ROW_REPEAT = 0x01ec;
    short ARRAY_3D_REPEAT = 0x01ed;
    short ARRAY_3D_ROW_REPEAT = 0x01ee;
    short ARRAY_3D_BLOCK_REPEAT = 0x01ef;

    short ORIENTATION = 0x01f6;

}  // End of interface
