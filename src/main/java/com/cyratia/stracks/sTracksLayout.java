/*
 * Builds and refreshes the activity's whole screen: nine pages held in view[] and shown through a
 * ViewPager, grids of data fields, line and bar charts, the map with its overlay, three bottom
 * buttons and a title bar. layout_init creates the pages and wires every listener. It then resets
 * the layout to defaults, overlays the values saved in shared preferences, builds each page's
 * field grid with layout_data_init and finally starts the pager. After that, update_view
 * dispatches on current_view to refresh only the visible page. update_text turns a numeric data
 * selection into a formatted value in metric or imperial units. Layout state such as field counts,
 * selections, colors, visibility and button actions lives in arrays indexed by page, and
 * layout_save and layout_load write and read it under fixed preference keys.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyratia.map.MapOverlay;
import com.cyratia.share.activity.ColorPickerActivity;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartViewVerticalLabels;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share.compat.HtmlCompat;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.maps.MapGestureListener;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share.system.MyThread;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Abstract layout layer of the activity. Nearly all the state it reads and writes, such as view,
 * data_select, map_view and the sensor values, is inherited, so one page index v or current_view
 * selects the same slot in every per-page array.
 */
public abstract class sTracksLayout extends sTracksAccount {

    /*--------------------------------------------------------------------------*/

    void config_srtm3_tile(double latitude, double longitude)
    {
        // Copies the arguments into finals so they can be used in the code below; the tile itself
        // is picked from the whole degrees south-west of the point.
        final double lat = latitude;
        final double lon = longitude;

        // Casting to int truncates toward zero, so negative values are lowered by one to reach the
        // tile corner below: latitude -0.5 gives 0 and then -1. A latitude of exactly -1.0 gives
        // -2, because the decrement runs for any negative value.
        int i_lat = (int)lat;
        if(lat<0)i_lat--;
        int i_lon = (int)lon;
        if(lon<0)i_lon--;

        final String tile_name;
        // Builds the tile name from hemisphere letters and absolute corner degrees. For example,
        // latitude 47.3 and longitude -122.4 give i_lat 47 and i_lon -123, which produces
        // "N47W123".
        if(i_lat>=0) {
            if(i_lon>=0) {
                tile_name = format("N%02dE%03d", i_lat, i_lon);
            }
            else {
                tile_name = format("N%02dW%03d", i_lat, -i_lon);
            }
        }
        else {
            if(i_lon>=0) {
                tile_name = format("S%02dE%03d", -i_lat, i_lon);
            }
            else {
                tile_name = format("S%02dW%03d", -i_lat, -i_lon);
            }
        }

        // The tile is kept as a zipped height file named after the tile inside srtm3_folder;
        // whether it exists decides between deleting and downloading below.
        final File file = new File(srtm3_folder,tile_name+".hgt.zip");
        // Marks the tile as selected so the overlay highlights it while the worker thread runs;
        // the mark is cleared again at the end of that thread.
        map_overlay.set_selected_tile(tile_name);
        map_overlay.invalidate();
        map_view.postInvalidate();

        String server_url = xserver_host + "/local/data/SRTM3/all";
        // Anonymous subclass that routes the matrix's log and error output into the activity log,
        // with errors prefixed so they can be told apart.
        final srtm3Matrix srtm3_matrix = new srtm3Matrix(srtm3_folder,home_loc,server_url)
        {
            @Override
            protected void write_log(String string) {
                log(string);
            }

            @Override
            protected void show_error(String string) {
                log("srtm3Matrix: "+string);
            }
        };

        // The file work runs on its own thread so the download does not block the UI. An existing
        // file is deleted, which makes a second tap on a tile remove it. A missing file is
        // downloaded with progress shown in progressBarDialog.
        new MyThread()
        {
            public void run()
            {
                if(file.exists()) {
                    show_toast("Delete "+file.getName());
                    file.delete();
                    sleep(1500);
                }
                else {
                    show_toast("Download "+file.getName());
                    boolean downloaded = srtm3_matrix.download_tile(file,progressBarDialog);
                    // On a failed download the user gets an acknowledge message, and the method
                    // returns before the highlight is cleared.
                    if(!downloaded) {
                        acknowledge(file.getName(),"Download failed.");
                        return;
                    }
                    // Short pauses after both delete and download keep the highlight visible for a
                    // moment before it is cleared.
                    sleep(500);
                }
                // postInvalidate is used for the map view because this runs on the worker thread,
                // not the UI thread.
                map_overlay.set_selected_tile("");
                map_overlay.invalidate();
                map_view.postInvalidate();
            }
        }.start();

    }

    /*--------------------------------------------------------------------------*/


    /* disable hardware accelleration  */
    void disable_hw_acceleration(View view)
    {
        // A software layer type turns off hardware acceleration for this one view only; other
        // views keep their default.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public Bitmap create_bitmap
    (int resource_id, int red_fact, int green_fact, int blue_fact, float alpha_fact)
    {
        // Decodes the resource as the source image and draws it through a color filter into a new
        // ARGB_8888 bitmap of the same size.
        Bitmap bmap = BitmapFactory.decodeResource(getResources(),resource_id);
        Bitmap mbmap = Bitmap.createBitmap(bmap.getWidth(), bmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mbmap);
        Paint filter = new Paint();
        // Color matrix rows are R, G, B, A and the fifth column is an added constant. Every color
        // input coefficient is zero, so each pixel's RGB becomes exactly red_fact, green_fact and
        // blue_fact (0 to 255), and the new alpha is the source alpha times alpha_fact, clamped at
        // 255. For example, factors (80,80,80,1.0) give a grey silhouette with the original
        // transparency. With an alpha factor of 2.5, half-transparent edges become opaque.
        float array[] = { 0, 0, 0, 0, red_fact, 0, 0, 0, 0, green_fact, 0, 0, 0, 0, blue_fact,  0, 0, 0, alpha_fact, 0 };
        filter.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(array)));
        canvas.drawBitmap(bmap, 0, 0, filter);

