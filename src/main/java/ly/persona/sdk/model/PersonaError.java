/*
 * Exception carrying a numeric error code alongside its message and cause. Instances come only
 * from the static create methods, which pass straight to private constructors; the code is
 * normally an ErrorType value and is read back with getErrorCode, while the string constants
 * supply ready-made messages for callers.
 */
package ly.persona.sdk.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public final class PersonaError extends Exception {

    public static final String NO_NETWORK = "No network";
    public static final String NO_ADVERTISE = "No ads available now";
    public static final String NO_INIT = "You should initialize sdk first.";
    public static final String NO_PLACEMENT_ID = "placementId should not be empty.";
    public static final String AD_IS_LOADING = "This ad is loading now, please wait some while";
    public static final String NO_OFFERS_APP_ID = "appId should not be empty.";
    public static final String USE_LOAD_AD = "Use load() first before show()";
    public static final String NO_APP_ID = "You need to setAppId() first";
    public static final String NO_TOKEN = "Token is empty";
    public static final String WHILE_LOADING = "Error while loading";
    public static final String AD_IS_SHOWING = "Advertise already has been showed";
    public static final String AD_IS_NOT_SHOWING = "Please show an cached ad in order to load more";
    public static final String AD_IS_INITIALIZED = "Advertise already has been initialized";
    public static final String GOOGLE_PLAY_ERROR = "Can't open Google Play";
    public static final String POPULATING_NATIVE_VIEW_ERROR = "Error on populating native view with data set";

    /**
     * Values 1 to 5 are errors, while 101 and 121 are named as warnings; with SOURCE retention
     * only the int constants survive compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {

        int ERROR_INIT = 1;

        int ERROR_INTERNAL = 2;

        int ERROR_NETWORK = 3;

        int ERROR_NO_AD = 4;

        int ERROR_BUSY_AD = 5;

        int WARNING_INIT = 101;

        int WARNING_AD_LOADED = 121;
    }

    public static PersonaError create(int errorType, String errorMessage) {
        return new PersonaError(errorType, errorMessage);
    }

    /**
     * With only a cause, the message becomes the cause's toString, as Exception(Throwable) sets
     * it, or null when the cause is null.
     */
    public static PersonaError create(int errorType, Throwable throwable) {
        return new PersonaError(errorType, throwable);
    }

    public static PersonaError create(int errorType, String errorMessage, Throwable throwable) {
        return new PersonaError(errorType, errorMessage, throwable);
    }

    /**
     * Stores whatever int was passed; nothing checks it against ErrorType.
     */
    private int mErrorCode;

    private PersonaError(int errorType, String errorMessage) {
        super(errorMessage);
        mErrorCode = errorType;
    }

    private PersonaError(int errorType, Throwable throwable) {
        super(throwable);
        mErrorCode = errorType;
    }

    private PersonaError(int errorType, String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
        mErrorCode = errorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
