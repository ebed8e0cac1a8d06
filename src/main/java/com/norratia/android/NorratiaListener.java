package com.norratia.android;

/**
 * Receives view lifecycle events and enabled-state changes.
 */
public interface NorratiaListener {

    public void NorratiaViewDidAppear();

    public void NorratiaViewDidDisappear();

    public void NorratiaViewDidNotAppear();

    /**
     * @param enabled whether or not Norratia is enabled.
     */
    public void NorratiaIsEnabledChanged(boolean enabled);
}
