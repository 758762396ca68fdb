package stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the picture server the image viewers load from (avatars, chat pictures), written
 * from the app's calls: pictures kept in memory by id and served at picture/show&id=&size= (the
 * app asks a "middle" avatar "big" by renaming the size in the address); it keeps what was asked.
 */
public class PicturesStandIn {

    private final ForumStandIn forum;
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** "id size" of each picture served, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();

    public PicturesStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public void routes(HttpStandIn http) {
        http.route("picture/show", this::show);
    }

    /** Keeps a picture; its address in this size. */
    public String add(byte[] picture, String size) {
        String id = String.valueOf(forum.nextId.incrementAndGet());
        pictures.put(id, picture);
        return "http://pictures.example/index.php?r=picture/show&id=" + id + "&size=" + size;
    }

    private Object show(HttpStandIn.Call call) {
        byte[] picture = pictures.get(call.param("id"));
        if (picture == null) {
            return "{\"result\":0,\"msg\":\"no such picture\"}";
        }
        served.add(call.param("id") + " " + call.param("size"));
        return picture;
    }
}
