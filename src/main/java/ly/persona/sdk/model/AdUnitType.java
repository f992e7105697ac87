/*
 * String names for the four ad unit kinds; Impression.isRewarded matches REWARDED against its unit
 * type, ignoring case.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdUnitType {

    String REWARDED = "rewarded_video";
    String INTERSTITIAL = "video_interstitial";
    String NATIVE = "native_ad";
    String APP_WALL = "app_wall";
}
