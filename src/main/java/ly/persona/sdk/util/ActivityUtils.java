/*
 * Tells whether an activity is gone or going, so callers can skip UI work on it.
 */
package ly.persona.sdk.util;

import android.app.Activity;
import android.os.Build;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * True for a null activity and for one that is finishing or destroyed.
     */
    public static boolean isActivityFinishing(Activity activity) {
        // isDestroyed exists only from API 17 on; below that, only null and isFinishing count.
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
