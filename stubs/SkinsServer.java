// Stand-in for the skins update server: serves /csgoskins/db.php, delete.php and update.php?id=N on
// 127.0.0.1:80, read on each request from its arguments, a skins file (six tab-separated fields a line)
// and a file of removed names.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class SkinsServer {
    static final String[] FIELDS = {"name", "color", "image", "price", "date", "link"};

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/csgoskins/", exchange -> {
            List<String> removed = Files.readAllLines(Path.of(args[1]));
            List<String[]> skins = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                String[] skin = line.split("\t");
                if (!removed.contains(skin[0])) {
                    skins.add(skin);
                }
            }
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/db.php") ? result(skins)
                    : path.endsWith("/delete.php") ? result(removed.stream().map(name -> new String[]{name}).toList())
                    : skins.size() > Long.parseLong(exchange.getRequestURI().getQuery().substring(3)) ? "UPDATE" : "NONE";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static String result(List<String[]> rows) {
        StringJoiner items = new StringJoiner(",", "{\"result\":[", "]}");
        for (String[] row : rows) {
            StringJoiner item = new StringJoiner(",", "{", "}");
            for (int i = 0; i < row.length; i++) {
                item.add("\"" + FIELDS[i] + "\":\"" + row[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            items.add(item.toString());
        }
        return items.toString();
    }
}
