/*
 * Static bridge that lets a Unity game drive the SDK's ad types (app wall, campaign, offer wall,
 * popup offer, native). Results go back as string messages to a named Unity object through
 * UnityPlayer.UnitySendMessage. Action methods first check that the Unity player class can be
 * loaded and do nothing otherwise. Many take optional server parameters as a JSON string, which
 * parseParams turns into a map. They attach listeners whose callbacks serialize placement ids,
 * errors, rewards or view checks into small JSON strings. init applies the user config,
 * initializes the SDK and, with caching on, wires listeners to rewarded and interstitial
 * placements.
 */
package ly.persona.sdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.AdUnitType;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Field;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JsonUtils;

import org.json.JSONObject;

/**
 * This class is a part of Unity SDK. Used for communication between SDK and Unity.
 */
public final class UnityBridge {

    /* Personaly API */

    public static void init(final String objectName, String appId, String config) {
        // This guard makes every action method here a silent no-op when the Unity player class
        // cannot be loaded. The is* query methods have no such guard.
        if (!hasUnity()) return;

        // Config is applied before Personaly.init, so the user fields are already set when
        // initialization starts.
        setConfig(config);

        Activity activity = UnityPlayer.currentActivity;
        Personaly.init(activity.getApplicationContext(), appId, new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                sendMessage(objectName, "ConfigureSuccess", "");
                // With caching on, ads can load without any campaignLoad call. Listeners are
                // therefore attached right after init so those loads and results still reach
                // Unity.
                if (CampaignCache.isCacheEnabled()) {
                    setPlacementListeners(objectName);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // This error JSON has no placementId, because the failure is not tied to any
                // placement.
                String message = buildErrorJson(throwable);
                sendMessage(objectName, "ConfigureFailure", message);
            }
        });
    }

    private static void setPlacementListeners(String objectName) {
        try {
            List<InitializationResponse.Placement> placements =
                    CampaignManager.getInstance().getPlacements();

            if (CollectionUtils.isNotEmpty(placements)) {

                for (InitializationResponse.Placement placement : placements) {
                    // Only rewarded and interstitial placements get a listener. Native, app wall
                    // and any other type fall through and are left as they are.
                    switch (placement.type) {
                        case AdUnitType.REWARDED:
                        case AdUnitType.INTERSTITIAL:
                            CampaignAd.get(placement.id)
                                    .setListener(createPlacementListener(objectName, placement.id));
                            break;
                        case AdUnitType.NATIVE:
                        case AdUnitType.APP_WALL:
                        default:
                    }
                }
            }
        } catch (Throwable ex) {
            // ConfigureSuccess has already been sent, so a failure here is only reported in the
            // background. Unity still sees a successful init.
            CampaignManager.getInstance()
                    .restClient
                    .reportErrorAsync(ex,
                            "Can't preCache ads after initialization");
        }
    }

    /**
     * config: {
     * dateOfBirth: string,
     * gender: string,
     * age: int,
     * userId: string
     * }
     */
    public static void setConfig(String config) {
        try {
            if (!TextUtils.isEmpty(config)) {
                // Malformed JSON throws here, before any setter runs, so the existing config stays
                // untouched and the error is only printed.
                JSONObject json = new JSONObject(config);
                // Missing keys are not skipped: optString gives an empty string and optInt gives
                // 0. So {"gender":"f"} sets gender f, age 0, and empty strings for date of birth
                // and user id.
                String dateOfBirth = json.optString(Field.DATE_OF_BIRTH);
                String gender = json.optString(Field.GENDER);
                Integer age = json.optInt(Field.AGE);
                String userId = json.optString(Field.USER_ID);

                Personaly.CONFIG.setDateOfBirth(dateOfBirth);
                Personaly.CONFIG.setGender(gender);
                Personaly.CONFIG.setAge(age);
                Personaly.CONFIG.setUserId(userId);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void setAutoCaching(boolean enabled) {
        Personaly.setAutoCaching(enabled);
    }

    public static boolean isInitialized() {
        return Personaly.isInitialized();
    }

    /* AppWall API */

    public static void appWallShow(String objectName, String adId) {
        // The overloads without jsonServerParams pass null, so the ad is given a null
        // server-params map.
        appWallShow(objectName, adId, null);
    }

    public static void appWallShow(String objectName, final String adId, String jsonServerParams) {
        if (!hasUnity()) return;

        // parseParams gives null for empty or malformed JSON.
        Map<String, String> serverParams = parseParams(jsonServerParams);
        // A new listener is made on each show and binds adId, so close and failure messages name
        // the placement that was shown.
        AppWallAd
                .get(adId)
                .setServerParams(serverParams)
                .setListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        String json = buildPlacementJson(adId);
                        sendMessage(objectName, "CloseAppWallCallback", json);
                    }

                    @Override
                    public void onAdFailed(Throwable throwable) {
                        String json = buildErrorJson(throwable, adId);
                        sendMessage(objectName, "FailureAppWallCallback", json);
                    }
                })
                .show();
    }

    public static boolean appWallIsShowing(String adId) {
        return AppWallAd.get(adId).isShowing();
    }

    public static boolean appWallIsReady(String adId) {
        return AppWallAd.get(adId).isReady();
    }

    /* Campaign API */

    public static void campaignLoad(String objectName, String adId) {
        if (!hasUnity()) return;

        // Uses the same listener factory that init applies to cached placements, so Unity gets the
        // same messages whichever path loaded the ad.
        CampaignAd
                .get(adId)
                .setListener(createPlacementListener(objectName, adId))
                .load();
    }

    /**
     * Maps load, close, failure and reward to the Campaign callbacks on objectName. Every payload
     * carries placementId, and the reward payload also has the amount when an impression is
     * present.
     */
    private static AdListener createPlacementListener(final String objectName, final String adId) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                String json = buildPlacementJson(adId);
                sendMessage(objectName, "PrecacheCampaignCallback", json);
            }

            @Override
            public void onAdClosed() {
                String json = buildPlacementJson(adId);
                sendMessage(objectName, "CloseCampaignCallback", json);
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                String json = buildErrorJson(throwable, adId);
                sendMessage(objectName, "FailureCampaignCallback", json);
            }

            @Override
            public void onAdRewarded(Impression impression) {
                String json = buildRewardJson(adId, impression);
                sendMessage(objectName, "DidReceiveRewardCampaignCallback", json);
            }
        };
    }

    public static void campaignShow(String adId) {
        campaignShow(adId, null);
    }

    public static void campaignShow(String adId, String jsonServerParams) {
        if (!hasUnity()) return;

        Map<String, String> serverParams = parseParams(jsonServerParams);
        // Unlike campaignLoad, this attaches no listener of its own. Only the server params are
        // updated before showing.
        CampaignAd
                .get(adId)
                .setServerParams(serverParams)
                .show();
    }

    public static void campaignCanView(final String objectName, final String adId) {
        if (!hasUnity()) return;

        // The answer comes through the callback, not a return value, and is sent as
        // {"placementId":..., "canView":true|false}.
        CampaignAd
                .get(adId)
                .canView(new CanViewCallback() {
                    @Override
                    public void canView(boolean visible) {
                        String json = buildCanViewJson(adId, visible);
                        sendMessage(objectName, "CanViewCampaignCallback", json);
                    }
                });
    }

    public static boolean campaignIsShowing(String adId) {
        return CampaignAd.get(adId).isShowing();
    }

    public static boolean campaignIsReady(String adId) {
        return CampaignAd.get(adId).isReady();
    }

    /* OfferWall API */
    public static void offerWallShow(String objectName, String adId) {
        offerWallShow(objectName, adId, null);
    }

    public static void offerWallShow(String objectName, final String adId, String jsonServerParams) {
        if (!hasUnity()) return;

        Map<String, String> serverParams = parseParams(jsonServerParams);
        // Renames the click id for the offer wall: a value under CLICK_ID moves to PUB_CLICK_ID
        // unchanged. The emptiness check also covers the null map parseParams returns when there
        // is no JSON.
        if (CollectionUtils.isNotEmpty(serverParams)
                && serverParams.containsKey(Field.CLICK_ID)) {

            String clickId = serverParams.get(Field.CLICK_ID);
            serverParams.put(Field.PUB_CLICK_ID, clickId);
            serverParams.remove(Field.CLICK_ID);
        }

        OfferWallAd
                .get(adId)
                .setServerParams(serverParams)
                .setListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        String json = buildPlacementJson(adId);
                        sendMessage(objectName, "CloseOfferWallCallback", json);
                    }

                    @Override
                    public void onAdFailed(Throwable throwable) {
                        String json = buildErrorJson(throwable, adId);
                        sendMessage(objectName, "FailureOfferWallCallback", json);
                    }
                })
                .show();
    }

    public static boolean offerWallIsShowing(String adId) {
        return OfferWallAd.get(adId).isShowing();
    }

    public static boolean offerWallIsReady(String adId) {
        return OfferWallAd.get(adId).isReady();
    }

    /* PopupOffer API */
    public static void popupOfferLoad(final String objectName, final String adId) {
        if (!hasUnity()) return;

        PopupOfferAd
                .get(adId)
                .setListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Unlike the other load callbacks, the popup precache message carries an
                        // empty string instead of placement JSON.
                        sendMessage(objectName, "PrecachePopupOfferCallback", "");
                    }

                    @Override
                    public void onAdClosed() {
                        String json = buildPlacementJson(adId);
                        sendMessage(objectName, "ClosePopupOfferCallback", json);
                    }

                    @Override
                    public void onAdFailed(Throwable throwable) {
                        String json = buildErrorJson(throwable, adId);
                        sendMessage(objectName, "FailurePopupOfferCallback", json);
                    }
                })
                .load();
    }

    public static void popupOfferShow(String adId) {
        popupOfferShow(adId, null);
    }

    public static void popupOfferShow(String adId, String jsonServerParams) {
        if (!hasUnity()) return;

        Map<String, String> serverParams = parseParams(jsonServerParams);
        PopupOfferAd
                .get(adId)
                .setServerParams(serverParams)
                .show();
    }

    public static boolean popupOfferIsShowing(String adId) {
        return PopupOfferAd.get(adId).isShowing();
    }

    public static boolean popupOfferIsReady(String adId) {
        return PopupOfferAd.get(adId).isReady();
    }

    /* Native API */

    public static void nativeLoad(final String objectName, final String adId,
                                  Boolean preCaching, String creativeType, int numOfAds) {
        if (!hasUnity()) return;

        NativeAd
                .get(adId)
                .setPreCaching(preCaching)
                .setCreativeType(creativeType)
                .setListener(new NativeAdListener() {
                    @Override
                    public void onNativeDataSetLoaded(List<NativeDataSet> nativeDataSetList) {
                        try {
                            // The payload is built from NativeAd's stored response for adId, not
                            // from the list passed in. Any failure while building is routed
                            // through onAdFailed, so Unity gets FailureNativeCallback.
                            NativeResponse nativeResponse = NativeAd.get(adId).getNative();
                            JSONObject jsonObject = nativeResponse.buildPayload(adId);
                            String json = jsonObject.toString();
                            sendMessage(objectName, "PrecacheNativeCallback", json);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            onAdFailed(ex);
                        }
                    }

                    @Override
                    public void onAdFailed(Throwable throwable) {
                        String json = buildErrorJson(throwable, adId);
                        sendMessage(objectName, "FailureNativeCallback", json);
                    }
                })
                .load(numOfAds);
    }

    /**
     * Native impression and click reports go straight to the NativeAd for adId, keyed by
     * impressionId.
     */
    public static void reportNativeAdImpressionStarted(String adId, String impressionId) {
        if (!hasUnity()) return;
        NativeAd.get(adId).reportImpressionStarted(impressionId);
    }

    public static void reportNativeAdClicked(String adId, String impressionId) {
        reportNativeAdClicked(adId, impressionId, null);
    }

    public static void reportNativeAdClicked(String adId, String impressionId,
                                             String jsonServerParams) {
        if (!hasUnity()) return;

        // Server params are stored on the ad first, then the click for impressionId is reported.
        Map<String, String> serverParams = parseParams(jsonServerParams);
        NativeAd
                .get(adId)
                .setServerParams(serverParams)
                .reportAdClicked(impressionId);
    }

    public static void openGooglePlayById(String adId, @NonNull String androidAppId, @NonNull String url) {
        if (!hasUnity()) return;
        NativeAd.get(adId).openGooglePlayById(androidAppId, url);
    }

    public static void reportNativeAdImpressionFinished(String adId, String impressionId) {
        if (!hasUnity()) return;
        NativeAd.get(adId).reportImpressionFinished(impressionId);
    }

    /* Utils methods for private usage */

    static boolean hasUnity() {
        // Probes for the Unity player class by name. Any failure, including a missing class,
        // prints the stack trace and returns false. The lookup runs again on every call.
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (Throwable tr) {
            tr.printStackTrace();
            return false;
        }
    }

    private static void sendMessage(String objectName, String methodName, String message) {
        // Unity calls methodName on the game object named objectName, with message as its single
        // string argument.
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

    private static String buildErrorJson(Throwable throwable) {
        JSONObject json = new JSONObject();
        try {
            // A PersonaError yields {"errorCode":..., "errorMessage":...}. Any other throwable
            // yields only errorMessage from toString, for example
            // {"errorMessage":"java.lang.IllegalStateException: x"}. If a put fails, it is printed
            // and the partly built JSON is still returned.
            if (throwable instanceof PersonaError) {
                PersonaError personaError = (PersonaError) throwable;
                int errorCode = personaError.getErrorCode();
                json.put("errorCode", errorCode);
                json.put("errorMessage", personaError.getMessage());
            } else {
                json.put("errorMessage", throwable.toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same as the single-argument form, plus placementId in both branches so Unity can tell which
     * placement failed.
     */
    private static String buildErrorJson(Throwable throwable, String adId) {
        JSONObject json = new JSONObject();
        try {
            if (throwable instanceof PersonaError) {
                PersonaError personaError = (PersonaError) throwable;
                int errorCode = personaError.getErrorCode();
                json.put("errorCode", errorCode);
                json.put("errorMessage", personaError.getMessage());
                json.put("placementId", adId);
            } else {
                json.put("errorMessage", throwable.toString());
                json.put("placementId", adId);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Produces {"placementId":"p1"} for adId p1. Every close message and the campaign precache
     * message use it.
     */
    private static String buildPlacementJson(String adId) {
        JSONObject json = new JSONObject();
        try {
            json.put("placementId", adId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    private static String buildCanViewJson(String adId, boolean visible) {
        JSONObject json = new JSONObject();
        try {
            json.put("placementId", adId);
            json.put("canView", visible);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    private static String buildRewardJson(String adId, Impression impression) {
        JSONObject json = new JSONObject();
        try {
            json.put("placementId", adId);

            // Without an impression the reward message is still sent, holding only placementId.
            if (impression != null) {
                json.put("amount", impression.getRewardedAmount());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Null and empty strings skip the JSON constructor. Other input is parsed and passed to
     * JsonUtils.toMap, and any exception along the way is printed and swallowed.
     */
    private static Map<String, String> parseParams(String jsonServerParams) {
        try {
            if (!TextUtils.isEmpty(jsonServerParams)) {
                JSONObject json = new JSONObject(jsonServerParams);
                return JsonUtils.toMap(json);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

}
