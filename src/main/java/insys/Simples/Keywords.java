package insys.Simples;

/**
 * The language's keywords: statement words, commands, functions, constants and the words that
 * may follow a '.'. Names are matched exactly (case-sensitive), suffix character included.
 * category: 0 syntax word, 1 integer constant, 2 command, 3 to 39 function whose value has type
 * category - 2 (3 bool, 5 int, 7 string, 10 window, 34 to 39 controls).
 * code: the instruction the executor dispatches; 1000 and up are handled by the compiler itself.
 * arg: up to 8 argument types compiled left to right, OPTIONAL ones trailing; the first 0 ends
 * the list. A member keyword's receiver is arg[0], so one row serves "move w, 1, 2" and
 * "w.move(1, 2)". Rows with the same name are searched in table order.
 * licType: the lowest licence tier allowed to use the keyword (Licence.LIC_FREE .. LIC_PRO).
 */
interface Keywords extends Simples, Parsing, ExecCodes
{
	class kwdDef
	{
		String name;
		short code;
		byte category;
		byte licType;
		byte[] arg = new byte[8];

		kwdDef(String name, int code, int category, int licType, int... arg)
		{
			this.name = name;
			this.code = (short) code;
			this.category = (byte) category;
			this.licType = (byte) licType;
			for (int i = 0; i < arg.length; i++)
				this.arg[i] = (byte) arg[i];
		}
	}

