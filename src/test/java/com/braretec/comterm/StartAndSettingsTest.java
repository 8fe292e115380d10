/*
 * Starts the whole program through ProgramTest and checks three things. The first start copies the
 * bundled config.xml into the settings folder and shows its values. Values changed in the window
 * are written when the window closes and read back at the next start. Values applied in the
 * Settings dialog change the comment character and how the command editor is styled.
 */
package com.braretec.comterm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class StartAndSettingsTest extends ProgramTest {

	@Test
	public void startCopiesTheBundledConfigAndShowsItsValues() throws Exception {
		start(null);
		File config = new File(settingsFolder(), "config.xml");
		// Compares the copy with the resource byte for byte.
		try (InputStream in = getClass().getResourceAsStream("/config/config.xml")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(config.toPath()));
		}
		JFrame frame = find(JFrame.class, f -> true);
		assertEquals("MetraTerm 1.0.0", frame.getTitle());
		assertTrue(edt(() -> view.getCommands()).contains("0x02 41 42 03\t% a line"));
		// showcommand is true in the config, false by default
		assertTrue(edt(() -> view.isSelectedAnswerShowCommand()));
		assertEquals("0D", edt(() -> view.getCommandAfter()));
	}

	/**
	 * The removal warning comes from SecurityManager, which Java deprecated for removal.
	 */
	@SuppressWarnings("removal")
	@Test
	public void settingsAreWrittenOnExitAndReadAtTheNextStart() throws Exception {
		start(null);
		edt(() -> {
			view.setCommands("status\t% ask\n", true);
			view.setSelectedCommandBefore(true);
			view.setCommandBefore("02");
			view.setSelectedAnswerTimestamp(false);
			return null;
		});
		JFrame frame = find(JFrame.class, f -> true);
		// Allows every permission but turns System.exit into a SecurityException that carries the
		// status. That way closing the window does not end the JVM, and the test can read the exit
		// code.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The closing handler has to save the settings before it exits, or the second start
			// cannot show them.
			edt(() -> {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			// Reached only if the close did not try to exit.
			throw new AssertionError("closing the window did not end the program");
		} catch (RuntimeException e) {
			Throwable cause = e;
			// Walks to the innermost cause, whether or not the SecurityException arrives wrapped.
			// "exit 0" means the program tried to end with status 0.
			while (null != cause.getCause()) {
				cause = cause.getCause();
			}
			assertEquals("exit 0", cause.getMessage());
		} finally {
			// Removing the manager lets later tests and JUnit itself exit normally.
			System.setSecurityManager(null);
		}
		edt(() -> {
			// The blocked exit leaves the frame open, so it is closed before the second start.
			frame.dispose();
			return null;
		});

		// This start reads the config written when the window closed.
		start(null);
		assertEquals("status\t% ask\n", edt(() -> view.getCommands()));
		assertTrue(edt(() -> view.isSelectedCommandBefore()));
		assertEquals("02", edt(() -> view.getCommandBefore()));
		assertEquals(false, edt(() -> view.isSelectedAnswerTimestamp()));
	}

	@Test
	public void theWindowTakesTheSettingsDialogsValues() throws Exception {
		start(null);
		click(button("Settings"));
		Dialog_Settings dialog = find(Dialog_Settings.class, d -> true);
		List<JTextField> fields = textFields(dialog);
		JCheckBox italic = find(JCheckBox.class, c -> "italic".equals(c.getText()));
		edt(() -> {
			// The comment character is taken to be the first text field of the dialog, so
			// reordering the fields breaks this test.
			fields.get(0).setText("#");
			italic.setSelected(true);
			return null;
		});
		click(button("Apply"));
		await("comment character", () -> "#".equals(view.getCommentChar()));

		edt(() -> {
			// In "ping # asks" the '#' is at offset 5, so element 5 lies in the comment and
			// element 0 in the command text.
			view.setCommands("ping # asks\n", true);
			return null;
		});
		JTextPane editor = find(JTextPane.class, JTextPane::isEditable);
		// 175,175,175 is the comment colour that SettingsRulesTest also expects.
		await("comment colour", () -> new Color(175, 175, 175).equals(
				StyleConstants.getForeground(editor.getStyledDocument().getCharacterElement(5).getAttributes())));
		AttributeSet command = edt(() -> editor.getStyledDocument().getCharacterElement(0).getAttributes());
		assertTrue(StyleConstants.isItalic(command));
		assertEquals(Color.BLACK, StyleConstants.getForeground(command));
	}
}
