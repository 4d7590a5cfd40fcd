package com.dradavex.ads;

/**
 * Event listener registered by BBBSupersonic. There is no IronSource SDK to forward events to, so
 * every event keeps the base class's empty behaviour.
 */
public class BBBIronSourceEventListener extends BBBEventListener {

    @Override
    public String getClassName() {
        return BBBIronSourceEventListener.class.getSimpleName();
    }
}