	kwdDef[] KeywordTable =
	{
		// Statements and syntax words (codes 1000 and up are the compiler's own)
		new kwdDef("if", BNE, 2, 0, BOOL),
		new kwdDef("while", BNE, 2, 0, BOOL),
		new kwdDef("then", 0, 0, 0),
		new kwdDef("else", 1000, 0, 0),
		new kwdDef("repeat", 1002, 0, 0),
		new kwdDef("until", 1100, 2, 0, BOOL),
		new kwdDef("for", FOR, 2, 0),
		new kwdDef("to", 0, 0, 0),
		new kwdDef("step", 0, 0, 0),
		new kwdDef("break", 1103, 2, 0),
		new kwdDef("switch", SWITCH, 2, 0),
		new kwdDef("case", 1101, 0, 0),
		new kwdDef("default", 1102, 0, 0),
		new kwdDef("menu", MENU, 2, 0),
		new kwdDef("none", 0, 0, 0),
		new kwdDef("return", RETURN, 2, 0),
		new kwdDef("end", END, 2, 0),
		new kwdDef("quit", QUIT, 2, 0),
		new kwdDef("donothing", 1110, 0, 0),
		new kwdDef("proc", 1003, 0, 0),
		new kwdDef("func", 1004, 0, 0),
		new kwdDef("var", 1104, 0, 0),
		new kwdDef("local", 1105, 0, 0),
		new kwdDef("const", 1106, 0, 0),
		new kwdDef("enum", 1107, 0, 0),
		new kwdDef("include", 1108, 0, 0),
		new kwdDef("args", ARGS, 2, 0),
		new kwdDef("and", AND, 0, 0),
		new kwdDef("or", OR, 0, 0),
		new kwdDef("not", NOT, 0, 0),
		new kwdDef("mod", MOD, 0, 0),

		// Type words (window, bitmap and the control types are functions further down)
		new kwdDef("bool", 0, 0, 0),
		new kwdDef("char", 0, 0, 0),
		new kwdDef("int", 0, 0, 0),
		new kwdDef("float", 0, 0, 0),
		new kwdDef("string", 0, 0, 0),
		new kwdDef("audio", 0, 0, 0),
		new kwdDef("combo", 0, 0, 0),

		// Values: category 1 is an integer constant held big-endian in arg[0..3]
		new kwdDef("true", TRUE, 2 + BOOL, 0),
		new kwdDef("false", FALSE, 2 + BOOL, 0),
		new kwdDef("input", 0, 1, 0),
		new kwdDef("output", 0, 1, 0, 0, 0, 0, 1),
		new kwdDef("str", 1109, 2 + STR, 0),

		// The save file
		new kwdDef("open", OPEN, 2 + BOOL, 0, INT),
		new kwdDef("close", CLOSE, 2, 0, INT),
		new kwdDef("write", WRITE_BOOL, 2, 0),
		new kwdDef("read", READ, 2 + BOOL, 0),
		new kwdDef("eof", EOF, 2 + BOOL, 0),
		new kwdDef("file_exists", FILE_EXISTS, 2 + BOOL, 0, STR),

		// Event handlers
		new kwdDef("onrotate", ONROTATE, 2, 0),
		new kwdDef("onmove", ONMOVE, 2, 0),
		new kwdDef("ontouch", ONTOUCH, 2, 0),
		new kwdDef("onsave", ONSAVE, 2, 0),
		new kwdDef("onquit", ONQUIT, 2, 0),
		new kwdDef("onwait", ONWAIT, 2, 0, INT),

		// Windows and the screen
		new kwdDef("window", CREATE_WINDOW, 2 + WINDOW, 0, INT, INT, INT, INT, INT|OPTIONAL),
		new kwdDef("dialog", CREATE_DIALOG, 2 + WINDOW, 0, INT, INT, INT, INT, INT|OPTIONAL, BOOL|OPTIONAL),
		new kwdDef("sprite", SPRITE, 2 + WINDOW, 0, BITMAP, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("destroy", DESTROY, 2, 0, WINDOW|OPTIONAL),
		new kwdDef("move", MOVE, 2, 0, WINDOW, INT, INT),
		new kwdDef("resize", RESIZE, 2, 0, WINDOW, INT, INT),
		new kwdDef("rotate", ROTATE, 2, 0, WINDOW, INT),
		new kwdDef("select", SELECT_WINDOW, 2, 0, WINDOW),
		new kwdDef("window_exists", WINDOW_EXISTS, 2 + BOOL, 0, WINDOW),
		new kwdDef("scrollh", SET_SCROLLH, 2, 0, WINDOW, INT),
		new kwdDef("wait", WAIT, 2, 0, INT),
		new kwdDef("wait", DLG_WAIT, 2, 0, WINDOW),
		new kwdDef("main", MAIN, 2 + WINDOW, 0),
		new kwdDef("currwin", CURRWIN, 2 + WINDOW, 0),
		new kwdDef("clear", CLEAR_WINDOW, 2, 0, INT|OPTIONAL),
		new kwdDef("screenw", SCREENW, 2 + INT, 0),
		new kwdDef("screenh", SCREENH, 2 + INT, 0),
		new kwdDef("relativesize", RELATIVESIZE, 2, 0, INT),
		new kwdDef("statusbar", STATUSBAR, 2, 0, BOOL),
		new kwdDef("orientation", ORIENTATION, 2, 0, INT),
		new kwdDef("stopautodim", STOPAUTODIM, 2, 0, BOOL),

		// Drawing
		new kwdDef("colour", COLOUR, 2, 0, INT),
		new kwdDef("rgb", RGB, 2 + INT, 0, INT, INT, INT, INT|OPTIONAL),
		new kwdDef("linewidth", LINEWIDTH, 2, 0, INT),
		new kwdDef("fillmode", FILLMODE, 2, 0, BOOL),
		new kwdDef("moveto", MOVETO, 2, 0, INT, INT),
		new kwdDef("lineto", LINETO, 2, 0, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("line", LINE, 2, 0, INT, INT, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("rectangle", RECTANGLE, 2, 0, INT, INT, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("roundrect", ROUNDRECT, 2, 0, INT, INT, INT, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("circle", CIRCLE, 2, 0, INT, INT, INT, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("arc", ARC, 2, 0, INT, INT, INT, INT, INT, INT, BOOL|OPTIONAL),
		new kwdDef("polygon", POLYGON, 2, 0),
		new kwdDef("gradient", GRADIENT, 2, 0),
		new kwdDef("getpixel", GET_PIXEL, 2 + INT, 0, WINDOW, INT, INT),
		new kwdDef("setpixel", SET_PIXEL, 2, 0, WINDOW, INT, INT, INT),

		// Text
		new kwdDef("font", FONT, 2, 0, STR, INT|OPTIONAL, BOOL|OPTIONAL, BOOL|OPTIONAL),
		new kwdDef("fontsize", FONTSIZE, 2, 0, INT),
		new kwdDef("bold", BOLD, 2, 0, BOOL),
		new kwdDef("italic", ITALIC, 2, 0, BOOL),
		new kwdDef("hollowtext", HOLLOWTEXT, 2, 0, BOOL),
		new kwdDef("fonth", FONTH, 2 + INT, 0),
		new kwdDef("texth", TEXTH, 2 + INT, 0, STR),
		new kwdDef("textw", TEXTW, 2 + INT, 0, STR),
		new kwdDef("show", SHOW, 2, 0, INT, INT, STR),
		new kwdDef("showa", SHOWA, 2, 0, INT, INT, INT, STR),
		new kwdDef("showc", SHOWC, 2, 0, INT, INT, STR),

		// Bitmaps
		new kwdDef("bitmap", GET_BITMAP, 2 + BITMAP, 0, WINDOW, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("set", SET_BITMAP, 2, 0, WINDOW, BITMAP),
		new kwdDef("create", CREATE_BITMAP, 2 + BITMAP, 0, BITMAP, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("show", SHOW_BITMAP, 2, 0, BITMAP, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("resize", RESIZE_BMP, 2 + BITMAP, 0, BITMAP, INT, INT),
		new kwdDef("save", SAVE_BITMAP, 2 + BOOL, 0, BITMAP, STR),
		new kwdDef("bmp_width", BMP_WIDTH, 2 + INT, 0, BITMAP),
		new kwdDef("bmp_height", BMP_HEIGHT, 2 + INT, 0, BITMAP),
		new kwdDef("read_bitmap", READ_BITMAP, 2 + BITMAP, 0, FILENAME|OPTIONAL),
		new kwdDef("load_bitmap", LOAD_BITMAP, 2 + BITMAP, 0, STR),

		// Audio
		new kwdDef("readaudio", READ_AUDIO, 2 + AUDIO, 0, FILENAME|OPTIONAL),
		new kwdDef("loadaudio", LOAD_AUDIO, 2 + AUDIO, 0, STR),
		new kwdDef("play", PLAY_AUDIO, 2, 0, AUDIO, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("sound", SOUND, 2, 0, INT, INT),

		// Strings and conversions
		new kwdDef("len", STRLEN, 2 + INT, 0, STR),
		new kwdDef("mid", MID_STR, 2 + STR, 0, STR, INT, INT),
		new kwdDef("find", FIND_STR, 2 + INT, 0, STR, STR, INT|OPTIONAL),
		new kwdDef("upcase", UPCASE, 2 + STR, 0, STR),
		new kwdDef("locase", LOCASE, 2 + STR, 0, STR),
		new kwdDef("chr_str", CHR_STR, 2 + STR, 0, INT),
		new kwdDef("str_to_int", STR_TO_INT, 2 + INT, 0, STR),
		new kwdDef("str_to_float", STR_TO_FLOAT, 2 + FLOAT, 0, STR),
		new kwdDef("float_to_int", FLOAT_TO_INT, 2 + INT, 0, FLOAT),
		new kwdDef("int_to_char", INT_TO_CHAR, 2 + CHAR, 0, INT),
		new kwdDef("char_to_int", CHAR_TO_INT, 2 + INT, 0, INT),

		// Numbers
		new kwdDef("abs", ABS, 2 + INT, 0, INT),
		new kwdDef("float_abs", FLOAT_ABS, 2 + FLOAT, 0, FLOAT),
		new kwdDef("sin", SIN, 2 + FLOAT, 0, FLOAT),
		new kwdDef("cos", COS, 2 + FLOAT, 0, FLOAT),
		new kwdDef("tan", TAN, 2 + FLOAT, 0, FLOAT),
		new kwdDef("sqrt", SQRT, 2 + FLOAT, 0, FLOAT),
		new kwdDef("max", MAX, 2 + INT, 0, INT, INT),
		new kwdDef("min", MIN, 2 + INT, 0, INT, INT),
		new kwdDef("rand", RAND, 2 + INT, 0, INT),
		new kwdDef("randomize", RANDOMIZE, 2, 0, INT),
		new kwdDef("getbyte", BYTE, 2 + INT, 0, INT, INT),

		// Time, touch and sensors
		new kwdDef("millisecs", MILLISECS, 2 + INT, 0),
		new kwdDef("touchaction", TOUCHACTION, 2 + INT, 0),
		new kwdDef("touchx", TOUCHX, 2 + INT, 0),
		new kwdDef("touchy", TOUCHY, 2 + INT, 0),
		new kwdDef("touchx2", TOUCHX2, 2 + INT, 0),
		new kwdDef("touchy2", TOUCHY2, 2 + INT, 0),
		new kwdDef("touchgap", TOUCHGAP, 2 + INT, 0),
		new kwdDef("touchtime", TOUCHTIME, 2 + INT, 0),
		new kwdDef("azimuth", AZIMUTH, 2 + FLOAT, 0),
		new kwdDef("pitch", PITCH, 2 + FLOAT, 0),
		new kwdDef("roll", ROLL, 2 + FLOAT, 0),

		// Dialogs
		new kwdDef("list", LIST, 2 + INT, 0),
		new kwdDef("filelist", FILELIST, 2 + STR, 0, STR, INT, STR, STR|OPTIONAL, STR|OPTIONAL, STR|OPTIONAL, STR|OPTIONAL, STR|OPTIONAL),
		new kwdDef("messagebox", MSGBOX, 2, 0, ANY),
		new kwdDef("showtip", SHOWTIP, 2, 0, ANY),
		new kwdDef("confirm", CONFIRM, 2 + BOOL, 0, STR, STR|OPTIONAL, STR|OPTIONAL, STR|OPTIONAL),
		new kwdDef("inputbox", INPUTBOX, 2 + STR, 0, STR, STR, STR|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("input$", INPUTBOX, 2 + STR, 0, STR, STR, STR|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("showmenu", SHOWMENU, 2, 0),

		// System and network
		new kwdDef("syslog", LOG, 2, 0, ANY),
		new kwdDef("strict", STRICT, 2, 0, BOOL),
		new kwdDef("system", SYSTEM, 2 + INT, 0, STR),
		new kwdDef("run", RUN, 2 + STR, 0),
		new kwdDef("advert", ADVERT, 2, 0),
		new kwdDef("add_score", ADD_SCORE, 2 + STR, 0, INT, INT, INT, STR, STR|OPTIONAL, STR|OPTIONAL),
		new kwdDef("get_scores", GET_SCORES, 2 + STR, 0, STR|OPTIONAL),
		new kwdDef("checkname", CHECKNAME, 2 + BOOL, 0, STR),
		new kwdDef("request", REQUEST, 2 + STR, 0, STR, STR|OPTIONAL, INT|OPTIONAL),
		new kwdDef("country", GET_COUNTRY, 2 + STR, 0),

		// Controls; rows whose receiver is CONTROL or TICKBOX..BUTTON are reached only after a '.'
		new kwdDef("button", CREATE_BUTTON, 2 + BUTTON, 0, STR, INT, INT, INT|OPTIONAL, INT|OPTIONAL, BOOL|OPTIONAL),
		new kwdDef("imagebutton", CREATE_IBUTTON, 2 + BUTTON, 0, BITMAP, INT, INT, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("editbox", CREATE_EDITBOX, 2 + EDITBOX, 0, INT, INT, INT, INT, STR|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("tickbox", CREATE_TICKBOX, 2 + TICKBOX, 0, STR, INT, INT, INT|OPTIONAL, INT|OPTIONAL, BOOL|OPTIONAL),
		new kwdDef("dropdown", CREATE_DROPDOWN, 2 + DROPDOWN, 0, STR, INT, INT, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("combobox", CREATE_COMBO, 2 + COMBO, 0, STR, INT, INT, INT, INT, STR|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("label", CREATE_LABEL, 2 + LABEL, 0, STR, INT, INT, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL, INT|OPTIONAL),
		new kwdDef("get", GET_TEXT, 2 + STR, 0, EDITBOX),
		new kwdDef("set", SET_TEXT, 2, 0, EDITBOX, STR),
		new kwdDef("set", SET_LABEL, 2, 0, LABEL, STR),
		new kwdDef("get_ticked", GET_TICKED, 2 + BOOL, 0, TICKBOX),
		new kwdDef("get_selection", GET_SELECTION, 2 + INT, 0, DROPDOWN),
		new kwdDef("get_sel_text", GET_SEL_TEXT, 2 + STR, 0, DROPDOWN),
		new kwdDef("get_combo_text", GET_COMBO_TEXT, 2 + STR, 0, COMBO),
		new kwdDef("enable", ENABLE_CTRL, 2, 0, CONTROL),
		new kwdDef("disable", DISABLE_CTRL, 2, 0, CONTROL),
		new kwdDef("move", MOVE_CTRL, 2, 0, CONTROL, INT, INT),
		new kwdDef("resize", RESIZE_CTRL, 2, 0, CONTROL, INT, INT),
		new kwdDef("destroy", DESTROY_CTRL, 2, 0, CONTROL),
		new kwdDef("ctrl_width", CTRL_WIDTH, 2 + INT, 0, CONTROL),
		new kwdDef("ctrl_height", CTRL_HEIGHT, 2 + INT, 0, CONTROL)
	};

	/**
	 * The row for a word at the start of a statement or in an expression, or null. Rows that
	 * only work after a '.' (receiver CONTROL or TICKBOX..BUTTON) are skipped, so that their
	 * names stay free for variables.
	 */
	default kwdDef findKeyword(String name)
	{
		for (kwdDef kd : KeywordTable)
		{
			int t = kd.arg[0] & DATATYPE_MASK;
			if (kd.name.equals(name) && t != CONTROL && (t <= EDITBOX || t > BUTTON))
				return kd;
		}
		return null;
	}

	/**
	 * The row for a member word after a '.', whose receiver arg[0] fits the type of the value
	 * before the '.', or null. Every control is a CONTROL value at run time, so a CONTROL
	 * receiver fits all control types.
	 */
	default kwdDef findKeyword(String name, byte type)
	{
		for (kwdDef kd : KeywordTable)
		{
			int t = kd.arg[0] & DATATYPE_MASK;
			if (kd.name.equals(name) && (t == type || t == CONTROL && type >= EDITBOX && type <= BUTTON))
				return kd;
		}
		return null;
	}

	default boolean IsKeyword(String name)
	{
		return findKeyword(name) != null;
	}

	// True if the word can follow a '.' for some receiver type
	default boolean IsObjKeyword(String name)
	{
		return objKeywordCategory(name) != 0;
	}

	// The category of the first member row with this name, 0 if there is none
	default int objKeywordCategory(String name)
	{
		for (kwdDef kd : KeywordTable)
		{
			int t = kd.arg[0] & DATATYPE_MASK;
			if (kd.name.equals(name) && (t >= STR && t <= WINDOW || t == CONTROL || t >= EDITBOX && t <= BUTTON))
				return kd.category;
		}
		return 0;
	}
}
