/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native code cannot run here: only the members the app calls;
 * no media is captured, sent or received. Stands in for org.webrtc.MediaConstraints.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
