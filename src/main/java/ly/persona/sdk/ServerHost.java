/*
 * The property is read once, when the class loads, so setting it later has no effect.
 */
package ly.persona.sdk;

/**
 * The ad server's host, e.g. {@code http://127.0.0.1:8080}, taken from the JVM system property
 * {@code persona.host}.
 */
public final class ServerHost {

    public static final String PERSONA = System.getProperty("persona.host", "");

    private ServerHost() {
    }
}
