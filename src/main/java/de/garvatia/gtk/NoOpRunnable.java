package de.garvatia.gtk;

/**
 * Runnable that does nothing.
 */
final class NoOpRunnable implements Runnable {
    /**
     * Constant instance to reuse as often as necessary.
     */
    static final Runnable INSTANCE = new NoOpRunnable();

    /**
     * Prevents making instances.
     */
    private NoOpRunnable() {
    }

    @Override
    public void run() {
    }
}
