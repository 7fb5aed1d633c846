package org.bradetia.adapter;

/**
 * Registry of wait points; hands on to {@link EventReceiver#registerWaitCondition(byte, String)}.
 */
public final class WaitPointRegistry
{
    private WaitPointRegistry()
    {
    }

    /** @see EventReceiver#registerWaitCondition(byte, String) */
    public static void register(byte waitCondition, String description)
    {
        EventReceiver.registerWaitCondition(waitCondition, description);
    }
}
