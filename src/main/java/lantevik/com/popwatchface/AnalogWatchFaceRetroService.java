/*
 * Draws a watch face on a canvas with a full-surface background, a smaller centered overlay, a
 * gradient arc that grows with the seconds, the hour and minute as stepped digit bitmaps, and
 * optional AM/PM, date and battery text. The service only creates an Engine, which holds all
 * state: onCreate loads the base bitmaps and paints, and onDraw lazily rescales and caches bitmaps
 * as frames are drawn. A Handler message loop redraws once per second, or every 100 ms when sweep
 * mode is set in shared preferences, and runs only while the face is visible and not ambient.
 * Broadcast receivers keep the battery level and time zone current for the next draw.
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

public class AnalogWatchFaceRetroService extends CanvasWatchFaceService {

    private static final String TAG = "RetroService";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }


    /**
     * Redraw period for sweep mode: ten frames per second, so the fractional-second term in the
     * arc angle visibly moves between whole seconds.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS_SWEEP = 100;

    /**
     * Redraw period when sweep is off; the handler aligns each tick to the next whole-second
     * boundary.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS =
            TimeUnit.SECONDS.toMillis(1);


    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Stores the latest battery level for onDraw; registered in onCreate and unregistered in
         * onDestroy, so it lasts as long as the engine.
         */
        private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to -1 when the extra is absent, which onDraw treats as unknown and
                // hides the battery text.
                batLev = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
        };


        /**
         * The only message code the update handler acts on; updateTimer and onDestroy remove
         * pending copies by this code.
         */
        static final int MSG_UPDATE_TIME = 0;
        SharedPreferences pref;
        Paint mTickPaint;
        Time mTime;
        /**
         * Stays -1 until the first battery broadcast arrives.
         */
        int batLev = -1;

        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        boolean mLowBitAmbient;

        /**
         * Handles time zone changes.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds mTime in the new zone before setting it to now, so the digits follow a
                // zone change on the next draw.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Unregistering an unregistered receiver throws an exception. Keep track of the
         * registration state to prevent that.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Paints for the seconds arc.
         */
        Paint mSecondCirclePaint1;
        Paint mSecondCircleBlurPaint1;
        /**
         * Shared by the arc's blur and sharp paints; colors1 and positions1 are fixed in onCreate,
         * and gradient1 is rebuilt from them in each interactive draw around the current center.
         */
        Shader gradient1;
        int[] colors1;
        float positions1[];
        Paint mDateTextPaint;
        Paint mDateTextBlurPaint;
        /**
         * Source bitmaps from resources and their scaled copies; onDraw rebuilds the scaled ones
         * only when the surface size differs from theirs.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mBackgroundSepBitmap;
        Bitmap mBackgroundScaledSepBitmap;

        /**
         * Digit caches indexed by digit value 0-9: numbersBitmap holds the source image and
         * numbersBitmapScaled its resized copy; a null slot means that digit has not been loaded
         * since the last ambient switch.
         */
        Bitmap[] numbersBitmap;
        Bitmap[] numbersBitmapScaled;

        /**
         * Whether mute mode (interruption filter "none") is active.
         */
        boolean mMute;

        private Engine() {
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);
            // Hides the system time because onDraw draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceRetroService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = AnalogWatchFaceRetroService.this.getResources();
            // The casts require both drawables to be bitmaps; any other drawable type throws
            // ClassCastException here.
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg);
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            Drawable backgroundSepDrawable = resources.getDrawable(R.drawable.sep);
            mBackgroundSepBitmap = ((BitmapDrawable) backgroundSepDrawable).getBitmap();

            mSecondCirclePaint1 = new Paint();
            mSecondCirclePaint1.setStrokeWidth(2.f);
            mSecondCirclePaint1.setAntiAlias(true);
            mSecondCirclePaint1.setStrokeCap(Paint.Cap.ROUND);
            mSecondCirclePaint1.setStyle(Paint.Style.STROKE);

            mSecondCircleBlurPaint1 = new Paint();

            // Copies stroke width, cap, style and anti-alias from the sharp paint, then widens and
            // blurs it; drawing this under the 2 px stroke gives the arc a soft glow.
            mSecondCircleBlurPaint1.set(mSecondCirclePaint1);
            mSecondCircleBlurPaint1.setStrokeWidth(4.f);
            mSecondCircleBlurPaint1.setMaskFilter(new BlurMaskFilter(
                    3.f, BlurMaskFilter.Blur.NORMAL));


            // Loaded once and shared by both text paints; createFromAsset throws if the asset
            // cannot be read.
            Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "Nexa Light.otf");
            mDateTextPaint = new Paint();
            mDateTextPaint.setAntiAlias(true);
            mDateTextPaint.setSubpixelText(true);
            mDateTextPaint.setTypeface(typeface);
            mDateTextPaint.setStyle(Paint.Style.FILL);
            mDateTextPaint.setARGB(240, 255, 255, 255);

            mDateTextPaint.setTextSize(12.f);
            mDateTextPaint.setTextAlign(Paint.Align.CENTER);

            // Same settings as mDateTextPaint plus a 1 px blur; onDraw draws text with this paint
            // first and the sharp paint on top at the same spot.
            mDateTextBlurPaint = new Paint();
            mDateTextBlurPaint.setAntiAlias(true);
            mDateTextBlurPaint.setSubpixelText(true);
            mDateTextBlurPaint.setTypeface(typeface);
            mDateTextBlurPaint.setStyle(Paint.Style.FILL);
            mDateTextBlurPaint.setARGB(240, 255, 255, 255);

            mDateTextBlurPaint.setTextSize(12.f);
            mDateTextBlurPaint.setTextAlign(Paint.Align.CENTER);
            mDateTextBlurPaint.setMaskFilter(new BlurMaskFilter(
                    1.f, BlurMaskFilter.Blur.NORMAL));


            // Digit caches start empty; onDraw fills each slot on first use.
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];

            // The first and last stops share one color, so the sweep gradient shows no seam where
            // it wraps at the 3 o'clock angle.
            colors1 = new int[]{Color.parseColor("#94475f"), Color.parseColor("#5e4e66"), Color.parseColor("#94475f"), Color.parseColor("#e23d55"), Color.parseColor("#94475f")};
            positions1 = new float[]{0.f, 0.25f, 0.5f, 0.75f, 1.f};

            // The handler falls back to the same default shared preferences, so whichever runs
            // first sets pref.
            if (pref == null) {
                pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            mTime = new Time();

            // Battery changes are tracked for the whole engine life, unlike the time zone
            // receiver, which follows visibility.
            AnalogWatchFaceRetroService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onDestroy() {
            // Removing pending messages first keeps the handler from invalidating an engine being
            // torn down.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
            AnalogWatchFaceRetroService.this.unregisterReceiver(mBatInfoReceiver);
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
            // In ambient mode the handler loop is stopped, so this per-minute tick is what redraws
            // the digits.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Clearing both caches forces each digit to reload on the next draw from the set
            // matching the new mode: numbers when interactive, numberswb when ambient.
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            if (mLowBitAmbient && mTickPaint != null) {
                mTickPaint.setAntiAlias(!inAmbientMode);
            }

            invalidate();
            // Starts or stops the handler loop to match the new mode; in ambient mode onTimeTick
            // takes over redraws.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            // Redraws only when the mute state actually changes.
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

            // Refreshing here means each frame uses the current clock, whether the handler,
            // onTimeTick or the system asked for it.
            mTime.setToNow();
            // Settings are read every frame, so a change shows on the next draw. "O" shows the
            // date or battery text, while for AM/PM any value other than "O" switches to 12-hour
            // digits with a suffix.
            String dateE = pref.getString("DATE_ENABLED", "O");
            String batE = pref.getString("BATLVL_ENABLED", "O");
            String ampmE = pref.getString("AMPM_ENABLED", "O");
            int width = bounds.width();
            int height = bounds.height();
            float centerX = width / 2f;
            float centerY = height / 2f;
            // Rescaled only on the first frame or after a size change; a 320x320 surface gets a
            // 320x320 copy that is reused until the bounds differ.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true /* filter */);
            }

            // The overlay is 65% of the surface and centered; for 320 px that is 208 px, drawn at
            // 160 - 104 = 56.
            int widthSep = (int) (0.65f * width);
            int heightSep = (int) (0.65f * height);
            if (mBackgroundScaledSepBitmap == null
                    || mBackgroundScaledSepBitmap.getWidth() != widthSep
                    || mBackgroundScaledSepBitmap.getHeight() != heightSep) {
                mBackgroundScaledSepBitmap = Bitmap.createScaledBitmap(mBackgroundSepBitmap,
                        widthSep, heightSep, true /* filter */);
            }
            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);

            canvas.drawBitmap(mBackgroundScaledSepBitmap, centerX - widthSep / 2f, centerY - heightSep / 2f, null);


            // The arc is hidden in ambient mode and at second 0, so it restarts empty at each
            // minute.
            if (!isInAmbientMode() && mTime.second != 0) {
                gradient1 = new SweepGradient(centerX, centerY, colors1, positions1);
                mSecondCircleBlurPaint1.setShader(gradient1);
                mSecondCirclePaint1.setShader(gradient1);

                // Starts at 270 degrees, the 12 o'clock position in Android's clockwise angles,
                // and sweeps 6 degrees per second plus the millisecond fraction: at 15 s and 500
                // ms that is (15 + 0.5) * 6 = 93 degrees. The blurred copy goes first so the sharp
                // stroke sits on top, both inset 10 px.
                canvas.drawArc(10.f, 10.f, (width - 10), (height - 10),
                        270.f, (mTime.second + (System.currentTimeMillis() % 1000) / 1000f) * 6.0f,
                        false, mSecondCircleBlurPaint1);
                canvas.drawArc(10.f, 10.f, (width - 10), (height - 10),
                        270.f, (mTime.second + (System.currentTimeMillis() % 1000) / 1000f) * 6.0f,
                        false, mSecondCirclePaint1);
            }


            int hours = mTime.hour;
            boolean ampmShow = false;
            // 12-hour conversion: 13-23 become 1-11, 0 becomes 12 and 12 stays 12; otherwise hours
            // stay 0-23.
            if (!ampmE.equals("O")) {
                ampmShow = true;
                if (hours > 12) {
                    hours -= 12;
                }
                if (hours == 0)
                   hours=12;

            }

            // Splits the time into tens and units digits, which index the arrays; 09:47 gives
            // hours 0 and 9 and minutes 4 and 7, and the zero tens hour is still drawn.
            int firstMin = mTime.minute / 10;
            int secondMin = mTime.minute % 10;
            int firstHr = hours / 10;
            int secondHr = hours % 10;

            Resources resources = AnalogWatchFaceRetroService.this.getResources();

            // Lazy load: the image set depends on the mode at load time, and the copy is scaled by
            // the background's own scale times 0.45. A 200 px digit with a 400 px background on a
            // 320 px face becomes 200 * 0.45 * 320 / 400 = 72 px. Both sides use width, keeping
            // the aspect ratio.
            if (numbersBitmap[firstHr] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numbers[firstHr])).getBitmap();
                } else {
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numberswb[firstHr])).getBitmap();
                }
                numbersBitmapScaled[firstHr] = Bitmap.createScaledBitmap(numbersBitmap[firstHr],
                        (int) (numbersBitmap[firstHr].getWidth() * .45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[firstHr].getHeight() * .45f * width / mBackgroundBitmap.getWidth()), true);
            }

            // If the units digit equals the tens digit, its slot is already filled and this load
            // is skipped.
            if (numbersBitmap[secondHr] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numbers[secondHr])).getBitmap();
                } else {
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numberswb[secondHr])).getBitmap();
                }
                numbersBitmapScaled[secondHr] = Bitmap.createScaledBitmap(numbersBitmap[secondHr],
                        (int) (numbersBitmap[secondHr].getWidth() * .45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[secondHr].getHeight() * .45f * width / mBackgroundBitmap.getWidth()), true);
            }
            // The units hour digit's right edge touches centerX, and the tens digit sits a further
            // 5 px to the left.
            int firstLeftScaled = numbersBitmapScaled[secondHr].getWidth() + 5 + numbersBitmapScaled[firstHr].getWidth();
            int secondLeftScaled = numbersBitmapScaled[secondHr].getWidth();
            // The tens digit is lowered by tan(30°) times the horizontal step, about 0.577 *
            // (units width + 5), so the pair steps along a 30 degree slope that matches the
            // rotated date text. Both bottoms sit one sixteenth of the tens digit's height below
            // centerY, using integer division, before that extra drop.
            canvas.drawBitmap(numbersBitmapScaled[firstHr], centerX - firstLeftScaled,
                    numbersBitmapScaled[firstHr].getHeight() / 16 + centerY - numbersBitmapScaled[firstHr].getHeight() + (float) Math.tan(Math.toRadians(30.0)) * (numbersBitmapScaled[secondHr].getWidth() + 5),
                    null);
            canvas.drawBitmap(numbersBitmapScaled[secondHr], centerX - secondLeftScaled,
                    numbersBitmapScaled[firstHr].getHeight() / 16 + centerY - numbersBitmapScaled[secondHr].getHeight(),
                    null);

            // Minute digits share the same cache as the hours, so a digit used by both is loaded
            // and scaled only once per mode.
            if (numbersBitmap[firstMin] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numbers[firstMin])).getBitmap();
                } else {
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numberswb[firstMin])).getBitmap();
                }
                numbersBitmapScaled[firstMin] = Bitmap.createScaledBitmap(numbersBitmap[firstMin],
                        (int) (numbersBitmap[firstMin].getWidth() * .45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[firstMin].getHeight() * .45f * width / mBackgroundBitmap.getWidth()), true);
            }
            if (numbersBitmap[secondMin] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numbers[secondMin])).getBitmap();
                } else {
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numberswb[secondMin])).getBitmap();
                }
                numbersBitmapScaled[secondMin] = Bitmap.createScaledBitmap(numbersBitmap[secondMin],
                        (int) (numbersBitmap[secondMin].getWidth() * .45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[secondMin].getHeight() * .45f * width / mBackgroundBitmap.getWidth()), true);
            }

            float xAMPM;
            float yAMPM;

            // Minutes start at centerX. A tens digit of 1 gets a smaller upward shift, height / 18
            // instead of 2 * height / 9, with all terms in integer division.
            if (firstMin != 1) {
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX,
                        centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 + (numbersBitmapScaled[firstMin].getHeight() / 16),
                        null);
            } else {
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX, centerY - numbersBitmapScaled[firstMin].getHeight() / 18 + numbersBitmapScaled[firstMin].getHeight() / 16, null);
            }
            // The units minute digit sits 5 px right of the tens digit and is raised by tan(30°)
            // times that step, continuing the climb. A 1 again uses the height / 18 offset, chosen
            // by the units digit but measured from the tens digit's height.
            if (secondMin != 1) {
                canvas.drawBitmap(numbersBitmapScaled[secondMin], numbersBitmapScaled[firstMin].getWidth() + centerX + 5,
                        centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 - (float) Math.tan(Math.toRadians(30.0)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight() / 16),
                        null);
                // The AM/PM anchor is the right edge and bottom of the units minute digit, so the
                // suffix follows whichever offset was chosen.
                xAMPM = numbersBitmapScaled[firstMin].getWidth() + centerX + 5 + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9
                        - (float) Math.tan(Math.toRadians(30.0)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight() / 16) +
                        numbersBitmapScaled[secondMin].getHeight();

            } else {
                canvas.drawBitmap(numbersBitmapScaled[secondMin], numbersBitmapScaled[firstMin].getWidth() + centerX + 5,
                        centerY - numbersBitmapScaled[firstMin].getHeight() / 18 - (float) Math.tan(Math.toRadians(30.0)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight()
                                / 16), null);
                xAMPM = numbersBitmapScaled[firstMin].getWidth() + centerX + 5 + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() / 18
                        - (float) Math.tan(Math.toRadians(30.0)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin]
                        .getHeight() / 16) + numbersBitmapScaled[secondMin].getHeight();

            }

            if (ampmShow) {
                String ampmText;
                // Uses the raw 24-hour mTime.hour, because hours may already be folded to 1-12
                // above.
                if (mTime.hour >= 12) {
                    ampmText = "p.m";
                } else {
                    ampmText = "a.m";
                }
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(ampmText, 0, ampmText.length(), boundsTemp);
                // mDateTextPaint centers text on x, so shifting right by half the text width plus
                // 3 px starts the suffix just past the digit.
                xAMPM += (boundsTemp.width() / 2) + 3f;

                // The glow is skipped in ambient mode; the sharp text is drawn in both modes.
                if (!isInAmbientMode())
                    canvas.drawText(ampmText, xAMPM, yAMPM, mDateTextBlurPaint);

                canvas.drawText(ampmText, xAMPM, yAMPM, mDateTextPaint);
            }



            // Date and battery appear only in interactive mode, on a canvas turned 30 degrees
            // counterclockwise around the center; save and restore keep the rotation inside this
            // block.
            if (!isInAmbientMode()) {
                /* draw date and battery level text */
                SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMM");
                // SimpleDateFormat applies the default locale to weekday and month names.
                Date dt = new Date();
                String timeToDisplay = timeFormat.format(dt);
                canvas.save();
                canvas.rotate(-30, centerX, centerY);

                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(timeToDisplay, 0, timeToDisplay.length(), boundsTemp);

                if (dateE.equals("O")) {
                    // Bounds come from the formatted string, and center-aligned text is placed
                    // half its width plus 20 px right of center, so it starts about 20 px right of
                    // center, 5 px above center on the rotated baseline.
                    canvas.drawText(mTime.format(timeToDisplay), boundsTemp.width() / 2 + centerX + 20, centerY - 5f, mDateTextBlurPaint);
                    canvas.drawText(mTime.format(timeToDisplay), boundsTemp.width() / 2 + centerX + 20, centerY - 5f, mDateTextPaint);
                }


                // Shown only once a broadcast has set batLev and while BATLVL_ENABLED is "O"; the
                // text reads like "Bat : 85%".
                if (batLev != -1 && batE.equals("O")) {
                    Rect boundsTemp1 = new Rect();
                    String batLevelS = "Bat : " + Integer.toString(batLev);

                    batLevelS = batLevelS + "%";
                    mDateTextPaint.getTextBounds(batLevelS, 0, batLevelS.length(), boundsTemp1);

                    // Centered half its width plus 20 px left of center, so it ends about 20 px
                    // left of center, one text height plus 4 px below center in the rotated frame.
                    canvas.drawText(batLevelS, centerX - boundsTemp1.width() / 2 - 20f, boundsTemp1.height() + centerY + 4f, mDateTextBlurPaint);
                    canvas.drawText(batLevelS, centerX - boundsTemp1.width() / 2 - 20f, boundsTemp1.height() + centerY + 4f, mDateTextPaint);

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

            // The time zone receiver is held only while visible, so on becoming visible mTime is
            // reset to the default zone to catch changes missed while hidden.
            if (visible) {
                registerReceiver();
                /* update time zone in case it changed while we weren't visible */
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            // Called in both branches so the loop starts when shown and stops when hidden.
            updateTimer();
        }

        private void registerReceiver() {
            // The flag makes repeated calls harmless across visibility changes.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceRetroService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceRetroService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Clearing first keeps at most one pending update, so repeated calls never start
            // parallel loops; the immediate message draws now and schedules the next.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:

                        // Covers a message handled before onCreate has set pref.
                        if (pref == null) {
                            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        // Default "N" ticks once per second; any other value uses the 100 ms sweep
                        // rate.
                        String sweepE = pref.getString("SWEEP_ENABLED", "N");
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        // The redraw happens even when the loop then stops, so the final state is
                        // drawn.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs;
                            // The delay lands on the next period boundary rather than a fixed gap:
                            // with the clock at ...1234 ms the per-second delay is 1000 - 234 =
                            // 766 ms, and in sweep mode 100 - 34 = 66 ms.
                            if (sweepE.equals("N")) {
                                delayMs = INTERACTIVE_UPDATE_RATE_MS
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            } else {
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
         * Resource ids indexed by digit value: numbers is the interactive set and numberswb the
         * ambient set, and onDraw reads them with digits 0-9 only.
         */
        int[] numbers = {R.drawable.zero_retro, R.drawable.one_retro, R.drawable.two_retro, R.drawable.three_retro
                , R.drawable.four_retro, R.drawable.five_retro, R.drawable.six_retro, R.drawable.seven_retro,
                R.drawable.eight_retro, R.drawable.nine_retro};
        int[] numberswb = {R.drawable.zerowb, R.drawable.onewb, R.drawable.twowb, R.drawable.threewb
                , R.drawable.fourwb, R.drawable.fivewb, R.drawable.sixwb, R.drawable.sevenwb,
                R.drawable.eightwb, R.drawable.ninewb};
    }
}
