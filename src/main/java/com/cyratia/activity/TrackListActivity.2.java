package com.cyratia.activity;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cyratia.accounts.Strava;
import com.cyratia.gpx.FitReader;
import com.cyratia.gpx.GpxReader;
import com.cyratia.gpx.GpxWriter;
import com.cyratia.gpx.TrackPoint;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.system.MyThread;
import java.io.File;
import java.util.ArrayList;

public class TrackListActivity extends Activity {

    Handler   handler;
    Context   context;

    File current_dir;
    TextView  title_bar;
    TextView  header3;
    ProgressBar progress_spinner;
    String string_ok;
    String string_course;
    String string_courses;
    boolean course_mode;

    File track_dir;
    File trash_dir;
    File strava_dir;
    File server_dir;
    File tmp_dir;

    ArrayList<File> file_list;
    ArrayList<File> server_file_list;
    ArrayList<File> strava_file_list;
    ArrayList<String> strava_name_list;
    TrackListAdapter track_list_adapter;
    int[] track_status;
    float sum_dist;
    float sum_ascent;
    float strava_total_dist;
    float strava_total_asc;
    int strava_total_trks;
    Strava strava;

    String track_labels1;
    boolean gpx_importing_canceled;

    int strava_track_page( int page_number, int page_size ) {
        ArrayList<String> track_list = strava.getTrackList( page_number, page_size );
        for ( int i=0; i < track_list.size(); i++ ) {
            String track_name = track_list.get( i );
            // Strava names are cut to 16 characters and ':' and ' ' become '-', so "2023-05-01
            // 08:15:30 Ride" maps to local file name "2023-05-01-08-15". Two activities that start
            // in the same minute therefore get the same File.
            if ( track_name.length() > 16 ) {
                track_name = track_name.substring( 0, 16 );
            }
            track_name = track_name.replaceAll( ":", "-" );
            track_name = track_name.replaceAll( " ", "-" );
            strava_file_list.add( new File(track_dir, track_name) );
            // The untrimmed name is kept at the same index as its File. strava_track_id and
            // strava_manual read "id=" and "manual=true" from it, so both lists must be filled
            // together.
            strava_name_list.add( track_list.get(i) );
        }
        // Returns the number of entries on this page. A value below page_size means the last page
        // was reached.
        refresh_track_list( 0, true );
        return track_list.size();
    }

    /**
     * Loads the athlete totals, then fetches the activity list in pages of 100. Page 1 is read on
     * the calling thread. Any further pages are read on a background thread, so header3 counts up
     * as pages arrive.
     */
    void strava_track_list() {

        // Strava Login first!
        if ( ! strava_login_check(false) ) {
            return;
        }

        set_title( "www.strava.com" );
        strava.loadAthleteTotals();
        strava_total_trks = strava.getTotalTracks();
        // getTotalDistance is in metres and the title shows km, so for example 1234567 m becomes
        // about 1234.6 km.
        strava_total_dist = ( strava.getTotalDistance() * 0.001f );
        strava_total_asc  = strava.getTotalAscent();
        strava_file_list.clear();
        strava_name_list.clear();
        final int count1 = strava_track_page( 1, 100 );
        if ( current_dir == strava_dir ) {
            header3.setText( format( "%d", count1 ));
        }
        // Only starts the background paging when page 1 did not already hold every track. At most
        // pages 2..20 are read, which caps the list at 2000 activities.
        if ( count1 != strava_total_trks ) {
            new MyThread() {
                int count = count1;
                public void run() {
                    for ( int cnt=2; cnt <= 20; cnt++ ) {
                        final int count2 = strava_track_page( cnt, 100 );
                        count += count2;
                        // The header is only updated while the Strava list is the one being shown.
                        // Changes to the UI go through handler because this code runs off the UI
                        // thread.
                        if ( current_dir == strava_dir ) {
                           handler.post( new Runnable() {
                                public void run() {
                                    header3.setText( format( "%d", count ));
                                }
                            });
                        }
                        if ( count2 < 100 ) {
                            break;
                        }
                    }
                    // Shows the final count for two seconds before the header goes back to the
                    // "Strava" label.
                    sleep( 2000 );
                    handler.post( new Runnable() {
                        public void run() {
                            header3.setText( "Strava" );
                         }
                    });
                }
            }.start();
        }
    }

