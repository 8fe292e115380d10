package com.braretec.comterm;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UsbConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import jd2xx.JD2XX;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Die Controller Klasse für das Programm
 * 
 * Model stellt alle benötigten Methoden für View zur Verfügung
 * führt alle Änderungen durch und ändert View gegebenenfalls
 * hält das Setting und die Connection
 * 
 */
class Model {
	private Logger logger = LoggerFactory.getLogger(Model.class);
	private boolean isInit = false;
	private ICommConnection connection;
	private RecvThread recvThread;
	private Settings settings;
	private View myview;
	private File lastLoadedCommandFile;
	/**
	 * If the "setting.root" system property is unset, the parent is null and the path is just
	 * "config.xml" in the working directory.
	 */
	private File configFile = new File(System.getProperty("setting.root"), "config.xml");
	
	/**
	 * Constructor
	 * initialisiert das Standard Setting
	 */
	public Model(View view) {
		settings = new Settings();
		myview = view;
	}
	
	/**
	 * Command file wird geladen und entspechend angezeigt
	 * @param file Datei die angezeitg werden soll
	 */
	void openCommandFile(File file, boolean showOpenButton) {
		try{
			String tmp = settings.loadCommands(file);
			// Updated only after loading succeeds, so a failed load keeps the previous target for
			// saveLastCommandFile.
			lastLoadedCommandFile = file;
			// The file's comment character is handed to the view, as in loadSettings.
			String comment = settings.getCommentChar();
			if((null != comment)&&(!comment.isEmpty())){
				myview.setCommentChar(comment.charAt(0));
			}
			myview.setCommandFileLoaded(file.getName());
			myview.setCommands(tmp, showOpenButton);
		}catch(Exception e){
			logger.info("open command file - {}", e.toString());
			myview.errorMessage(e.getMessage());
		}
	}
	
