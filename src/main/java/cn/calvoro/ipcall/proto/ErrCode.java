/*
 * Maps the integer err code of a server reply to named checks: 0 is normal, 2 is a missing
 * account, 3 is any other error, 4 forces an update.
 */
package cn.calvoro.ipcall.proto;

/**
 * 请求错误码
 * 
 */
public final class ErrCode {

    private ErrCode() {
    }

    public static boolean isNormal(final int err) {
        return 0 == err;
    }

    public static boolean isAccountNotExist(final int err) {
        return 2 == err;
    }

    public static boolean isOtherError(final int err) {
        return 3 == err;
    }

    public static boolean isForceUpdate(final int err) {
        return 4 == err;
    }

}
