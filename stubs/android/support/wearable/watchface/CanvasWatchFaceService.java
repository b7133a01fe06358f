/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry serves:
 * an engine that draws each frame on the canvas of the surface it was created with.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WatchFaceService.Engine {

        /** Draws one frame now, over the whole surface. */
        public void invalidate() {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            try {
                onDraw(canvas, mSurfaceHolder.getSurfaceFrame());
            } finally {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
