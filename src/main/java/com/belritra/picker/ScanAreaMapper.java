package com.belritra.picker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.device.display.DisplayUtils;
import com.belritra.recognition.FrameSettings;
import com.belritra.recognition.Native;

/**
 * A mapper for the scan parameters area.
 */
public class ScanAreaMapper {

    /**
     * Transforms all coordinates of the areas by the specified {@link Matrix}.
     *
     * @param matrix
     *            the matrix to apply.
     * @param params
     *            the params to transform.
     * @return new params with the transformed areas, symbology mask and orientation.
     */
    private static ScanningParams transformArea(Matrix matrix, ScanningParams params) {
        // The result keeps the default sizeLevel of 2 from this constructor; only the areas,
        // symbology mask and orientation are taken from params.
        ScanningParams scanningParams = new ScanningParams();
        // mapRect writes into the destination rectangle, so the source areas in params are left
        // unchanged.
        matrix.mapRect(scanningParams.restrictedArea, params.restrictedArea);
        matrix.mapRect(scanningParams.activeArea, params.activeArea);
        matrix.mapRect(scanningParams.fullArea, params.fullArea);
        scanningParams.symbologyMask = params.symbologyMask;
        scanningParams.orientation = params.orientation;
        return scanningParams;
    }

    /**
     * Transforms the configured scan area by the given matrix. If no orientation specific params
     * are set, the restricted scan area is applied to the recognition settings and the resulting
     * areas are read back from them.
     *
     * @param context the context.
     * @param matrix the matrix to transform the rectangle
     * @param scanSettings the ScanSettings instance
     * @return the params for the scan
     */
    public static ScanningParams computeScanArea(Context context, Matrix matrix,
        ScanSettings scanSettings) {
        ScanningParams rtnParams;
        PointF center = scanSettings.getCenter();
        // A null context counts as a tablet, so the landscape params or the index 0 area are used.
        final boolean isTablet = (context == null) || DisplayUtils.isTablet(context);
        if (isTablet && (scanSettings.getLandscapeParams() != null)) {
            rtnParams = transformArea(matrix, scanSettings.getLandscapeParams());
        } else if (!isTablet && (scanSettings.getPortraitParams() != null)) {
            rtnParams = transformArea(matrix, scanSettings.getPortraitParams());
        } else {
            // index 0 is the landscape area, index 1 the portrait area
            RectF rectConfig = isTablet ? scanSettings.getActiveArea(0)
                : scanSettings.getActiveArea(1);

            RectF rect = new RectF();
            // The active area and the center must be mapped by the same matrix so the center is
            // expressed in the same space as the rectangle.
            matrix.mapRect(rect, rectConfig);
            float[] floatCenter = new float[] { center.x, center.y };
            matrix.mapPoints(floatCenter);
            long scPoint = com.belritra.recognition.Native.sc_point_f_make(floatCenter[0],
                floatCenter[1]);
            long scRectF = com.belritra.recognition.Native.sc_rectangle_f_make(rect.left, rect.top,
                rect.width(), rect.height());
            // The last argument is 1 for tablets and 0 otherwise, matching the landscape or
            // portrait area chosen above.
            com.belritra.recognition.Native.sc_barcode_scanner_settings_set_restricted_scan_area(
                scanSettings.getRecognitionSettings().getHandle(), scRectF, scPoint, isTablet ? 1 : 0);
            // The native point and rectangle are freed only after the settings call that uses them
            // has returned.
            com.belritra.recognition.Native.delete_ScPoint(scPoint);
            com.belritra.recognition.Native.delete_ScRectangleF(scRectF);
            rtnParams = new ScanningParams();
            FrameSettings settings = scanSettings.getRecognitionSettings();
            // These areas are read back from the recognition settings after the native call, not
            // copied from rect.
            rtnParams.activeArea = settings.getActiveArea();
            rtnParams.fullArea = settings.getFullArea();
            rtnParams.restrictedArea = settings.getRestrictedArea();
            rtnParams.symbologyMask = settings.getSymbologyMask();
            rtnParams.orientation = settings.getOrientation();
        }
        return rtnParams;
    }
}
