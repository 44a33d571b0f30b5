/*
 * Stand-in for the scores server, which cannot be had here. It keeps the scores it is sent, per
 * flag, in memory, until it is stopped:
 *   GET /<flag>/<56-char record>  records name(20) country(10) score(8) level(2) and answers the
 *                                 score's rank among the flag's scores (the check value is not checked)
 *   GET /<flag>                   answers the flag's scores, highest first, one "name country score level" a line
 *   GET /<flag>/<cmd>             answers that it knows no such request
 * Start: java stubs/ScoresServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoresServer {

	static final Map<String, List<String[]>> Scores = new HashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoresServer::handle);
		server.start(); }

	static synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String[] path = ex.getRequestURI().getPath().substring(1).split("/", 2);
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
		byte[] body = reply.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close(); }
}
