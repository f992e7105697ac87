/*
 * Keeps one OfferWallAd per app id and turns it into the offer wall URL that OfferWallActivity
 * loads. get() creates and registers instances, show() checks network, app id, showing state and
 * readiness before starting the activity with the app id as an extra, and dispose() drops an
 * instance from the registry. getHtml() builds the URL from the app id, user id, advertising id,
 * locale and an optional publisher click id taken from the server parameters.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.Field;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.AppUtils;
import ly.persona.sdk.util.CollectionUtils;

public final class OfferWallAd extends AdController<OfferWallAd, AdListener> {

    public static final String TAG = "OfferWallAd";

    /**
     * Registry keyed by app id; a null id is stored under "".
     */
    private static final Map<String, OfferWallAd> adsById = new ConcurrentHashMap<>();

    /**
     * Double-checked creation: the lock is taken only on a miss and the map is read again inside
     * it, so two threads asking for the same new id at once share a single instance.
     */
    public static OfferWallAd get(@NonNull String appId) {
        if (appId == null) {
            appId = "";
        }
        OfferWallAd localInstance = adsById.get(appId);
        if (localInstance == null) {
            synchronized (OfferWallAd.class) {
                localInstance = adsById.get(appId);
                if (localInstance == null) {
                    localInstance = new OfferWallAd();
                    localInstance.setAdId(appId);
                    adsById.put(appId, localInstance);
                }
            }
        }
        return localInstance;
    }

    @VisibleForTesting
    protected OfferWallAd() {
    }

    @Override
    final String getHtml() {
        // getHtml returns a URL, not markup, built on the PERSONA host under the /androidwidget/
        // path.
        UrlBuilder urlCreator = new UrlBuilder(ServerHost.PERSONA, "/androidwidget/");
        urlCreator.addParams(generateQueryMap());
        String url = urlCreator.build();
        PersonaLog.debug(TAG, url);
        return url;
    }

    @VisibleForTesting
    protected UrlMap<String, Object> generateQueryMap() {
        UrlMap<String, Object> offersWidgetQueryMap = new UrlMap<>();
        // Any error while filling the map is printed and the map is returned as filled so far; for
        // example, if reading the locale throws, the URL carries appid, userid and google_aid
        // only.
        try {
            Config config = Personaly.CONFIG;
            offersWidgetQueryMap.put("appid", getAdId());
            offersWidgetQueryMap.put("userid", config.getUserId());
            offersWidgetQueryMap.put("google_aid", config.getAdvertisingId());
            offersWidgetQueryMap.put("locale", AppUtils.getLocale(Personaly.getContext()));
            Map<String, String> params = getServerParams();
            if (CollectionUtils.isNotEmpty(params) && params.containsKey(Field.PUB_CLICK_ID)) {
                String pubClickId = params.get(Field.PUB_CLICK_ID);
                // The publisher click id is passed on only when it is 1 to 32 characters long; a
                // 33-character value is dropped.
                if (!TextUtils.isEmpty(pubClickId) && pubClickId.length() <= 32) {
                    offersWidgetQueryMap.put(Field.PUB_CLICK_ID, pubClickId);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return offersWidgetQueryMap;
    }

    @Override
    protected void load() {

    }

    @Override
    public void show() {
        // Checks run in order and only the first failure is reported; with no network, for
        // instance, a missing app id goes unreported.
        if (!RestClient2.isNetworkConnected(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_OFFERS_APP_ID));
            return;
        }
        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }

        if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), OfferWallActivity.class);
        // Personaly.getContext() is the application context, and starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(OfferWallAd.TAG, getAdId());
        logTest("Starting offers activity");
        Personaly.getContext().startActivity(intent);
    }

    @Override
    public boolean isReady() {
        // Besides the base readiness, an empty app id, such as the "" instance made for a null id,
        // is never ready.
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }

    public static void dispose(@NonNull String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        OfferWallAd ad = adsById.get(appId);
        // An ad that is on screen is left registered and undisposed; otherwise it is removed, so
        // the next get() for that id builds a new instance.
        if (ad != null && !ad.isShowing()) {
            ad.dispose();
            adsById.remove(appId);
            PersonaLog.info(TAG, "disposed");
        }
    }
}
