/*
 * Holds the terminal's user settings in mutable fields that start at fixed defaults, and maps them
 * to and from an XML document through JDOM, using ISO-8859-1 in both directions. loadSettings
 * walks a root element whose settings child has general, font, command, answer and connection
 * sections, plus a sibling commands element, and overwrites only the fields whose elements or
 * attributes are present. saveSettings writes the same layout back from the current fields. The
 * command list is one newline-separated string in memory but one child element per line on disk,
 * with the text after the comment char moved into a comment attribute. loadCommands and
 * saveCommands apply the same split to a standalone command file and share _comment_char with the
 * settings, so loading a command file changes the comment char that later saves split on.
 */
package com.braretec.comterm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Plain field holder with no synchronisation; every getter and setter reads or writes one field
 * directly.
 */
class Settings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The before and after command texts are kept exactly as entered, and each has a hex flag
	 * beside it; both flags are saved as attributes on the same XML element as their text.
	 */
	private boolean _selected_command_before 			= false;
	private boolean _selected_command_before_hex		= false;
	private String 	_command_before						= "";
	private boolean _selected_command_after 			= true;
	private boolean _selected_command_after_hex			= true;
	private String 	_command_after						= "0D";
	private boolean _selected_answer_showcommand		= false;
	private boolean _selected_answer_timestamp			= true;
	/**
	 * All command lines joined with "\n"; a line may carry a trailing comment that starts at
	 * _comment_char.
	 */
	private String 	_commands							= "";
	/**
	 * Held as a String; the save methods split each line at its first occurrence and drop the
	 * single character at that position.
	 */
	private String 	_comment_char						= "%"; 
	/**
	 * Holds "" or one of "serial", "ethernet" or "usb" as set by loadSettings; saveSettings marks
	 * only the section whose name equals this value exactly as checked, so "" saves all three as
	 * unchecked.
	 */
	private String 	_selected_Interface 				= "";
	private String 	_serial_port 						= "";
	private String 	_serial_baud 						= "115200";
	/**
	 * The meaning of each serial code is spelled out in the comment attributes that saveSettings
	 * writes next to it.
	 */
	private int		_serial_dataBit						= 8;
	private int		_serial_stopBit						= 1;
	private int		_serial_parity						= 0;
	private int		_serial_flowControl					= 0;
	private String 	_ethernet_ip 						= "";
	private String 	_ethernet_port 						= "10001";
	private String 	_usb_device							= "";
	private String 	_usb_baud 							= "115200";
	private String 	_font_family						= "Monospaced";
	private int 	_font_size							= 12;
	private boolean	_isBold								= true;
	private boolean	_isItalic							= false;
	
	/**
	 * Each colour is a three-element red, green, blue array; loadSettings writes into these arrays
	 * in place, so they must keep a length of at least three.
	 */
	private int[] _color_command = new int[]{0,0,0};
	private int[] _color_answer = new int[]{0,0,153};
	private int[] _color_timestamp = new int[]{70,70,70};
	private int[] _color_specialchar = new int[]{102,102,102};
	private int[] _color_comment = new int[]{175,175,175};
	/**
	 * loadSettings falls back to 100 when the stored line count does not parse.
	 */
	private int 	_answer_line_count					= 100;
	private boolean _selected_answer_showmillis			= false;
	private int 	_answer_new_line_delay				= 0;
	/**
	 * Evaluated once per instance, so a new Settings starts in the process working directory until
	 * a load or a setter changes it.
	 */
	private String  general_lastFolder					= System.getProperty("user.dir");
	
	/**
	 * All defaults come from the field initialisers.
	 */
	public Settings() {
	}


	public String getLastFolder() {return general_lastFolder;}
	public void setLastFolder(String lastFolder) {general_lastFolder=lastFolder;}

	boolean isSelectedCommandBefore(){return _selected_command_before;};
	void setSelectedCommandBefore(boolean state) {_selected_command_before = state;}

	boolean isSelectedCommandBeforeHex(){return _selected_command_before_hex;};
	void setSelectedCommandBeforeHex(boolean state) {_selected_command_before_hex = state;}
	
	String getCommandBefore(){return _command_before;};
	void setCommandBefore(String command) {_command_before= command;}

	boolean isSelectedCommandAfter(){return _selected_command_after;};
	void setSelectedCommandAfter(boolean state) {_selected_command_after = state;}

	boolean isSelectedCommandAfterHex(){return _selected_command_after_hex;};
	void setSelectedCommandAfterHex(boolean state) {_selected_command_after_hex = state;}
	
	String getCommandAfter(){return _command_after;};
	void setCommandAfter(String command) {_command_after= command;}

	boolean isSelectedAnswerShowCommand(){return _selected_answer_showcommand;};
	void setSelectedAnswerShowCommand(boolean state) {_selected_answer_showcommand = state;}

	boolean isSelectedAnswerShowMillis(){return _selected_answer_showmillis;};
	void setSelectedAnswerShowMillis(boolean state) {_selected_answer_showmillis = state;}

	boolean isSelectedAnswerTimeStamp(){return _selected_answer_timestamp;};
	void setSelectedAnswerTimeStamp(boolean state) {_selected_answer_timestamp = state;}

	String getCommands(){return _commands;};
	void setCommands(String command) {_commands = command;}

	String getCommentChar(){return _comment_char;};
	void setCommentChar(String commentchar) {_comment_char = commentchar;}

	String getSelectedInterface(){return _selected_Interface;};
	void setSelectedInterface(String iface) {_selected_Interface = iface;}

	String getSerialPort(){return _serial_port;};
	void setSerialPort(String port) {_serial_port = port;}

	String getSerialBaud(){return _serial_baud;};
	void setSerialBaud(String baudrate) {_serial_baud = baudrate;}

	int getSerialDataBit(){return _serial_dataBit;};
	void setSerialDataBit(int dataBit) {_serial_dataBit = dataBit;}

	int getSerialStopBit(){return _serial_stopBit;};
	void setSerialStopBit(int stopBit) {_serial_stopBit = stopBit;}

	int getSerialParity(){return _serial_parity;};
	void setSerialParity(int parity) {_serial_parity = parity;}

	int getSerialFlowControl(){return _serial_flowControl;};
	void setSerialFlowControl(int flowControl) {_serial_flowControl = flowControl;}

	String getEthernetIP(){return _ethernet_ip;};
	void setEthernetIP(String ip) {_ethernet_ip = ip;}

	String getEthernetPort(){return _ethernet_port;};
	void setEthernetPort(String port) {_ethernet_port = port;}
	
	String getUSBDevice(){return _usb_device;};
	void setUSBDevice(String device) {_usb_device = device;}

	String getUSBBaud(){return _usb_baud;};
	void setUSBBaud(String baudrate) {_usb_baud = baudrate;}
	
	String getFontFamily(){return _font_family;};
	void setFontFamily(String fontfamily) {_font_family = fontfamily;}

	int getFontSize(){return _font_size;};
	void setFontSize(int fontSize) {_font_size = fontSize;}

	boolean isFontBold(){return _isBold;};
	void setFontBold(boolean state) {_isBold = state;}

	boolean isFontItalic(){return _isItalic;};
	void setFontItalic(boolean state) {_isItalic = state;}

	/**
	 * Returns the live array rather than a copy, so changes a caller makes to it alter these
	 * settings; the other colour getters behave the same way.
	 */
	int[] getColorCommand(){return _color_command;};
	/**
	 * Keeps the caller's array reference, so later changes to that array also alter these
	 * settings.
	 */
	void setColorCommand(int[] color) {_color_command = color;}

	int[] getColorAnswer(){return _color_answer;};
	void setColorAnswer(int[] color) {_color_answer = color;}

	int[] getColorTimeStamp(){return _color_timestamp;};
	void setColorTimeStamp(int[] color) {_color_timestamp = color;}

	int[] getColorSpecialChar(){return _color_specialchar;};
	void setColorSpecialChar(int[] color) {_color_specialchar = color;}

	int[] getColorComment(){return _color_comment;};
	void setColorComment(int[] color) {_color_comment = color;}

	int getAnswerLineCount(){return _answer_line_count;};
	void setAnswerLineCount(int count) {_answer_line_count = count;}

	int getAnswerNewLineDelay(){return _answer_new_line_delay;};
	void setAnswerNewLineDelay(int count) {_answer_new_line_delay = count;}


	/**
	 * Leaves the current values unchanged for every element or attribute that is absent, so a
	 * partial file only overrides what it names. A number that does not parse, except the line
	 * count, throws NumberFormatException out of the method after earlier fields have already been
	 * updated. Parser and I/O errors are rethrown as a plain Exception carrying the original
	 * message.
	 */
	void loadSettings(File xmlConfigFile) throws Exception {
		Element e_comtool, e_commands, e_settings, e_general, e_font, e_connection, e_serial, e_ethernet, e_usb;
		Document doc;
		Element line;

		// A missing file is not an error: the current values, usually the defaults, stay in place.
		if(xmlConfigFile.exists() == false) return;

		// The stream is closed by try-with-resources on every path, including a parse failure.
		try (FileInputStream in = new FileInputStream(xmlConfigFile)) {
			SAXBuilder saxbuilder = new SAXBuilder();
			// no external entities in the config file
			saxbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource is = new InputSource(in);
			// Reads with the same charset that saveSettings and saveCommands declare and write
			// with.
			is.setEncoding("iso-8859-1");
			doc=saxbuilder.build(is);
			e_comtool = doc.getRootElement();

			if(null != e_comtool) {
				if(null != (e_settings = e_comtool.getChild("settings"))) {
					if(null != (e_general = e_settings.getChild("general"))) {
						Element e_lastFolder = e_general.getChild("lastFolder");
						if(null != e_lastFolder) {
							String text = e_lastFolder.getText();
							// An empty lastFolder element keeps the current folder instead of
							// replacing it with "".
							if(null != text && !text.isEmpty()) {
								general_lastFolder = e_lastFolder.getText();
							}
						}
					}

					if(null != (e_font = e_settings.getChild("font"))) {
						Element e_fontfamily = e_font.getChild("fontfamily");
						if (null != e_fontfamily) {
							if (null != e_fontfamily.getText()) _font_family       = e_fontfamily.getText();
							// A non-numeric size throws NumberFormatException, which is not caught
							// here and ends the load.
							if (null != e_fontfamily.getAttribute("size"))          _font_size = Integer.parseInt(e_fontfamily.getAttributeValue("size"));
							// The attribute is read as "bolt", the same name saveSettings writes,
							// so the two must change together; any value other than exactly "true"
							// gives false.
							if (null != e_fontfamily.getAttribute("bolt"))          _isBold = e_fontfamily.getAttributeValue("bolt").equals("true");
							if (null != e_fontfamily.getAttribute("italic"))        _isItalic = e_fontfamily.getAttributeValue("italic").equals("true");
						}

						Element e_color = e_font.getChild("color");
						if(null != e_color) {
							Element e_command = e_color.getChild("command");
							if(null != e_command) {
								int tmp;
								// Each channel is accepted only when it parses to 0..255:
								// red="300" or red="-1" leaves the old value, while red="abc"
								// throws. The same rule applies to the four colour blocks below.
								if(null != e_command.getAttribute("red"))   if(0 <= (tmp=Integer.parseInt(e_command.getAttributeValue("red")))   && 255 >= tmp) _color_command[0] = tmp;
								if(null != e_command.getAttribute("green")) if(0 <= (tmp=Integer.parseInt(e_command.getAttributeValue("green"))) && 255 >= tmp) _color_command[1] = tmp;
								if(null != e_command.getAttribute("blue"))  if(0 <= (tmp=Integer.parseInt(e_command.getAttributeValue("blue")))  && 255 >= tmp) _color_command[2] = tmp;
							}
							Element e_answer = e_color.getChild("answer");
							if(null != e_answer) {
								int tmp;
								if(null != e_answer.getAttribute("red"))   if(0 <= (tmp=Integer.parseInt(e_answer.getAttributeValue("red")))   && 255 >= tmp) _color_answer[0] = tmp;
								if(null != e_answer.getAttribute("green")) if(0 <= (tmp=Integer.parseInt(e_answer.getAttributeValue("green"))) && 255 >= tmp) _color_answer[1] = tmp;
								if(null != e_answer.getAttribute("blue"))  if(0 <= (tmp=Integer.parseInt(e_answer.getAttributeValue("blue")))  && 255 >= tmp) _color_answer[2] = tmp;
							}
							Element e_timestamp = e_color.getChild("timestamp");
							if(null != e_timestamp) {
								int tmp;
								if(null != e_timestamp.getAttribute("red"))   if(0 <= (tmp=Integer.parseInt(e_timestamp.getAttributeValue("red")))   && 255 >= tmp) _color_timestamp[0] = tmp;
								if(null != e_timestamp.getAttribute("green")) if(0 <= (tmp=Integer.parseInt(e_timestamp.getAttributeValue("green"))) && 255 >= tmp) _color_timestamp[1] = tmp;
								if(null != e_timestamp.getAttribute("blue"))  if(0 <= (tmp=Integer.parseInt(e_timestamp.getAttributeValue("blue")))  && 255 >= tmp) _color_timestamp[2] = tmp;
							}
							Element e_specialchar = e_color.getChild("specialchar");
							if(null != e_specialchar) {
								int tmp;
								if(null != e_specialchar.getAttribute("red"))   if(0 <= (tmp=Integer.parseInt(e_specialchar.getAttributeValue("red")))   && 255 >= tmp) _color_specialchar[0] = tmp;
								if(null != e_specialchar.getAttribute("green")) if(0 <= (tmp=Integer.parseInt(e_specialchar.getAttributeValue("green"))) && 255 >= tmp) _color_specialchar[1] = tmp;
								if(null != e_specialchar.getAttribute("blue"))  if(0 <= (tmp=Integer.parseInt(e_specialchar.getAttributeValue("blue")))  && 255 >= tmp) _color_specialchar[2] = tmp;
							}
							Element e_comment = e_color.getChild("comment");
							if(null != e_comment) {
								int tmp;
								if(null != e_comment.getAttribute("red"))   if(0 <= (tmp=Integer.parseInt(e_comment.getAttributeValue("red")))   && 255 >= tmp) _color_comment[0] = tmp;
								if(null != e_comment.getAttribute("green")) if(0 <= (tmp=Integer.parseInt(e_comment.getAttributeValue("green"))) && 255 >= tmp) _color_comment[1] = tmp;
								if(null != e_comment.getAttribute("blue"))  if(0 <= (tmp=Integer.parseInt(e_comment.getAttributeValue("blue")))  && 255 >= tmp) _color_comment[2] = tmp;
							}
						}
					}

					Element e_command = e_settings.getChild("command");
					if(null != e_command) {
						Element e_before = e_command.getChild("before");
						if(null != e_before){
							// Element text is taken verbatim, with surrounding whitespace kept.
							if(null != e_before.getText()) _command_before = e_before.getText();
							// Only the exact string "true" selects the before command; "TRUE" or
							// "1" turn it off.
							if(null != e_before.getAttribute("checked")) _selected_command_before = e_before.getAttributeValue("checked").equals("true");
							if (null != e_before.getAttribute("hex")) _selected_command_before_hex  = e_before.getAttributeValue("hex").equals("true");
						}
						Element e_after = e_command.getChild("after");
						if(null != e_after){
							if(null != e_after.getText()) _command_after         = e_after.getText();
							if(null != e_after.getAttribute("checked")) _selected_command_after = e_after.getAttributeValue("checked").equals("true");
							if(null != e_after.getAttribute("hex")) _selected_command_after_hex  = e_after.getAttributeValue("hex").equals("true");
						}
					}

					Element e_answer = e_settings.getChild("answer");
					if(null != e_answer) {
						Element e_linecount = e_answer.getChild("linecount");
						if(null != e_linecount) {
							// Normalised element text is tried first, so " 250 " gives 250; the
							// count attribute is read only when there is no text. Text that fails
							// to parse resets the count to 100 instead of ending the load.
							try {
								if(null != e_linecount.getTextNormalize()) {
									_answer_line_count = Integer.parseInt(e_linecount.getTextNormalize());
								} else if(null != e_linecount.getAttribute("count")) {
									_answer_line_count = Integer.parseInt(e_linecount.getAttributeValue("count"));
								}
							} catch (NumberFormatException e) {
								_answer_line_count = 100;
							}
						}
						Element e_newLineDelay = e_answer.getChild("newlinedelay");
						if(null != e_newLineDelay) {
							// Unlike the line count, a non-numeric delay is not caught and ends
							// the load with NumberFormatException.
							_answer_new_line_delay = Integer.parseInt(e_newLineDelay.getTextNormalize());
						}
						Element e_showmillis = e_answer.getChild("showmillis");
						if(null != e_showmillis) {
							// In the text form, case is ignored after normalising, so " TRUE "
							// counts as true; the attribute form needs exactly "true". The two
							// flags below follow the same rule.
							if(null != e_showmillis.getText()) {
								_selected_answer_showmillis = e_showmillis.getTextNormalize().toLowerCase().equals("true");
							} else if(null != e_showmillis.getAttribute("checked")) {
								_selected_answer_showmillis = e_showmillis.getAttributeValue("checked").equals("true");
							}
						}
						Element e_showcommand = e_answer.getChild("showcommand");
						if(null != e_showcommand) {
							if(null != e_showcommand.getText()) {
								_selected_answer_showcommand = e_showcommand.getTextNormalize().toLowerCase().equals("true");
							} else if(null != e_showcommand.getAttribute("checked")) {
								_selected_answer_showcommand = e_showcommand.getAttributeValue("checked").equals("true");
							}
						}
						Element e_timestamp = e_answer.getChild("timestamp");
						if(null != e_timestamp) {
							if(null != e_timestamp.getText()) {
								_selected_answer_timestamp = e_timestamp.getTextNormalize().toLowerCase().equals("true");
							} else if(null != e_timestamp.getAttribute("checked")) {
								_selected_answer_timestamp = e_timestamp.getAttributeValue("checked").equals("true");
							}
						}
					}

					// The serial, ethernet and usb sections are checked in that order and each
					// checked="true" overwrites the interface, so if several are checked the later
					// one wins; if none is checked, the previous interface stays.
					if(null != (e_connection = e_settings.getChild("connection"))) {
						if(null != (e_serial = e_connection.getChild("serial"))) {
							
							if (null != e_serial.getAttribute("checked") && e_serial.getAttributeValue("checked").equals("true"))
								_selected_Interface = "serial";
							
							Element e_port = e_serial.getChild("port");
							if(null != e_port) {
								// Port and baud text are stored as strings without trimming or
								// validation.
								if(null != e_port.getText()) _serial_port = e_port.getText();
							}
							Element e_baud = e_serial.getChild("baud");
							if(null != e_baud) {
								if(null != e_baud.getText()) _serial_baud = e_baud.getText();
							}
							Element e_dataBit = e_serial.getChild("dataBit");
							if(null != e_dataBit) {
								// Parsed without trimming, so text with surrounding whitespace
								// throws NumberFormatException; the stop bit, parity and flow
								// control values below behave the same way.
								if(null != e_dataBit.getText()) _serial_dataBit = Integer.parseInt(e_dataBit.getText());
							}
							Element e_stopBit = e_serial.getChild("stopBit");
							if(null != e_stopBit) {
								if(null != e_stopBit.getText()) _serial_stopBit = Integer.parseInt(e_stopBit.getText());
							}
							Element e_parity = e_serial.getChild("parity");
							if(null != e_parity) {
								if(null != e_parity.getText()) _serial_parity = Integer.parseInt(e_parity.getText());
							}
							Element e_flowControl = e_serial.getChild("flowControl");
							if(null != e_flowControl) {
								if(null != e_flowControl.getText()) _serial_flowControl = Integer.parseInt(e_flowControl.getText());
							}
						}
						if(null != (e_ethernet = e_connection.getChild("ethernet"))) {
							
							if (null != e_ethernet.getAttribute("checked") && e_ethernet.getAttributeValue("checked").equals("true"))
								_selected_Interface = "ethernet";
							
							Element e_ip = e_ethernet.getChild("ip");
							if(null != e_ip) {
								if(null != e_ip.getText()) _ethernet_ip = e_ip.getText();
							}
							Element e_port = e_ethernet.getChild("port");
							if(null != e_port) {
								if(null != e_port.getText()) _ethernet_port = e_port.getText();
							}
						}
						if(null != (e_usb = e_connection.getChild("usb"))) {
							
							if (null != e_usb.getAttribute("checked") && e_usb.getAttributeValue("checked").equals("true"))
								_selected_Interface = "usb";
							
							Element e_device = e_usb.getChild("device");
							if(null != e_device) {
								if(null != e_device.getText()) _usb_device = e_device.getText();
							}
							Element e_baud = e_usb.getChild("baud");
							if(null != e_baud) {
								if(null != e_baud.getText()) _usb_baud = e_baud.getText();
							}
						}
					}
				}

				// Commands sit beside settings under the root, so they load even when the settings
				// element is absent.
				if(null != (e_commands = e_comtool.getChild("commands"))) {
					if(null != e_commands.getAttribute("commentchar")) _comment_char        = e_commands.getAttributeValue("commentchar");
					// Reset first so that the file's lines replace the current commands instead of
					// being appended to them.
					_commands = "";
					// Children are taken in document order whatever their names, so line order
					// comes from position, not from the L-number.
					List<?> l_commands = e_commands.getChildren();
					for (Iterator<?> iterator_commands = l_commands.iterator(); iterator_commands.hasNext();) {
						line = (Element) iterator_commands.next();
						// A child without a comment attribute adds only the line break below, so
						// it becomes an empty line. For example, text "AT+X" with comment "\tnote"
						// and comment char "%" becomes "AT+X\t%note".
						if(null != line.getText() && null != line.getAttribute("comment")) {
							if(line.getText().equals("") == false) _commands         += line.getText();
							if(line.getAttributeValue("comment").equals("") == false) {
								String comment = line.getAttributeValue("comment");
								int index;
								// leading tabs of the comment are written before the comment char
								for(index=0; index < comment.length() && comment.charAt(index) == '\t'; index++) _commands += "\t";
								// The comment char is inserted again after the leading tabs,
								// because it was removed from the stored comment.
								_commands += _comment_char + comment.substring(index);
							}
						}
						// Every child adds a line break, so the result ends with "\n" whenever at
						// least one line was read.
						_commands += "\n";
					}
				}
			}
		} catch (org.jdom.JDOMException e) {
			// Callers see a plain Exception whose message names the method and the kind of
			// failure.
			throw new Exception("Settings: loadSettings: JDOMException: "+e.getMessage());
		} catch (java.io.IOException e) {
			throw new Exception("Settings: loadSettings: IOException: "+e.getMessage());
		}
	}

	/**
	 * Builds the whole tree from the current fields and always writes every element, replacing the
	 * file's previous content. The element and attribute names must match those loadSettings reads
	 * for the values to load back.
	 */
	void saveSettings(File xmlConfigFile) throws Exception {
		Element comTool, settings, general, lastFolder, font, fontfamily, color, color_command, color_answer, color_timestamp, color_specialchar, color_comment, command, command_before, command_after, answer, answer_linecount, answer_newLineDelay, answer_showmillis, answer_showcommand, answer_timestamp, connection, connection_serial, connection_serial_port, connection_serial_baud, connection_serial_dataBit, connection_serial_stopBit, connection_serial_parity, connection_serial_flowControl, connection_ethernet, connection_ethernet_ip, connection_ethernet_port, connection_usb, connection_usb_device, connection_usb_baud, commands, etmp;

		comTool = new Element("comtool");

		settings = new Element("settings");
		comTool.addContent(settings);
		{
			general = new Element("general");
			settings.addContent(general);
			{
				lastFolder = new Element("lastFolder");
				lastFolder.setText(general_lastFolder);
				general.addContent(lastFolder);
			}

			font = new Element("font");
			settings.addContent(font);
			{
				fontfamily = new Element("fontfamily");
				// Written as "bolt" to match the name loadSettings reads.
				fontfamily.setAttribute("bolt",   (_isBold   == true) ? "true" : "false");
				fontfamily.setAttribute("italic", (_isItalic == true) ? "true" : "false");
				fontfamily.setAttribute("size",  Integer.toString(_font_size));
				fontfamily.setText(_font_family);
				font.addContent(fontfamily);
	
				color = new Element("color");
				font.addContent(color);
				{
					color_command = new Element("command");
					color_command.setAttribute("red",   String.valueOf(_color_command[0]));
					color_command.setAttribute("green", String.valueOf(_color_command[1]));
					color_command.setAttribute("blue",  String.valueOf(_color_command[2]));
					color.addContent(color_command);

					color_answer = new Element("answer");
					color_answer.setAttribute("red",   String.valueOf(_color_answer[0]));
					color_answer.setAttribute("green", String.valueOf(_color_answer[1]));
					color_answer.setAttribute("blue",  String.valueOf(_color_answer[2]));
					color.addContent(color_answer);

					color_timestamp = new Element("timestamp");
					color_timestamp.setAttribute("red",   String.valueOf(_color_timestamp[0]));
					color_timestamp.setAttribute("green", String.valueOf(_color_timestamp[1]));
					color_timestamp.setAttribute("blue",  String.valueOf(_color_timestamp[2]));
					color.addContent(color_timestamp);

					color_specialchar = new Element("specialchar");
					color_specialchar.setAttribute("red",   String.valueOf(_color_specialchar[0]));
					color_specialchar.setAttribute("green", String.valueOf(_color_specialchar[1]));
					color_specialchar.setAttribute("blue",  String.valueOf(_color_specialchar[2]));
					color.addContent(color_specialchar);

					color_comment = new Element("comment");
					color_comment.setAttribute("red",   String.valueOf(_color_comment[0]));
					color_comment.setAttribute("green", String.valueOf(_color_comment[1]));
					color_comment.setAttribute("blue",  String.valueOf(_color_comment[2]));
					color.addContent(color_comment);
				}
			}

			command = new Element("command");
			settings.addContent(command);
			{
				command_before = new Element("before");
				command_before.setAttribute("checked", _selected_command_before == true ? "true" : "false");
				command_before.setAttribute("hex",     _selected_command_before_hex == true ? "true" : "false");
				command_before.setText(_command_before);
				command.addContent(command_before);
	
				command_after = new Element("after");
				command_after.setAttribute("checked", _selected_command_after == true ? "true" : "false");
				command_after.setAttribute("hex",     _selected_command_after_hex == true ? "true" : "false");
				command_after.setText(_command_after);
				command.addContent(command_after);
			}

			answer = new Element("answer");
			settings.addContent(answer);
			{
				answer_linecount = new Element("linecount");
				answer_linecount.setText(String.valueOf(_answer_line_count));
				answer.addContent(answer_linecount);
	
				answer_newLineDelay = new Element("newlinedelay");
				answer_newLineDelay.setText(String.valueOf(_answer_new_line_delay));
				answer.addContent(answer_newLineDelay);
	
				answer_showmillis = new Element("showmillis");
				answer_showmillis.setText(_selected_answer_showmillis == true ? "true" : "false");
				answer.addContent(answer_showmillis);
	
				answer_showcommand = new Element("showcommand");
				answer_showcommand.setText(_selected_answer_showcommand == true ? "true" : "false");
				answer.addContent(answer_showcommand);
	
				answer_timestamp = new Element("timestamp");
				answer_timestamp.setText(_selected_answer_timestamp == true ? "true" : "false");
				answer.addContent(answer_timestamp);
			}

			connection = new Element("connection");
			settings.addContent(connection);
			{
				connection_serial = new Element("serial");
				// Each checked attribute compares the interface against a different literal, so at
				// most one section is saved as checked.
				connection_serial.setAttribute("checked", (_selected_Interface.equals("serial") == true) ? "true" : "false");
				connection.addContent(connection_serial);
				{
					connection_serial_port = new Element("port");
					connection_serial_port.setText(_serial_port);
					connection_serial.addContent(connection_serial_port);
	
					connection_serial_baud = new Element("baud");
					connection_serial_baud.setText(_serial_baud);
					connection_serial.addContent(connection_serial_baud);
		
					connection_serial_dataBit = new Element("dataBit");
					// These comment attributes only document the codes in the file; loadSettings
					// never reads them.
					connection_serial_dataBit.setAttribute("comment", "5==DATABITS_5   6==DATABITS_6   7==DATABITS_7   8==DATABITS_8");
					connection_serial_dataBit.setText(Integer.toString(_serial_dataBit));
					connection_serial.addContent(connection_serial_dataBit);
		
					connection_serial_stopBit = new Element("stopBit");
					connection_serial_stopBit.setAttribute("comment", "1==STOPBITS_1   3==STOPBITS_1_5   2==STOPBITS_2");
					connection_serial_stopBit.setText(Integer.toString(_serial_stopBit));
					connection_serial.addContent(connection_serial_stopBit);
		
					connection_serial_parity = new Element("parity");
					connection_serial_parity.setAttribute("comment", "0==PARITY_NONE   1==PARITY_ODD   2==PARITY_EVEN   3==PARITY_MARK   4==PARITY_SPACE");
					connection_serial_parity.setText(Integer.toString(_serial_parity));
					connection_serial.addContent(connection_serial_parity);
		
					connection_serial_flowControl = new Element("flowControl");
					connection_serial_flowControl.setAttribute("comment", "0==FLOWCONTROL_NONE   1==FLOWCONTROL_RTSCTS_IN   2==FLOWCONTROL_RTSCTS_OUT   4==FLOWCONTROL_XONXOFF_IN   8==FLOWCONTROL_XONXOFF_OUT");
					connection_serial_flowControl.setText(Integer.toString(_serial_flowControl));
					connection_serial.addContent(connection_serial_flowControl);
				}
				connection_ethernet = new Element("ethernet");
				connection_ethernet.setAttribute("checked", (_selected_Interface.equals("ethernet") == true) ? "true" : "false");
				connection.addContent(connection_ethernet);
				{
					connection_ethernet_ip = new Element("ip");
					connection_ethernet_ip.setText(_ethernet_ip);
					connection_ethernet.addContent(connection_ethernet_ip);
	
					connection_ethernet_port = new Element("port");
					connection_ethernet_port.setText(_ethernet_port);
					connection_ethernet.addContent(connection_ethernet_port);
				}
				connection_usb = new Element("usb");
				connection_usb.setAttribute("checked", (_selected_Interface.equals("usb") == true) ? "true" : "false");
				connection.addContent(connection_usb);
				{
					connection_usb_device = new Element("device");
					connection_usb_device.setText(_usb_device);
					connection_usb.addContent(connection_usb_device);
	
					connection_usb_baud = new Element("baud");
					connection_usb_baud.setText(_usb_baud);
					connection_usb.addContent(connection_usb_baud);
				}
			}
		}
		
		commands = new Element("commands");
		commands.setAttribute("commentchar", _comment_char);
		comTool.addContent(commands);
		{
			// String.split drops trailing empty strings, so trailing blank lines are not saved:
			// "AT\n\n" gives one line. An empty string still gives one element, so one empty line
			// is written.
			String commandtmp[] = _commands.split("\n");
			for(int i=0; i<commandtmp.length; i++) {
				// Names run L000, L001 and so on; from 1000 the number grows to four digits, which
				// does not matter because the loaders go by position.
				etmp = new Element(String.format("L%03d",i));
				// Only the first comment char splits the line, so any later ones stay inside the
				// comment.
				int indexComment = commandtmp[i].indexOf(_comment_char);
				if(-1 == indexComment) {
					etmp.setAttribute("comment", "");
					etmp.setText(commandtmp[i]);
				} else {
					int count;
					String commentFormatting = "";
					// keep the tabs in front of the comment char as part of the comment
					if(commandtmp[i].contains("\t")) {
						// Walks left from the comment char over tabs and spaces and prepends one
						// "\t" for each tab found, skipping the spaces. For "AT\t %x", index 4:
						// position 3 is a space and is skipped, position 2 is a tab and is added,
						// and position 1 stops the walk, so the comment becomes "\tx".
						for(count=1; 
								indexComment-count >= 0 && (commandtmp[i].charAt(indexComment-count) == '\t' || commandtmp[i].charAt(indexComment-count) == ' '); 
								count++) {
							if(commandtmp[i].charAt(indexComment-count) == '\t') {
								commentFormatting = "\t" + commentFormatting;
							}
						}
					}
					// The text keeps everything before the comment char, including the whitespace
					// just counted.
					etmp.setText(commandtmp[i].substring(0, indexComment));
					// Starts one character past the comment char, so the char itself is not
					// stored; loadSettings puts it back.
					etmp.setAttribute("comment", commentFormatting + commandtmp[i].substring(indexComment+1, commandtmp[i].length()));
				}
				commands.addContent(etmp);
			}			
		}

		// The declared encoding and the writer's charset are both ISO-8859-1, so the XML
		// declaration matches the bytes written.
		Document doc = new Document(comTool);
		Format format = Format.getPrettyFormat();
		format.setEncoding("iso-8859-1");
		XMLOutputter out = new XMLOutputter(format);

		// Opening the stream creates or truncates the file; a failure to open or write is rethrown
		// as a plain Exception.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(xmlConfigFile), StandardCharsets.ISO_8859_1)) {
			out.output(doc, writer);
		} catch (IOException e) {
			throw new Exception("Settings: saveSettings: IOException: "+e.getMessage());
		}
	}

	/**
	 * Returns the commands instead of storing them: the local _commands shadows the field, which
	 * stays unchanged, but a commentchar attribute does overwrite the _comment_char field. A
	 * missing file returns "". Parser and I/O errors are rethrown as a plain Exception.
	 */
	String loadCommands(File xmlFile) throws Exception {
		Element e_comtool, e_commands;
		Document doc;
		Element line;
		String _commands = "";

		if(xmlFile.exists() == false) return _commands;

		try (FileInputStream in = new FileInputStream(xmlFile)) {
			SAXBuilder saxbuilder = new SAXBuilder();
			// no external entities in the command file
			saxbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource is = new InputSource(in);
			is.setEncoding("iso-8859-1");
			doc=saxbuilder.build(is);
			e_comtool = doc.getRootElement();

			if(null != e_comtool) {
				if(null != (e_commands = e_comtool.getChild("commands"))) {
					// This write to the shared field changes how saveSettings and saveCommands
					// split lines from then on.
					if(null != e_commands.getAttribute("commentchar")) _comment_char = e_commands.getAttributeValue("commentchar");
					_commands = "";
					List<?> l_commands = e_commands.getChildren();
					for (Iterator<?> iterator_commands = l_commands.iterator(); iterator_commands.hasNext();) {
						line = (Element) iterator_commands.next();
						// Unlike loadSettings, a non-empty comment is joined to non-empty text
						// with one tab: text "AT" and comment "note" with "%" give "AT\t%note",
						// while empty text and comment "x" give "%x". Leading tabs inside the
						// comment are not moved.
						if (null != line.getText() && null != line.getAttribute("comment")) {
							if (line.getText().equals("") == false) {
								_commands += line.getText();
								if (line.getAttributeValue("comment").equals("") == false)
									_commands += "\t" + _comment_char + line.getAttributeValue("comment");
							} else if (line.getAttributeValue("comment").equals("") == false)
									_commands += _comment_char + line.getAttributeValue("comment");
						}
						// Every child adds a line break, including children skipped for lacking a
						// comment attribute.
						_commands += "\n";
					}
				}
			}
		} catch (org.jdom.JDOMException e) {
			throw new Exception("Settings: loadCommands: JDOMException: "+e.getMessage());
		} catch (java.io.IOException e) {
			throw new Exception("Settings: loadCommands: IOException: "+e.getMessage());
		}
		return _commands;
	}

	/**
	 * Writes only the given commands string, not the stored one, and splits each line at the first
	 * _comment_char without moving any tabs: "AT\t%note" is saved with text "AT\t" and comment
	 * "note". Uses the same line naming and split rules as the commands section in saveSettings.
	 */
	void saveCommands(File xmlFile, String commands) throws Exception {
		Element comTool, command, etmp;

		comTool = new Element("comtool");

		command = new Element("commands");
		command.setAttribute("commentchar", _comment_char);
		comTool.addContent(command);
		{
			// As in saveSettings, split discards trailing blank lines.
			String commandtmp[] = commands.split("\n");
			for(int i=0; i<commandtmp.length; i++) {
				etmp = new Element(String.format("L%03d",i));
				int indexComment = commandtmp[i].indexOf(_comment_char);
				if(-1 == indexComment) {
					etmp.setAttribute("comment", "");
					etmp.setText(commandtmp[i]);
				} else {
					etmp.setText(commandtmp[i].substring(0, indexComment));
					etmp.setAttribute("comment", commandtmp[i].substring(indexComment+1, commandtmp[i].length()));
				}
				command.addContent(etmp);
			}			
		}

		Document doc = new Document(comTool);
		Format format = Format.getPrettyFormat();
		format.setEncoding("iso-8859-1");
		XMLOutputter out = new XMLOutputter(format);

		try {
			String path = xmlFile.getAbsolutePath();
			// The check is case-sensitive: "cmds" is written to "cmds.xml" and "a.XML" to
			// "a.XML.xml", while "a.xml" is used as given.
			File target = path.endsWith(".xml") ? xmlFile : new File(path+".xml");
			// The inner try-with-resources closes the writer before an IOException reaches the
			// outer catch.
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.ISO_8859_1)) {
				out.output(doc, writer);
			}
		} catch (IOException e) {
			throw new Exception("Settings: saveCommands: IOException: "+e.getMessage());
		}
	}
}
