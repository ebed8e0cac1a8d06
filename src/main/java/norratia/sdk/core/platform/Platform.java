/*
 * Holds only the PlatformListener marker interface; the private constructor prevents instances.
 */
package norratia.sdk.core.platform;

/**
 * Share-platform events. ListenerRegistry keeps the listeners.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * Listener for share-platform login changes.
     */
    public interface PlatformListener {
    }
}
