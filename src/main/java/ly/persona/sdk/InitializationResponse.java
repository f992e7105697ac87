/*
 * Parses the server's reply to SDK initialization into a test flag, a token and a list of
 * placements, and builds the JSON body for that request. buildRequestBody gathers app, user and
 * device data from the shared config and device helpers, and encrypts the installed package list
 * with a key cut from the app id. Both methods catch any failure, so a partly filled object or
 * JSON string can come back.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.util.Encryptor;
import ly.persona.sdk.util.PersonaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class InitializationResponse extends ApiResponse {

    public boolean test;
    public String token;

    public List<Placement> placements;

    /**
     * Returns null only for a missing or empty body. Once parsing starts, a failure still returns
     * the object with whatever fields were set before the throw. placements stays null when the
     * key is absent.
     */
    static InitializationResponse parseResponse(RestClient.HttpResult buffer) {

        if (buffer == null || TextUtils.isEmpty(buffer.getData())) {
            return null;
        }

        InitializationResponse initialization = null;

        try {
            initialization = new InitializationResponse();
            JSONObject jsonObject = new JSONObject(buffer.getData());

            initialization.code = buffer.getCode();
            initialization.test = jsonObject.optBoolean("isTest");
            initialization.token = jsonObject.optString("token");

            //parse placements
            if (jsonObject.has("placements")) {
                JSONArray jsonArray = jsonObject.getJSONArray("placements");
                initialization.placements = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The cast throws if an element is not an object, which ends the whole parse:
                    // later placements and the parseJson step are skipped.
                    JSONObject jObject = (JSONObject) jsonArray.get(i);
                    Placement placement = Placement.parse(jObject);
                    if (placement != null) {
                        initialization.placements.add(placement);
                    }
                }
            }

            // Runs last, so a throw in the placement loop skips the fields this base step fills.
            initialization.parseJson(jsonObject);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return initialization;
    }

    @Override
    public String toString() {
        return "Initialization{" +
                "status='" + status + '\'' +
                "token='" + token + '\'' +
                '}';
    }

    /**
     * Fields are put in order and the first throw stops the rest, so later fields such as the
     * encrypted package list are missing from the returned string. Gender, date of birth and age
     * are sent only when set.
     */
    static String buildRequestBody() {
        JSONObject json = new JSONObject();
        try {

            Context context = Personaly.getContext();
            Config config = Personaly.CONFIG;

            json.put("appId", config.getAppId());
            json.put("userId", config.getUserId());
            json.put("googleAdId", config.getAdvertisingId());

            json.put("package", config.getPackageName());
            json.put("osVersion", Build.VERSION.RELEASE);

            json.put("osSdk", "" + Build.VERSION.SDK_INT);

            json.put("model", Build.MODEL);
            json.put("manufacturer", Build.MANUFACTURER);

            json.put("locale", PersonaUtils.getLocale());

            json.put("sWidth", config.getScreenW());
            json.put("sHeight", config.getScreenH());

            json.put("carrier", PersonaUtils.getCarrier(context));
            json.put("appVersion", config.getAppVersion());
            json.put("sdkVersion", "1.0.678");

            String gender = config.getGender();
            if (!TextUtils.isEmpty(gender)) {
                json.put("gender", gender);
            }

            String dateOfBirth = config.getDateOfBirth();
            if (!TextUtils.isEmpty(dateOfBirth)) {
                json.put("dateOfBirth", dateOfBirth);
            }

            if (config.getAge() != null) {
                json.put("age", config.getAge());
            }

            json.put("diskFreeSize", PersonaUtils.getDiskFreeSize());
            json.put("rooted", PersonaUtils.isRooted());
            json.put("timezone", PersonaUtils.getTimezone());

            json.put("volumeLevel", PersonaUtils.getVolumeLevel(context));
            json.put("soundEnabled", PersonaUtils.isSoundEnabled(context));

            json.put("batteryLevel", PersonaUtils.getBatteryLevel(context));
            json.put("batteryState", PersonaUtils.getBatteryState(context));

            json.put("firstInstallTime", PersonaUtils.getFirstInstallTime(context));
            json.put("lastUpdateTime", PersonaUtils.getLastUpdateTime(context));

            //clear text packages should be encrypted
            String key = config.getAppId().substring(0, 8);
            // The key from the line above is the first eight characters of the app id. An app id
            // shorter than eight throws there, so no installedPackages field is sent.
            JSONArray jsonArray = new JSONArray(PersonaUtils.getInstalledPackages(context));
            String apps = jsonArray.toString();
            String encryptedApps = new Encryptor().encrypt(key, apps);
            json.put("installedPackages", encryptedApps);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    static class Placement {

        String id;
        String type;

        /**
         * Returns null only for a null object; a missing "id" or "type" reads as an empty string.
         */
        private static Placement parse(JSONObject json) {
            Placement placement = null;
            if (json != null) {
                try {
                    placement = new Placement();
                    placement.id = json.optString("id");
                    placement.type = json.optString("type");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return placement;
        }
    }
}
