/*
 * Draws a Wear OS watch face: a scaled background, a separator image at 65% size, a gradient arc
 * that tracks the seconds, hour and minute digit images laid on a line rising at 30 degrees, an
 * optional a.m./p.m. marker, and a date and battery line rotated to the same slope. The Engine
 * sets up bitmaps and paints once in onCreate, then onDraw reads the preferences on every frame
 * and lazily loads and scales digit images into per-digit caches. While the face is visible and
 * interactive, a Handler chain redraws every second, or every 100 ms when SWEEP_ENABLED is not
 * "N". Broadcast receivers keep the battery level and the time zone current.
 */
package lantevik.com.popwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AnalogWatchFaceCandyService extends CanvasWatchFaceService {
    /**
     * Redraw period in interactive mode when the sweep preference is "N".
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Redraw period in milliseconds when the sweep preference is anything other than "N", so the
     * seconds arc advances smoothly.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS_SWEEP = 100;
    private static final String TAG = "CandyService";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all drawing state for one watch face instance. Caches are filled lazily in onDraw and
     * reset when the ambient mode changes.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Read from the device properties, with false as the default; it only decides whether
         * ambient changes toggle anti-aliasing on mTickPaint.
         */
        boolean mLowBitAmbient;
        /**
         * Set when the interruption filter is NONE; a change triggers a redraw.
         */
        boolean mMute;

        /**
         * Unscaled source images, decoded once in onCreate; every scaled copy is made from these.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundSepBitmap;

        /**
         * Copies scaled to the current bounds; onDraw rebuilds them only when the required size
         * changes.
         */
        Bitmap mBackgroundScaledBitmap;
        Bitmap mBackgroundScaledSepBitmap;

        Time mTime;
        Paint mDateTextPaint;
        Paint mDateTextBlurPaint;
        Paint mSecondCircleBlurPaint1;
        Paint mSecondCirclePaint1;
        Shader gradient1;
        Paint mTickPaint;

        SharedPreferences pref;

        /**
         * Caches indexed by the digit value 0 to 9 and shared by the hour and minute positions, so
         * a digit that appears twice is loaded and scaled once. Both arrays are replaced with
         * empty ones on each ambient change, so digits reload from the set that matches the mode.
         */
        Bitmap[] numbersBitmap;
        Bitmap[] numbersBitmapScaled;
        float positions1[];
        int colors1[];
        /**
         * Digit images used in interactive mode; numberswb holds the images used in ambient mode,
         * in the same 0 to 9 order.
         */
        int numbers[] = {R.drawable.zero_candy, R.drawable.one_candy, R.drawable.two_candy,
                R.drawable.three_candy, R.drawable.four_candy, R.drawable.five_candy, R.drawable.six_candy,
                R.drawable.seven_candy, R.drawable.eight_candy, R.drawable.nine_candy};
        int numberswb[] = {R.drawable.zerowb, R.drawable.onewb, R.drawable.twowb,
                R.drawable.threewb, R.drawable.fourwb, R.drawable.fivewb, R.drawable.sixwb,
                R.drawable.sevenwb, R.drawable.eightwb, R.drawable.ninewb};

        /**
         * Stays -1 until the battery receiver delivers a level; onDraw hides the battery text
         * while it is -1.
         */
        int batLev = -1;

        /* Handler to redraw periodically in interactive mode (every second, or faster when sweeping). */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        // Fetched here as well in case a tick runs while pref is still null; once
                        // set, the same instance is reused.
                        if (pref == null)
                            pref = PreferenceManager.getDefaultSharedPreferences(AnalogWatchFaceCandyService.this.getApplicationContext());
                        // Read on every tick, so a change to the sweep setting takes effect on the
                        // next scheduled message.
                        String sweepE = pref.getString("SWEEP_ENABLED", "N");
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs;
                            // The delay lines the next tick up with the next period boundary. For
                            // example, at a time ending in 1,234 ms, 1-second mode waits 1000 -
                            // 234 = 766 ms, and sweep mode waits 100 - 34 = 66 ms.
                            if (sweepE.equals("N"))
                                delayMs = INTERACTIVE_UPDATE_RATE_MS
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            else
                                delayMs = INTERACTIVE_UPDATE_RATE_MS_SWEEP
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS_SWEEP);
                            // The chain reposts itself only while shouldTimerBeRunning holds; once
                            // the face becomes invisible or ambient, no further message is queued.
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets mTime to the zone named in the broadcast's "time-zone" extra, then
                // reloads the current time in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Tracks registration so the time zone receiver is never registered or unregistered twice.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // Short card peeks, an interruptive card background, and the system clock hidden,
            // because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceCandyService.this)
                            .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setShowSystemUiTime(false)
                            .build()
            );

            Resources resources = AnalogWatchFaceCandyService.this.getResources();

            Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg);
            // The cast requires the resource to decode as a BitmapDrawable; any other drawable
            // type throws ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable)backgroundDrawable).getBitmap();

            Drawable backgroundSepDrawable = resources.getDrawable(R.drawable.sep);
            mBackgroundSepBitmap = ((BitmapDrawable)backgroundSepDrawable).getBitmap();

            mSecondCirclePaint1 = new Paint();
            mSecondCirclePaint1.setStrokeWidth(2.0f);
            mSecondCirclePaint1.setAntiAlias(true);
            mSecondCirclePaint1.setStrokeCap(Paint.Cap.ROUND);
            mSecondCirclePaint1.setStyle(Paint.Style.STROKE);

            mSecondCircleBlurPaint1 = new Paint();
            // Copies the sharp arc paint, then widens the stroke and adds a blur. Drawn beneath
            // the sharp arc, it forms a soft glow.
            mSecondCircleBlurPaint1.set(mSecondCirclePaint1);
            mSecondCircleBlurPaint1.setStrokeWidth(4.0f);
            mSecondCircleBlurPaint1.setMaskFilter(new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL));

            // Both text paints share this asset font, so the halo text lines up exactly with the
            // sharp text.
            Typeface textTypeface = Typeface.createFromAsset(AnalogWatchFaceCandyService.this.getApplicationContext().getAssets(),"Nexa Light.otf");
            mDateTextPaint = new Paint();
            mDateTextPaint.setAntiAlias(true);
            mDateTextPaint.setSubpixelText(true);
            mDateTextPaint.setTypeface(textTypeface);
            mDateTextPaint.setStyle(Paint.Style.FILL);
            mDateTextPaint.setARGB(240, 255, 255, 255);
            mDateTextPaint.setTextSize(12);
            mDateTextPaint.setTextAlign(Paint.Align.CENTER);

            // Same settings as mDateTextPaint plus a 1 px blur; drawn first, it gives the text a
            // halo.
            mDateTextBlurPaint = new Paint();
            mDateTextBlurPaint.setAntiAlias(true);
            mDateTextBlurPaint.setSubpixelText(true);
            mDateTextBlurPaint.setTypeface(textTypeface);
            mDateTextBlurPaint.setStyle(Paint.Style.FILL);
            mDateTextBlurPaint.setARGB(240, 255, 255, 255);
            mDateTextBlurPaint.setTextSize(12);
            mDateTextBlurPaint.setTextAlign(Paint.Align.CENTER);
            mDateTextBlurPaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL));

            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];
            // Five colour stops at quarter turns for the sweep gradient. The first and last
            // colours match, so there is no visible seam where the gradient wraps at 0 and 1.
            colors1 = new int[] { Color.parseColor("#8f9d67"), Color.parseColor("#dc983f"), Color.parseColor("#8f9d67"),
                    Color.parseColor("#20a5a0"), Color.parseColor("#8f9d67")};
            positions1 = new float[] { 0f, 0.25f, 0.50f, 0.75f, 1.00f };

            if (pref == null)
                pref = PreferenceManager.getDefaultSharedPreferences(AnalogWatchFaceCandyService.this.getApplicationContext());
            mTime = new Time();
            // Stays registered for the whole engine lifetime and is unregistered in onDestroy,
            // unlike the time zone receiver, which follows visibility.
            AnalogWatchFaceCandyService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onDestroy() {
            // Pending redraw messages are dropped first, so no tick fires against a destroyed
            // engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
            AnalogWatchFaceCandyService.this.unregisterReceiver(mBatInfoReceiver);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the handler is stopped, so this system tick is what redraws the
            // face.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // New empty caches force every digit to reload from numberswb in ambient mode or from
            // numbers in interactive mode.
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            if (mLowBitAmbient && mTickPaint != null) {
                mTickPaint.setAntiAlias(!inAmbientMode);
            }
            invalidate();
            // Starts or stops the handler chain, since it runs only in interactive mode.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the NONE filter counts as mute; the face redraws only when the mute state
            // actually flips.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Refreshes the time on each frame, so the digits and arc reflect the moment of
            // drawing.
            mTime.setToNow();

            // Date and battery text show when their preference is "O". For AMPM_ENABLED, "O" means
            // a 24-hour display with no marker; any other value switches to 12-hour with a marker.
            String dateE = pref.getString("DATE_ENABLED", "O");
            String batE = pref.getString("BATLVL_ENABLED", "O");
            String ampmE = pref.getString("AMPM_ENABLED", "O");

            int width = bounds.width();
            int height = bounds.height();
            float centerX = width / 2f;
            float centerY = height / 2f;

            // Rescaled only when the bounds size differs from the cached copy, so steady frames
            // reuse the same bitmap.
            if (mBackgroundScaledBitmap == null || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, width, height, true);
            }
            // The separator covers 65% of each dimension and is centred below. For example, a 320
            // px screen gives 208 px, drawn at 160 - 104 = 56.
            int widthSep = (int)(width * 0.65f);
            int heightSep = (int)(height * 0.65f);
            if (mBackgroundScaledSepBitmap == null || mBackgroundScaledSepBitmap.getWidth() != widthSep
                    || mBackgroundScaledSepBitmap.getHeight() != heightSep) {
                mBackgroundScaledSepBitmap = Bitmap.createScaledBitmap(mBackgroundSepBitmap, widthSep, heightSep, true);
            }

            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            canvas.drawBitmap(mBackgroundScaledSepBitmap, centerX - widthSep / 2f, centerY - heightSep / 2f, null);

            // The arc is skipped in ambient mode and at second 0, so it vanishes as each minute
            // begins.
            if (!isInAmbientMode() && mTime.second != 0) {
                // Arc starts at 12 o'clock and grows with the seconds.
                float startAngle = 270;
                // A new gradient centred on the screen is built on every frame and shared by both
                // arc paints.
                gradient1 = new SweepGradient(centerX, centerY, colors1, positions1);
                mSecondCircleBlurPaint1.setShader(gradient1);
                mSecondCirclePaint1.setShader(gradient1);
                // The sweep is 6 degrees per second plus the elapsed fraction of the current
                // second. For example, second 15 at 500 ms gives 6 * 15.5 = 93 degrees. The ms
                // fraction only advances the arc smoothly when the handler redraws every 100 ms.
                float sweepAngle = 6 * (mTime.second + (System.currentTimeMillis() % 1000) / 1000.0f);
                // The arc is inset 10 px from the bounds. The blurred copy is drawn first, so the
                // sharp stroke stays on top.
                canvas.drawArc(10, 10, width - 10, height - 10, startAngle, sweepAngle, false, mSecondCircleBlurPaint1);
                canvas.drawArc(10, 10, width - 10, height - 10, startAngle, sweepAngle, false, mSecondCirclePaint1);
            }
            int hour = mTime.hour;
            if (!ampmE.equals("O")) {
                // Converts to 12-hour form: 13 to 23 become 1 to 11, 0 becomes 12, and 12 stays
                // 12. For example, 15 becomes 3.
                if (hour > 12) hour -= 12;
                if (hour == 0) hour = 12;
            }
            // Splits the time into single digits that index the caches. For example, minute 47
            // gives 4 and 7, and hour 9 gives 0 and 9.
            int firstMin = mTime.minute / 10;
            int secondMin = mTime.minute % 10;
            int firstHr = hour/10;
            int secondHr = hour%10;

            Resources resources = AnalogWatchFaceCandyService.this.getResources();
            // Loads and scales the digit on first use. The scale is 0.45 times the ratio of the
            // screen width to the background width. For example, a 400 px background on a 320 px
            // screen gives 0.36, so a 150 px digit becomes 54 px after truncation to int.
            if (numbersBitmap[firstHr] == null) {
                if (!isInAmbientMode()) numbersBitmap[firstHr] = ((BitmapDrawable)resources.getDrawable(numbers[firstHr])).getBitmap();
                else numbersBitmap[firstHr] = ((BitmapDrawable)resources.getDrawable(numberswb[firstHr])).getBitmap();
                numbersBitmapScaled[firstHr] = Bitmap.createScaledBitmap(numbersBitmap[firstHr],
                        (int)(numbersBitmap[firstHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int)(numbersBitmap[firstHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true);
            }
            if (numbersBitmap[secondHr] == null) {
                if (!isInAmbientMode()) numbersBitmap[secondHr] = ((BitmapDrawable)resources.getDrawable(numbers[secondHr])).getBitmap();
                else numbersBitmap[secondHr] = ((BitmapDrawable)resources.getDrawable(numberswb[secondHr])).getBitmap();
                numbersBitmapScaled[secondHr] = Bitmap.createScaledBitmap(numbersBitmap[secondHr],
                        (int)(numbersBitmap[secondHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int)(numbersBitmap[secondHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true);
            }

            // Distance from centerX back to the left edge of the tens-hour digit: both hour digit
            // widths plus the 5 px gap.
            int firstLeftScaled = numbersBitmapScaled[secondHr].getWidth() + 5 + numbersBitmapScaled[firstHr].getWidth();
            int secondLeftScaled = numbersBitmapScaled[secondHr].getWidth();

            // The digits sit on a line rising at 30 degrees. Each digit further right is raised by
            // tan(30) times the width of the digit nearer the centre plus the 5 px gap (the right
            // hour digit, the left minute digit). For example, a 56 px digit gives about 0.577 *
            // 61 = 35 px. The hour pair ends at centerX, with its right digit's right edge on the
            // centre line.
            canvas.drawBitmap(numbersBitmapScaled[firstHr], centerX - firstLeftScaled, centerY - numbersBitmapScaled[firstHr].getHeight()
                    + numbersBitmapScaled[firstHr].getHeight() / 16
                    + (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[secondHr].getWidth() + 5), null);
            // The right hour digit's bottom edge sits at centerY plus one sixteenth of the
            // tens-hour digit's height, using integer division.
            canvas.drawBitmap(numbersBitmapScaled[secondHr],
                    centerX - secondLeftScaled, centerY - numbersBitmapScaled[secondHr].getHeight()
                            + numbersBitmapScaled[firstHr].getHeight() / 16 , null);
            // Same lazy load and scale as for the hours; a digit already cached from the hours is
            // reused as it is.
            if (numbersBitmap[firstMin] == null) {
                if (!isInAmbientMode()) numbersBitmap[firstMin] = ((BitmapDrawable)resources.getDrawable(numbers[firstMin])).getBitmap();
                else numbersBitmap[firstMin] = ((BitmapDrawable)resources.getDrawable(numberswb[firstMin])).getBitmap();
                numbersBitmapScaled[firstMin] = Bitmap.createScaledBitmap(numbersBitmap[firstMin],
                        (int)(numbersBitmap[firstMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int)(numbersBitmap[firstMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true);
            }
            if (numbersBitmap[secondMin] == null) {
                if (!isInAmbientMode()) numbersBitmap[secondMin] = ((BitmapDrawable)resources.getDrawable(numbers[secondMin])).getBitmap();
                else numbersBitmap[secondMin] = ((BitmapDrawable)resources.getDrawable(numberswb[secondMin])).getBitmap();
                numbersBitmapScaled[secondMin] = Bitmap.createScaledBitmap(numbersBitmap[secondMin],
                        (int)(numbersBitmap[secondMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int)(numbersBitmap[secondMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true);
            }
            // Filled in by the minute branches below with the bottom-right corner of the right
            // minute digit, where the a.m./p.m. marker is placed.
            float xAMPM = 0, yAMPM = 0;
            // The tens-minute digit starts at centerX. Its top is raised by 2/9 of its height,
            // except when the digit is 1, where 1/18 is used instead. With integer division, a 90
            // px digit is raised by 20 px normally and by 5 px for a 1, then lowered by 90 / 16 =
            // 5 px in both cases.
            if(firstMin!=1) {
                canvas.drawBitmap(numbersBitmapScaled[firstMin],
                        centerX, centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9
                                + numbersBitmapScaled[firstMin].getHeight()/16, null);
            }
            else {
                canvas.drawBitmap(numbersBitmapScaled[firstMin],
                        centerX, centerY - numbersBitmapScaled[firstMin].getHeight() / 18
                                + numbersBitmapScaled[firstMin].getHeight()/16, null);
            }
            // The right minute digit sits 5 px past the tens-minute digit and rises by tan(30)
            // times that digit's width plus 5. The 2/9 or 1/18 choice depends on secondMin, but
            // the heights used come from the tens-minute digit.
            if(secondMin!=1) {
                canvas.drawBitmap(numbersBitmapScaled[secondMin],
                        centerX + numbersBitmapScaled[firstMin].getWidth() + 5,
                        centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9
                                -(float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5)
                                + numbersBitmapScaled[firstMin].getHeight()/16, null);
                // x is the right minute digit's right edge; y adds that digit's height to its top,
                // giving its bottom edge.
                xAMPM = centerX + numbersBitmapScaled[firstMin].getWidth() + 5 + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9
                      -   (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5)
                      +   numbersBitmapScaled[firstMin].getHeight()/16 + numbersBitmapScaled[secondMin].getHeight();
            }
            else {
                canvas.drawBitmap(numbersBitmapScaled[secondMin],
                        centerX + numbersBitmapScaled[firstMin].getWidth() + 5,
                        centerY - numbersBitmapScaled[firstMin].getHeight() / 18
                                -(float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5)
                                + numbersBitmapScaled[firstMin].getHeight()/16, null);
                xAMPM = centerX + numbersBitmapScaled[firstMin].getWidth() + 5 + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() / 18
                        -   (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5)
                        +   numbersBitmapScaled[firstMin].getHeight()/16 + numbersBitmapScaled[secondMin].getHeight();
            }

            if (!ampmE.equals("O")) {
                String ampm;
                // Uses the unconverted 24-hour value, so hour 12 shows p.m. and hour 0 shows a.m.
                if (mTime.hour >= 12) ampm = "p.m"; else ampm = "a.m";
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(ampm, 0, ampm.length(), boundsTemp);
                // The text paint is centre-aligned, so shifting by half the text width plus 3 puts
                // the marker's left edge 3 px past the digit.
                xAMPM += boundsTemp.width()/2 + 3;
                // The blurred halo is drawn only in interactive mode; in ambient mode only the
                // sharp text is drawn.
                if (!isInAmbientMode())canvas.drawText(ampm, xAMPM, yAMPM, mDateTextBlurPaint);
                canvas.drawText(ampm, xAMPM, yAMPM, mDateTextPaint);
            }
            if (!isInAmbientMode()) {
                // Formats the date with the default locale, for example a weekday, day and month
                // abbreviation.
                SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMM");
                Date dt = new Date();
                String strValue = timeFormat.format(dt);

                // Rotating the canvas by -30 degrees about the centre aligns the date and battery
                // text with the digit slope; restore at the end undoes it for later draws.
                canvas.save();
                canvas.rotate(-30, centerX, centerY);
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(strValue, 0, strValue.length(), boundsTemp);
                if (dateE.equals("O")) {
                    // In the rotated frame, the text is centred half its width plus 20 px right of
                    // centerX, with the baseline 5 px above centerY.
                    canvas.drawText(mTime.format(strValue), boundsTemp.width() / 2 + centerX + 20, centerY - 5, mDateTextBlurPaint);
                    canvas.drawText(mTime.format(strValue), boundsTemp.width() / 2 + centerX + 20, centerY - 5, mDateTextPaint);
                }

                Rect boundsTemp1 = new Rect();
                String batLevelS = "Bat : " + Integer.toString(batLev);
                batLevelS += "%";
                // Drawn only after a battery broadcast has set batLev and when BATLVL_ENABLED is
                // "O". The raw "level" extra is shown with a percent sign.
                if (batLev != -1 && batE.equals("O")) {
                    mDateTextPaint.getTextBounds(batLevelS, 0, batLevelS.length(), boundsTemp1);
                    // Centring at centerX minus half the text width minus 20 puts the text's right
                    // edge 20 px left of centre, with the baseline one text height plus 4 px below
                    // centerY.
                    canvas.drawText(batLevelS, centerX -boundsTemp1.width()/2 -20, boundsTemp1.height() + centerY + 4, mDateTextBlurPaint);
                    canvas.drawText(batLevelS, centerX -boundsTemp1.width()/2 -20, boundsTemp1.height() + centerY + 4, mDateTextPaint);
                }
                canvas.restore();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }

            if (visible) {
                // The time zone receiver is registered only while visible; visibility changes pair
                // each register with an unregister.
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Idempotent, guarded by mRegisteredTimeZoneReceiver, so repeated visibility events
         * register the receiver only once.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceCandyService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Returns early when nothing is registered, so unregistering an absent receiver does not
         * throw.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceCandyService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Clearing first ensures only one message chain exists, even if this is called several
            // times in a row.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // Sends the first message at once; the handler then schedules every later tick
                // itself.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // The handler chain checks this before each repost, so it ends on its own when this
            // turns false.
            return isVisible() && !isInAmbientMode();
        }
        /**
         * Stores the battery "level" extra, or -1 if the extra is missing, which also hides the
         * battery text.
         */
        private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                batLev = intent.getIntExtra("level",-1);
            }
        };

    }
}
