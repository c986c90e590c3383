/*
 * Plain int constants naming token kinds, compared with == against the context's card type;
 * UNKNOWN is -1.
 */
package com.lormelix.enums;

public class CardType {
	public static final int UNKNOWN = -1;
	public static final int SAFESIGN = 0;
	public static final int AKIS = 1;
	public static final int NETID = 2;
	public static final int ETOKEN = 3;
}
