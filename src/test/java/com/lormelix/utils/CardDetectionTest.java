package com.lormelix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lormelix.context.EtugramContext;
import com.lormelix.exception.EtugramCardException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Card detection against pcscd with the vpcd reader and the virtual card of stubs/. The JDK keeps
 * one PC/SC context per JVM, which pcscd's stop ends for good: the case without a reader runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardDetectionTest {

	@BeforeEach
	void clearCardType() {
		// -1 clears the type, so a test cannot pass on a value left by the one before.
		EtugramContext.setCardType(-1);
	}

	@AfterAll
	static void restoreCard() throws Exception {
		// Leaves the virtual reader with a card again after noCard turned it off.
		reader("3BBA11008131FE4D55454B41452056312E30AE");
	}

	@Test
	@Order(1)
	void akisCard() throws Exception {
		reader("3B9F968131FE45806755454B41451112318073B3A180E9");
		SecurityUtil.findCardTypes();
		assertEquals(1, EtugramContext.getCardType());
	}

	@Test
	@Order(2)
	void safeSignCard() throws Exception {
		reader("3BF2180002C10A31FE58C80874");
		SecurityUtil.findCardTypes();
		assertEquals(0, EtugramContext.getCardType());
	}

	@Test
	@Order(3)
	void noCard() throws Exception {
		reader("off");
		EtugramCardException ex = assertThrows(EtugramCardException.class, SecurityUtil::findCardTypes);
		assertEquals(EtugramCardException.ANY_CARD_INSERTED, ex.getCode());
	}

	private static void reader(String card) throws Exception {
		// The script path is relative to the project root; a non-zero exit fails the test before
		// detection runs.
		Process process = new ProcessBuilder("bash", "stubs/setup.sh", "reader", card).inheritIO().start();
		assertEquals(0, process.waitFor());
	}
}
