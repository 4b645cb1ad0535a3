/*
 * Checked exception that carries a numeric error code rather than a message; the constructor sets
 * no message or cause, so callers read the code through getExceptionCode and match it against the
 * constants below.
 */
package pax.ecr.protocol.exception;

public class EcrProtocolException extends Exception {
	private static final long serialVersionUID = 1046731546738105203L;
	private int exceptionCode;

	public static final int ERR_GENERAL = -1;
	public static final int ERR_ARG = -2;
	/**
	 * Protocol codes run downward from -100, kept apart from the general codes -1 and -2.
	 */
	public static final int ERR_PROTO_CONN = -100;
	public static final int ERR_PROTO_SEND = -101;
	public static final int ERR_PROTO_RECV = -102;
	public static final int ERR_PROTO_PACKAGE_TOO_LONG = -103;
	public static final int ERR_PROTO_NO_ENOUGH_DATA = -104;
	public static final int ERR_PROTO_CHECKSUM = -105;
	public static final int ERR_PROTO_DATA_FORMAT = -106;
	public static final int ERR_PROTO_NAKED = -107;
	public static final int ERR_PROTO_SYNC = -108;
	public static final int ERR_PROTO_NOT_CONFIRM = -109;
	public static final int ERR_PROTO_CANCEL = -110;

	public EcrProtocolException(int exceptionCode) {
		this.exceptionCode = exceptionCode;
	}
	
	public int getExceptionCode() {
		return this.exceptionCode;
	}
}
