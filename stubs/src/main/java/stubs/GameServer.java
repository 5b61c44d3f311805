// Stand-in for the game server, which cannot be had. It is plain and knows no game rules: for each
// connection it plays a scenario file, one JSON object a line (blank lines and # lines skipped):
//   {"cmd":"811","param":{...}}   pushes that event
//   {"reply":"1002","param":{...}} later responses to 1002 on this connection carry this param
//   {"wait":"611"}                 waits for the next 611 request on this connection
//   {"sleep":500}                  pauses 500 ms
// It prints every request and every event, answers every request ({} unless a reply is set) and
// keeps the connection open after the last line. Usage: java stubs.GameServer PORT SCENARIO
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer implements Closeable {

    private record Request(int connection, String command, JsonObject param) {
    }

    private final ServerSocket server;
    private final List<String> scenario;
    private final List<Request> requests = new ArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public GameServer(int port, List<String> scenario) throws IOException {
        this.scenario = scenario;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(this::accept, "game-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        GameServer gameServer = new GameServer(Integer.parseInt(args[0]), Files.readAllLines(Path.of(args[1])));
        System.out.println("game server stand-in on 127.0.0.1:" + gameServer.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * The param of the n-th request (from 1) of this command on any connection, waiting for it
     * at most the given time; null when it has not come.
     */
    public JsonObject await(String command, int n, long millis) throws InterruptedException {
        return nth(-1, command, n, millis);
    }

    /** Closes every open connection; the server goes on accepting new ones. */
    public void dropConnections() throws IOException {
        for (Socket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        int connection = 0;
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                int number = ++connection;
                Thread player = new Thread(() -> serve(socket, number), "game-server-" + number);
                player.setDaemon(true);
                player.start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    private void serve(Socket socket, int connection) {
        Map<String, JsonObject> replies = new ConcurrentHashMap<>();
        Map<String, Integer> waited = new HashMap<>();
        try {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> answer(socket, connection, out, replies), "game-server-read-" + connection);
            reader.setDaemon(true);
            reader.start();
            for (String line : scenario) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                JsonObject step = JsonParser.parseString(line).getAsJsonObject();
                if (step.has("cmd")) {
                    JsonObject event = new JsonObject();
                    event.add("cmd", step.get("cmd"));
                    event.add("param", step.has("param") ? step.get("param") : new JsonObject());
                    System.out.println("event " + connection + ": " + event);
                    write(out, event);
                } else if (step.has("reply")) {
                    replies.put(step.get("reply").getAsString(), step.getAsJsonObject("param"));
                } else if (step.has("wait")) {
                    String command = step.get("wait").getAsString();
                    int n = waited.merge(command, 1, Integer::sum);
                    while (nth(connection, command, n, 1000) == null) {
                        if (socket.isClosed()) {
                            return;
                        }
                    }
                } else if (step.has("sleep")) {
                    Thread.sleep(step.get("sleep").getAsLong());
                }
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("connection " + connection + " ended: " + e.getMessage());
        }
    }

    private void answer(Socket socket, int connection, PrintWriter out, Map<String, JsonObject> replies) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("request " + connection + ": " + line);
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                String command = request.get("cmd").getAsString();
                JsonObject response = new JsonObject();
                response.add("seq", request.get("seq"));
                response.addProperty("result", 0);
                response.add("param", replies.getOrDefault(command, new JsonObject()));
                write(out, response);
                synchronized (this) {
                    requests.add(new Request(connection, command, request.getAsJsonObject("param")));
                    notifyAll();
                }
            }
        } catch (IOException e) {
            System.out.println("connection " + connection + " closed: " + e.getMessage());
        }
    }

    private static void write(PrintWriter out, JsonObject line) {
        synchronized (out) {
            out.println(line);
        }
    }

    /** The n-th request of a command on one connection (-1: any), or null after the time. */
    private synchronized JsonObject nth(int connection, String command, int n, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            int seen = 0;
            for (Request request : requests) {
                if ((connection < 0 || request.connection() == connection) && request.command().equals(command) && ++seen == n) {
                    return request.param();
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }
}
