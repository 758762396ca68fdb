package stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Stand-in for the meeting app's servers (written from the app's calls; the real servers can't be
 * had): the node list (GET qos/nodes on the entry servers), the caller's country (GET
 * report/locateMe), the reports the app posts (POST report/report, kept in memory), a STUN
 * binding answer for the node speed test (UDP), the Janus server's WebSocket (port 8989), and the meeting proxy: a WebSocket at /proxy
 * (subprotocol janus-protocol) on port 443 that carries IM packets (16-byte header + protobuf,
 * one per binary frame) to the IM stand-in and Janus JSON in text frames to the Janus stand-in. The
 * JDK HTTPS server can't upgrade a WebSocket, so port 443 is served by OkHttp's MockWebServer,
 * which hands every other request to the HTTP stand-in's routes.
 */
public class MeetStandIn {

    private final HttpStandIn http;
    private final IMStandIn im;
    private final MockWebServer front = new MockWebServer();
    /** The Janus server's own WebSocket (Protocol.getRTCUrl(), the calls' Utils.wssUrl): wss://...:8989/. */
    private final MockWebServer rtc = new MockWebServer();
    /** The Janus signalling that the proxy's text frames carry. */
    public final JanusStandIn janus = new JanusStandIn();
    private final List<Map<String, Object>> nodes = Collections.synchronizedList(new ArrayList<>());
    private DatagramSocket stun;
    /** The JSON reports the app posted (report/report: device, speed test, diagnosis, feedback). */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The host each proxy WebSocket was opened to, in order (the node the IM link goes through). */
    public final List<String> proxyHosts = Collections.synchronizedList(new ArrayList<>());
    /** Where report/locateMe places the caller (every caller is on this machine). */
    public String country = "CN", countryName = "China";
    /** Other areas' WebSockets on the same front, by path (e.g. the live server's /live/ws). */
    public final Map<String, java.util.function.Supplier<WebSocketListener>> sockets = new java.util.concurrent.ConcurrentHashMap<>();

    public MeetStandIn(HttpStandIn http, IMStandIn im) {
        this.http = http;
        this.im = im;
        addNode("CN", "中国", "China", "127.0.0.1:3478", "webrtc.vendor.example", "msgserver.vendor.example", "impic.vendor.example");
    }

