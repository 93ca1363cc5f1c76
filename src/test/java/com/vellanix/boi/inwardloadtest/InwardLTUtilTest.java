/*
 * Checks InwardLTUtil's sample run, its request round trip and its formatting helpers with JUnit.
 * The first test swaps System.out to capture what main prints. The second decodes the Base64
 * "message" of the JSON envelope from createRequest and parses the envelope back with
 * getResponseCode. The third checks the padding, length-header and ISO 8583 builder helpers on
 * small inputs.
 */
package com.vellanix.boi.inwardloadtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;

public class InwardLTUtilTest {

	@Test
	public void mainPrintsSampleResponseFields() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			InwardLTUtil.main(new String[0]);
		} finally {
			// Restoring stdout in finally stops a failing main from leaving later tests printing
			// into the buffer.
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("MSG-TYP=0210"));
		assertTrue(printed, printed.contains("P-39=00"));
		assertTrue(printed, printed.contains("P-37=941916704406"));
		assertTrue(printed, printed.contains("S-102=123587542368956"));
		assertTrue(printed, printed.contains("S-103=012211110000632"));
	}

	@Test
	public void createRequestRoundTripsThroughGetResponseCode() {
		InwardLTUtil util = new InwardLTUtil();
		String envelope = util.createRequest();
		ResourceBundle settings = ResourceBundleUtil.getResponseCodeBundle();
		assertEquals("P2A", settings.getString("IMPS_TXN"));

		String iso = new String(Base64.decodeBase64(new JSONObject(envelope).getString("message")),
				StandardCharsets.ISO_8859_1);
		// The first two chars are a base-256 length header counting only the chars after them.
		assertEquals(iso.length() - 2, iso.charAt(0) * 256 + iso.charAt(1));

		Hashtable fields = util.getResponseCode(envelope);
		String accountNo = settings.getString("IMPS_ACCOUNTNO");
		String ifsc = settings.getString("IMPS_IFSC");
		assertEquals("0200", fields.get("MSG-TYP"));
		assertEquals(InwardLTUtil.leftPadZeros(settings.getString("AMOUNT") + "00", 12), fields.get("P-4"));
		// P-2 is expected to be BEN_NBIN, then "12100", then the last ten digits of the account
		// number.
		assertEquals(settings.getString("BEN_NBIN") + "12100" + accountNo.substring(accountNo.length() - 10),
				fields.get("P-2"));
		String s120 = (String) fields.get("S-120");
		assertTrue(s120, s120.startsWith("00100248002003" + settings.getString("DC_ID")));
		assertTrue(s120, s120.endsWith("059011" + ifsc + "0620" + accountNo.length() + accountNo));
		assertEquals("123587542368956", fields.get("S-102"));
	}

	@Test
	public void formattingRules() {
		assertEquals("12", InwardLTUtil.pad1("120", 2));
		assertEquals("000", InwardLTUtil.pad1(null, 3));
		assertEquals("123", InwardLTUtil.leftPadZeros("12345", 3));
		assertEquals("000000015000", InwardLTUtil.leftPadZeros("15000", 12));

		InwardLTUtil util = new InwardLTUtil();
		// 300 = 1 * 256 + 44, so the two base-256 digits are 1 and 44.
		assertArrayEquals(new char[] { 1, 44 }, util.toGraphical(300, 2));
		assertEquals("7 ", util.pad("7", ' ', 2, true));

		// Every field is filled with "*", yet the expected output holds only a bitmap of fields 2
		// and 3 (0x60), P-2 with its two-digit length 13, and P-3 without a length prefix.
		for (int i = 1; i <= 128; ++i)
			util.isoBuffer.put((i <= 64 ? "P-" : "S-") + i, "*");
		util.isoBuffer.put("P-2", "1234567890123");
		util.isoBuffer.put("P-3", "900010");
		assertEquals("08006000000000000000" + "131234567890123" + "900010", util.buildRequest87("0800"));
	}

}
