/*
 * Names two Windows status codes and exposes each numeric value through getCode.
 */
package dalmefen;

public enum WinError {
    ERROR_SUCCESS(0x00000000),

    ERROR_MORE_DATA(0x000000EA);


    WinError(int code) {
        this.code = code;
    }


    private final int code;


    public final int getCode() {
        return code;
    }
}
