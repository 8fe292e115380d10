/*
 * Checks two rules of Model without showing a window: the CRC in text and in hex form, and the
 * time text for answer lines.
 */
package com.braretec.comterm;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ModelRulesTest {

	private final Model model = new Model(new View());

	@Test
	public void theCrcOfTheCheckValueIsTheSameReadAsTextAndAsHex() {
		// The same nine digits given as hex bytes yield the text CRC with its two bytes swapped.
		assertEquals("6F91", model.getCRC("123456789"));
		// low byte first
		assertEquals("916F", model.getCRCHex("0x313233343536373839"));
		// other characters are skipped, an odd last digit gets a 0 in front
		assertEquals(model.getCRCHex("0x0102"), model.getCRCHex("0x01 2"));
	}

	@Test
	public void theTimeIsZeroPaddedWithMillisecondsWhenTheSettingsSaySo() {
		// Calendar counts months from 0, so this is January.
		Calendar cal = new GregorianCalendar(2026, 0, 1, 9, 5, 7);
		cal.set(Calendar.MILLISECOND, 42);
		assertEquals("09:05:07", model.getFormattedTimeLog(cal));
		model.getSettings().setSelectedAnswerShowMillis(true);
		assertEquals("09:05:07.042", model.getFormattedTimeLog(cal));
		cal.set(Calendar.MILLISECOND, 5);
		assertEquals("09:05:07.005", model.getFormattedTimeLog(cal));
	}
}
