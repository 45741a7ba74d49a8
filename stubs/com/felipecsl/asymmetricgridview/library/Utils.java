// Stand-in for AsymmetricGridView 1.x's Utils (the served 2.0.1 has another API; it is not on the class path).
package com.felipecsl.asymmetricgridview.library;

import android.content.Context;

public final class Utils {
    private Utils() { }
    public static int dpToPx(Context context, float dp) { return Math.round(dp * context.getResources().getDisplayMetrics().density); }
}
