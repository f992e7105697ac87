/*
 * A single boolean answer, so a caller can pass a lambda.
 */
package ly.persona.sdk.model;

/**
 * Answer of a can-view check, delivered on the main thread.
 */
public interface CanViewCallback {

    void canView(boolean canView);
}
