/*
 * Checked exception that pairs a message with an int error code from the constants below, and may
 * wrap an underlying throwable. The wrapped throwable is kept in m_detail and not passed to
 * Exception, so getCause() returns null; getMessage, printStackTrace and getNestedException add it
 * by hand. The static handleException helpers build and throw an instance in one call.
 */
package com.lormelix.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EtugramCardException extends Exception {

	/** General Error */
	public static final int ERR_OK = 0;
	/**
	 * Codes are grouped by area in numeric bands with gaps between them; getCode returns whichever
	 * value the thrower chose, so changing a number changes what any code matching on it sees.
	 */
	public static final int ERR_UNKNOWN = 1;

	/** Security Module Donanım hataları */
	public static final int SECURITY_MODULE_NOT_INITIALIZED = 10;
	public static final int PKCS11_MODULE_NOT_LOADED = 11;
	public static final int PKCS11MODULE_NOT_EXIST = 12;
	public static final int PKCS11_INSTANCE_NOT_CREATED =13;
	public static final int PKCS11_DRIVER_NOT_INSTALLED =14;
	public static final int PKCS11_INITIALIZED_ERROR =15;
	public static final int PKCS11_FINALIZED_ERROR =16;
	public static final int PKCS11_NOT_CLEAR =17;


	/** Sertificate Error */
	public static final int CERTIFICATE_NOT_DETECHED_CONFUSED=25;
	public static final int CERTIFICATE_NOT_FOUND=26;
	public static final int CERTIFICATE_CANNOT_STORE_CARD = 27;
	public static final int CERTIFICATE_NOT_DELETE_FROM_CARD = 28;
	public static final int CERTIFICATE_CANNOT_DEYCYRPTED = 29;
	public static final int CERTIFICATE_KEY_NOT_CONTROLED = 30;
	public static final int CERTIFICATE_SIGN_NOT_VERIFIED = 31;
	public static final int CERTIFICATE_NOT_CONTROLED = 32;
	public static final int CERTIFICATE_OLD_CLEAR_FAILED = 33;
	public static final int CERTIFICATE_SEARCHING_FAILED= 34;

	/** Login logout error */
	public static final int LOGIN_FAILED =40;
	public static final int LOGOUT_FAILED =41;

	/** Session Error*/
	public static final int SESSION_CLOSE_FAILED=50;
	public static final int SESSION_OPEN_FAILED=51;
	public static final int SESSION_INVALID = 52;

	/** PIN Error */
	public static final int PIN_INCORRECT =60;
	public static final int PIN_LOCKED=61;
	public static final int PIN_INVALID_LEN_RENGE = 62;
	public static final int PUK_CHANGE_FAILED = 63;
	public static final int PIN_CHANGE_FAILED = 64;
	public static final int PUK_CANNOT_DEYCYRPTED=65;
	public static final int PIN_CANNOT_BE_NULL=66;


	/** Card Error */
	public static final int CANT_FIND_CARDTYPE =70;
	public static final int ANY_CARD_INSERTED = 71;
	public static final int MANY_CARD_INSERTED = 72;
	public static final int CARD_PRESENT_ERROR =73;
	public static final int CARD_CANT_CONNECTED = 74;
	public static final int CARD_SLOT_NOT_DETACT = 75;
	public static final int CARD_HARDTOKENSN_NOT_SAME = 76;
	public static final int CARD_SET_ATRCODE_LIST = 77;
	public static final int CARD_NOT_HANDLE_HARDTOKENMODEL = 78;
	public static final int CARD_NOT_HANDLE_MANUFACTUREID = 79;


	/** Keypair */
	public static final int KEYPAIR_NOT_CREATED = 80;
	public static final int KEYPAIR_CANT_CHECK = 81;
	public static final int KEYPAIR_ISNOT_MATCH=82;
	public static final int CRYPTO_CONTROL_NOT_FIXED = 83;

	/** Private key */
	public static final int PRIVATEKEY_SEARCHING_FAILED = 84;
	/** Pulic key  */
	public static final int PUBLICKEY_SEARCHING_FAILED = 85;
	/** Key existence errors */
	public static final int PRIVATE_KEYS_NOT_EXIST = 86;
	public static final int PUBLIC_KEYS_NOT_EXIST = 87;
	public static final int X509PUBLIC_KEY_CERT_NOT_EXIST = 88;

	public static final int DIGEST_ALGORITM_INVALID= 89;

	/** Token credential errors */
	public static final int TOKEN_PASSWORD_ISNOT_NULL = 95;
	public static final int TOKEN_PUK_ISNOT_NULL = 96;

	/** General exception */
	public static final int TOKEN_EXCEPTION = 97;

	/** DOcument errors  */
	public static final int DOCUMENT_SIGNATURE_ERROR = 104;

	/** Pkcs10Request errors  */
	public static final int PKCS10REQUEST_CANTBE_CREATED_X509CERT = 105;
	public static final int PKCS10REQUEST_NOTMATCH_PRIVATEKEY = 106;
	public static final int PKCS10REQUEST_CANTBE_CREATED_PUBLICKEY = 107;

	public static final int CORE_SIGNING_ERROR = 108;

	/** PDF signing errors  */
	public static final int PDF_SIGNATURE_ERROR = 109;
	/** Log file errors  */
	public static final int CANT_READ_LOGFILE = 110;

	/** Installation errors  */
	public static final int NOT_COMPLETED_INSTALL = 111;
	/** Read Temp errors  */
	public static final int CANT_GET_TEMP_PATH = 112;
	public static final int CANT_HANDLE_MACADDRESS = 113;

	/** Timestamp and PUK encryption errors **/
	public static final int CANT_GET_TIMESTAMP = 130;
	public static final int PUK_CANNOT_ENCRYPT = 131;

	/**
	 * Wrapping form: the message and code are stored, and detail is later appended by getMessage
	 * and printed by printStackTrace.
	 */
	public EtugramCardException(int errCode, String message, Throwable detail) {
		super(message);
		m_code = errCode;
		m_detail = detail;
	}

	/**
	 * Leaves m_detail null, so getMessage and printStackTrace behave like those of a plain
	 * Exception.
	 */
	public EtugramCardException(int errCode, String message) {
		super(message);
		m_code = errCode;
	}

	public int getCode() {
		return m_code;
	}

	/**
	 * Appends the wrapped throwable's toString after the message: a message java.io.IOException
	 * with a nested IOException whose message is x gives "java.io.IOException; nested exception
	 * is:", then a newline, a tab and "java.io.IOException: x". A null message with a detail
	 * yields text starting with "null".
	 */
	public String getMessage() {
		if (m_detail == null)
			return super.getMessage();

		return super.getMessage() + "; nested exception is: \n\t"
				+ m_detail.toString();
	}

	/**
	 * Returns only getMessage, without the class name that Throwable.toString would add; the
	 * result is empty only when there is neither a message nor a detail.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (getMessage() != null)
			sb.append(getMessage());
		return sb.toString();
	}

	/**
	 * Always throws; the message is the wrapped exception's class name, and that exception's own
	 * message appears only in the nested part of getMessage. Because it is declared void, the
	 * compiler still treats code after a call as reachable.
	 */
	public static void handleException(Exception ex, int code) throws EtugramCardException {
		throw new EtugramCardException(code, ex.getClass().getName(), ex);
	}

	/**
	 * Always throws, with the given message and no wrapped throwable.
	 */
	public static void handleException(String msj, int code) throws EtugramCardException {
		throw new EtugramCardException(code, msj);
	}

	public Throwable getNestedException() {
		return m_detail;
	}

	/**
	 * With a wrapped throwable, prints this exception's message line followed by the nested stack
	 * trace, not this exception's own frames; holding the stream's lock keeps the two writes
	 * together against other code that locks the same stream.
	 */
	public void printStackTrace(PrintStream ps) {
		if (m_detail == null) {
			super.printStackTrace(ps);
		} else {
			synchronized (ps) {
				ps.println(this);
				m_detail.printStackTrace(ps);
			}
		}
	}

	/**
	 * Same behaviour as the PrintStream overload, for writers.
	 */
	public void printStackTrace(PrintWriter pw) {
		if (m_detail == null) {
			super.printStackTrace(pw);
		} else {
			synchronized (pw) {
				pw.println(this);
				m_detail.printStackTrace(pw);
			}
		}
	}

	/**
	 * Assigned only in the constructors and never changed afterwards.
	 */
	private int m_code;
	private Throwable m_detail = null;
}
