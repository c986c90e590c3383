package com.lormelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lormelix.blo.CardStatusBLO;
import com.lormelix.context.EtugramContext;
import com.lormelix.utils.SecurityUtil;

/** A blank SoftHSM token (stubs/setup.sh) opened as the program's start opens an AKIS card. */
public final class TestToken {

	/**
	 * The blank token's starting PIN and PUK; the tests log in with and change from these.
	 */
	public static final String PIN = "123456";
	public static final String PUK = "12345";

	private TestToken() {
	}

	public static void openBlankAkisCard() throws Exception {
		// The script must exit with 0 before the card is read.
		Process setup = new ProcessBuilder("bash", "stubs/setup.sh", "token").inheritIO().start();
		assertEquals(0, setup.waitFor());
		EtugramContext.setCardType(1);
		new CardStatusBLO().checkCardStatus();
		SecurityUtil.initSecurityModules();
	}
}