        return mbmap;

    }

    /*--------------------------------------------------------------------------*/
    /* data formatting */

    String speed_string(double speed, int d_speed, boolean wide)
    {
        // Converts m/s to km/h by 3.6, then to mph with the mile factor when unit_system is 1. For
        // example, 10 m/s gives 36.0 km/h or 22.4 mph.
        String speed_fmt;
        double factor = 3.6;
        if(unit_system == 1) factor *= 0.621371192;
        speed *= factor;

        // Whole numbers are used when no decimals are requested or from 100 upwards. The field is
        // four characters plus two spaces, and the wide variant adds a third space under 9.5 so
        // single-digit values keep a similar width. For example, 5.0 wide with one decimal yields
        // " 5.0   ".
        if(d_speed == 0 || speed >= 100) speed_fmt = "%4.0f  ";
        else speed_fmt = "%4.1f  ";
        if(wide && speed < 9.5) speed_fmt = speed_fmt+" ";
        return format(speed_fmt,speed);
    }

    /**
     * Formats a heart rate in centred style. Values of zero or below mean no reading and show
     * "---". Otherwise it adds 0.49 and truncates, so 72.5 becomes 72 but 72.51 becomes 73.
     */
    void update_hrate(DataView compass_view, double hrate, boolean large)
    {
        /* large display */
        compass_view.setCenter(true);

        if(hrate>0) {
            compass_view.setUnit("bpm");
            compass_view.setValue(format("%3d ",(int)(hrate+0.49f)));
        }
        else {
            compass_view.setValue("---");
        }
    }

    /**
     * Same rounding and "---" rule as the heart rate: 249.6 watts add up to 250.09 and display as
     * "250" with unit Watt.
     */
    void update_power(DataView compass_view, double power, boolean large)
    {
        /* large display */
        compass_view.setCenter(true);

        if(power>0) {
            compass_view.setUnit("Watt");
            compass_view.setValue(format("%d",(int)(power+0.49f)));
        }
        else {
            compass_view.setValue("---");
        }
    }

    /**
     * Cadence uses the same round-by-0.49 rule as power and heart rate, with the unit rpm.
     */
    void update_cadence(DataView compass_view, double cadence, boolean large)
    {
        /* large display */
        compass_view.setCenter(true);

        if(cadence>0) {
            compass_view.setUnit("rpm");
            compass_view.setValue(format("%d",(int)(cadence+0.49f)));
        }
        else {
            compass_view.setValue("---");
        }
    }

    /**
     * Torque keeps one decimal and is not centred; zero or negative shows "---".
     */
    void update_torque(DataView compass_view, double torque, boolean large)
    {
        if(torque>0) {
            compass_view.setUnit("Nm");
            compass_view.setValue(format("%.1f",torque));
        }
        else {
            compass_view.setValue("---");
        }
    }

    void update_pressure(DataView compass_view, double pressure, boolean large)
    {
        // Without a barometer sensor, or with a pressure of exactly zero, only the placeholder is
        // shown. The large variant shows three decimals with no unit. The small variant shows
        // whole hPa.
        if(barometer==null || pressure==0)
        {
            compass_view.setCenter(true);
            compass_view.setValue("---");
        }
        else if(large) {
            compass_view.setUnit(null);
            compass_view.setCenter(true);
            compass_view.setValue(format("%.3f",pressure));
        }
        else {
            compass_view.setUnit("hPa");
            compass_view.setValue(format("%.0f",pressure));
            compass_view.setValue(format("%.0f",pressure));
        }
    }

    void update_dist(DataView compass_view, double dist, boolean large)
    {
        // -9999 is the shared marker for "no value". Known distances are shown as whole metres, or
        // as feet after dividing by 0.3048, so 100 m shows as 328 ft.
        if(dist!=-9999)
        {
            compass_view.setUnit(unit_system==0 ? "m" : "ft");
            compass_view.setValue(format("%.0f",unit_system==1 ? dist/0.3048 : dist));
        }
        else {
            /* large display */
            compass_view.setCenter(true);
            compass_view.setValue("---");
        }
    }

    /**
     * Variant for the altitude and ascent diagnostics. It always clears the unit and centres,
     * shows one decimal and does no unit conversion. -9999 still maps to "---".
     */
    void update_dist1(DataView compass_view, double dist)
    {
        /* large display */
        compass_view.setUnit(null);
        compass_view.setCenter(true);

        if(dist!=-9999)
        {
            compass_view.setValue(format("%.1f",dist));
        }
        else {
            compass_view.setValue("---");
        }
    }

    /*--------------------------------------------------------------------------*/

    void update_text(int view_num, int data_select, DataView compass_view, boolean large)
        /*  view_num  :  layout page   */
        /*  data_select    :  data selection (0,1,...,NUM_DATA_SELECT-1)   */
    {

        // Scratch values start at the -9999 no-value marker; only some cases below fill them.
        double value1 = -9999;
        double value2 = -9999;

        // The label comes from data_label by selection index. For sensor selections, connected
        // device names are appended. Heart rate can get both an ANT name and "(BT)" when both
        // device names are non-empty.
        String label = data_label[data_select];
        if(data_select==22) {
            if(!ant_hrate_device_name.equals("")) {
                label += " (" + ant_hrate_device_name + ")";
            }
            if(!bt_hrate_device_name.equals("")) {
                label += " (BT)";
            }
        }
        if(data_select==30) {
            if(!ant_power_device_name.equals("")) {
                label += "  (" + ant_power_device_name + ")";
            }
            if(!bt_power_device_name.equals("")) {
                label += "  (BT)";
            }
        }
        if(data_select==33)
        {
            if(!ant_cadence_device_name.equals("")) {
                label += "  (" + ant_cadence_device_name + ")";
            }

        }
        // Altitude and ascent labels name the source in priority order: barometer only when a
        // sensor exists and use_barometer_altitude is set, then SRTM3 if enabled, otherwise GPS.
        if(data_select==9 || data_select==10)
        {
            if(barometer!=null && use_barometer_altitude) {
                label += "  (baro)";
            }
            else if(use_srtm3_altitude) {
                label += "  (srtm3)";
            }
            else {
                label += "  (gps)";
            }
        }

        // Every display property is reset before the switch because the same DataView is reused
        // each refresh and may hold a different selection than last time. Without this, a unit,
        // marker or size factor from an earlier selection would carry over.
        compass_view.setFont(tf_data);
        if(view_show_labels[view_num])
            compass_view.setLabel(label);
        else
            compass_view.setLabel("");
        compass_view.setUnit(null);
        compass_view.setCenter(false);
        compass_view.setMarker(false);
        compass_view.setTextSizeFactor(1.0f);
        compass_view.setValueSizeFactor(1.0f);

        // large is true when the field is alone in its row (see update_values); it enlarges the
        // value by 1.2 and centres it.
        if(large) {
            /* large display  */
            compass_view.setValueSizeFactor(1.2f);
            compass_view.setCenter(true);
        }

        // Each case fills value and unit for one data selection index. The numbered comments on
        // the cases name the quantity. Unknown indices fall to default and leave the field blank
        // apart from the label.
        switch(data_select)
        {
            case 0:    // no data
                compass_view.setValue("");
                break;
            case 1:    // total distance
            case 27:   // home distance
            case 37:   // lap distance
            case 54:   // course total distance
            case 55:   // course remaining distance
            case 60:   // distance to course
            case 62:   // wheel distance
                // The distance is chosen by a chain of overrides. It starts from home_distance.
                // Any selection other than 27 switches to total_dist. Lap distance subtracts the
                // total at lap start, so 12500 m total with lap_dist 10000 gives 2500 m. The
                // course and wheel selections replace the value entirely.
                double dist = this.home_distance;
                if(data_select!=27) dist = this.total_dist;
                if(data_select==37) dist -= this.lap_dist;
                if(data_select==54) dist = this.course_total_dist;
                if(data_select==55) dist = this.course_remaining_dist;
                if(data_select==60) dist = this.course_dist_to_course;
                if(data_select==62) dist = this.current_wheel_dist;
                if(dist==-9999)
                {
                    /* large display */
                    compass_view.setCenter(true);
                    compass_view.setValue("---");
                    break;
                }
                // The conversion to feet happens before the 1000 threshold, so the switch to miles
                // is decided in displayed units.
                if(unit_system==1) dist /= 0.3048;

                String value;
                // Below 1000 the value is shown as whole metres or feet. Otherwise it is divided
                // by 1000 for km or by the feet-per-mile constant for miles. For example, 2500 m
                // shows "2.50" km when large (below 10 keeps two decimals) or "2.5" km when small,
                // and in imperial units it becomes 8202 ft, which shows "1.55" mi when large.
                if(dist < 1000)
                {
                    compass_view.setUnit(unit_system==0 ? "m":"ft");
                    value = format("%.0f",dist);
                }
                else {
                    dist = dist / (unit_system==0 ? 1000 : 5279.987);
                    compass_view.setUnit(unit_system==0 ? "km":"mi");
                    value = dist<10 && large ? format("%.2f",dist) : format("%.1f",dist);
                }
                if(large) compass_view.setCenter(true);
                compass_view.setValue(value);
                break;
            case 2:    // total time
            {
                /* long format */
                long total_time = this.total_time + (current_break < break_limit ? current_break : 0);
                long break_time = this.break_time + (current_break >= break_limit ? current_break : 0);

                String time_string = time_to_hms(total_time);
                // Breaks shorter than one hour (3600000 ms) use the short m:s form. The small
                // display trims the last three characters of the h:m:s string, and any break is
                // shown after the value as "+" plus the break time.
                String break_string = break_time < 3600000 ? time_to_ms(break_time) : time_to_hms(break_time);
                if(!large) time_string = time_string.substring(0,time_string.length()-3);
                compass_view.setCenter(true);
                if(break_time>0) compass_view.setUnit("+"+break_string);
                compass_view.setValue(time_string);
                break;
            }
            case 3:    // total break time
            {
                // Applies the same break_limit rule as case 2 to decide whether the current pause
                // already counts as a break.
                long break_time = this.break_time + (current_break >= break_limit ? current_break : 0);

                compass_view.setCenter(true);
                if(break_time < 3600000) compass_view.setValue(time_to_ms(break_time));
                else compass_view.setValue(time_to_hms(break_time));
                break;
            }
            case 4:    // time
            {
                // Reads the local wall clock each refresh; seconds appear only in the large
                // layout.
                Date date = new GregorianCalendar().getTime();
                /* large display */
                compass_view.setCenter(true);
                if(large) compass_view.setValue(new SimpleDateFormat("HH:mm:ss").format(date));
                else      compass_view.setValue(new SimpleDateFormat("HH:mm").format(date));
                break;
            }
            case 5:    // date
            {
                Date date = new GregorianCalendar().getTime();
                String date_string = new SimpleDateFormat("dd.MM.yyyy").format(date);
                compass_view.setCenter(true);
                compass_view.setValue(date_string);
                break;
            }
            case 6:  // current speed
            case 7:  // average speed
            case 8:  // maximum speed
            case 39:  // lap average speed
            case 61:  // current wheel speed
                // All these speeds are stored in m/s and scaled by 3.6, with the mile factor in
                // imperial units.
                compass_view.setUnit(unit_system==0 ? "km/h" : "mph");
                if(data_select==6) {
                    value2 = current_speed*3.6;
                    if(unit_system==1) value2 = value2*0.621371192;
                    compass_view.setValue(format("%.1f",value2));
                } else if(data_select==61) {
                    value2 = current_wheel_speed*3.6;
                    if(unit_system==1) value2 = value2*0.621371192;
                    compass_view.setValue(format("%.1f",value2));
                } else if(data_select==7) {
                    value2 = avg_speed*3.6;
                    if(unit_system==1) value2 = value2*0.621371192;
                    compass_view.setValue(format("%.1f",value2));
                } else if(data_select==39) {
                    // Lap average speed is the lap distance in metres times 3600 divided by lap
                    // milliseconds, which gives km/h. For example, 5000 m in 600000 ms gives 30.0.
                    // Below one second of lap time the value stays empty and the break leaves the
                    // whole switch.
                    long lap_time1 = (total_time-lap_time);
                    if(lap_time1<1000) {
                        compass_view.setValue("");
                        break;
                    }
                    value2 = (total_dist-lap_dist)*3600.0/lap_time1;
                    if(unit_system==1) value2 = value2*0.621371192;
                    compass_view.setValue(format("%.1f",value2));
                } else if(data_select==8) {
                    value2 = max_speed*3.6;
                    if(unit_system==1) value2 = value2*0.621371192;
                    compass_view.setValue(format("%.1f",value2));
                }
                break;
            case 9:    // altitude
                // Altitude, ascent and descent go through update_dist, so an unknown value (-9999)
                // shows "---" and imperial units show feet.
                update_dist(compass_view,current_altitude(),large);
                break;
            case 10:    // ascent
                update_dist(compass_view,total_ascent(),large);
                break;
            case 11:    // descent
                update_dist(compass_view,total_descent(),large);
                break;
            case 12:    // current slope
                // Slopes are stored as fractions and shown as whole percent, so 0.064 displays as
                // "6".
                compass_view.setUnit("%");
                compass_view.setValue(format("%.0f",current_slope()*100));
                break;
            case 13:    // max slope
                compass_view.setUnit("%");
                compass_view.setValue(format("%.0f",max_slope*100));
                break;
            case 14:    // min slope
                compass_view.setUnit("%");
                compass_view.setValue(format("%.0f",min_slope*100));
                break;
            case 45:   // temperature
                compass_view.setCenter(true);
                // -100 marks an unknown temperature; the value is shown with one decimal and no
                // unit.
                if(current_temperature==-100) {
                    compass_view.setValue("---");
                    break;
                }
                compass_view.setValue(format("%.1f",current_temperature));
                break;
            case 15:    // latitude
                compass_view.setCenter(true);
                // Without a location fix the field shows "---". Otherwise the large layout gives
                // six decimals padded to eleven characters, and the small layout gives four.
                if(current_loc==null) {
                    compass_view.setValue("---");
                    break;
                }
                if(large) compass_view.setValue(format("%11.6f  ",current_loc.getLatitude()));
                else compass_view.setValue(format("%.4f",current_loc.getLatitude()));
                break;
            case 16:    // longitude
                compass_view.setCenter(true);
                if(current_loc==null) {
                    compass_view.setValue("---");
                    break;
                }
                if(large) compass_view.setValue(format("%11.6f  ",current_loc.getLongitude()));
                else compass_view.setValue(format("%.4f",current_loc.getLongitude()));
                break;
            case 67:    // latitude & longitude
                compass_view.setCenter(true);
                if(current_loc==null) {
                    compass_view.setValue("---");
                    break;
                }
                // Latitude and longitude share one field separated by ';', with eight decimals
                // when large and six when small.
                if(large) compass_view.setValue(format("%12.8f;%12.8f",
                        current_loc.getLatitude(),current_loc.getLongitude()));
                else      compass_view.setValue(format("%9.6f;%9.6f",
                        current_loc.getLatitude(),current_loc.getLongitude()));
                break;
            case 65:   // Satellites used
                compass_view.setValue(format("%d",gps_count));
                break;
            case 66:    // current speed (raw)
                // Raw speed is read straight from the Location, defaulting to 0 without a fix. It
                // is always shown in km/h, with no imperial conversion.
                double speed1 = current_loc != null ? current_loc.getSpeed() : 0.0;
                compass_view.setUnit("km/h");
                compass_view.setValue(format("%.1f",speed1*3.6));
                break;
            case 17:    // GPS accuracy
                // GPS accuracy in metres is treated as a distance, so it gets the same feet
                // conversion and "---" when there is no fix.
                update_dist(compass_view,(current_loc != null) ? current_loc.getAccuracy() : -9999,large);
                break;
            case 18:   // Pressure
                update_pressure(compass_view,barometer_pressure,large);
                break;
            case 19:   // Sea level Pressure
                update_pressure(compass_view,barometer_nn,large);
                break;
            case 20:  // Compass Direction
            {
                // The degree sign is produced by rendering the HTML entity and taking its plain
                // text.
                String value_str = format("%.1f&deg;",compass_heading);
                value_str = HtmlCompat.fromHtml(value_str).toString();
                compass_view.setCenter(true);
                compass_view.setValue(value_str);

                break;
            }
            case 21:   // Compass Rose
                compass_view.setLabel(label);
                compass_view.setMarker(true);
                compass_view.setCenter(true);
                compass_view.setValueSizeFactor(0.75f);
                // The first field showing the compass rose becomes this.compass_view, which
                // compass_update then redraws. update_view clears that reference on every refresh.
                // Only then is the orientation listener registered, with a 50000 microsecond
                // sampling period, and the rose drawn once right away.
                if(this.compass_view==null)
                {
                    this.compass_view = compass_view;
                    if(orientation_sensor != null)
                        sensor_manager.registerListener(compass_sensor_listener, orientation_sensor, 50000);
                    compass_update();
                }
                break;
            case 22:   // current heartrate
                update_hrate(compass_view,current_hrate,large);
                break;
            case 23:   // minimum heartrate
                update_hrate(compass_view,min_hrate,large);
                break;
            case 24:   // maximum heartrate
                update_hrate(compass_view,max_hrate,large);
                break;
            case 25:   // average heartrate
                update_hrate(compass_view,avg_hrate,large);
                break;
            case 26:   // battery level
                compass_view.setUnit("%");
                compass_view.setValue(format("%.0f",battery_level*100));
                break;
            case 28:    // start altitude
                // Altitude change since start is shown only when both the first and the current
                // altitude are known; otherwise -9999 flows through to "---".
                value1 = first_altitude;
                value2 = current_altitude();
                update_dist(compass_view,value1!=-9999 && value2!=-9999 ?
                        value2 - value1 : -9999,large);
                break;
            case 29:    // torque
                update_torque(compass_view,current_torque,large);
                break;
            case 30:    // current power
                update_power(compass_view,current_power,large);
                break;
            case 31:    // average power
                update_power(compass_view,avg_power,large);
                break;
            case 32:    // max power
                update_power(compass_view,max_power,large);
                break;
            case 33:    // current cadence
                update_cadence(compass_view,current_cadence,large);
                break;
            case 34:    // avearge cadence
                update_cadence(compass_view,avg_cadence,large);
                break;
            case 35:    // maximum cadence
                update_cadence(compass_view,max_cadence,large);
                break;
            case 36:    // lap time
            case 56:    // course total time
            case 57:    // course remaining time
            {
                /* LONG FORMAT  */
                long lap_time1 = 0;
                // Lap time counts the pause into the lap until it reaches break_limit. The course
                // cases take their times unchanged. The small layout keeps only the first five
                // characters of the h:m:s string.
                if(data_select==36) {
                    lap_time1 = total_time-lap_time;
                    if(current_break < break_limit) {
                        lap_time1 += current_break;
                    }
                }
                if(data_select==56) lap_time1 = course_total_time;
                if(data_select==57) lap_time1 = course_remaining_time;
                String lap_time_str = time_to_hms(lap_time1);
                if(!large) lap_time_str = lap_time_str.substring(0,5);
                compass_view.setCenter(true);
                compass_view.setValue(lap_time_str);
                break;
            }
            case 38:    // lap ascent
                // Lap ascent is the total ascent minus the total recorded at the start of the lap.
                value1 = total_ascent()-lap_ascent;
                /* MIDDLE FORMAT */
                update_dist(compass_view,value1,large);
                break;
            case 40:    // lap average heartrate
                // Lap averages divide the accumulated sum since the lap started by the lap
                // duration in milliseconds, including the current pause.
                long lap_time2 = (total_time-lap_time)+current_break;
                update_hrate(compass_view,(sum_hrate-lap_sum_hrate)/lap_time2,large);
                break;
            case 41:    // lap average power
                long lap_time3 = (total_time-lap_time)+current_break;
                if(current_break < break_limit) lap_time3 += current_break;
                update_power(compass_view,(sum_power-lap_sum_power)/lap_time3,large);
                break;
            case 42:    // lap average cadence
                long lap_time4 = (total_time-lap_time)+current_break;
                update_cadence(compass_view,(sum_cadence-lap_sum_cadence)/lap_time4,large);
                break;
            case 43:    // extra value
            {
                // With no URL configured, the field keeps only the label set above.
                if(extra_url.equals("")) break;
                long now = System.currentTimeMillis();
                // A countdown to the next refresh. When the interval has elapsed, the timestamp
                // moves to now and a worker thread sets extra_val. The label shows remaining
                // seconds plus one, so 3400 ms left shows "4".
                long remaining = extra_time + extra_interval - now;
                if(remaining <= 0) {
                    extra_time = now;
                    new MyThread() {
                        public void run() {
                            extra_val = "xxx";
                        }
                    }.start();
                    remaining = 0;
                }
                compass_view.setLabel(data_label[43] + format("  %2d",remaining/1000+1));
                compass_view.setCenter(true);
                compass_view.setValue(extra_val);
                break;
            }
            case 44:    // HRmax %
                // Heart rate as percent of the user's maximum: 150 bpm with a maximum of 190 shows
                // "79 ". A non-positive result shows "---".
                float hrate = current_hrate*100.0f/user_hrate_max;
                if(hrate > 0) {
                    compass_view.setUnit("%");
                    compass_view.setValue(format("%3.0f ",hrate));
                }
                else {
                    compass_view.setValue("---");
                }
                break;
            case 46:   /* HRV-RR */
                // RR interval in milliseconds, written out as "msec" only when there is room in
                // the large layout.
                if(current_hrv_rr > 0) {
                    if(large)
                        compass_view.setUnit("msec");
                    else
                        compass_view.setUnit("ms");
                    compass_view.setValue(format("%.0f",current_hrv_rr));
                }
                else {
                    /* LARGE FORMAT */
                    compass_view.setCenter(true);
                    compass_view.setValue("---");
                }
                break;
            case 47:  // HRV-SDNN
                /* LARGE FORMAT */
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                // The HRV statistics use a negative value to mean not yet available; zero is still
                // displayed.
                if(current_hrv_sdnn>=0)
                    compass_view.setValue(format("%.1f",current_hrv_sdnn));
                else
                    compass_view.setValue("---");
                break;
            case 48:    // HRV-RMSSD
            case 49:    // HRV-LNRMSSD
                /* large format */
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if(current_hrv_rmssd>=0) {
                    double rmssd = current_hrv_rmssd;
                    // Both selections share the availability test on rmssd, but 49 displays the
                    // logarithmic variant instead.
                    if(data_select==49) rmssd = current_hrv_lnrmssd;
                    compass_view.setValue(format("%.1f",rmssd));
                }
                else
                    compass_view.setValue("---");
                break;
            case 50:    // HRV-PNN50
                /* large format */
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if(current_hrv_pnn50>=0)
                    compass_view.setValue(format("%.1f",current_hrv_pnn50));
                else
                    compass_view.setValue("---");
                break;
            case 51:    // HRV-SCORE
                /* large format */
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if(current_hrv_score>=0)
                    compass_view.setValue(format("%.1f",current_hrv_score));
                else
                    compass_view.setValue("---");
                break;
            case 52:   // HRV-TIME
                /* large format */
                compass_view.setCenter(true);
                compass_view.setUnit("");
                if(current_hrv_time>=0)
                    compass_view.setValue(time_to_ms(current_hrv_time));
                else
                    compass_view.setValue("---");
                break;
            case 53:   // HRV-ARTEFAKTS
                /* large format */
                compass_view.setCenter(true);
                compass_view.setUnit(null);
                if(current_hrv_artefacts>=0)
                    compass_view.setValue(format("%d",current_hrv_artefacts));
                else
                    compass_view.setValue("---");
                break;
            case 58:    // course ascent
                update_dist(compass_view,course_total_ascent,large);
                break;
            case 59:    // course remaining ascent
                update_dist(compass_view,course_remaining_ascent,large);
                break;
            case 63:   // current altitude baro
                // Index 0 of currentAltitude and totalAsc holds the barometer series, 1 the SRTM3
                // series and 2 the SRTM3 bilinear series, matching the case comments.
                update_dist1(compass_view,currentAltitude[0]);
                break;
            case 64:   // total ascent baro
                update_dist1(compass_view,totalAsc.getAscent(0));
                break;
            case 68:   // current altitude srtm3
                update_dist1(compass_view,currentAltitude[1]);
                break;
            case 69:   // total ascent srtm3
                update_dist1(compass_view,totalAsc.getAscent(1));
                break;
            case 70:   // srtm3 distance (gps)
                update_dist1(compass_view,srtm3_distance);
                break;
            case 71:   // current altitude srtm3bilinear
                update_dist1(compass_view,currentAltitude[2]);
                break;
            case 72:   // total ascent srtm3bilinear
                update_dist1(compass_view,totalAsc.getAscent(2));
                break;
            case 73:   // barometer calibrations counter
                compass_view.setValue(format("%d",calibration_count));
                break;
            case 74:   // Display idle time
                // Shows the time since interaction_t, the last recorded user interaction, in m:s
                // form.
                long t1 = getCurrentTime() - interaction_t;
                /* large display */
                compass_view.setCenter(true);
                compass_view.setValue(time_to_ms(t1));
                break;
            default:
                break;
        }

        // Requests a redraw so all the properties set above take effect together.
        compass_view.invalidate();
    }

    /**
     * Refreshes every field of one page. Background colors come first, then the grid built by
     * layout_data_init is walked row by row. Before that grid exists, data_layout[view_num] is
     * null and nothing more happens.
     */
    void update_values(int view_num)
    {
        layout_set_data_bg_color(view_num);

        LinearLayout view_layout = data_layout[view_num];
        if(view_layout==null) return;

        int num_rows = view_layout.getChildCount();
        int field_num = 0;
        // field_num counts fields in reading order across rows and indexes data_select[view_num].
        // Rows of 1, 2 and 2 fields map to indices 0; 1, 2; and 3, 4.
        for(int row=0; row<num_rows; row++) {
            ViewGroup data_row = (ViewGroup)view_layout.getChildAt(row);
            int num_cols = data_row.getChildCount();
            for(int col=0; col<num_cols; col++) {
                final DataView compass_view = (DataView)data_row.getChildAt(col);
                compass_view.setDisplayWidth(screen_width);
                int sel = data_select[view_num][field_num];
                // A field alone in its row gets the large format.
                boolean large = num_cols==1;
                update_text(view_num,sel,compass_view,large);
                field_num++;
            }
        }

    }

    /*----------------------------------------------------------------*/


    void button_lines(Button but, int clr1, String top, int clr2, String bot)
    {
        /* top text, newline, bot text (smaller, colored) */

        but.setTextColor(clr1);
        // Clears icons from earlier states. An empty bottom text gives a single-line button.
        // string_none is shown as "---".
        but.setCompoundDrawables(null,null,null,null);

        if(bot.equals(""))
        {
            but.setText(top);
            return;
        }

        if(bot.equals(string_none)) bot = "---";

        String text = top + "\n" + bot;
        Spannable spannable = new SpannableString(text);
        float factor = bot.length() > 12 ? 0.50f : 0.66f;
        // Both spans start at the end of the top text, so they cover the newline and the bottom
        // line. Bottom text longer than 12 characters shrinks to half size instead of two thirds,
        // to fit.
        spannable.setSpan(new RelativeSizeSpan(factor),top.length(),text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(clr2),top.length(),text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        but.setText(spannable);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    void setDisplayBrightness(int screen_brightness)
    {
        // Routes brightness through setWindowBrightness, which in this class leaves the device
        // default untouched.
        Window window = getWindow();
        setWindowBrightness(window,screen_brightness);
    }

    /*----------------------------------------------------------------*/

    @Override
    public void turnScreenOff(final String toast_text)
    {
        // Guarded so repeated calls do nothing. The title progress bar is reset and the title
        // redrawn at once. The black overlay and lowest brightness follow one second later through
        // the handler.
        if(screen_off) return;
        screen_off = true;
        title_progress.setProgress(0);
        update_title();
        show_toast_long(toast_text);

        /* set brightness lowest after a delay */
        handler.postDelayed(new Runnable() {
            public void run() {
                black_overlay.setVisibility(View.VISIBLE);
                setDisplayBrightness(1);
            }
        }, 1000);
    }
    /*--------------------------------------------------------------------------*/

    @Override
    public void turnScreenOn()
    {
        // Reverses turnScreenOff immediately, restoring display_brightness and hiding the black
        // overlay; it does nothing if the screen is already on.
        if(!screen_off)     return;
        screen_off = false;
        title_progress.setProgress(0);
        update_title();
        setDisplayBrightness(display_brightness);
        black_overlay.setVisibility(View.GONE);
    }

    /*--------------------------------------------------------------------------*/


    @Override
    public void update_buttons()
    {
        // Button labels are not touched while a track is loading.
        if(track_loading) return;

        update_button_left();
        update_button_middle();
        update_button_right();
    }

    /*-------------------------------------------------------------------------*/

    @Override
    public void update_button_left()
    {
        // The left button's hint shows its long-press action (slot 3), while its big label shows
        // the track state. Action 10 is replaced by the current page name.
        String but_text = action_name[button_action[3]];
        if(button_action[3]==10) {
            but_text = view_name[current_view];
        }
        int text_color = 0xffa00000;

        // While configuring, the left button lowers the field count on a tap and offers a layout
        // reset on a long press, which is what "fields -" and "Reset" describe.
        if(layout_configuring) {
            String top = string_fields + " -";
            String bot = "Reset";
            button_lines(but1,text_color,top,0xff111111,bot);
            return;
        }

        // The top label follows the track state: EXIT before starting, FINISH once started, and
        // LAP in blue while running.
        String top = "EXIT";
        if(started) {
            top = "FINISH";
            if(running)  {
                top = "LAP";
                text_color = 0xff0000a0;
            }
        }
        button_lines(but1,text_color,top,0xff111111,but_text);

    }

    /*-------------------------------------------------------------------------*/

    @Override
    public void update_button_middle()
    {
        // Middle button: the label is the tap action (slot 1) and the hint is the long-press
        // action (slot 4). A page-name hint is cut to 12 characters. While configuring, it shows
        // OK and help.
        String but_text = action_name[button_action[1]];
        String hint_text = action_name[button_action[4]];
        if(button_action[4]==10) {
            hint_text = view_name[current_view];
            if(hint_text.length()>12) hint_text = hint_text.substring(0,12);
        }

        if(layout_configuring)  {
            but_text = string_ok;
            hint_text = string_help;
        }

        button_lines(but2,0xff111111,but_text,0xff0000a0,hint_text);

    }

    /*-------------------------------------------------------------------------*/

    @Override
    public void update_button_right()
    {
        // Right button: the hint is the long-press action (slot 5). The label is START or STOP in
        // red. While configuring, it raises the field count and opens color editing on a long
        // press.
        String but_text = action_name[button_action[5]];
        if(button_action[5]==10) {
            but_text = view_name[current_view];
        }
        String top;
        int text_color = 0xff008020;

        if(layout_configuring) {
            top = string_fields + " +";
            String bot = string_color;
            button_lines(but3,text_color,top,0xff111111,bot);
            return;
        }

        top = "START";
        if(running) {
            top = "STOP";
            text_color = 0xffa00000;
        }
        button_lines(but3,text_color,top,0xff111111,but_text);

    }

    /*-------------------------------------------------------------------------*/

    @Override
    public void set_button_left(String text) {
        // Shows a temporary greyed label on the left button while keeping its long-press hint; the
        // next update_button_left restores the normal look.
        String hint_text = action_name[button_action[3]];
        if(button_action[3]==10) hint_text = view_name[current_view];
        button_lines(but1,0xff777777,text,0xff777777,hint_text);
    }

    /*-------------------------------------------------------------------------*/

    @Override
    public void set_button_right(String text) {
        String hint_text = action_name[button_action[5]];
        if(button_action[5]==10) hint_text = view_name[current_view];
        button_lines(but3,0xff777777,text,0xff777777,hint_text);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void init_view_pager()
    {
        // The adapter serves the shared view[] array. Saved pager state is disabled because pages
        // are rebuilt on each start. An offscreen limit of 3 keeps neighbouring pages attached
        // while swiping.
        viewPager = findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(view);
        viewPager.setAdapter(adapter);
        viewPager.setSaveEnabled(false);
        viewPager.setOffscreenPageLimit(3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // The scroll state is remembered so map_view can skip icon work while a swipe is
                // in progress.
                viewPagerState = state;
            }

            @Override
            public void onPageScrolled(int position, float offset, int offset_px) {}

            @Override
            public void onPageSelected(int position)
            {
                // Pager positions run over a long virtual range; position_to_layout maps one back
                // to a page index before the page is refreshed.
                current_view = position_to_layout(position);
                map_view.anim_reset();
                update_view();
            }
        });

        // All grid row heights are derived from view_pager_height, so a real height change
        // rebuilds every existing page, while an unchanged height returns early.
        viewPager.setOnSizeChangeListener(new MyViewPager.OnSizeChangeListener() {
            @Override
            public void onSizeChanged(int w, int h, int ow, int oh)
            {
                log("");
                log(format("VIEWPAGER HEIGHT: %d ---> %d",oh,h));
                if(h==view_pager_height) return;
                view_pager_height = h;
                for(int i=0; i<view.length; i++) {
                    if (view[i]!=null) layout_data_init(i);
                }
            }
        });



        reset_view_pager();
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void reset_view_pager()
    {
        // Unlocks first so the pager can be moved.
        unlock_view_pager();

        int num_views = get_layout_num();
        // With more than two visible pages, getCount reports view.length*100 positions, and
        // starting at num_views*50 leaves room to swipe in both directions. For example, 9 pages
        // with 5 visible give 900 positions and a start at 250.
        if(num_views>2) {
            viewPager.setCurrentItem(num_views*50, false);
        }
        else {
            // With two or fewer pages there is no wrap-around. current_view is set and refreshed
            // here because selecting item 0 when it is already current does not fire
            // onPageSelected.
            viewPager.setCurrentItem(0, false);
            current_view = position_to_layout(0);
            update_view();
        }
        viewPager.setVisibility(View.VISIBLE);

        // Because getItemPosition returns POSITION_NONE, this forces every page to be
        // re-instantiated for the new page set.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void lock_view_pager()
    {
        // Does nothing if already locked. Map overlay animation stops, and the red lock icon is
        // set through the handler.
        if(!viewPager.isEnabled()) return;
        viewPager.setEnabled(false);
        map_overlay.set_animation(false);
        handler.post(new Runnable() {
            public void run() {
                Drawable image = getDrawable(R.drawable.lock_red48);
                but_lock.setImageDrawable(image);
            }
        });
        show_toast("Pager locked.");
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void unlock_view_pager()
    {
        // Mirror of lock_view_pager: it does nothing if already enabled, otherwise it re-enables
        // swiping and animation and restores the grey lock icon.
        if(viewPager.isEnabled()) return;
        viewPager.setEnabled(true);
        map_overlay.set_animation(true);
        handler.post(new Runnable() {
            public void run() {
                Drawable image = getDrawable(R.drawable.lock_grey48);
                but_lock.setImageDrawable(image);
            }
        });

    }

    /*--------------------------------------------------------------------------*/

    int compute_view_pager_height()
    {
        // A positive measured pager height wins; otherwise the height is computed from the screen.
        int measured_height = 0;
        if(viewPager != null)
        {
            viewPager.measure(View.MeasureSpec.EXACTLY,View.MeasureSpec.EXACTLY);
            measured_height = viewPager.getMeasuredHeight();
        }

        // Screen height minus the top and bottom margins, the title bar and the button row, with
        // the latter two converted from dip. For example, 2000 px minus 60, 120 (40 dip at density
        // 3), 210 (70 dip) and 0 gives 1610.
        int computed_height = (screen_height - screen_margin_top - DipToPixels(title_height)
                - DipToPixels(button_height) - screen_margin_bottom);
        // Hidden navigation makes the full screen height the estimate. In multi-window mode the
        // top margin is added back.
        if ((main_layout.getSystemUiVisibility() &  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=0 ) {
            computed_height = screen_height;
        }
       if(Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
           computed_height += screen_margin_top;
       }

        int view_pager_height2 = measured_height>0 ? measured_height : computed_height;
        log("");
        log("MEASURED  HEIGHT: "+measured_height);
        log("COMPUTED  HEIGHT: "+computed_height);

        return view_pager_height2;

    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_data_init(int v)
       /* generate the data fields in main view (view[v]) */
       /* v = 0, ..., NUM_VIEW-1  */
    {
        // Builds the field grid for page v and sizes its rows to fit the pager height.
        log(format("layout_data_init(%d)",v));

        // The pager height is computed once on first use and afterwards only changed by the
        // size-change listener.
        if (view_pager_height == 0)
        {
            view_pager_height = compute_view_pager_height();
            log("");
            log("COMPUTE VIEW_PAGER_HEIGHT");
            log("height = "+view_pager_height);
        }

        // Data pages 0 to 2 pick one of 13 grid layouts by field count (0 to 12). Chart and map
        // pages pick one of 5 smaller grids (0 to 4). These ranges match the limits enforced by
        // the plus and minus buttons.
        int layout_res = 0;
        if(v<3) {
            switch (data_fields[v]) {
                case 0:
                    layout_res = R.layout.layout_data0;
                    break;
                case 1:
                    layout_res = R.layout.layout_data1;
                    break;
                case 2:
                    layout_res = R.layout.layout_data2;
                    break;
                case 3:
                    layout_res = R.layout.layout_data3;
                    break;
                case 4:
                    layout_res = R.layout.layout_data4;
                    break;
                case 5:
                    layout_res = R.layout.layout_data5;
                    break;
                case 6:
                    layout_res = R.layout.layout_data6;
                    break;
                case 7:
                    layout_res = R.layout.layout_data7;
                    break;
                case 8:
                    layout_res = R.layout.layout_data8;
                    break;
                case 9:
                    layout_res = R.layout.layout_data9;
                    break;
                case 10:
                    layout_res = R.layout.layout_data10;
                    break;
                case 11:
                    layout_res = R.layout.layout_data11;
                    break;
                case 12:
                    layout_res = R.layout.layout_data12;
                    break;
            }
        }
        else {
            switch (data_fields[v]) {
                case 0:
                    layout_res = R.layout.layout_chart_data0;
                    break;
                case 1:
                    layout_res = R.layout.layout_chart_data1;
                    break;
                case 2:
                    layout_res = R.layout.layout_chart_data2;
                    break;
                case 3:
                    layout_res = R.layout.layout_chart_data3;
                    break;
                case 4:
                    layout_res = R.layout.layout_chart_data4;
                    break;
            }
        }

        LinearLayout data_layout_n;
        LinearLayout layout = null;
        // On data pages the grid fills the whole page. On other pages it goes into the page's
        // data_fields container beneath the chart or map.
        if(v<3) {
            layout = (LinearLayout) layout_inflater.inflate(layout_res, null);
            data_layout_n = (LinearLayout)view[v];

        }
        else {
            layout = (LinearLayout) layout_inflater.inflate(layout_res, null);
            data_layout_n = (LinearLayout)view[v].findViewById(R.id.data_fields);
        }
        // data_layout[v] keeps the grid so update_values and the color code can walk its fields
        // later.
        data_layout[v] = layout;

        data_layout_n.removeAllViews();
        data_layout_n.addView(layout);
        layout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        layout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Splits the available height evenly across rows and gives the leftover pixels one each to
        // the first rows. For example, 1603 px over 5 rows gives 320 each, and the first three
        // rows get 321.
        int total_height = view_pager_height-DipToPixels(3.5f);
        int num_rows = layout.getChildCount();
        int height = total_height/num_rows;
        int rest = total_height - height*num_rows;


        int border_width = data_field_border;

        // Chart pages size each data row as if there were six rows, so the chart keeps the
        // remaining height.
        if(v>=3) {
            /* chart pages: data rows sized as for six rows */
            height = total_height/6;
            rest = total_height - height*6;
        }

        for(int i=0; i<num_rows; i++) {
            // Each row loses the field margin, and every row but the last gains the border width
            // so adjacent borders overlap.
            row_height[i] = height - data_field_margin;
            if(i<rest)
                row_height[i]++;
            if(i<num_rows-1)
                row_height[i] = row_height[i] + border_width;
        }
        int field_num = 0;
        for(int row=0; row<num_rows; row++) {
            LinearLayout data_row = (LinearLayout) layout.getChildAt(row);
            int num_cols = data_row.getChildCount();
            for(int col=0; col<num_cols; col++) {
                View data_view = data_row.getChildAt(col);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) data_view.getLayoutParams();
                params.height = row_height[row];
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin    = 0;
                params.bottomMargin = 0;
                // The first row gets half a margin on top, and later rows get the margin minus the
                // border. Only the last row gets a bottom margin, and the second column gets a
                // left margin.
                if(row==0) params.topMargin = data_field_margin/2;
                else params.topMargin = data_field_margin-border_width;
                if(row==num_rows-1) params.bottomMargin = data_field_margin;
                if(col==1) params.leftMargin = data_field_margin-border_width;

                // A fresh listener is attached per field, indexed by page and field number;
                // is_active on it later makes the color code skip that field.
                data_field_listener[v][field_num] = new DataFieldListener(this,v,field_num,data_view);


                field_num++;
            }
        }

        // Colors and the visible page are refreshed once the grid has its final geometry.
        layout_set_data_bg_color(v);

        update_view();
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_set_map_mode(int map_mode1)
    {
        // Mode 1 rotates the map to the travel heading, mode 2 overlays a compass driven by the
        // orientation sensor, and mode 0 is fixed north-up. Only mode 2 keeps the sensor listener
        // registered, here at a 10000 microsecond period.
        map_mode = map_mode1;

        if(map_mode==1) {
            map_overlay.set_show_compass(false);
            map_view.setHeading((float)current_heading);
            map_view.setRotationAnim((float)current_heading);
            Drawable image = getDrawable(R.drawable.directions48);
            but_mode.setImageDrawable(image);
            if(orientation_sensor != null)
                sensor_manager.unregisterListener(compass_sensor_listener,orientation_sensor);
        }
        if(map_mode==2) {
            map_overlay.set_show_compass(true);
            Drawable image = getDrawable(R.drawable.compass48);
            but_mode.setImageDrawable(image);
            if(orientation_sensor != null)
                sensor_manager.registerListener(compass_sensor_listener,
                        orientation_sensor, 10000);
        }
        if(map_mode==0) {
            map_overlay.set_show_compass(false);
            // Fixed mode also zeroes current_heading, so a later switch back starts from north.
            current_heading = 0;
            map_view.setHeading(0);
            map_view.setRotationAnim(0);
            Drawable image = getDrawable(R.drawable.location48);
            but_mode.setImageDrawable(image);
            if(orientation_sensor != null)
                sensor_manager.unregisterListener(compass_sensor_listener,orientation_sensor);
        }
        map_view.postInvalidate();
        map_overlay.invalidate();
}


    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_init() {

        // Creates all pages, wires every button and chart, loads the saved layout and starts the
        // pager. The order matters, because later steps use views and fields set earlier.
        log("");
        log("layout_init ");
        log("");
        log("screen_margin_top: "+screen_margin_top);
        log("screen_margin_bottom: "+screen_margin_bottom);
        log("");
        log("title_height: dip = "+title_height);
        log("title_height: pix = "+DipToPixels(title_height));
        log("");

        // Sensor icons start hidden; update_title shows them once a device address or name is
        // known.
        title_image1a.setVisibility(View.GONE);
        title_image1b.setVisibility(View.GONE);
        title_image1c.setVisibility(View.GONE);
        title_image1d.setVisibility(View.GONE);
        title_image_lock.setVisibility(View.GONE);

        /* main views */

        view[0] = new LinearLayout(this);
        view[1] = new LinearLayout(this);
        view[2] = new LinearLayout(this);
        // Pages 0 to 2 are bare LinearLayouts that later receive field grids. Page 3 is the map, 4
        // the satellite bars, and 5 to 8 are four copies of the same line-chart layout.
        view[3] = layout_inflater.inflate(R.layout.layout_map,null);
        view[4] = layout_inflater.inflate(R.layout.layout_bar_chart,null);
        view[5] = layout_inflater.inflate(R.layout.layout_line_chart,null);
        view[6] = layout_inflater.inflate(R.layout.layout_line_chart,null);
        view[7] = layout_inflater.inflate(R.layout.layout_line_chart,null);
        view[8] = layout_inflater.inflate(R.layout.layout_line_chart,null);

        map_layout = (RelativeLayout)((LinearLayout)view[3]).findViewById(R.id.map_layout);
        map_progress_bar = (ProgressBar)map_layout.findViewById(R.id.progress_bar);

        /* copyright footer */

        map_footer_left = (TextView)map_layout.findViewById(R.id.footer_left);
        // Gives press feedback by recoloring; returning false lets the click listener below still
        // fire.
        map_footer_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView)v).setBackgroundColor(0xffaaaaaa);
                    ((TextView)v).setTextColor(Color.WHITE);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView)v).setBackgroundColor(0);
                    ((TextView)v).setTextColor(0xff303030);
                }
                return false;
            }
        });

        map_footer_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With the radar shown, the left footer toggles the radar animation; otherwise it
                // opens the zoom dialog.
                if(map_view.getShowRadar())
                {
                    if(map_view.radarAnimationRunning())
                        map_view.stopRadarAnimation();
                    else
                        map_view.startRadarAnimation();
                }
                else {
                    map_zoom_dialog();
                }
            }
        });

        map_footer_right = (TextView)map_layout.findViewById(R.id.footer_right);
        map_footer_right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView)v).setBackgroundColor(0xffaaaaaa);
                    ((TextView)v).setTextColor(Color.WHITE);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    ((TextView)v).setBackgroundColor(0);
                    ((TextView)v).setTextColor(0xff303030);
                }
                return false;
            }
        });

        map_footer_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right footer opens an attribution page that depends on whether radar is
                // shown or on the tile source name prefix; other sources do nothing.
                if(map_view.getShowRadar())
                {
                    open_web_page("https://rainviewer.com");
                }
                else if(map_tile_source.startsWith("OSM")) {
                    open_web_page("https://www.openstreetmap.org/copyright");
                }
            }
        });

        map_footer_image = (ImageView)map_layout.findViewById(R.id.footer_image);
        map_footer_image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundColor(0xffaaaaaa);
                if(event.getAction() == MotionEvent.ACTION_UP)
                    v.setBackgroundColor(Color.TRANSPARENT);
                return false;
            }
        });

        // The footer image opens the radar page or the terms page for the matching tile source
        // prefix.
        map_footer_image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(map_view.getShowRadar())
                {
                    open_web_page("https://rainviewer.com");
                }
                else if(map_tile_source.startsWith("HERE")) {
                    open_web_page("https://legal.here.com/us-en/terms");
                }
            }
        });

        // Pages 4 to 8 are cast to LinearLayout, so each inflated chart layout must have one as
        // its root.
        sat_layout = (LinearLayout)view[4];
        elevation_layout = (LinearLayout)view[5];
        hrate_layout = (LinearLayout)view[6];
        power_layout = (LinearLayout)view[7];
        speed_layout = (LinearLayout)view[8];

        // Charts start 30 dip narrower than the screen; resize_current_chart uses the same width
        // for its reset.
        int width = screen_width - DipToPixels(30.0f);

        /*  elevation chart  */

        elevation_chart = (LineChartView)elevation_layout.findViewById(R.id.line_chart);
        elevation_chart.setContentDescription(string_elevation_profile);

        elevation_chart_title = (TextView)elevation_layout.findViewById(R.id.chart_title);
        elevation_chart_title.setText(string_elevation_profile);
        final ImageButton title_button = (ImageButton)elevation_layout.findViewById(R.id.chart_title_button);
        title_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Cycles which altitude series is emphasised: 0, 1, 2 and then -1 for all, since
                // reaching 3 wraps to -1.
                if(++show_alt_profile == 3) show_alt_profile = -1;
                update_view();
            }
        });
        // The series switch is only offered in developer mode; the other chart title buttons are
        // hidden the same way.
        if(!developer_mode) title_button.setVisibility(View.GONE);

        ViewGroup.LayoutParams layout_params = elevation_chart.getLayoutParams();
        layout_params.width = width;

        ChartViewVerticalLabels elevation_vertical_labels = (ChartViewVerticalLabels)elevation_layout.findViewById(R.id.vertical_labels);

        ImageButton button = (ImageButton)elevation_layout.findViewById(R.id.button_zoom_out);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Zoom factor 0 resets the chart to screen width, while 1.5 widens it; all four
                // chart pages wire the same two actions.
                resize_current_chart(0.0f);
            }
        });

        button = (ImageButton)elevation_layout.findViewById(R.id.button_zoom_in);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(1.5f);
            }
        });

        elevation_chart.setVerticalLabelsView(elevation_vertical_labels);
        elevation_chart_title.setText(string_elevation_profile);

        elevation_chart.setMarginBot(0.1f);
        elevation_chart.setMarginRight(0.06f);

        elevation_chart.setGridColor(0xffaaaaaa);

        // Line width scales with screen width, for example 1080 px gives 4.5.
        float line_width = screen_width / 240.0f;

        // Series order matters: indices 0, 1 and 2 are the GPS, SRTM3 and barometer profiles
        // switched by elevation_view, and index 3 is the course, which is always shown.
        elevation_chart.addChart("Elev-GPS",0xffff5555,Color.TRANSPARENT,line_width);
        elevation_chart.addChart("Elev-SRTM3",0xff5555ff,Color.TRANSPARENT,line_width);
        elevation_chart.addChart("Elev-Baro",0xffffff77,Color.TRANSPARENT,line_width);
        elevation_chart.addChart("Elev-Course",Color.WHITE,0x80ffffff,line_width);

        elevation_chart.setDynamicLabels(true);
        elevation_chart.setDynamicHLines(9,100);
        elevation_chart.setDynamicVLines(11);

        // Minimum and maximum markers are shown for the three recorded profiles but not for the
        // course.
        for(int i=0; i<3; i++) {
            elevation_chart.setShowMin(i,true);
            elevation_chart.setShowMax(i,true);
        }

        // In imperial units the x axis scales km to miles and the y axis metres to feet.
        if(unit_system==1) {
            elevation_chart.setUnitFactorX(0.621371192);
            elevation_chart.setUnitFactorY(3.280839895);
        }

        /* speed chart */

        speed_chart = (LineChartView)speed_layout.findViewById(R.id.line_chart);
        speed_chart.setContentDescription(string_speed);

        speed_chart_title = (TextView)speed_layout.findViewById(R.id.chart_title);
        speed_chart_title.setText(string_speed);
        final ImageButton title_button1 = (ImageButton)speed_layout.findViewById(R.id.chart_title_button);
        if(!developer_mode) title_button1.setVisibility(View.GONE);

        ViewGroup.LayoutParams layout_params3 = speed_chart.getLayoutParams();
        layout_params3.width = width;
        ChartViewVerticalLabels speed_vertical_labels = (ChartViewVerticalLabels)speed_layout.findViewById(R.id.vertical_labels);

        button = (ImageButton)speed_layout.findViewById(R.id.button_zoom_out);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(0.0f);
            }
        });
        button = (ImageButton)speed_layout.findViewById(R.id.button_zoom_in);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(1.5f);
            }
        });

        speed_chart.setVerticalLabelsView(speed_vertical_labels);
        speed_chart_title.setText(string_speed);
        speed_chart.setMarginBot(0.1f);
        speed_chart.setMarginRight(0.06f);
        speed_chart.setGridColor(0xffaaaaaa);

        // This divides two ints before assigning, so 1080 px gives 3; the speed, heart rate, power
        // and satellite charts all use this value.
        line_width = screen_width / 360;
        speed_chart.addChart("Current Speed",0xff2050f0,0x80ffffff, line_width);
        speed_chart.addChart("Average Speed",Color.YELLOW,Color.TRANSPARENT, 2*line_width);
        speed_chart.setDynamicLabels(true);
        speed_chart.setShowMax(0,true);
        speed_chart.setDynamicHLines(12,5);
        speed_chart.setDynamicVLines(12);
        // The speed chart starts with a y range of 0 to 60, and the power chart below with 0 to
        // 300.
        speed_chart.setYBounds(0,60);

        if(unit_system==1) {
            speed_chart.setUnitFactorX(0.621371192);
            speed_chart.setUnitFactorY(0.621371192);
        }

        /*  heart rate chart  */

        hrate_chart = (LineChartView)hrate_layout.findViewById(R.id.line_chart);
        hrate_chart.setContentDescription(string_heartrate);

        hrate_chart_title = (TextView)hrate_layout.findViewById(R.id.chart_title);
        hrate_chart_title.setText(string_heartrate);
        final ImageButton title_button2 = (ImageButton)hrate_layout.findViewById(R.id.chart_title_button);
        if(!developer_mode) title_button2.setVisibility(View.GONE);

        ViewGroup.LayoutParams layout_params2 = hrate_chart.getLayoutParams();
        layout_params2.width = width;
        ChartViewVerticalLabels hrate_vertical_labels = (ChartViewVerticalLabels)hrate_layout.findViewById(R.id.vertical_labels);

        button = (ImageButton)hrate_layout.findViewById(R.id.button_zoom_out);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(0.0f);
            }
        });

        button = (ImageButton)hrate_layout.findViewById(R.id.button_zoom_in);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(1.5f);
            }
        });

        hrate_chart.setVerticalLabelsView(hrate_vertical_labels);
        hrate_chart_title.setText(string_heartrate);
        hrate_chart.setMarginBot(0.1f);
        hrate_chart.setMarginRight(0.06f);
        hrate_chart.setGridColor(0xffaaaaaa);

        hrate_chart.addChart("Current Heartrate",0xff2050f0,0x80ffffff, line_width);
        hrate_chart.addChart("Average Heartrate",Color.YELLOW,Color.TRANSPARENT, 2*line_width);
        hrate_chart.setDynamicHLines(12,5);
        hrate_chart.setDynamicVLines(11);
        hrate_chart.setDynamicLabels(true);
        hrate_chart.setShowMin(0,true);
        hrate_chart.setShowMax(0,true);

        // Heart rate and power keep their y values in imperial units; only the distance axis is
        // converted.
        if(unit_system==1) {
            hrate_chart.setUnitFactorX(0.621371192);
            hrate_chart.setUnitFactorY(1.0f);
        }

        /* power charts  */

        power_chart = (LineChartView)power_layout.findViewById(R.id.line_chart);
        power_chart.setContentDescription(string_power);

        TextView power_chart_title = (TextView)power_layout.findViewById(R.id.chart_title);
        power_chart_title.setText(string_power);
        final ImageButton title_button3 = (ImageButton)power_layout.findViewById(R.id.chart_title_button);
        if(!developer_mode) title_button3.setVisibility(View.GONE);

        ViewGroup.LayoutParams layout_params1 = power_chart.getLayoutParams();
        layout_params1.width = width;

        ChartViewVerticalLabels power_vertical_labels = (ChartViewVerticalLabels)power_layout.findViewById(R.id.vertical_labels);

        button = (ImageButton)power_layout.findViewById(R.id.button_zoom_out);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(0.0f);
            }
        });

        button = (ImageButton)power_layout.findViewById(R.id.button_zoom_in);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resize_current_chart(1.5f);
            }
        });

        power_chart.setVerticalLabelsView(power_vertical_labels);
        power_chart_title.setText(string_power);
        power_chart.setMarginBot(0.1f);
        power_chart.setMarginRight(0.06f);
        power_chart.setGridColor(Color.GRAY);
        power_chart.addChart("Current Power",0xff2050f0,0x80ffffff, line_width);
        power_chart.addChart("Average Power",Color.YELLOW,Color.TRANSPARENT, 2*line_width);
        power_chart.setYBounds(0,300);
        power_chart.setDynamicHLines(12,50);
        power_chart.setDynamicVLines(11);
        power_chart.setDynamicLabels(true);
        power_chart.setShowMax(0,true);

        if(unit_system==1) {
            power_chart.setUnitFactorX(0.621371192);
            power_chart.setUnitFactorY(1.0f);
        }

        /* satellite charts  */

        sat_chart1 = (BarChartView)sat_layout.findViewById(R.id.bar_chart1);
        // Two bar charts show signal strengths: the first always for GPS, the second for the
        // constellation chosen by sat_type.
        sat_chart1_title_left = (TextView)sat_layout.findViewById(R.id.chart_title1_left);
        sat_chart1_title_right = (TextView)sat_layout.findViewById(R.id.chart_title1_right);
        sat_chart1_title_left.setText(string_satellites);
        sat_chart1.addChart("Data",0xffcc0077,0,line_width);
        sat_chart1.setYBounds(0,satMaxSnr);
        sat_chart1.setMarginLeft(0.14f);
        sat_chart1.setMarginRight(0.075f);
        sat_chart1.setMarginBot(0.11f);
        sat_chart1.setGridColor(Color.GRAY);
        // One label row per 5 units of SNR, numbered on every other row from the top. For example,
        // satMaxSnr 50 gives 11 rows labelled 50, 40, 30, 20, 10 and 0 with blanks between.
        int yStep1 = satMaxSnr/5;
        for(int i=0; i<=yStep1; i++) {
            if(i%2==0)
                sat_chart1.addVerticalLabel(format("%d",satMaxSnr-i*5));
            else
                sat_chart1.addVerticalLabel("");
        }

        sat_chart2 = (BarChartView)sat_layout.findViewById(R.id.bar_chart2);
        sat_chart2_title_left = (TextView)sat_layout.findViewById(R.id.chart_title2_left);
        sat_chart2_title_right = (TextView)sat_layout.findViewById(R.id.chart_title2_right);
        sat_chart2_title_left.setText(string_satellites);
        sat_chart2_title_left.setText(string_satellites);
        sat_chart2.addChart("Data",0xffcc0077,0,line_width);
        sat_chart2.setYBounds(0,satMaxSnr);
        sat_chart2.setMarginLeft(0.14f);
        sat_chart2.setMarginRight(0.075f);
        sat_chart2.setMarginBot(0.11f);
        sat_chart2.setGridColor(Color.GRAY);
        int yStep2 = satMaxSnr/5;
        for(int i=0; i<=yStep2; i++) {
            if (i % 2 == 0)
                sat_chart2.addVerticalLabel(format("%d",satMaxSnr-i*5));
            else
                sat_chart2.addVerticalLabel("");
        }
        sat_chart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap advances the second chart's constellation, skipping 1, 2 and 4, so it
                // cycles 0, 3, 5, 6 and back to 0.
                sat_type = (sat_type+1)%7;
                if(sat_type == 1) sat_type = 3;    /* skip gps and sbas */
                if(sat_type == 4) sat_type = 5;   /* skip qz-sss */
            }
        });

        // The map view is created in setup_map and inserted into this container.
        mapLayout = (LinearLayout)map_layout.findViewById(R.id.map_linear_layout);
        setup_map();

        // Button height is one ninth of the screen height in dip. In multi-window mode it is
        // raised to 48 or 58, then capped at 70 for all modes. For example, 720 dp gives 80,
        // capped to 70, with text size 28.
        button_height = (int)(screen_height_dp/9.0f);
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
            if(button_height < 48) button_height = 48;
            else if(button_height < 58) button_height = 58;
        }

        if(button_height > 70) button_height = 70;
        // Text size is 40 percent of the button height, but never below 23.
        button_text_sz = (int)(button_height/2.5f);
        if(button_text_sz < 23) button_text_sz = 23;

        log("button_height  = "+button_height);
        log("button_text_sz  = "+button_text_sz);

        /* initialize buttons */

        but1 = findViewById(R.id.button_1);
        but1.setContentDescription("Button 1");
        but1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_sz);
        but1.getLayoutParams().height = DipToPixels(button_height);
        but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A locked display ignores all three buttons, including long presses.
                if(display_locked) return;

                // While configuring, a tap removes one field from the current page, down to 1 on
                // data pages and 0 elsewhere, and rebuilds its grid.
                if(layout_configuring) {
                    int min_data_fields = current_view <= 2 ? 1 : 0;
                    if(data_fields[current_view] > min_data_fields)
                    {
                        data_fields[current_view]--;
                        layout_data_init(current_view);
                    }
                    return;
                }

                call_button_action(0);
            }
        });


        // Long presses vibrate first and then trigger the long-press action slot (3 for this
        // button), or the reset dialog while configuring.
        but1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                if(display_locked) return true;
                vibrate();

                if(layout_configuring) {
                    layout_reset_dialog(current_view);
                }
                else {
                    call_button_action(3);
                }
                return true;
            }
        });


        but2 = findViewById(R.id.button_2);
        but2.setContentDescription("Button 2");
        but2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_sz);
        but2.getLayoutParams().height = DipToPixels(button_height);
        but2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(display_locked) return;

                // While configuring, the middle button ends configuration and saves; its long
                // press opens the configuration help page.
                if(layout_configuring) {
                    layout_finish_config(true);
                }
                else {
                    call_button_action(1);
                }
            }
        });

        but2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                if(display_locked) return true;
                vibrate();

                if(layout_configuring) {
                    start_help_web_view("config_page.html");
                }
                else {
                    call_button_action(4);
                }

                return true;
            }
        });

        but3 = findViewById(R.id.button_3);
        but3.setContentDescription("Button 3");
        but3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_sz);
        but3.getLayoutParams().height = DipToPixels(button_height);
        but3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(display_locked) return;

                if(layout_configuring) {
                    // Adds a field up to 12 on data pages or 4 on other pages, which is the
                    // largest grid layout each page type has.
                    int max_data_fields = current_view <= 2 ? 12 : 4;
                    if(data_fields[current_view] < max_data_fields)
                    {
                        data_fields[current_view]++;
                        layout_data_init(current_view);
                    }
                    return;
                }

                call_button_action(2);
            }
        });

        but3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                if(display_locked) return true;
                vibrate();

                if(layout_configuring) {
                    layout_color_edit();
                }
                else {
                    call_button_action(5);
                }
                return true;
            }
        });

        // Labels are set once here, before layout_load may change the actions, and are updated
        // again after loading.
        update_buttons();

        /*  map buttons */


        but_rain = (ImageButton)map_layout.findViewById(R.id.button_rain);
        // Map buttons are tinted with create_bitmap; map_view recolours them for satellite tiles
        // on each refresh.
        Bitmap bmap = create_bitmap(R.drawable.rain52, 80, 80, 80, 1.0f);
        but_rain.setImageBitmap(bmap);
        but_rain.setContentDescription("Wetter");
        but_rain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The new radar state is read at tap time and applied through the handler.
                final boolean show_radar = !map_view.getShowRadar();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(show_radar)
                            show_toast_long("rainviewer.com");
                        map_view.setShowRadar(show_radar);
                    }
                });
            }
        });

        but_home = (ImageButton)map_layout.findViewById(R.id.button_home);
        but_home.setContentDescription("Home");
        but_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a home location only a toast is shown; otherwise the map animates to
                // home at zoom 16.
                if(home_loc==null)
                    show_toast("Home undefined.");
                else {
                    show_toast("Home Position");
                    map_view.animateTo(home_loc,16,0);
                }
            }
        });

        but_search = (ImageButton)map_layout.findViewById(R.id.button_search);
        but_search.setContentDescription("Suche");
        but_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                address_dialog();
            }
        });

        but_lock = (ImageButton)map_layout.findViewById(R.id.button_lock);
        but_lock.setContentDescription("Lock");
        // The lock button flips pager swiping, which also freezes overlay animation.
        but_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.isEnabled())
                    lock_view_pager();
                else
                    unlock_view_pager();
            }
        });

        but_mode = (ImageButton)map_layout.findViewById(R.id.button_mode);
        but_mode.setContentDescription("Modus");
        // Each tap advances the map mode in the order fixed, navigation, compass and back.
        but_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map_mode == 0) {
                    show_toast("Navigation View");
                    layout_set_map_mode(1);
                } else if (map_mode == 1) {
                    show_toast("Compass View");
                    layout_set_map_mode(2);
                } else {
                    show_toast("Fixed View");
                    layout_set_map_mode(0);
                }

            }
        });

        but_menu = (ImageButton)map_layout.findViewById(R.id.button_menu);
        but_menu.setContentDescription("Menu");
        but_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Developer mode offers every tile source. Otherwise the menu counts the leading
                // run of names starting with "OSM", then extends over the following "HERE" names
                // when a user name is set. This relies on tileSourceNames being grouped in that
                // order.
                int max_map_num = 0;
                if(developer_mode) {
                    max_map_num = MyMapView.tileSourceNames.length;
                }
                else {
                    while(MyMapView.tileSourceNames[max_map_num].startsWith("OSM")) max_map_num++;
                    if(!stracks_user_name.equals("")) {
                        while(MyMapView.tileSourceNames[max_map_num].startsWith("HERE")) max_map_num++;
                    }
                }

                // The count is stored in a field so the menu callback can identify the settings
                // item, which uses the number just past the last source.
                map_tile_source_num = max_map_num;
                MyPopupMenu popup_menu = new MyPopupMenu(sTracksLayout.this) {
                    @Override
                    public void callMenuAction(View v, int groupId, int itemNum) {
                        if(itemNum == map_tile_source_num+1) {
                            config_map_dialog();
                            return;
                        }
                        // A chosen source is applied, and the layout and config are both written
                        // so it survives restarts.
                        String new_map_tile_source = getName(itemNum);
                        set_map_type(new_map_tile_source);
                        map_view.invalidate();
                        update_view();
                        layout_save();
                        write_config();
                        dismiss();
                    }
                };

                String map_name;
                popup_menu.setAnchorView(but_menu);
                // Sources are coloured by name prefix.
                for(int j=0; j<map_tile_source_num; j++)
                {
                    map_name = MyMapView.tileSourceNames[j];
                    if(map_name.startsWith("OSM"))
                        popup_menu.add(map_name,0,0xff0000a0,j);
                    else if(map_name.startsWith("GMap"))
                        popup_menu.add(map_name,0,0xffa00000,j);
                    else
                        popup_menu.add(map_name,0,0xff008000,j);
                }
                popup_menu.add(string_settings,0,0xff303030,map_tile_source_num+1);
                popup_menu.setAnimationStyle(R.style.animation_slide_in_out_right);
                // Shown as a slide-in popup anchored to the menu button.
                popup_menu.show(1,-45);
            }
        });

        but_zoom_out = (ImageButton)map_layout.findViewById(R.id.button_zoom_out);
        but_zoom_out.setContentDescription("Zoom Out");
        but_zoom_out.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                map_view.zoomOut();
            }
        });
        but_zoom_in = (ImageButton)map_layout.findViewById(R.id.button_zoom_in);
        but_zoom_in.setContentDescription("Zoom In");
        but_zoom_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                map_view.zoomIn();
            }
        });

        but_zoom_fit = (ImageButton)map_layout.findViewById(R.id.button_zoom_fit);
        but_zoom_fit.setContentDescription("Zoom Fit");
        but_zoom_fit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_overlay.zoomToPath();
            }
        });

        /* read configuration */

        layout_reset();
        // layout_reset fills defaults first, layout_load then overrides them with saved values,
        // and layout_save writes the merged result back, so every key exists from then on.
        layout_load();
        layout_save();

        // Grids are built only after loading, because their shape depends on the loaded
        // data_fields.
        for(int i=0; i<view.length; i++) {
            if(view[i] != null)
                layout_data_init(i);
        }
        // layout_load and the grid building may move current_view, so it is set back to the first
        // page before the pager starts.
        current_view = 0;        // set current_view to default after layout_load()
        update_buttons();

        init_view_pager();      /* set current_view */

        // Until this flag is set update_view returns immediately, so all the earlier calls during
        // setup do no drawing.
        update_view_enabled = true;
        update_view();

}

    /*--------------------------------------------------------------------------*/

    @Override
    public void set_map_type(String tile_source)
    {
        // Stores the tile source and applies it to the map, then picks track colors to suit it.
        log("set_map_type: "+tile_source);

        map_tile_source = tile_source;
        map_view.setTileSource(map_tile_source);
        // setup_map calls this before the overlay exists, which is why it stops after configuring
        // the map.
        if(map_overlay==null) return;

        // Satellite imagery gets a yellow track and a white course for contrast; other sources use
        // the configured colors.
        if(map_view.isSatellite()) {
            map_overlay.set_track_color(Color.YELLOW);
            map_overlay.set_course_color(Color.WHITE);
        }
        else {
            map_overlay.set_track_color(map_track_color);
            map_overlay.set_course_color(map_course_color);
        }

    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void setup_map()
    {
        // Map tiles are cached on external storage only when requested and such a folder exists.
        File maps_dir = maps_folder;
        if(map_external_sd && maps_folder_external != null)
            maps_dir = maps_folder_external;

        log("setup_map");
        log("maps_dir = "+maps_dir.getPath());

        map_view = new MyMapView(this,map_tile_source,maps_dir)
        {
            // All touch events on the map are forwarded to this gesture listener, which handles
            // taps, rotation and pinch zoom.
            MapGestureListener listener = new MyMapGestureListener();
            @Override
            public void writeLog(String text) {
                log(text);
            }

            @Override
            public MyProgressDialog newProgressDialog() {
                return new MyProgressDialog(sTracksLayout.this);
            }

            @Override
            public boolean touchEventHandler(final MotionEvent ev)
            {
                return listener.onTouch(null, ev);
            }

            @Override
            public void showToast(String text) {
                show_toast(text);
            }

            @Override
            public void setTitle(final String title) {
                // Title and footer changes are posted to the handler, so they run on its thread no
                // matter which thread the map calls from.
                handler.post(new Runnable()
                {
                    public void run() {
                        title_view.setText(title);
                    }
                });
            }

            @Override
            public void setText1(final String text, final int txt_color)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Footer text beginning with "Radar" gets a grey background and a play or
                        // pause icon that matches the radar animation state.
                        if(text.startsWith("Radar"))
                        {
                            map_footer_left.setBackgroundColor(Color.LTGRAY);
                            int resource_id = map_view.radarAnimationRunning()
                                    ? R.drawable.pause_white48 : R.drawable.play_white48;
                            int d_px = DipToPixels(1);
                            Drawable image = sTracksLayout.this.getDrawable(resource_id);
                            map_footer_left.setCompoundDrawablesWithIntrinsicBounds(null,null,image,null);
                            map_footer_left.setCompoundDrawablePadding(10*d_px);
                        }
                        else
                        {
                            map_footer_left.setBackgroundColor(0);
                            map_footer_left.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        }
                        map_footer_left.setTextColor(txt_color);
                        map_footer_left.setText(text);
                    }
                });
            }

            @Override
            public void setText2(final String text, final int txt_color)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // A text beginning with "LOGO" swaps the right footer for an image; only
                        // the two listed names select a picture.
                        if(text.startsWith("LOGO"))
                        {
                            map_footer_image.setVisibility(View.VISIBLE);
                            map_footer_right.setVisibility(View.GONE);
                            if(text.equals(("LOGO:GOOGLE")))
                                map_footer_image.setImageResource(R.drawable.google_on_white);
                            else if(text.equals(("LOGO:HERE")))
                                map_footer_image.setImageResource(R.drawable.here512);
                        }
                        else
                        {
                            map_footer_image.setVisibility(View.GONE);
                            map_footer_right.setVisibility(View.VISIBLE);
                        }

                        map_footer_right.setTextColor(txt_color);
                        map_footer_right.setText(text);
                    }
                });
            }

            @Override
            public void dragStartHandler()
            {
            }

            @Override
            public void dragEndHandler()
            {
            }

            @Override
            public boolean showProgress(final int zoom_level, final int arg)
            {
                // Progress is reported only while the dialog is showing, and the return value
                // tells the map whether it was. A negative zoom_level means a progress step;
                // otherwise a new zoom level starts with arg as the maximum.
                if(progressBarDialog != null && progressBarDialog.isShowing()) {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (zoom_level < 0) {
                                progressBarDialog.setProgress(arg);
                            } else {
                                progressBarDialog.setTitle(map_view.getTileSource());
                                progressBarDialog.setMessage("Zoom Level " + zoom_level);
                                progressBarDialog.setMax(arg);
                                progressBarDialog.setProgress(0);
                            }
                        }
                    });
                    return true;
                }
                return false;
            }

        };
        // Called here to set the tile source; it is called again once the overlay exists so track
        // colors get applied.
        set_map_type(map_tile_source);
        map_view.setDeveloperMode(developer_mode);
        map_view.setUserAgent(user_agent);
        map_view.setGMapApiKey(gmap_api_key);
        map_view.setHereApiKey(here_api_key);

        /* update session tokens for google layers */
        new MyThread() {
            // Refreshes three session tokens one second apart on a background thread.
            public void run() {
                for(int i=0; i<3; i++) {
                    gmap_update_session_token(i);
                    sleep(1000);
                }
            }
        }.start();

        // Initial zoom is 14, centred on the last known location if there is one.
        map_view.setTileProxyHost(xserver_host,xserver_port);
        map_view.setZoom0(14);
        if(last_known_loc != null) {
            map_view.setCenter(last_known_loc);
        }

        mapLayout.addView(map_view,0);

        // The overlay draws track, course, home and waypoints over the map, and its log and toast
        // output is routed to the activity.
        map_overlay = new MapOverlay(this)
        {
            @Override
            public void writeLog(String text) {
                log(text);
            }

            @Override
            public void showToast(String text) {
                show_toast(text);
            }
        };

        map_overlay.set_srtm3_folder(srtm3_folder);

        map_view.setOverlay(map_overlay);
        set_map_type(map_tile_source);

        // The overlay starts at the last known location, falling back to home.
        if(last_known_loc != null) {
            map_overlay.setPoint(last_known_loc,true);
        }
        else {
            map_overlay.setPoint(home_loc,true);
        }

        map_overlay.set_simplify_eps(track_simplify_eps);
        // Track simplification gets a bound only when max_memory is at least 32; otherwise it is
        // given 0.
        if(max_memory>=32)
            map_overlay.set_simplify_bound(track_simplify_bound);
        else
            map_overlay.set_simplify_bound(0);
        map_overlay.set_track_width(map_track_width);
        map_overlay.set_course_width(map_course_width);
        map_overlay.set_node_width(map_point_width);
        map_overlay.set_show_waypoints(map_show_waypoints);
        if(map_view.isSatellite()) {
            map_overlay.set_track_color(Color.YELLOW);
            map_overlay.set_course_color(Color.WHITE);
        }
        else {
            map_overlay.set_track_color(map_track_color);
            map_overlay.set_course_color(map_course_color);
        }

        map_overlay.set_srtm3_points(map_srtm3_points);
        map_overlay.set_calibration_points(map_calibration_points);

        map_overlay.setHome(home_loc);
        Bitmap marker = BitmapFactory.decodeResource(getResources(),R.drawable.home36);
        map_overlay.setHomeBitmap(marker);
        Bitmap marker2 = BitmapFactory.decodeResource(getResources(),R.drawable.wpoint_red20);
        map_overlay.setWaypointBitmap(marker2);

        return;
    }

    /*--------------------------------------------------------------------------*/

    private GradientDrawable bg_drawable(int [] clrs, int border_width)
    {
        // Works on a copy so the caller's color pair is not changed. A zero stop is replaced by
        // dark or light grey.
        int [] clrs0 = clrs.clone();
        if(clrs0[0] == 0) clrs0[0] = 0xff303030;
        if(clrs0[1] == 0) clrs0[1] = 0xffa0a0a0;
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,clrs0);
        drawable.setCornerRadius(DipToPixels(data_field_radius));

        // The border contrasts with the bottom color. If its red, green and blue sum above 400 the
        // border is dark, otherwise light: 0xffa0a0a0 sums to 480 and gets the dark border.
        int border_red = Color.red(clrs0[1])+Color.green(clrs0[1])+Color.blue(clrs0[1]) > 400 ?
                0xff303030 : 0xffc0c0c0;
        drawable.setStroke(border_width,border_red);
        return drawable;
    }


    @Override
    public void layout_set_data_bg_color(int v)

    {
        // Recolors every field of page v with its stored colors.
        layout_set_data_bg_color(v,null,-1);
    }

    @Override
    public void layout_set_data_bg_color(int v, int [] clrs, int data_select_sel)

    {
        // Null colors mean using the stored pair. Given colors are copied and stored, so they
        // persist through the next save.
        if(clrs == null)
            clrs = data_bg_clrs[v];
        else
            data_bg_clrs[v] = clrs.clone();


        // Text follows the same brightness rule as the border: dark text on bright backgrounds
        // above 400, white text otherwise.
        int sum_clrs = Color.red(clrs[1])+Color.green(clrs[1])+Color.blue(clrs[1]);
        int text_clr = Color.rgb(255,255,255);
        int hint_clr = Color.rgb(200,200,200);
        if(sum_clrs > 400) {
            text_clr =  Color.rgb(50,50,50);
            hint_clr = Color.rgb(80,80,80);
        }

        // Chart pages also get the gradient behind their charts; the satellite page has two chart
        // panels.
        if(v >= 4 && v <= 8)
        {
            LinearLayout extra_view = (LinearLayout)view[v];
            LinearLayout chart_view1 = null;
            LinearLayout chart_view2 = null;

            if(v==4) {
                chart_view1 = (LinearLayout)extra_view.findViewById(R.id.chart_view1);
                chart_view2 = (LinearLayout)extra_view.findViewById(R.id.chart_view2);
            }
            else {
                chart_view1 = (LinearLayout)extra_view.findViewById(R.id.chart_view);
            }

            GradientDrawable drawable = bg_drawable(clrs,data_field_border);
            if(chart_view1!=null) {
                chart_view1.setBackground(drawable);
            }
            if(chart_view2!=null) {
                chart_view2.setBackground(drawable);
            }
        }

        // Before its grid exists a page has no fields to color.
        if(data_layout[v] == null) return;

        LinearLayout view_layout = data_layout[v];

        int field_num = 0;
        int num_rows = view_layout.getChildCount();
        for(int row=0; row<num_rows; row++) {
            ViewGroup data_row = (ViewGroup) view_layout.getChildAt(row);
            int num_cols = data_row.getChildCount();
            for(int col=0; col<num_cols; col++) {
                // A data_select_sel other than -1 restricts the work to that one field index.
                if(data_select_sel != -1 && field_num != data_select_sel)
                {
                    field_num++;
                    continue;
                }
                // Fields whose listener reports active are skipped, so they keep their current
                // appearance.
                if(!data_field_listener[v][field_num].is_active()) {
                    DataView compass_view = (DataView) data_row.getChildAt(col);
                    compass_view.setDisplayWidth(screen_width);

                    /* set layout background for data field  */

                    compass_view.setBackground(bg_drawable(clrs,data_field_border));

                    /* set text colors according to background brightness  */

                    compass_view.setLabelColor(hint_clr);
                    compass_view.setValueColor(text_clr);
                    compass_view.setUnitColor(hint_clr);
                }
                field_num++;
            }
        }

    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void rotate_view(int direction)
    {
        // Moves the pager one step in the given direction with animation; the long virtual range
        // lets this wrap around.
        int current_item = viewPager.getCurrentItem()+direction;
        viewPager.setCurrentItem(current_item, true);
    }
    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_reset_colors()
       /* reset layout to initial defaults */

    {
        log("reset layout colors");

        // Restores default colors for every page from clones, so later edits cannot change the
        // defaults, and rebuilds each existing page.
        for(int v=0; v<view.length; v++) {
            data_bg_clrs[v] = (int[])data_bg_clrs_def[v].clone();
            if(view[v]!=null) {
                layout_data_init(v);
            }
        }
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_reset_page(int v)
       /* reset single layout page to initial default */

    {
        // Field count and colors go back to defaults. The switch below then sets each page's own
        // default count and selections.
        data_fields[v] = data_fields_def[v];
        data_bg_clrs[v] = (int[]) data_bg_clrs_def[v].clone();

        // Clears the page, then fills in its defaults.
        for(int i=0; i<12; i++) {
            // All 12 selection slots are cleared to 0, the "no data" selection, before the
            // defaults for this page are filled in.
            data_select[v][i] = 0;    /* dummy */
        }

        switch(v)
        {
            // Page 3, the map, has no data fields by default but keeps altitude and ascent ready
            // in its first two slots.
            case 3:
                data_fields[3] = 0;
                data_select[3][0] = 9;
                data_select[3][1] = 10;
                break;
            case 4:
                data_fields[4] = 2;
                data_select[4][0] = 63;
                data_select[4][1] = 17;
                data_select[4][2] = 64;
                data_select[4][3] = 66;
                break;
            case 5:
                data_fields[5] = 2;
                data_select[5][0] = 10;
                data_select[5][1] = 11;
                data_select[5][2] = 12;
                data_select[5][3] = 13;
                break;
            case 6:
                data_fields[6] = 2;
                data_select[6][0] = 25;
                data_select[6][1] = 24;
                data_select[6][2] = 23;
                data_select[6][3] = 44;
                break;
            case 7:
                data_fields[7] = 2;
                data_select[7][0] = 31;
                data_select[7][1] = 32;
                break;
            case 8:
                data_fields[8] = 2;
                data_select[8][0] = 7;
                data_select[8][1] = 8;
                break;
            case 0:
                data_fields[0] = 10;
                data_select[0][0] = 2;
                data_select[0][1] = 1;
                data_select[0][2] = 6;
                data_select[0][3] = 7;
                data_select[0][4] = 9;
                data_select[0][5] = 10;
                data_select[0][6] = 30;
                data_select[0][7] = 22;
                data_select[0][8] = 33;
                data_select[0][9] = 29;
                break;
            case 1:
                data_fields[1] = 10;
                data_select[1][0] = 16;
                data_select[1][1] = 15;
                data_select[1][2] = 55;
                data_select[1][3] = 54;
                data_select[1][4] = 59;
                data_select[1][5] = 58;
                data_select[1][6] = 57;
                data_select[1][7] = 56;
                data_select[1][8] = 60;
                data_select[1][9] = 27;
                break;
            case 2:
                data_fields[2] = 11;
                data_select[2][0] = 21;
                data_select[2][1] = 2;
                data_select[2][2] = 1;
                data_select[2][3] = 63;
                data_select[2][4] = 64;
                data_select[2][5] = 68;
                data_select[2][6] = 69;
                data_select[2][7] = 71;
                data_select[2][8] = 72;
                data_select[2][9] = 18;
                data_select[2][10] = 73;
                break;

            default:
                break;
        }

        // Rebuilds the grid only if the page view has been created.
        if(view[v]!=null) {
            layout_data_init(v);
        }
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_reset()

    /* reset layout to initial defaults for all pages   */

    {
        log("reset layout");

        // Resets shared field geometry, every page, page visibility and all button actions, then
        // refreshes the button labels.
        data_field_margin = data_field_margin_def;
        data_field_radius = data_field_radius_def;
        data_field_border = data_field_border_def;

        for(int v=0; v<view.length; v++) {
            layout_reset_page(v);
            view_visible[v] = view_visible_def[v];
        }

        for(int i=0; i<button_action.length; i++) {
            button_action[i] = button_action_def[i];
        }
        update_buttons();
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_save()
    /*  save layout  state in shared preferences  */
    {
        log("save layout");

        // All layout values go into one private preferences file; each key carries the page or
        // slot index as a suffix.
        SharedPreferences sharedPref =
                getSharedPreferences("sTracksPrefsFile",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("data_field_margin",data_field_margin);
        editor.putInt("data_field_radius",data_field_radius);
        editor.putInt("data_field_border",data_field_border);

        for(int i=0; i<view.length; i++) {
            editor.putInt("data_bg_clr1_"+i,data_bg_clrs[i][0]);
            editor.putInt("data_bg_clr2_"+i,data_bg_clrs[i][1]);
            editor.putInt("data_fields_"+i,data_fields[i]);
            editor.putBoolean("view_visible_"+i,view_visible[i]);
            // Each page stores 12 selection slots under keys "field-page-slot", whether or not
            // they are shown.
            for(int j=0; j<12; j++) {
                String key = "field-%d-%d";
                int val = data_select[i][j];
                editor.putInt(format(key,i,j),val);
            }
        }

        for(int i=0; i<button_action.length; i++) {
            editor.putInt("button_action_"+i,button_action[i]);
        }

        // commit writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_load()
    /*  read layout  state from shared preferences  */

    {
        log("load layout");

        SharedPreferences sharedPref = getSharedPreferences("sTracksPrefsFile",Context.MODE_PRIVATE);

        // Missing keys fall back to the default values.
        data_field_margin = sharedPref.getInt("data_field_margin",data_field_margin_def);
        data_field_radius = sharedPref.getInt("data_field_radius",data_field_radius_def);
        data_field_border = sharedPref.getInt("data_field_border",data_field_border_def);

        for(int i=0; i<view.length; i++) {
            view_visible[i] = sharedPref.getBoolean("view_visible_"+i,view_visible_def[i]);
            log(format("view  %d  visible = %b",i,view_visible[i]));

            // After a software update from a version code below 1670, saved field counts and
            // colors are ignored and the current values are kept.
            if(!software_update || version_code_old >= 1670) {
                int data_fields_val = sharedPref.getInt("data_fields_" + i, data_fields_def[i]);
                data_fields[i] = data_fields_val;
                int clr1_val = sharedPref.getInt("data_bg_clr1_" + i, data_bg_clrs_def[i][0]);
                int clr2_val = sharedPref.getInt("data_bg_clr2_" + i, data_bg_clrs_def[i][1]);
                data_bg_clrs[i][0] = clr1_val;
                data_bg_clrs[i][1] = clr2_val;
            }

            for(int j=0; j<12; j++)
            {
                String key = "field-%d-%d";
                // A missing selection returns -1 and leaves the current selection in place, so
                // only stored values of 0 or more are applied.
                int field_val = sharedPref.getInt(format(key,i,j),-1);
                if(field_val>=0) {
                    data_select[i][j] = field_val;
                }
            }
        }

        // Saved button actions are ignored after an update from below 1690. Otherwise only codes 0
        // to 16 are accepted.
        if(!software_update || version_code_old >= 1690) {
            for(int i=0; i<button_action.length; i++) {
                int action_val = sharedPref.getInt("button_action_"+i,-1);
                if(action_val>=0 && action_val<17) {
                    button_action[i] = action_val;
                }
            }
        }

        // An update from below 1793 forces slot 10 to action 12.
        if(software_update && version_code_old < 1793) {
            button_action[10] = 12;
        }

        update_buttons();
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void layout_start_config()
    {
        // Entering configuration disables swiping so taps and long presses edit only the current
        // page.
        if(layout_configuring) return;
        viewPager.setEnabled(false);
        show_toast(string_configure_page);
        layout_configuring = true;
        layout_set_data_bg_color(current_view);
        update_view();
    }

    @Override
    public void layout_finish_config(boolean save)
    {
        // On the map page, leaving configuration hides the SRTM3 tiles and recentres at the
        // default zoom on home or the last known location.
        if(!layout_configuring) return;
        layout_configuring = false;

        if(current_view==3)
        {
            map_overlay.set_show_srtm3_tiles(false);
            if(home_loc != null)
                map_overlay.setPoint(home_loc,true);
            else if(last_known_loc != null)
                map_overlay.setPoint(last_known_loc,true);

            map_view.setZoom(map_default_zoom_level);
        }

        update_view();
        // The middle button passes true, so its edits are saved; passing false leaves the
        // preferences unchanged.
        if(save) layout_save();
        viewPager.setEnabled(true);
    }

    @Override
    public void layout_color_edit()
       /* dialog to edit background colors of a layout page */

    {

        String title = view_name[current_view];
        // The picker starts with the first gradient color, or with the second when the first is 0.
        int clr = data_bg_clrs[current_view][0] != 0 ?
                data_bg_clrs[current_view][0] : data_bg_clrs[current_view][1];

        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putInt("color",clr);
        bundle.putInt("param1",current_view);

        // The preset swatches offered use the second color of each predefined pair.
        ArrayList<Integer> predefined_clrs = new ArrayList<>();
        for(int i=0; i<data_bg_predefined.length; i++) {
            predefined_clrs.add(data_bg_predefined[i][1]);
        }
        bundle.putIntegerArrayList("predefined",predefined_clrs);
        Intent intent = new Intent(this, ColorPickerActivity.class);
        intent.putExtras(bundle);
        // The chosen color comes back through onActivityResult with request code 9001, and param1
        // carries the page index.
        startActivityForResult(intent,9001);
    }

    @Override
    public void layout_srtm3_config(boolean config)
    {
        // Changes state only when the flag actually changes.
        if(srtm3_configuring == config) return;
        srtm3_configuring = config;

        if(config) {
            // The map page is made visible and the pager rebuilt if needed. The position is then
            // moved forward until it maps to page 3.
            if(!view_visible[3]) {
                view_visible[3] = true;
                init_view_pager();
                update_view();
            }
            int map_position = viewPager.getCurrentItem();
            while(position_to_layout(map_position) != 3) map_position++;
            viewPager.setCurrentItem(map_position,false);
            // The pager is locked and the buttons hidden, so taps on the map only toggle tiles
            // through config_srtm3_tile.
            lock_view_pager();
            but1.setVisibility(View.GONE);
            but2.setVisibility(View.GONE);
            but3.setVisibility(View.GONE);
            map_overlay.set_show_srtm3_tiles(true);
            map_overlay.zoomToPath();
        }
        else {
            // Leaving hides the tiles, clears rotation, shows the buttons again and resets the
            // pager, which also unlocks it.
            map_overlay.set_show_srtm3_tiles(false);
            map_view.setRotation(0);
            map_view.postInvalidate();

            but1.setVisibility(View.VISIBLE);
            but2.setVisibility(View.VISIBLE);
            but3.setVisibility(View.VISIBLE);
            reset_view_pager();
        }
    }

    @Override
    public void layout_reload_config(int v)
    {
        // Discards unsaved edits to colors and field count for page v by reading them back from
        // preferences, then rebuilds the page.
        SharedPreferences sharedPref = getSharedPreferences("sTracksPrefsFile",Context.MODE_PRIVATE);
        data_bg_clrs[v][0] = sharedPref.getInt("data_bg_clr1_"+v,data_bg_clrs_def[v][0]);
        data_bg_clrs[v][1] = sharedPref.getInt("data_bg_clr2_"+v,data_bg_clrs_def[v][1]);
        data_fields[v] = sharedPref.getInt("data_fields_"+v,data_fields_def[v]);
        update_view();
        layout_data_init(v);
    }

    @Override
    public void layout_reset_config(int v)
    {
        // Restores page v's colors and field count to defaults without touching its selections,
        // then rebuilds it.
        data_bg_clrs[v] = (int[])data_bg_clrs_def[v].clone();
        data_fields[v] = data_fields_def[v];
        update_view();
        layout_data_init(v);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void call_button_action(int but_num)
    {
        // Slots 0 to 2 are taps on the three buttons and 3 to 5 their long presses; the stored
        // code picks the action.
        if(display_locked) return;

        switch(button_action[but_num])
        {
            case 0:    // Start/Stop
                if(running) track_stop();
                else track_start();
                break;
            // The context decides the action: the lap dialog while running, the finish dialog once
            // started, otherwise the exit dialog.
            case 1:    // FINISH/Exit
                if(running)  lap_dialog(0,-1);
                else if(started) track_finish_dialog();
                else exit_dialog();
                break;
            case 2:    // menu
                popup_menu.show();
                break;
            case 3:    // list tracks
                track_list_start();
                break;
            case 5:    // add waypoint
                pick_waypoint("Waypoint "+num_waypoints,true);
                break;
            case 7:    // Kalibrieren
                calibration_dialog();
                break;
            case 8:    // website
                // Opens the user's page on server_host under the biking path.
                String prefix_url = "http://"+server_host+"/biking/";
                open_web_page(prefix_url+stracks_user_name);
                break;
            case 9:    // lock screen
                lock_display_dialog();
                break;
            case 10:    // Configure view
                if(layout_configuring)
                    layout_finish_config(true);
                else
                    layout_start_config();
                break;
            case 11:    // Standbay / EXIT
                if(started) standby_dialog();
                else exit_dialog();
                break;
            case 12:    // Turn screen on / off
                if(screen_off) turnScreenOn();
                else turnScreenOff(string_screen_off);
                break;
            case 13:    // Indoor Track
                if(!started) indoor_track_dialog();
                break;
            case 14:    // Rotate view clockwise
                rotate_view(+1);
                break;
            case 15:    // Rotate view counterclockwise
                rotate_view(-1);
                break;
            // Codes without a case, such as 4 and 6, do nothing.
            default:
                break;
        }
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void update_title()
    /*  update date, time and title  */
    {
        // While the title bar is touched it only turns light grey.
        if(title_bar_touched) {
            title_bar.setBackgroundColor(Color.LTGRAY);
            return;
        }

        Date date = new GregorianCalendar().getTime();
        String date_string = new SimpleDateFormat("dd.MM.yyyy").format(date);
        String time_string = new SimpleDateFormat("HH:mm:ss").format(date);

        title_image1a.setVisibility(View.GONE);
        title_image1b.setVisibility(View.GONE);
        title_image1c.setVisibility(View.GONE);
        title_image1d.setVisibility(View.GONE);

        // An ANT sensor is checked after Bluetooth, so its alpha wins when both are configured.
        // Bluetooth states 0 to 2 give rising opacity, and ANT "TRACKING" is the most opaque.
        if(!bt_hrate_connect_address.equals("")) {
            title_image1a.setVisibility(View.VISIBLE);
            if(bt_hrate_connect_state==0) title_image1a.setAlpha(0.2f);
            if(bt_hrate_connect_state==1) title_image1a.setAlpha(0.5f);
            if(bt_hrate_connect_state==2) title_image1a.setAlpha(0.8f);
        }
        if(ant_available && !ant_hrate_connect_name.equals("")) {
            title_image1a.setVisibility(View.VISIBLE);
            if(ant_hrate_connect_state.equals("TRACKING"))  title_image1a.setAlpha(0.9f);
            else if(ant_hrate_connect_state.equals("SEARCHING"))  title_image1a.setAlpha(0.5f);
            else title_image1a.setAlpha(0.2f);
        }

        if(!bt_power_connect_address.equals("")) {
            title_image1b.setVisibility(View.VISIBLE);
            if(bt_power_connect_state==0) title_image1b.setAlpha(0.3f);
            if(bt_power_connect_state==1) title_image1b.setAlpha(0.6f);
            if(bt_power_connect_state==2) title_image1b.setAlpha(1.0f);
        }
        if(ant_available && !ant_power_connect_name.equals("")) {
            title_image1b.setVisibility(View.VISIBLE);
            if(ant_power_connect_state.equals("TRACKING"))  title_image1b.setAlpha(0.9f);
            else if(ant_power_connect_state.equals("SEARCHING"))  title_image1b.setAlpha(0.6f);
            else title_image1b.setAlpha(0.3f);
        }

        if(!bt_cadence_connect_address.equals("")) {
            title_image1c.setVisibility(View.VISIBLE);
            if(bt_cadence_connect_state==0) title_image1c.setAlpha(0.3f);
            if(bt_cadence_connect_state==1) title_image1c.setAlpha(0.7f);
            if(bt_cadence_connect_state==2) title_image1c.setAlpha(1.0f);
        }
        if(ant_available && !ant_cadence_connect_name.equals("")) {
            title_image1c.setVisibility(View.VISIBLE);
            if(ant_cadence_connect_state.equals("TRACKING"))  title_image1c.setAlpha(1.0f);
            else if(ant_cadence_connect_state.equals("SEARCHING"))  title_image1c.setAlpha(0.7f);
            else title_image1c.setAlpha(0.3f);
        }


        if(!bt_temp_connect_address.equals("")) {
            title_image1d.setVisibility(View.VISIBLE);
            if(bt_temp_connect_state==0) title_image1d.setAlpha(0.3f);
            if(bt_temp_connect_state==1) title_image1d.setAlpha(0.6f);
            if(bt_temp_connect_state==2) title_image1d.setAlpha(0.9f);
        }
        if(ant_available && !ant_temp_connect_name.equals("")) {
            title_image1d.setVisibility(View.VISIBLE);
            if(ant_temp_connect_state.equals("TRACKING"))  title_image1d.setAlpha(1.0f);
            else if(ant_temp_connect_state.equals("SEARCHING"))  title_image1d.setAlpha(0.7f);
            else title_image1d.setAlpha(0.4f);
        }

        // The title text shrinks as icons appear. With title_height 40, no icons give 20.5 and
        // four icons give 17.0.
        int icon_num = 0;
        if(title_image1a.getVisibility() == View.VISIBLE) icon_num++;
        if(title_image1b.getVisibility() == View.VISIBLE) icon_num++;
        if(title_image1c.getVisibility() == View.VISIBLE) icon_num++;
        if(title_image1d.getVisibility() == View.VISIBLE) icon_num++;
        float text_sz = title_height/(1.95f+icon_num*0.1f);

        title_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_sz);

        // A white overlay marks a locked pager on every page except the map, which shows its own
        // lock button.
        if(viewPager != null && current_view != 3) {
            if(viewPager.isEnabled()) {
                if(white_overlay != null)
                    white_overlay.setVisibility(View.INVISIBLE);
            }
            else {
                if(white_overlay != null)
                    white_overlay.setVisibility(View.VISIBLE);
            }
        }

        // The progress bar shows how much of display_timeout has passed since the last
        // interaction, clamped to between 0 and the timeout.
        if(started && display_timeout > 0) {
            long current_timeout = (current_time - interaction_t);
            if(current_timeout > display_timeout) current_timeout = display_timeout;
            if(current_timeout < 0) current_timeout = 0;
            title_progress.setVisibility(View.VISIBLE);
            title_progress.setMax((int)display_timeout);
            title_progress.setProgress((int)current_timeout);
        }
        else {
            title_progress.setVisibility(View.GONE);
        }

        int text_color = Color.WHITE;
        // Configuration mode overrides everything else with the page name.
        if(layout_configuring) {
            set_title_background(Color.WHITE);
            title_view.setTextColor(Color.WHITE);
            String title = string_configuration+":  "+view_name[current_view];
            title_view.setText(title);
            return;
        }

        int back_color = Color.WHITE;
        String title = "";
        if(srtm3_configuring) {
            title = "SRTM3 Tiles";
            text_color = Color.rgb(255,255,255);
        }
        else if(track_name.equals("")) {
            if(gps_available) {
                title += format("%s    %2d / %2d",string_satellites,satNumberUsed,satNumber);
                if(current_loc != null) {
                    title += format("     %.0f m",(double)current_loc.getAccuracy());
                }
                back_color = Color.GREEN;
            }
            else {
                title += format("%s    %d / %d",string_satellites,satNumberUsed,satNumber);
                back_color = Color.RED;
            }
            text_color = Color.WHITE;
        }
        else {
            // The track name is followed by its state. A course or "finished" shows when not
            // started, "stopped" when paused, and "Indoor" in recording mode 1. Otherwise it shows
            // lap count and point count.
            title += track_name;
            if(!started) {
                if(course_name != null) title = string_course+"  "+title;
                else title += "   finished";
                text_color = Color.rgb(255, 255, 255);
            }
            else if(!running) {
                title += "   stopped";
                text_color = Color.rgb(255, 128, 128);
            }
            else if(recording_mode==1) {
                title += "   Indoor";
                text_color = 0xffffffa0;
            }
            else {
                // While recording, lost GPS turns the title background red.
                if(num_laps>0) title += format("/%d",num_laps);
                title += format("    %d",num_points);
                if(gps_available)
                    text_color = Color.rgb(128, 255, 128);
                else {
                    text_color = Color.WHITE;
                    back_color = Color.RED;
                }
            }
        }

        set_title_background(back_color);
        title_view.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        title_view.setTextColor(text_color);
        title_view.setText(title);

    }

    /*----------------------------------------------------------------------------*/

    @Override
    public void update_view()
        /* update main view */
    {
        // Refreshes the visible page; it does nothing while a track loads or before layout_init
        // has finished.
        if(track_loading) return;
        if(!update_view_enabled) return;
        // These references belong to whichever page is current; clearing them lets the page
        // methods set them again and keeps resize and compass updates off hidden pages.
        current_chart = null;
        current_sv = null;
        compass_view = null;
        update_buttons();

        // The map may fetch tiles over the network only while its page is visible.
        if(map_view!=null)
            map_view.setUseDataConnection(current_view==3);

        // The title is not redrawn during a rotate gesture.
        if(!map_rotating) update_title();

        switch(current_view) {
            case 0:
                update_values(0);
                break;
            case 1:
                update_values(1);
                break;
            case 2:
                update_values(2);
                break;
            case 3:
                map_view();
                break;
            case 4:
                sat_view();
                break;
            case 5:
                elevation_view();
                break;
            case 6:
                hrate_view();
                break;
            case 7:
                power_view();
                break;
            case 8:
                speed_view();
                break;
            default:
                break;
        }
   }

    /*--------------------------------------------------------------------------*/

    @Override
    public void map_view()
    {
        // Fields under the map are updated even during a swipe; icon recoloring waits until the
        // pager is idle.
        update_values(3);
        if(viewPagerState != ViewPager.SCROLL_STATE_IDLE) return;

        // Icons are tinted black over satellite imagery and grey (80) on other maps, and the radar
        // icon turns red when radar is shown.
        int clr = map_view.isSatellite() ? 0 : 80;
        int resource_id = 0;
        resource_id = R.drawable.overflow_grey48;
        but_menu.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,2.5f));
        resource_id = R.drawable.search48a;
        but_search.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,1));
        resource_id = R.drawable.rain52;
        if(map_view.getShowRadar())
            but_rain.setImageBitmap(create_bitmap(resource_id, 230, 0,0, 1));
        else
            but_rain.setImageBitmap(create_bitmap(resource_id,clr, clr, clr, 1));
        resource_id = R.drawable.home48;
        but_home.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,1));

        if (viewPager.isEnabled()) {
            resource_id = R.drawable.lock_grey48;
            but_lock.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,1));
        }
        else {
            Drawable image = getDrawable(R.drawable.lock_red48);
            but_lock.setImageDrawable(image);
        }

        switch(map_mode) {
            case 0:
                resource_id = R.drawable.location48;
                but_mode.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,1));
                break;
            case 1:
                resource_id = R.drawable.directions48;
                but_mode.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,1));
                break;
            case 2:
                resource_id = R.drawable.compass48;
                but_mode.setImageBitmap(create_bitmap(resource_id, clr, clr, clr,1));
        }

        // In compass mode the heading comes from the sensor listener, so it is not overwritten
        // here.
        if(map_mode==2) return;

        // The map follows the travel heading only in navigation mode with the pager enabled;
        // otherwise it is north-up.
        if(viewPager.isEnabled() && map_mode==1) {
            map_view.setHeading((float)current_heading);
        }
        else
            map_view.setHeading((float)0);

    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void sat_view()
        /* satellites for GPS, SBAS, GLONASS, QZSS, BEIDOU, GALILEO */

    {
        // The first chart always shows GPS satellites (type 1), and the second shows sat_type.
        update_values(4);
        sat_view(sat_chart1,sat_chart1_title_left,sat_chart1_title_right,"GPS",1);

        // On first use (-1), the second chart starts at type 6 if any such satellite is visible,
        // otherwise at 3.
        if(sat_type == -1) {
            for(int i=0; i<satNumber; i++) {
                if(satType[i] == 6) sat_type = 6;
            }
        }
        if(sat_type == -1) sat_type = 3;

        String type = "";
        switch(sat_type)
        {
            case 0: type = "ALL";     break;
            case 1: type = "GPS";     break;
            case 2: type = "SBAS";    break;
            // Case 3's name is stored as a Unicode-escaped string.
            case 3: type = "\u0413\u041b\u041e\u041d\u0410\u0421\u0421"; break;
            case 4: type = "QZSS";    break;
            case 5: type = "Beidou";  break;
            case 6: type = "Galileo"; break;
        }
        sat_view(sat_chart2,sat_chart2_title_left,sat_chart2_title_right,type,sat_type);
    }

    /*_______________________________________________________________*/

    void sat_view(BarChartView chart, TextView title_left, TextView title_right, String type, int sat_type)
    /*  sat_type:   SAT_TYPE_ALL,  SAT_TYPE_GPS,  SAT_TYPE_GLONASS,  SAT_TYPE_BEIDOU,  SAT_TYPE_GALILEO */
    /*  satType[]:  SAT_GPS,       SAT_SBAS,      SAT_GLONASS,       SAT_QZSS,        SAT_BEIDOU,      SAT_GALILEO  */
    {
        // id_index becomes a counting sort keyed by satellite ID, which must be below 256.
        int id_index[] = new int[256];
        int counter = 0;
        int gps_count = 0;

        // The first pass counts satellites of the requested type, used ones and those per ID. Type
        // 0 means all types.
        for(int i=0; i<satNumber; i++) {
            if(sat_type>0 && satType[i]!=sat_type) continue;
            boolean has_almanac   = satAlmanac[i];
            boolean has_ephemeris = satEphemeris[i];
            if(satUsed[i]) counter++;
            id_index[satID[i]]++;
            gps_count++;
        }
        // After the running sum, id_index[id] is one past the last slot for that ID, so bars end
        // up ordered by ascending ID. For example, IDs 5, 2, 5 give id_index[2]=1 and
        // id_index[5]=3, placing the ID 2 bar at 0 and both ID 5 bars at 1 and 2.
        for(int i=1; i<256; i++) {
            id_index[i] += id_index[i-1];
        }

        // At least 14 bar slots are shown so bars keep a similar width, and label size scales with
        // the slot count.
        int xSteps = satNumberDisp = gps_count > 14 ? gps_count : 14;
        chart.clearChart(0);
        chart.clearHorizontalLabels();
        chart.setLabelFontFactors(12.0f/ satNumberDisp, 1);

        for(int i=0; i<xSteps; i++) chart.addHorizontalLabel(" ");
        title_left.setText(type);
        title_right.setText(format("%d / %d",counter,gps_count));
        for(int i=0; i<satNumber; i++) {
            if(sat_type>0) {
                if(satType[i]!=sat_type) continue;
            }
            float snr = satSnr[i];
            int n_snr = (int)(0.5f+snr);
            if(n_snr>satMaxSnr) n_snr = satMaxSnr;
            int color = Color.WHITE;
            // The bar color runs from red toward green and blue as SNR rises. With satMaxSnr 50, g
            // is 5: SNR 10 gives rgb(205,50,100), and SNR 30 exceeds 256 on the blue term and
            // gives rgb(105,150,212).
            int g = 256/satMaxSnr;
            if(g*2*n_snr<256)
                color = Color.rgb(255-g*n_snr,g*n_snr,g*2*n_snr);
            else
                color = Color.rgb(255-g*n_snr,g*n_snr,2*256-g*2*n_snr);
            // Unused satellites are grey, and an SNR of 0.1 or less is red, which overrides the
            // other colors.
            if(!satUsed[i]) color = Color.rgb(150,150,150);

            String sat_name = format("%d",satID[i]);
            if(snr<=0.1f) color = Color.RED;
            // Each satellite takes the next lower slot for its ID from the counting sort.
            int id = id_index[satID[i]]-1;
            id_index[satID[i]] = id;
            chart.addChartPoint(0,id,snr,color);
            chart.setHorizontalLabel(id,sat_name);
        }
        // Slots past the real satellites are filled with grey zero bars and blank labels.
        for(int i=gps_count; i<satNumberDisp; i++) {
            chart.addChartPoint(0,i,0,Color.GRAY);
            chart.setHorizontalLabel(i,"");
        }
        chart.invalidate();
    }

    /*----------------------------------------------------------------*/

    @Override
    public void elevation_view()
    {
        // Registers this chart for the zoom buttons; the suffix names which profile is
        // highlighted.
        current_chart = (LineChartView)elevation_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)elevation_layout.findViewById(R.id.chart_title);

        String text = string_elevation_profile;
        if(show_alt_profile==-1)
            text += "  (all)";
        else if(show_alt_profile==0)
            text += "  (gps)";
        else if(show_alt_profile==1)
            text += "  (srtm3)";
        else if(show_alt_profile==2)
            text += "  (baro)";
        current_chart_title.setText(text);

        // Only the emphasised profile gets a translucent fill. The profiles shown follow
        // show_alt_profile, with -1 showing all three, and the course always stays visible.
        for(int i=0; i<3; i++) {
            current_chart.setFillColor(i,Color.TRANSPARENT);
        }
        if(show_alt_profile!=-1) {
            current_chart.setFillColor(show_alt_profile,0x80ffffff);
        }

        current_chart.setVisible(0,show_alt_profile==0 || show_alt_profile==-1);
        current_chart.setVisible(1,show_alt_profile==1 || show_alt_profile==-1);
        current_chart.setVisible(2,show_alt_profile==2 || show_alt_profile==-1);
        current_chart.setVisible(3,true);

        current_chart.invalidate();
        current_sv = (MyScrollView)elevation_layout.findViewById(R.id.scroll_view);
        update_values(5);
    }

    /*----------------------------------------------------------------*/

    @Override
    public void hrate_view()
    {
        // Heart rate, power and speed pages only register their chart and scroll view for resizing
        // and then refresh their fields.
        current_chart = (LineChartView)hrate_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)hrate_layout.findViewById(R.id.chart_title);
        current_chart.invalidate();

        current_sv = (MyScrollView)hrate_layout.findViewById(R.id.scroll_view);
        update_values(6);
    }

    /*----------------------------------------------------------------*/

    @Override
    public void power_view()
    {
        current_chart = (LineChartView)power_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)power_layout.findViewById(R.id.chart_title);
        current_chart.invalidate();

        current_sv = (MyScrollView)power_layout.findViewById(R.id.scroll_view);
        update_values(7);
    }

    /*----------------------------------------------------------------*/

    @Override
    public void speed_view()
    {
        current_chart = (LineChartView)speed_layout.findViewById(R.id.line_chart);
        current_chart_title = (TextView)speed_layout.findViewById(R.id.chart_title);
        current_chart.invalidate();

        current_sv = (MyScrollView)speed_layout.findViewById(R.id.scroll_view);
        update_values(8);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void compass_update()
    {
        // Redraws the compass rose field registered in update_text; without one it returns at
        // once.
        if(compass_view == null) return;

        DataView compass_view = (DataView)this.compass_view;
        compass_view.setDisplayWidth(screen_width);

        String text1 = data_label[21] + format("  %5.1f",compass_heading);
        text1 += HtmlCompat.fromHtml("&deg;").toString();
        compass_view.setLabel(text1);

        // compass_text is a strip with one character per 3.75 degrees, so 96 characters cover 360.
        // A 23-character window starts at the heading's index, and the fractional remainder shifts
        // it smoothly. For example, 100.0 degrees gives index 26 and offset 0.667.
        int rotate_index = (int)(compass_heading/3.75);
        int rotate_index2 = rotate_index%96;
        double remainder = (compass_heading - rotate_index*3.75)/3.75;
        compass_view.setOffset(remainder);

        String text = compass_text.substring(rotate_index2,rotate_index2+23);
        compass_view.setValue(text);
        compass_view.invalidate();

   }

    /*--------------------------------------------------------------------------*/

    void set_title_background(int [] clrs)
    {
        // Fills the title bar with a vertical gradient through the given colors.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,clrs);
        title_bar.setBackground(drawable);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void set_title_background(int clr)
    {
        // Only red, blue and green have their own gradient; any other color gives grey.
        int clrs[] = { 0xff808080,0xff505050,0xff606060 };
        switch(clr) {
            case Color.RED:
                clrs = new int [] { 0xffdd3344,0xff880a15,0xffa11d30 };
                break;
            case Color.BLUE:
                clrs = new int [] { 0xff3388dd,0xff0a3088,0xff1a50a1 };
                break;
            case Color.GREEN:
                clrs = new int [] { 0xff50a870,0xff005030,0xff208040 };
        }
        set_title_background(clrs);
    }

    /*--------------------------------------------------------------------------*/

    @Override
    public void resize_current_chart(float zoom)
    {
        // Does nothing when the current page has no chart.
        if(current_chart == null) return;
        ViewGroup.LayoutParams layout_params = current_chart.getLayoutParams();
        if(zoom == 0)
            layout_params.width = screen_width - DipToPixels(30);
        else
            layout_params.width *= zoom;
        current_chart.setLayoutParams(layout_params);
        // One vertical grid line per 60 px of chart width.
        current_chart.setDynamicVLines(layout_params.width/60);
        // A chart narrower than the screen needs no scrolling, so scrolling is turned off, the
        // view scrolls back to the start and swiping returns. A wider chart enables scrolling and
        // locks the pager, so horizontal drags scroll the chart instead of changing pages.
        if(layout_params.width < screen_width)
        {
            current_sv.setEnabled(false);
            current_sv.post(new Runnable() {
                @Override
                public void run() {
                    current_sv.smoothScrollTo(0,0);
                }
            });

            if (!viewPager.isEnabled()) viewPager.setEnabled(true);
        }
        else
        {
            current_sv.setEnabled(true);
            if (viewPager.isEnabled()) {
                viewPager.setEnabled(false);
                show_toast("Pager locked.");
            }
        }
    }

    /*--------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------*/

    @Override
    public void setMargins(View view, int left, int top, int right, int bottom)
    {
        // These helpers take dip values, convert them to pixels and write them into the view's
        // LinearLayout parameters; the view must sit inside a LinearLayout for the cast to hold.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.leftMargin = DipToPixels(left);
        lparams.topMargin = DipToPixels(top);
        lparams.rightMargin = DipToPixels(right);
        lparams.bottomMargin = DipToPixels(bottom);
    }

    @Override
    public void setLeftMargin(View view, int lmargin)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.leftMargin = DipToPixels(lmargin);
    }

    @Override
    public void setRightMargin(View view, int lmargin)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.rightMargin = DipToPixels(lmargin);
    }

    @Override
    public void setTopMargin(View view, int lmargin)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.topMargin = DipToPixels(lmargin);
    }

    @Override
    public void setBottomMargin(View view, int lmargin)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.bottomMargin = DipToPixels(lmargin);
    }

    @Override
    public void setLayoutWidth(View view, int width)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.width = DipToPixels(width);
    }

    @Override
    public void setLayoutHeight(View view, int height)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.height = DipToPixels(height);
    }

    @Override
    public void setLayoutWeight(View view, float weight)
    {
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)view.getLayoutParams();
        lparams.weight = weight;
    }

    /*--------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------*/

    @Override
    void setWindowBrightness(Window window, int screen_brightness)
    {
        /* use device default for brightness */
    }

    /*--------------------------------------------------------------------------*/

    class MyMapGestureListener extends MapGestureListener
    {
        /**
         * Gesture state kept between the rotate callbacks: start and previous angle, start
         * distance, zoom and heading. A zoom_start of -1 means no gesture is running.
         */
        double phi_start, phi_prev, dist_start, heading_start;
        int zoom_start = -1;
        float zoom_f = 1;

        @Override
        public int getViewPagerCurrentItem()
        {
            return viewPager.getCurrentItem();
        }

        @Override
        public int getViewPagerScrollOffset()
        {
            // The pager's scroll offset is read straight from the MyViewPager field.
            return viewPager.scroll_offset;
        }

        @Override
        public boolean getViewPagerEnabled()
        {
            return viewPager.isEnabled();
        }

        @Override
        public void disallowViewPagerInterceptTouchEvent(boolean disallow)
        {
        }

        @Override
        public void showToast(String text)
        {
            show_toast(text);
        }

        @Override
        public void onSingleClick(final int x1, final int y1)
        {
            // During SRTM3 setup a tap toggles the tile under the finger. Otherwise the map
            // re-centres on the current or last known position and resets rotation once the
            // animation ends.
            if(srtm3_configuring)
            {
                Location location = map_view.fromPixels(x1,y1);
                config_srtm3_tile(location.getLatitude(),location.getLongitude());
            }
            else {
                handler.post(new Runnable() {
                    public void run() {
                        Location location = current_loc;
                        if (location == null) location = last_known_loc;
                        if (location == null) return;
                        map_view.setAnimFinish( new Runnable() {
                            public void run() {
                                map_view.setRotationAnim(0);
                            }
                        },250);
                        map_view.animateTo(location, -1);
                    }
                });
            }
        }

        @Override
        public void onDoubleClick(final int x1, final int y1)
        {
            // The zoom-in is delayed by 100 ms on a worker thread and then run through the
            // handler, centred on the tapped point one level deeper.
            new MyThread()
            {
                @Override
                public void run()
                {
                    sleep(100);
                        handler.post(new Runnable() {
                            public void run() {
                                Location location = map_view.fromPixels(x1, y1);
                                int zoom = map_view.getZoomLevel();
                                map_view.animateTo(location, zoom + 1);
                            }
                        });
                }
            }.start();
         }

        @Override
        public void onLongClick(int x1, int y1)
        {
            vibrate();
        }

        @Override
        public void onRotateStart(double phi, double rel_dist)
        {
            // Rotating locks the pager so the two-finger gesture is not taken as a swipe.
            lock_view_pager();
            phi_start = phi_prev = phi;
            dist_start = rel_dist;
            zoom_start = map_view.getZoomLevel();
            heading_start = map_view.getRotation();
            map_rotating = true;
        }

        @Override
        public void onRotateStep(double phi, double rel_dist)
        {
            // Rotation is the start heading plus the angle turned since the gesture began, in
            // degrees. The zoom factor is the current finger distance over the starting one.
            double dphi_start = Math.toDegrees(phi_start-phi);
            double dphi = Math.toDegrees(phi_prev-phi);
            zoom_f = (float)(rel_dist / dist_start);
            map_view.setZoomFactor(zoom_f);
            phi_prev = phi;
            double angle = heading_start + dphi_start;
            map_view.setRotation((float)angle);
        }

        @Override
        public boolean onRotateFinish(int count)
        {
            map_rotating = false;
            // The final zoom level is the start plus log2 of the pinch factor, plus 0.6 when
            // enlarging or 0.4 when shrinking, then truncated. From 14, a factor of 2 gives 15.6
            // and thus 15, and 0.5 gives 13.4 and thus 13.
            double zoom2 = zoom_start+Math.log(zoom_f)/Math.log(2)+(zoom_f>1 ? 0.6 : 0.4);
            map_view.animToZoomLevel((int)zoom2);
            zoom_start = -1;
            return true;
        }

    }

    /*--------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------*/

    private class ViewPagerAdapter extends PagerAdapter
    {
        /**
         * The same array as view[]; each page has exactly one View, reused for every virtual
         * position.
         */
        View [] views;

        /**
         * Shows the pager's children and their position tags in a toast.
         */
        void show_views(MyViewPager vp)
        {
            String text = "(";
            for(int i=0; i<vp.getChildCount(); i++) {
                View view = vp.getChildAt(i);
                if(view!=null)
                    text += format(" %d/%d",i,view.getTag());
                else
                    text += " null";
            }
            text += " )";
            show_toast(text);
        }

        ViewPagerAdapter(View [] view) {
            views = view;
        }

        @Override
        public int getCount()
        {
            // More than two visible pages get view.length*100 positions so the pager can wrap;
            // otherwise the count is the page count.
            int num_views = get_layout_num();
            return num_views>2 ? view.length*100 : num_views;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "Page "+position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Because a page View can be attached only once, it is removed first if present and
            // re-added at index 0. Its tag records the position it now serves.
            MyViewPager vp =  (MyViewPager)container;
            int layout_num = position_to_layout(position);
            View view = views[layout_num];
            if(view.getParent() == vp)
                vp.removeView(view);
            vp.addView(view,0);
                view.setTag(position);
            return view;
        }

        /**
         * Nothing is removed here, so pages stay attached and instantiateItem handles reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void startUpdate(ViewGroup container) {
           }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * POSITION_NONE marks every page as changed, so notifyDataSetChanged re-instantiates them
         * all.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /*______________________________________________________________*/

}
