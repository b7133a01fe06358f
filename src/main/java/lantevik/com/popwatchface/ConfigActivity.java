/*
 * Builds the watch face's settings screen as a one-row pager of six pages. Each page shows one
 * setting's label with its current value, plus an icon that changes that value when tapped. Five
 * settings are on/off flags, stored as "O" or "N" strings in the default SharedPreferences; the
 * theme is stored there as an int id. A theme change is also pushed through the Wearable Data API
 * under path "/theme" with THEME_KEY. The GoogleApiClient that push uses is built in onCreate,
 * connected in onStart and disconnected in onStop.
 */
package lantevik.com.popwatchface;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Hosts the pager and owns the GoogleApiClient; the pager's tap handlers call back into sendTheme,
 * so the client must be built before any page can be tapped.
 */
public class ConfigActivity extends Activity implements WearableListView.ClickListener  {

    /**
     * The key to store/receive which theme was selected
     */
    public static final String THEME_KEY = "lantevik.com.popwatchface.key.theme";

    /**
     * Setting labels indexed by pager column: 0 theme, 1 am/pm, 2 date, 3 battery, 4 sweep, 5
     * leading zero. The order must match the column branches in instantiateItem.
     */
    String[] elements;
    /**
     * Theme display names indexed by theme id, so watchfaces[theme] is the name shown for the
     * stored POP_THEME value.
     */
    String[] watchfaces;
    /**
     * Theme ids 0 to 15, in the same order as watchfaces and icons.
     */
    int[] facescodes;
    /**
     * Preview drawables indexed by theme id, parallel to watchfaces; entry N must show the theme
     * named by watchfaces[N].
     */
    int[] icons;

    private static final String TAG = "ConfigActivity";

    // GoogleApiClient

    private GoogleApiClient mGoogleApiClient;
    private TextView mTextView;

    /**
     * Theme id
     */
    public static final int THEME_PARTY = 0;
    /**
     * Each theme id is also an array index into watchfaces and icons, so ids must stay contiguous
     * from 0.
     */
    public static final int THEME_CANDY = 1;
    public static final int THEME_AUTUMN = 2;
    public static final int THEME_RETRO = 3;
    public static final int THEME_DARK = 4;
    public static final int THEME_AZUR = 5;
    public static final int THEME_BLUE = 6;
    public static final int THEME_CIEL = 7;
    public static final int THEME_GREEN = 8;
    public static final int THEME_LIGHTGREEN = 9;
    public static final int THEME_ORANGE = 10;
    public static final int THEME_PINK = 11;
    public static final int THEME_RED = 12;
    public static final int THEME_VELVET = 13;
    public static final int THEME_YELLOW = 14;
    public static final int THEME_LCD = 15;
    /**
     * Not a theme but the theme count; the theme tap handler wraps to THEME_PARTY when
     * incrementing reaches this value.
     */
    public static final int THEME_TOTALS = 16;

    //Settings id
    public static final String POP_THEME = "POP_THEME";
    /**
     * Preference keys; all except POP_THEME hold OUI or NON strings, and POP_THEME holds an int.
     */
    public static final String BATLVL_ENABLED = "BATLVL_ENABLED";
    public static final String DATE_ENABLED = "DATE_ENABLED";
    public static final String SWEEP_ENABLED = "SWEEP_ENABLED";
    public static final String AMPM_ENABLED = "AMPM_ENABLED";
    public static final String LEADING_ZERO_ENABLED = "LEADING_ZERO_ENABLED";
    /**
     * The two stored flag values; every check compares against OUI with equals, so any other
     * stored string reads as off.
     */
    public static final String NON = "N";
    public static final String OUI = "O";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // Built in column order so instantiateItem can use elements[col] directly as the page
        // label.
        elements = new String[]{getResources().getString(R.string.chkbox_theme),
                getResources().getString(R.string.chkbox_ampm),
                getResources().getString(R.string.chkbox_show_date), getResources().getString(R.string.chkbox_show_batlvl),
                getResources().getString(R.string.chkbox_sweep), getResources().getString(R.string.chkbox_leading)};

