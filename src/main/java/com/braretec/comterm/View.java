/*
 * Builds and drives the main window: an editor of command lines, send options that wrap each line
 * with a before text, a CRC and an after text, and a pane of received answers. Button clicks
 * arrive in actionPerformed, which routes them to dialogs, file choosers and the Model that init
 * creates. Model and its receive thread call back through addAnswer, addCommand,
 * setConnectionState and errorMessage. The first three reach the Swing thread through onEdt and
 * errorMessage through invokeLater, so the answer pane state in newLine and lastAnswerTime is only
 * touched there. init must run before any other call, because model, frame and the attribute sets
 * are created in it.
 */
package com.braretec.comterm;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Das Hauptfenster: Editor der Command Zeilen, Senden und die Antworten des Readers. Model,
 * RecvThread and the dialogs call it; addAnswer, setConnectionState and errorMessage may be called
 * from the receive thread and change the window on the Swing thread.
 */
public class View implements ActionListener {

	private Logger logger = LoggerFactory.getLogger(View.class);

	/**
	 * Created inside init on the Swing thread, with this view passed in; file, settings,
	 * connection and send work is handed to it.
	 */
	private Model model;
	private JFrame frame;

	// Verbindung
	private JButton b_connect;
	private JButton b_disconnect;
	private JButton b_settings;
	private JLabel l_state;

	// Commands
	private JButton b_open;
	private JButton b_savecommands;
	private JButton b_savecommandsas;
	private JLabel l_commandfile;
	/**
	 * Editable command lines, one command per line; from commentChar on, a line is comment, shown
	 * in the comment color and cut off before sending.
	 */
	private JTextPane t_commands;

	// Senden
	private JCheckBox cb_command_before;
	private JTextField t_command_before;
	private JCheckBox cb_command_before_hex;
	private JCheckBox cb_command_after;
	private JTextField t_command_after;
	private JCheckBox cb_command_after_hex;
	private JCheckBox cb_crc;
	private JButton b_send;
	private JButton b_sendmultiple;

	// Answers
	private JCheckBox cb_answer_showcommand;
	private JCheckBox cb_answer_timestamp;
	private JButton b_saveanswers;
	/**
	 * Read-only; text gets in only through append, which also caps the number of lines.
	 */
	private JTextPane t_answers;

	/**
	 * Set from the first character of the settings' comment text after the settings dialog, or
	 * through setCommentChar.
	 */
	private char commentChar = '%';
	/**
	 * Built by applySettings from the settings' font and colors; a_command stays null until then,
	 * which highlightComments checks.
	 */
	private SimpleAttributeSet a_command, a_answer, a_timestamp, a_specialchar, a_comment;
	// true, wenn das nächste Zeichen der Antworten eine neue Zeile beginnt
	private boolean newLine = true;
	/**
	 * Arrival time in milliseconds of the last received character, compared with the new line
	 * delay in addAnswer.
	 */
	private long lastAnswerTime = 0;

	/**
	 * Baut das Fenster, lädt das Setting aus config.xml und zeigt das Fenster,
	 * auf dem Swing-Thread, da main nicht dort läuft
	 */
	public void init() {
		// init may be called off the Swing thread. The Model needs this view, the components are
		// built before the settings are loaded and applied, and the window is shown last.
		onEdt(() -> {
			model = new Model(this);
			initComponents();
			model.loadSettings();
			applySettings();
			frame.setVisible(true);
		});
	}

