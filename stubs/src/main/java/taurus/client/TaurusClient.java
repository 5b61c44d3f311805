// Stand-in for the taurus client, which cannot be had. It speaks the stand-in wire of
// shared/protocol.md over a real TCP socket: one JSON object a line. A request
// {"seq","cmd","session","param"} is answered by {"seq","result","param"}, which goes to that
// send's callback; a line {"cmd","param"} without seq is fired as the event "onevent".
package taurus.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaurusClient {

    public enum ConnectionProtocol {
        Tcp
    }

    private static final Logger log = Logger.getLogger(TaurusClient.class);

    private final String host;
    private final int port;
    private final String gameId;
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private volatile Socket socket;
    private PrintWriter out;
    private String session;

    private record Request(String command, ICallback<MessageResponse> callback) {
    }

    public TaurusClient(String address, String gameId, ConnectionProtocol protocol) {
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
        this.gameId = gameId;
    }

    /** Opens the socket; a failure is logged and leaves the client unconnected. */
    public void connect() {
        SocketCode code;
        try {
            Socket opened = new Socket(host, port);
            out = new PrintWriter(opened.getOutputStream(), true, StandardCharsets.UTF_8);
            pending.clear();
            socket = opened;
            Thread reader = new Thread(() -> read(opened), "taurus-" + gameId);
            reader.setDaemon(true);
            reader.start();
            code = SocketCode.Connect;
        } catch (IOException e) {
            log.warn("connect to {}:{} failed: {}", host, port, e.getMessage());
            code = SocketCode.ConnectFailed;
        }
        fire("connect", Map.of("code", code));
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && !current.isClosed();
    }

    public void killConnection() {
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                log.warn("close failed: {}", e.getMessage());
            }
        }
    }

    public void addEventListener(String name, IEventListener listener) {
        listeners.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void send(String command, ITObject param, ICallback<MessageResponse> callback) {
        if (!isConnected()) {
            log.warn("send {} on a closed client {}", command, gameId);
            return;
        }
        int number = seq.incrementAndGet();
        pending.put(number, new Request(command, callback));
        JsonObject request = new JsonObject();
        request.addProperty("seq", number);
        request.addProperty("cmd", command);
        request.addProperty("session", session);
        request.add("param", TObject.toJsonTree(param));
        synchronized (this) {
            out.println(request);
        }
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getGameID() {
        return gameId;
    }

    private void read(Socket opened) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    dispatch(JsonParser.parseString(line).getAsJsonObject());
                } catch (RuntimeException e) {
                    log.error("line {} failed", line, e);
                }
            }
        } catch (IOException e) {
            log.info("link {} closed: {}", gameId, e.getMessage());
        } finally {
            try {
                opened.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void dispatch(JsonObject json) {
        Message message = new Message();
        message.param = (ITObject) TObject.fromJsonTree(json.get("param"));
        if (message.param == null) {
            message.param = TObject.newInstance();
        }
        if (json.has("seq")) {
            Request request = pending.remove(json.get("seq").getAsInt());
            if (request != null && request.callback() != null) {
                MessageResponse response = new MessageResponse();
                message.command = request.command();
                response.messageData = message;
                response.returnCode = json.has("result") ? json.get("result").getAsInt() : 0;
                request.callback().action(response);
            }
        } else {
            message.command = json.get("cmd").getAsString();
            fire("onevent", Map.of("msg", message));
        }
    }

    private void fire(String name, Map<String, Object> parameters) {
        Event event = new Event(parameters);
        for (IEventListener listener : listeners.getOrDefault(name, List.of())) {
            listener.handleEvent(event);
        }
    }
}
