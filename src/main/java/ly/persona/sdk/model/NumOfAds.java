/*
 * Int constants one through five naming an ad count; the annotation itself is dropped after
 * compilation.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NumOfAds {

    int ONE = 1;

    int TWO = 2;

    int THREE = 3;

    int FOUR = 4;

    int FIVE = 5;
}
