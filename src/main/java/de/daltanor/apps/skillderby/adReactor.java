package de.daltanor.apps.skillderby;

/**
 * Hooks for showing platform ads.
 */
public interface adReactor {
    boolean adHasLoaded();
    /**
     * The id is passed through to the platform implementation unchanged.
     */
    void showFullScreenAd(int id);//call on ad preloaded returned true before
}
