/*
 * Converts dip to pixels rounded to nearest: 10 dip at density 1.5 gives 15.
 */
package util;

import android.content.Context;

public class DensityUtil {

    /**
     * dip 转为当前屏幕密度下的像素
     */
    public static int DipToPixels(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
