/*
 * Key names for user and ad parameters such as birth date, age, gender, app, placement and click
 * ids; unlike its sibling constant annotations it keeps RUNTIME retention.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Field {

    String DATE_OF_BIRTH = "dateOfBirth";

    String AGE = "age";

    String GENDER = "gender";

    String APP_ID = "appId";

    String USER_ID = "userId";

    String PLACEMENT_ID = "placementId";

    String CLICK_ID = "clickId";

    String PUB_CLICK_ID = "pub_click_id";
}
