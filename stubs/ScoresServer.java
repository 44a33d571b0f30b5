/*
 * Stand-in for the scores server, which cannot be had here. It keeps the scores it is sent, per
 * flag, in memory, until it is stopped:
 *   GET /<flag>/<56-char record>  records name(20) country(10) score(8) level(2) and answers the
 *                                 score's rank among the flag's scores (the check value is not checked)
 *   GET /<flag>                   answers the flag's scores, highest first, one "name country score level" a line
 *   GET /<flag>/<cmd>             answers that it knows no such request
 * Start: java stubs/ScoresServer.java <port>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoresServer {

	static final Map<String, List<String[]>> Scores = new HashMap<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		while (true)
			try (Socket s = server.accept()) {
				// The app sends names and padding unescaped, so the path runs up to the last " HTTP/"
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				if (line == null) continue;
				String path = URLDecoder.decode(line.substring(line.indexOf(' ') + 2, line.lastIndexOf(" HTTP/")).replace("+", "%2B"), "UTF-8");
				byte[] body = reply(path.split("/", 2)).getBytes("UTF-8");
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
				out.write(body);
			} catch (Exception e) { e.printStackTrace(); } }

	static String reply(String[] path) {
		List<String[]> scores = Scores.computeIfAbsent(path[0], k -> new ArrayList<>());
		StringBuilder reply = new StringBuilder();
		if (path.length == 1) {
			for (String[] s : scores) {
				String line = String.join(" ", s) + "\n";
				if (reply.length() + line.length() > 2000) break;
				reply.append(line); }
		} else if (path[1].length() == 56 && path[1].substring(30, 40).trim().matches("\\d+\\s+\\d+")) {
			String r = path[1];
			String[] s = {r.substring(0, 20).trim(), r.substring(20, 30).trim(), r.substring(30, 38).trim(), r.substring(38, 40).trim()};
			int rank = 0;
			while (rank < scores.size() && Integer.parseInt(scores.get(rank)[2]) >= Integer.parseInt(s[2])) rank++;
			scores.add(rank, s);
			reply.append(rank + 1);
		} else
			reply.append("No such request: " + path[1]);
		return reply.toString(); }
}
