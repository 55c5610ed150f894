/*
 * Turns 20-byte band replies into counts, hourly history and hex text. Each parser first checks
 * that the reply is 20 bytes long with byte 2 zero, and returns 0 or null when it is not.
 */
package com.selmemex.max.helper;

import com.selmemex.max.been.HistoryHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the band's replies; the packet layout is written at the top of MaxBLEService.
 */
public class ParserHelper {
	public static int parseActivityCount(byte[] value) {
		return isSuccess(value) ? toInt(value[3]) : 0;
	}

	public static int parseActivitySn(byte[] value) {
		return isSuccess(value) ? toInt(value[4]) : 0;
	}

	/**
	 * The six hours of one reply, or null when the band failed it.
	 */
	public static List<HistoryHour> parseActivity(byte[] value) {
		if (!isSuccess(value)) {
			return null;
		}
		Calendar date = Calendar.getInstance();
		date.clear();
		// The year is 2000 plus byte 4; the month byte is 1-based while Calendar's month is
		// 0-based, hence the minus one.
		date.set(2000 + toInt(value[4]), toInt(value[5]) - 1, toInt(value[6]), toInt(value[7]), 0, 0);
		List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
		for (int i = 0; i < 6; i++) {
			// A big-endian 16-bit word holds steps in its top 14 bits and the sleep grade in its
			// low 2: bytes 0x01 0x92 give 402, which is 100 steps and grade 2. Burn stays 0 here
			// for calculateAllBurn to fill in.
			int word = (toInt(value[8 + 2 * i]) << 8) | toInt(value[9 + 2 * i]);
			HistoryHour historyHour = new HistoryHour();
			Calendar hour = (Calendar) date.clone();
			hour.add(Calendar.HOUR_OF_DAY, i);
			historyHour.setDate(hour);
			historyHour.setStep(word >> 2);
			historyHour.setSleepGrade(word & 3);
			historyHourList.add(historyHour);
		}
		return historyHourList;
	}

	public static String parseZoon(byte[] value) {
		if (!isSuccess(value)) {
			return null;
		}
		StringBuilder zoon = new StringBuilder();
		for (int i = 3; i < 9; i++) {
			// Two uppercase hex digits for each of bytes 3 to 8, so the text is 12 characters
			// long.
			zoon.append(String.format("%02X", toInt(value[i])));
		}
		return zoon.toString();
	}

	private static boolean isSuccess(byte[] value) {
		return value != null && value.length == 20 && value[2] == 0;
	}

	private static int toInt(byte b) {
		return b & 0xff;
	}
}
