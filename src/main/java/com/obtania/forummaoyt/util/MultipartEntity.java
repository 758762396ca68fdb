package com.obtania.forummaoyt.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Builds a multipart/form-data body (RFC 7578) part by part. Parts are written in the order they
 * are added; getBody appends the closing boundary.
 */
public class MultipartEntity {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CRLF = "\r\n";

    private final String boundary = "----MaoytFormBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    /**
     * Adds a text field. A null value is sent as an empty field.
     */
    public void addStringPart(String name, String value) {
        writeHeader(name, null, "text/plain; charset=UTF-8");
        write((value == null ? "" : value).getBytes(UTF_8));
        write(CRLF);
    }

    /**
     * Adds a file field with the given content type and file name. Null data is sent as an empty
     * file.
     */
    public void addBinaryPart(String name, String mimeType, byte[] data, String fileName) {
        writeHeader(name, fileName == null ? "" : fileName,
                mimeType == null ? "application/octet-stream" : mimeType);
        if (data != null) {
            write(data);
        }
        write(CRLF);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * The whole body including the closing boundary. Parts added later appear in the next call.
     */
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream(parts.size() + boundary.length() + 8);
        byte[] written = parts.toByteArray();
        body.write(written, 0, written.length);
        byte[] end = ("--" + boundary + "--" + CRLF).getBytes(UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    private void writeHeader(String name, String fileName, String contentType) {
        StringBuilder header = new StringBuilder();
        header.append("--").append(boundary).append(CRLF);
        header.append("Content-Disposition: form-data; name=\"").append(escape(name)).append('"');
        if (fileName != null) {
            header.append("; filename=\"").append(escape(fileName)).append('"');
        }
        header.append(CRLF);
        header.append("Content-Type: ").append(contentType).append(CRLF);
        header.append(CRLF);
        write(header.toString());
    }

    /**
     * Quotes and line breaks would end the header value early, so they are percent-encoded as
     * browsers do.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private void write(String text) {
        write(text.getBytes(UTF_8));
    }

    private void write(byte[] bytes) {
        parts.write(bytes, 0, bytes.length);
    }
}
