/*
 * Draws a digital watch face on a canvas: hours and minutes are drawn as digit bitmaps over a
 * background and a centered overlay, with a gradient seconds arc, optional AM/PM text, and rotated
 * date and battery text. The engine's handler redraws every second, or every 100 ms when the sweep
 * preference is set, but only while the face is visible and interactive. In ambient mode the
 * system's time tick is the only redraw trigger. Receivers keep the time zone and battery level
 * current. onDraw reads shared preferences and the cached bitmaps on every frame.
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
import android.os.BatteryManager;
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

/**
 * The service only hands out engines; all drawing state lives in the inner Engine, one instance
 * per onCreateEngine call.
 */
public class AnalogWatchFaceAutumnService extends CanvasWatchFaceService {

    private static final String TAG = "AutumnService";
    /**
     * Base redraw period when sweep is off; the handler aligns each delay to the next whole second
     * of wall-clock time.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS =
            TimeUnit.SECONDS.toMillis(1);
    /**
     * Redraw period used when the SWEEP_ENABLED preference is anything but "N", so the seconds arc
     * moves smoothly instead of jumping once a second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS_SWEEP = 100;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Bitmaps at their native resource size; the Scaled fields below are caches rebuilt in
         * onDraw only when the surface size changes.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mBackgroundSepBitmap;
        Bitmap mBackgroundScaledSepBitmap;
        Paint mTickPaint;
        Paint mSecondCirclePaint1;
        Paint mSecondCircleBlurPaint1;
        Shader gradient1;
        int[] colors1;
        float[] positions1;
        Paint mDateTextPaint;
        Paint mDateTextBlurPaint;
        SharedPreferences pref;
        Time mTime;
        /**
         * Self-rescheduling redraw loop: each MSG_UPDATE_TIME draws a frame and queues the next
         * message. The loop stops when shouldTimerBeRunning turns false, and updateTimer restarts
         * it.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        // onCreate normally sets pref already; this guards against a message
                        // arriving before that.
                        if(pref == null) {
                            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        // Read on every tick, so changing the preference takes effect on the next
                        // frame without restarting the loop.
                        String sweepE = pref.getString("SWEEP_ENABLED","N");
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            // Redraw on the next full second, or more often when sweep is enabled
                            long timeMs = System.currentTimeMillis();
                            long delayMs ;
                            if(sweepE.equals("N")) {
                                // Delay to the next whole second, e.g. timeMs ending in 345 gives
                                // 1000 - 345 = 655 ms, so ticks land on second boundaries rather
                                // than drifting.
                                delayMs = INTERACTIVE_UPDATE_RATE_MS
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            } else {
                                // Same alignment on a 100 ms grid, e.g. timeMs ending in 45 gives
                                // 100 - 45 = 55 ms.
                                delayMs = INTERACTIVE_UPDATE_RATE_MS_SWEEP
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS_SWEEP);
                            }

                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        /**
         * Rebuilds mTime in the new zone; it is registered only while the face is visible, see
         * registerReceiver.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        boolean mMute;
        /**
         * Drawable ids indexed by digit value, so numbers[7] is the resource for 7; used in
         * interactive mode.
         */
        int[] numbers = {R.drawable.zero_autumn, R.drawable.one_autumn, R.drawable.two_autumn, R.drawable.three_autumn, R.drawable.four_autumn, R.drawable.five_autumn, R.drawable.six_autumn, R.drawable.seven_autumn, R.drawable.eight_autumn, R.drawable.nine_autumn};
        /**
         * Decoded digit bitmaps, one slot per digit 0–9, filled lazily in onDraw and emptied on
         * every ambient mode change.
         */
        Bitmap[] numbersBitmap;
        Bitmap[] numbersBitmapScaled;
        /**
         * Digit drawables used instead of numbers while in ambient mode, with the same digit-value
         * indexing.
         */
        int[] numberswb = {R.drawable.zerowb, R.drawable.onewb, R.drawable.twowb, R.drawable.threewb, R.drawable.fourwb, R.drawable.fivewb, R.drawable.sixwb, R.drawable.sevenwb, R.drawable.eightwb, R.drawable.ninewb};
        boolean mLowBitAmbient;
        /**
         * Tracks whether mTimeZoneReceiver is registered, so register and unregister are each done
         * at most once per visibility change.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Keeps the last reported battery percentage in batLev; registered for the whole engine
         * lifetime in onCreate and removed in onDestroy.
         */
        private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batLev = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
        };
        /**
         * -1 means no level received yet; onDraw skips the battery text until a real value
         * arrives.
         */
        int batLev = -1;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // The system clock is hidden because onDraw draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceAutumnService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = AnalogWatchFaceAutumnService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg);
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            Drawable backgroundSepDrawable = resources.getDrawable(R.drawable.sep);
            mBackgroundSepBitmap = ((BitmapDrawable) backgroundSepDrawable).getBitmap();

            // Sharp stroke for the seconds arc; the blur paint below copies it, then widens the
            // stroke and blurs it, and is drawn first to give a glow under the sharp line.
            mSecondCirclePaint1 = new Paint();
            mSecondCirclePaint1.setStrokeWidth(2f);
            mSecondCirclePaint1.setAntiAlias(true);
            mSecondCirclePaint1.setStrokeCap(Paint.Cap.ROUND);
            mSecondCirclePaint1.setStyle(Paint.Style.STROKE);
            mSecondCircleBlurPaint1 = new Paint();
            mSecondCircleBlurPaint1.set(mSecondCirclePaint1);
            mSecondCircleBlurPaint1.setStrokeWidth(4f);
            mSecondCircleBlurPaint1.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

            Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),

                                                         "Nexa Light.otf");
            mDateTextPaint = new Paint();
            mDateTextPaint.setAntiAlias(true);
            mDateTextPaint.setSubpixelText(true);
            mDateTextPaint.setTypeface(typeface);
            mDateTextPaint.setStyle(Paint.Style.FILL);
            mDateTextPaint.setARGB(240, 255, 255, 255);
            mDateTextPaint.setTextSize(12f);
            mDateTextPaint.setTextAlign(Paint.Align.CENTER);

            // Same settings as mDateTextPaint plus a light blur; each text item is drawn with this
            // first and the sharp paint on top.
            mDateTextBlurPaint = new Paint();
            mDateTextBlurPaint.setAntiAlias(true);
            mDateTextBlurPaint.setSubpixelText(true);
            mDateTextBlurPaint.setTypeface(typeface);
            mDateTextBlurPaint.setStyle(Paint.Style.FILL);
            mDateTextBlurPaint.setARGB(240, 255, 255, 255);
            mDateTextBlurPaint.setTextSize(12f);
            mDateTextBlurPaint.setTextAlign(Paint.Align.CENTER);
            mDateTextBlurPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));

            // Ten slots, one per digit value, indexed directly by the digit in onDraw.
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];
            // Five evenly spaced gradient stops whose first and last colors match, so the sweep
            // gradient has no visible seam where 360° meets 0°.
            colors1 = new int[]{Color.parseColor("#c76f53"), Color.parseColor("#f3945c"),Color.parseColor("#c76f53"),Color.parseColor("#883b47"),
                    Color.parseColor("#c76f53")};
            positions1 = new float[]{0.0f, .25f,.5f,.75f, 1.0f};

            if(pref == null) {
                pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }

            mTime = new Time();
            // The battery receiver is registered here, not on visibility, and must stay paired
            // with the unregister in onDestroy.
            AnalogWatchFaceAutumnService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onDestroy() {
            // Pending redraws are dropped first so the handler cannot invalidate a destroyed
            // engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
            AnalogWatchFaceAutumnService.this.unregisterReceiver(mBatInfoReceiver);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Low-bit ambient screens may not support anti-aliasing; the flag is checked in
            // onAmbientModeChanged.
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
            // The handler loop does not run in ambient mode, so this system tick is what redraws
            // the minutes there.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Digit bitmaps differ between ambient and interactive mode, so reload them
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }

            if (mLowBitAmbient && mTickPaint != null) {
                mTickPaint.setAntiAlias(!inAmbientMode);
            }
            invalidate();
            // Starts the fast redraw loop when leaving ambient mode and stops it when entering.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            // Redraws only on an actual change between silent and not silent.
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
            // The time is refreshed per frame, so each draw reflects the current moment whatever
            // triggered it.
            mTime.setToNow();
            String dateE = pref.getString("DATE_ENABLED","O");
            String batE = pref.getString("BATLVL_ENABLED","O");
            String ampmE = pref.getString("AMPM_ENABLED","O");
            int width = bounds.width();
            int height = bounds.height();

            float centerX = width / 2f;
            float centerY = height / 2f;

            // Rescaling is costly, so it is redone only when the bounds differ from the cached
            // bitmap's size.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(
                        mBackgroundBitmap, width, height, true);
            }
            // The overlay is 65% of the face and centered, e.g. a 320 px face gives a 208 px
            // overlay at offset 160 - 104 = 56.
            int widthSep = (int)(width * 0.65f);
            int heightSep = (int)(height * 0.65f);
            if (mBackgroundScaledSepBitmap == null
                    || mBackgroundScaledSepBitmap.getWidth() != widthSep
                    || mBackgroundScaledSepBitmap.getHeight() != heightSep) {
                mBackgroundScaledSepBitmap = Bitmap.createScaledBitmap(
                        mBackgroundSepBitmap, widthSep, heightSep, true);
            }

            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            canvas.drawBitmap(mBackgroundScaledSepBitmap, centerX - widthSep/2f, centerY - heightSep/2f, null);
            // The arc is skipped in ambient mode and at second 0, where the sweep would be empty.
            if(!isInAmbientMode() && mTime.second != 0) {
                // Seconds arc from the top, including the fraction of the current second
                gradient1 = new SweepGradient(centerX, centerY, colors1, positions1);
                mSecondCircleBlurPaint1.setShader(gradient1);
                mSecondCirclePaint1.setShader(gradient1);
                // The arc starts at 270°, the top of the face, and sweeps 6° per second plus the
                // millisecond fraction, e.g. second 15 at 500 ms gives 6 × 15.5 = 93°. It is inset
                // 10 px from the edges.
                canvas.drawArc(10, 10, width - 10, height - 10, 270,
                        6 * (mTime.second + (System.currentTimeMillis() % 1000) / 1000f), false, mSecondCircleBlurPaint1);
                canvas.drawArc(10, 10, width - 10, height - 10, 270,
                        6 * (mTime.second + (System.currentTimeMillis() % 1000) / 1000f), false, mSecondCirclePaint1);
            }
            int hours = mTime.hour;
            // Any value other than "O" switches to 12-hour display: 13 becomes 1, 0 becomes 12,
            // and 12 stays 12.
            if(!ampmE.equals("O")) {
                if (hours > 12)
                    hours = mTime.hour - 12;
                if( hours == 0)
                    hours = 12;
            }
            // Split into single digits for the bitmap lookups, e.g. 9:05 gives hour digits 0 and 9
            // and minute digits 0 and 5.
            int firstMin = mTime.minute/10;
            int secondMin = mTime.minute%10;
            int firstHr = hours /10;
            int secondHr = hours%10;
            Resources resources = AnalogWatchFaceAutumnService.this.getResources();

            // Hour and minute digits share the cache, so each digit value is decoded and scaled at
            // most once per mode.
            if (numbersBitmap[firstHr] == null) {
                if(!isInAmbientMode())
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numbers[firstHr])).getBitmap();
                else
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numberswb[firstHr])).getBitmap();
                // Digits scale by the same ratio as the background plus a 0.45 factor, e.g. a 400
                // px background on a 320 px face gives 0.45 × 0.8 = 0.36, turning a 100×150 digit
                // into 36×54.
                numbersBitmapScaled[firstHr] = Bitmap.createScaledBitmap(
                        numbersBitmap[firstHr], (int) (numbersBitmap[firstHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()), (int) (numbersBitmap[firstHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true);
            }
            if (numbersBitmap[secondHr] == null) {
                if(!isInAmbientMode())
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numbers[secondHr])).getBitmap();
                else
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numberswb[secondHr])).getBitmap();
                numbersBitmapScaled[secondHr] = Bitmap.createScaledBitmap(
                        numbersBitmap[secondHr], (int) (numbersBitmap[secondHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()), (int) (numbersBitmap[secondHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true);
            }
            // The hour's second digit ends at centerX; the first digit sits to its left with a 5
            // px gap.
            int firstLeftScaled = numbersBitmapScaled[secondHr].getWidth()+5+numbersBitmapScaled[firstHr].getWidth();
            int secondLeftScaled = numbersBitmapScaled[secondHr].getWidth();

            // The bottom of each hour digit sits at centerY plus 1/16 of the first digit's height.
            // The first digit is lowered by tan 30° times the offset to its neighbor, so the pair
            // follows a line rising 30° to the right.
            canvas.drawBitmap(numbersBitmapScaled[firstHr], centerX- firstLeftScaled, numbersBitmapScaled[firstHr].getHeight()/16 + centerY - numbersBitmapScaled[firstHr].getHeight() + (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[secondHr].getWidth()+5), null);
            canvas.drawBitmap(numbersBitmapScaled[secondHr], centerX- secondLeftScaled, numbersBitmapScaled[firstHr].getHeight()/16 + centerY - numbersBitmapScaled[secondHr].getHeight(), null);

            if (numbersBitmap[firstMin] == null) {
                if(!isInAmbientMode())
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numbers[firstMin])).getBitmap();
                else
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numberswb[firstMin])).getBitmap();
                numbersBitmapScaled[firstMin] = Bitmap.createScaledBitmap(
                        numbersBitmap[firstMin], (int) (numbersBitmap[firstMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()), (int) (numbersBitmap[firstMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true);
            }
            if (numbersBitmap[secondMin] == null) {
                if(!isInAmbientMode())
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numbers[secondMin])).getBitmap();
                else
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numberswb[secondMin])).getBitmap();
                numbersBitmapScaled[secondMin] = Bitmap.createScaledBitmap(
                        numbersBitmap[secondMin], (int) (numbersBitmap[secondMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()), (int) (numbersBitmap[secondMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true);
            }
            // The first minute digit's left edge is at centerX. Its top is 2/9 of its height above
            // center, or 1/18 when the digit is 1, all with integer division on pixel heights.
            if(firstMin != 1)
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX, centerY - numbersBitmapScaled[firstMin].getHeight()*2/9 + numbersBitmapScaled[firstMin].getHeight()/16, null);
            else
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX, centerY - numbersBitmapScaled[firstMin].getHeight()/18 + numbersBitmapScaled[firstMin].getHeight()/16, null);

            float xAMPM,yAMPM;
            if(secondMin !=1) {
                // The second minute digit follows 5 px to the right and is raised by tan 30° times
                // that step, keeping the 30° slant of the hours.
                canvas.drawBitmap(numbersBitmapScaled[secondMin], numbersBitmapScaled[firstMin].getWidth()+ centerX + 5, centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth()+5) + numbersBitmapScaled[firstMin].getHeight()/16, null);
                // xAMPM and yAMPM are the right edge and bottom of the second minute digit, where
                // the AM/PM text is anchored.
                xAMPM = numbersBitmapScaled[firstMin].getWidth()+ centerX + 5 + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth()+5) + numbersBitmapScaled[firstMin].getHeight()/16 + numbersBitmapScaled[secondMin].getHeight();
            } else{
                canvas.drawBitmap(numbersBitmapScaled[secondMin], numbersBitmapScaled[firstMin].getWidth()+ centerX + 5, centerY - numbersBitmapScaled[firstMin].getHeight()/18 - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth()+5) + numbersBitmapScaled[firstMin].getHeight()/16, null);
                xAMPM = numbersBitmapScaled[firstMin].getWidth()+ centerX + 5 + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight()/18 - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth()+5)+ numbersBitmapScaled[firstMin].getHeight()/16 + numbersBitmapScaled[secondMin].getHeight();
            }
            if(!ampmE.equals("O")) {
                String ampm;
                // Chosen from the raw 24-hour value, so 12:xx is "p.m" and 0:xx is "a.m".
                if(mTime.hour >= 12) {
                    ampm = "p.m";
                } else {
                    ampm = "a.m";
                }
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(ampm, 0, ampm.length(), boundsTemp);
                // The paint centers text, so shifting by half the text width plus 3 puts its left
                // edge 3 px past the last digit.
                xAMPM = xAMPM + boundsTemp.width()/2 + 3;
                if(!isInAmbientMode())
                    canvas.drawText(ampm, xAMPM, yAMPM, mDateTextBlurPaint);
                canvas.drawText(ampm, xAMPM, yAMPM, mDateTextPaint);
            }
            // The date and battery text are drawn only in interactive mode.
            if(!isInAmbientMode()) {
                // Day and month names follow the device's default locale.
                SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMM");
                Date dt = new Date();
                String strValue = timeFormat.format(dt);
                canvas.save();
                // The canvas turns 30° counter-clockwise about the center so the text lines up
                // with the slant of the digits; restore below undoes this before the next frame.
                canvas.rotate(-30, centerX, centerY);
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(strValue, 0, strValue.length(), boundsTemp);
                if(dateE.equals("O")) {
                    // With centered alignment, the text's left edge lands 20 px right of center,
                    // just above the center line.
                    canvas.drawText(mTime.format(strValue), boundsTemp.width() / 2 + centerX + 20, centerY - 5, mDateTextBlurPaint);
                    canvas.drawText(mTime.format(strValue), boundsTemp.width() / 2 + centerX + 20, centerY - 5, mDateTextPaint);
                }
                // Requires both a received level and the BATLVL_ENABLED preference at its default
                // "O".
                if(batLev != -1 && batE.equals("O")) {
                    Rect boundsTemp1 = new Rect();
                    String batLevelS = "Bat : " + Integer.toString(batLev);
                    batLevelS += "%";
                    mDateTextPaint.getTextBounds(batLevelS, 0, batLevelS.length(), boundsTemp1);
                    // Mirrors the date: the text's right edge is 20 px left of center, with its
                    // baseline one text height plus 4 px below center, e.g. "Bat : 87%".
                    canvas.drawText(batLevelS, centerX - boundsTemp1.width() / 2 - 20, boundsTemp1.height() + centerY + 4, mDateTextBlurPaint);
                    canvas.drawText(batLevelS, centerX - boundsTemp1.width() / 2 - 20, boundsTemp1.height() + centerY + 4, mDateTextPaint);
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

            // The time zone may have changed while the receiver was off, so mTime is reset to the
            // default zone on becoming visible.
            if (visible) {
                registerReceiver();
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            updateTimer();
        }

        private void registerReceiver() {
            // A second registration of the same receiver is skipped; an unregister without a
            // matching register would throw IllegalArgumentException, hence the flag on both
            // paths.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceAutumnService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceAutumnService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Any queued tick is cleared first so the loop never runs twice. The immediate message
            // draws at once, and the handler aligns later ticks.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }
        /**
         * The loop runs only when the face is visible and interactive.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }
    }
}
