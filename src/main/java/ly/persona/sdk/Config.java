/*
 * Holds the app, device and user attributes the SDK reports, with chainable setters that silently
 * ignore invalid input and return this. setup() fills the device-derived fields (screen size,
 * package name, advertising id, app version name and code) from a Context through private retrieve
 * helpers, each of which catches and logs its own failure and leaves the field's default.
 * onComplete always runs in the finally block, whether or not gathering failed. getUserId() lazily
 * loads a persisted id from the CampaignManager store, or creates and stores a random one.
 */
package ly.persona.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import ly.persona.sdk.model.Gender;
import ly.persona.sdk.util.AppUtils;

@SuppressWarnings({"WeakerAccess"})
public final class Config {

    private String appId;
    // Defaults to "" so getAdvertisingId() returns an empty string, not null, when retrieval
    // fails.
    private String advertisingId = "";
    private String packageName;
    private String userId;
    private String appVersion = "";
    private String dateOfBirth;
    private Integer age;
    private String gender;
    // Screen sizes stay 0 until setup() has read them.
    private int screenW;
    private int screenH;
    private int codeVersion = 0;

    // Shared by both setDateOfBirth overloads, so the string and numeric forms store the same
    // layout.
    private final String dateFormat = "yyyy/MM/dd";



    public String getAppId() {
        return appId;
    }

    Config setAppId(String value) {
        appId = value;
        return this;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    // Only a real date that parses whole as yyyy/MM/dd is kept, and it is stored as given. Empty
    // or unparseable input leaves the previous value unchanged.
    public final Config setDateOfBirth(String dateOfBirth) {
        //yyyy/MM/dd
        if(!TextUtils.isEmpty(dateOfBirth)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                // Non-lenient parsing rejects impossible dates such as "2001/02/30" instead of
                // rolling them over to March.
                sdf.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                // This overload reports failure through the position rather than throwing; on
                // failure the index stays at 0.
                sdf.parse(dateOfBirth, position);
                // Trailing text fails this check: "2001/02/03x" stops at index 10 of 11 and is not
                // stored.
                if (position.getIndex() == dateOfBirth.length()) {
                    this.dateOfBirth = dateOfBirth;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public final Config setAge(int value){
        // Accepts 1 to 199 only; anything else leaves age null or at its earlier value.
        if(value >0 && value <200){
            this.age = value;
        }
        return this;
    }

    public Integer getAge() {
        return age;
    }

    // The month is zero-based, as in Calendar: (1990, 0, 15) stores "1990/01/15". The calendar is
    // lenient and nothing is validated, so (1990, 1, 30) rolls over to "1990/03/02".
    public Config setDateOfBirth(int year, int monthZerobase, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthZerobase);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // ASCII digits whatever the device's locale.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            dateOfBirth = sdf.format(calendar.getTime());
        }catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    // The id is cached in the field after the first call, so the store is read at most once per
    // successful lookup. If reading the store throws, null is returned and the next call tries
    // again. If only the write fails, the new random id is used without being persisted.
    public String getUserId() {
        if(userId == null){
            try {
                userId = CampaignManager.getInstance().getStore().getString("userId", null);
                if(TextUtils.isEmpty(userId)) {
                    //set random user id
                    userId = UUID.randomUUID().toString();
                    CampaignManager.getInstance().getStore().putString("userId", userId);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        return userId;
    }

    /**
     * Overrides user id
     * 'null' and empty values are ignored
     * @param value
     * @return this
     */
    public Config setUserId(String value) {
        if(!TextUtils.isEmpty(value)) {
            // An id set here is held only in this field and is not written to the store.
            userId = value;
        }
        return this;
    }

    String getPackageName() {
        return packageName;
    }

    private void retrievePackageName(Context context) {
        try {
            packageName = context.getPackageName();
        } catch (Throwable e) {
            PersonaLog.logException(e);
        }
    }

    String getAdvertisingId() {
        return advertisingId;
    }

    private Config retrieveAdvertisingId(Context context) {
        try {
            // getAdvertisingIdInfo is a blocking call that throws when made on the main thread, so
            // setup() must run on a background thread or the id stays "".
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();
            Log.w("TEST_MODE_ID", "Add TEST_MODE_ID: " + advertisingId + " to admin panel in order to use TEST_MODE");
        } catch (Throwable e) {
            PersonaLog.logException("retrieveAdvertising", e);
        }
        return this;
    }

    String getGender() {
        return gender;
    }

    public Config setGender(String value) {
        if (!TextUtils.isEmpty(value)) {
            // Only the two Gender values are accepted, compared case-insensitively, and the
            // caller's casing is stored as given.
            if (value.equalsIgnoreCase(Gender.MALE) || value.equalsIgnoreCase(Gender.FEMALE)) {
                gender = value;
            }
        }
        return this;
    }

    int getScreenW() {
        return screenW;
    }

    int getScreenH() {
        return screenH;
    }

    private void retrieveScreenSize(Context context) {
        try {
            int[] screenSize = AppUtils.getScreenSize(context);
            // AppUtils returns width at index 0 and height at index 1.
            screenW = screenSize[0];
            screenH = screenSize[1];
        } catch (Throwable e) {
            PersonaLog.logException(e);
        }
    }

    private void retrieveAppVersion(Context context) {
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            PersonaLog.logException("No package info: ", e);
        }
    }

    int getCodeVersion() {
        return codeVersion;
    }

    private void retrieveCodeVersion(Context context) {
        try {
            codeVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            PersonaLog.logException("No package info: ", e);
        }
    }

    String getAppVersion() {
        return appVersion;
    }

    void setup(Context context, Runnable onComplete) {
        try {
            retrieveScreenSize(context);
            retrievePackageName(context);
            retrieveAdvertisingId(context);
            retrieveAppVersion(context);
            retrieveCodeVersion(context);
        } catch (Throwable e) {
            PersonaLog.logException("builder setup: ", e);
        }
        finally {
            // onComplete must not be null; a null callback would throw from the finally block.
            onComplete.run();
        }
    }
}
