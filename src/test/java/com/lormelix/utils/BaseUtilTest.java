/*
 * Checks that date2json writes script Date text whose month counts from zero, so March gives 02.
 */
package com.lormelix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class BaseUtilTest {

	@Test
	void scriptDateCountsMonthsFromZero() {
		assertEquals("new Date(2026, 02, 05, 14, 30, 09)",
				BaseUtil.date2json(new GregorianCalendar(2026, GregorianCalendar.MARCH, 5, 14, 30, 9).getTime()));
	}
}
