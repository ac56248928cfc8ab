/*
 * Stand-in for the tournament hub, which can't be had here: `java stubs/Hub.java <address> <port>`.
 * GET /hub/ping answers {"hub":"stand-in"}; a GET of any other path is an NDJSON stream that stays
 * open, starting with {"event":"open"}; each POST body is relayed as one line to every open stream.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class Hub {
  static final List<OutputStream> streams = new ArrayList<OutputStream>();

  static synchronized void send(OutputStream o, String line){
    try{ o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); o.flush(); }
    catch(Exception e){ streams.remove(o); }
  }

  public static void main(String[] args) throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
    s.setExecutor(Executors.newCachedThreadPool());
    s.createContext("/", x -> {
      if("POST".equals(x.getRequestMethod())){
        String line = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ");
        synchronized(Hub.class){ for(OutputStream o : new ArrayList<OutputStream>(streams)) send(o, line); }
        x.sendResponseHeaders(204, -1); x.close();
      } else if("/hub/ping".equals(x.getRequestURI().getPath())){
        byte[] b = "{\"hub\":\"stand-in\"}".getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close();
      } else {
        // Поток остаётся открытым: строки пишет send
        x.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        x.sendResponseHeaders(200, 0);
        synchronized(Hub.class){ streams.add(x.getResponseBody()); send(x.getResponseBody(), "{\"event\":\"open\"}"); }
      }
    });
    s.start();
  }
}
