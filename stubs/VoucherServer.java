// Stand-in for the voucher web service (get_voucher_notification.php), which cannot be had here.
// Run from the project folder: java stubs/VoucherServer.java PORT. It serves on this machine only and reads stubs/vouchers.tsv
// (notificationID, brandName, notificationMessage, timeout_minutes, tab-separated, one voucher a line).

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class VoucherServer {

  public static void main(String[] args) throws Exception {
    Path data = Path.of("stubs", "vouchers.tsv");
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/get_voucher_notification.php", exchange -> {
      List<String> shown = Arrays.asList(param(exchange.getRequestURI().getRawQuery(), "shownIDS").split(","));
      String answer = "";
      for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
        String[] field = line.split("\t");
        if (field.length == 4 && !shown.contains(field[0])) {
          answer = "{\"notificationID\":" + field[0] + ",\"brandName\":\"" + json(field[1])
              + "\",\"notificationMessage\":\"" + json(field[2]) + "\",\"timeout_minutes\":" + field[3]
              + ",\"timestamp\":" + System.currentTimeMillis() / 1000 + "}";
          break;
        }
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.out.println("Voucher service stand-in on http://localhost:" + args[0] + "/get_voucher_notification.php");
  }

  private static String param(String query, String name) {
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static String json(String text) {
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
