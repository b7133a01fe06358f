/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry serves: the
 * choices a face hands to the watch's system about how cards and the system's clock show over it.
 * No watch system is here to read them, so they are not kept.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
