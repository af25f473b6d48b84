/*
 * Immutable record of how an export ended: an error code, a message and the throwable behind it,
 * all three printed by toString.
 */
package export;

public final class EndCause {

    public final int errCode;
    public final String msg;

    public final Throwable throwable;

    public EndCause(int errCode, String msg, Throwable throwable) {
        this.errCode = errCode;
        this.msg = msg;
        this.throwable = throwable;
    }


    @Override
    public final String toString() {
        return "EndCause{errCode=" + this.errCode + ", msg='" + this.msg + "', throwable=" + this.throwable + "}";
    }
}
