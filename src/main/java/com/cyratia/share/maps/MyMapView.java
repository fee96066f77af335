/*
 * Renders a pannable, zoomable and rotatable map on an Android View from square web tiles, with an
 * optional radar layer and bulk tile download. Each onDraw calls updateTileBuffer, which paints a
 * grid of tiles around the center into an off-screen bitmap through draw_buffer_tile and loadTile.
 * loadTile tries an in-memory TileStack, then a file cache under maps_folder, and otherwise starts
 * a background download through downloadTile. onDraw then draws that bitmap shifted by the drag
 * offset, scaled and rotated, and steps any animation set up by animateTo. Fling, zoom and radar
 * threads share fields such as drag_off_x, zoom_f and radar_step with the main thread.
 */
package com.cyratia.share.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.HttpClient;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class MyMapView extends View {
    /**
     * Ceiling on concurrent tile download threads: loadTile starts no new download while
     * thread_active_count is above this value, and logs the refusal instead.
     */
    static final int MAX_ACTIVE_THREAD_NUM = 64;

    /**
     * Light grey used where no tile image exists: the view background, the buffer clear colour,
     * and cells outside the world or still loading.
     */
    static final int MAP_BG_COLOR = 0xffbbbbbb;

    /**
     * Parallel to tileSourceUrls and tileSourceMaxZoom: setTileSource finds a name here and uses
     * the same index into the other two arrays, so the entries must stay in matching order. Names
     * are also matched by prefix ('OSM', 'GMap', 'HERE') and suffix ('Satellite') elsewhere to
     * pick attribution, key parameters and crosshair colour.
     */
    public static String[] tileSourceNames = {"OSM Road", "OSM Terrain", "OSM Light", "HERE Road", "HERE Terrain", "HERE Satellite", "GMap Road", "GMap Terrain", "GMap Satellite"};
    public static int[] tileSourceMaxZoom = {19, 17, 19, 20, 20, 18, 20, 20, 20, 20};
    public static String[] tileSourceUrls = {
            "tile.openstreetmap.org/%d/%d/%d.png",
            "tile.opentopomap.org:443/%d/%d/%d.png",
            "basemaps.cartocdn.com/light_all/%d/%d/%d.png",
            "https://maps.hereapi.com/v3/base/mc/%d/%d/%d/png?size=256&style=explore.day&lang=en",
            "https://maps.hereapi.com/v3/base/mc/%d/%d/%d/png?size=256&style=topo.day&lang=en",
            "https://maps.hereapi.com/v3/base/mc/%d/%d/%d/png?size=256&style=explore.satellite.day&lang=en",
            "https://tile.googleapis.com/v1/2dtiles/%d/%d/%d",
            "https://tile.googleapis.com/v1/2dtiles/%d/%d/%d",
            "https://tile.googleapis.com/v1/2dtiles/%d/%d/%d",
            "httpx://%c.tile.openstreetmap.org/%d/%d/%d.png",
    };

    Context context;
    MercatorProjection projection;
    /**
     * Root of the on-disk cache: map tiles go to <folder>/<source name>/<zoom>/<x>.<y>.png and
     * radar tiles to <folder>/Radar/<frame time in seconds>/<zoom>/<x>.<y>.png.
     */
    File maps_folder;
    String userAgent = null;
    /**
     * Count of failed downloads since init; written to the log and shown in placeholder tiles in
     * developer mode.
     */
    int tile_errors = 0;

    int viewWidth, viewHeight;

    String gmap_api_key;
    String here_api_key;
    /**
     * One session token per GMap source, read by the URL builders as index 0 for Road, 1 for
     * Terrain and 2 for Satellite.
     */
    String[] gmap_session_token = new String[3];

    /**
     * When a host is set, tile URLs that do not start with https are fetched through this host and
     * port instead of directly.
     */
    String tileProxyHost = null;
    int tileProxyPort = 0;

    /**
     * One Paint is reused for all drawing, so each user sets style, colour and stroke before
     * drawing, because it keeps whatever the previous user left.
     */
    Paint paint;

    // drag offset and animation state
    float drag_off_x = 0, drag_off_y = 0;  // offset values in pixels
    /**
     * anim_step counts frames drawn in the current animateTo animation, up to anim_step_num;
     * anim_step_num 0 means no animation is running.
     */
    int anim_step_num = 0, anim_step = 0;
    int anim_jump = 0;  // the newest long move
    /**
     * Per-frame increments computed by animateTo: the lat/lon steps are added to the center when
     * the animation ends, and the pixel steps slide the buffer while it runs.
     */
    double anim_lat_delta = 0, anim_lon_delta = 0;
    float anim_xpix_delta = 0, anim_ypix_delta = 0;
    /**
     * Scale of the buffer during an animated zoom: it grows from 1 toward 2 for zoom-in, or
     * shrinks toward 0.5 for zoom-out, by anim_zoom_delta per frame.
     */
    float anim_zoom_f = 1;
    float anim_zoom_delta = 0, anim_rotate_delta = 0;
    /**
     * Zoom level applied once the animation ends; -1 until the first anim_reset or animateTo.
     */
    int anim_zoom_target = -1;
    /**
     * Run once, animFinishDelay ms after an animation completes, or after any onDraw that finds no
     * animation pending; the field is cleared before the runnable is posted, so it fires a single
     * time.
     */
    Runnable animFinish = null;
    long animFinishDelay = 0; // in msec

    // inertial movement
    float move_x, move_y;    // last touch coordinates
    float down_x, down_y;    // touch coordinates at Press_Down
    long move_t, down_t;     // time points
    /**
     * Pixels per millisecond of the latest touch move; ACTION_UP turns this into the per-frame
     * fling step.
     */
    float move_speed_x, move_speed_y;  // moved distance per msec
    /**
     * True while a fling thread is sliding the map; finishMoving clears it, which ends that
     * thread's loop.
     */
    boolean keep_moving;

    boolean developerMode = false;

    /**
     * Created on the thread that builds the View, normally the main thread, so runnables posted
     * here run there.
     */
    Handler handler = new Handler();

    /**
     * RGB_565 takes 2 bytes per pixel; for example, 6 x 9 tiles of 768 px make a 4608 x 6912
     * bitmap of about 64 MB.
     */
    Bitmap bufferBitmap;  // used to buffer map before drawing it on the canvas
    Canvas bufferCanvas;  // canvas of the bufferBitmap
    double buffer_center_x = 0, buffer_center_y = 0; // center of main buffer bitmap in world pixels
    long buffer_tile_x = 0, buffer_tile_y = 0;       // x,y of upper left tile (may be out of mercator range)
    double centerLat, centerLon;
    /**
     * In-memory caches of decoded tiles. allocateBuffer rebuilds them, and they are cleared
     * whenever the zoom level or tile source changes, because their keys hold only x and y.
     */
    TileStack mapTileStack = null;
    TileStack radarTileStack = null;
    /**
     * Counts cached tile files that failed to decode and were deleted by loadTile.
     */
    int corrupted_tiles = 0;
    /**
     * Changed by download threads, hence atomic; thread_max_count keeps the highest value seen
     * since the last setTileSource.
     */
    AtomicInteger thread_active_count = new AtomicInteger(0);
    int thread_max_count = 0;

    /**
     * Extra scale applied to the buffer between whole zoom levels, set by setZoomFactor or
     * animToZoomLevel; for example, zoom_f 1.5 at level 10 shows as 10.58 in the status line.
     */
    float zoom_f = 1; // zoomLevel + ln(zoom_f)/ln(2)
    /**
     * Drawn size of one tile in buffer pixels. onSizeChanged derives it from the view width,
     * drawBuffer lowers it by 128 px if drawing fails, and it is passed on to the projection.
     */
    int tileSize = 512;
    int bufferTileSize = 512;
    int zoomLevel = 15;
    int minZoomLevel = 0;
    int maxZoomLevel = 18;
    int mapWidth = -1;    // view size in pixels
    int mapHeight = -1;
    int bufWidth = -1;    // width of the tile buffer in pixels
    int bufHeight = -1;   // height of the tile buffer in pixels
    float rotation = 0;   // rotation in degree
    float heading = 0;    // direction in degree
    /**
     * Rotation by the current rotation angle about the view center, applied to touch points;
     * setRotation and the end of each animation keep it matched to rotation.
     */
    Matrix rotationMatrix = new Matrix();
    int buffer_dx = 0, buffer_dy = 0; // offset of the buffer bitmap when drawn
    int tile_cols, tile_rows;      // dimension of tile buffer matrix
    /**
     * num_tiles is the cell count of the buffer grid, doubled while radar is shown. missing_tiles
     * counts cells drawn as placeholders in the last buffer pass; while it is above 0, redraws are
     * polled.
     */
    int num_tiles = 0, missing_tiles = 0;
    int cleanup_files = 0, cleanup_folders = 0;
    String tileSource = "";
    String tileURL = "";
    String tilePath = "";

    // Radar Variables
    String radarBaseURL = "https://tilecache.rainviewer.com/v2/radar/";
    int radarTileSize = 256;
    int radarColor = 2;
    int radarSmooth = 1;
    int radarSnow = 0;
    /**
     * When false, loadTile serves tiles from memory and files only and starts no download.
     */
    boolean useDataConnection = true;
    boolean showRadar = false;
    String radar_time = "";
    long radar_sec = 0;
    int radar_step = 0;  // 0: standard display, < 0: animation mode
    int radarAnimationMinutes = 120;
    /**
     * With the default 120 minutes this gives 13 frames, one every 10 minutes with both ends
     * included.
     */
    int radarAnimationFrames = radarAnimationMinutes / 10 + 1;

    IMapOverlay mapOverlay;
    Timer timer = new Timer();

    //! sprintf wrapper with US locale to force a dot for decimal point
    String format(String pattern, Object ... args) {
        // Returns an empty string instead of throwing when the pattern and arguments do not fit,
        // so a bad pattern gives blank text rather than an exception in drawing code.
        String result = "";
        try {
            result = String.format(Locale.US, pattern, args);
        } catch (Exception e) { }
        return result;
    }

    /**
     * The overlay is drawn into the tile buffer after the tiles, with the canvas translated so
     * that toPixels coordinates line up. isInvalid() returning true forces updateTileBuffer to
     * repaint, and allocateBuffer calls invalidate() when it replaces the buffer.
     */
    public interface IMapOverlay {
        public void draw(Canvas c);
        public void invalidate();
        public void setMapView(MyMapView mapView);
        public boolean isInvalid();
    }

    public MyMapView(Context context, String tileSource, File map_folder) {
        super(context);
        init(context, tileSource, map_folder);
    }

    /**
     * Sets the grid to cols x rows and, if the pixel size changed, replaces the buffer bitmap and
     * both tile caches. For example, 4 x 6 tiles of 512 px give a 2048 x 3072 buffer and caches of
     * 48 slots each (twice 24).
     */
    void allocateBuffer(int cols, int rows) {
        tile_cols = cols; tile_rows = rows;
        int width = cols * bufferTileSize, height = rows * bufferTileSize;
        // The same pixel size means the existing bitmap and caches still fit, so nothing is
        // reallocated.
        if( width == bufWidth && height == bufHeight ) return;
        bufWidth = width; bufHeight = height;
        num_tiles = cols * rows;
        mapTileStack = new TileStack(num_tiles);
        radarTileStack = new TileStack(num_tiles);
        // Doubled because each cell can load a map tile and a radar tile; loadTile compares how
        // full the cache is against half of this value.
        if( showRadar ) num_tiles *= 2;    // count radar tiles
        // Frees the old pixel memory before the new, possibly large, bitmap is allocated.
        if( bufferBitmap != null ) bufferBitmap.recycle();
        bufferBitmap = Bitmap.createBitmap(bufWidth, bufHeight, Bitmap.Config.RGB_565);
        bufferCanvas = new Canvas(bufferBitmap);
        if( mapOverlay != null ) mapOverlay.invalidate();
        invalidate();
    }

    /**
     * Returns to the idle state: no running animation, no drag offset, unit animation scale, and a
     * target zoom equal to the current level.
     */
    public void anim_reset() {
        anim_step_num = 0; anim_step = 0;
        drag_off_x = 0; drag_off_y = 0;
        anim_zoom_f = 1; anim_zoom_delta = 0; anim_rotate_delta = 0;
        anim_zoom_target = zoomLevel;
    }

    /**
     * True while any drag, scale, fling or animation frame is in progress; animateTo refuses to
     * start under the same conditions.
     */
    public boolean animating() {
        return drag_off_x != 0 || drag_off_y != 0 || zoom_f != 1 || anim_zoom_f != 1 ||
                keep_moving || anim_step > 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        if(width == 0 || height == 0) return;
        mapWidth = width; mapHeight = height;
        // Tile size follows the view width in multiples of 128: round(width / 128) minus 2, and at
        // least 2. For example, width 1080 gives (int)(8.44 + 0.5) = 8, minus 2 is 6, so tiles are
        // 768 px.
        int cols = (int)((float)width / 128 + 0.5f); cols -= 2;
        if( cols < 2 ) cols = 2;
        tileSize = bufferTileSize = cols * 128;
        projection.setTileSize(tileSize);
        // The grid is chosen by width class; a 1080 px wide view falls into the last branch and
        // gets 6 x 9 tiles.
        if( mapWidth < 400 ) { allocateBuffer(3, 4); } else
        if( mapWidth < 800 ) { allocateBuffer(4, 6); } else
        if( mapWidth < 1000 ) { allocateBuffer(5, 7); } else {
            allocateBuffer(6, 9);
        }
        super.onSizeChanged(width, height, oldw, oldh);
    }

    /**
     * Commits the current drag offset into the center coordinates, then zeroes the offset and
     * speed. It is called on touch-down and when a fling ends, so the map stays where it was last
     * drawn.
     */
    void finishMoving() {
        // stop current movement and finish last position shift
        shiftCenter(-drag_off_x, -drag_off_y);
        // Negated because dragging the content right by d pixels moves the view center left by d
        // world pixels.
        drag_off_x = drag_off_y = 0;
        move_speed_x = move_speed_y = 0;
        keep_moving = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent mevent) {
        // process some actions
        float[] pts = new float[2]; pts[0] = mevent.getX(); pts[1] = mevent.getY();
        // Touch points are mapped through the rotation matrix, so drag offsets are measured in the
        // unrotated map frame that onDraw draws before rotating the canvas.
        rotationMatrix.mapPoints(pts); mevent.setLocation(pts[0], pts[1]);
        // A subclass can consume the event first; in that case no panning happens.
        if( touchEventHandler(mevent) ) return true;
        float x = mevent.getX(), y = mevent.getY();
        switch(mevent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any running fling and fixes its position before the new drag
                // starts.
                finishMoving();
                down_t = mevent.getEventTime();
                down_x = x; down_y = y;
                move_t = down_t; move_x = x; move_y = y;
            } break;
            case MotionEvent.ACTION_MOVE: {
                long t = mevent.getEventTime();
                float dx = x - move_x, dy = y - move_y;
                float dt = (float)(t - move_t);
                // Speed is updated only after a move of more than 1 px with time elapsed; tiny
                // jitters and zero-time events keep the previous speed and cannot divide by zero.
                if( dt > 0 && Math.hypot(dx,dy) > 1 ) {
                    move_speed_x = dx / dt; move_speed_y = dy / dt;
                    move_t = t; move_x = x; move_y = y;
                }
                // The first move of a drag is detected by the offset still being zero, and that
                // move fires dragStartHandler.
                if( drag_off_x == 0 && drag_off_y == 0 ) dragStartHandler();
                drag_off_x = x - down_x; drag_off_y = y - down_y;
                invalidate();
            } break;
            case MotionEvent.ACTION_UP: {   // ACTION_UP -- when pointer leave the screen
                long t = mevent.getEventTime();
                float flick_speed = (float)Math.hypot(move_speed_x, move_speed_y); // move_speed = moved distance per msec
                float drag_off = (float)Math.hypot(drag_off_x, drag_off_y);  // in pixel
                // Caps the flick speed at 7.5 px/ms and keeps its direction; for example, 15 px/ms
                // in x is halved to 7.5.
                if( flick_speed > 7.5f ) {
                    move_speed_x *= 7.5f / flick_speed; move_speed_y *= 7.5f / flick_speed;
                }
                // A slow release (under 0.5 px/ms) or a short drag (under 10 px) ends the drag in
                // place; otherwise the map keeps sliding on a background thread.
                if( flick_speed < 0.5f || drag_off < 10 ) {
                    if( drag_off_x != 0 || drag_off_y != 0 ) dragEndHandler();
                    shiftCenter(-drag_off_x, -drag_off_y);
                    drag_off_x = 0; drag_off_y = 0;
                    invalidate();
                } else {
                    keep_moving = true;
                    // Turns the speed into a per-frame step in pixels: at the 7.5 cap the step is
                    // 52.5 px per roughly 5 ms frame, and it decays by 1.25 % per frame.
                    move_speed_x *= 7.0f; move_speed_y *= 7.0f;
                    MyThread tr = new MyThread() {
                        public void run() {
                            int loop_count = 0;
                            // The loop stops when the step falls to 1 px or less, when
                            // finishMoving clears keep_moving (for example on a new touch), or
                            // after 250 frames. Decaying from 52.5 px to 1 px would take about 315
                            // frames, so the fastest flings end at the 250-frame cap.
                            while( keep_moving && Math.hypot(move_speed_x, move_speed_y) > 1 ) {
                                drag_off_x += move_speed_x; drag_off_y += move_speed_y;
                                move_speed_x *= 0.9875f; move_speed_y *= 0.9875f;
                                MyMapView.this.postInvalidate();
                                sleep(5);
                                loop_count++;
                                if( loop_count >= 250 ) break;
                            }
                            finishMoving();
                            MyMapView.this.postInvalidate();
                        }
                    };
                    tr.start();
                }
            } break;
        }
        return true;
    }

    /**
     * Draws the buffer so that its top-left corner lands at (x + buffer_dx, y + buffer_dy). If
     * drawing throws, the tile size drops by 128 px (768 becomes 640), the buffer is reallocated
     * for the same grid, and zeroing buffer_tile_x/y forces a repaint.
     */
    void drawBuffer(Canvas canvas, float x, float y) {
        try {
            canvas.drawBitmap(bufferBitmap, x + buffer_dx, y + buffer_dy, null);
        } catch (Exception e) {
            int cols = tile_cols, rows = tile_rows;
            bufferTileSize = (tileSize -= 128);
            showToast(format("Resize Buffer: %d x %d x %d",cols, rows, tileSize));
            projection.setTileSize(tileSize);
            allocateBuffer(cols, rows);
            buffer_tile_x = buffer_tile_y = 0;
        }
    }

    /**
     * Builds two status texts for the setText1 and setText2 hooks. The first text, in order of
     * priority, shows the fractional zoom while zoom_f is not 1, the animated zoom while
     * anim_zoom_f is not 1, the radar time (red while animating), a loading counter while tiles
     * are missing, or else the source and whole zoom level. The second text shows the attribution
     * for the current source or for the radar.
     */
    void update_status_line() {
        double zoom = (double)zoomLevel;
        String text1 = "";
        String text2 = "";
        String tile_source = tileSource;
        int color1 = 0xff303030;
        int color2 = 0xff303030;
        if( showRadar ) {
            text2 = " http://rainviewer.com ";
            color2 = 0xffc40000;
        } else {
            if( tile_source.startsWith("OSM") ) text2 = "© OSM Contributors";
            else if( tile_source.startsWith("GMap") ) text2 = "LOGO:GOOGLE";
            else if( tile_source.startsWith("HERE") ) text2 = "LOGO:HERE";
        }
        if( zoom_f != 1 ) {
            text1 = tile_source + format("  %.2f", zoom + Math.log(zoom_f) / Math.log(2.0));
        } else if( anim_zoom_f != 1 ) {
            // 0.01 is subtracted before one-decimal formatting; for example, anim_zoom_f 2 on
            // level 10 gives 10.99, which prints as 11.0.
            text1 = tile_source + format("  %.1f", zoom + Math.log(anim_zoom_f) / Math.log(2.0) - 0.01);
        } else {
            if( showRadar ) {
                color1 = (radar_step == 0) ? 0xff303030 : 0xffc40000;
                text1 = "Radar  " + radar_time;
            } else {
                if( missing_tiles > 0 ) {
                    text1 = format("Loading  %d / %d", missing_tiles, num_tiles);
                } else {
                    text1 = tile_source + format("  %d ", (int)(zoom + 0.5));
                }
            }
        }
        // text1 = tile + zoom, text2 = picture source
        // color1 = radar mode, color2 = logo color
        setText1(text1, color1); setText2(text2, color2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The status line comes first; the buffer is then repainted only if the center, the grid
        // or missing tiles require it.
        update_status_line();
        updateTileBuffer();
        // The buffer is centered on the view, shifted by the drag offset and scaled about its own
        // top-left corner; the canvas is rotated about the view center.
        float pic_width = bufWidth * zoom_f, pic_height = bufHeight * zoom_f;
        float x = (mapWidth - pic_width) / 2 + drag_off_x;
        float y = (mapHeight - pic_height) / 2 + drag_off_y;
        canvas.save();
        canvas.rotate(-rotation, mapWidth/2, mapHeight/2);
        canvas.scale(zoom_f, zoom_f, x, y);
        drawBuffer(canvas, x, y);
        canvas.restore();
        drawCrossHairs(canvas);
        // Polls every 250 ms while tiles are still downloading, so finished files are picked up
        // from disk; this is skipped while dragging, because touch moves already redraw.
        if( missing_tiles > 0 && drag_off_x == 0 && drag_off_y == 0 ) {
            postInvalidateDelayed(250);
        }
        // With no animation, a pending animFinish still runs; zoomToFit sets it before animateTo,
        // which may find nothing to animate.
        if( anim_step_num == 0 ) {
            if( animFinish != null ) {
                final Runnable runnable = animFinish; animFinish = null;
                handler.postDelayed(new Runnable() {
                        public void run() { runnable.run(); }
                    }, animFinishDelay);
            }
            return; // no animation
        }

        // Animated frame: the buffer is scaled by anim_zoom_f and slid by anim_step pixel steps.
        // Because scaling is about the buffer corner, the slide is multiplied by 0.5 while zooming
        // out and by 2 while zooming in, the scale each of these animations heads toward.
        pic_width = bufWidth * anim_zoom_f; pic_height = bufHeight * anim_zoom_f;
        x = (mapWidth - pic_width) / 2; y = (mapHeight - pic_height) / 2;
        if( anim_zoom_delta < 0 ) {
            x -= anim_step * 0.5f * anim_xpix_delta;
            y -= anim_step * 0.5f * anim_ypix_delta;
        } else if( anim_zoom_delta > 0 ) {
            x -= anim_step * 2 * anim_xpix_delta;
            y -= anim_step * 2 * anim_ypix_delta;
        } else {
            x -= anim_step * anim_xpix_delta;
            y -= anim_step * anim_ypix_delta;
        }
        canvas.save();
        canvas.rotate(-rotation, mapWidth/2, mapHeight/2);
        canvas.scale(anim_zoom_f, anim_zoom_f, x, y);
        drawBuffer(canvas, x, y);
        canvas.restore();
        drawCrossHairs(canvas);
        // Scale and rotation advance after drawing, and rotation only starts changing from the
        // second frame.
        anim_zoom_f += anim_zoom_delta;
        if( anim_step > 0 ) rotation += anim_rotate_delta;
        anim_step++;
        // Frames up to anim_step_num redraw at once; after the last one the animation's result is
        // applied for real below.
        if( anim_step <= anim_step_num ) {
            invalidate(); // draw next anim frame
            return;
        }
        // finish zoom animation:
        setZoomLevel(anim_zoom_target);
        // The zoom level changes only now, because tile loading during the animation keys on the
        // old level; the touch matrix, the center and the animation state follow.
        rotationMatrix.setRotate(rotation, mapWidth/2, mapHeight/2);
        centerLat += anim_step_num * anim_lat_delta; centerLon += anim_step_num * anim_lon_delta;
        anim_reset();
        if( animFinish != null ) {
            final Runnable runnable = animFinish; animFinish = null;
            handler.postDelayed(new Runnable() {
                public void run() { runnable.run(); }
            }, animFinishDelay);
        }
        // Polls again in 250 ms, so tiles for the new level and center are drawn as they arrive.
        postInvalidateDelayed(250);
    }

    /**
     * Draws a circle of radius mapWidth/60 at the view center with lines out to the edges,
     * unrotated, plus the subclass label from centerLabel for the drag-adjusted center. It is
     * yellowish on satellite sources and grey or black otherwise.
     */
    void drawCrossHairs(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        if( isSatellite() ) paint.setColor(0xffffff80); else
            paint.setColor(0xff777777);
        int cx = mapWidth/2, cy = mapHeight/2;
        float r = mapWidth/60;
        canvas.save();
        canvas.translate(cx, cy);
        paint.setStrokeWidth(mapWidth/640f);
        canvas.drawCircle(0, 0, r, paint);
        canvas.drawLine(-mapWidth, 0, -r, 0, paint);
        canvas.drawLine(r, 0, mapWidth, 0, paint);
        canvas.drawLine(0, -mapHeight, 0, -r, paint);
        canvas.drawLine(0, r, 0, mapHeight, paint);
        // center label
        double x = projection.longitudeToPixelX(centerLon);
        double y = projection.latitudeToPixelY(centerLat);
        double lat = projection.pixelYToLatitude(y - drag_off_y);
        double lon = projection.pixelXToLongitude(x - drag_off_x);
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.LEFT);
        if( isSatellite() ) paint.setColor(Color.rgb(255, 255, 128)); else
            paint.setColor(0xff000000);
        String msg = centerLabel(lat, lon);
        if( msg != null ) canvas.drawText(msg, r+2, -r-2, paint);
        canvas.restore();
    }

    //! called from loadTile() in background thread context
    boolean downloadTile(String url, File tileFile) {
        // Writes into <tile>.thr and renames it to the tile name only after getFile succeeds. URLs
        // that are not https go through XClient with a path prefix when a proxy host is set;
        // otherwise HttpClient fetches over https with the value 5000 and the optional user agent.
        // On failure the temp file is deleted, tile_errors rises and the error is logged; a null
        // URL returns false at once.
        if( url == null ) return false;
        File tmpFile = new File(tileFile.getPath() + ".thr");
        if( !url.startsWith("https") && tileProxyHost != null ) {
            XClient xc = new XClient();
            xc.setHost(tileProxyHost); xc.setPort(tileProxyPort);
            url = "/disk1/osm/" + url;
            if( xc.getFile(url, tmpFile) ) {
                tmpFile.renameTo(tileFile);
                xc.disconnect(); return true;
            } else {
                tile_errors++; tmpFile.delete();
                writeLog(url); writeLog(format("Error(%d): ", tile_errors) + xc.getError());
            }
            xc.disconnect();
        } else {
            // Patterns from tileSourceUrls that lack a scheme get https here.
            if( !url.startsWith("https") ) url = "https://" + url;
            HttpClient hc = new HttpClient(url, 5000);
            if( userAgent != null ) hc.setUserAgent(userAgent);
            if( hc.getFile(tmpFile) ) {
                tmpFile.renameTo(tileFile);
                return true;
            } else {
                tile_errors++; tmpFile.delete();
                writeLog(url + "\n" + hc.getError());
            }
        }
        return false;
    }

    //! called from draw methods
    //!   working context: main thread
    //!   saves map tiles as files and stores them in tileStack (if not null)
    //!   HTTP interface: will call methods writeLog() and setText() from background threads
    //!     -> avoid main thread locks
    Bitmap loadTile(String url, String tile_path, int zoom, long tile_x, long tile_y, TileStack tileStack, boolean isRadar) {
        // check whether the tile is within world pixel boundary given by tile size
        if( tile_x < 0 || tile_x >= projection.tileSize() || tile_y < 0 || tile_y >= projection.tileSize() ) {
            return null;
        }
        // The file cache lives at tilePath/<zoom>/<x>.<y>.png; the zoom folder is created before
        // any read or download.
        String resource = format("%d.%d.png", tile_x, tile_y);
        File zoom_folder = new File(tile_path + "/" + zoom);
        File tileFile = new File(zoom_folder, resource);
        zoom_folder.mkdirs();
        Bitmap bitmap = null;
        // The cache key packs y above bit 30 and x below it; for example, x = 5, y = 3 gives 3 *
        // 2^30 + 5 = 3221225477. Radar keys are negated so the two kinds of key differ.
        long tix = (tile_y << 30) + tile_x;
        if( isRadar ) tix = - tix;
        // The memory cache is searched only once it holds at least half of num_tiles entries;
        // below that, the tile is read from its file and pushed into the cache.
        if( tileStack != null && tileStack.size() >= num_tiles / 2 ) {
            bitmap = tileStack.find(tix);
            if ( bitmap != null ) return bitmap;
        }
        long currentTime = System.currentTimeMillis();
        if( tileFile.exists() ) {  // load tile from file
            bitmap = BitmapFactory.decodeFile(tileFile.getPath());
            if( bitmap == null ) {
                writeLog("Decode Failed\n" + tileFile.getPath());
                // only delete files that are not brand new
                if( tileFile.lastModified() < currentTime - 100 ) {
                    // Deleting the file lets a later call download the tile again; corrupted_tiles
                    // records the event.
                    tileFile.delete(); corrupted_tiles++;
                }
            }
        }
        if( bitmap != null ) {
            if( tileStack != null ) tileStack.push(tix, bitmap);
            return bitmap;
        }

        // do not download when using an inactive data network
        if( !useDataConnection ) return null;

        // Over the thread limit the tile stays missing, and the 250 ms redraw poll in onDraw asks
        // for it again later.
        if( thread_active_count.get() > MAX_ACTIVE_THREAD_NUM ) {
            writeLog("Reached max active thread num.");
            return null; // limit max active thread number
        }
        final File tile_file_thr = new File(tileFile.getPath() + ".thr");
        final String server_url = url; final int zoom_level = zoom;
        final long x = tile_x, y = tile_y;
        // An existing .thr file marks a download already under way for this tile, so no second
        // thread is started; cleanMapFolder removes leftover markers at init.
        if( tile_file_thr.exists() ) return null;
        // download tile in a background thread
        MyThread tr = new MyThread() {
            //! runs in background
            public void run() {
                try {
                    // Marks the tile as being downloaded; downloadTile then writes into this same
                    // .thr path and either renames it or deletes it.
                    tile_file_thr.createNewFile();
                } catch (IOException e) { }
                int cntActive = thread_active_count.incrementAndGet();
                if( cntActive > thread_max_count ) thread_max_count = cntActive;
                if( developerMode ) MyMapView.this.update_status_line();
                // Fills the pattern with zoom, x and y; the GMap and HERE branches then append the
                // API key and, for GMap, the session token of the chosen source. A GMap URL ending
                // in '=' has nothing after its last parameter name and is replaced by null, which
                // downloadTile rejects.
                String full_url = format(server_url, zoom_level, x, y);
                if ( tileSource.startsWith("GMap") ) {
                    full_url = full_url + "?&key=" + gmap_api_key;
                    if( tileSource == "GMap Road" ) full_url += "&session=" + gmap_session_token[0];
                    if( tileSource == "GMap Terrain" ) full_url += "&session=" + gmap_session_token[1];
                    if( tileSource == "GMap Satellite" ) full_url += "&session=" + gmap_session_token[2];
                    if( full_url.endsWith("=") ) full_url = null;
                } else if ( tileSource.startsWith("HERE") ) {
                    full_url = full_url + "&apiKey=" + here_api_key;
                }
                // After a failure the thread sleeps 3 s before it leaves the active count, which
                // spaces out retries while a server keeps failing.
                if( !downloadTile(full_url, tileFile) ) sleep(3000);
                thread_active_count.decrementAndGet();
                if( developerMode ) MyMapView.this.update_status_line();
            }
        }; tr.start();
        // Returns null while downloading; the cell is drawn as a placeholder, and a later redraw
        // loads the finished file.
        return null;
    }

    // wrapper routines
    Bitmap loadRadarTile(int zoom, long tile_x, long tile_y) {
        // Radar tiles are cached per frame time under Radar/<radar_sec>. The memory cache is used
        // only for the still display (radar_step 0); animation frames are read from file on each
        // draw and freed by the caller.
        String radar_url = radarBaseURL + radar_sec + "/" + radarTileSize + "/%d/%d/%d/" + radarColor + "/" + radarSmooth + "_" + radarSnow +".png";
        String radar_base_folder = maps_folder.getPath() + "/Radar/" + radar_sec;
        return loadTile(radar_url, radar_base_folder, zoom, tile_x, tile_y, radar_step == 0 ? radarTileStack : null, true);
    }

    /**
     * Paints buffer cell (off_tx, off_ty): a grey square outside the world, a loaded tile scaled
     * to bufferTileSize, or a placeholder showing source, z/x/y and tile coordinates. If radar is
     * shown, the radar tile goes on top; each placeholder, map or radar, adds to missing_tiles.
     */
    void draw_buffer_tile(Canvas canvas, long base_tile_x, long base_tile_y, int off_tx, int off_ty) {
        if( off_tx < 0 || off_tx >= tile_cols || off_ty < 0 || off_ty >= tile_rows ) {
            return;
        }
        int tile_left = off_tx * bufferTileSize, tile_top = off_ty * bufferTileSize;
        long tile_x = base_tile_x + off_tx, tile_y = base_tile_y + off_ty;
        if( tile_x < 0 || tile_x >= projection.tileSize() || tile_y < 0 || tile_y >= projection.tileSize() ) {
            paint.setColor(MAP_BG_COLOR);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(tile_left, tile_top, tile_left + this.tileSize, tile_top + this.tileSize, paint);
            return;
        }

        Bitmap bitmap = loadTile(tileURL, tilePath, zoomLevel, tile_x, tile_y, mapTileStack, false);
        if( bitmap != null ) {
            Rect src = null;
            Rect dst = new Rect(tile_left, tile_top, tile_left + bufferTileSize, tile_top + bufferTileSize);
            canvas.drawBitmap(bitmap, src, dst, null);
            // Bitmaps handed out by a cache stay owned by it; without a cache, the decoded bitmap
            // is freed after drawing.
            if( mapTileStack == null ) bitmap.recycle();
        } else {
            missing_tiles++;
            paint.setColor(MAP_BG_COLOR);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(tile_left, tile_top, tile_left + this.tileSize, tile_top + this.tileSize, paint);
            paint.setColor(0xffdddddd);
            // The texts sit on four lines spaced tileSize/10 apart around the cell center; with
            // 768 px tiles the lines are 76 px apart.
            double right = projection.tileXToLongitude(tile_x), bottom = projection.tileYToLatitude(tile_y);
            String tx = format("%d/%d/%d", zoomLevel, tile_x, tile_y);
            int line = tileSize / 10;
            int cx = tile_left + tileSize / 2, cy = tile_top + tileSize / 2 - line / 2;
            canvas.drawText(tileSource, cx, cy - line, paint); // 1 line up
            canvas.drawText(tx, cx, cy, paint);
            canvas.drawText(format("%.6f",bottom), cx, cy + line, paint);
            canvas.drawText(format("%.6f",right), cx, cy + 2 * line, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(tile_left, tile_top, tile_left + this.tileSize + 1, tile_top + this.tileSize + 1, paint);
            if( developerMode && tile_errors > 0 ) {
                canvas.drawText(format("[ %d ]", tile_errors), cx, cy+line+line+line, paint);
            }
        }
        if( showRadar ) {
            Bitmap radarBitmap = loadRadarTile(zoomLevel, tile_x, tile_y);
            if( radarBitmap != null ) {
                Rect dstRect = new Rect(tile_left, tile_top, tile_left + bufferTileSize, tile_top + bufferTileSize);
                canvas.drawBitmap(radarBitmap, null, dstRect , null);
                // Animation frames come from loadTile without a cache (see loadRadarTile), so the
                // decoded bitmap is freed here.
                if( radarTileStack == null || radar_step < 0 ) radarBitmap.recycle();
            } else {
                missing_tiles++;
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xffff0000); // red text
                String tx = format("%d/%d", tile_x, tile_y);
                canvas.drawText(tx, tile_left + this.tileSize / 2, tile_top + this.tileSize / 2, paint);
            }
        }
    }

    // draw tiles around center tile in main buffer bitmap
    // canvas(0,0) is at buffer coordinates (-buffer_dx -buffer_dy)
    public void updateTileBuffer() {
        // Chooses the tile grid so that the center tile sits near the buffer middle and computes
        // buffer_dx/dy; the whole buffer is redrawn only if something changed since the last pass.
        double center_x = projection.longitudeToPixelX(centerLon), center_y = projection.latitudeToPixelY(centerLat);
        long base_tile_x = projection.longitudeToTileX(centerLon) - tile_cols / 2;
        long base_tile_y = projection.latitudeToTileY(centerLat) - tile_rows / 2;
        // With an even column count no tile is exactly central, so if the center lies in the right
        // half of its tile the grid moves one tile right. For example, with 4 columns, center tile
        // 2 and center_x 1300 at 512 px, 1300 % 512 = 276 > 256, so base_tile_x = 2 - 2 + 1 = 1.
        if( tile_cols % 2 == 0 ) { if( center_x % tileSize > tileSize/2 ) base_tile_x++; }
        if( tile_rows % 2 == 0 ) { if( center_y % tileSize > tileSize/2 ) base_tile_y++; }

        // Offset from the buffer's natural position (center at the buffer middle) to where the
        // tile grid actually starts. Continuing the example with bufWidth 2048: 512 * 1 - (1300 -
        // 1024) = 236.
        buffer_dx = (int)(tileSize * base_tile_x - (center_x - bufWidth / 2));
        buffer_dy = (int)(tileSize * base_tile_y - (center_y - bufHeight / 2));

        // Nothing is repainted when every tile was present last time and neither the center nor
        // the grid moved. refresh() and setTileSource zero buffer_tile_x/y so that this test fails
        // for any other grid position.
        boolean is_okay = (missing_tiles == 0 && center_x == buffer_center_x &&
                center_y == buffer_center_y && base_tile_x == buffer_tile_x && base_tile_y == buffer_tile_y);
        if( mapOverlay != null && mapOverlay.isInvalid() ) is_okay = false;
        if( is_okay ) { update_status_line(); return; }

        bufferCanvas.drawColor(MAP_BG_COLOR);
        float stroke_width = mapWidth / 640f;
        paint.setStrokeWidth(stroke_width);
        paint.setTextAlign(Paint.Align.CENTER);

        buffer_tile_x = base_tile_x;
        buffer_tile_y = base_tile_y;
        buffer_center_x = center_x;
        buffer_center_y = center_y;
        missing_tiles = 0;
        for(int x=0; x < tile_cols; x++)
            for(int y=0; y < tile_rows; y++)
                draw_buffer_tile(bufferCanvas, base_tile_x, base_tile_y, x, y);
        // Translating by -buffer_dx/dy maps toPixels coordinates onto the tile grid, so the
        // overlay draws in the same frame as toPixels.
        if( mapOverlay != null ) {
            bufferCanvas.save();
            bufferCanvas.translate(-buffer_dx, -buffer_dy);
            mapOverlay.draw(bufferCanvas);
            bufferCanvas.restore();
        }
        update_status_line();
    }//updateTileBuffer

    //=============== radar/rainviewer map support =====================
    // radar can have a different tile size

    boolean downloadRadarTiles(int zoom, final MyProgressDialog progress) {
        // Fetches radar tiles for the current grid for each animation frame, from baseTime up to
        // the latest 10-minute slot, skipping files already present and tiles outside the world.
        // The progress bar advances once per in-world tile; if the dialog is no longer showing,
        // the method stops and returns false. An HTTP failure is logged and its partial file
        // deleted, and the loop carries on.
        long tx, ty;
        String baseFolder = maps_folder.getPath() + "/Radar";
        double centerX = projection.longitudeToPixelX(centerLon), centerY = projection.latitudeToPixelY(centerLat);
        long base_tile_x = projection.longitudeToTileX(centerLon) - tile_cols / 2;
        long base_tile_y = projection.latitudeToTileY(centerLat) - tile_rows / 2;
        // Latest 10-minute slot at least 60 s old; for example, 3650 s gives (3650 - 60) / 600 =
        // 5, the slot at 3000 s, and the result only becomes 6 from 3660 s on.
        long currentTime = (System.currentTimeMillis() / 1000 - 60) / 600;  // round down to 10 min intervall
        Date currentDate = new Date(currentTime * 600000); // in msec
        long baseTime = currentTime * 600 - (radarAnimationFrames - 1) * 600;  // time of the first animation frame
        Date baseDate = new Date(baseTime * 1000); // in msec
        // Times are formatted as HH:mm in the device's default time zone.
        String time_str0 = new SimpleDateFormat("HH:mm").format(baseDate);
        String time_str1 = new SimpleDateFormat("HH:mm").format(currentDate);
        handler.post(new Runnable() {
            public void run() { progress.setMessage("Radar  " + time_str0 + " -- " + time_str1); }
        });
        progress.setMessage("Radar  " + time_str0 + " -- " + time_str1);

        for(int time_step = 0; time_step < radarAnimationFrames; time_step++) {
            long radar_sec = baseTime + time_step * 600;

            for(int ox=0; ox < tile_cols; ox++)
                for(int oy=0; oy < tile_rows; oy++) {

                    tx = base_tile_x + ox; ty = base_tile_y + oy;
                    if( tx < 0 || tx >= projection.tileSize() || ty < 0 || ty >= projection.tileSize() ) {
                        continue;
                    }

                    String filePath = baseFolder + "/" + radar_sec + format("/%d/%d.%d.png", zoom, tx, ty);
                    final File tileFile = new File(filePath);
                    handler.post(new Runnable() { public void run() { progress.incrementProgressBy(1); } });
                    if( !progress.isShowing() ) {
                        showToast("Download canceled.");
                        return false;
                    }
                    if( !tileFile.exists() ) {
                        tileFile.getParentFile().mkdirs();
                        String url = format(radarBaseURL + radar_sec + "/" + radarTileSize + "/%d/%d/%d/" + radarColor + "/" + radarSmooth + "_" + radarSnow + ".png", zoom, tx, ty);
                        HttpClient client = new HttpClient(url, 1000);
                        if( userAgent != null ) client.setUserAgent(userAgent);
                        if( !client.getFile(tileFile) ) {
                            tileFile.delete();
                            writeLog("HTTP Error: " + client.getError());
                        }
                    } // get file from web server if it doesn't exist yet
                }
        }
        return true;
    }

    //! check what radar tiles are missing in MyMapView.maps_folder/Radar subdirectory
    int missingRadarTiles(int zoom) {
        // Uses the same grid and frame times as downloadRadarTiles and counts in-world tile files
        // not yet on disk; 0 lets the animation start without a download.
        long tx, ty;
        String baseFolder = maps_folder.getPath() + "/Radar";
        double centerX = projection.longitudeToPixelX(centerLon);
        double centerY = projection.latitudeToPixelY(centerLat);
        long base_tile_x = projection.longitudeToTileX(centerLon) - tile_cols / 2;
        long base_tile_y = projection.latitudeToTileY(centerLat) - tile_rows / 2;
        long currentTime = (System.currentTimeMillis() / 1000 - 60) / 600 * 600; // round down to 10 min intervall
        long baseTime = currentTime - (radarAnimationFrames - 1) * 600;  // time of the first animation frame
        int missing = 0;
        for(int time_step = 0; time_step < radarAnimationFrames; time_step++) {
            long radar_sec = baseTime + time_step * 600;
            for(int ox=0; ox < tile_cols; ox++)
                for(int oy=0; oy < tile_rows; oy++) {
                    tx = base_tile_x + ox; ty = base_tile_y + oy;
                    if( tx < 0 || tx >= projection.tileSize() || ty < 0 || ty >= projection.tileSize() ) {
                        continue;
                    }
                    String filePath = baseFolder + "/" + radar_sec + format("/%d/%d.%d.png", zoom, tx, ty);
                    final File tileFile = new File(filePath);
                    if ( !tileFile.exists() ) missing++;
                }
        }
        return missing;
    }//missingRadarTiles

    /**
     * Turns radar on and enters animation mode; a worker thread checks for missing tiles,
     * downloads them with a progress dialog, then posts a main-thread loop that advances
     * radar_step once per second. Starting from -13 (the default), the first frame shown is -12,
     * 7200 s before the latest slot, and the loop ends after setting step 0, so 13 frames are
     * shown.
     */
    public void startRadarAnimation() {
        setShowRadar(true); // clears tile buffer
        radar_step = -radarAnimationFrames;
        update_status_line();
        final MyProgressDialog progress = newProgressDialog();
        progress.setBackgroundColor(0xffcccccc);
        progress.setProgressStyle(MyProgressDialog.PROGRESS_STYLE_HORIZONTAL);
        progress.setProgressNumberFormat("%d / %d  Tiles");
        progress.setMax(radarAnimationFrames * tile_cols * tile_rows);
        progress.setProgress(0);
        // Cancelling leaves animation mode and closes the dialog; downloadRadarTiles then sees the
        // dialog hidden and returns false, which ends the worker thread.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                radar_step = 0;
                update_status_line();
                progress.dismiss();
            }
        });

        MyThread tr = new MyThread() {
            //! runs in background
            public void run() {
                boolean okay = true;
                int missing = missingRadarTiles(zoomLevel);
                if( missing == 0 ) {
                    MyMapView.this.showToast("Tiles complete");
                } else {
                    progress.show();
                    // Gives the dialog up to 500 ms to become visible, because downloadRadarTiles
                    // treats a hidden dialog as a cancel.
                    for(int wait_ms=0; wait_ms<500; wait_ms+=50) {
                        // wait for progress bar to switch to visible state
                        if( progress.isShowing() ) break;
                        sleep(50);
                    }
                    if( !progress.isShowing() ) showToast("ProgressBar: open failed.");
                    okay = downloadRadarTiles(zoomLevel, progress);
                    // Keeps the finished progress on screen for 1.5 s before closing it.
                    sleep(1500);
                    progress.dismiss();
                }
                if( !okay ) { radar_step = 0; update_status_line(); return; }
                // runs in main thread
                MyMapView.this.handler.post(new Runnable() {
                    public void run() {
                        // Posts itself again every 1000 ms while in animation mode;
                        // stopRadarAnimation or a cancel sets radar_step to 0, and the loop ends
                        // at its next run.
                        if( radar_step < 0 ) {
                            setRadarStep(radar_step + 1);  // next animation frame
                            MyMapView.this.refresh();
                            handler.postDelayed(this, 1000);
                        }
                    }
                });
            }
        };
        tr.start();
    }

    /**
     * Leaves animation mode at the latest frame and forces a full buffer repaint.
     */
    public void stopRadarAnimation() {
        showToast("Animation stopped.");
        setRadarStep(0);
        refresh();
        update_status_line();
    }//stopRadarAnimation

    public boolean radarAnimationRunning() { return radar_step < 0; }
    //======================= end of radar feature ============================

    // calculate the number of tiles in the current window
    public long numberOfTiles() {
        // Counts the tiles covering the current window at each zoom from 0 to maxZoomLevel.
        return numberOfTiles(0, maxZoomLevel);
    }

    /**
     * The window corners are fixed at the current view and converted to tile indices at each
     * level; lat[1] is the top edge, so y1 <= y2. For example, x 10..12 and y 20..21 at one level
     * add 3 * 2 = 6. The projection's zoom changes for each level and is set back to zoomLevel at
     * the end.
     */
    public long numberOfTiles(int zoom1, int zoom2) {
        double[] lon = new double[2];
        double[] lat = new double[2];
        windowCoords(lat, lon);
        long total = 0;
        for(int zoom = zoom1; zoom <= zoom2; zoom++) {
            projection.setZoomLevel(zoom);
            long x1 = projection.longitudeToTileX(lon[0]);
            long x2 = projection.longitudeToTileX(lon[1]);
            long y1 = projection.latitudeToTileY(lat[1]);
            long y2 = projection.latitudeToTileY(lat[0]);
            total += (x2 - x1 + 1) * (y2 - y1 + 1);
        }
        projection.setZoomLevel(zoomLevel); // restore zoom

        return total;
    }

    public long numberOfExistingTiles() {
        return numberOfExistingTiles(0, maxZoomLevel);
    }

    /**
     * Counts cache files under tilePath/<zoom> whose x.y.png name falls inside the window's tile
     * range at that zoom; names without '.' or '.png' are skipped.
     */
    public long numberOfExistingTiles(int zoom1, int zoom2) {
        double[] lon = new double[2];
        double[] lat = new double[2];
        windowCoords(lat, lon);
        long total = 0; long x, y;
        for(int zoom = zoom1; zoom <= zoom2; zoom++) {
            projection.setZoomLevel(zoom);
            long x1 = projection.longitudeToTileX(lon[0]);
            long x2 = projection.longitudeToTileX(lon[1]);
            long y1 = projection.latitudeToTileY(lat[1]);
            long y2 = projection.latitudeToTileY(lat[0]);
            File folder = new File(tilePath + format("/%d", zoom));
            if( folder.exists() ) {
                File[] files = folder.listFiles();
                for (File file : files) {
                    // check if filename is x.y.png and in correct range
                    String filename = file.getName();
                    int pos1 = filename.indexOf(".");
                    int pos2 = filename.indexOf(".png");
                    if( pos1 != -1 && pos2 != -1 ) {
                        x = Integer.parseInt(filename.substring(0, pos1));
                        y = Integer.parseInt(filename.substring(pos1+1, pos2));
                        if( x >= x1 && x <= x2 && y >= y1 && y <= y2 )
                            total += 1;
                    }
                }
            }
        }
        projection.setZoomLevel(zoomLevel); // restore zoom

        return total;
    }

    // download the tiles of the current window at zoom level zoom1
    public void downloadTiles(int zoom1, int zoom2) {
        // Downloads at zoom1 only, one tile at a time on the calling thread; zoom2 goes to
        // showProgress just once at the start. Indices are clipped to the world, existing files
        // are skipped, and when showProgress(-1, downloaded so far) returns false the loop stops;
        // the projection zoom is restored at the end.
        int total = 0; boolean stopped = false;
        double[] lon = new double[2];
        double[] lat = new double[2];
        windowCoords(lat, lon);
        showProgress(zoom1, zoom2);
        projection.setZoomLevel(zoom1);
        long x1 = projection.longitudeToTileX(lon[0]);
        long x2 = projection.longitudeToTileX(lon[1]);
        long y1 = projection.latitudeToTileY(lat[1]);
        long y2 = projection.latitudeToTileY(lat[0]);
        // check if tiles are out of bounds
        if( x1 < 0 ) x1 = 0;
        if( x2 >= projection.tileSize() ) x2 = projection.tileSize()-1;
        if( y1 < 0 ) y1 = 0;
        if( y2 >= projection.tileSize() ) y2 = projection.tileSize()-1;

        for(long x = x1; x <= x2; x++) {
            for(long y = y1; y <= y2; y++) {

                String resource = format("%d/%d.%d.png", zoom1, x, y);
                String server_url = format(tileURL, zoom1, x, y);
                // Appends the key and session parameters the same way loadTile's download thread
                // does; the session token is chosen by comparing tileSource with the three GMap
                // names.
                if( tileSource.startsWith("GMap") ) {
                    server_url = server_url + "?&key=" + gmap_api_key;
                    if( tileSource == "GMap Road" ) server_url += "&session=" + gmap_session_token[0];
                    if( tileSource == "GMap Terrain" ) server_url += "&session=" + gmap_session_token[1];
                    if( tileSource == "GMap Satellite" ) server_url += "&session=" + gmap_session_token[2];
                    if( server_url.endsWith("=") ) server_url = null;
                } else if ( tileSource.startsWith("HERE") ) {
                    server_url = server_url + "&apiKey=" + here_api_key;
                }
                File tileFile = new File(tilePath + "/" + resource);
                if( tileFile.exists() ) continue;
                tileFile.getParentFile().mkdirs();

                if( downloadTile(server_url, tileFile) ) total++;
                if( !showProgress(-1, total) ) {
                    setText1("stopped", 0xff000000);
                    stopped = true; break;
                }
            }
            if( stopped ) break;
        }
        projection.setZoomLevel(zoomLevel); // restore zoom
    }

    /**
     * Animates the rotation while keeping the center and zoom level.
     */
    public void setRotationAnim(float rotate) {
        animateTo(centerLat, centerLon, zoomLevel, rotate);
    }

    /**
     * Ignored while an animation frame is running, because onDraw is then stepping the rotation
     * itself; otherwise the touch matrix is updated to match.
     */
    public void setRotation(float degree) {
        if( anim_step > 0 ) return;
        rotation = degree;
        rotationMatrix.setRotate(degree, mapWidth/2, mapHeight/2);
        this.postInvalidate();
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Updated only when no animation frame is running.
     */
    public void setHeading(float degree) {
        if( anim_step == 0 ) heading = degree;
    }

    public float getHeading() {
        return heading;
    }

    public void setMaxZoomLevel(int level) {
        maxZoomLevel = level;
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public boolean getShowRadar() { return showRadar; }
    /**
     * Enabling radar starts in still mode at the latest frame and jumps to zoom 6, and num_tiles
     * then also counts radar tiles. Turning radar off during an animation reports the cancel;
     * refresh() then forces a full repaint.
     */
    public void setShowRadar(boolean value) {
        if( value == showRadar ) return;
        if( !value && radar_step != 0 ) showToast("Animation canceled.");
        if( value ) {
            num_tiles = tile_cols * 2 * tile_rows;
            setRadarStep(0);
            setZoomLevel(6);
        } else {
            num_tiles = tile_cols * tile_rows;
        }
        showRadar = value; refresh();
    }

    // radar_step = 0 for standard display
    // radar_step < 0 for animation mode (with negative index of the animation frame)
    public void setRadarStep(int time_step) {
        // Frame time is the latest 10-minute slot at least 60 s old plus time_step slots, so step
        // -2 is 1200 s earlier. radar_sec selects the tile folder and URL, and radar_time holds
        // the same time as local HH:mm.
        radar_sec = 600 * ((System.currentTimeMillis() / 1000 - 60) / 600) + time_step * 600;
        Date currentDate = new Date(radar_sec * 1000); // in msec
        radar_time = new SimpleDateFormat("HH:mm").format(currentDate);
        radar_step = time_step;
    }

    //! set proxyHost = null to disable use of proxy
    public void setTileProxyHost(String proxyHost, int proxyPort) {
        tileProxyHost = proxyHost; tileProxyPort = proxyPort;
    }

    public void setHereApiKey(String key) { here_api_key = key; }
    public void setGMapApiKey(String key) { gmap_api_key = key; }
    /**
     * Index 0, 1 and 2 match GMap Road, Terrain and Satellite in the URL builders; other indices
     * throw ArrayIndexOutOfBoundsException.
     */
    public void setGMapSessionToken(int index, String token) { gmap_session_token[index] = token; }

    public String getTileSource() { return tileSource; }
    public String getTileURL() { return tileURL; }
    public int getTileSize() { return tileSize; }
    public int getTileCols() { return tile_cols; }
    public int getTileRows() { return tile_rows; }

    /**
     * Reports the grid tile count, the peak number of download threads and, from the map cache,
     * entries held, misses and hits.
     */
    public String getStatistics() {
        String str = format("tiles: %d  threads: %d", num_tiles, thread_max_count);
        if( mapTileStack != null ) {
            str += "  buffer: " + mapTileStack.getStatistics();
        }
        return str;
    }

    /**
     * A fixed-size ring of key/bitmap pairs used as a most-recent-first cache. push writes the
     * slot before first, so after a push first points at the newest entry and older ones follow at
     * first+1, first+2 and so on; once the ring is full, each push overwrites and recycles the
     * oldest. Stored bitmaps belong to the stack, so callers do not recycle what find returns.
     */
    class TileStack {
        int first = 0, count = 0;
        long keys[] = null;
        Bitmap bitmaps[] = null;
        int total_finds = 0, successful_finds = 0;
        int sz;

        TileStack(int tile_count) {
            sz = 2 * tile_count; // tile_count is just the count of visible tiles, try extra space
            keys = new long[sz];
            bitmaps = new Bitmap[sz];
            first = 0; count = 0;
            total_finds = 0;
            successful_finds = 0;
        }

        String getStatistics() {
            int failed_finds = total_finds - successful_finds;
            return format("%d/%d/%d", count, failed_finds, successful_finds);
        }

        void clear() {
            for(int i=0; i<bitmaps.length; i++) {
                if( bitmaps[i] != null ) bitmaps[i].recycle();
                keys[i] = 0;
                bitmaps[i] = null;
            }
            first = 0; count = 0;
            total_finds = 0; successful_finds = 0;
        }

        void resize(int new_size) {
            clear(); keys = new long[new_size]; bitmaps = new Bitmap[new_size];
        }

        int size() {
            return count;
        }

        /**
         * Scans from the newest entry and stops at the first empty slot, which marks the end of
         * the filled part while the ring is not full; that slot's null is returned as a miss. Hit
         * and lookup counts feed getStatistics.
         */
        Bitmap find(long key) {
            total_finds++;
            int idx; Bitmap bitmap = null;
            for(int i=0; i<bitmaps.length; i++) {
                idx = (first + i) % bitmaps.length;
                if( bitmaps[idx] == null || keys[idx] == key ) {
                    bitmap = bitmaps[idx];
                    break;
                }
            }
            if( bitmap != null ) successful_finds++;
            return bitmap;
        }

        /**
         * Example with 4 slots: pushing A, B, C and D fills indices 3, 2, 1 and 0 and leaves first
         * = 0; a fifth push wraps to index 3, recycles A and stores the new tile there.
         */
        void push(long key, Bitmap bitmap) {
            first--; if( first < 0 ) first = bitmaps.length - 1;
            if( bitmaps[first] != null ) bitmaps[first].recycle();
            keys[first] = key; bitmaps[first] = bitmap;
            if( count < bitmaps.length ) count++;
        }
    }//TileStack

    /**
     * Deletes depth-first, children before their directory, because a non-empty directory cannot
     * be deleted; for a plain file listFiles returns null and only the file is removed.
     */
    void delete_folder(File dir) {
        File[] files = dir.listFiles();
        if( files != null ) {
            for(File file : files) { delete_folder(file); }
        }
        dir.delete();
    }

    /**
     * Removes .thr download markers and .tag files throughout the tree; a .thr left by an
     * interrupted download would otherwise make loadTile skip that tile.
     */
    void cleanMapFolder(File dir) {
        File[] files = dir.listFiles();
        if( files == null ) return;
        for(File file : files) {
            if( file.isDirectory() ) {
                cleanMapFolder(file);
            } else {
                String name = file.getName();
                if( name.endsWith(".thr") || name.endsWith(".tag") ) {
                    file.delete(); cleanup_files++;
                }
            }
        }
    }

    /**
     * Runs on a background thread from init: it clears leftover markers, then deletes radar frame
     * folders older than radarAnimationFrames * 600 s (7800 s by default), whose names are their
     * frame time in seconds.
     */
    void cleanup(File mapFolder) {
        writeLog("map cleanup: " + mapFolder.getPath());
        cleanup_files = cleanup_folders = 0;
        cleanMapFolder(mapFolder);
        long currentTime = System.currentTimeMillis() / 1000;
        // delete radar subfolders with old timestamps (10 min apart)
        File radarFolder = new File(mapFolder, "Radar");
        File[] files = radarFolder.listFiles();
        if( files != null ) {
            for(File file : files) {
                if( file.isDirectory() ) {
                    String name = file.getName();
                    int radar_sec = Integer.parseInt(name);
                    if( radar_sec < currentTime - (radarAnimationFrames * 600) ) {
                        writeLog("delete folder: " + name);
                        delete_folder(file); cleanup_folders++;
                    }
                }
            }
        }
        if( cleanup_files > 0 ) {
            String msg = "Map Cleanup: " + cleanup_files + " files";
            writeLog(msg);
        }
        if( cleanup_folders > 0 ) {
            String msg = "Radar Cleanup: " + cleanup_folders + " folders";
            writeLog(msg);
        }
    }

    /**
     * Scales by densityDpi / 160 (the default density) and rounds; for example, 20 dip at 480 dpi
     * gives 60 px.
     */
    int DipToPixels(float dip) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int logical_dp = metrics.densityDpi;
        return (int)((float)logical_dp / DisplayMetrics.DENSITY_DEFAULT * dip + 0.5);
    }

    /**
     * Order matters here: maps_folder must be set before setTileSource builds tilePath, and the
     * projection must exist before setTileSource reaches setZoomLevel. A null source falls back to
     * the first source name, and a null folder falls back to the app's files directory.
     */
    void init(Context cx, String tile_source, File map_folder) {
        writeLog("MyMapView: init");
        context = cx;
        if( tile_source == null ) tile_source = tileSourceNames[0];
        if( map_folder == null ) map_folder = context.getFilesDir();

        userAgent = null;
        tile_errors = 0;
        maps_folder = map_folder;
        writeLog("MapView: create maps_folder");
        if( !maps_folder.exists() ) maps_folder.mkdir();
        // create ".nomedia" file once
        File no_media = new File(maps_folder, ".nomedia");
        // An empty .nomedia file tells Android media scanners to skip the cached tile images.
        if( !no_media.exists() ) {
            try { no_media.createNewFile(); } catch (IOException e) { }
        }
        writeLog("MapView: clean up");
        // Walks the whole cache tree on its own thread, so the constructor returns without waiting
        // for it.
        MyThread tr = new MyThread() {
            public void run() { cleanup(maps_folder); }
        }; tr.start();
        zoomLevel = 10; centerLat = 49.555; centerLon = 6.823;

        projection = new MercatorProjection(tileSize);
        projection.setZoomLevel(zoomLevel);
        useDataConnection = true;

        setBackgroundColor(MAP_BG_COLOR);

        if( tile_source != null ) setTileSource(tile_source);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Note: colors must be set in onDraw() of derived classes
        //   -- setStyle(), setColor(), setTextSize() ...
        paint.setTextSize(DipToPixels(20));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1);
    } // init

    // this method may be overridden
    public void setUseDataConnection(boolean value) {
        useDataConnection = value;
    }

    public void setDeveloperMode(boolean mode) { developerMode = mode; }

    public void setUserAgent(String UserAgent) {
        writeLog("MapView: user_agent = " + UserAgent);
        userAgent = UserAgent;
    }

    //! sets a new tile directory (depending on tileSource)
    // Note: setTileSource() defaults to OSM Road
    public void setTileSource(String tile_source) {
        // set maxZoomLevel
        int idx = -1;
        // The last match wins; an unknown name leaves idx at -1 and falls back to entry 0.
        for(int i=0; i<tileSourceNames.length; i++) {
            if( tile_source.equals(tileSourceNames[i]) ) idx = i;
        }
        if( idx == -1 ) idx = 0; // OSM Road
        tileSource = tileSourceNames[idx];
        tileURL = tileSourceUrls[idx];
        maxZoomLevel = tileSourceMaxZoom[idx];
        tilePath = maps_folder.getPath() + "/" + tileSource;
        // Cached bitmaps belong to the previous source, and cache keys hold no source, so they are
        // dropped.
        if ( mapTileStack != null ) mapTileStack.clear();
        // reset statistics
        thread_max_count = 0;
        // Zeroing the grid position forces updateTileBuffer to repaint with the new source.
        buffer_tile_x = buffer_tile_y = 0;
        setZoom(zoomLevel);
    }

    /**
     * Switches the cache root, removes leftover markers there on the calling thread, and rebuilds
     * tilePath by applying the current source again.
     */
    public void setMapDirectory(File map_folder) {
        maps_folder = map_folder; showToast(maps_folder.getPath());
        cleanMapFolder(maps_folder);
        setTileSource(tileSource); // path depends on folder
    }

    /**
     * The overlay receives a reference back to this view, and a redraw is requested so it appears.
     */
    public void setOverlay(IMapOverlay mapOverlay) {
        this.mapOverlay = mapOverlay;
        if( this.mapOverlay != null ) this.mapOverlay.setMapView(this);
        postInvalidate();
    }

    /**
     * Gives the point under the crosshair at this moment, the stored center moved against the
     * current drag offset, as {lat, lon}.
     */
    public void getCenter(double[] center) {
        double center_x = projection.longitudeToPixelX(centerLon);
        double center_y = projection.latitudeToPixelY(centerLat);
        // take drag_off into account to get exact center at the moment
        double lat = projection.pixelYToLatitude(center_y - drag_off_y);
        double lng = projection.pixelXToLongitude(center_x - drag_off_x);
        center[0] = lat; center[1] = lng;
    }

    //! returns the center location of MapView
    public Location getCenter() {
        double[] center = new double[2];
        getCenter(center);
        Location loc = new Location("gps");
        loc.setLatitude(center[0]); loc.setLongitude(center[1]);
        return loc;
    }

    public void setZoomFactor(float factor) { zoom_f = factor; }

    // animate the zoom factor towards the given zoom level, then apply that level
    public void animToZoomLevel(final int z) {
        // Changes zoom_f on a worker thread in 10 ms steps until zoomLevel + log2(zoom_f) reaches
        // z, then on the main thread resets the factor and switches to level z. For example, from
        // level 10 with zoom_f 1 to z = 11, zoom_f grows by 0.025 per step and stops at 2 after 40
        // steps.
        MyThread tr = new MyThread() {
            public void run() {
                int zoom = zoomLevel;
                double level = zoom + Math.log(zoom_f) / Math.log(2);
                if( z > zoomLevel + Math.log(zoom_f) / Math.log(2) ) {
                    // Snaps zoom_f to a multiple of 0.025 before stepping; for example, 1.337
                    // becomes 1.325. Zooming out uses the finer 0.0125 grid.
                    zoom_f = (int)(zoom_f / 0.025f + 0.5f) * 0.025f;
                    while( z > zoomLevel + Math.log(zoom_f) / Math.log(2) + 0.005 ) {
                        zoom_f += 0.025f; postInvalidate(); sleep(10);
                    }
                } else if( z < zoomLevel + Math.log(zoom_f) / Math.log(2) ){
                    zoom_f = (int)(zoom_f / 0.0125f + 0.5f) * 0.0125f;
                    while( z < zoomLevel + Math.log(zoom_f) / Math.log(2) - 0.005 ) {
                        zoom_f -= 0.0125f; postInvalidate(); sleep(10);
                    }
                }
                // Pauses 200 ms before the main-thread switch to the new level.
                sleep(200);
                handler.post(new Runnable() {
                    public void run() { zoom_f = 1; anim_reset(); setZoom(z); }
                });
            }
        }; tr.start();
    }

    //! Note: zoomLevel should be in 0 .. maxZoomLevel (see tileSourceMaxZoom[])
    public void setZoomLevel(int level) {
        // Clamps to 0..maxZoomLevel. If the level changes, both caches are cleared because their
        // keys hold only x and y, and the projection switches level; no redraw is requested here,
        // which setZoom adds.
        if( level < 0 ) level = 0;
        if( level > maxZoomLevel ) level = maxZoomLevel;
        if( level == zoomLevel ) return;
        if ( mapTileStack != null ) mapTileStack.clear();
        if ( radarTileStack != null ) radarTileStack.clear();
        zoomLevel = level;
        projection.setZoomLevel(zoomLevel);
    }//setZoomLevel

    public void setZoom(int level) {
        setZoomLevel(level);
        postInvalidate();
    }

    public void setZoom0(int level) {
        setZoom(level);
    }

    /**
     * anim_reset first clears a leftover drag offset and animation scale so that animateTo is not
     * refused.
     */
    public void zoomIn() {
        anim_reset();
        this.animateTo(centerLat, centerLon, zoomLevel + 1, rotation);
    }

    public void zoomOut() {
        anim_reset();
        this.animateTo(centerLat, centerLon, zoomLevel - 1, rotation);
    }

    public int getMapWidth() { return mapWidth; }
    public int getMapHeight() { return mapHeight; }
    public int getZoomLevel() { return zoomLevel; }
    public int getBufferWidth() { return bufWidth; }
    public int getBufferHeight() { return bufHeight; }

    /**
     * Returns the highest level, searching down from maxZoomLevel, at which the box spans less
     * than 90 % of the view's width and height; if none fits down to level 1, the result is 0. A
     * box with all four values within 0.001 of zero returns 2, and before layout the display size
     * is used at 90 % width and 70 % height.
     */
    public int getZoomToFit(double minLat, double minLon, double maxLat, double maxLon) {
        if( (Math.abs(minLon) < 0.001 && Math.abs(maxLon) < 0.001 &&
                Math.abs(minLat) < 0.001 && Math.abs(maxLat) < 0.001) ) return 2;

        double viewWidth = mapWidth * 0.9;
        double viewHeight = mapHeight * 0.9;
        if( viewWidth == 0 || viewHeight == 0 ) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point(); display.getSize(size);
            viewWidth = size.x * 0.9; viewHeight = size.y * 0.7;
        }

        int zoom;
        for(zoom = maxZoomLevel; zoom > 0; zoom--) {
            projection.setZoomLevel(zoom);
            double x1 = projection.longitudeToPixelX(minLon);
            double x2 = projection.longitudeToPixelX(maxLon);
            double y1 = projection.latitudeToPixelY(maxLat);
            double y2 = projection.latitudeToPixelY(minLat);
            if( (x2 - x1 < viewWidth) && (y2 - y1) < viewHeight ) break;
        }
        projection.setZoomLevel(zoomLevel); // restore zoom
        return zoom;
    }

    // note: animation may still be running
    public void zoomToFit(double minLat, double minLon, double maxLat, double maxLon) {
        // Pads the box to at least 0.0005 degrees on each side of its middle, so a single point
        // becomes a 0.001-degree square. It then animates to the middle and, 100 ms after the
        // animation ends, rotates back to 0 degrees.
        final double lat = (minLat + maxLat) / 2;
        final double lon = (minLon + maxLon) / 2;
        final double eps = 0.0005;
        if( minLat > lat - eps ) minLat = lat - eps;
        if( minLon > lon - eps ) minLon = lon - eps;
        if( maxLat < lat + eps ) maxLat = lat + eps;
        if( maxLon < lon + eps ) maxLon = lon + eps;
        int zoom = getZoomToFit(minLat, minLon, maxLat, maxLon);
        Runnable runnable = new Runnable() {
            public void run() { setRotationAnim(0); }
        };
        setAnimFinish(runnable, 100);
        animateTo(lat, lon, zoom);
    }

    /**
     * Picks the highest level, from maxZoomLevel down, at which both spans fit inside the view, or
     * 0 if none does, and sets it without animation.
     */
    public void zoomToSpan(double minHeight, double minWidth) {
        int zoom = maxZoomLevel; int width = mapWidth, height = mapHeight;
        while( zoom > 0 ) {
            double width2 = projection.lonSpanToPixels(minWidth, zoom);
            double height2 = projection.latSpanToPixels(minHeight, zoom);
            if( width2 <= width && height2 <= height ) break;
            zoom--;
        }
        setZoom(zoom);
    }

    // set map center without updating view or issuing events
    // (note: is_animating process may be running in background)
    public void setCenterSilent(double lat, double lon) {
        // A latitude beyond ±85 or a longitude beyond ±180 is ignored without notice.
        if( lon < -180 || lon > 180 || lat < -85 || lat > 85 ) return;
        centerLat = lat; centerLon = lon;
    }

    public void setCenterSilent(Location loc) {
        if( loc != null )
            setCenterSilent(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Same range rule as setCenterSilent, but a redraw is requested.
     */
    public void setCenter(double lat, double lon) {
        if( lon < -180 || lon > 180 || lat < -85 || lat > 85 ) return;
        centerLat = lat; centerLon = lon;
        postInvalidate();
    }

    public void setCenter(Location loc) {
        if( loc != null )
            setCenter(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Moves the center by a pixel offset at the current zoom, converting to world pixels and back,
     * so the shift matches screen distance rather than degrees.
     */
    private void shiftCenter(float diff_x, float diff_y) {
        double x = projection.longitudeToPixelX(centerLon);
        double y = projection.latitudeToPixelY(centerLat);
        x += diff_x; y += diff_y;
        centerLon = projection.pixelXToLongitude(x);
        centerLat = projection.pixelYToLatitude(y);
    }

    // calculate animation steps from current values to target values
    public void animateTo(final double lat, final double lon, final int level_i, final float phi) {
        // Sets up a frame animation toward lat/lon, a zoom level (-1 keeps the level) and rotation
        // phi; onDraw runs the frames. It returns without effect before layout, or while a drag,
        // scale, fling or animation is in progress.
        if( mapWidth <= 0 || mapHeight <= 0 ) return;
        // do not start animation if screen press occurs or last animation step is still running
        if( drag_off_x != 0 || drag_off_y != 0 || zoom_f != 1 || anim_zoom_f != 1 ) return;
        if( keep_moving || anim_step > 0 ) return;

        int delta_zoom = 0;
        if( level_i != -1 ) delta_zoom = level_i - zoomLevel;
        buffer_tile_x = buffer_tile_y = 0;  //  update tile buffer
        // Only one zoom step is animated, and larger jumps set all but the last level at once;
        // from 10 to 14, the level becomes 13 now and 13 to 14 is animated.
        if( delta_zoom > 1 ) {  // first set zoom to level  -1
            setZoomLevel(zoomLevel + delta_zoom - 1); delta_zoom = 1;
        }
        if( delta_zoom < -1 ) {
            setZoomLevel(zoomLevel + delta_zoom + 1); delta_zoom = -1;
        }
        double lat1 = centerLat, lon1 = centerLon;
        double delta_lat = lat - lat1, delta_lon = lon - lon1;
        double x1 = projection.longitudeToPixelX(lon1);
        double x2 = projection.longitudeToPixelX(lon);
        double y1 = projection.latitudeToPixelY(lat1);
        double y2 = projection.latitudeToPixelY(lat);
        double delta_xpix = x2 - x1, delta_ypix = y2 - y1;
        double anim_len = Math.hypot(delta_xpix, delta_ypix);  // in pixels
        anim_xpix_delta = (float)delta_xpix; anim_ypix_delta = (float)delta_ypix;
        // Moves longer than 2000 px first jump so that 2000 px are left, then animate the rest on
        // the next main-thread turn. Example: 5000 px jumps 60 % of the way. A newer move ends an
        // older one that is still jumping, so that two moves do not pull the map to and fro.
        if( anim_len > 2001 ) { // max animation distance = 2000 pixels
            anim_len = (anim_len - 2000) / anim_len; // 0 .. 1
            double new_lat = lat1 + delta_lat * anim_len;
            double new_lon = lon1 + delta_lon * anim_len;
            centerLat = new_lat; centerLon = new_lon;
            postInvalidate();
            final int jump = ++anim_jump;
            handler.post(new Runnable() {
                public void run() { if( jump == anim_jump ) animateTo(lat, lon, level_i, phi); }
            });
            return;
        }
        float phi_dst = phi, phi_start = rotation;
        float phi_dist = phi_dst - phi_start;
        // Takes the short way round: from 350 to 10 degrees, the raw difference -340 becomes +20.
        if( phi_dist > 180 ) phi_dist -= 360;
        if( phi_dist < -180 ) phi_dist += 360;
        if( delta_zoom == 0 && anim_len < 3 && Math.abs(phi_dist) < 1 ) {
            postInvalidate(); return; // nothing to do
        }
        // One frame per 25 px of travel or per 3 degrees of rotation, whichever is more, at least
        // 20 when zooming, then clamped to 10..50. For example, 600 px with zoom +1 gives 24
        // frames, and 100 px with no zoom gives 4, raised to 10.
        anim_step_num = (int)(anim_len / 25); // about 25 pixels per animation step
        int anim_step_num2 = (int)(Math.abs(phi_dist) / 3 + 0.5f);
        if( anim_step_num2 > anim_step_num ) anim_step_num = anim_step_num2;
        if( delta_zoom != 0 ) {
            if( anim_step_num < 20 ) anim_step_num = 20;
        }
        if( anim_step_num > 50 ) anim_step_num = 50; // max 50
        if( anim_step_num < 10 ) anim_step_num = 10; // min 10
        anim_step = 0;
        anim_rotate_delta = phi_dist/anim_step_num;

        anim_zoom_f = 1; anim_zoom_delta = 0;
        anim_zoom_target = zoomLevel;
        // adjust zoom if necessary
        if( delta_zoom > 0 ) {
            // Zoom-in scales from 1 to 2 over the frames and zoom-out from 1 to 0.5; with 24
            // frames the step is +1/24 or -0.5/24.
            anim_zoom_delta = 1f / anim_step_num;
            anim_zoom_target = zoomLevel + 1;
            // we cannot set zoomLevel yet since drawing routines need that
        } else if( delta_zoom < 0 ) {
            anim_zoom_delta = - 0.500f / anim_step_num;
            anim_zoom_target = zoomLevel - 1;
        }
        // Per-frame shares of the move: the lat/lon steps are summed into the center at the end,
        // while the pixel steps slide the buffer in between.
        anim_lat_delta = delta_lat / anim_step_num;
        anim_lon_delta = delta_lon / anim_step_num;
        anim_xpix_delta = anim_xpix_delta / anim_step_num;
        anim_ypix_delta = anim_ypix_delta / anim_step_num;
        postInvalidate();
    }//animateTo

    public void animateTo(double lat, double lon, int level) {
        animateTo(lat, lon, level, rotation);
    }

    public void animateTo(double lat, double lon) {
        animateTo(lat, lon, -1);
    }

    public void animateTo() {
        animateTo(centerLat, centerLon, zoomLevel, rotation);
    }

    public void animateZoom(int level) {
        animateTo(centerLat, centerLon, level, rotation);
    }

    public void animateTo(Location loc, int zoom, float rot) {
        animateTo(loc.getLatitude(), loc.getLongitude(), zoom, rot);
    }

    public void animateTo(Location loc, int z) {
        animateTo(loc.getLatitude(), loc.getLongitude(), z);
    }

    public void animateTo(Location loc) {
        animateTo(loc.getLatitude(), loc.getLongitude());
    }

    //=================================================================

    //! return true if satellite map is selected
    public boolean isSatellite() { return tileSource.endsWith("Satellite"); }

    // return min/max map coordinates of the current window view
    public void windowCoords(double[] lat, double[] lon) {
        // Unrotated view rectangle around the stored center, ignoring the drag offset; index 0
        // holds the bottom-left values and index 1 the top-right values.
        double center_x = projection.longitudeToPixelX(centerLon);
        double center_y = projection.latitudeToPixelY(centerLat);
        lon[0] = projection.pixelXToLongitude(center_x - mapWidth / 2);  // from left to
        lon[1] = projection.pixelXToLongitude(center_x + mapWidth / 2);  // right side
        lat[0] = projection.pixelYToLatitude(center_y + mapHeight / 2);  // from bottom to
        lat[1] = projection.pixelYToLatitude(center_y - mapHeight / 2);  // top
    }

    // return local view coordinates for given latitude/longitude
    public void toPixels(double lat, double lon, Point point) {
        // The result is relative to a buffer-sized rectangle centered on the map center, not to
        // the view; with bufWidth 2048 the center maps to x = 1024. This is the frame overlays
        // draw in (see updateTileBuffer).
        double center_x = projection.longitudeToPixelX(centerLon);
        double center_y = projection.latitudeToPixelY(centerLat);
        double x = projection.longitudeToPixelX(lon) - (center_x - bufWidth / 2);
        double y = projection.latitudeToPixelY(lat) - (center_y - bufHeight / 2);
        point.x = (int)(x+0.5); point.y = (int)(y+0.5);
    }

    public void toPixels(Location loc, Point point) {
        if( loc != null ) toPixels(loc.getLatitude(), loc.getLongitude(), point);
    }

    //! map view coordinates to latitude/longitude
    public Location fromPixels(int x, int y) {
        // Takes view coordinates with the origin at the view's top-left, relative to the stored
        // center; rotation and drag offset are not applied.
        double center_x = projection.longitudeToPixelX(centerLon);
        double center_y = projection.latitudeToPixelY(centerLat);
        double x1 = projection.pixelXToLongitude(center_x - mapWidth / 2 + x);
        double y1 = projection.pixelYToLatitude(center_y - mapHeight / 2 + y);
        Location loc = new Location("map");
        loc.setLatitude(y1); loc.setLongitude(x1);
        return loc;
    }

    // convert length in meters to local length in map pixels
    public float metersToEquatorPixels(float height) {
        // Converts through the projection at its current zoom level.
        return (float)projection.meterToPixels(height);
    }

    public View getView() { return this; }

    // may be overridden
    public void setText1(String txt, int color) { }
    /**
     * No-op hooks for subclasses. Some of them are called from background threads: writeLog from
     * download threads, showToast from the radar worker, and setText1/setText2 from
     * update_status_line in developer mode. showProgress returning false stops downloadTiles.
     */
    public void setText2(String txt, int color) { }
    public void showToast(String text) { }
    public void writeLog(String text) { }
    /**
     * Zeroes the stored grid position so the next draw repaints the buffer.
     */
    public void refresh() { buffer_tile_x = buffer_tile_y = 0; postInvalidate(); }
    public MyProgressDialog newProgressDialog() { return null; }

    // runnable is executed as soon latitude/longitude position is reached
    public void setAnimFinish(Runnable runnable, long delayMsec) {
        // Stores a runnable for onDraw to post once, after delayMsec, when the next animation
        // ends, or on the next draw if nothing animates.
        animFinish = runnable; animFinishDelay = delayMsec;
    }

    // return a label of the center position (null: no label)
    public String centerLabel(double lat, double lon) {
        // Returning null suppresses the label in drawCrossHairs.
        return null;
    }

    public void setTitle(String title) { }
    public void setTraffic(boolean newTraffic) { }
    public void setStreetView(boolean newStreetView) { }
    // may be overridden
    public boolean isTraffic() { return false; }
    public boolean isStreetView() { return false; }
    /**
     * dragStartHandler runs on the first move of a drag; dragEndHandler runs only when a drag ends
     * without a fling.
     */
    public void dragStartHandler() { }
    public void dragEndHandler() { }

    //! return false to stop the tile download
    public boolean showProgress(int num_loaded, int num_total) { return true; }

    /**
     * Return true to consume the event; its coordinates are already mapped through the rotation
     * matrix.
     */
    public boolean touchEventHandler(MotionEvent mevent) { return false; }

}//MyMapView
