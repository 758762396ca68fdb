/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import java.util.Locale;

/**
 * An SDP text with its type. The canonical form of a type is its lower-case name ("offer",
 * "answer"), as carried in a JSEP message.
 */
public class SessionDescription {

    public enum Type {
        OFFER,
        ANSWER;

        /**
         * Throws IllegalArgumentException for a name that is not a known type.
         */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