	/**
	 * Answers werden in dem File abgespeichert
	 * 
	 * @param file Datei in der die answers gespeichert werden sollen
	 */
	void saveAnswerFile(File file) {
		if(!file.exists()){
			try {
				file.createNewFile();	
			} catch (IOException e) {
				logger.info("save answer file - {}", e.toString());
				myview.errorMessage("Model: saveAnswerFile: IOException1: " + e.getMessage());
			}
		}
		// Writes the whole answer text, replacing any earlier content of the file.
		if(file.canWrite()){
			try (FileWriter fw = new FileWriter(file)) {
				fw.write(myview.getAnswers());
			} catch (IOException e) {
				logger.info("write answer file - {}", e.toString());
				myview.errorMessage("Model: saveAnswerFile: IOException2: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Commands werden in der Datei gespeichert
	 * @param file Datei in der die commands gespeichert werden sollen
	 */
	void saveCommandsFile(File file) {
		try{
			settings.saveCommands(file, myview.getCommands());
			// The saved file becomes the target of later saveLastCommandFile calls.
			lastLoadedCommandFile = file;
			myview.setCommandFileLoaded(file.getName());
		}catch(Exception e){
			logger.info("save commands file - {}", e.toString());
			myview.errorMessage(e.getMessage());
		}
	}
	
	/**
	 * Commands werden in der zuletzt geladenen Datei gespeichert
	 */
	void saveLastCommandFile() {
		if(null != lastLoadedCommandFile){
			try{
				settings.saveCommands(lastLoadedCommandFile, myview.getCommands());
			}catch(Exception e){
				logger.info("save commands - {}", e.toString());
				myview.errorMessage(e.getMessage());
			}
		}else{
			myview.errorMessage("Keine Command Datei geladen");
		}
	}
	
	/**
	 * Das Setting wird geladen und gesetzt
	 */
	void loadSettings() {
		try{
			settings.loadSettings(configFile);
			// View wird entsprechend geändert
			String comment = settings.getCommentChar();
			// Only the first character is used; null or empty leaves the view's comment character
			// unchanged.
			if((null != comment)&&(!comment.isEmpty())){
				myview.setCommentChar(comment.charAt(0));
			}
			myview.setCommands(settings.getCommands(), true);
			myview.setSelectedCommandBefore(settings.isSelectedCommandBefore());
			myview.setCommandBefore(settings.getCommandBefore());
			myview.setSelectedCommandBeforeHex(settings.isSelectedCommandBeforeHex());
			myview.setSelectedCommandAfter(settings.isSelectedCommandAfter());
			myview.setCommandAfter(settings.getCommandAfter());
			myview.setSelectedCommandAfterHex(settings.isSelectedCommandAfterHex());
			myview.setSelectedAnswerShowCommand(settings.isSelectedAnswerShowCommand());
			myview.setSelectedAnswerTimestamp(settings.isSelectedAnswerTimeStamp());
		} catch (Exception e) {
			logger.info("load settings - {}", e.toString());
			myview.errorMessage(e.getMessage());
		}
	}

	/**
	 * Das Setting wird gespeichert
	 */
	void saveSettings() {
		// View values are copied into settings first so the file holds the state on screen.
		settings.setCommentChar(myview.getCommentChar());
		settings.setCommands(myview.getCommands());
		settings.setSelectedCommandBefore(myview.isSelectedCommandBefore());
		settings.setSelectedCommandBeforeHex(myview.isSelectedCommandBeforeHex());
		settings.setCommandBefore(myview.getCommandBefore());
		settings.setSelectedCommandAfter(myview.isSelectedCommandAfter());
		settings.setSelectedCommandAfterHex(myview.isSelectedCommandAfterHex());
		settings.setCommandAfter(myview.getCommandAfter());
		settings.setSelectedAnswerShowCommand(myview.isSelectedAnswerShowCommand());
		settings.setSelectedAnswerTimeStamp(myview.isSelectedAnswerTimestamp());
		try{
			settings.saveSettings(configFile);
		}catch(Exception e){
			logger.info("save settings - {}", e.toString());
			myview.errorMessage(e.getMessage());
		}		
	}
	
	/**
	 * Gibt die Settings Klasse zurück
	 * @return settings
	 */
	public Settings getSettings(){
		return settings;
	}
	
	/**
	 * Eine Auflistung der COM-Ports
	 */
	String[] getSerialPorts(){
		try {
			return Rs232Connection.getSerialPorts();
		} catch (UnsatisfiedLinkError e){
			// no native librarys found
			return null;
		} catch (Exception e) {
			// no device found
			return null;
		}					
	}
	
	/**
	 * Funktion zum Auslesen von USB Geräten
	 */
	ArrayList<JD2XX.DeviceInfo> getUSBDevices(){
		try{
			return UsbConnection.getUSBDevices();
		} catch (UnsatisfiedLinkError e){
			// no native librarys found
			return null;
		} catch (CommConnectionException e) {
			// no device found connected
			return new ArrayList<JD2XX.DeviceInfo>();
		}
	}
	

	/**
	 * Baut Verbindung zum Reader über Serial auf
	 * startet den recvThread 
	 * 
	 * @param serialPort Name des Gerätes
	 * @param baudrate Baudrate für die Übertragung
	 */
	void initSerialConnection(String serialPort, int baudrate){
		// While connected, further init calls do nothing until closeConnection() runs.
		if (!this.isInit) {
			connection = new Rs232Connection(serialPort, baudrate, getSettings().getSerialDataBit(), 
					getSettings().getSerialStopBit(), getSettings().getSerialParity(), 
					getSettings().getSerialFlowControl());
			try {
				// A short receive timeout lets recv() return regularly, so the receive loop can
				// see halt() without waiting for data.
				connection.setRecvTimeout(1);
				connection.connect();
				// Set only after connect() succeeds; a failed attempt leaves isInit false so a new
				// attempt is allowed.
				isInit = true;
				recvThread = new RecvThread(connection, myview);				
			    recvThread.start();
			    myview.setConnectionState(true, "Connected");
			} catch (CommConnectionException e) {
				myview.setConnectionState(false, "Disconnected");
				logger.info("init serial connection - {}", e.getErrorDescription());
				myview.errorMessage(e.getMessage());
			}

		}
	}
	
	/**
	 * Baut Verbindung zum Reader über Ethernet auf
	 * startet den recvThread 
	 * 
	 * @param ipaddress Ip Adresse des Readers
	 * @param port Port, auf dem der Reader auf Verbindungen wartet
	 */
	void initEthernetConnection(String ipaddress, int port){
		if (!this.isInit) {			
			connection = new TcpConnection(ipaddress, port);
			// 10 sekunden timeout
			connection.setConnectionTimeout(10000);
			try {
				connection.setRecvTimeout(1);
				connection.connect();	
				isInit = true;
				recvThread = new RecvThread(connection, myview);				
			    recvThread.start();		
			    myview.setConnectionState(true, "Connected");
			} catch (CommConnectionException e) {
				myview.setConnectionState(false, "Disconnected");
				logger.info("init ethernet connection - {}", e.getErrorDescription());
				myview.errorMessage("EthernetConnection: no device found");
			}

		}
	}

	/**
	 * Baut Verbindung zum Reader über USB auf
	 * startet den recvThread 
	 * 
	 * @param usbDevice Gerätebezeichnung, die Seriennummer steht in Klammern am Ende
	 * @param baudrate Baudrate für die Übertragung
	 */
	void initUSBConnection(String usbDevice, int baudrate){
		if (!this.isInit) {			
			try {
				// The serial number is taken from after the first "(" up to the last character,
				// e.g. "Reader (A1B2)" gives "A1B2".
				String serialnumber = usbDevice.substring(usbDevice.indexOf("(")+1, usbDevice.length() -1);
				connection = new UsbConnection(serialnumber, baudrate);
				connection.setRecvTimeout(1);
				connection.connect();	
				isInit = true;
				recvThread = new RecvThread(connection, myview);				
			    recvThread.start();
			    myview.setConnectionState(true, "Connected");
			} catch (CommConnectionException e) {
				myview.setConnectionState(false, "Disconnected");
				logger.info("init usb connection - {}", e.getErrorDescription());
				myview.errorMessage("USBConnection: " + e.getMessage());
			}

		}
	}
	
	/**
	 * Verbindung zum Reader wird beendet
	 * der recvThread wird gestoppt
	 */
	void closeConnection(){
		if(this.isInit){			
			// Stop the receive loop first, then give it 50 ms to leave recv() before the
			// connection is closed under it.
			recvThread.halt();	
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				connection.disconnect();
			} catch (CommConnectionException e) {
				logger.debug("close connection - {}", e.getErrorDescription());
				myview.errorMessage("Model: closeConnection: CommConnectionException: " + e.getMessage());
			}
			myview.setConnectionState(false, "Disconnect");
			this.isInit = false;
		}
	}
	
	/**
	 * Command wird gesendet
	 * @param command Daten die gesendet werden sollen
	 */
	void sendCommand(String command) {
		// The command is echoed to the view even when it is empty; an empty string is never sent.
		myview.addCommand(command);
		try{
			if(0 < command.length()){
				connection.send(command);
			}
		}catch(CommConnectionException e){
			logger.info("send command - {}", e.getErrorDescription());
			// This one error message only suppresses the dialog; the connection is still closed.
			if(!e.getMessage().equals("Software caused connection abort: socket write error")){
				myview.errorMessage("Model: sendCommand: CommConnectionException: " + e.getMessage());
			}
			this.closeConnection();
		}
		
	}
	
	/**
	 * Command wird gesendet
	 * @param command bytes die gesendet werden sollen
	 */
	void sendCommand(byte[] command) {
		myview.addCommand(new String(command));
		try{
			connection.send(command);
		}catch(CommConnectionException e){
			logger.info("send command - {}", e.getErrorDescription());
			if(!e.getMessage().equals("Software caused connection abort: socket write error")){
				myview.errorMessage("Model: sendCommand: CommConnectionException: " + e.getMessage());
			}
			this.closeConnection();
		}
	}
	
	/**
	 * Zero-padded "HH:mm:ss", with ".SSS" when millis are enabled, e.g. 9:05:07 and 42 ms gives
	 * "09:05:07.042".
	 */
	public String getFormattedTimeLog(Calendar cal){
		StringBuilder buffer = new StringBuilder(8);
		int tmp = cal.get(Calendar.HOUR_OF_DAY);
		if (tmp < 10){
			buffer.append('0');
		}
		buffer.append(tmp);
		tmp = cal.get(Calendar.MINUTE);
		if (tmp < 10){
			buffer.append(":0");
		}else{
			buffer.append(':');
		}
		buffer.append(tmp);
		tmp = cal.get(Calendar.SECOND); 
		if (tmp < 10){
			buffer.append(":0");
		}else{
			buffer.append(':');
		}
		buffer.append(tmp);
		
		if(this.settings.isSelectedAnswerShowMillis()){
			tmp = cal.get(Calendar.MILLISECOND);
			if (tmp < 10){
				buffer.append(".00");
			}else if (tmp < 100){
				buffer.append(".0");
			}else{
				buffer.append(".");
			}
			buffer.append(tmp);
		}
		return buffer.toString();
	}
	
	/**
	 * Commands werden gesendet
	 * 
	 */
	void sendMultipleCommand(byte[][] command) {
		try{
			// A null array sends nothing and shows nothing.
			if(null != command){
				// Stops at the first failing send; earlier commands have already gone out and the
				// connection is closed.
				for (byte[] s : command){
					myview.addCommand(new String(s));
					connection.send(s);
				}
			}
		}catch(CommConnectionException e){
			logger.info("send multiple command - {}", e.getErrorDescription());
			if(!e.getMessage().equals("Software caused connection abort: socket write error")){
				myview.errorMessage("Model: sendCommand: CommConnectionException: " + e.getMessage());
			}
			this.closeConnection();
		}
		
	}
	
	/**
	 * Methode um einen CRC16 über die übergebenen Daten zu ermitteln
	 * @param data String der gebildet werden soll
	 * @return Die CRC16 Summe als 4-stelliger Hex String
	 */
	String getCRC(String data){
		byte datatmp[] = data.getBytes();
		int Byte_Counter;
		int Bit_Counter;
		int crc16;
		int polynom;

		// Reflected CRC-16 (polynomial 0x1021 bit-reversed to 0x8408), LSB first, start value
		// 0xFFFF, no final XOR. The value never exceeds 0xFFFF, so "%04X" always gives four
		// digits, high byte first.
		crc16 = 0xFFFF;
		polynom = 0x8408;

		for (Byte_Counter = 0; Byte_Counter < datatmp.length; Byte_Counter++) {
			crc16 ^= (datatmp[Byte_Counter]&0xFF);

			for (Bit_Counter = 0; Bit_Counter < 8; Bit_Counter++) {
				if (0 == (crc16 & 0x01)) {
					crc16 >>= 1;
				} else {
					crc16 = ((crc16 >> 1) ^ polynom);
				}
			}
		}
		return String.format("%04X",crc16);
	}
	
	/**
	 * Methode um einen CRC16 über den übergebenen String zu ermitteln
	 * @param data String from which the CRC will be calculated
	 * @return the calculated CRC16 value in Hex
	 */
	String getCRCHex(String data){
		// The first two characters are skipped before the hex digits are read.
		String commandTmp = data.substring(2);
		commandTmp=commandTmp.replaceAll("[^0-9a-fA-F]", "");
	
		//gerade Anzahl an Zeichen
		if(0 != (commandTmp.length()%2)){
			commandTmp = commandTmp.substring(0, commandTmp.length()-1) + 
					"0" + commandTmp.substring(commandTmp.length()-1);
		}
		byte[] array_command = new byte[commandTmp.length()/2];
		for(int i=0; i< array_command.length; i++){
			//in int, dann in byte da sonst Werte >127 negativ werden
			array_command[i] = (byte)Integer.parseInt((commandTmp.substring(2*i, 2*i+2)), 16);
		}	

		int Byte_Counter;
		int Bit_Counter;
		int crc16;
		int polynom;

		crc16 = 0xFFFF;
		polynom = 0x8408;

		for (Byte_Counter = 0; Byte_Counter < array_command.length; Byte_Counter++) {
			crc16 ^= (array_command[Byte_Counter]&0xFF);

			for (Bit_Counter = 0; Bit_Counter < 8; Bit_Counter++) {
				if (0 == (crc16 & 0x01)) {
					crc16 >>= 1;
				} else {
					crc16 = ((crc16 >> 1) ^ polynom);
				}
			}
		}
		// Low byte first, unlike getCRC: a CRC of 0x1234 is returned as "3412".
		return String.format("%02X%02X",(crc16&0xFF),((crc16>>8)&0xFF));
	}
}
