/*
 * Runs a Simples program through the inherited run helper, then reads back, in order, the values
 * its write statement put in the program's output file, or checks the last message a bad line
 * leaves.
 */
package insys.Simples;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

public class ProgramTest extends AppTest {

	@Test
	public void programRunsToExpectedValues() throws Exception {
		run("prog", String.join("\n",
			"var total = 0",
			"var i",
			"for i = 1 to 4",
			"	total += i",
			"var k = 0",
			"while k < 3",
			"	k += 1",
			"var r = 0",
			"repeat",
			"	r += 2",
			"until r >= 6",
			"var s$ = \"ab\" + \"cd\"",
			"var c = 0",
			"switch k",
			"	case 2:",
			"		c = 20",
			"	case 3:",
			"		c = 30",
			"	default:",
			"		c = 99",
			"if total = 10",
			"	c += 1",
			"else",
			"	c = 0",
			"addTo(5)",
			"open output",
			"write total, k, r, s$, c, twice(k * 7 - 1)",
			"close output",
			"proc addTo(n)",
			"	total += n",
			"func twice(n)",
			"	return n * 2",
			""));
		DataInputStream in = output("prog");
		// total is 1 + 2 + 3 + 4 = 10 when the if runs, so c goes from 30 to 31. addTo(5) then
		// makes total 15 before the write, and twice(3 * 7 - 1) gives 40.
		assertEquals(15, in.readInt());
		assertEquals(3, in.readInt());
		assertEquals(6, in.readInt());
		assertEquals("abcd", in.readUTF());
		assertEquals(31, in.readInt());
		assertEquals(40, in.readInt());
	}

	@Test
	public void misspeltKeywordIsReportedAtItsLine() throws Exception {
		run("typo", "var k = 0\nk = 1\nwhille k < 3\n\tk += 1\n");
		assertEquals("ERROR - 'whille' is not a command or system function at line 3, position 6", lastMessage());
	}
}
