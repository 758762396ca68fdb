/*
 * Parts are split at each "--" boundary, with CRLF line ends assumed; a repeated field name
 * replaces the earlier part in the call's maps, though multipart/form-data allows repeated names.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Part of the HTTP stand-in: reads a multipart/form-data body into a call's params and files. */
final class Multipart {

    private Multipart() {
    }

    static void parse(byte[] body, String boundary, HttpStandIn.Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart >= body.length) {
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                HttpStandIn.Upload upload = new HttpStandIn.Upload();
                upload.fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                upload.contentType = headers.matches("(?si).*content-type:.*")
                        ? headers.replaceAll("(?si).*content-type:\\s*([^\\r\\n]+).*", "$1") : "";
                upload.data = data;
                call.files.put(name, upload);
            } else {
                call.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
