package stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the IM image and file server (the chat's MSFSSERVER, told by the msg_server
 * lookup's "msfs"), which can't be had; written from IMMessageManager.uploadToMsfs. A multipart
 * POST of the field "file" is stored and answered {"code":0,"url":...}, the url ending in the file's
 * own name (msfs/id/name: the chat saves a received file under its url's last part); a GET of that url
 * gives the bytes back. Uploads live in memory.
 */
public class ChatFilesStandIn {

    public static class Stored {
        public final String name;
        public final byte[] data;

        Stored(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** The uploads by their id (the url's part after msfs/). */
    public final Map<String, Stored> files = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    /** Keeps an upload (also one another client made) and gives its url on this host. */
    public String store(String host, String name, byte[] data) {
        String id = String.valueOf(nextId.incrementAndGet());
        files.put(id, new Stored(name, data));
        return "http://" + host + ":8080/msfs/" + id + "/" + name;
    }

    public void routes(HttpStandIn http) {
        http.route("/msfs", call -> {
            if (call.files.containsKey("file")) {
                HttpStandIn.Upload upload = call.files.get("file");
                return "{\"code\":0,\"url\":\"" + store(call.host, upload.fileName, upload.data) + "\"}";
            }
            Stored file = files.get(call.path.replaceAll("^/msfs/([^/]*).*", "$1"));
            return file != null ? file.data : "{\"code\":1,\"url\":\"\"}";
        });
    }
}
