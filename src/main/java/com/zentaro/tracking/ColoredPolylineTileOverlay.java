/*
 * Draws a recorded track as map tiles whose line color follows the speed between consecutive
 * points. The constructor projects every point once through SphericalMercatorProjection and stores
 * per-segment speeds in shared arrays. getTile then builds a bitmap for each requested tile and
 * shifts those projected points into tile pixels with MutPoint. renderTrail paints joint dots and
 * half-segments colored through getSpeedProportion and interpolateColor. Speeds are scaled against
 * the static MEAN_SPEED, so setMeanSpeed changes the colors of every overlay for tiles rendered
 * afterwards.
 */
package com.zentaro.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Point;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ColoredPolylineTileOverlay<T extends ColoredPolylineTileOverlay.PointHolder> implements TileProvider {

    public static final double HIGH_SPEED_CLAMP_KMpH = 50.0;
    /**
     * 50 km/h times 1000/3600 gives about 13.89 m/s, which also seeds MEAN_SPEED.
     */
    public static final double HIGH_SPEED_CLAMP_MpS = HIGH_SPEED_CLAMP_KMpH * 1000d / 3600d;

    public static final double LOW_SPEED_CLAMP_KMpH = 0.0;
    public static final double LOW_SPEED_CLAMP_MpS = LOW_SPEED_CLAMP_KMpH * 1000d / 3600d;

    public static final int BASE_TILE_SIZE = 256;
    protected final int tileDimension;
    protected final float density;

    protected final Context context;

    protected final PointCollection<T> pointsCollection;

    protected final int[] speedColors;
    /**
     * Static and overwritten by every getSpeedProportion call, so it holds the last proportion
     * computed by any instance.
     */
    public static float ratio = 0.5f;

    /**
     * Speed in m/s that maps to the last color; it is shared by all instances and starts at 50
     * km/h.
     */
    public static double MEAN_SPEED = HIGH_SPEED_CLAMP_MpS;

    protected final SphericalMercatorProjection projection;

    public static class MutPoint {
        public double x, y;
        /**
         * Scales a projected point (0 to 256 at zoom 0) by the given factor and subtracts the
         * tile's pixel origin; with zoom 1, density 1 and tile column 1, x = 200 becomes 400 - 256
         * = 144.
         */
        public MutPoint set(Point p, float scaleFactor, int tx, int ty, int tileDimension) {
            x = p.x * scaleFactor - tx * tileDimension;
            y = p.y * scaleFactor - ty * tileDimension;
            return this;
        }
    }

    /**
     * Filled by calculatePointsAndSpeeds with one projected point per track point, n-1 midpoints
     * and n-1 speeds, where index i belongs to the segment from point i to point i+1.
     */
    protected Point[] projectedPts;
    protected Point[] projectedPtMids;
    protected double[] speeds;
    protected LatLng[] trailLatLngs;

    public interface PointHolder {
        long getTimeMillis();
        LatLng getLatLng();
    }

    public interface PointCollection<T extends PointHolder> {
        List<T> getPoints();
    }

    /**
     * The projection radius is BASE_TILE_SIZE, so projected coordinates run from 0 to 256 at zoom
     * 0, while tileDimension is the density-scaled pixel size; the points are read once here.
     */
    public ColoredPolylineTileOverlay(Context context, PointCollection points) {
        this.context = context;
        this.pointsCollection = points;
        speedColors = getSpeedColors(context);
        density = context.getResources().getDisplayMetrics().density;
        tileDimension = (int) (BASE_TILE_SIZE * density);
        projection = new SphericalMercatorProjection(BASE_TILE_SIZE);
        calculatePointsAndSpeeds();
    }

    /**
     * Sets the mean speed, given in km/h, stored in m/s.
     */
    public static void setMeanSpeed(double mean_speed){
        MEAN_SPEED = mean_speed * 1000d / 3600d;
    }


    public static int[] getSpeedColors(Context context) {
        return new int[] {
                Color.rgb(0xff, 0x14, 0x2c),
                Color.rgb(0xFF, 0xD7, 0x00),
                Color.rgb(0x00, 0x92, 0x4E)
        };
    }

    /**
     * Clamps the speed into [LOW_SPEED_CLAMP_MpS, MEAN_SPEED] and divides by MEAN_SPEED, giving 0
     * to 1; with the default 13.89 m/s, 6.94 m/s gives 0.5, an infinite speed gives 1 and a
     * negative one gives 0.
     */
    public static float getSpeedProportion(double speed) {
        float proportion = (float) (Math.max(Math.min(speed, MEAN_SPEED), LOW_SPEED_CLAMP_MpS) / MEAN_SPEED);
        ratio = proportion;
        return proportion;
    }


    /**
     * Maps ratio to a position among the colors and weights each color by 1 minus its distance
     * from that position. With three colors and ratio 0.75 the position is 1.5, so the second and
     * third colors get 0.5 each, giving rgb(127, 180, 39).
     */
    public static int interpolateColor(int[] colors, float ratio) {
        float originIndex = ratio * (colors.length - 1);
        int r = 0, g = 0, b = 0;

        for (int i = 0; i < colors.length; i++) {
            float factor = Math.max(1f - Math.abs(originIndex - i), 0f);
            r += (int) (Color.red(colors[i]) * factor);
            g += (int) (Color.green(colors[i]) * factor);
            b += (int) (factor * Color.blue(colors[i]));
        }
        return Color.rgb(r, g, b);
    }

    /**
     * Must be called again after the point list changes, because renderTrail indexes these arrays
     * by the list's current size.
     */
    public void calculatePointsAndSpeeds() {

        int pointCount = pointsCollection.getPoints().size();
        trailLatLngs   = new LatLng[pointCount];
        projectedPts    = new Point[pointsCollection.getPoints().size()];
        // Math.max keeps an empty list from asking for a negative array length.
        projectedPtMids = new Point[Math.max(pointsCollection.getPoints().size() - 1, 0)];
        speeds        = new double[Math.max(pointsCollection.getPoints().size() - 1, 0)];

        List<T> pts = pointsCollection.getPoints();

        for (int i = 0; i < pts.size(); i++) {

            T curr = pts.get(i);
            LatLng coord = curr.getLatLng();
            trailLatLngs[i] = coord;
            projectedPts[i] = projection.toPoint(coord);

            if (i > 0) {
                LatLng prevCoord = pts.get(i - 1).getLatLng();
                // This midpoint along the great circle is where renderTrail splits each segment
                // into two halves.
                LatLng midCoord = SphericalUtil.interpolate(prevCoord, coord, 0.5);
                projectedPtMids[i - 1] = projection.toPoint(midCoord);

                T prev = pts.get(i - 1);
                double d = SphericalUtil.computeDistanceBetween(coord, prevCoord);
                double dt = ((curr.getTimeMillis() - prev.getTimeMillis()) / 1000d);
                // Speed in m/s, e.g. 100 m over 20 s gives 5. A zero distance gives 0 even when dt
                // is 0, while a nonzero distance with equal timestamps gives infinity, which
                // getSpeedProportion clamps to 1.
                double speed = d == 0 ? 0d : d / dt;
                speeds[i - 1] = speed;
            }
        }
    }

    public void drawLine(Canvas canvas, Matrix matrix, Paint mixGradientPaint, Paint solidFillPaint, MutPoint pt1, MutPoint pt2, float colorIndex1, float colorIndex2) {
        // Equal indices use the solid paint, which also keeps the scale 1/(colorIndex2 -
        // colorIndex1) from dividing by zero.
        if (colorIndex1 == colorIndex2) {
            drawLine(canvas, solidFillPaint, pt1, pt2, colorIndex1);
        } else {
            // The pre-operations act in reverse order: shader x is shifted by -colorIndex1,
            // stretched so the index gap spans the segment length, moved to pt1 and rotated about
            // pt1. Gradient position colorIndex1 thus lands on pt1 and colorIndex2 on pt2; indices
            // 0.2 and 0.6 over a 40 px segment give 40 / 0.4 = 100 px per gradient unit.
            matrix.reset();
            float rotateAngle = (float) Math.toDegrees(Math.atan2(pt2.y - pt1.y, pt2.x - pt1.x));
            matrix.preRotate(rotateAngle, (float) pt1.x, (float) pt1.y);
            matrix.preTranslate((float) pt1.x, (float) pt1.y);
            float scale = (float) Math.sqrt(Math.pow(pt2.x - pt1.x, 2) + Math.pow(pt2.y - pt1.y, 2));
            matrix.preScale(scale, scale);
            matrix.preScale(1 / (colorIndex2 - colorIndex1), 1 / (colorIndex2 - colorIndex1));
            matrix.preTranslate(-colorIndex1, 0f);
            // One matrix is shared across calls, so it is set right before each draw.
            mixGradientPaint.getShader().setLocalMatrix(matrix);
            canvas.drawLine((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, mixGradientPaint);
        }
    }



    public void drawLine(Canvas canvas, Paint solidFillPaint, MutPoint pt1, MutPoint pt2, float colorIndex) {
        int c = interpolateColor(speedColors, colorIndex);
        solidFillPaint.setColor(c);
        canvas.drawLine((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, solidFillPaint);
    }



    @Override
    public Tile getTile(int x, int y, int zoom) {

        // A new bitmap is made for each tile, with a side of 256 times density.
        Bitmap tile = Bitmap.createBitmap(tileDimension, tileDimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);

        final Matrix matrix = new Matrix();

        final Paint p1 = new Paint();
        p1.setStyle(Paint.Style.STROKE);
        p1.setStrokeWidth(10f * density);
        p1.setStrokeCap(Paint.Cap.BUTT);
        p1.setStrokeJoin(Paint.Join.ROUND);
        p1.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs over x from 0 to 1 with the three speed colors evenly spaced, matching
        // interpolateColor, and CLAMP holds the end colors beyond that.
        p1.setShader(new LinearGradient(0, 0, 1, 0, speedColors, null, Shader.TileMode.CLAMP));
        p1.getShader().setLocalMatrix(matrix);

        // Solid paint, switched to FILL for the joint dots by renderTrail.
        final Paint p2 = new Paint();
        p2.setStyle(Paint.Style.STROKE);
        p2.setStrokeWidth(10f * density);
        p2.setStrokeCap(Paint.Cap.BUTT);
        p2.setStrokeJoin(Paint.Join.ROUND);
        p2.setFlags(Paint.ANTI_ALIAS_FLAG);

        // 2^zoom times density converts the 0 to 256 projection units into pixels at this zoom
        // level.
        float scaleFactor = (float) (Math.pow(2, zoom) * density);

        renderTrail(canvas, matrix, p1, p2, scaleFactor, x, y);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Tile(tileDimension, tileDimension, out.toByteArray());
    }



    public void renderTrail(Canvas canvas, Matrix matrix, Paint p1, Paint p2, float scaleFactor, int x, int y) {

        List<T> pts = pointsCollection.getPoints();
        MutPoint tp0 = new MutPoint(), next = new MutPoint(), tp1 = new MutPoint(), prevMid = new MutPoint(), nextMid = new MutPoint();
        // A single point becomes a dot in the lowest-speed color, which is the first color; an
        // empty list falls through to the loop below, which then draws nothing.
        if (pts.size() == 1) {
            tp0.set(projectedPts[0], scaleFactor, x, y, tileDimension);
            float colorIndex1 = getSpeedProportion(LOW_SPEED_CLAMP_MpS);
            p2.setStyle(Paint.Style.FILL);
            p2.setColor(interpolateColor(speedColors, colorIndex1));
            canvas.drawCircle((float) tp0.x, (float) tp0.y, p2.getStrokeWidth() / 2, p2);
            p2.setStyle(Paint.Style.STROKE);
        } else if (pts.size() == 2) {
            tp0.set(projectedPts[0], scaleFactor, x, y, tileDimension);
            tp1.set(projectedPts[1], scaleFactor, x, y, tileDimension);
            float colorIndex = getSpeedProportion(speeds[0]);
            drawLine(canvas, p2, tp0, tp1, colorIndex);
        } else {
            // Each pass handles middle point i-1: a dot colored by the average of its two
            // neighbouring speeds covers the joint left by the BUTT caps. Then the half from the
            // previous midpoint and the half to the next midpoint are drawn, with the first and
            // last passes reaching the track's end points instead. Both halves of a segment end at
            // its midpoint in that segment's own color, so they meet without a jump.
            for (int i = 2; i < pts.size(); i++) {

                tp0.set(projectedPts[i - 2], scaleFactor, x, y, tileDimension);
                tp1.set(projectedPts[i - 1], scaleFactor, x, y, tileDimension);
                next.set(projectedPts[i], scaleFactor, x, y, tileDimension); // next

                prevMid.set(projectedPtMids[i - 2], scaleFactor, x, y, tileDimension); // previous mid
                nextMid.set(projectedPtMids[i - 1], scaleFactor, x, y, tileDimension); // next mid

                double prevSpeed = speeds[i - 2];
                double speed = speeds[i - 1];

                float colorIndex0 = getSpeedProportion(prevSpeed);
                float colorIndex1 = getSpeedProportion((prevSpeed + speed) / 2d);
                float colorIndex2 = getSpeedProportion(speed);

                p2.setStyle(Paint.Style.FILL);
                p2.setColor(interpolateColor(speedColors, colorIndex1));
                // The radius is half the stroke width, so the dot is as wide as the line.
                canvas.drawCircle((float) tp1.x, (float) tp1.y, p2.getStrokeWidth() / 2, p2);
                p2.setStyle(Paint.Style.STROKE);

                drawLine(canvas, matrix, p1, p2, (i - 2) == 0 ? tp0 : prevMid, tp1, colorIndex0, colorIndex1);
                drawLine(canvas, matrix, p1, p2, tp1,  (i == (pts.size() - 1)) ? next : nextMid,  colorIndex1, colorIndex2);

            }
        }
    }


}
