package app.callback;

public interface TimestampCallback {

    /**
     * The interface sets no unit or range on the value.
     */
    void onTimestamp(long timestamp);
}
