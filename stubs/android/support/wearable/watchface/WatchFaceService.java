/*
 * Stand-in for the Wearable Support Library's WatchFaceService, which no registry serves. On a
 * watch the system binds the face, asks it for its engine and drives that engine; here whoever
 * starts the face makes those calls. The engine remembers what it was last told about ambient
 * mode and visibility. Only the members that this app's faces use are here.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;

public abstract class WatchFaceService extends Service {
    /** Key of the boolean property telling that the screen has fewer bits in ambient mode. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    /** Interruption filter under which no notification interrupts the user. */
    public static final int INTERRUPTION_FILTER_NONE = 3;

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        SurfaceHolder mSurfaceHolder;
        private boolean mVisible;
        private boolean mInAmbientMode;

        public void onCreate(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        public void onDestroy() {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onSurfaceCreated(SurfaceHolder holder) {
        }

        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }
    }
}
