/*
 * Draws a Wear watch face that shows the hour and minute as four theme-coloured digit bitmaps set
 * along a 30-degree slope over a scaled background, with a gradient seconds ring, date, battery
 * level and optional a.m/p.m text. In interactive mode the Engine redraws from a Handler loop,
 * every second or every 150 ms depending on a stored preference; in ambient mode it redraws only
 * on the system's minute tick. The theme index and display options are read from the default
 * SharedPreferences on every draw. Digit bitmaps are cached per digit in two arrays, which are
 * emptied when ambient mode changes or when a "/theme" data item arrives through the Wearable Data
 * API. Broadcast receivers keep the time zone and battery level current, and the Data API listener
 * is attached once the client connects and removed on destroy.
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
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Digital watch face with seconds. In ambient mode, the seconds aren't displayed. On devices with
 * low-bit ambient mode, the text is drawn without anti-aliasing in ambient mode.
 */


public class AnalogWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "AnalogWatchFaceService";

    /**
     * Update rate in milliseconds for interactive mode. We update once a second to advance the
     * second hand.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Redraw period in milliseconds, used by the handler when the SWEEP_ENABLED preference is
     * anything other than "N". Because onDraw adds the millisecond fraction to the seconds, the
     * ring then grows in small steps instead of one jump per second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS_SWEEP = 150;
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Draws the face and also receives Data API events and client connection callbacks, which is
     * why the client built below registers this engine for both.
     */
    private class Engine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener{
        /**
         * The only message the handler acts on. updateTimer removes pending copies before it posts
         * a new one, so at most one redraw chain runs at a time.
         */
        final static int MSG_UPDATE_TIME = 0;

        //Main Handler Updating the Canvas
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // The preferences are fetched here if they are still unset, so the handler
                        // never reads a null pref.
                        if(pref == null)
                            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Any value other than "N" selects the 150 ms sweep period below.
                        String sweepE = pref.getString("SWEEP_ENABLED","N");
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        // The redraw is requested before the next message is scheduled, so each
                        // message yields exactly one frame.
                        invalidate();
                        // The chain ends when the face is hidden or ambient. In those states
                        // redraws come from onTimeTick, and updateTimer restarts the chain later.
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs;
                            // The delay runs to the next multiple of the period, not a fixed
                            // interval, so frames stay aligned with the clock. Example: at timeMs
                            // ending in 1234 the 1 s delay is 1000 - 234 = 766 ms. With the 150 ms
                            // period and timeMs = 1000, 1000 % 150 = 100 gives a 50 ms delay.
                            if(sweepE.equals("N"))
                                delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            else
                                delayMs = INTERACTIVE_UPDATE_RATE_MS_SWEEP
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS_SWEEP);
                            // The message reposts itself, which keeps the loop running until
                            // shouldTimerBeRunning turns false or updateTimer removes it.
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        //Watch Preferences
        SharedPreferences pref;

        //Current time used for onDraw
        Time mTime;

        //Google API Client Services and Receivers
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(AnalogWatchFaceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        /**
         * Receives time zone changes while the face is visible. registerReceiver and
         * unregisterReceiver attach and detach it as visibility changes.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The Time object is reset to the zone named in the broadcast and then reloaded
                // with the current instant, so the next draw shows local time in the new zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Tracks registration of the time zone receiver, so repeated visibility callbacks neither
         * register it twice nor unregister it when it is not registered.
         */
        boolean mRegisteredTimeZoneReceiver = false;


        //Some flags
        boolean mMute;
        //Flag for Ambient mode
        boolean mLowBitAmbient;

        //Bitmaps and their Paints
        //Background Bitmap and their Paint
        Bitmap mBackgroundBitmap;
        /**
         * Scaled copies are kept between frames and rebuilt in onDraw only when the surface size
         * differs from the cached bitmap's size.
         */
        Bitmap mBackgroundScaledBitmap;
        Bitmap mBackgroundSepBitmap;
        Bitmap mBackgroundScaledSepBitmap;
        //Digits Bitmaps
        Bitmap[] numbersBitmap ;
        /**
         * Both digit arrays are indexed by digit value 0..9, and a null entry means that digit is
         * not loaded yet. The cache is not keyed by theme or mode, so it must be emptied whenever
         * the source digit set changes, as onAmbientModeChanged and onDataChanged do.
         */
        Bitmap[] numbersBitmapScaled  ;
        //Seconds Ring Paint and their Shaders
        Paint mSecondCirclePaint1;
        /**
         * Shares the ring's shader but is wider and blurred. It is drawn first, under the sharp
         * stroke, to give the arc a glow.
         */
        Paint mSecondCircleBlurPaint1;
        //Texts Paints
        Paint mDateTextPaint,mDateTextBlurPaint;
        //Sweep Gradient
        Shader gradient1;

        //Colors Used for Ring Paint
        int[] colors_party,colors_autumn,colors_candy,colors_retro,colors_dark,colors_azur;
        int[] colors_blue,colors_ciel,colors_green,colors_lightgreen,colors_orange,colors_pink;
        int[] colors_red,colors_velvet,colors_yellow,colors_lcd;
        /**
         * Palette of the current theme, reassigned on each draw from colors[theme] and fed to the
         * ring's SweepGradient.
         */
        int[] colors1;
        int[][] colors ;

        //Theme Images of Pop
        int[] numbers_autumn={R.drawable.zero_autumn,R.drawable.one_autumn,R.drawable.two_autumn,
                R.drawable.three_autumn,R.drawable.four_autumn,R.drawable.five_autumn,R.drawable.six_autumn,
                R.drawable.seven_autumn,R.drawable.eight_autumn,R.drawable.nine_autumn};
        /**
         * Each digit set lists ten drawables in digit order, so a set indexed by d yields the
         * bitmap for digit d.
         */
        int[] numbers_candy={R.drawable.zero_candy,R.drawable.one_candy,R.drawable.two_candy,
                R.drawable.three_candy,R.drawable.four_candy,R.drawable.five_candy,R.drawable.six_candy,
                R.drawable.seven_candy,R.drawable.eight_candy,R.drawable.nine_candy};
        int[] numbers_dark={R.drawable.zero_dark,R.drawable.one_dark,R.drawable.two_dark,
                R.drawable.three_dark,R.drawable.four_dark,R.drawable.five_dark,R.drawable.six_dark,
                R.drawable.seven_dark,R.drawable.eight_dark,R.drawable.nine_dark};
        int[] numbers_retro={R.drawable.zero_retro,R.drawable.one_retro,R.drawable.two_retro,
                R.drawable.three_retro,R.drawable.four_retro,R.drawable.five_retro,R.drawable.six_retro,
                R.drawable.seven_retro,R.drawable.eight_retro,R.drawable.nine_retro};
        int[] numbers_party={R.drawable.zero,R.drawable.one,R.drawable.two,
                R.drawable.three,R.drawable.four,R.drawable.five,R.drawable.six,
                R.drawable.seven,R.drawable.eight,R.drawable.nine};
        int[] numbers_azur={R.drawable.zero_azur,R.drawable.one_azur,R.drawable.two_azur,
                R.drawable.three_azur,R.drawable.four_azur,R.drawable.five_azur,R.drawable.six_azur,
                R.drawable.seven_azur,R.drawable.eight_azur,R.drawable.nine_azur};
        int[] numbers_blue={R.drawable.zero_blue,R.drawable.one_blue,R.drawable.two_blue,
                R.drawable.three_blue,R.drawable.four_blue,R.drawable.five_blue,R.drawable.six_blue,
                R.drawable.seven_blue,R.drawable.eight_blue,R.drawable.nine_blue};
        int[] numbers_ciel={R.drawable.zero_ciel,R.drawable.one_ciel,R.drawable.two_ciel,
                R.drawable.three_ciel,R.drawable.four_ciel,R.drawable.five_ciel,R.drawable.six_ciel,
                R.drawable.seven_ciel,R.drawable.eight_ciel,R.drawable.nine_ciel};
        int[] numbers_green={R.drawable.zero_green,R.drawable.one_green,R.drawable.two_green,
                R.drawable.three_green,R.drawable.four_green,R.drawable.five_green,R.drawable.six_green,
                R.drawable.seven_green,R.drawable.eight_green,R.drawable.nine_green};
        int[] numbers_lighgreen={R.drawable.zero_lighgreen,R.drawable.one_lighgreen,R.drawable.two_lighgreen,
                R.drawable.three_lighgreen,R.drawable.four_lighgreen,R.drawable.five_lighgreen,R.drawable.six_lighgreen,
                R.drawable.seven_lighgreen,R.drawable.eight_lighgreen,R.drawable.nine_lighgreen};
        int[] numbers_orange={R.drawable.zero_orange,R.drawable.one_orange,R.drawable.two_orange,
                R.drawable.three_orange,R.drawable.four_orange,R.drawable.five_orange,R.drawable.six_orange,
                R.drawable.seven_orange,R.drawable.eight_orange,R.drawable.nine_orange};
        int[] numbers_pink={R.drawable.zero_pink,R.drawable.one_pink,R.drawable.two_pink,
                R.drawable.three_pink,R.drawable.four_pink,R.drawable.five_pink,R.drawable.six_pink,
                R.drawable.seven_pink,R.drawable.eight_pink,R.drawable.nine_pink};
        int[] numbers_red={R.drawable.zero_red,R.drawable.one_red,R.drawable.two_red,
                R.drawable.three_red,R.drawable.four_red,R.drawable.five_red,R.drawable.six_red,
                R.drawable.seven_red,R.drawable.eight_red,R.drawable.nine_red};
        int[] numbers_velvet={R.drawable.zero_velvet,R.drawable.one_velvet,R.drawable.two_velvet,
                R.drawable.three_velvet,R.drawable.four_velvet,R.drawable.five_velvet,R.drawable.six_velvet,
                R.drawable.seven_velvet,R.drawable.eight_velvet,R.drawable.nine_velvet};
        int[] numbers_yellow={R.drawable.zero_yellow,R.drawable.one_yellow,R.drawable.two_yellow,
                R.drawable.three_yellow,R.drawable.four_yellow,R.drawable.five_yellow,R.drawable.six_yellow,
                R.drawable.seven_yellow,R.drawable.eight_yellow,R.drawable.nine_yellow};
        int[] numbers_lcd={R.drawable.zero_lcd,R.drawable.one_lcd,R.drawable.two_lcd,
                R.drawable.three_lcd,R.drawable.four_lcd,R.drawable.five_lcd,R.drawable.six_lcd,R.drawable.seven_lcd,
                R.drawable.eight_lcd,R.drawable.nine_lcd};
        //Themes Paquets
        int[][] themes={numbers_party,numbers_candy,numbers_autumn,numbers_retro,numbers_dark,numbers_azur,
                numbers_blue,numbers_ciel,numbers_green,numbers_lighgreen,numbers_orange,
                numbers_pink,numbers_red,numbers_velvet,numbers_yellow,numbers_lcd};
        //Digits of the current theme, and digits used for Ambient mode (Black and White, White)
        int[] numbers ;
        /**
         * Ambient digit sets. numberswb points to one of them, and onDraw uses it instead of the
         * theme set while the face is ambient.
         */
        int[] numbers_blackwhite={R.drawable.zerowb,R.drawable.onewb,R.drawable.twowb,R.drawable.threewb,R.drawable.fourwb,R.drawable.fivewb,
                R.drawable.sixwb,R.drawable.sevenwb,R.drawable.eightwb,R.drawable.ninewb};
        int[] numbers_white={R.drawable.zero_white,R.drawable.one_white,R.drawable.two_white,R.drawable.three_white,R.drawable.four_white,R.drawable.five_white,
                R.drawable.six_white,R.drawable.seven_white,R.drawable.eight_white,R.drawable.nine_white};
        /**
         * Set in onAmbientModeChanged: numbers_white in low-bit ambient mode, otherwise
         * numbers_blackwhite.
         */
        int[] numberswb;

        /**
         * Gradient stop positions, one per palette colour. Every palette has exactly five entries
         * to match them.
         */
        float[] positions1;

        //Flag for battery level
        int batLev=-1;

        /**
         * No setup is done here. Every resource is created in onCreate, which the base class calls
         * once the surface holder exists.
         */
        private Engine() {
        }

        //Filling of Colors and Textures Ressource at First Start
        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            //Configuration of the Watchface Style
            setWatchFaceStyle(new WatchFaceStyle.Builder(AnalogWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            // Loads the background images, builds the paints and palettes, and starts the battery
            // receiver and the Data API connection. onDraw relies on all of these being ready.
            Resources resources = AnalogWatchFaceService.this.getResources();

            //Set the Background Bitmap : called only one time at beginning
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.bg);
            // The cast requires the resource to be a bitmap drawable. The unscaled bitmap is kept
            // because onDraw rescales from it and uses its width as the reference for digit
            // scaling.
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();

            Drawable backgroundSepDrawable = resources.getDrawable(R.drawable.sep);
            mBackgroundSepBitmap = ((BitmapDrawable) backgroundSepDrawable).getBitmap();


            //Ring Seconds Paint
            mSecondCirclePaint1 = new Paint();
            // Thin, rounded, stroked arc paint. Its shader is assigned in onDraw from the current
            // theme's palette.
            mSecondCirclePaint1.setStrokeWidth(2);
            mSecondCirclePaint1.setAntiAlias(true);
            mSecondCirclePaint1.setStrokeCap(Paint.Cap.ROUND);
            mSecondCirclePaint1.setStyle(Paint.Style.STROKE);
            //Blur Filter Applied to Ring Seconds Paint
            mSecondCircleBlurPaint1 = new Paint();
            // The glow paint first copies every setting of the ring paint, then overrides only the
            // width and adds a 3 px normal blur.
            mSecondCircleBlurPaint1.set(mSecondCirclePaint1);
            mSecondCircleBlurPaint1.setStrokeWidth(4);
            mSecondCircleBlurPaint1.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));


            //Texts Paint
            Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),"Nexa Light.otf");
            // Two paints share the same font and size. The sharp one is drawn over the blurred one
            // below, so text gets a soft halo.
            mDateTextPaint = new Paint();
            mDateTextPaint.setAntiAlias(true);
            mDateTextPaint.setSubpixelText(true);
            mDateTextPaint.setTypeface(typeface);
            mDateTextPaint.setStyle(Paint.Style.FILL);
            // Near-opaque white at alpha 240.
            mDateTextPaint.setARGB(240,255, 255, 255);
            mDateTextPaint.setTextSize(12);
            mDateTextPaint.setTextAlign(Paint.Align.CENTER);
            //Text Paint Date
            mDateTextBlurPaint = new Paint();
            mDateTextBlurPaint.setAntiAlias(true);
            mDateTextBlurPaint.setSubpixelText(true);
            mDateTextBlurPaint.setTypeface(typeface);
            mDateTextBlurPaint.setStyle(Paint.Style.FILL);
            mDateTextBlurPaint.setARGB(240,255, 255, 255);
            mDateTextBlurPaint.setTextSize(12);
            mDateTextBlurPaint.setTextAlign(Paint.Align.CENTER);
            //Blur Date
            mDateTextBlurPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));


            // Fresh caches are empty, so the first draw loads each digit on demand.
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled  = new Bitmap[10];

            // Each palette begins and ends with the same colour. Since a sweep gradient wraps at
            // the 3 o'clock direction, matching ends leave no visible step there.
            colors_party =new int[]{Color.parseColor("#7f3378"),
                    Color.parseColor("#ca3a95"),Color.parseColor("#7f3378"),
                    Color.parseColor("#13294e"),Color.parseColor("#7f3378")};
            colors_autumn =new int[]{Color.parseColor("#c76f53"),
                    Color.parseColor("#f3945c"),Color.parseColor("#c76f53"),
                    Color.parseColor("#883b47"),Color.parseColor("#c76f53")};
            colors_candy =new int[]{Color.parseColor("#8f9d67"),
                    Color.parseColor("#dc983f"),Color.parseColor("#8f9d67"),
                    Color.parseColor("#20a5a0"),Color.parseColor("#8f9d67")};
            colors_dark =new int[]{Color.parseColor("#543f5d"),
                    Color.parseColor("#5e4e66"),Color.parseColor("#543f5d"),
                    Color.parseColor("#45294f"),Color.parseColor("#543f5d")};
            colors_retro =new int[]{Color.parseColor("#94475f"),
                    Color.parseColor("#5e4e66"),Color.parseColor("#94475f"),
                    Color.parseColor("#e23d55"),Color.parseColor("#94475f")};
            colors_azur =new int[]{Color.parseColor("#00d09e"),
                    Color.parseColor("#00b591"),Color.parseColor("#00b395"),
                    Color.parseColor("#00bf99"),Color.parseColor("#00d09e")};
            colors_blue =new int[]{Color.parseColor("#009bd9"),
                    Color.parseColor("#0084c3"),Color.parseColor("#0074b3"),
                    Color.parseColor("#0086c5"),Color.parseColor("#009bd9")};
            colors_ciel =new int[]{Color.parseColor("#00d4e6"),
                    Color.parseColor("#00b8d5"),Color.parseColor("#00a5c8"),
                    Color.parseColor("#00bad2"),Color.parseColor("#00d4e6")};
            colors_green =new int[]{Color.parseColor("#3adc00"),
                    Color.parseColor("#2ac600"),Color.parseColor("#1fb700"),
                    Color.parseColor("#2bc700"),Color.parseColor("#3adc00")};
            colors_lightgreen =new int[]{Color.parseColor("#a2d000"),
                    Color.parseColor("#8dbe00"),Color.parseColor("#7eb100"),
                    Color.parseColor("#8fbf00"),Color.parseColor("#a2d000")};
            colors_orange =new int[]{Color.parseColor("#e74f00"),
                    Color.parseColor("#de5300"),Color.parseColor("#d85600"),
                    Color.parseColor("#df5300"),Color.parseColor("#e74f00")};
            colors_pink =new int[]{Color.parseColor("#dd0076"),
                    Color.parseColor("#c60062"),Color.parseColor("#b50054"),
                    Color.parseColor("#c80064"),Color.parseColor("#dd0076")};
            colors_red =new int[]{Color.parseColor("#d90a03"),
                    Color.parseColor("#cb1100"),Color.parseColor("#c01700"),
                    Color.parseColor("#cd1100"),Color.parseColor("#d90a03")};
            colors_velvet =new int[]{Color.parseColor("#9e00df"),
                    Color.parseColor("#a900e2"),Color.parseColor("#b100e4"),
                    Color.parseColor("#a800e2"),Color.parseColor("#9e00df")};
            colors_yellow =new int[]{Color.parseColor("#e2e400"),
                    Color.parseColor("#d4db00"),Color.parseColor("#cad400"),
                    Color.parseColor("#d5db00"),Color.parseColor("#e2e400")};
            colors_lcd =new int[]{Color.parseColor("#b4c9a8"),
                    Color.parseColor("#b4c9a8"),Color.parseColor("#b4c9a8"),
                    Color.parseColor("#b4c9a8"),Color.parseColor("#b4c9a8")};

            // Kept in the same order as themes, so one POP_THEME index selects both the digit set
            // and the ring palette. Both arrays hold 16 entries, so valid theme values are 0..15.
            colors = new int[][]{colors_party,colors_candy,colors_autumn,colors_retro,colors_dark,
                    colors_azur,colors_blue,colors_ciel,colors_green,colors_lightgreen,
                    colors_orange,colors_pink,colors_red,colors_velvet,colors_yellow,colors_lcd};


            // Five evenly spaced stops, one for each palette colour.
            positions1 = new float[] { 0.0f, 0.25f, 0.5f, 0.75f,1.0f };

            if(pref == null)
                pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            //Get Default Caller of Date
            mTime = new Time();

            //Set Numbers for Ambient
            numberswb = numbers_blackwhite;
            // The battery broadcast is sticky, so the receiver gets the current level soon after
            // this call instead of waiting for the next change.
            AnalogWatchFaceService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The connection is made asynchronously. The data listener is attached only in
            // onConnected.
            mGoogleApiClient.connect();

        }

        @Override
        public void onDestroy() {
            // Pending redraw messages are dropped first, so the handler cannot invalidate an
            // engine that is being torn down.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            // Pairs with the registration in onCreate.
            AnalogWatchFaceService.this.unregisterReceiver(mBatInfoReceiver);
            // The listener is removed only while connected. A client that never connected has
            // nothing to remove, but one still connecting is stopped so it adds no listener later.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
            }
            // Disconnecting also stops a client that is still connecting, as the comment above
            // explains.
            if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Stored for onAmbientModeChanged and onDraw. There it switches off text
            // anti-aliasing, swaps in white digits and hides the separator while ambient.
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
            // While ambient the handler loop is stopped, so this per-minute tick is the only
            // source of redraws.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            // After the base class updates the mode, both caches are replaced with empty arrays.
            // The next draw then reloads every digit from the set that suits the new mode: theme
            // digits when interactive, numberswb when ambient.
            super.onAmbientModeChanged(inAmbientMode);
            //Digits Bitmaps
            numbersBitmap = new Bitmap[10];
            numbersBitmapScaled  = new Bitmap[10];

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            // The black-and-white set is the default for ambient. Only a low-bit screen in ambient
            // mode switches to the plain white set.
            numberswb = numbers_blackwhite;
            if (mLowBitAmbient) {
                // Anti-aliasing is off only while ambient on low-bit screens, and it is restored
                // when leaving ambient.
                mDateTextPaint.setAntiAlias(!inAmbientMode);
                if(inAmbientMode)
                    numberswb = numbers_white;
            }
            invalidate();
            // Entering ambient stops the handler loop. Leaving it restarts the loop with an
            // immediate redraw.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the "none" filter counts as mute. A redraw is requested only when that state
            // actually flips.
            boolean inMuteMode = (interruptionFilter == INTERRUPTION_FILTER_NONE);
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
            // Get Date
            mTime.setToNow();


            //Get ref of Colors and Digits at begining
            String dateE = pref.getString("DATE_ENABLED","O");
            String batE = pref.getString("BATLVL_ENABLED","O");
            String ampmE = pref.getString("AMPM_ENABLED","N");
            String leadingE = pref.getString("LEADING_ZERO_ENABLED","O");

            // SET THEMES
            int theme = pref.getInt("POP_THEME",0);

            // The stored theme index selects parallel entries of themes and colors. A value
            // outside 0..15 would index past both arrays.
            numbers=themes[theme];
            colors1=colors[theme];

            // Draw the background.
            // Get Background Dimensions and apply centered scaling Editing
            int width = bounds.width();
            int height = bounds.height();
            // The centre is the anchor for the separator, the ring gradient, the digit layout and
            // the text rotation.
            float centerX = width / 2f;
            float centerY = height / 2f;

            // Draw the background, scaled to fit on the device.
            if (mBackgroundScaledBitmap == null
                    || mBackgroundScaledBitmap.getWidth() != width
                    || mBackgroundScaledBitmap.getHeight() != height) {
                // The background is stretched to the exact surface size, not kept in proportion.
                mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap,
                        width, height, true /* filter */);
            }

            // The separator is scaled to 65% of each dimension and centred. Example: a 320x320
            // surface gives a 208x208 image drawn at 56,56.
            int widthSep = (int) (width * 0.65f);
            int heightSep = (int) (height * 0.65f);
            // Separator background, scaled to 65% of the device.
            if (mBackgroundScaledSepBitmap == null
                    || mBackgroundScaledSepBitmap.getWidth() != widthSep
                    || mBackgroundScaledSepBitmap.getHeight() != heightSep) {
                mBackgroundScaledSepBitmap = Bitmap.createScaledBitmap(mBackgroundSepBitmap,
                        widthSep, heightSep, true /* filter */);
            }

            // Drawn first at the origin, so everything after it paints on top.
            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);



            //Draw Separator Background
            if(!isInAmbientMode()){
                // The separator is drawn in interactive mode and in ambient mode, except on
                // low-bit ambient screens.
                canvas.drawBitmap(mBackgroundScaledSepBitmap, centerX - (widthSep / 2f),
                        centerY - (heightSep / 2f), null);
            } else {
                if(!mLowBitAmbient)
                    canvas.drawBitmap(mBackgroundScaledSepBitmap, centerX - (widthSep / 2f),
                            centerY - (heightSep / 2f), null);
            }



            //Seconds ring, drawn full when seconds == 0

            if(!isInAmbientMode() && mTime.second!=0 ){
                // A new gradient is built each frame from the current palette, so a theme change
                // shows on the next draw. Both paints share it.
                gradient1 = new SweepGradient(centerX,centerY,colors1,positions1);
                mSecondCircleBlurPaint1.setShader(gradient1);
                mSecondCirclePaint1.setShader(gradient1);
                // The arc is inset 10 px from every edge and starts at 270 degrees, which is 12
                // o'clock. It sweeps 6 degrees per second plus the millisecond fraction. Example:
                // at 15 s and 500 ms the sweep is 6 * 15.5 = 93 degrees. The glow stroke goes down
                // before the sharp one.
                canvas.drawArc(10.0f, 10.0f, width-10, height-10, 270, 6.0f * (mTime.second + (System.currentTimeMillis() % 1000) / 1000f), false, mSecondCircleBlurPaint1);
                canvas.drawArc(10.0f, 10.0f, width-10, height-10, 270, 6.0f *(mTime.second + (System.currentTimeMillis() % 1000) / 1000f), false, mSecondCirclePaint1);
            } else if(!isInAmbientMode() && mTime.second==0){
                // At second 0 the sweep would be zero, so a full 360-degree ring is drawn for that
                // second instead.
                gradient1 = new SweepGradient(centerX,centerY,colors1,positions1);
                mSecondCircleBlurPaint1.setShader(gradient1);
                mSecondCirclePaint1.setShader(gradient1);
                canvas.drawArc(10.0f, 10.0f, width-10, height-10, 270, 6.0f * (60.0f), false, mSecondCircleBlurPaint1);
                canvas.drawArc(10.0f, 10.0f, width-10, height-10, 270, 6.0f *(60.0f), false, mSecondCirclePaint1);
            }


            // 12 or 24 H: with AM/PM shown, hours are converted to 1..12
            int hours = mTime.hour;
            // Any AMPM_ENABLED value other than "O" maps hours onto 1..12: 13 becomes 1, 0 becomes
            // 12, and 12 stays 12. With "O" the 0..23 hour is kept.
            if(!ampmE.equals("O")) {
                if (hours > 12)
                    hours -= 12;
                if (hours == 0)
                    hours = 12;
            }


            // Splits the time into four single digits, each used as an index into both the digit
            // set and the cache.
            int firstMin = (mTime.minute / 10);
            int secondMin = (mTime.minute % 10);
            int firstHr = hours / 10;
            int secondHr = hours % 10;

            Resources resources = AnalogWatchFaceService.this.getResources();
            // DRAW Digits on Screen
            // If firstHr does not exist in bitmap[] draw it from Resources
            // Number scaled to 45% and recentered accordingly
            if(numbersBitmap[firstHr]==null) {
                // Loads on demand. A digit missing from the cache is read from the theme set when
                // interactive, or from numberswb when ambient, then scaled and cached.
                if (!isInAmbientMode())
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numbers[firstHr])).getBitmap();
                else
                    numbersBitmap[firstHr] = ((BitmapDrawable) resources.getDrawable(numberswb[firstHr])).getBitmap();

                // The digit is scaled by 0.45 times the ratio of surface width to background
                // width, and the same factor is used for both sides to keep its shape. Example: a
                // 400 px background on a 320 px surface gives 0.36, so a 100x140 digit becomes
                // 36x50.
                numbersBitmapScaled[firstHr] = Bitmap.createScaledBitmap(numbersBitmap[firstHr],
                        (int) (numbersBitmap[firstHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[firstHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true /* filter */);
            }


            if(numbersBitmap[secondHr]==null) {
                if (!isInAmbientMode())
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numbers[secondHr])).getBitmap();
                else
                    numbersBitmap[secondHr] = ((BitmapDrawable) resources.getDrawable(numberswb[secondHr])).getBitmap();
                numbersBitmapScaled[secondHr] = Bitmap.createScaledBitmap(numbersBitmap[secondHr],
                        (int) (numbersBitmap[secondHr].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int) (numbersBitmap[secondHr].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true /* filter */);
            }


        // Horizontal Position of digits 2 ( SPACE + Digit width) + dig width
            int firstLeftScaled = numbersBitmapScaled[secondHr].getWidth() + 5 + numbersBitmapScaled[firstHr].getWidth();
            // The second hour digit ends exactly at centerX. The first sits to its left with a 5
            // px gap, so its left edge lies at centerX minus both widths minus 5. Both cache
            // entries are filled above before these widths are read, even when the first digit is
            // not drawn.
            int secondLeftScaled = numbersBitmapScaled[secondHr].getWidth();

            // The first hour digit is skipped only when it is 0 and LEADING_ZERO_ENABLED is not
            // "O".
            if(firstHr!=0 || (leadingE.equals("O") && firstHr==0)) {
                // The first hour digit is lowered by tan(30°) times the horizontal step to the
                // next digit, so the hour digits follow a line rising 30 degrees to the right.
                // Example: a 36 px digit plus the 5 px gap gives 41 * 0.577, about 23.7 px.
                canvas.drawBitmap(numbersBitmapScaled[firstHr], (centerX - firstLeftScaled), (numbersBitmapScaled[firstHr].getHeight() / 16) + centerY - numbersBitmapScaled[firstHr].getHeight() + (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[secondHr].getWidth() + 5), null);
            }

            // The second hour digit's bottom sits near centerY, shifted down by one sixteenth of
            // the first hour digit's height, in integer pixels.
            canvas.drawBitmap(numbersBitmapScaled[secondHr], centerX - secondLeftScaled, (numbersBitmapScaled[firstHr].getHeight() / 16) + centerY - numbersBitmapScaled[secondHr].getHeight(), null);

            // Minute digits use the same on-demand load and scaling as the hour digits.
            if(numbersBitmap[firstMin]==null) {
                if(!isInAmbientMode())
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numbers[firstMin])).getBitmap();
                else
                    numbersBitmap[firstMin] = ((BitmapDrawable) resources.getDrawable(numberswb[firstMin])).getBitmap();
                numbersBitmapScaled[firstMin] = Bitmap.createScaledBitmap(numbersBitmap[firstMin],
                        (int)(numbersBitmap[firstMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int)(numbersBitmap[firstMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true /* filter */);
            }


            if(numbersBitmap[secondMin]==null){
                if(!isInAmbientMode())
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numbers[secondMin])).getBitmap();
                else
                    numbersBitmap[secondMin] = ((BitmapDrawable) resources.getDrawable(numberswb[secondMin])).getBitmap();
                numbersBitmapScaled[secondMin] = Bitmap.createScaledBitmap(numbersBitmap[secondMin],
                        (int)(numbersBitmap[secondMin].getWidth() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        (int)(numbersBitmap[secondMin].getHeight() * 0.45f * width / mBackgroundBitmap.getWidth()),
                        true /* filter */);
            }

            // The first minute digit starts at centerX. Digit 1 gets its own vertical offset: its
            // top is at centerY - h/18 + h/16 rather than centerY - 2h/9 + h/16. Example: h = 50
            // gives centerY + 1 for digit 1 and centerY - 8 for other digits, using integer
            // division.
            if(firstMin!=1)
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX, centerY - (2*numbersBitmapScaled[firstMin].getHeight() / 9) + (numbersBitmapScaled[firstMin].getHeight() / 16), null);
            else
                canvas.drawBitmap(numbersBitmapScaled[firstMin], centerX, centerY - (numbersBitmapScaled[firstMin].getHeight() / 18) + (numbersBitmapScaled[firstMin].getHeight() / 16), null);
            // The right edge and bottom of the last minute digit, worked out in the branches
            // below, anchor the a.m/p.m text.
            float xAMPM;
            float yAMPM;
            // The second minute digit sits 5 px to the right of the first. It is raised by
            // tan(30°) times that step, which continues the same 30-degree slope as the hour
            // digits.
            if(secondMin!=1) {
                canvas.drawBitmap(numbersBitmapScaled[secondMin], (numbersBitmapScaled[firstMin].getWidth() + centerX + 5), centerY - (2 * numbersBitmapScaled[firstMin].getHeight() / 9) - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight() / 16), null);
                xAMPM=numbersBitmapScaled[firstMin].getWidth()+centerX + 5+numbersBitmapScaled[secondMin].getWidth();
                yAMPM=centerY - (2 * numbersBitmapScaled[firstMin].getHeight() / 9) - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight() / 16)+numbersBitmapScaled[secondMin].getHeight();
            }else {
                canvas.drawBitmap(numbersBitmapScaled[secondMin], (numbersBitmapScaled[firstMin].getWidth() + centerX + 5), centerY - (numbersBitmapScaled[firstMin].getHeight() / 18) - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight() / 16), null);
                xAMPM=numbersBitmapScaled[firstMin].getWidth()+centerX + 5+numbersBitmapScaled[secondMin].getWidth();
                yAMPM=centerY - (numbersBitmapScaled[firstMin].getHeight() / 18) - (float) Math.tan(Math.toRadians(30)) * (numbersBitmapScaled[firstMin].getWidth() + 5) + (numbersBitmapScaled[firstMin].getHeight() / 16)+numbersBitmapScaled[secondMin].getHeight();
            }

            // DRAW AM/PM
            if(!ampmE.equals("O")) {
                String ampm = "";
                // The label follows the 24-hour mTime.hour, not the converted hours, so 12:xx
                // reads p.m and 0:xx reads a.m.
                if(mTime.hour>=12)
                    ampm="p.m";
                else
                    ampm="a.m";

                Rect boundsTemp=new Rect();
                // The text is measured so that its centre-aligned drawing starts just past the
                // digit.
                mDateTextPaint.getTextBounds(ampm, 0, ampm.length(), boundsTemp);

                // The paint is centre-aligned, so adding half the text width plus 3 puts the
                // text's left edge 3 px right of the last digit. The baseline stays at that
                // digit's bottom.
                xAMPM+=boundsTemp.width()/2+3;
                // No blurred shadow in ambient mode
                if(!isInAmbientMode())
                    canvas.drawText(ampm, xAMPM,yAMPM,mDateTextBlurPaint);
                // The sharp text is always drawn. In ambient mode it may lack anti-aliasing, as
                // set in onAmbientModeChanged.
                canvas.drawText(ampm, xAMPM,yAMPM,mDateTextPaint);
            }



             // Date and battery text appear only when interactive.
             if(!isInAmbientMode()) {
                // The pattern gives a short weekday, a two-digit day and a short month name in the
                // default locale.
                SimpleDateFormat timeFormat = new SimpleDateFormat("EEE dd MMM");
                Date dt = new Date();
                String strValue = timeFormat.format(dt);

                // The save and restore bracket the rotation, so the rotation affects only the date
                // and battery text.
                canvas.save();
                // A negative angle rotates counter-clockwise about the centre, so the text lines
                // rise to the right like the digits.
                canvas.rotate(-30, centerX, centerY);

                Rect boundsTemp=new Rect();
                mDateTextPaint.getTextBounds(strValue, 0, strValue.length(), boundsTemp);

                // With centre alignment, x = centerX + width/2 + 20 puts the date's left edge 20
                // px right of the centre along the rotated axis, with its baseline 5 px above the
                // centre.
                if(dateE.equals("O")) {
                    canvas.drawText(mTime.format(strValue), centerX + boundsTemp.width() / 2 + 20, centerY - 5, mDateTextBlurPaint);
                    canvas.drawText(mTime.format(strValue), centerX + boundsTemp.width() / 2 + 20, centerY - 5, mDateTextPaint);
                }
                // Battery text is shown only after the battery receiver has reported a level and
                // BATLVL_ENABLED is "O".
                if(batLev!=-1 && batE.equals("O"))
                {
                    Rect boundsTemp1=new Rect();
                    // The raw "level" extra is printed as is, followed by a percent sign.
                    String batLevelS = "Bat : "+Integer.toString(batLev);
                    batLevelS+="%";
                    mDateTextPaint.getTextBounds(batLevelS,0,batLevelS.length(),boundsTemp1);
                    // The text's right edge sits 20 px left of the centre, and its baseline lies
                    // one text height plus 4 px below the centre, so it mirrors the date across
                    // the centre.
                    canvas.drawText(batLevelS, centerX-boundsTemp1.width()/2-20, boundsTemp1.height() + centerY + 4, mDateTextBlurPaint);
                    canvas.drawText(batLevelS, centerX-boundsTemp1.width()/2-20, boundsTemp1.height() + centerY + 4, mDateTextPaint);
                }
                // Restores the unrotated canvas saved before the text was drawn.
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
                // The time zone receiver is attached only while visible, and the zone is refreshed
                // on return below.
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                // When hidden, the receiver is detached through the guarded helper, which ignores
                // repeat calls.
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        // register receiver to update time
        private void registerReceiver() {
            // An early return keeps a second registration from happening when the face becomes
            // visible again without having been hidden.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AnalogWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }
        // unregister receiver to update time
        private void unregisterReceiver() {
            // The guard skips unregistering a receiver that is not registered, which the platform
            // would reject with an exception.
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AnalogWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }
            // Any pending message is cleared first, so calling this repeatedly never leaves two
            // redraw chains running.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // An immediate message draws at once. The handler then schedules the aligned
                // follow-ups.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The handler loop runs only when the face is both visible and interactive.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onConnected(Bundle bundle) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + bundle);
            }
            // The listener is added only after the connection succeeds. onDestroy removes it while
            // still connected.
            Wearable.DataApi.addListener(mGoogleApiClient, this);
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + i);
            }
        }

        /**
         * Reacts only to a changed item at path "/theme". Its DataMap is logged but not stored.
         * Emptying the digit caches makes the next draw reload the digits from themes[POP_THEME].
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Receive date changed");
            }
            try {
                for (DataEvent dataEvent : dataEvents) {
                    // Deleted items and other event types are ignored.
                    if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                        DataItem dataItem = dataEvent.getDataItem();
                        if (dataItem.getUri().getPath().equals("/theme")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                            DataMap config = dataMapItem.getDataMap();
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Config DataItem updated:" + config);
                            }
                            // All ten slots of both caches are cleared, because the cache holds
                            // digits by value, not by theme.
                            for(int i=0;i<10;i++){
                                numbersBitmap[i] = null;
                                numbersBitmapScaled[i] = null;
                            }

                            invalidate();
                            // After one matching item the loop stops, since a single cache reset
                            // covers any number of "/theme" updates in the batch.
                            break;
                        }
                    }
                }
            }
            finally {
                // The finally block releases the buffer even if processing throws.
                dataEvents.close();
            }
        }
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + connectionResult);
            }
        }

        /**
         * Registered in onCreate and unregistered in onDestroy, so it lives for the whole engine.
         */
        private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // batLev stays -1 if the extra is missing, and that value hides the battery text
                // in onDraw.
                batLev = intent.getIntExtra("level", -1);
            }
        };

    }


}
