/*
 * Draws a digital watch face on a canvas: a scaled background, a smaller centred separator image,
 * and hour and minute digits built from per-digit bitmaps laid along a slope. In interactive mode
 * it also draws a gradient arc that traces the seconds, plus a rotated date and battery line. The
 * Engine holds all drawing state, and onDraw reads preferences on every frame to decide whether
 * the date, battery and a.m./p.m. appear. A Handler reposts itself to redraw while the face is
 * visible and not ambient, and updateTimer must run after any visibility or ambient change to
 * start or stop it. Broadcast receivers write the battery level and time zone into fields that
 * onDraw reads.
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

public class AnalogWatchFaceDarkService extends CanvasWatchFaceService {

    private static final String TAG = "DarkService";

    /**
     * Interactive redraw period; the handler aligns each redraw to the next whole second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS =
            TimeUnit.SECONDS.toMillis(1);
    /**
     * Redraw period in milliseconds when SWEEP_ENABLED is anything but N. Because onDraw adds the
     * fraction of the current second to the arc angle, this shorter period makes the seconds arc
     * grow smoothly instead of in 6-degree steps.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS_SWEEP =
            100;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Owns the bitmaps, paints and timers for one drawing surface; each onCreateEngine call builds
     * a fresh instance.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * The only message type the handler acts on; removeMessages and sendEmptyMessage use it to
         * keep a single redraw chain.
         */
        static final int MSG_UPDATE_TIME = 0;



        /**
         * Digit drawables indexed by digit value, so numbers[7] is the drawable for 7; onDraw uses
         * this set in interactive mode.
         */
        int[] numbers = {R.drawable.zero_dark, R.drawable.one_dark, R.drawable.two_dark,
                R.drawable.three_dark,R.drawable.four_dark, R.drawable.five_dark,
                R.drawable.six_dark, R.drawable.seven_dark, R.drawable.eight_dark, R.drawable.nine_dark
        };

        /**
         * Same digit order as numbers, used instead when the watch is in ambient mode.
         */
        int[] numberswb = { R.drawable.zerowb, R.drawable.onewb, R.drawable.twowb,  R.drawable.threewb,
                R.drawable.fourwb, R.drawable.fivewb, R.drawable.sixwb, R.drawable.sevenwb, R.drawable.eightwb, R.drawable.ninewb
        };

        /**
         * Unscaled images decoded once in onCreate; onDraw makes the scaled copies and remakes
         * them only when the bounds size changes.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundScaledBitmap;
        Bitmap mBackgroundSepBitmap;
        Bitmap mBackgroundScaledSepBitmap;

        /**
         * Lazy per-digit cache with ten slots: onDraw fills a slot the first time that digit is
         * needed, and hours and minutes share the slot for the same digit. Both arrays are
         * replaced in onAmbientModeChanged, so digits reload from the set that matches the new
         * mode.
         */
        Bitmap[] numbersBitmap;
        Bitmap[] numbersBitmapScaled;


        Paint mSecondCirclePaint1;
        Paint mSecondCircleBlurPaint1;
        Paint mTickPaint;
        Paint mDateTextPaint;
        Paint mDateTextBlurPaint;

        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        boolean mLowBitAmbient;
        /**
         * True while the interruption filter is NONE; a change to it triggers a redraw.
         */
        boolean mMute;

        Time mTime;
        /**
         * Five colour stops for the seconds-arc SweepGradient, paired one-to-one with positions1
         * at evenly spaced positions, so the two arrays must stay the same length.
         */
        int[] colors1;
        float[] positions1;
        Shader gradient1;

        SharedPreferences pref;

        /**
         * Battery percentage from the last ACTION_BATTERY_CHANGED broadcast; it stays -1 until one
         * arrives, and onDraw skips the battery text while it is -1.
         */
        int batLev = -1;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            // Short card peek, interruptive background, and no system clock, since the face draws
            // its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceDarkService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());
            Resources resources = AnalogWatchFaceDarkService.this.getResources();
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg);
            // The cast requires the bg resource to be a BitmapDrawable; any other drawable type
            // throws ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            Drawable backgroundSepDrawable = resources.getDrawable(R.drawable.sep);
            mBackgroundSepBitmap = ((BitmapDrawable) backgroundSepDrawable).getBitmap();

            mSecondCirclePaint1 = new Paint();
            mSecondCirclePaint1.setStrokeWidth(2.0f);
            mSecondCirclePaint1.setAntiAlias(true);
            mSecondCirclePaint1.setStrokeCap(Paint.Cap.ROUND);
            mSecondCirclePaint1.setStyle(Paint.Style.STROKE);

            mSecondCircleBlurPaint1 = new Paint();
            // Copies the sharp stroke settings, then widens and blurs them; onDraw paints this
            // first and the sharp stroke on top, which makes a glow.
            mSecondCircleBlurPaint1.set(mSecondCirclePaint1);
            mSecondCircleBlurPaint1.setStrokeWidth(4.0f);
            mSecondCircleBlurPaint1.setMaskFilter(new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL));

            // The font is loaded once from assets and shared by both text paints.
            Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                    "Nexa Light.otf");

            mDateTextPaint = new Paint();
            mDateTextPaint.setAntiAlias(true);
            mDateTextPaint.setSubpixelText(true);
            mDateTextPaint.setTypeface(typeface);
            mDateTextPaint.setStyle(Paint.Style.FILL);
            mDateTextPaint.setARGB(240, 255, 255, 255);
            mDateTextPaint.setTextSize(12.0f);
            mDateTextPaint.setTextAlign(Paint.Align.CENTER);

            // Identical to mDateTextPaint except for a 1 px blur mask; each text is drawn with
            // this first to give it a soft halo.
            mDateTextBlurPaint = new Paint();
            mDateTextBlurPaint.setAntiAlias(true);
            mDateTextBlurPaint.setSubpixelText(true);
            mDateTextBlurPaint.setTypeface(typeface);
            mDateTextBlurPaint.setStyle(Paint.Style.FILL);
            mDateTextBlurPaint.setARGB(240, 255, 255, 255);
            mDateTextBlurPaint.setTextSize(12.0f);
            mDateTextBlurPaint.setTextAlign(Paint.Align.CENTER);
            mDateTextBlurPaint.setMaskFilter(new BlurMaskFilter(1.0f, BlurMaskFilter.Blur.NORMAL));

            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];

            colors1 = new int[]{
                    Color.parseColor("#543f5d"),
                    Color.parseColor("#5e4e66"),
                    Color.parseColor("#543f5d"),
                    Color.parseColor("#45294f"),
                    Color.parseColor("#543f5d"),

            };

            positions1 = new float[]{
                    0.0f,
                    0.25f,
                    0.5f,
                    0.75f,
                    1.0f
            };

            // Kept for the engine's lifetime; onDraw and the handler query it on every frame, so
            // preference changes show up on the next redraw.
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            mTime = new Time();

            // Battery updates are received for the whole engine lifetime and unregistered only in
            // onDestroy.
            AnalogWatchFaceDarkService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        }

        @Override
        public void onDestroy() {
            // Drops any pending redraw so the handler does not invalidate an engine that is being
            // torn down.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();

            AnalogWatchFaceDarkService.this.unregisterReceiver(mBatInfoReceiver);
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
            // The framework calls onTimeTick at least once per minute in ambient mode, where the
            // handler loop is stopped, so this is the only thing that redraws the face there.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Empties the digit cache so the next onDraw reloads digits from numbers or numberswb
            // to match the new mode.
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled = new Bitmap[10];

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            if (mLowBitAmbient && mTickPaint != null) {
                mTickPaint.setAntiAlias(!inAmbientMode);
            }
            invalidate();

            // Starts the per-second loop when leaving ambient mode and stops it when entering.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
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
            // Read on every frame; the seconds arc and digits all come from this snapshot.
            mTime.setToNow();

            // Each value defaults to O. For date and battery, O means shown. For AMPM_ENABLED, O
            // keeps 24-hour digits, and any other value switches to 12-hour with an a.m./p.m.
            // label.
            String dateE = pref.getString("DATE_ENABLED", "O");
            String batE = pref.getString("BATLVL_ENABLED", "O");
            String ampmE = pref.getString("AMPM_ENABLED", "O");

            int width = bounds.width();
            int height = bounds.height();
            float centerX = width / 2f;
            float centerY = height / 2f;
            // Rescales only when the bounds size changes, so most frames reuse the cached bitmap.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height) {
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true /* filter */);
            }
            // The separator is 65% of the bounds and centred. For example, 320x320 bounds give a
            // 208x208 image drawn at 160-104 = 56 on both axes.
            int widthSep = (int) (width * 0.65f);
            int heightSep = (int) (height * 0.65f);
            if (mBackgroundScaledSepBitmap == null
                    || mBackgroundScaledSepBitmap.getWidth() != widthSep
                    || mBackgroundScaledSepBitmap.getHeight() != heightSep) {
                mBackgroundScaledSepBitmap = Bitmap.createScaledBitmap(mBackgroundSepBitmap,
                        widthSep, heightSep, true /* filter */);
            }
            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            canvas.drawBitmap(mBackgroundScaledSepBitmap, centerX - widthSep / 2.0f, centerY - heightSep / 2.0f, null);


            // No arc at second 0, which empties the ring at the start of each minute, and none in
            // ambient mode.
            if (!isInAmbientMode() && mTime.second != 0) {
                // Rebuilt each frame because the sweep centre depends on the current bounds.
                gradient1 = new SweepGradient(centerX, centerY, colors1, positions1);

                mSecondCircleBlurPaint1.setShader(gradient1);
                mSecondCirclePaint1.setShader(gradient1);

                // Android angles run clockwise from 3 o'clock, so 270 starts at 12 o'clock, and
                // the arc is inset 10 px from the edges. The sweep is 6 degrees per second plus
                // the millisecond fraction, so at second 15 and 500 ms it is 6*15.5 = 93 degrees.
                // The blurred stroke goes first, with the sharp stroke over it.
                canvas.drawArc(10.0f, 10.0f, width-10, height-10, 270.0f, 6 * (mTime.second + ((float) (System.currentTimeMillis()%1000))/1000 ), false, mSecondCircleBlurPaint1);
                canvas.drawArc(10.0f, 10.0f, width-10, height-10, 270.0f, 6 * (mTime.second + ((float) (System.currentTimeMillis()%1000))/1000 ), false, mSecondCirclePaint1);
            }

            // In 12-hour mode, 13 to 23 become 1 to 11, 0 becomes 12, and 12 stays 12.
            int hours = mTime.hour; // 0-23
            if (!ampmE.equals("O")) {
                if (hours > 12) {
                    hours -= 12;
                }
                if (hours == 0) {
                    hours = 12;
                }
            }


            // Splits values into tens and units; 09:47 gives hour digits 0 and 9 and minute digits
            // 4 and 7, and the leading zero is drawn.
            int firstMin = mTime.minute / 10;
            int secondMin = mTime.minute % 10;

            int firstHr = hours / 10;
            int secondHr = hours % 10;

            Resources resources = AnalogWatchFaceDarkService.this.getResources();
            // Digits are scaled by 0.45 times the ratio of screen width to background width, so
            // they keep their size relative to the background. With a 400 px background on a 320
            // px screen, a 100x150 digit becomes 36x54.
            if (numbersBitmap[firstHr] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numbers[firstHr])).getBitmap();
                } else {
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numberswb[firstHr])).getBitmap();
                }
                numbersBitmapScaled[firstHr] = Bitmap.createScaledBitmap(numbersBitmap[firstHr],
                        (int) (numbersBitmap[firstHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[firstHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true /* filter */);

            }

            if (numbersBitmap[secondHr] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numbers[secondHr])).getBitmap();
                } else {
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numberswb[secondHr])).getBitmap();
                }

                numbersBitmapScaled[secondHr] = Bitmap.createScaledBitmap(numbersBitmap[secondHr],
                        (int) (numbersBitmap[secondHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[secondHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true /* filter */);

            }

            // Right-aligns the hours at centerX: the units digit ends at the centre, and the tens
            // digit sits before it with a 5 px gap.
            int firstLeftScaled = numbersBitmapScaled[secondHr].getWidth() + 5 + numbersBitmapScaled[firstHr].getWidth();
            int secondLeftScaled = numbersBitmapScaled[secondHr].getWidth();

            // Both hour digits sit just above centerY, nudged down by height/16 in integer
            // division. The tens digit drops a further tan(30 degrees)*(units width + 5), so the
            // pair lies on a 30-degree line rising to the right; a 36 px units digit gives about
            // 0.577*41 = 23.7 px.
            canvas.drawBitmap(numbersBitmapScaled[firstHr], centerX - firstLeftScaled,
                    numbersBitmapScaled[firstHr].getHeight() / 16 + centerY -
                            numbersBitmapScaled[firstHr].getHeight() + (float) Math.tan(Math.toRadians(30.0f)) * (numbersBitmapScaled[secondHr].getWidth() + 5), null);

            // The vertical offset uses the tens-digit height/16 so both hour digits share the same
            // baseline adjustment.
            canvas.drawBitmap(numbersBitmapScaled[secondHr], centerX - secondLeftScaled,
                    numbersBitmapScaled[firstHr].getHeight() / 16 +  centerY - numbersBitmapScaled[secondHr].getHeight(), null);


            // Minute digits use the same lazy load and scaling as the hours, reusing a slot
            // already filled by an hour digit of the same value.
            if (numbersBitmap[firstMin] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numbers[firstMin])).getBitmap();
                } else {
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numberswb[firstMin])).getBitmap();
                }

                numbersBitmapScaled[firstMin] = Bitmap.createScaledBitmap(numbersBitmap[firstMin],
                        (int) (numbersBitmap[firstMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[firstMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true /* filter */);

            }

            if (numbersBitmap[secondMin] == null) {
                if (!isInAmbientMode()) {
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numbers[secondMin])).getBitmap();
                } else {
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numberswb[secondMin])).getBitmap();
                }

                numbersBitmapScaled[secondMin] = Bitmap.createScaledBitmap(numbersBitmap[secondMin],
                        (int) (numbersBitmap[secondMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[secondMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()), true /* filter */);

            }

            float xAMPM;
            float yAMPM;
            // Minutes start at centerX, so hours and minutes meet at the centre. A 1 gets a
            // smaller upward shift, h/18 instead of 2h/9, with integer maths: for h = 54 the top
            // is centerY-12+3 for most digits but centerY-3+3 for a 1.
            if (firstMin != 1) {
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX,
                        centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 + numbersBitmapScaled[firstMin].getHeight() / 16, null);
            } else {
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX,
                        centerY - numbersBitmapScaled[firstMin].getHeight() / 18 + numbersBitmapScaled[firstMin].getHeight() / 16, null);
            }
            // The units digit sits 5 px right of the tens digit and is raised by tan(30
            // degrees)*(tens width + 5), continuing the hour slope. Its offsets come from the tens
            // digit's height.
            if (secondMin != 1) {
                canvas.drawBitmap(numbersBitmapScaled[secondMin], numbersBitmapScaled[firstMin].getWidth() + centerX + 5,
                        centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 - (float) Math.tan(Math.toRadians(30.0f)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + numbersBitmapScaled[firstMin].getHeight() / 16, null);
                // The a.m./p.m. anchor is the right edge and bottom of the units minute digit.
                xAMPM = numbersBitmapScaled[firstMin].getWidth() + centerX + 5.0f + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() * 2 / 9 - (float) Math.tan(Math.toRadians(30.0f)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + numbersBitmapScaled[firstMin].getHeight() / 16 + numbersBitmapScaled[secondMin].getHeight();
            } else {
                canvas.drawBitmap(numbersBitmapScaled[secondMin], numbersBitmapScaled[firstMin].getWidth() + centerX + 5,
                        centerY - numbersBitmapScaled[firstMin].getHeight() / 18 - (float) Math.tan(Math.toRadians(30.0f)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + numbersBitmapScaled[firstMin].getHeight() / 16, null);

                xAMPM = numbersBitmapScaled[firstMin].getWidth() + centerX + 5.0f + numbersBitmapScaled[secondMin].getWidth();
                yAMPM = centerY - numbersBitmapScaled[firstMin].getHeight() / 18 - (float) Math.tan(Math.toRadians(30.0f)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + numbersBitmapScaled[firstMin].getHeight() / 16 + numbersBitmapScaled[secondMin].getHeight();
            }

            // Uses the raw 0-23 hour, because hours has already been folded to 1-12 by this point.
            if (!ampmE.equals("O")) {
                String ampm;
                if (mTime.hour >= 12)
                    ampm = "p.m";
                else
                    ampm = "a.m";
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(ampm, 0, ampm.length(), boundsTemp);
                // The text paint is centre-aligned, so adding half the text width plus 3 puts the
                // label's left edge about 3 px right of the minutes.
                xAMPM += boundsTemp.width() / 2 + 3;
                // The halo is drawn only in interactive mode; ambient mode gets the plain text
                // alone.
                if (!isInAmbientMode()) {
                    canvas.drawText(ampm, xAMPM, yAMPM, mDateTextBlurPaint);
                }
                canvas.drawText(ampm, xAMPM, yAMPM, mDateTextPaint);
            }


            // Date and battery are drawn only in interactive mode.
            if(!isInAmbientMode()) {

                // Uses the default locale, giving an abbreviated weekday, a two-digit day and an
                // abbreviated month.
                SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMM");

                Date date = new Date();

                String strValue = timeFormat.format(date);

                // Rotates the canvas -30 degrees about the centre so the date and battery text
                // follow the digits' slope; restore at the end undoes it before the next frame.
                canvas.save();
                canvas.rotate(-30.0f, centerX, centerY);
                Rect boundsTemp = new Rect();
                mDateTextPaint.getTextBounds(strValue, 0, strValue.length(), boundsTemp);



                // The text is centre-aligned, so x = half width + centerX + 20 puts its left edge
                // 20 px right of centre, with the baseline 5 px above centre in the rotated frame.
                if(dateE.equals("O")) {
                    canvas.drawText(mTime.format(strValue), boundsTemp.width() / 2 + centerX + 20, centerY - 5, mDateTextBlurPaint);
                    canvas.drawText(mTime.format(strValue), boundsTemp.width() / 2 + centerX + 20, centerY - 5, mDateTextPaint);
                }


                // Shown once a battery broadcast has set a level and the preference is O. Its
                // right edge sits 20 px left of centre, with the baseline one text height plus 4
                // px below centre.
                if (batLev != -1 && batE.equals("O")) {
                    Rect boundsTemp1 = new Rect();
                    String batLevelS = "Bat : " + Integer.toString(batLev);
                    batLevelS = batLevelS + "%";
                    mDateTextPaint.getTextBounds(batLevelS, 0, batLevelS.length(), boundsTemp1);
                    canvas.drawText(batLevelS, centerX - boundsTemp1.width() / 2 - 20, boundsTemp1.height() + centerY + 4, mDateTextBlurPaint);
                    canvas.drawText(batLevelS, centerX - boundsTemp1.width() / 2 - 20, boundsTemp1.height() + centerY + 4, mDateTextPaint);
                }
                canvas.restore();
            }
        }

        /**
         * Only stores the level, with -1 when the extra is missing, and does not invalidate, so a
         * new value appears on the next redraw.
         */
        private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                batLev = intent.getIntExtra("level", -1);
            }
        };


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }

            // The zone may have changed while the face was hidden, so the time is reset to the
            // current default zone before drawing resumes.
            if (visible) {
                registerReceiver();
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }
            updateTimer();
        }

        /**
         * Makes registerReceiver and unregisterReceiver idempotent, because
         * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceDarkService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceDarkService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Clearing pending messages first leaves at most one redraw chain. The immediate message
         * starts the chain, and handleMessage keeps it going.
         */
        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // Runs only while visible and interactive; ambient redraws come from onTimeTick
            // instead.
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            // Redraws, then schedules the next message at the next interval boundary while
            // shouldTimerBeRunning holds; once it is false, the chain ends.
            @Override
            public void handleMessage(Message message) {
                long delayMs;
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Fetches the preferences lazily if onCreate has not set them yet.
                        if(pref == null)
                            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String sweepE = pref.getString("SWEEP_ENABLED", "N");
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // The delay runs to the next boundary. At a clock value ending in 1340
                            // ms, the one-second case waits 1000-340 = 660 ms and the sweep case
                            // waits 100-40 = 60 ms.
                            if(sweepE.equals("N")) {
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
         * Switches mTime to the zone ID from the time-zone extra and refreshes it, so the next
         * frame shows local time in the new zone.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };


    }
}
