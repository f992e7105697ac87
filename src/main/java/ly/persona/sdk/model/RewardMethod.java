/*
 * Strings naming where a reward is granted; Impression.isRewardedOnClientSide matches CLIENT,
 * ignoring case.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RewardMethod {

    String SERVER = "server";

    String CLIENT = "client";
}