    /** A node of the list; every address is a name stubs/hosts maps to this machine. */
    public void addNode(String area, String areaName, String areaEnName, String turnAddr, String rtcHost, String imHost, String picHost) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", String.valueOf(nodes.size() + 1));
        node.put("Weight", 0);
        node.put("TurnAddr", turnAddr);
        node.put("TurnPort", new String[]{":3478"});
        node.put("User", "rtcuser");
        node.put("Pwd", "rtcpass");
        node.put("Janus", "wss://" + rtcHost + ":8989");
        node.put("Report", "https://" + rtcHost);
        node.put("Report2", "https://" + rtcHost);
        node.put("MsgServer", "wss://" + imHost + ":8001");
        node.put("Msfs", "https://" + picHost + ":8701");
        node.put("Proxy", "wss://" + rtcHost + "/proxy");
        node.put("Area", area);
        node.put("AreaName", areaName);
        node.put("AreaEnName", areaEnName);
        node.put("SpeedTest", "");
        node.put("Relay", false);
        nodes.add(node);
    }

    public void routes(HttpStandIn http) {
        http.route("/qos/nodes", call -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", 0);
            answer.put("msg", "");
            answer.put("data", new ArrayList<>(nodes));
            return new Gson().toJson(answer);
        });
        http.route("/report/report", call -> {
            reports.add(new String(call.body, StandardCharsets.UTF_8));
            return "{\"error\":\"success\"}";
        });
        http.route("/report/locateMe", call -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("Code", 0);
            answer.put("Country", country);
            answer.put("CountryName", countryName);
            return new Gson().toJson(answer);
        });
    }

    /** The proxy and the HTTP routes on an HTTPS port (443), and the STUN answer on a UDP port (3478). */
    public MeetStandIn start(int httpsPort, int stunPort, String keyStore) throws Exception {
        front.useHttps(HttpStandIn.sslContext(keyStore).getSocketFactory(), false);
        front.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        front.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        front.start(InetAddress.getByName("127.0.0.1"), httpsPort);
        rtc.useHttps(HttpStandIn.sslContext(keyStore).getSocketFactory(), false);
        rtc.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        rtc.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Sec-WebSocket-Protocol", "janus-protocol").withWebSocketUpgrade(new JanusSession());
            }
        });
        rtc.start(InetAddress.getByName("127.0.0.1"), 8989);
        stun = new DatagramSocket(stunPort, InetAddress.getByName("127.0.0.1"));
        Thread stunThread = new Thread(this::answerStun, "meet-standin-stun");
        stunThread.setDaemon(true);
        stunThread.start();
        return this;
    }

    public void stop() throws IOException {
        front.shutdown();
        rtc.shutdown();
        if (stun != null) {
            stun.close();
        }
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        int q = path.indexOf('?');
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")) && "/proxy".equals(q < 0 ? path : path.substring(0, q))) {
            proxyHosts.add(String.valueOf(request.getHeader("Host")).replaceAll(":\\d+$", ""));
            return new MockResponse().setHeader("Sec-WebSocket-Protocol", "janus-protocol").withWebSocketUpgrade(new ProxySession());
        }
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")) && sockets.containsKey(q < 0 ? path : path.substring(0, q))) {
            return new MockResponse().withWebSocketUpgrade(sockets.get(q < 0 ? path : path.substring(0, q)).get());
        }
        try {
            HttpStandIn.Reply reply = http.answer(HttpStandIn.call(request.getMethod(), request.getHeader("Host"),
                    q < 0 ? path : path.substring(0, q), q < 0 ? null : path.substring(q + 1), request.getHeader("Cookie"),
                    request.getHeader("Content-Type"), request.getBody().readByteArray()));
            MockResponse response = new MockResponse().setResponseCode(reply.status).setBody(new Buffer().write(reply.body));
            return reply.type == null ? response : response.setHeader("Content-Type", reply.type);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** One proxy WebSocket: binary frames are the IM client's packets, text frames Janus's JSON. */
    private final class ProxySession extends WebSocketListener {
        private IMStandIn.Peer peer;
        private Object janusLink;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            janusLink = janus.connect(webSocket::send);
            peer = im.connect(new IMStandIn.Link() {
                @Override
                public void write(byte[] packet) throws IOException {
                    if (!webSocket.send(ByteString.of(packet))) {
                        throw new IOException("proxy WebSocket closed");
                    }
                }

                @Override
                public void close() {
                    webSocket.close(1000, "closed by the IM server");
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            peer.receive(bytes.toByteArray());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            janus.receive(janusLink, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            peer.closed();
            janus.closed(janusLink);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (peer != null) {
                peer.closed();
                janus.closed(janusLink);
            }
        }
    }

    /** One WebSocket straight to Janus: every text frame is Janus JSON. */
    private final class JanusSession extends WebSocketListener {
        private Object janusLink;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            janusLink = janus.connect(webSocket::send);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            janus.receive(janusLink, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            janus.closed(janusLink);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (janusLink != null) {
                janus.closed(janusLink);
            }
        }
    }

    /** Answers STUN binding requests (RFC 5389) with the sender's address as XOR-MAPPED-ADDRESS. */
    private void answerStun() {
        byte[] buf = new byte[512];
        while (!stun.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                stun.receive(in);
                ByteBuffer request = ByteBuffer.wrap(buf, 0, in.getLength());
                if (in.getLength() < 20 || request.getShort(0) != 0x0001 || request.getInt(4) != 0x2112A442) {
                    continue;
                }
                byte[] address = in.getAddress().getAddress();
                if (address.length != 4) {
                    continue;
                }
                ByteBuffer answer = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12).putInt(0x2112A442)
                        .put(buf, 8, 12).putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1)
                        .putShort((short) (in.getPort() ^ 0x2112)).putInt(ByteBuffer.wrap(address).getInt() ^ 0x2112A442);
                stun.send(new DatagramPacket(answer.array(), 32, in.getAddress(), in.getPort()));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("meet stand-in: STUN " + e);
            }
        }
    }
}
