// Stand-in for Discord, which can't be reached here: one bot token, one guild with the text channels given.
// It serves https://discord.com/api/v9/ on 127.0.0.1:443 and wss://gateway.discord.gg/ on 127.0.0.2:443 with the
// keystore of -Djavax.net.ssl.keyStore; its clients map the hosts with stubs/hosts and trust that keystore.
// Arguments: TOKEN CHANNEL_ID... Console: say CHANNEL_ID USER_ID USERNAME TEXT posts a person's message.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Discord {
    private static final String GUILD_ID = "1";
    /** Kept at start, so that a program that replaces System.out in this JVM hides nothing. */
    private final PrintStream out = System.out;
    private final String token;
    private final JSONObject bot = user("2", "BetterDC", true);
    private final Map<String, List<JSONObject>> channels = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> webhooks = new ConcurrentHashMap<>();
    private final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong(1000);

    public Discord(String token, String... channelIds) throws Exception {
        this.token = token;
        for (String id : channelIds) {
            channels.put(id, new CopyOnWriteArrayList<>());
        }
        SSLContext ssl = SSLContext.getDefault();
        HttpsServer rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/v9/", this::handle);
        rest.start();
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer gateway = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket session, ClientHandshake handshake) {
                session.send(new JSONObject().put("op", 10)
                        .put("d", new JSONObject().put("heartbeat_interval", 41250)).toString());
            }

            @Override
            public void onMessage(WebSocket session, String message) {
                receive(session, new JSONObject(message));
            }

            @Override
            public void onClose(WebSocket session, int code, String reason, boolean remote) {
                sessions.remove(session);
            }

            @Override
            public void onError(WebSocket session, Exception e) {
                e.printStackTrace();
            }
        };
        gateway.start();
        started.await();
        // The gateway's TLS is the JDK's (the WebSocket server's own is unreliable): each connection is piped to it.
        ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = tls.accept();
                    Socket plain = new Socket("127.0.0.1", gateway.getPort());
                    pipe(client, plain);
                    pipe(plain, client);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // closed by the other side
            }
        }).start();
    }

    public static void main(String[] args) throws Exception {
        Discord discord = new Discord(args[0], Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.split(" ", 5);
            if (words[0].equals("say") && words.length >= 4 && discord.channels.containsKey(words[1])) {
                discord.say(words[1], words[2], words[3], words.length > 4 ? words[4] : "");
            } else {
                discord.out.println("Usage: say CHANNEL_ID USER_ID USERNAME TEXT");
            }
        }
    }

    private static JSONObject user(String id, String name, boolean bot) {
        return new JSONObject().put("id", id).put("username", name).put("discriminator", "0000").put("bot", bot);
    }

    private static JSONObject error(String message, int code) {
        return new JSONObject().put("message", message).put("code", code);
    }

    private String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private void dispatch(WebSocket session, String type, JSONObject data) {
        // The sequence number is drawn from the shared id counter, so unlike Discord's it is not
        // consecutive within a session; it only grows.
        session.send(new JSONObject().put("op", 0).put("t", type).put("s", ids.incrementAndGet()).put("d", data).toString());
    }

    /** The gateway: heartbeats are acknowledged; an IDENTIFY with the token gets READY and then the guild. */
    private void receive(WebSocket session, JSONObject payload) {
        // Other opcodes, a resume among them, get no reply; Discord answers a resume with RESUMED
        // or an invalid session.
        if (payload.getInt("op") == 1) {
            session.send("{\"op\":11}");
        } else if (payload.getInt("op") == 2 && !token.equals(payload.getJSONObject("d").getString("token"))) {
            session.close(4004, "Authentication failed.");
        } else if (payload.getInt("op") == 2) {
            JSONArray channelList = new JSONArray();
            channels.keySet().forEach(id -> channelList.put(new JSONObject().put("id", id).put("type", 0)
                    .put("name", "channel-" + id).put("position", 0).put("permission_overwrites", new JSONArray())));
            dispatch(session, "READY", new JSONObject().put("v", 9).put("user", bot).put("session_id", nextId())
                    .put("private_channels", new JSONArray())
                    .put("guilds", new JSONArray().put(new JSONObject().put("id", GUILD_ID).put("unavailable", true))));
            dispatch(session, "GUILD_CREATE", new JSONObject().put("id", GUILD_ID).put("name", "Guild")
                    .put("owner_id", bot.get("id")).put("afk_timeout", 60).put("member_count", 1)
                    .put("members", new JSONArray().put(new JSONObject().put("user", bot).put("roles", new JSONArray())))
                    .put("roles", new JSONArray().put(new JSONObject().put("id", GUILD_ID).put("name", "@everyone")
                            .put("color", 0).put("position", 0).put("permissions", 0)))
                    .put("channels", channelList).put("threads", new JSONArray()).put("emojis", new JSONArray())
                    .put("voice_states", new JSONArray()));
            sessions.add(session);
        }
    }

    /** The REST API: the bot user, and webhooks listed, created, deleted and executed. */
    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
        JSONObject webhook = path[3].equals("webhooks") && path.length > 4 ? webhooks.get(path[4]) : null;
        boolean byToken = webhook != null && path.length > 5 && webhook.getString("token").equals(path[5]);
        int status = 200;
        Object reply;
        if (!byToken && !("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = error("401: Unauthorized", 0);
        } else if (webhook != null && method.equals("DELETE")) {
            webhooks.remove(path[4]);
            status = 204;
            reply = "";
        } else if (byToken) {
            JSONObject author = user(path[4], request.optString("username", webhook.getString("name")), true)
                    .put("avatar", request.optString("avatar_url", null));
            // Every method but DELETE posts here, and the message comes back with status 200;
            // Discord answers an execute with 204 and no body unless the request asks to wait.
            reply = post(webhook.getString("channel_id"), author, request.optString("content"),
                    request.getJSONArray("embeds"), path[4]);
        } else if (path[3].equals("users")) {
            reply = bot;
        } else if (path[3].equals("channels") && channels.containsKey(path[4]) && method.equals("GET")) {
            reply = new JSONArray(webhooks.values().stream().filter(w -> w.get("channel_id").equals(path[4])).toList());
        } else if (path[3].equals("channels") && channels.containsKey(path[4])) {
            JSONObject created = new JSONObject().put("id", nextId()).put("type", 1).put("guild_id", GUILD_ID)
                    .put("channel_id", path[4]).put("name", request.getString("name"))
                    .put("token", UUID.randomUUID().toString()).put("user", bot);
            webhooks.put(created.getString("id"), created);
            reply = created;
        } else {
            status = 404;
            reply = error("404: Not Found", 0);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Stores a message in its channel, prints it, and sends it to the gateway; a webhook's author is a bot. */
    private JSONObject post(String channelId, JSONObject author, String content, JSONArray embeds, String webhookId) {
        embeds.forEach(embed -> ((JSONObject) embed).put("type", "rich"));
        // Mentions are never parsed: the mention lists stay empty and mention_everyone stays
        // false, unlike Discord.
        JSONObject message = new JSONObject().put("id", nextId()).put("type", 0).put("channel_id", channelId)
                .put("guild_id", GUILD_ID).put("author", author).put("content", content).put("embeds", embeds)
                .put("attachments", new JSONArray()).put("mentions", new JSONArray())
                .put("mention_roles", new JSONArray()).put("mention_everyone", false).put("tts", false)
                .put("webhook_id", webhookId)
                .put("member", webhookId == null ? new JSONObject().put("roles", new JSONArray()) : null);
        channels.get(channelId).add(message);
        out.println("#" + channelId + " " + author.getString("username") + " (" + author.optString("avatar") + "): " + content);
        embeds.forEach(embed -> out.printf("  embed #%06x %s%n", ((JSONObject) embed).optInt("color"),
                ((JSONObject) embed).optString("description")));
        // Each identified session gets the whole message whatever intents it named; Discord
        // withholds such messages or their content without the matching intents.
        sessions.forEach(session -> dispatch(session, "MESSAGE_CREATE", message));
        return message;
    }

    public JSONObject say(String channelId, String userId, String username, String text) {
        return post(channelId, user(userId, username, false), text, new JSONArray(), null);
    }

    public List<JSONObject> messages(String channelId) {
        return channels.get(channelId);
    }

    public long webhooks(String channelId) {
        return webhooks.values().stream().filter(webhook -> webhook.get("channel_id").equals(channelId)).count();
    }

    public int sessions() {
        return sessions.size();
    }
}
