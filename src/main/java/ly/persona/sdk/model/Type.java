/*
 * Creative type strings; Impression matches VIDEO and PLAYABLE against its type, ignoring case.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Type {

    String VIDEO = "rewardedVideo";

    String PLAYABLE = "playable";
}
