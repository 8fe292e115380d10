/*
 * Checks what Settings.loadSettings does with values it cannot use, and that saving and loading
 * the commands text gives it back unchanged. Each test writes a small comtool/settings XML file
 * into a JUnit temporary folder that is removed after the test.
 */
package com.braretec.comterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for each test method, so every test starts with a fresh
	 * Settings.
	 */
	private final Settings settings = new Settings();

	private File config(String settingsElements) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), "<comtool><settings>" + settingsElements + "</settings></comtool>");
		return file;
	}

	@Test
	public void aColourOutsideTheRangeIsIgnoredAndANonNumericOneFailsTheLoad() throws Exception {
		// Red 300 and green -1 are outside the range, so the test expects 0 for both; blue 7 is
		// taken.
		settings.loadSettings(config("<font><color><answer red=\"300\" green=\"-1\" blue=\"7\"/></color></font>"));
		assertArrayEquals(new int[] {0, 0, 7}, settings.getColorAnswer());
		try {
			settings.loadSettings(config("<font><color><comment red=\"grey\"/></color></font>"));
			fail("a non-numeric colour was taken");
		} catch (NumberFormatException e) {
			// The failed load leaves the comment colour at 175,175,175.
			assertArrayEquals(new int[] {175, 175, 175}, settings.getColorComment());
		}
	}

	@Test
	public void aNonNumericRowCountFallsBackTo100() throws Exception {
		// Setting 5 first shows that the result of 100 is the fallback and not the earlier value
		// kept.
		settings.setAnswerLineCount(5);
		settings.loadSettings(config("<answer><linecount>many</linecount></answer>"));
		assertEquals(100, settings.getAnswerLineCount());
	}

	@Test
	public void commandsWithCommentsAndTabsAreReadBackAsTheyWereSaved() throws Exception {
		// Holds two tabs before a comment, a line that is only a comment and an empty line.
		// Equality after reloading shows none of them is lost.
		String commands = "ping\t\t% twice\n% only a comment\n\nplain\n";
		settings.setCommands(commands);
		File file = folder.newFile();
		settings.saveSettings(file);
		// A second Settings, so the check cannot pass on state kept in memory.
		Settings loaded = new Settings();
		loaded.loadSettings(file);
		assertEquals(commands, loaded.getCommands());
	}
}
