// Stand-in for WebRTC's MediaConstraints (org.webrtc, Google's native WebRTC library, not served here).
// The peer connection stand-in reads OfferToReceiveAudio / OfferToReceiveVideo from it.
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

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) {
                return "true".equals(pair.getValue());
            }
        }
        return false;
    }
}
