package com.teltario.sharerim.Records;

/**
 * Numeric values act as stored codes. fromValue maps any other value, negative or above 4, to
 * STATE_INIT.
 */
public enum ShareItem$ShareItemState {
    STATE_INIT(0),
    PROCESSING(1),
    COMPLETED(2),
    CANCELED(3),
    ERRORS(4);

    private final int value;

    private ShareItem$ShareItemState(int value) {
        this.value = value;
    }

    public static ShareItem$ShareItemState fromValue(int value) {
        switch(value) {
            case 0:
                return STATE_INIT;
            case 1:
                return PROCESSING;
            case 2:
                return COMPLETED;
            case 3:
                return CANCELED;
            case 4:
                return ERRORS;
            default:
                return STATE_INIT;
        }
    }

    public final int getValue() {
        return this.value;
    }
}
