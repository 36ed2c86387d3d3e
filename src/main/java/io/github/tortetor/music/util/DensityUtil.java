/*
 * Converts dp to whole pixels by screen density: 10 dp at density 1.5 gives 15.
 */
package io.github.tortetor.music.util;

import android.content.Context;

public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
