/*
 * Builds randomized test request messages from bundle settings, wraps them in a JSON envelope, and
 * unpacks such envelopes back into fields. createRequest fills the shared isoBuffer table with
 * field values keyed P-n and S-n. buildRequest87 and ISOBuilder87 then walk fields 1 to 128 in
 * order, using bitmap87 to choose length prefixes and to build the bitmaps. The finished message
 * gets a two-character binary length header from toGraphical, is Base64 encoded over ISO-8859-1
 * and is stored under "message". getResponseCode reverses the envelope and header and hands the
 * body to M24ISOMethods.
 */
package com.vellanix.boi.inwardloadtest;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InwardLTUtil {

	// Field lengths per data element; a negative value is the digit count
	// of the length prefix of a variable-length field.
	static final int[] bitmap87 = { 8, -2, 6, 12, 12, 12, 10, 8, 8, 8, 6, 6,
			4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 2, 2, 1, 9, 9, 9, 9, -2, -2, -2,
			-2, -3, 12, 6, 2, 3, 16, 15, 40, -2, -2, -3, -3, -3, 3, 3, 3, 16,
			16, 15, -3, -3, -3, 0, 0, -3, -3, 13, -3, -3, 0, 1, 2, 3, 3, 3, 4,
			4, 6, 10, 10, 10, 10, 10, 10, 10, 10, 12, 12, 12, 12, 16, 16, 16,
			16, 42, 0, 2, 5, 7, 42, 16, 17, 0, -2, -2, 0, -2, -2, 0, -3, -3,
			-3, -3, -3, -3, -3, 0, 0, 0, 0, 0, 0, 0, 0, -3, -3, -3, -3, -3, -3,
			-3, -3, 16 };

	/**
	 * Field values keyed "P-1".."P-64" and "S-65".."S-128", where "*" marks an absent field;
	 * ISOBuilder87 reads every one of these keys, so the table must be filled by fillisoBuffer
	 * first.
	 */
	Hashtable isoBuffer = new Hashtable();

	/**
	 * Marks keys P-0 through P-64 and S-65 through S-128 as absent, so each lookup in ISOBuilder87
	 * finds a value rather than null.
	 */
	private void fillisoBuffer() {
		for (int i = 0; i < 65; ++i) {
			isoBuffer.put(("P-" + i), "*");
		}

		for (int i = 65; i < 129; ++i) {
			isoBuffer.put(("S-" + i), "*");
		}
	}

	/**
	 * Decodes a sample envelope through getResponseCode and prints the resulting field table.
	 */
	public static void main(String[] args) {
		InwardLTUtil inwardUtil = new InwardLTUtil();
		String isoResponse = "{\"message\":\"ATUwMjEw8jhEgQ5AgAAAAAAABgABADE5OTAxMzEyMTAwMTExMDAwMDYzMjkwNDMxMDAwMDAwMDAwMDEwMDA2MjUxNjExMDM1MDI2NjkxMzUxNDcwNjA2MDUxNDAxOTA1MDYyMTIxMjE5NDE5MTY3MDQ0MDZVTkkwMDAwMFVCSTk4NDA0MzQ1MDkgIDM1NjE1MTIzNTg3NTQyMzY4OTU2MTUwMTIyMTExMTAwMDA2MzIxMzIwMDEwMDI0ODAwMjAwM0FUTTA0NTAxNEFBS0FTSCBBR0FSV0FMMDQ2MDAwMDUwMDE3OTAyNTAwMTk3OTA4NTQxNzgwNTEwMTNUZXN0U2ltdWxhdG9yMDU2MDAzQVRNMDU5MDExQktJRDAwMDAxMTYwNjIwMTUwMTIyMTExMTAwMDA2MzI=\",\"source\":\"BOIR70=IMPS=INWARD_NPCI_HTTP_SERVER\",\"destination\":\"BOIR70=IMPS=INWARD_NPCnI_TCP_CLIENT\",\"uniqueId\":\"\",\"iin\":\"1239\",\"responseRequired\":\"1\",\"alternateSrcArray\":[\"\"],\"timestamp\":\"\",\"notifyDestArray\":[\"\"],\"msgId\":\"1\"}";
		System.out.println(inwardUtil.getResponseCode(isoResponse));

	}

	public InwardLTUtil() {

	}

	/**
	 * Replaces isoBuffer with a fresh table on each call, so fields from an earlier request never
	 * leak into this one.
	 */
	public String createRequest() {
		isoBuffer = new Hashtable();
		fillisoBuffer();
		new ResourceBundleUtil();
		String mobileNo = ResourceBundleUtil.getResponseCodeBundle().getString(
				"BEN_MOBILENO");

		// RRN and STAN are drawn anew per call, giving each load-test request distinct 12- and
		// 6-digit values.
		String RRN = RandomStringUtils.randomNumeric(12);
		String STAN = RandomStringUtils.randomNumeric(6);
		String mas = ResourceBundleUtil.getResponseCodeBundle().getString(
				"BEN_MAS");

		String txnType = ResourceBundleUtil.getResponseCodeBundle().getString(
				"IMPS_TXN");// P2P/P2M/P2A/P2U/M2P

		String accountNo = ResourceBundleUtil.getResponseCodeBundle()
				.getString("IMPS_ACCOUNTNO");
		String amt = ResourceBundleUtil.getResponseCodeBundle().getString(
				"AMOUNT");
		// The bundle amount gets two implied decimal places and is zero-padded to the 12-character
		// fixed width of field 4, e.g. "150" becomes "15000", then "000000015000".
		amt = amt + "00";
		amt = leftPadZeros(amt, 12);
		String ifscCode = ResourceBundleUtil.getResponseCodeBundle().getString(
				"IMPS_IFSC");
		String remMobileNo = ResourceBundleUtil.getResponseCodeBundle()
				.getString("REM_MOBILENO");
		String NBIN = ResourceBundleUtil.getResponseCodeBundle().getString(
				"BEN_NBIN");
		String aadhaar = ResourceBundleUtil.getResponseCodeBundle().getString(
				"ADHAARCARDNO");
		ResourceBundleUtil.getResponseCodeBundle().getString(
				"MSG_TYPE");
		ResourceBundleUtil.getResponseCodeBundle()
				.getString("VERIFICATION_FLAG");
		String remarks = ResourceBundleUtil.getResponseCodeBundle().getString(
				"REMARKS");
		String remMMID = ResourceBundleUtil.getResponseCodeBundle().getString(
				"REM_MMID");
		String remName = ResourceBundleUtil.getResponseCodeBundle().getString(
				"REM_NAME");
		String beneMAS = ResourceBundleUtil.getResponseCodeBundle().getString(
				"BEN_MAS");
		String dc_id = ResourceBundleUtil.getResponseCodeBundle().getString(
				"DC_ID");

		// Names longer than 20 characters are cut to their first 20, which keeps the three-digit
		// length written for tag 045 in range.
		if (remName.length() >= 20)
			remName = remName.substring(0, 20);
		String s120 = "";
		String de050 = "";
		String de051 = "";
		StringBuffer s120buf = null;

		// Field 120 is a chain of sub-elements, each a three-digit tag, a three-digit zero-padded
		// length and the value. For example, dc_id "ATM" is written as "002003ATM". If txnType
		// matches no branch, s120 stays empty.
		if (txnType.equals("P2P")) {
			s120buf = new StringBuffer();
			// First four characters of remMMID, then "001", then the whole mobile number, e.g.
			// "9012345" and "9876543210" give "90120019876543210", 17 characters, written with
			// length "017".
			de050 = (remMMID.substring(0, 4)) + "00" + 1
					+ remMobileNo.substring(0, remMobileNo.length());
			// Only non-blank remarks are kept; otherwise tag 051 is still written, with length
			// "000" and no value.
			if (remarks.trim().length() != 0 && !remarks.trim().equals("")) {
				de051 = remarks.trim();
			}
			// Tag 001, length 002, value "45"; the P2A, P2U and P2M branches write "48" here
			// instead.
			s120buf.append("00100245");
			s120buf.append("002");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0") + dc_id);
			s120buf.append("045");
			s120buf.append(StringUtils
					.leftPad(String.valueOf(remName.length()), 3, "0"));
			s120buf.append(remName);
			s120buf.append("049003");
			s120buf.append(beneMAS);
			s120buf.append("050");
			s120buf.append(StringUtils.leftPad(String.valueOf(de050.length()),
					3, "0"));
			s120buf.append(de050);
			s120buf.append("051");
			s120buf.append(StringUtils.leftPad(String.valueOf(de051.length()),
					3, "0"));
			s120buf.append(de051);
			s120buf.append("056");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0") + dc_id);
			s120 = s120buf.toString();

		} else if (txnType.equals("P2A")) {
			s120buf = new StringBuffer();
			de050 = (remMMID.substring(0, 4)) + "00" + 1
					+ remMobileNo.substring(0, remMobileNo.length());
			if (remarks.trim().length() != 0 && !remarks.trim().equals("")) {
				de051 = remarks.trim();
			}
			s120buf.append("00100248");
			s120buf.append("002");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0") + dc_id);
			s120buf.append("045");
			s120buf.append(StringUtils
					.leftPad(String.valueOf(remName.length()), 3, "0"));
			s120buf.append(remName);
			s120buf.append("049003");
			s120buf.append(beneMAS);

			s120buf.append("050");
			s120buf.append(StringUtils.leftPad(String.valueOf(de050.length()),
					3, "0"));
			s120buf.append(de050);

			s120buf.append("051");
			s120buf.append(StringUtils.leftPad(String.valueOf(de051.length()),
					3, "0"));
			s120buf.append(de051);

			s120buf.append("056");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0"));
			s120buf.append(dc_id);
			// The declared length 011 is fixed, so the tag and its value agree only when ifscCode
			// has exactly 11 characters.
			s120buf.append("059011");
			s120buf.append(ifscCode);
			s120buf.append("062");
			s120buf.append(StringUtils.leftPad(String.valueOf(accountNo
					.length()), 3, "0"));
			s120buf.append(accountNo);
			s120 = s120buf.toString();

		} else if (txnType.equals("P2U")) {
			s120buf = new StringBuffer();
			de050 = (remMMID.substring(0, 4)) + "00" + 1
					+ remMobileNo.substring(0, remMobileNo.length());
			if (remarks.trim().length() != 0 && !remarks.trim().equals("")) {
				de051 = remarks.trim();
			}
			s120buf.append("00100248");
			s120buf.append("002");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0") + dc_id);
			s120buf.append("045");
			s120buf.append(StringUtils
					.leftPad(String.valueOf(remName.length()), 3, "0"));
			s120buf.append(remName);
			s120buf.append("049003");
			s120buf.append(beneMAS);

			s120buf.append("050");
			s120buf.append(StringUtils.leftPad(String.valueOf(de050.length()),
					3, "0"));
			s120buf.append(de050);

			s120buf.append("051");
			s120buf.append(StringUtils.leftPad(String.valueOf(de051.length()),
					3, "0"));
			s120buf.append(de051);

			s120buf.append("056");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0"));
			s120buf.append(dc_id);
			s120buf.append("059011");
			s120buf.append(ifscCode);
			s120buf.append("062");
			// Matches the P2A layout except that tag 062 carries the aadhaar value instead of the
			// account number.
			s120buf.append(StringUtils.leftPad(
					String.valueOf(aadhaar.length()), 3, "0"));
			s120buf.append(aadhaar);
			s120 = s120buf.toString();

		} else if (txnType.equals("P2M")) {
			s120buf = new StringBuffer();
			de050 = (remMMID.substring(0, 4)) + "00" + 1
					+ remMobileNo.substring(0, remMobileNo.length());
			if (remarks.trim().length() != 0 && !remarks.trim().equals("")) {
				de051 = remarks.trim();
			}
			s120buf.append("00100248");
			s120buf.append("002");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0") + dc_id);
			s120buf.append("045");
			s120buf.append(StringUtils
					.leftPad(String.valueOf(remName.length()), 3, "0"));
			s120buf.append(remName);
			s120buf.append("049003");
			s120buf.append(beneMAS);

			s120buf.append("050");
			s120buf.append(StringUtils.leftPad(String.valueOf(de050.length()),
					3, "0"));
			s120buf.append(de050);
			// Tags 051 and 054 use fixed values here instead of remarks.
			s120buf.append("051009");
			s120buf.append("421468594");

			s120buf.append("054018");
			s120buf.append("000Coimbatore0TNIN");
			s120buf.append("056");
			s120buf.append(StringUtils.leftPad(String.valueOf(dc_id.length()),
					3, "0"));
			s120buf.append(dc_id);
			s120 = s120buf.toString();
		} else if (txnType.equals("M2P")) {
			// A fixed template with mas and remMobileNo spliced in; tag 050 declares 017
			// characters, seven of them fixed, so the lengths agree only for a 10-character mobile
			// number.
			s120 = "00100246002003MOB046006Airtel049003" + mas
					+ "0500179053523" + remMobileNo
					+ "051003HOB055001Y056004INET0570041234";
		}

		// A 16-character placeholder for field 1; ISOBuilder87 drops these 16 leading characters
		// when it places the two binary bitmaps.
		isoBuffer.put("P-1", "0000000000000000");
		// Field 2 carries NBIN, a five-digit marker and a 10-character suffix. substring throws if
		// the account or aadhaar value is shorter than 10 characters. For example, NBIN "1234"
		// with a 10-digit mobile gives 19 characters.
		if (txnType.equals("P2A"))
			isoBuffer.put("P-2", NBIN + "12100"
					+ accountNo.substring(accountNo.length() - 10, accountNo
							.length()));
		else if (txnType.equals("P2U"))
			isoBuffer.put("P-2", NBIN + "12300"
					+ aadhaar.substring(aadhaar.length() - 10, aadhaar.length()));
		else
			isoBuffer.put("P-2", NBIN + "00100" + mobileNo);
		isoBuffer.put("P-3", "900010");
		isoBuffer.put("P-4", amt);
		isoBuffer.put("P-7", "0625161103");
		isoBuffer.put("P-11", STAN);

		isoBuffer.put("P-12", "135147");
		isoBuffer.put("P-13", "0606");
		isoBuffer.put("P-18", "0514");
		isoBuffer.put("P-22", "019");
		isoBuffer.put("P-25", "05");

		isoBuffer.put("P-32", "212121");
		isoBuffer.put("P-37", RRN);
		isoBuffer.put("P-42", "UBI9000012345  ");

		isoBuffer.put("P-49", "356");

		isoBuffer.put("S-102", "123587542368956");

		// An empty s120 is still stored as a present field, because only "*" marks a field as
		// absent.
		isoBuffer.put("S-120", s120);

		isoBuffer.put("MSG-TYP", "0200");
		// A null result from buildRequest87 would make the length call below throw.
		String isoRequest = buildRequest87("0200");

		// two-byte binary length header
		isoRequest = pad(String.valueOf(toGraphical(isoRequest.length(), 2)),
				' ', 2, true)
				+ isoRequest;
		JSONObject resp = new JSONObject();
		// ISO-8859-1 maps every char from 0 to 255 to one byte, so the binary header and bitmap
		// characters survive the Base64 round trip.
		String encodedMsg = new String(Base64.encodeBase64(isoRequest.getBytes(StandardCharsets.ISO_8859_1)),
				StandardCharsets.ISO_8859_1);
		resp.put("message", encodedMsg);
		resp.put("uniqueId", "");
		resp.put("source", "BOIR70=IMPS=INWARD_NPCI_TCP_CLIENT");
		resp.put("destination", "BOIR70=IMPS=INWARD_NPCI_HTTP_SERVER");
		resp.put("alternateSrcArray", new String[0]);
		resp.put("alternateDestArray", new String[0]);
		resp.put("timestamp", "");
		resp.put("responseRequired", "1");
		resp.put("iin", "1239");
		resp.put("msgId", "1");
		resp.put("conetwork", "");
		resp.put("notifyDestArray", new String[0]);
		return resp.toString();

	}

	/**
	 * Any exception from ISOBuilder87, such as a missing key in isoBuffer, is swallowed and
	 * returns null.
	 */
	public String buildRequest87(String msgType) {

		String message = null;
		try {
			message = ISOBuilder87(msgType);
		} catch (Exception e) {

		}

		return message;
	}

	/**
	 * Decodes the Base64 "message" with the same ISO-8859-1 mapping used when building. The local
	 * table returned here shadows the isoBuffer field, which stays unchanged.
	 */
	public Hashtable getResponseCode(String isoResponse) {
		JSONObject jsonObject = new JSONObject(isoResponse);
		String decodedMsg = new String(Base64.decodeBase64(jsonObject.getString("message")
				.getBytes(StandardCharsets.ISO_8859_1)),
				StandardCharsets.ISO_8859_1);

		M24ISOMethods m24ISOMethods = new M24ISOMethods();
		// skip the two-byte length header
		Hashtable isoBuffer = m24ISOMethods
				.ISOFormatter87(decodedMsg.substring(2));
		return isoBuffer;
	}

	/**
	 * Concatenates the present fields in field-number order while recording one bitmap bit per
	 * field. Then it prefixes msgType and the bitmaps.
	 */
	public String ISOBuilder87(String msgType) {
		int size = 0;
		String message = "";
		String primaryBitMap = "";
		String secondaryBitMap = "";
		int i = 0;

		for (i = 0; i < 128; ++i) {
			if (i <= 63) {
				if (!isoBuffer.get("P-" + (i + 1)).toString().equals("*")) {
					// A negative entry means variable length. The value's length is zero-padded to
					// that many digits and written ahead of it, e.g. S-102 with 15 characters
					// becomes "15" plus the value. Positive entries are appended as given, with no
					// padding or truncation.
					if (bitmap87[i] < 0) {
						size = isoBuffer.get("P-" + (i + 1)).toString()
								.length();
						message = message
								+ pad1(String.valueOf(size), -1 * bitmap87[i]);
						message = message
								+ isoBuffer.get("P-" + (i + 1)).toString();
					} else {

						message = message
								+ isoBuffer.get("P-" + (i + 1)).toString();
					}

					primaryBitMap = primaryBitMap + "1";
				} else {

					primaryBitMap = primaryBitMap + "0";
				}
			} else if (!isoBuffer.get("S-" + (i + 1)).toString().equals("*")) {
				if (bitmap87[i] < 0) {
					size = isoBuffer.get("S-" + (i + 1)).toString().length();
					message = message
							+ pad1(String.valueOf(size), -1 * bitmap87[i]);
					message = message
							+ isoBuffer.get("S-" + (i + 1)).toString();
				} else {

					message = message
							+ isoBuffer.get("S-" + (i + 1)).toString();
				}
				secondaryBitMap = secondaryBitMap + "1";
			} else {

				secondaryBitMap = secondaryBitMap + "0";
			}
		}

		// Without secondary fields, the primary bitmap is written as 16 hex characters and the
		// message is used whole.
		if (secondaryBitMap
				.equals("0000000000000000000000000000000000000000000000000000000000000000")) {
			message = msgType + binary2hex(primaryBitMap) + message;
		} else {
			// Both bitmaps become 8 raw characters each, and substring(16) removes the field-1
			// placeholder that occupies the message's first 16 characters.
			message = msgType + binary2asciiChar(primaryBitMap)
					+ binary2asciiChar(secondaryBitMap) + message.substring(16);
		}

		return message;
	}

	/**
	 * Left-pads with '0' to length; null counts as empty, so null with length 2 yields "00".
	 */
	static String pad1(String str, int length) {

		String padStr = new String();
		str = str == null ? padStr : str;
		padStr = new String(str);
		// Overlong input keeps its leading characters, e.g. "123" at length 2 gives "12".
		if (length < str.length()) {
			return str.substring(0, length);
		}

		for (int i = str.length(); i < length; ++i) {
			padStr = '0' + padStr;
		}

		return padStr;
	}

	/**
	 * Turns each 8-bit group into one char with that code, e.g. "01000001" becomes 'A', so a
	 * 64-bit string yields 8 chars. The input length must be a multiple of 8, or substring throws.
	 */
	public static String binary2asciiChar(String binary) {
		if (binary == null) {
			return null;
		} else {
			String temp = "";
			String charOut = "";

			long intValue;
			for (int i = 0; i < binary.length(); i += 8) {
				temp = binary.substring(i, i + 8);
				intValue = 0L;
				int k = 0;

				// Walks from the last bit to the first with weight 2^k, so the leftmost bit
				// carries weight 128.
				for (int j = temp.length() - 1; j >= 0; ++k) {
					intValue = (long) (intValue + Long
							.parseLong(temp.charAt(j) + "") * Math.pow(2, k));
					--j;
				}

				charOut = charOut + (char) intValue;
			}

			return charOut;
		}
	}

	/**
	 * Turns each 8-bit group into two lowercase hex digits, so 64 bits yield 16 characters.
	 */
	public static String binary2hex(String binary) {
		if (binary == null) {
			return null;
		} else {
			String hex = "";
			String temp = "";

			int intValue;
			for (int i = 0; i < binary.length(); i += 8) {
				temp = binary.substring(i, i + 8);
				intValue = 0;
				int k = 0;

				for (int j = temp.length() - 1; j >= 0; ++k) {
					intValue = (int) (intValue + Integer
							.parseInt(temp.charAt(j) + "")
							* Math.pow(2, k));
					--j;
				}

				// The prefixed "0" and the two-character tail keep single-digit values two wide,
				// e.g. 10 becomes "0a".
				temp = "0" + Integer.toHexString(intValue);
				hex = hex + temp.substring(temp.length() - 2);
			}

			return hex;
		}
	}

	/**
	 * Same padding and truncation as pad1, but null input returns null instead of zeros.
	 */
	public static String leftPadZeros(String str, int length) {
		if (str == null) {
			return null;
		} else {
			String padStr = new String(str);
			if (length < str.length()) {
				return str.substring(0, length);
			} else {
				for (int i = str.length(); i < length; ++i) {
					padStr = '0' + padStr;
				}

				return padStr;
			}
		}
	}

	/**
	 * Truncates to length, keeping the leading characters, or pads with padChar on the right when
	 * padRight is true and on the left otherwise.
	 */
	public String pad(String str, char padChar, int length,
			boolean padRight) {
		StringBuffer padStr = new StringBuffer(str);
		if (length < str.length()) {
			return str.substring(0, length);
		} else {
			for (int i = str.length(); i < length; ++i) {
				if (!padRight) {
					padStr.insert(0, padChar);
				} else {
					padStr.append(padChar);
				}
			}

			return padStr.toString();
		}
	}

	/**
	 * Writes decimal as length big-endian base-256 digits, one per char. For example, 300 with
	 * length 2 gives chars 1 and 44, since 300 / 256 = 1 and 300 % 256 = 44.
	 */
	public char[] toGraphical(long decimal, int length) {
		int tempLength = length;
		long tempDecimal = decimal;
		char[] graphical = new char[tempLength];

		for (int i = 0; i < graphical.length; ++i) {
			// Each pass decrements tempLength before use, so the divisor steps 256, then 1 for
			// length 2, and the remainder carries to the next digit.
			graphical[i] = (char) (tempDecimal / Math.pow(16,
					2 * --tempLength));
			tempDecimal = (long) (tempDecimal % Math.pow(16,
					2 * tempLength));
		}

		return graphical;

	}

}
