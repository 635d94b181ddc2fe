/*
 * Lists four impersonation levels, each holding the integer 0 to 3 that getValue returns.
 */
package smb.protocol;

public enum ImpersonationLevel {
    Anonymous(0),
    Identification(1),
    Impersonation(2),
    Delegate(3);

    private final int value;

    ImpersonationLevel(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
