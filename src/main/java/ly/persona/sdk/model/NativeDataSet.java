/*
 * Getters for one native ad's content: asset URLs with their local file paths, app details,
 * rating, reviews, call to action, tracking and privacy links, and flags for whether data exists,
 * was pre-cached and was used.
 */
package ly.persona.sdk.model;

public interface NativeDataSet {

    String getIconFilePath();

    String getImageFilePath();

    String getVideoFilePath();

    String getIconUrl();

    String getImageUrl();

    String getVideoUrl();

    String getAppName();

    String getAppDescription();

    String getAppDeveloper();

    float getRating();

    long getReviews();

    String getCTA();

    String getLandingPage();

    String getAppId();

    String getAdId();

    String getTrackingUrl();

    String getPlacementId();

    String getImpressionId();

    String getPrivacyPolicyUrl();

    String getPrivacyPolicyFilePath();

    String getPrivacyPolicyImageUrl();

    boolean hasData();

    String getCreativeType();

    boolean isPreCached();

    boolean wasUsed();
}
