/*
 * Stand-in for the game's Stakes server, which this project does not hold. It serves one Stakes
 * question file on localhost, where the JAD's ServletUrl points: a POST body "c=a" answers the
 * file's last-modified time in milliseconds (the set's version), "c=b" answers the file's text and
 * any other body gets 400. Edit the file and the next check offers it as new.
 *
 * Start: java stubs/StakesServer.java PORT FILE
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StakesServer {
    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            int status = 200;
            byte[] answer;
            if (body.equals("c=a")) {
                answer = Long.toString(Files.getLastModifiedTime(file).toMillis()).getBytes(StandardCharsets.UTF_8);
            }
            else if (body.equals("c=b")) {
                answer = Files.readAllBytes(file);
            }
            else {
                status = 400;
                answer = "unknown request\n".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Stakes stand-in on http://localhost:" + args[0] + "/ serving " + file);
    }
}
