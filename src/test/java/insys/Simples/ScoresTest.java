/*
 * Starts stubs/ScoresServer.java as a separate Java process on a free local port and waits until
 * it accepts connections. It then points the app's $$scores.url setting at the server and runs a
 * program that adds two scores and reads the list back.
 */
package insys.Simples;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class ScoresTest extends AppTest {

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
	}

	// The stand-in scores server (stubs/ScoresServer.java) on this machine, reached through the setting $$scores.url
	@Test
	public void addedScoresComeBackHighestFirst() throws Exception {
		// Binding port 0 lets the system pick an unused port; closing it at once leaves the port
		// free for the server process.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoresServer.java", "" + port).inheritIO().start();
		try {
			// Waits at most 300 × 100 ms, 30 seconds, then goes on either way.
			for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(100);
			write("$$scores.url", "http://127.0.0.1:" + port + "/\n");
			run("game", String.join("\n",
				"var a$ = add_score(0, 500, 1, \"Ann\", \"GB\", \"\")",
				"var b$ = add_score(0, 900, 2, \"Bob\", \"US\", \"\")",
				"var s$ = get_scores(\"\")",
				"open output",
				"write a$, b$, s$",
				"close output",
				""));
			DataInputStream in = output("game");
			// add_score answers the score's rank. Ann is first of one, and Bob's 900 beats 500, so
			// he also ranks 1.
			assertEquals("1", in.readUTF());
			assertEquals("1", in.readUTF());
			assertEquals("Bob US 900 2\nAnn GB 500 1\n", in.readUTF());
		} finally { server.destroy(); }
	}
}
