package com.braretec.comterm;

import org.junit.Test;

public class AnswerPaneTest extends ProgramTest {

	private void start(int lineCount, int newLineDelay) throws Exception {
		start(config("<timestamp>true</timestamp>", "<timestamp>false</timestamp>",
				"<linecount>100</linecount>", "<linecount>" + lineCount + "</linecount>",
				"<newlinedelay>0</newlinedelay>", "<newlinedelay>" + newLineDelay + "</newlinedelay>"));
	}

	/**
	 * As the receive thread hands on the bytes
	 */
	private void receive(String bytes) {
		for (int i = 0; i < bytes.length(); i++) {
			view.addAnswer(bytes.charAt(i), i < bytes.length() - 1, 0);
		}
	}

	@Test
	public void controlCharactersShowAsMarksAndACarriageReturnStartsANewLine() throws Exception {
		start(100, 0);
		receive("\u0002A\r\nB\u007F");
		await("marks", () -> "<02>A<CR>\n<LF>B<7F>".equals(answers()));
	}

	@Test
	public void thePaneKeepsTheRowCountOfLines() throws Exception {
		start(3, 0);
		receive("1\r2\r3\r4\r5\r");
		await("last three lines", () -> "3<CR>\n4<CR>\n5<CR>\n".equals(answers()));
	}

	@Test
	public void aByteLaterThanTheDelayStartsANewLine() throws Exception {
		start(100, 100);
		receive("ab");
		Thread.sleep(300);
		receive("c");
		await("new line", () -> "ab\nc".equals(answers()));
	}
}
