// Stand-in for the app's update and crash-report server (not the real one): it serves a folder
// (version.json and the apk it names) and keeps each POST /crash body as a file, which it also
// prints. Start: java stubs/StubServer.java [port] [folder] [crash folder]
// (defaults 18080, stubs/www, target/crashes), then run the app with
// -Dquanelor.server=http://127.0.0.1:PORT.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServer {

    public static HttpServer start(int port, Path folder, Path crashes) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            byte[] body = new byte[0];
            int code = 404;
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/crash")) {
                byte[] report = ex.getRequestBody().readAllBytes();
                Files.createDirectories(crashes);
                Files.write(crashes.resolve("crash_" + System.nanoTime() + ".txt"), report);
                System.out.println("crash report received:\n" + new String(report, StandardCharsets.UTF_8));
                code = 200;
            } else if ("GET".equals(ex.getRequestMethod())) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) { body = Files.readAllBytes(file); code = 200; }
            } else code = 405;
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/www").toAbsolutePath().normalize();
        start(port, folder, Paths.get(args.length > 2 ? args[2] : "target/crashes"));
        System.out.println("stub server on http://127.0.0.1:" + port + " serving " + folder);
    }
}
