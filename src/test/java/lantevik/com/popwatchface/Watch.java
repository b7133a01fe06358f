package lantevik.com.popwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Plays the watch system's part for one face: binds its service, creates its engine on a
 * watch-sized surface, hands it the properties and visibility, and keeps what the last frame drew.
 */
class Watch implements SurfaceHolder {
    static final int SIZE = 320;

    final Bitmap screen = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    final CanvasWatchFaceService service;
    final CanvasWatchFaceService.Engine engine;
    /** What the last frame drew: bitmaps in order, texts, and each arc's start and sweep angle. */
    final List<Bitmap> bitmaps = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    final List<float[]> arcs = new ArrayList<>();
    int frames;

    /** Sets the watch's clock, in the default time zone, before a face reads it. */
    static void setTime(int hour, int minute, int second) {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 17, hour, minute, second);
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
    }

    /** A finger's quick right-to-left swipe across the view, which shows the next page. */
    static void swipeLeft(View view) {
        long start = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 280}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 40}};
        for (int i = 0; i < moves.length; i++) {
            MotionEvent event = MotionEvent.obtain(start, start + 20 * i, moves[i][0], moves[i][1], 100, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    Watch(Class<? extends CanvasWatchFaceService> face, boolean lowBitAmbient) {
        service = Robolectric.setupService(face);
        engine = service.onCreateEngine();
        engine.onCreate(this);
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        engine.onPropertiesChanged(properties);
        engine.onSurfaceCreated(this);
        engine.onVisibilityChanged(true);
        idle();
    }

    /** Runs what is due on the main thread: broadcasts and the face's timer ticks. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the watch's clock, running what falls due on the way. */
    void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The digits that the last interactive frame drew, after the background and the separator. */
    List<Bitmap> digits() {
        return bitmaps.subList(2, bitmaps.size());
    }

    /** The colour of the last frame at x, y. */
    int pixel(int x, int y) {
        return screen.getPixel(x, y);
    }

    void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    public Canvas lockCanvas() {
        bitmaps.clear();
        texts.clear();
        arcs.clear();
        return new Canvas(screen) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                bitmaps.add(bitmap);
                super.drawBitmap(bitmap, left, top, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawArc(float left, float top, float right, float bottom, float startAngle,
                                float sweepAngle, boolean useCenter, Paint paint) {
                arcs.add(new float[]{startAngle, sweepAngle});
                super.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
            }
        };
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, SIZE, SIZE);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