        watchfaces = new String[]{getResources().getString(R.string.analog_name1), getResources().getString(R.string.analog_name2),
                getResources().getString(R.string.analog_name3), getResources().getString(R.string.analog_name4),
                getResources().getString(R.string.analog_name5), getResources().getString(R.string.analog_name6),
                getResources().getString(R.string.analog_name7), getResources().getString(R.string.analog_name8),
                getResources().getString(R.string.analog_name9), getResources().getString(R.string.analog_name10),
                getResources().getString(R.string.analog_name11), getResources().getString(R.string.analog_name12),
                getResources().getString(R.string.analog_name13), getResources().getString(R.string.analog_name14),
                getResources().getString(R.string.analog_name15), getResources().getString(R.string.analog_name16),
        };

        // Sixteen ids, matching the sixteen names and sixteen icons.
        facescodes = new int[]{THEME_PARTY, THEME_CANDY, THEME_AUTUMN, THEME_RETRO,
                THEME_DARK, THEME_AZUR, THEME_BLUE,
                THEME_CIEL, THEME_GREEN, THEME_LIGHTGREEN,
                THEME_ORANGE, THEME_PINK, THEME_RED, THEME_VELVET, THEME_YELLOW,
                THEME_LCD};

        icons = new int[]{R.drawable.party, R.drawable.candy, R.drawable.autumn, R.drawable.retro,
                R.drawable.dark, R.drawable.azur, R.drawable.blue,
                R.drawable.ciel, R.drawable.green, R.drawable.lightgreen,
                R.drawable.orange, R.drawable.pink, R.drawable.red, R.drawable.velvet, R.drawable.yellow,
                R.drawable.lcd};


