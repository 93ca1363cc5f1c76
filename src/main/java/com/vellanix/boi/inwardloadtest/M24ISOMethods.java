package com.vellanix.boi.inwardloadtest;

import java.util.Hashtable;

public class M24ISOMethods {

	/**
	 * Reverse of InwardLTUtil.ISOBuilder87: the message type, the primary bitmap as 8 raw chars,
	 * then each present field as bitmap87 describes it. Field 1 is the 8-char secondary bitmap
	 * for fields 65-128.
	 */
	public Hashtable ISOFormatter87(String message) {
		Hashtable isoBuffer = new Hashtable();
		isoBuffer.put("MSG-TYP", message.substring(0, 4));
		String bitMap = message.substring(4, 12);
		int pos = 12;

		for (int i = 0; i < bitMap.length() * 8; ++i) {
			if ((bitMap.charAt(i / 8) & (0x80 >> (i % 8))) == 0)
				continue;
			int size = InwardLTUtil.bitmap87[i];
			if (size < 0) {
				int digits = -1 * size;
				size = Integer.parseInt(message.substring(pos, pos + digits));
				pos = pos + digits;
			}
			String value = message.substring(pos, pos + size);
			pos = pos + size;
			isoBuffer.put((i < 64 ? "P-" : "S-") + (i + 1), value);
			if (i == 0)
				bitMap = bitMap + value;
		}

		return isoBuffer;
	}

}
