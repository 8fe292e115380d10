/*
 * Modal settings dialog that copies the model's settings into Swing widgets, lets the user edit
 * them and writes them back when Apply is pressed. showDialog stores the model, then creates and
 * fills the widgets in initComponents, positions them, adds them and blocks in setVisible until
 * the dialog goes away, returning retval. Colours move as three-element RGB int arrays. Each
 * colour combo box holds HTML swatch strings, and the private get/set pairs convert between an
 * array and its swatch by parsing or building the rgb(...) text. actionPerformed checks both
 * numeric fields before writing any setting, so bad input leaves the model untouched and the
 * dialog open.
 */
package com.braretec.comterm;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own ActionListener; only the Apply button is registered, and it is recognised by the
 * action command "ok".
 */
public class Dialog_Settings extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private Logger logger = LoggerFactory.getLogger(Dialog_Settings.class);
	
	// == = = = = = = = = = =
	// Attribute
	// == = = = = = = = = = =
	// Fonts
	private JLabel l_font_title;
	private JSeparator jSeparator01;
	private JLabel l_font;
	private JComboBox<String> c_font;
	private JCheckBox cb_bold;
	private JCheckBox cb_italic;
		
	// Colors
	private JLabel l_color_title;
	private JSeparator jSeparator02;
	private JLabel l_commands;
	private JComboBox<String> c_commands;
	private JLabel l_answer;
	private JComboBox<String> c_answer;
	private JLabel l_timestamp;
	private JComboBox<String> c_timestamp;
	private JLabel l_spezialchar;
	private JComboBox<String> c_spezialchar;
	private JLabel l_comments;
	private JComboBox<String> c_comments;
	private JLabel l_commentchar;
	private JTextField t_commentchar;
		
	// answer
	private JLabel l_answer_title;
	private JSeparator jSeparator03;
	private JLabel l_answer_line_count;
	private JTextField t_answer_line_count;
	private JLabel l_answer_show_millis;
	private JCheckBox cb_answer_show_millis;
	private JLabel l_answer_new_line_delay;
	private JLabel l_answer_new_line_delay_unit;
	private JTextField t_answer_new_line_delay;
	private JSeparator jSeparator04;	
	
	
	// Buttons
	private JButton b_ok;

	/**
	 * Assigned by showDialog before initComponents runs, because initComponents reads the current
	 * settings from it to fill the widgets.
	 */
	private Model _model;
	
	// 0 = closed without applying, 1 = settings applied
	private int retval = 0;
	
	// == = = = = = = = = = =
	// Konstruktoren
	// == = = = = = = = = = =
	Dialog_Settings() {
		
	}
	
	// == = = = = = = = = = =
	// Methoden
	// == = = = = = = = = = =
	// public methods
	
	public int showDialog(Model model, JFrame parent) {
		
		_model = model;
		
		// The default modality type is application-modal, so setVisible below blocks until the
		// dialog is hidden or disposed, and only then is retval read.
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		this.setTitle("Settings");
		
		// Order matters: the widgets must exist before setComponentsBounds and addComponents touch
		// them.
		initComponents();
				
		setComponentsBounds();
		addComponents();
		
		// Centres the dialog over parent; with a null parent Swing centres it on the screen.
		this.setLocationRelativeTo(parent);
		this.setVisible(true);
		
		// Still 0 if the window was closed without a successful Apply.
		return retval;		
	}
		
	// == = = = = = = = = = =
	// private methods
	
	private void initComponents() {
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setBackground(Color.white);
		setForeground(Color.black);
		// With a null layout, nothing sizes the components, so each one needs explicit bounds from
		// setComponentsBounds or it has zero size and stays invisible.
		setLayout(null);
		
		URL url = getClass().getResource(ResourceDefines.BRARETEC_ICON_FILE);
		// A missing icon resource is not fatal: the dialog keeps the default icon and only a log
		// entry is written.
		if (null != url) {
			setIconImage(new ImageIcon(url).getImage());
		} else {
			logger.info("Error! Could not load Image Icon");
		}
	
		// Fonts
		l_font_title = new JLabel("Font");
		jSeparator01 = new JSeparator();
		l_font = new JLabel("Font");
		c_font = new JComboBox<>();
		// The list holds the font families installed on the running system, so a stored family
		// that is not installed there cannot be selected and the default below stays.
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();		
		c_font.setModel(new DefaultComboBoxModel<>(fonts));
		c_font.setDoubleBuffered(false);
		c_font.setBorder(null);
		c_font.setSelectedItem("SansSerif");
				
		cb_bold = new JCheckBox("bold");
		cb_bold.setSelected(true);
		cb_italic = new JCheckBox("italic");
		
		jSeparator02 = new JSeparator();
		
		// Colors
		l_color_title = new JLabel("Color");
		l_commands = new JLabel("Commands");
		c_commands = new JComboBox<>();
		addComboBoxColorItems(c_commands);
		// Default indices follow the order in addComboBoxColorItems, e.g. index 0 is rgb(0,0,0)
		// and index 4 is rgb(0,0,150); they remain only if the stored colour matches no swatch.
		c_commands.setSelectedIndex(0);
		
		l_answer = new JLabel("Answer");
		c_answer = new JComboBox<>();
		addComboBoxColorItems(c_answer);
		c_answer.setSelectedIndex(4);
		
		l_timestamp = new JLabel("Timestamp");
		c_timestamp = new JComboBox<>();
		addComboBoxColorItems(c_timestamp);
		c_timestamp.setSelectedIndex(2);
		
		l_spezialchar = new JLabel("Special character");
		c_spezialchar = new JComboBox<>();
		addComboBoxColorItems(c_spezialchar);
		c_spezialchar.setSelectedIndex(1);
		
		l_comments = new JLabel("Comments");
		c_comments = new JComboBox<>();
		addComboBoxColorItems(c_comments);
		c_comments.setSelectedIndex(3);
		
		l_commentchar = new JLabel("Comment character");
		t_commentchar = new JTextField();
		
		// answer
		l_answer_title = new JLabel("Received data");
		jSeparator03 = new JSeparator();
		l_answer_line_count = new JLabel("Row Count");
		t_answer_line_count = new JTextField("");
		
		l_answer_show_millis = new JLabel("Show milliseconds");
		cb_answer_show_millis = new JCheckBox();
		
		l_answer_new_line_delay = new JLabel("New line delay");
		l_answer_new_line_delay_unit = new JLabel("ms");
		t_answer_new_line_delay = new JTextField("");
		
		jSeparator04 = new JSeparator();
		
		// Buttons
		b_ok = new JButton("Apply");
		b_ok.addActionListener(this);
		b_ok.setActionCommand("ok");
		
		// init values
		this.setFontFamily(_model.getSettings().getFontFamily());
		this.setSelectedBold(_model.getSettings().isFontBold());
		this.setSelectedItalic(_model.getSettings().isFontItalic());
		this.setCommandColor(_model.getSettings().getColorCommand());
		this.setAnswerColor(_model.getSettings().getColorAnswer());
		this.setSpezialCharColor(_model.getSettings().getColorSpecialChar());
		this.setTimeStampColor(_model.getSettings().getColorTimeStamp());
		this.setCommentsColor(_model.getSettings().getColorComment());
		this.setCommentChar(_model.getSettings().getCommentChar());
		// The line count and the delay are shown as decimal text and parsed back to int when Apply
		// is pressed.
		this.setAnswerLineCount(_model.getSettings().getAnswerLineCount());
		this.setShowMillisSelected(_model.getSettings().isSelectedAnswerShowMillis());
		this.setAnswerNewLineDelay(_model.getSettings().getAnswerNewLineDelay());
	}
	
	/**
	 * Adds the same 13 swatches in a fixed order that the default indices in initComponents depend
	 * on. Each item is HTML shown as a coloured block, and its rgb(r,g,b) text is both what the
	 * getters parse and what the setters must reproduce character for character, with no spaces,
	 * to find a match.
	 */
	private void addComboBoxColorItems(JComboBox<String> combobox) {
		combobox.addItem("<html><p bgcolor='rgb(0,0,0)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(70,70,70)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(102,102,102)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(175,175,175)' hspace='25'>&nbsp;</p><html>");	
		
		combobox.addItem("<html><p bgcolor='rgb(0,0,150)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(0,0,202)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(0,0,255)' hspace='25'>&nbsp;</p><html>");
		
		combobox.addItem("<html><p bgcolor='rgb(150,0,0)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(202,0,0)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(255,0,0)' hspace='25'>&nbsp;</p><html>");
		
		combobox.addItem("<html><p bgcolor='rgb(0,150,0)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(0,202,0)' hspace='25'>&nbsp;</p><html>");
		combobox.addItem("<html><p bgcolor='rgb(0,255,0)' hspace='25'>&nbsp;</p><html>");
	}
	
	private void setComponentsBounds() {
		// Fixed 300x570 window; rows sit 30 pixels apart, with labels at x=10 and inputs at x=100
		// or x=160.
		setSize(300, 570);
		
		// Fonts
		l_font_title.setBounds(10, 10, 200, 20);
		jSeparator01.setBounds(10, 30, 270, 2);
		l_font.setBounds(10, 50, 80, 20);
		c_font.setBounds(100, 50, 180, 20);
		cb_bold.setBounds(100, 80, 80, 20);
		cb_italic.setBounds(180, 80, 80, 20);
		
		// Colors
		l_color_title.setBounds(10, 110, 80, 20);
		jSeparator02.setBounds(10, 130, 270, 2);
		l_commands.setBounds(10, 150, 140, 20);
		c_commands.setBounds(160, 150, 75, 20);
		
		l_answer.setBounds(10, 180, 140, 20);
		c_answer.setBounds(160, 180, 75, 20);
		
		l_timestamp.setBounds(10, 210, 140, 20);
		c_timestamp.setBounds(160, 210, 75, 20);
		
		l_spezialchar.setBounds(10, 240, 140, 20);
		c_spezialchar.setBounds(160, 240, 75, 20);
		
		l_comments.setBounds(10, 270, 140, 20);
		c_comments.setBounds(160, 270, 75, 20);
		
		l_commentchar.setBounds(10, 300, 140, 20);
		t_commentchar.setBounds(160, 300, 20, 20);
			
		// answer
		l_answer_title.setBounds(10, 340, 200, 20);
		jSeparator03.setBounds(10, 360, 270, 2);		
		l_answer_line_count.setBounds(10, 370, 140, 20);
		t_answer_line_count.setBounds(160, 370, 75, 20);		
		l_answer_show_millis.setBounds(10, 400, 140, 20);
		cb_answer_show_millis.setBounds(160, 400, 80, 20);
		l_answer_new_line_delay.setBounds(10, 430, 140, 20);
		t_answer_new_line_delay.setBounds(160, 430, 75, 20);
		l_answer_new_line_delay_unit.setBounds(240, 430, 40, 20);
		
		jSeparator04.setBounds(10, 480, 270, 2);
		
		// Buttons
		b_ok.setBounds(10, 500, 120, 20);
	}
	
	/**
	 * Only components added here are displayed; a widget that is created and given bounds but
	 * never added stays invisible.
	 */
	private void addComponents() {
		// Fonts
		this.add(l_font_title);
		this.add(jSeparator01);
		this.add(l_font);
		this.add(c_font);
		this.add(cb_bold);
		this.add(cb_italic);
		this.add(jSeparator02);
		
		// Colors
		this.add(l_color_title);
		this.add(l_commands);
		this.add(c_commands);				
		this.add(l_answer);
		this.add(c_answer);		
		this.add(l_timestamp);
		this.add(c_timestamp);				
		this.add(l_spezialchar);
		this.add(c_spezialchar);				
		this.add(l_comments);
		this.add(c_comments);			
		this.add(l_commentchar);
		this.add(t_commentchar);
		
		// answer
		this.add(jSeparator03);
		this.add(jSeparator04);						
		this.add(l_answer_title);
		this.add(l_answer_line_count);
		this.add(t_answer_line_count);		
		this.add(l_answer_show_millis);
		this.add(cb_answer_show_millis);		
		this.add(l_answer_new_line_delay);
		this.add(l_answer_new_line_delay_unit);
		this.add(t_answer_new_line_delay);
		
		// Buttons
		this.add(b_ok);
	}
		
	private String getFontFamily() {
		// The cast is needed because getSelectedItem returns Object.
		return (String) c_font.getSelectedItem();
	}
	
	/**
	 * Selects the entry equal to font using case-sensitive equals. If nothing matches, including
	 * when font is null, the current selection stays.
	 */
	private void setFontFamily(String font) {
		for(int i = 0; i < c_font.getItemCount(); i++) {
			if(c_font.getItemAt(i).equals(font)) {
				c_font.setSelectedIndex(i);
			}
		}
	}
	
	private boolean isSelectedBold() {
		return cb_bold.isSelected();
	}
	
	private void setSelectedBold(boolean state) {
		cb_bold.setSelected(state);
	}
	
	private boolean isSelectedItalic() {
		return cb_italic.isSelected();
	}
	
	private void setSelectedItalic(boolean state) {
		cb_italic.setSelected(state);
	}
	
	/**
	 * Parses the selected swatch: the text between the first '(' and the first ')' gives e.g.
	 * "0,0,150", and splitting on commas and parsing each part gives {0,0,150}.
	 */
	private int[] getCommandColor() {
		String tmp = (String) c_commands.getSelectedItem();
		tmp = tmp.substring(tmp.indexOf("(")+1, tmp.indexOf(")"));
		String[] colors = tmp.split(",");
		int[] colorcode = new int[3];
		colorcode[0] = Integer.parseInt(colors[0]);
		colorcode[1] = Integer.parseInt(colors[1]);
		colorcode[2] = Integer.parseInt(colors[2]);
		return colorcode;
	}
	
	/**
	 * Rebuilds the exact swatch string from color, e.g. {0,0,150} yields the item containing
	 * rgb(0,0,150), and selects the matching entry. A value with no swatch, such as {10,20,30},
	 * leaves the selection unchanged. color must have at least three elements.
	 */
	private void setCommandColor(int[] color) {
		String selectedColor = "<html><p bgcolor='rgb(" + String.valueOf(color[0]) + "," + String.valueOf(color[1]) + "," + String.valueOf(color[2]) + ")' hspace='25'>&nbsp;</p><html>";		
		for(int i = 0; i < c_commands.getItemCount(); i++) {
			if(c_commands.getItemAt(i).equals(selectedColor)) {
				c_commands.setSelectedIndex(i);
			}
		}
	}
	
	/**
	 * Same parsing as getCommandColor, applied to the answer combo box.
	 */
	private int[] getAnswerColor() {
		String tmp = (String) c_answer.getSelectedItem();
		tmp = tmp.substring(tmp.indexOf("(")+1, tmp.indexOf(")"));
		String[] colors = tmp.split(",");
		int[] colorcode = new int[3];
		colorcode[0] = Integer.parseInt(colors[0]);
		colorcode[1] = Integer.parseInt(colors[1]);
		colorcode[2] = Integer.parseInt(colors[2]);
		return colorcode;
	}
	
	/**
	 * Same matching as setCommandColor, applied to the answer combo box.
	 */
	private void setAnswerColor(int[] color) {
		String selectedColor = "<html><p bgcolor='rgb(" + String.valueOf(color[0]) + "," + String.valueOf(color[1]) + "," + String.valueOf(color[2]) + ")' hspace='25'>&nbsp;</p><html>";		
		for(int i = 0; i < c_answer.getItemCount(); i++) {
			if(c_answer.getItemAt(i).equals(selectedColor)) {
				c_answer.setSelectedIndex(i);
			}
		}
	}
	
	/**
	 * Same parsing as getCommandColor, applied to the timestamp combo box.
	 */
	private int[] getTimeStampColor() {
		String tmp = (String) c_timestamp.getSelectedItem();
		tmp = tmp.substring(tmp.indexOf("(")+1, tmp.indexOf(")"));
		String[] colors = tmp.split(",");
		int[] colorcode = new int[3];
		colorcode[0] = Integer.parseInt(colors[0]);
		colorcode[1] = Integer.parseInt(colors[1]);
		colorcode[2] = Integer.parseInt(colors[2]);
		return colorcode;
	}
	
	/**
	 * Same matching as setCommandColor, applied to the timestamp combo box.
	 */
	private void setTimeStampColor(int[] color) {
		String selectedColor = "<html><p bgcolor='rgb(" + String.valueOf(color[0]) + "," + String.valueOf(color[1]) + "," + String.valueOf(color[2]) + ")' hspace='25'>&nbsp;</p><html>";		
		for(int i = 0; i < c_timestamp.getItemCount(); i++) {
			if(c_timestamp.getItemAt(i).equals(selectedColor)) {
				c_timestamp.setSelectedIndex(i);
			}
		}
	}
	
	/**
	 * Same parsing as getCommandColor, applied to the special-character combo box.
	 */
	private int[] getSpezialCharColor() {
		String tmp = (String) c_spezialchar.getSelectedItem();
		tmp = tmp.substring(tmp.indexOf("(")+1, tmp.indexOf(")"));
		String[] colors = tmp.split(",");
		int[] colorcode = new int[3];
		colorcode[0] = Integer.parseInt(colors[0]);
		colorcode[1] = Integer.parseInt(colors[1]);
		colorcode[2] = Integer.parseInt(colors[2]);
		return colorcode;
	}
	
	/**
	 * Same matching as setCommandColor, applied to the special-character combo box.
	 */
	private void setSpezialCharColor(int[] color) {
		String selectedColor = "<html><p bgcolor='rgb(" + String.valueOf(color[0]) + "," + String.valueOf(color[1]) + "," + String.valueOf(color[2]) + ")' hspace='25'>&nbsp;</p><html>";		
		for(int i = 0; i < c_spezialchar.getItemCount(); i++) {
			if(c_spezialchar.getItemAt(i).equals(selectedColor)) {
				c_spezialchar.setSelectedIndex(i);
			}
		}
	}
	
	/**
	 * Same parsing as getCommandColor, applied to the comments combo box.
	 */
	private int[] getCommentsColor() {
		String tmp = (String) c_comments.getSelectedItem();
		tmp = tmp.substring(tmp.indexOf("(")+1, tmp.indexOf(")"));
		String[] colors = tmp.split(",");
		int[] colorcode = new int[3];
		colorcode[0] = Integer.parseInt(colors[0]);
		colorcode[1] = Integer.parseInt(colors[1]);
		colorcode[2] = Integer.parseInt(colors[2]);
		return colorcode;
	}
	
	/**
	 * Same matching as setCommandColor, applied to the comments combo box.
	 */
	private void setCommentsColor(int[] color) {
		String selectedColor = "<html><p bgcolor='rgb(" + String.valueOf(color[0]) + "," + String.valueOf(color[1]) + "," + String.valueOf(color[2]) + ")' hspace='25'>&nbsp;</p><html>";		
		for(int i = 0; i < c_comments.getItemCount(); i++) {
			if(c_comments.getItemAt(i).equals(selectedColor)) {
				c_comments.setSelectedIndex(i);
			}
		}
	}
	
	private void setCommentChar(String commentchar) {
		t_commentchar.setText(commentchar);
	}
	
	private String getCommentChar() {
		// Returns the text exactly as typed, which may be empty or longer than one character.
		return t_commentchar.getText();
	}
	
	private void setAnswerLineCount(int value) {		
		t_answer_line_count.setText(String.valueOf(value));
	}
	
	private int getAnswerLineCount() {		
		// Throws NumberFormatException for empty or non-integer text such as "" or "12a";
		// actionPerformed relies on this to reject input.
		return Integer.parseInt(t_answer_line_count.getText());
	}
	
	private void setAnswerNewLineDelay(int value) {		
		t_answer_new_line_delay.setText(String.valueOf(value));
	}
	
	private int getAnswerNewLineDelay() {		
		// Parses the same way as getAnswerLineCount and throws NumberFormatException on the same
		// kinds of text.
		return Integer.parseInt(t_answer_new_line_delay.getText());
	}
	
	private boolean isShowMillisSelected() {
		return cb_answer_show_millis.isSelected();
	}
	
	private void setShowMillisSelected(boolean isSelected) {
		cb_answer_show_millis.setSelected(isSelected);
	}
	
	// == = = = = = = = = = =
	// ActionListener
	// == = = = = = = = = = =
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the Apply button carries this command.
		if (event.getActionCommand().equals("ok")) {
			// Without the two parses first, bad delay text would throw only after the font, colour
			// and line-count settings had already been written, leaving the model half updated.
			try {
				// validate numeric input before applying anything
				getAnswerLineCount();
				getAnswerNewLineDelay();	
				
				_model.getSettings().setFontFamily(getFontFamily());
				_model.getSettings().setFontBold(isSelectedBold());
				_model.getSettings().setFontItalic(isSelectedItalic());
				_model.getSettings().setColorCommand(getCommandColor());
				_model.getSettings().setColorAnswer(getAnswerColor());
				_model.getSettings().setColorSpecialChar(getSpezialCharColor());
				_model.getSettings().setColorTimeStamp(getTimeStampColor());
				_model.getSettings().setColorComment(getCommentsColor());			
				_model.getSettings().setAnswerLineCount(getAnswerLineCount());
				_model.getSettings().setCommentChar(getCommentChar());
				_model.getSettings().setSelectedAnswerShowMillis(isShowMillisSelected());
				_model.getSettings().setAnswerNewLineDelay(getAnswerNewLineDelay());
				
				// Marks success for showDialog; dispose ends the modal wait, so showDialog then
				// returns 1.
				retval = 1;
				this.dispose();
			} catch(NumberFormatException e) {
				// The dialog stays open with the user's edits intact, so the field can be
				// corrected and Apply pressed again.
				JOptionPane.showMessageDialog(this, "Row count must be an number", "Error", JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
}
