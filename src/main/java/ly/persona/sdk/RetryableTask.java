/*
 * Calls attempt repeatedly, running onAttempt after each true result, until attempt returns false
 * or the budget given to run is spent, all between onStart and onFinish.
 */
package ly.persona.sdk;

abstract class RetryableTask<B> {

    private int maxAttempts = 0;
    private int currentAttempts = 0;
    private B buffer;
    boolean finished = false;

    abstract void onStart();

    abstract boolean attempt();

    abstract void onAttempt();

    abstract void onFinish();

    private void decrementAttempts() {
        if (currentAttempts != 0) {
            currentAttempts--;
        }
    }

    private void resetAttempts() {
        currentAttempts = maxAttempts;
    }

    private boolean hasAttemptsLeft() {
        return currentAttempts > 0;
    }

    public B getBuffer() {
        return buffer;
    }

    public void setBuffer(B buffer) {
        this.buffer = buffer;
    }

    protected void run(int attempts) {
        // A budget of zero skips every callback, including onStart and onFinish.
        if (attempts == 0) return;
        this.currentAttempts = attempts;
        this.maxAttempts = attempts;
        resetAttempts();
        onStart();
        // attempt runs before the budget check, so with a budget of 2 and attempt always true,
        // attempt is called three times and onAttempt twice.
        while (attempt() && hasAttemptsLeft()) {
            onAttempt();
            decrementAttempts();
        }
        resetAttempts();
        onFinish();
    }
}