	private void initComponents() {
		frame = new JFrame("MetraTerm " + MetraTerm.getBuildProperty("version"));
		// Closing is left to the listener below, so the connection is closed and the settings
		// saved before the exit.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Verbindung schließen, Setting speichern, Programm beenden
				model.closeConnection();
				model.saveSettings();
				System.exit(0);
			}
		});
		// A missing icon resource is only logged; the window still opens.
		URL url = getClass().getResource(ResourceDefines.BRARETEC_ICON_FILE);
		if (null != url) {
			frame.setIconImage(new ImageIcon(url).getImage());
		} else {
			logger.info("Error! Could not load Image Icon");
		}

		b_connect = button("Connect", "connect");
		b_disconnect = button("Disconnect", "disconnect");
		b_settings = button("Settings", "settings");
		l_state = new JLabel();

		b_open = button("Open", "open");
		b_savecommands = button("Save commands", "savecommands");
		b_savecommandsas = button("Save commands as", "savecommandsas");
		l_commandfile = new JLabel();
		t_commands = new JTextPane();
		// Each insert or removal rehighlights later, because a document may not be changed from
		// inside its own listener. changedUpdate is ignored, since the attribute changes made by
		// highlighting fire it and would loop.
		t_commands.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> highlightComments());
			}
			public void removeUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> highlightComments());
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});

		cb_command_before = new JCheckBox("Before");
		t_command_before = new JTextField(6);
		cb_command_before_hex = new JCheckBox("Hex");
		cb_command_after = new JCheckBox("After");
		t_command_after = new JTextField(6);
		cb_command_after_hex = new JCheckBox("Hex");
		cb_crc = new JCheckBox("CRC");
		b_send = button("Send", "send");
		b_sendmultiple = button("Send lines", "sendmultiple");

		cb_answer_showcommand = new JCheckBox("Show command");
		cb_answer_timestamp = new JCheckBox("Timestamp");
		b_saveanswers = button("Save answers", "saveanswers");
		t_answers = new JTextPane();
		t_answers.setEditable(false);

		JPanel p_connection = panel(b_connect, b_disconnect, b_settings, l_state);
		JPanel p_commands = panel(b_open, b_savecommands, b_savecommandsas, l_commandfile);
		JPanel p_answers = panel(cb_answer_showcommand, cb_answer_timestamp, b_saveanswers);
		JPanel p_send = panel(cb_command_before, t_command_before, cb_command_before_hex, cb_command_after,
				t_command_after, cb_command_after_hex, cb_crc, b_send, b_sendmultiple);

		// Row 0 holds the connection bar across both columns, row 1 the commands and answers bars,
		// row 2 the two text panes, which alone take extra height (weighty 1), and row 3 the send
		// bar across both columns.
		GridBagLayout gbl = new GridBagLayout();
		frame.setLayout(gbl);
		HelpFunction.addComponent(frame, gbl, p_connection, 0, 0, 2, 1, 5, 5, 0, 5, 1d, 0d, 0, 0);
		HelpFunction.addComponent(frame, gbl, p_commands, 1, 0, 1, 1, 5, 5, 0, 5, 1d, 0d, 0, 0);
		HelpFunction.addComponent(frame, gbl, p_answers, 1, 1, 1, 1, 5, 5, 0, 5, 1d, 0d, 0, 0);
		HelpFunction.addComponent(frame, gbl, new JScrollPane(t_commands), 2, 0, 1, 1, 5, 10, 5, 5, 1d, 1d, 0, 0);
		HelpFunction.addComponent(frame, gbl, new JScrollPane(t_answers), 2, 1, 1, 1, 5, 5, 5, 10, 1d, 1d, 0, 0);
		HelpFunction.addComponent(frame, gbl, p_send, 3, 0, 2, 1, 0, 5, 5, 5, 1d, 0d, 0, 0);

		// Starts disconnected, so Send and Send lines stay disabled until a connection is
		// reported.
		setConnectionState(false, "Disconnected");
		frame.setSize(1100, 650);
		frame.setLocationRelativeTo(null);
	}

	/**
	 * All buttons share this listener; actionPerformed picks its branch by the action command
	 * string, not by the label.
	 */
	private JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	private JPanel panel(java.awt.Component... components) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (java.awt.Component c : components) {
			p.add(c);
		}
		return p;
	}

	/**
	 * Schrift und Farben aus dem Setting übernehmen
	 */
	private void applySettings() {
		Settings s = model.getSettings();
		a_command = attributes(s.getColorCommand());
		a_answer = attributes(s.getColorAnswer());
		a_timestamp = attributes(s.getColorTimeStamp());
		a_specialchar = attributes(s.getColorSpecialChar());
		a_comment = attributes(s.getColorComment());
		highlightComments();
	}

	/**
	 * color is read as red, green and blue at indexes 0 to 2. Each set carries the whole font, so
	 * replacing attributes in the panes keeps font and color together.
	 */
	private SimpleAttributeSet attributes(int[] color) {
		Settings s = model.getSettings();
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setFontFamily(a, s.getFontFamily());
		StyleConstants.setFontSize(a, s.getFontSize());
		StyleConstants.setBold(a, s.isFontBold());
		StyleConstants.setItalic(a, s.isFontItalic());
		StyleConstants.setForeground(a, new Color(color[0], color[1], color[2]));
		return a;
	}

	/**
	 * Ab dem Kommentarzeichen ist eine Zeile Kommentar und wird in der Kommentarfarbe gezeigt
	 */
	private void highlightComments() {
		// The attribute sets are null until applySettings has run, so document events from early
		// text changes end here.
		if (null == a_command) {
			return;
		}
		StyledDocument doc = t_commands.getStyledDocument();
		String text = getCommands();
		// Replacing rather than merging clears the old comment color from text that is no longer a
		// comment.
		doc.setCharacterAttributes(0, text.length(), a_command, true);
		int start = 0;
		// The -1 limit keeps trailing empty lines, so start stays in step with the document
		// offsets, and the +1 steps over the newline removed by split. Example: for "ab%c\nx",
		// line "ab%c" has index 2, so offsets 2 to 3 get the comment color, and start becomes 5
		// for "x".
		for (String line : text.split("\n", -1)) {
			int index = line.indexOf(commentChar);
			if (-1 != index) {
				doc.setCharacterAttributes(start + index, line.length() - index, a_comment, true);
			}
			start += line.length() + 1;
		}
	}

	/**
	 * Runs on the Swing thread: at once when called there, else later.
	 */
	private void onEdt(Runnable r) {
		// Running at once keeps a call made on the Swing thread in order with what its caller does
		// next.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("connect")) {
			connect();
		} else if (command.equals("disconnect")) {
			model.closeConnection();
		} else if (command.equals("settings")) {
			// Only a result of 1 reapplies the comment character and the styles. A null or empty
			// comment setting keeps the current character.
			if (1 == new Dialog_Settings().showDialog(model, frame)) {
				String comment = model.getSettings().getCommentChar();
				if ((null != comment) && (!comment.isEmpty())) {
					setCommentChar(comment.charAt(0));
				}
				applySettings();
			}
		} else if (command.equals("open")) {
			File file = chooseFile(false);
			if (null != file) {
				model.openCommandFile(file, true);
			}
		} else if (command.equals("savecommands")) {
			model.saveLastCommandFile();
		} else if (command.equals("savecommandsas")) {
			File file = chooseFile(true);
			if (null != file) {
				model.saveCommandsFile(file);
			}
		} else if (command.equals("saveanswers")) {
			File file = chooseFile(true);
			if (null != file) {
				model.saveAnswerFile(file);
			}
		} else if (command.equals("send")) {
			sendLine();
		} else if (command.equals("sendmultiple")) {
			sendLines();
		}
	}

	/**
	 * Verbindet über die Schnittstelle, die der Connect Dialog im Setting abgelegt hat
	 */
	private void connect() {
		// The same result of 1 confirms the dialog. The interface and its fields are read back
		// from the settings as strings, so port and baud are parsed here, and a value that is not
		// a number shows an error instead of connecting. An interface name other than these three
		// starts no connection.
		if (1 == new Dialog_Connect().showDialog(model, frame)) {
			Settings s = model.getSettings();
			try {
				if (s.getSelectedInterface().equals("serial")) {
					model.initSerialConnection(s.getSerialPort(), Integer.parseInt(s.getSerialBaud()));
				} else if (s.getSelectedInterface().equals("ethernet")) {
					model.initEthernetConnection(s.getEthernetIP(), Integer.parseInt(s.getEthernetPort()));
				} else if (s.getSelectedInterface().equals("usb")) {
					model.initUSBConnection(s.getUSBDevice(), Integer.parseInt(s.getUSBBaud()));
				}
			} catch (NumberFormatException e) {
				logger.info("connect - {}", e.getMessage());
				errorMessage("Not a number: " + e.getMessage());
			}
		}
	}

	/**
	 * Dateiauswahl, beginnt im zuletzt gewählten Verzeichnis
	 */
	private File chooseFile(boolean save) {
		// Starts in the folder remembered in the settings; a confirmed choice stores the file's
		// parent folder as the next start. A cancelled dialog returns null, and the callers then
		// do nothing.
		JFileChooser chooser = new JFileChooser(model.getSettings().getLastFolder());
		int result = save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
		if (JFileChooser.APPROVE_OPTION != result) {
			return null;
		}
		File file = chooser.getSelectedFile().getAbsoluteFile();
		model.getSettings().setLastFolder(file.getParent());
		return file;
	}

	/**
	 * Sendet die Zeile, in der der Cursor steht
	 */
	private void sendLine() {
		// The caret's line runs from just after the previous newline to the next newline or the
		// end of the text. Example: in "% c\nping\n" with caret 6, lastIndexOf('\n', 5) is 3 and
		// indexOf('\n', 6) is 8, which gives "ping". With caret 0 the search from -1 finds
		// nothing, so the line starts at 0.
		String text = getCommands();
		int caret = t_commands.getCaretPosition();
		int end = text.indexOf('\n', caret);
		String line = cutComment(text.substring(text.lastIndexOf('\n', caret - 1) + 1, -1 == end ? text.length() : end));
		byte[] command = buildCommand(line);
		// A 0x line, or a checked hex before or after part, sends the bytes as they are; otherwise
		// the bytes are turned back into a String with the platform charset and sent as text.
		boolean hexParts = line.startsWith("0x") || (cb_command_before.isSelected() && cb_command_before_hex.isSelected())
				|| (cb_command_after.isSelected() && cb_command_after_hex.isSelected());
		if (hexParts) {
			model.sendCommand(command);
		} else {
			model.sendCommand(new String(command));
		}
	}

	/**
	 * Sendet die markierten Zeilen, ohne Markierung alle; leere Zeilen und Kommentare bleiben weg
	 */
	private void sendLines() {
		// A selection is widened to whole lines: start moves back to the start of its line, and
		// end to the first newline at or after end - 1, so a selection that ends just after a
		// newline doesn't take the next line. Example: in "one\ntwo" with 1 to 4 selected, start
		// becomes 0 and end indexOf('\n', 3) = 3, so only "one" goes out.
		String text = getCommands();
		int start = t_commands.getSelectionStart();
		int end = t_commands.getSelectionEnd();
		if (start != end) {
			start = text.lastIndexOf('\n', start - 1) + 1;
			end = text.indexOf('\n', end - 1);
			text = text.substring(start, -1 == end ? text.length() : end);
		}
		List<byte[]> commands = new ArrayList<>();
		// split drops trailing empty strings, and lines that are blank once the comment is cut are
		// skipped, so each entry is one non-empty command. With nothing left, an empty array is
		// still passed to the model.
		for (String line : text.split("\n")) {
			line = cutComment(line);
			if (!line.trim().isEmpty()) {
				commands.add(buildCommand(line));
			}
		}
		model.sendMultipleCommand(commands.toArray(new byte[0][]));
	}

	/**
	 * Schneidet den Kommentar ab, mit den Tabs davor
	 */
	private String cutComment(String line) {
		// Example with '%': "ping\t\t% asks" becomes "ping"; only tabs are trimmed at the end, so
		// spaces before the comment stay.
		int index = line.indexOf(commentChar);
		if (-1 != index) {
			line = line.substring(0, index);
		}
		return line.replaceAll("\t+$", "");
	}

	/**
	 * Before Text, die Zeile (als Bytes, wenn sie mit 0x beginnt), CRC und After Text
	 */
	private byte[] buildCommand(String line) {
		// The bytes come in this order: the before part, the line, its CRC, the after part. Each
		// part appears only when its check box is selected.
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		if (cb_command_before.isSelected()) {
			command.writeBytes(part(t_command_before.getText(), cb_command_before_hex.isSelected()));
		}
		// For a 0x line, the text after 0x is parsed as hex, and the model's hex CRC of the whole
		// line, 0x included, is added as bytes. For a text line, the platform charset bytes are
		// followed by the characters of getCRC.
		if (line.startsWith("0x")) {
			command.writeBytes(hexToBytes(line.substring(2)));
			if (cb_crc.isSelected()) {
				command.writeBytes(hexToBytes(model.getCRCHex(line)));
			}
		} else {
			command.writeBytes(line.getBytes());
			if (cb_crc.isSelected()) {
				command.writeBytes(model.getCRC(line).getBytes());
			}
		}
		if (cb_command_after.isSelected()) {
			command.writeBytes(part(t_command_after.getText(), cb_command_after_hex.isSelected()));
		}
		return command.toByteArray();
	}

	private byte[] part(String text, boolean hex) {
		return hex ? hexToBytes(text) : text.getBytes();
	}

	/**
	 * Other characters than hex digits are skipped; an odd last digit gets a 0 in front, as in
	 * Model.getCRCHex.
	 */
	private byte[] hexToBytes(String text) {
		// Example: "01 2" keeps "012"; the length is odd, so a 0 goes in before the last digit,
		// giving "0102" and the bytes 01 02. A text with no hex digits gives an empty array.
		String digits = text.replaceAll("[^0-9a-fA-F]", "");
		if (0 != (digits.length() % 2)) {
			digits = digits.substring(0, digits.length() - 1) + "0" + digits.substring(digits.length() - 1);
		}
		return HexFormat.of().parseHex(digits);
	}

	// == = = = = = = = = = =
	// Aufrufe von Model und RecvThread
	// == = = = = = = = = = =

	/**
	 * Ein empfangenes Zeichen anzeigen; wird vom RecvThread aufgerufen
	 */
	public void addAnswer(char c, boolean moreDataAvailable, int style) {
		// The time is taken on the calling thread, so the timestamp and the delay check use the
		// arrival time, not the time the Swing thread runs the update.
		Calendar time = Calendar.getInstance();
		onEdt(() -> {
			int delay = model.getSettings().getAnswerNewLineDelay();
			// kommt ein Zeichen später als die Verzögerung nach dem letzten, beginnt eine neue Zeile
			if (!newLine && 0 < delay && time.getTimeInMillis() - lastAnswerTime > delay) {
				append("\n", a_answer);
				newLine = true;
			}
			lastAnswerTime = time.getTimeInMillis();
			startLine(time);
			// A carriage return shows as <CR> and ends the line. A line feed shows as <LF> without
			// a break, and other control characters and DEL show as hex marks, for example 0x02 as
			// <02>.
			if ('\r' == c) {
				append(mark(c) + "\n", a_specialchar);
				newLine = true;
			} else if (c < 0x20 || 0x7F == c) {
				append(mark(c), a_specialchar);
			} else {
				append(String.valueOf(c), a_answer);
			}
			// The caret moves to the end only on the last character of a batch, so a burst scrolls
			// once.
			if (!moreDataAvailable) {
				t_answers.setCaretPosition(t_answers.getDocument().getLength());
			}
		});
	}

	/**
	 * Das gesendete Command in einer eigenen Zeile anzeigen
	 */
	public void addCommand(String command) {
		// The time is taken here, as in addAnswer. Only with Show command checked, the command
		// gets its own line: an open answer line is ended first, then come the timestamp and
		// control marks as for answers, and a closing newline lets the next answer start a fresh
		// line.
		Calendar time = Calendar.getInstance();
		onEdt(() -> {
			if (cb_answer_showcommand.isSelected()) {
				if (!newLine) {
					append("\n", a_answer);
					newLine = true;
				}
				startLine(time);
				StringBuilder text = new StringBuilder();
				for (char c : command.toCharArray()) {
					text.append((c < 0x20 || 0x7F == c) ? mark(c) : String.valueOf(c));
				}
				append(text + "\n", a_command);
				newLine = true;
			}
		});
	}

	/**
	 * Other characters become two upper-case hex digits; for example, 0x7F gives <7F>.
	 */
	private static String mark(char c) {
		if ('\r' == c) {
			return "<CR>";
		} else if ('\n' == c) {
			return "<LF>";
		}
		return String.format("<%02X>", (int) c);
	}

	/**
	 * Zeitstempel am Anfang einer neuen Zeile
	 */
	private void startLine(Calendar time) {
		// Clears the flag once per line, so a timestamp appears only before the first character of
		// each line.
		if (newLine) {
			if (cb_answer_timestamp.isSelected()) {
				append(model.getFormattedTimeLog(time) + " ", a_timestamp);
			}
			newLine = false;
		}
	}

	/**
	 * Hängt Text an die Antworten an; über der Zeilenzahl des Settings fallen die ältesten Zeilen weg
	 */
	private void append(String text, SimpleAttributeSet attributes) {
		StyledDocument doc = t_answers.getStyledDocument();
		try {
			doc.insertString(doc.getLength(), text, attributes);
			Element root = doc.getDefaultRootElement();
			// die leere Zeile nach dem letzten Zeilenumbruch zählt nicht
			int lines = root.getElementCount() - (root.getElement(root.getElementCount() - 1).getStartOffset() == doc.getLength() ? 1 : 0);
			// remove is the index of the first line to keep, and the cut runs up to that line's
			// start; at least one line always stays. Example: with a setting of 3 and four lines,
			// remove is 1 and the oldest line goes.
			int remove = Math.min(lines - model.getSettings().getAnswerLineCount(), lines - 1);
			if (0 < remove) {
				doc.remove(0, root.getElement(remove).getStartOffset());
			}
		} catch (BadLocationException e) {
			// A failed insert or removal is only logged; the pane keeps whatever it holds.
			logger.info("add answer - {}", e.getMessage());
		}
	}

	public String getAnswers() {
		return t_answers.getText();
	}

	public void closeConnection() {
		model.closeConnection();
	}

	public void errorMessage(String text) {
		// Always queued, even on the Swing thread, so the caller returns before the modal dialog
		// shows.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, text, "Error", JOptionPane.ERROR_MESSAGE));
	}

	/**
	 * Zeigt den Verbindungsstatus; Senden ist nur mit Verbindung möglich
	 */
	public void setConnectionState(boolean connected, String text) {
		// Send and Send lines follow the connection state, and Connect and Disconnect are enabled
		// opposite to each other.
		onEdt(() -> {
			l_state.setText(text);
			b_connect.setEnabled(!connected);
			b_disconnect.setEnabled(connected);
			b_send.setEnabled(connected);
			b_sendmultiple.setEnabled(connected);
		});
	}

	public void setCommandFileLoaded(String name) {
		// Unlike the callbacks above, this and setCommands change components directly, so they
		// must be called on the Swing thread.
		l_commandfile.setText(name);
	}

	public void setCommands(String text, boolean showOpenButton) {
		// Setting the text fires the document listener, which rehighlights the comments.
		t_commands.setText(text);
		b_open.setVisible(showOpenButton);
	}

	public String getCommands() {
		return t_commands.getText();
	}

	public void setCommentChar(char c) {
		// The editor is rehighlighted at once, so its colors match the new character.
		commentChar = c;
		highlightComments();
	}

	public String getCommentChar() {
		return String.valueOf(commentChar);
	}

	/**
	 * Accessors of the send and answer check boxes and text fields; they touch the components
	 * directly, so they belong on the Swing thread.
	 */
	public void setSelectedCommandBefore(boolean state) {cb_command_before.setSelected(state);}
	public boolean isSelectedCommandBefore() {return cb_command_before.isSelected();}

	public void setCommandBefore(String command) {t_command_before.setText(command);}
	public String getCommandBefore() {return t_command_before.getText();}

	public void setSelectedCommandBeforeHex(boolean state) {cb_command_before_hex.setSelected(state);}
	public boolean isSelectedCommandBeforeHex() {return cb_command_before_hex.isSelected();}

	public void setSelectedCommandAfter(boolean state) {cb_command_after.setSelected(state);}
	public boolean isSelectedCommandAfter() {return cb_command_after.isSelected();}

	public void setCommandAfter(String command) {t_command_after.setText(command);}
	public String getCommandAfter() {return t_command_after.getText();}

	public void setSelectedCommandAfterHex(boolean state) {cb_command_after_hex.setSelected(state);}
	public boolean isSelectedCommandAfterHex() {return cb_command_after_hex.isSelected();}

	public void setSelectedAnswerShowCommand(boolean state) {cb_answer_showcommand.setSelected(state);}
	public boolean isSelectedAnswerShowCommand() {return cb_answer_showcommand.isSelected();}

	public void setSelectedAnswerTimestamp(boolean state) {cb_answer_timestamp.setSelected(state);}
	public boolean isSelectedAnswerTimestamp() {return cb_answer_timestamp.isSelected();}
}
