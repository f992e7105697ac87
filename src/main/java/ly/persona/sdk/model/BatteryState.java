/*
 * String names for battery charging states, including UNKNOWN; SOURCE retention means only the
 * constants reach compiled code.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BatteryState {

    String UNKNOWN = "UNKNOWN";

    String CHARGING = "CHARGING";

    String DISCHARGING = "DISCHARGING";

    String NOT_CHARGING = "NOT_CHARGING";

    String FULL = "FULL";
}
