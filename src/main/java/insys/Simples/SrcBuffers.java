package insys.Simples;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

interface SrcBuffers extends Licence
{ // Source code buffers and editing sessions
  static int MAX_SRC_LEN = 100000;                           // Maximum amount of source code
  static int MAX_SESSIONS = 2;                               // Two editing sessions
  static short MAX_RECENT_FILES = 6;                         // Maximum number of recently used files

  static List<bufInfo> RecentFile = new ArrayList<bufInfo>();
  /**
   * A one-element array lets LoadFile hand back a message through a field that cannot be
   * reassigned.
   */
  static String[] ErrMsgArr = new String[1];                 // To get error message from LoadFile()

  class bufInfo
  { // Information about a source code buffer saved when another file is loaded
    String name;
    int pos;                   // 4 bytes - offset of cursor in buffer
    int selPos;                // start of selection
    int dispX, dispY;          // Offset of top left of display, for scrolling
    short lineNo;              // 2 bytes
    short fontSize;

    bufInfo(String name, int pos, int selPos, short line, int displ_x, int displ_y, short fontSizeX)
    {
      this.name = name;
      this.pos = pos;
      this.selPos = selPos;
      this.dispX = displ_x;
      this.dispY = displ_y;
      this.lineNo = line;
      this.fontSize = fontSizeX;
    }
  } // class bufInfo

  class editSession
  { // Information about a source code buffer, for an editing session
    String name = "";
    /**
     * The extra byte leaves room for the terminating 0.
     */
    byte[] buf = new byte[MAX_SRC_LEN + 1];
    int bytes;                   // Amount of source code read
    int pos;                     // 4 bytes - offset of cursor in buffer
    int selPos;                  // start of selection
    int dispX, dispY;            // Offset of top left of display, for scrolling
    short lineNo;              // 2 bytes
    short fontSize;
    undoInfo UndoInfo;
    short UndoIndex;
    Stack<undoInfo> UndoStack = new Stack<undoInfo>();
  } // class editSession

  class undoInfo
  { // Information for undo/redo when editing source
    byte type;                    // Kind of edit
    int pos;                      // Where text was deleted/inserted
    short lineNo;                 // Line number at pos
    String text;                  // The text concerned

    undoInfo(byte type, int pos, short lineNo, String text)
    {
      this.type = type;
      this.pos = pos;
      this.lineNo = lineNo;
      this.text = text;
    }
  } // class undoInfo

  /**
   * Entries start as null. LoadFile needs Sess[current_session] created beforehand.
   */
  static editSession[] Sess = new editSession[MAX_SESSIONS];

  default boolean LoadFile(int current_session, String filename)
  {
    try
    {
      // A LicType below 2 caps the file at 40000 bytes.
      int maxFileLen = (Licensor.LicType < 2 ? 40000 : MAX_SRC_LEN);
      File file = new File(Utils.SimplesDir, filename + ".simp");
      FileInputStream ifd = new FileInputStream(file);

      // The file is refused before anything is read, so the session buffer stays unchanged.
      if (ifd.available() > maxFileLen)
      {
        ifd.close();
        ErrMsgArr[0] = filename + " is too big - upgrade to Standard version";
        return false;
      }

      // At most MAX_SRC_LEN bytes are read into a buffer one byte longer, so buf[bytes] can always
      // hold the terminator.
      Sess[current_session].bytes = ifd.read(Sess[current_session].buf, 0, MAX_SRC_LEN);  // Will leave one extra byte for 0 on the end!

      ifd.close();

      Sess[current_session].name = filename;

      // An empty file makes read() return -1, and the load fails. The session name has already
      // been replaced at this point.
      if (Sess[current_session].bytes <= 0)
      {
        ErrMsgArr[0] = "Cannot read from file " + filename;
        return false;
      }

      // A newly loaded file is shown from the top left. pos, selPos and lineNo are not reset.
      Sess[current_session].dispX = Sess[current_session].dispY = 0;
      Sess[current_session].buf[Sess[current_session].bytes] = 0; // terminate the buffer
      return true;
    } // try
    catch (Throwable exc)
    {
      ErrMsgArr[0] = exc.toString();
      return false;
    }
  } // LoadFile
} // interface SrcBuffers