    /**
     * Returns "" when the request failed and its error text is the string "null". It returns the
     * error text when there is a real one. Otherwise it returns the upload "status", or the
     * "error" value from the reply when that value is not "null".
     */
    String strava_upload_status( String id ) {
        strava.checkUploadStatus( id );
        String  result = strava.getResult();
        if ( result == null ) {
            String err = strava.getError();
            if ( err.equals("null") ) {
                return "";
            }
            return err;
        }

        String strava_id = "";
        int i1=0, i2=0;
        String key;

        // Fields are pulled out by a plain text search, not a JSON parser. Each value runs from
        // after the key up to the next ',' and quotes are removed. A key that is the last field,
        // with no comma after it, makes indexOf return -1 and substring throw.
        key = "\"id\":";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            strava_id = result.substring( i1, i2 );
            strava_id = strava_id.replace( "\"", "" );
            strava_id = strava_id.trim();
        }
        // Starts as "null" so that a reply without an "error" key keeps the status text.
        String err = "null";
        key = "\"error\":";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            err = result.substring( i1, i2 );
            err = err.replace( "\"", "" );
            err = err.trim();
        }
        String status;
        status = "";
        key = "\"status\":";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            status = result.substring( i1, i2 );
            status = status.replace( "\"", "" );
            status = status.trim();
        }
        if ( ! err.equals("null" ) ) {
            status = err;
        }
        return status;
    }

    /**
     * Returns the new Strava id as a string, or "0" on any failure. In each failure case the user
     * has already been shown a dialog.
     */
    String strava_upload( File track_file, String format, String track_name, String descript ) {

        // only gpx or fit allowed
        if ( format.equals("gpx") ) {
        }
        else if ( format.equals("fit") ) {
        }
        else {
            acknowledge( "Strava Upload", "Unsupported Format: " + format );
            return "0";
        }

        // Strava Login first!
        if ( ! strava_login_check(true) ) {
            return "0";
        }

        strava.uploadActivity( track_name, track_file, format, "ride", descript );
        String result = strava.getResult();
        if ( result == null ) {
            acknowledge( "Strava Error", strava.getError() );
            return "0";
        }
        int i1=0, i2=0;
        String key;
        key = "\"id\":";
        i1 = result.indexOf( key );
        String strava_id = "0";
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            strava_id = result.substring( i1, i2 );
            strava_id = strava_id.replace( "\"", "" );
            strava_id = strava_id.trim();
        }
        key = "\"error\":";
        // This starts as "" rather than "null". A reply with no "error" key therefore takes the
        // failure path below.
        String err = "";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            err = result.substring( i1, i2 );
            err = err.replace( "\"", "" );
            err = err.trim();
        }
        key = "\"status\":";
        String status = "";
        i1 = result.indexOf( key );
        if ( i1 != -1 ) {
            i1 += key.length();
            i2 = result.indexOf( ",", i1 );
            status = result.substring( i1, i2 );
            status = status.replace( "\"", "" );
            status = status.trim();
        }

        // Strava reports success with "error":null, which becomes the text "null" once the quotes
        // are removed.
        if ( ! err.equals("null") ) {
            acknowledge( track_name, result );
            return "0";
        }

        return strava_id;
    }

    /**
     * Needs a login, no Strava list still loading, a known Strava id and a non-manual activity.
     * Manual activities are refused because they have no recorded track to fetch.
     */
    boolean strava_download( String track_name, File fit_file ) {

        // Strava Login first!
        if ( ! strava_login_check(true) ) {
            return false;
        }

        // strava loading ?
        if ( ! strava_loading_check( "Download" ) ) {
            return false;
        }

        // get strava_id !
        String strava_id = strava_track_id( track_name );
        if ( strava_id == null ) {
            acknowledge( "Strava", "Track " + track_name + " not found." );
            return false;
        }
        if ( strava_manual( track_name ) ) {
            acknowledge( "Strava", "Manual Activity." );
            return false;
        }
        strava.downloadActivity( strava_id, fit_file );
        // downloadActivity signals success with an empty error string, unlike the null result
        // checks used elsewhere.
        if ( ! strava.getError().equals("") ) {
            acknowledge( "Strava Error", strava.getError() );
            return false;
        }

        return true;
    }

    /**
     * Uses the first stored name that starts with track_name. The id is everything after "id=" to
     * the end of the name. Returns null, after showing a dialog, when no name matches or a
     * matching name has no "id=".
     */
    String strava_track_id( String track_name ) {
        String strava_id = null;
        for ( int i=0; i < strava_name_list.size(); i++ ) {
            String strava_name = strava_name_list.get(i);
            if ( strava_name.startsWith(track_name) ) {
                int i1 = strava_name.indexOf("id=");
                if ( i1 != -1 ) {
                    i1 += 3;
                    strava_id = strava_name.substring( i1 );
                }
                break;
            }
        }
        if ( strava_id == null ) {
            acknowledge( track_name, "Cannot find Strava-Id." );
        }
        return strava_id;
    }

    /**
     * If nothing matches, strava_name is left holding the last entry of the list, so that entry's
     * manual flag is the one tested. It returns false only when the list is empty.
     */
    boolean strava_manual( String track_name ) {
        String strava_name = null;
        for ( int i=0; i < strava_name_list.size(); i++ ) {
            strava_name = strava_name_list.get(i);
            if ( strava_name.startsWith(track_name) ) {
                break;
            }
        }
        if ( strava_name == null ) {
            return false;
        }
        if ( strava_name.indexOf("manual=true") != -1 ) {
            return true;
        }
        return false;
    }

    void strava_delete( String track_name ) {

        // Strava Login first!
        if ( ! strava_login_check(true) ) {
            return;
        }

        // The spinner is turned on before the id lookup. When no id is found it stays on.
        show_progress_spinner( true );

        String strava_id = strava_track_id( track_name );
        if ( strava_id == null ) {
            return;
        }
        // The delete call runs on its own thread. The spinner and list refresh post back through
        // handler or the adapter.
        new MyThread() {
            public void run() {
                strava.deleteActivity( strava_id );
                if ( strava.getResult() == null ) {
                    acknowledge( "Strava Delete", "Something went wrong." );
                }
                show_progress_spinner( false );
                refresh_track_list( 2, false );
            }
        }.start();

    }

    /**
     * Safe to call from any thread. The toast is built here and shown on the handler's thread.
     */
    void show_toast( String msg ) {
        final MyToast toast = new MyToast( context, msg );
        handler.post( new Runnable() {
            public void run() {
                toast.show();
            }
        });
    }


    void show_toast_long( String msg ) {
        final MyToast toast = new MyToast( context, msg );
        handler.post( new Runnable() {
            public void run() {
                toast.show_long();
            }
        });
    }

    /**
     * Dismissal is posted to the handler's thread. Any exception thrown there, for example when
     * the window is already gone, is only logged.
     */
    void dismiss_dialog( final MyDialog dialog ) {
        handler.post( new Runnable() {
            public void run() {
                if ( dialog.isShowing() ) {
                    try {
                        dialog.dismiss();
                    } catch ( Exception ex ) {
                        log( "dismiss: " + ex.toString() );
                    }
                }
            }
        });
    }

    void acknowledge( String title, String message ) {
        final MyDialog diag = new MyDialog( this, title );
        diag.setMessage( message );
        diag.setPositiveButton( string_ok, null );
        // No dialog is posted once the activity is finishing, because showing it then would fail.
        if ( ! isFinishing() ) {
            handler.post( new Runnable()  {
                public void run() {
                    diag.show();
           }} );
        }
    }

    void set_title( String title ) {
        final Spannable span = new SpannableString( title );
        // Only the first up-arrow in the title is drawn 1.4 times larger.
        int i1 = title.indexOf("\u2191");
        if ( i1 != -1 ) {
            RelativeSizeSpan rss = new RelativeSizeSpan( 1.4f );
            span.setSpan( rss, i1, i1+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        handler.post( new Runnable() {
            public void run() {
                title_bar.setText( span );
            }});
    }

    void show_progress_spinner( final boolean onOff ) {
        handler.post( new Runnable() {
            public void run() {
                track_list_adapter.notifyDataSetChanged();
                if ( onOff ) {
                    progress_spinner.setVisibility( View.VISIBLE );
                } else {
                    progress_spinner.setVisibility( View.INVISIBLE );
                }
            }
        });
    }

    void refresh_title() {
        // For the Strava folder, the title shows the athlete totals from Strava and not sums over
        // the local files.
        int num_trk=0;
        if ( current_dir == track_dir ) {
            num_trk = file_list.size();
        }
        else if ( current_dir == trash_dir ) {
            num_trk = file_list.size();
        }
        else if ( current_dir == server_dir ) {
            num_trk = server_file_list.size();
        }
        else if ( current_dir == strava_dir ) {
            num_trk     = strava_total_trks;
            sum_dist    = strava_total_dist;
            sum_ascent  = strava_total_asc;
        }
        String title;
        if ( course_mode ) {
            if ( num_trk == 1 ) {
                title = format("%d  ",num_trk) + string_course;
            } else {
                title = format("%d  ",num_trk) + string_courses;
            }
        }
        else {
            // The plural 's' is added only when there are no totals. With a distance or ascent
            // present the text is always "Tracks", even for one track.
            if ( sum_dist == 0  && sum_ascent == 0 ) {
                title = "" + format( "%d Track", num_trk );
                if ( num_trk != 1 ) {
                    title += "s";
                }
            } else {
                title = "" + format( "%d Tracks", num_trk );
            }
            if ( sum_dist > 0 ) {
                title += format( "  %6.0f km", sum_dist );
            }
            if ( sum_ascent > 0 ) {
                title += format( "  %7.0f \u2191m", sum_ascent );
            }
        }
        if ( current_dir == track_dir || current_dir == server_dir || current_dir == strava_dir ) {
            // A mismatch between file_list and track_status is only logged here. The loop below
            // then asserts on each index.
            if ( file_list.size() != track_status.length ) {
                log( "file_list: size  = " + file_list.size() );
                log( "track_status: sz = " + track_status.length );
            }
            for ( int i=0; i < file_list.size(); i++ ) {
                assertion( i < track_status.length, "i < track_status.length" );
                int status = track_status[i];
            }
        }
        set_title( title );
    }

    void move_file_to_dir( File src_file, File dst_dir ) {
        File dst_file = new File( dst_dir, src_file.getName() );
        src_file.renameTo( dst_file );
    }

    void move_file( File src_file, File dst_dir, String dst_name ) {
        File dst_file = new File( dst_dir, dst_name );
        src_file.renameTo( dst_file );
    }

    void import_fit( final File fit_file, final File trk_file, final ProgressBar progress ) {
        log( "import_fit" );
        log( "fit_file = " + fit_file.getPath() );
        log( "trk_file = " + trk_file.getPath() );
        log( "" );
        // Size in KiB, used as the progress maximum. Progress is estimated as 0.025 KiB per point,
        // so a 400 KiB file fills the bar at about 16000 points.
        final int kb = (int) ( fileSize( fit_file ) / 1024 );
        progress.setMax( kb );
        progress.setProgress( 0 );

        FitReader reader = new FitReader( fit_file.getPath() ) {
            TrkWriter trk_writer;     // output file
            // Altitude changes of 3 m or less are ignored, which keeps GPS noise out of the total
            // ascent. Only climbs count toward it. ascent_last_alt moves on only once a change
            // goes past the threshold, so slow drifts still add up. For example 100, 102, 104
            // gives an ascent of 4, counted when 104 is reached.
            final double ascent_eps = 3.0;
            double total_dist        = 0.0;
            double total_ascent      = 0.0;
            double ascent_last_alt   = 0.0;
            Location last_loc        = null;
            float last_kb            = 0.0f;

            public void handle_track_begin( int index, String time_string ) {
                //  start output

                trk_writer = new TrkWriter( trk_file );
                String device_info = Build.MODEL;
                String track_info = track_labels1;
                // Only the part of track_labels1 before the first '@' is written as track info.
                int i1 = track_info.indexOf( "@" );
                if ( i1 != -1 ) {
                    track_info = track_info.substring( 0, i1 );
                }
                // Assumes the time string begins with a 10-character date. A shorter string throws
                // here.
                trk_writer.begin_track( time_string.substring( 0, 10 ), device_info, track_info );
            }

            public void handle_trackpoint( int index, Location loc, double dist, int hr, int cad ) {
                if ( progress != null  ) {
                    float kb = 0.025f * index;
                    // Progress updates are posted only after more than 1 KiB has been added, which
                    // limits the number of posts to the UI thread.
                    if ( kb > last_kb + 1.0f ) {
                        final float f = kb;
                        handler.post( new Runnable() {
                            public void run() {
                                progress.setProgress( (int) f );
                            }
                        });
                        last_kb = kb;
                    }
                }
                // check for null-locations:
                if ( loc == null ) {
                    if ( last_loc == null ) {
                        return;
                    }
                    // assume no movement:
                    loc = new Location( last_loc );
                }
                double alt =  loc.getAltitude();
                if ( last_loc == null ) {
                    ascent_last_alt = alt;
                }
                else {
                    total_dist += loc.distanceTo( last_loc );
                    double altdiff = alt - ascent_last_alt;
                    if ( Math.abs(altdiff) > ascent_eps ) {
                        if ( altdiff > 0 ) {
                            total_ascent += altdiff;
                        }
                        ascent_last_alt = alt;
                    }
                }
                TrackPoint trk_point = new TrackPoint( 0, loc, total_dist, total_ascent, hr, cad, 0 , 0 );
                trk_writer.add_point( trk_point );
                last_loc = loc;
            }

            public void handle_lap( int index ) {
                if ( trk_writer != null ) {
                    trk_writer.add_lap();
                }
            }

            public void handle_track_end() {
                // finish output:
                handler.post( new Runnable() {
                    public void run() {
                        progress.setProgress( kb );
                    }
                });
                // A track with no points is deleted, so callers must be ready for trk_file to be
                // missing.
                if ( trk_writer.finish_track() == 0 ) {
                    log( "trk_writer.finish_track == 0" );
                    trk_file.delete();
                }
            }
        };
        // read() runs on the caller's thread. The import dialogs call it from a MyThread, which is
        // why UI updates are posted.
        reader.read();

        // check error:
        String error = reader.get_error();
        if ( error != null ) {
            acknowledge( "FIT Error", error );
            return;
        }
        TrkReader trk_reader = new TrkReader( trk_file );
        trk_reader.createInfoLine();
    }

    public void import_fit_dialog( final File fit_file ) {
        // progress bar:
        String fit_name = fit_file.getName();
        // Only ".fit" is removed, so "a.fit" becomes the track name "a".
        final String trk_name = fit_name.replace( ".fit", "" );
        int pixel = DipToPixels(1);

        final MyDialog dialog = new MyDialog( TrackListActivity.this, "FIT Import" );
        dialog.setMessage( fit_name );
        final ProgressBar progress = dialog.newProgressBar();

        LinearLayout mll = new LinearLayout(TrackListActivity.this);
        mll.setOrientation(LinearLayout.VERTICAL);
        mll.setPadding( 10*pixel, 5*pixel, 10*pixel, 20*pixel );
        mll.addView( progress );
        dialog.setView( mll );
        dialog.show();

        new MyThread() {
            public void run() {
                // FIT and GPX imports both write the same temporary file name, so two imports
                // running at once would overwrite each other.
                final File trk_file = new File( tmp_dir, "fit_import.trk" );
                import_fit( fit_file, trk_file, progress );
                sleep( 500 );
                dialog.dismiss();

                handler.post(new Runnable() {
                    public void run() {
                        track_edit_dialog( trk_file, trk_name );
                    }
                });

           }
        }.start();
    }

    void import_gpx( final File gpx_file, final File trk_file, final ProgressBar progress  ) {
        log( "import_gpx: file = " + gpx_file.getName() );

        // The GPX file is read twice. The first pass counts points and gets a track name for the
        // header and progress maximum. The second pass writes the points.
        GpxReader reader1 = new GpxReader( gpx_file ) {
            public void write_log( String msg ) {
                log( msg );
            }
        };
        reader1.read();
        final int num_points = reader1.number_of_points();
        final String cname = reader1.generic_track_name();

        progress.setMax( num_points );
        progress.setProgress( 0 );

        final TrkWriter trk_writer1 = new TrkWriter( trk_file );

        String device_info = Build.MODEL;
        String track_info = cname;
        trk_writer1.begin_track( track_info, device_info );

        GpxReader reader2 = new GpxReader( gpx_file ) {
            // The threshold here is 2 m, tighter than the 3 m used for FIT import, with the same
            // rule for counting climbs.
            final double ascent_eps = 2.0;
            double total_dist        = 0.0;
            double total_ascent      = 0.0;
            double ascent_last_alt   = 0.0;
            Location last_loc        = null;
            int    count             = 0;

            public void write_log( String msg ) {
                log( msg );
            }

            public boolean point_handler( int index, final Location loc, int hr, int cad ) {
                count += 1;
                if ( progress != null  ) {
                    handler.post( new Runnable() {
                        public void run() {
                            progress.setProgress( count );
                        }
                   });
                }
                if ( last_loc != null ) {
                    total_dist += loc.distanceTo( last_loc );
                }
                double alt = loc.getAltitude();
                if ( last_loc == null ) {
                    ascent_last_alt = alt;
                }
                else {
                    double altdiff = alt - ascent_last_alt;
                    if ( Math.abs(altdiff) > ascent_eps ) {
                        if ( altdiff > 0 ) {
                            total_ascent += altdiff;
                        }
                        ascent_last_alt = alt;
                    }
                }
                TrackPoint trk_point = new TrackPoint( 0, loc, total_dist, total_ascent, hr, cad, 0 , 0 );
                trk_writer1.add_point( trk_point );
                last_loc = loc;
                // Returning false stops reading once the user cancels. The partly written trk file
                // is then deleted below.
                return ! gpx_importing_canceled;
            }

            public void track_handler() {
                log( "import_gpx: " + count + " points." );
                handler.post( new Runnable() {
                    public void run() {
                        progress.setProgress( num_points );
                    }
                });

            }
        };
        reader2.read();
        // finish_track returning 0 is treated as an empty track, and the file is deleted.
        if ( gpx_importing_canceled || trk_writer1.finish_track() == 0  ) {
            trk_file.delete();
        }

        // create info:
        else {
            TrkReader trk_reader = new TrkReader( trk_file ) {
                public void file_error( String time_string, String error_message ) {
                    log( error_message );
                }
            };
            trk_reader.createInfoLine();
        }
    }

    public void import_gpx_dialog( final File gpx_file ) {
        // progress bar:
        String gpx_name = gpx_file.getName();
        final String trk_name = gpx_name.replace(".gpx","");
        int pixel = DipToPixels(1);
        final MyDialog dialog = new MyDialog( TrackListActivity.this, "GPX Import" );
        dialog.setMessage( gpx_name );
        final ProgressBar progress = dialog.newProgressBar();

        LinearLayout mll = new LinearLayout(TrackListActivity.this);
        mll.setOrientation(LinearLayout.VERTICAL);
        mll.setPadding( 10*pixel, 5*pixel, 10*pixel, 20*pixel );
        mll.addView( progress );
        dialog.setView( mll );
        dialog.show();

        new MyThread() {
            public void run() {
                // The GPX import reuses the FIT temporary file name.
                final File trk_file = new File( tmp_dir, "fit_import.trk" );
                import_gpx( gpx_file, trk_file, progress );
                sleep( 500 );
                dialog.dismiss();

                // edit track
                handler.post(new Runnable() {
                    public void run() {
                        track_edit_dialog( trk_file, trk_name );
                    }
                });

            }
        }.start();
    }

    /**
     * final_msg, when given, replaces the progress numbers in the dialog after export, and
     * progress is reset to 0. progress may be null, in which case nothing is shown.
     */
    void export_gpx( File trk_file, File gpx_file, MyProgressDialog progress, final String final_msg ) {

        // progress bar:
        log( "export_gpx: " + trk_file.getName() );
        String track_name = trk_file.getName();
        track_name = track_name.replace( ".trk", "" );
        TrkReader reader = new TrkReader( trk_file ) {
            public void file_error( String time_string, String error_message ) {
                log( error_message );
            }
        };
        final int num_points = reader.number_of_points();
        if ( progress != null ) {
            final MyProgressDialog dialog = progress;
            handler.post( new Runnable() {
                public void run() {
                    dialog.setMax( num_points );
                }
            });
        }

        final GpxWriter gpx_writer = new GpxWriter( gpx_file );
        gpx_writer.begin_track( track_name );
        gpx_writer.begin_lap();

        TrkReader reader2 = new TrkReader( trk_file ) {
            int count = 0;
            int last_count = 0;
            public void file_error( String time_string, String error_message ) {
                log( error_message );
            }
            public boolean handle_trackpoint( int index,
                       Location loc, double distance_from_last,
                       double cumulative_distance, double cumulative_ascent, int hr,
                       int cad, int velo, int force ) {
                count += 1;
                // This uses a non-short-circuit '&'. count % 100 is always evaluated, but progress
                // is only touched inside, so a null progress is never used. The bar moves every
                // 100 points.
                if ( progress != null & count % 100 == 0 ) {
                    last_count = count;
                    handler.post( new Runnable() {
                        public void run() {
                            progress.setProgress( count );
                        }
                    });
                }
                double lon = loc.getLongitude();
                double lat = loc.getLatitude();
                double alt = loc.getAltitude();
                long time  = loc.getTime();
                gpx_writer.add_point( time, lon, lat, alt, cumulative_distance, hr, cad );
                return true;
            }
            public void handle_track_end() {
                // The log label reads "import_gpx" even though this is the export path.
                log( "import_gpx: " + count + " points." );
                gpx_writer.finish_lap();
                gpx_writer.finish_track();
                if ( progress != null ) {
                    handler.post( new Runnable() {
                        public void run() {
                            progress.setProgress( num_points );
                        }
                    });
                }
            }
        };
        reader2.read();
        if ( progress != null ) {
            final MyProgressDialog dialog = progress;
            handler.post( new Runnable() {
                public void run() {
                    dialog.setProgress( num_points );
                    if ( final_msg != null ) {
                        dialog.setProgressNumberFormat( "" );
                        dialog.setMessage( final_msg );
                        dialog.setProgress( 0 );
                    }
                }
            });
        }
    }

    /**
     * Wraps the single file in a list and hands it to the list-based export_fit.
     */
    void export_fit( File trk_file, File fit_file, MyProgressDialog progress, String final_msg ) {

        log( "export_fit: " + trk_file.getName().replace( ".trk", "" ) );
        ArrayList<File> trklist = new ArrayList<File>();
        trklist.add( trk_file );
        export_fit( trklist, fit_file, progress, final_msg );
    }
}
