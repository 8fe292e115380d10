/*
 * Walks through the command and answer file buttons with files in a temporary folder. A command
 * file in XML is written by hand, opened, edited, saved and saved under a new name, and each saved
 * file is read back with Settings.loadCommands. Finally received answers are saved and the file is
 * compared with the pane.
 */
package com.braretec.comterm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.junit.Test;

public class FilesTest extends ProgramTest {

	/**
	 * Returns the exception text instead of throwing, so await keeps polling until the file is
	 * complete.
	 */
	private static String commandsIn(File file) {
		try {
			return new Settings().loadCommands(file);
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	public void commandFilesAreOpenedAndSavedAndAnswersSaved() throws Exception {
		// the window starts on another comment character than the file's
		start(config("commentchar=\"%\"", "commentchar=\"#\""));
		click(button("Save commands"));
		assertEquals("Keine Command Datei geladen", error());

		File folder = home.newFolder("commands");
		File file = new File(folder, "reader.xml");
		// Each element holds one line; its comment attribute follows the comment character, after
		// a tab, giving "ping\t% asks".
		Files.writeString(file.toPath(), "<comtool><commands commentchar=\"%\"><L000 comment=\" asks\">ping</L000>"
				+ "<L001 comment=\"\">0x01</L001></commands></comtool>");
		click(button("Open"));
		choose(file);
		await("file opened", () -> "ping\t% asks\n0x01\n".equals(view.getCommands()));
		find(JLabel.class, l -> "reader.xml".equals(l.getText()));
		// The file's comment character has replaced the '#' the window started with.
		assertEquals("%", edt(() -> view.getCommentChar()));

		edt(() -> {
			view.setCommands("status\t% new\n", true);
			return null;
		});
		click(button("Save commands"));
		await("saved", () -> "status\t% new\n".equals(commandsIn(file)));

		click(button("Save commands as"));
		// the chooser starts in the folder chosen last
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		assertEquals(folder, edt(() -> chooser.getCurrentDirectory()));
		choose(new File(folder, "copy"));
		// The .xml extension is added to the chosen name, while the label shows the name without
		// it.
		await("saved as", () -> "status\t% new\n".equals(commandsIn(new File(folder, "copy.xml"))));
		find(JLabel.class, l -> "copy".equals(l.getText()));

		view.addAnswer('O', true, 0);
		view.addAnswer('K', false, 0);
		await("answer", () -> view.getAnswers().contains("OK"));
		File answers = new File(folder, "answers.txt");
		click(button("Save answers"));
		choose(answers);
		await("answers saved", () -> answers.exists() && answers.length() > 0);
		assertEquals(answers(), Files.readString(answers.toPath()));
	}
}
