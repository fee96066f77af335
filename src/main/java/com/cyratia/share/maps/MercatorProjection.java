package com.cyratia.share.maps;

/**
 * Web Mercator conversion between latitude/longitude and pixel or tile coordinates at the current
 * zoom level; the world is tileSize << zoomLevel pixels wide.
 */
public class MercatorProjection {

    /**
     * Latitude at which the square Mercator map ends; pixel values beyond it are clamped to the
     * map edge.
     */
    public static final double LATITUDE_MAX = 85.05112877980659;
    public static final double LATITUDE_MIN = -85.05112877980659;

    public static final double EARTH_CIRCUMFERENCE = 40075016.686;

    int zoomLevel;
    int tileSize;       // pixel size
    long mapSize;
    long tileMax;

    public long pixelSize() {
        return (long) tileSize << zoomLevel;
    }

    public long tileSize() {
        // Number of tiles along one axis, e.g. 1 << 3 = 8 at zoom 3.
        return (long) 1 << (long) zoomLevel;
    }

    public MercatorProjection(int tileSize) {
        this.tileSize = tileSize;
        zoomLevel = 0;
        mapSize = tileSize;
        tileMax = tileSize() - 1;
    }

    public void setTileSize(int size) {
        tileSize = size;
        mapSize = (long) tileSize << zoomLevel;
        tileMax = tileSize() - 1;
    }

    public void setZoomLevel(int zoom) {
        zoomLevel = zoom;
        mapSize = (long) tileSize << zoomLevel;
        tileMax = tileSize() - 1;
    }

    public int getZoomLevel() { return zoomLevel; }

    /**
     * Estimates a tile count by squaring the north-south tile span at maxZoom and dividing by four
     * for each lower level; the longitude span is computed but not used.
     */
    public long numberOfTiles(double north_lat, double south_lat, double west_lon, double east_lon, int maxZoom) {
        int orig_zoom = zoomLevel;
        setZoomLevel(maxZoom);
        long tileYNorth = pixelYToTileY(latitudeToPixelY(north_lat));
        long tileYSouth = pixelYToTileY(latitudeToPixelY(south_lat));
        long tileXWest = pixelXToTileX(longitudeToPixelX(west_lon));
        long tileXEast = pixelXToTileX(longitudeToPixelX(east_lon));
        long dy = Math.abs(tileYNorth - tileYSouth) + 1;
        long dxy = dy * dy;
        setZoomLevel(orig_zoom);
        long sum = 0;
        // Sums maxZoom - 1 levels; maxZoom of 1 or less yields 0.
        for (; --maxZoom > 0;) {
            sum += dxy;
            dxy /= 4;
        }
        return sum;
    }

    public double getResolution(double lat) {
        // Meters per pixel at the given latitude, e.g. about 156543 m at the equator with zoom 0
        // and 256-pixel tiles.
        return EARTH_CIRCUMFERENCE * Math.cos(lat * Math.PI / 180) / mapSize;
    }

    public double lonSpanToPixels(double lonSpan, int zoom) {
        return lonSpan / 360 * ((long) tileSize << zoom);
    }

    /**
     * Measured from the equator, so the result holds only for spans that start at latitude 0.
     */
    public double latSpanToPixels(double latSpan, int zoom) {
        int orig_zoom = zoomLevel;
        setZoomLevel(zoom);
        double pix1 = latitudeToPixelY(0);
        double pix2 = latitudeToPixelY(latSpan);
        setZoomLevel(orig_zoom);
        return Math.abs(pix1 - pix2);
    }

    /**
     * The zoom is switched temporarily and restored, which makes this method unsuitable for
     * concurrent use on one instance.
     */
    public double deltaLat(double dpix, double lat, int zoom) {
        int old_zoom = zoomLevel;
        setZoomLevel(zoom);
        double pix0 = latitudeToPixelY(lat);
        double newpix = pix0 + dpix;
        double new_lat = pixelYToLatitude(newpix);
        double diff = Math.abs(new_lat - lat);
        setZoomLevel(old_zoom);
        return diff;
    }

    // This function converts a latitude to a pixel Y coordinate at a specific zoom level.
    public double latitudeToPixelY(double latitude) {
        double sinLatitude = Math.sin(latitude * Math.PI / 180);
        double pixelY = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI));
        pixelY *= mapSize;
        // The poles give an infinite log, so the result is clamped into [0, mapSize].
        if (pixelY < 0) pixelY = 0;
        if (pixelY > mapSize) pixelY = mapSize;
        return pixelY;
    }

    public long latitudeToTileY(double latitude) { return pixelYToTileY(latitudeToPixelY(latitude)); }

    // This function converts a longitude to a pixel X coordinate at a specific zoom level.
    public double longitudeToPixelX(double longitude) {
        return ((longitude + 180) / 360 * mapSize);
    }

    public long longitudeToTileX(double longitude) { return pixelXToTileX(longitudeToPixelX(longitude)); }

    // This function converts a pixel X coordinate at a specific zoom level to a tile X coordinate.
    public long pixelXToTileX(double pixelX) {
        if (pixelX < 0) pixelX = 0;
        // Clamping to tileMax maps the right edge (pixelX == mapSize) into the last tile rather
        // than one past it.
        return (long) Math.min((double) pixelX / tileSize, tileMax);
    }

    // This function converts a pixel Y coordinate at a specific zoom level to a tile Y coordinate [0..2^zoom-1].
    public long pixelYToTileY(double pixelY) {
        if (pixelY < 0) pixelY = 0;
        return (long) Math.min((double) pixelY / tileSize, tileMax);
    }

    // This function converts a pixel X coordinate at a specific zoom level to a longitude.
    public double pixelXToLongitude(double pixelX) {
        if (pixelX < 0) pixelX = 0;
        if (pixelX > mapSize) pixelX = mapSize;
        return ((double) pixelX / mapSize - 0.5) * 360;
    }

    // This function converts a pixel Y coordinate at a specific zoom level to a latitude.
    public double pixelYToLatitude(double pixelY) {
        if (pixelY < 0) pixelY = 0;
        if (pixelY > mapSize) pixelY = mapSize;
        double y = 0.5 - ((double) pixelY / mapSize);
        // Inverse of latitudeToPixelY; pixel 0 gives LATITUDE_MAX and mapSize/2 gives 0.
        return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }

    // This function converts a tile X coordinate at a specific zoom level to a longitude.
    public double tileXToLongitude(long tileX) {
        return pixelXToLongitude(tileX * tileSize);
    }

    // This function converts a tile Y coordinate at a specific zoom level to a latitude.
    public double tileYToLatitude(long tileY) {
        return pixelYToLatitude(tileY * tileSize);
    }

    // This function converts a length in meter to a length in pixels at a specific zoom level.
    public float meterToPixels(float meter) {
        return (float) (meter * mapSize / EARTH_CIRCUMFERENCE);
    }
}
