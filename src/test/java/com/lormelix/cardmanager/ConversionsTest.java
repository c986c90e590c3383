/*
 * Tests the TLV decoder with a wanted tag that follows another record, and tests both padding
 * helpers on inputs longer than the width.
 */
package com.lormelix.cardmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConversionsTest {

	/** A record of the wanted tag after one of another tag, in each length form. */
	@Test
	void tlvDecoderYieldsTheWantedValue() {
		// Record 01 01 09 is skipped, then tag 04 with length 02 gives the bytes 7, 8.
		assertArrayEquals(new byte[] { 7, 8 }, Conversions.asn1BerTlvDecoder(new byte[] { 0x01, 0x01, 0x09, 0x04, 0x02, 7, 8 }, (byte) 0x04));
		assertArrayEquals(new byte[] { 7, 8 }, Conversions.asn1BerTlvDecoder(new byte[] { 0x01, 0x01, 0x09, 0x04, 0x51, 0x02, 7, 8 }, (byte) 0x04));

		byte[] value = new byte[300];
		Arrays.fill(value, (byte) 5);
		byte[] tlv = new byte[304];
		tlv[0] = 0x04;
		// 0x52 is followed by two length bytes, 0x01 0x2C, which make 300, the size of the value.
		tlv[1] = 0x52;
		tlv[2] = 0x01;
		tlv[3] = 0x2C;
		System.arraycopy(value, 0, tlv, 4, 300);
		assertArrayEquals(value, Conversions.asn1BerTlvDecoder(tlv, (byte) 0x04));

		byte[] shortForm = new byte[2 + 0x90];
		shortForm[0] = 0x04;
		shortForm[1] = (byte) 0x90;
		// A single length byte of 0x90 is read as 144 bytes.
		assertEquals(0x90, Conversions.asn1BerTlvDecoder(shortForm, (byte) 0x04).length);
	}

	@Test
	void paddingLeavesALongerInputAsItIs() {
		assertEquals("007", Conversions.padLeft("7", '0', 3));
		// Both helpers return an input longer than the width unchanged, without cutting it.
		assertEquals("12345", Conversions.padLeft("12345", '0', 3));
		assertEquals("12345", Conversions.padRight("12345", ' ', 3));
	}
}