        // The client is only built here; it is connected in onStart, so sendTheme relies on the
        // activity having started.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // Logs only when DEBUG logging is enabled for TAG; the callbacks do
                        // nothing else.
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnected: " + connectionHint);
                        }
                    }
                    @Override
                    public void onConnectionSuspended(int cause) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnectionSuspended: " + cause);
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onConnectionFailed: " + result);
                        }
                    }
                })
                .addApi(Wearable.API)
                .build();

        // The adapter supplies the pages, and the dots indicator follows the pager's current
        // column.
        GridViewPager pager =(GridViewPager) findViewById(R.id.pager);
        MyGridViewPagerAdapter myAdapter = new MyGridViewPagerAdapter();
        pager.setAdapter(myAdapter);
        DotsPageIndicator dots = (DotsPageIndicator) findViewById(R.id.indicator);
        dots.setPager(pager);
    }

    /**
     * Builds each page on demand from the current preferences, so a page recreated after scrolling
     * away shows the latest stored values.
     */
    private class MyGridViewPagerAdapter extends GridPagerAdapter {

        @Override
        public int getColumnCount(int row) {
            // Six columns, one per entry in elements, each handled by one branch of
            // instantiateItem.
            return 6;
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        protected Object instantiateItem(ViewGroup container, final int row, final int col) {

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // Inflated without attaching to the container, because instantiateItem adds the view
            // itself just before returning it.
            final View view = inflater.inflate(R.layout.list_item, container, false);

            final TextView textView = (TextView) view.findViewById(R.id.name);
            final ImageView iconView = (ImageView) view.findViewById(R.id.circle);

            // Snapshot used only for the initial display. The click handlers read the preferences
            // again, so repeated taps on the same page toggle from the latest stored value, not
            // from this snapshot.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Default values: date, battery and leading zero start on; sweep and am/pm start off.
            // Each default must match the one used in the matching click handler, or the first tap
            // could act against the state shown.
            final String dateE = settings.getString(DATE_ENABLED, OUI);
            final String batE = settings.getString(BATLVL_ENABLED, OUI);
            final String sweepE = settings.getString(SWEEP_ENABLED, NON);
            final String ampmE = settings.getString(AMPM_ENABLED, NON);
            final String leadingE = settings.getString(LEADING_ZERO_ENABLED, OUI);
            // Stored theme id, 0 when unset; it is used directly as an index into watchfaces and
            // icons.
            int theme = settings.getInt(POP_THEME, THEME_PARTY);

            // Theme page: the label reads "label/theme name" and the icon previews the current
            // theme; each tap advances to the next theme.
            if (col == 0) {
                textView.setText(elements[col]+"/"+watchfaces[theme]);
                iconView.setImageResource(icons[theme]);
                iconView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Reads the stored theme again instead of using the value captured when
                        // the page was built, so successive taps move forward one theme each.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        int theme = settings.getInt(POP_THEME, THEME_PARTY);
                        SharedPreferences.Editor editor = settings.edit();
                        // Cycles through ids 0 to 15; for example theme 15 becomes 16, which
                        // equals THEME_TOTALS, so it wraps to 0.
                        theme++;
                        if (theme == THEME_TOTALS) {
                            theme = THEME_PARTY;
                        }
                        textView.setText(elements[col]+"/"+watchfaces[theme]);
                        editor.putInt(POP_THEME,theme);
                        iconView.setImageResource(icons[theme]);

                        // Pushes the new id to the data layer; the local commit below saves the
                        // same value, so both places hold the same theme.
                        sendTheme(theme);

                        //Apply the editor
                        editor.commit();
                    }

                });

            }
            else if (col == 2) {
                // Date page: "O" shows the day icon and ON; anything else shows the sday icon and
                // OFF.
                if (dateE.equals(OUI)) {
                    iconView.setImageResource(R.drawable.day);
                    textView.setText(elements[col]+"/ON");
                } else {
                    iconView.setImageResource(R.drawable.sday);
                    textView.setText(elements[col]+"/OFF");
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        // Rereads the stored flag so each tap flips from the current value.
                        final String dateE = settings.getString(DATE_ENABLED, OUI);
                        SharedPreferences.Editor editor = settings.edit();
                        // commit writes synchronously before the icon and label change, so the
                        // page never shows a value that has not been stored.
                        if (dateE.equals(OUI)) {
                            editor.putString(DATE_ENABLED, NON);
                            editor.commit();
                            iconView.setImageResource(R.drawable.sday);
                            textView.setText(elements[col]+"/OFF");
                        } else {
                            editor.putString(DATE_ENABLED, OUI);
                            editor.commit();
                            iconView.setImageResource(R.drawable.day);
                            textView.setText(elements[col]+"/ON");

                        }

                    }

                });

            }
            else if (col == 3) {
                // Battery page, same toggle pattern as the date page, with the bat and sbat icons.
                if (batE.equals(OUI)) {
                    iconView.setImageResource(R.drawable.bat);
                    textView.setText(elements[col]+"/ON");
                } else {
                    iconView.setImageResource(R.drawable.sbat);
                    textView.setText(elements[col]+"/OFF");
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Default OUI here must stay in step with the default read when the page
                        // is built.
                        final String batE = settings.getString(BATLVL_ENABLED, OUI);
                        SharedPreferences.Editor editor = settings.edit();
                        if (batE.equals(OUI)) {
                            editor.putString(BATLVL_ENABLED, NON);
                            editor.commit();
                            iconView.setImageResource(R.drawable.sbat);
                            textView.setText(elements[col]+"/OFF");


                        } else {
                            editor.putString(BATLVL_ENABLED, OUI);
                            editor.commit();
                            iconView.setImageResource(R.drawable.bat);
                            textView.setText(elements[col]+"/ON");
                        }

                    }

                });

            }
            else if (col == 4) {
                // Sweep page: off by default, so a first tap on a fresh install turns it on.
                if (sweepE.equals(OUI)) {
                    iconView.setImageResource(R.drawable.smooth);
                    textView.setText(elements[col]+"/ON");
                } else {
                    iconView.setImageResource(R.drawable.ssmooth);
                    textView.setText(elements[col]+"/OFF");
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        // Default NON mirrors the default used in the initial display.
                        final String sweepE = settings.getString(SWEEP_ENABLED, NON);
                        SharedPreferences.Editor editor = settings.edit();
                        if (sweepE.equals(OUI)) {
                            editor.putString(SWEEP_ENABLED, NON);
                            editor.commit();
                            iconView.setImageResource(R.drawable.ssmooth);
                            textView.setText(elements[col]+"/OFF");
                        } else {
                            editor.putString(SWEEP_ENABLED, OUI);
                            editor.commit();
                            iconView.setImageResource(R.drawable.smooth);
                            textView.setText(elements[col]+"/ON");

                        }

                    }

                });

            }
            else if (col == 1) {
                // Am/pm page: a stored "O" is shown as 24H with the sampm icon, and "N" as 12H
                // with the ampm icon, so the default NON displays 12H.
                if (ampmE.equals(OUI)) {
                    iconView.setImageResource(R.drawable.sampm);
                    textView.setText(elements[col]+"/24H");
                } else {
                    iconView.setImageResource(R.drawable.ampm);
                    textView.setText(elements[col]+"/12H");
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final String ampmE = settings.getString(AMPM_ENABLED, NON);
                        SharedPreferences.Editor editor = settings.edit();
                        // Flips the stored flag and switches the icon and label to match: O to N
                        // shows 12H, N to O shows 24H.
                        if (ampmE.equals(OUI)) {
                            editor.putString(AMPM_ENABLED, NON);
                            editor.commit();
                            iconView.setImageResource(R.drawable.ampm);
                            textView.setText(elements[col]+"/12H");
                        } else {
                            editor.putString(AMPM_ENABLED, OUI);
                            editor.commit();
                            iconView.setImageResource(R.drawable.sampm);
                            textView.setText(elements[col]+"/24H");
                        }
                    }

                });

            }
            else if (col == 5) {
                // Leading-zero page: on by default, using the leading_on and leading_off icons.
                if (leadingE.equals(OUI)) {
                    iconView.setImageResource(R.drawable.leading_on);
                    textView.setText(elements[col]+"/ON");
                } else {
                    iconView.setImageResource(R.drawable.leading_off);
                    textView.setText(elements[col]+"/OFF");
                }
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Same default OUI as the initial read, so the first tap turns leading
                        // zeros off.
                        final String leadingE = settings.getString(LEADING_ZERO_ENABLED, OUI);
                        SharedPreferences.Editor editor = settings.edit();
                        if (leadingE.equals(OUI)) {
                            editor.putString(LEADING_ZERO_ENABLED, NON);
                            editor.commit();
                            iconView.setImageResource(R.drawable.leading_off);
                            textView.setText(elements[col]+"/OFF");
                        } else {
                            editor.putString(LEADING_ZERO_ENABLED, OUI);
                            editor.commit();
                            iconView.setImageResource(R.drawable.leading_on);
                            textView.setText(elements[col]+"/ON");
                        }
                    }

                });

            }

            // Returns the page view itself as the item object, which is what isViewFromObject
            // checks and what destroyItem casts back to a View.
            container.addView(view);
            return view;
        }

        @Override
        protected void destroyItem(ViewGroup container, int row, int col, Object view) {
            // Removes the page; the pager builds it again from stored preferences when it comes
            // back into view.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, valid because instantiateItem returns the inflated view as its
            // object.
            return view == object;
        }

    }

    @Override //GoogleApi
    protected void onStart() {
        super.onStart();
        // Connects each time the activity becomes visible, pairing with the disconnect in onStop.
        mGoogleApiClient.connect();
    }

    @Override //GoogleApi
    protected void onStop() {
        // Disconnects only an existing, connected client.
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        Integer tag = (Integer) v.itemView.getTag();
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    /**
     * Wraps the theme id in a data map at path "/theme" under THEME_KEY. It then submits the data
     * map to the Wearable Data API through mGoogleApiClient; the returned result is not waited on.
     */
    private void sendTheme(int theme) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/theme");
        putDataMapReq.getDataMap().putInt(THEME_KEY,theme);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
    }

}
