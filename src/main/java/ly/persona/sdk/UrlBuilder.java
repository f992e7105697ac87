/*
 * Collects params into its own map and appends their query form to host plus path.
 */
package ly.persona.sdk;

import ly.persona.sdk.model.UrlMap;

/**
 * Joins a host, a path and query params into one url.
 */
final class UrlBuilder {

    private final String host;
    private final String path;
    private final UrlMap<String, Object> params = new UrlMap<>();

    UrlBuilder(String host, String path) {
        this.host = host;
        this.path = path;
    }

    UrlBuilder addParams(UrlMap<String, Object> params) {
        // Adds to the builder's own map, so the caller's map is left unchanged and several calls
        // accumulate.
        this.params.putAll(params);
        return this;
    }

    String build() {
        // Host and path are joined exactly as given, with no slash added between them.
        return host + path + params.toQueryParams();
    }
}
