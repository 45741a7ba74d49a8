/*
 * Carries a focus request: its mode, an optional normalized focus area, a fixed distance and
 * lock/ready flags. FocusArea clamps its rectangle into the unit square on construction.
 */
package com.belritra.camera;

public class FocusParams {
    public FocusArea focusArea = null;
    public float focusDistance;
    public boolean locked = false;
    public boolean ready = false;
    public FocusMode mode = FocusMode.CONTINUOUS;

    public boolean hasFocusArea() {
        return focusArea != null;
    }

    /**
     * Only mode counts, plus focusDistance when the mode is FIXED_DISTANCE; focusArea, locked and
     * ready are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof FocusParams)) {
            return false;
        }

        FocusParams ca = (FocusParams) other;

        if (ca.mode != this.mode) {
            return false;
        }

        if (this.mode == FocusMode.FIXED_DISTANCE) {
            if (ca.focusDistance != this.focusDistance) {
                return false;
            }
        }

        return true;
    }

    /**
     * Throws on every call, so instances cannot serve as keys in hash-based collections.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    public static class FocusArea {
        float left;
        float top;
        float height;
        float width;

        /**
         * A left or top below 0 becomes 0, and one at 1 or above becomes 0.9. Width and height are
         * then trimmed so the area ends at 1. Example: left 1.2 with width 0.5 gives left 0.9 and
         * width 1 - 0.9.
         */
        public FocusArea(float left, float top, float height, float width) {

            float _left = left;
            if (left < 0) {
                _left = 0;
            } else if (left >= 1) {
                _left = 0.9f;
            }

            float _top = top;
            if (top < 0) {
                _top = 0;
            } else if (top >= 1) {
                _top = 0.9f;
            }

            float _width = width + _left > 1 ? 1 - _left : width;
            float _height = height + _top > 1 ? 1 - _top : height;

            this.left = _left;
            this.top = _top;
            this.height = _height;
            this.width = _width;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getHeight() {
            return height;
        }

        public float getWidth() {
            return width;
        }

        /**
         * Compares the clamped values with exact float equality.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof FocusArea)) return false;

            FocusArea fa = (FocusArea) other;
            return fa.getLeft() == getLeft() &&
                    fa.getTop() == getTop() &&
                    fa.getHeight() == getHeight() &&
                    fa.getWidth() == getWidth();
        }
    }

    public enum FocusMode {
        INFINITY,
        MACRO,
        AUTO,
        FIXED_DISTANCE,
        CONTINUOUS,
        OFF,
        IGNORE // applyFocus() leaves the focus unchanged
    }
}
