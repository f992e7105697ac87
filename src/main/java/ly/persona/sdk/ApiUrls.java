/*
 * One shared UrlConfig whose base url is the host read from persona.host.
 */
package ly.persona.sdk;

final class ApiUrls {

    static final UrlConfig DEFAULT = new UrlConfig(ServerHost.PERSONA);

    private ApiUrls() {
    }
}
