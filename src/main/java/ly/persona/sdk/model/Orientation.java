/*
 * String values for landscape, portrait or either orientation, kept only as constants after
 * compilation.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Orientation {

    String LANDSCAPE = "landscape";

    String PORTRAIT = "portrait";

    String ALL = "all";
}
