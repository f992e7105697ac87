/*
 * Wraps a base url fixed at construction; ApiUrls.DEFAULT builds one from ServerHost.PERSONA.
 */
package ly.persona.sdk;

/**
 * The base url that the backend calls are made against.
 */
final class UrlConfig {

    private final String baseUrl;

    UrlConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl() {
        return baseUrl;
    }
}
