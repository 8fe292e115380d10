/*
 * A modal dialog that lets the user connect to a reader over serial, Ethernet or USB, filled in
 * from the model's settings and writing the choices back to them on OK. showDialog stores the
 * model, builds and places the components, and then blocks in setVisible(true) until the dialog is
 * disposed, returning retval. The methods setSerial, setEthernet and setUSB each enable one group
 * of controls and disable the rest. Serial and USB search for hardware every time they are chosen;
 * they fall back to Ethernet when no port list comes back or when the USB listing throws. The
 * selected_* fields keep the saved names, so the combo boxes can select them again after a reload.
 */
package com.braretec.comterm;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.UsbConnection;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import jd2xx.JD2XX;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dialog_Connect extends JDialog implements ActionListener {

  private static final long serialVersionUID = 1L;

  private Logger logger = LoggerFactory.getLogger(Dialog_Connect.class);

  private JSeparator jSeparator0, jSeparator1;
  private JLabel l_selectinterface, l_serialports, l_serialbaud, l_ipadress, l_tcpport, l_usbdevice, l_usbbaud;
  private JRadioButton r_ethernet, r_serial, r_usb;
  private ButtonGroup buttonGroup1;
  private JComboBox<String> c_serialports, c_serialbaud, c_usbdevices, c_usbbaud;
  private JTextField t_tcpport, t_ipadress;
  private JButton b_accept, b_getEthernetDevices;
  /**
   * The saved port name from settings. setSerial uses it to select the matching entry after
   * reloading the port list, and getSelectedSerialPort returns it while the combo box has no
   * selection.
   */
  private String selected_SerialPort = "";
  /**
   * The saved USB entry, in the "description (serial)" form that setUSB builds. It is compared
   * with each built entry and returned while the combo box is empty.
   */
  private String selected_USBDevice = "";
  private String selected_SerialBaud = "";
  private String selected_USBBaud = "";

  private Model _model;
  /**
   * Stays 0 unless OK stores the settings. It is set to 1 before dispose, so showDialog returns it
   * once setVisible unblocks; closing the window returns 0.
   */
  private int retval=0;

  Dialog_Connect() {}

  /**
   * _model must be set before initComponents, because initComponents reads the settings. Bounds
   * come after creation, and components are added after their bounds are set.
   */
  public int showDialog(Model model, JFrame parent){
    _model=model;

    // The default modality type is application-modal, so setVisible(true) below blocks the caller
    // until dispose() runs in actionPerformed or the window is closed.
    setModalityType(JDialog.DEFAULT_MODALITY_TYPE);

    setTitle("Connect to reader");

    initComponents();
    setComponentsBounds();
    addComponents();

    setLocationRelativeTo(parent);
    setVisible(true);

    return retval;
  }

  private void initComponents() {
      setFont(new Font("Dialog", Font.PLAIN, 12));
      setBackground(Color.white);
      setForeground(Color.black);
      // With a null layout, each component shows only at the bounds given to it in
      // setComponentsBounds.
      setLayout(null);

      URL url = getClass().getResource(ResourceDefines.BRARETEC_ICON_FILE);
      if (null != url) {
        setIconImage(new ImageIcon(url).getImage());
      } else {
        logger.info("Error! Could not load Image Icon");
      }

      l_selectinterface =  new JLabel("Select Interface");

      jSeparator0=new JSeparator();

      r_serial=new JRadioButton("Serial");
      r_serial.setActionCommand("Serial");
      r_serial.addActionListener(this);

      l_serialports=new JLabel("COM Port:");
      l_serialbaud=new JLabel("Baudrate:");

      c_serialports=new JComboBox<String>();
      c_serialports.setBorder(null);

      // The serial and USB combo boxes share this one array but get separate models, so their
      // selections are independent. Both are editable, so the user can type a rate that is not in
      // the list.
      String[] baud = new String[] {"300", "600", "1200", "2400", "4800", "9600", "14400", "19200", "38400",
                                    "57600", "115200", "230400", "460800", "921600", "1024000"};
      c_serialbaud=new JComboBox<String>(new DefaultComboBoxModel<String>(baud));
      c_serialbaud.setEditable(true);

      r_ethernet=new JRadioButton("Ethernet");
      r_ethernet.setActionCommand("Ethernet");
      r_ethernet.addActionListener(this);

      l_ipadress=new JLabel("IP Address:");
      l_tcpport=new JLabel("TCP Port:");
      t_ipadress=new JTextField("");
      t_tcpport=new JTextField("0");

      r_usb=new JRadioButton("USB");
      r_usb.setActionCommand("USB");
      r_usb.addActionListener(this);

      l_usbdevice=new JLabel("Device:");
      l_usbbaud=new JLabel("Baudrate:");

      c_usbdevices=new JComboBox<String>();
      c_usbbaud=new JComboBox<String>(new DefaultComboBoxModel<String>(baud));
      c_usbbaud.setEditable(true);

      // The group makes the three radio buttons mutually exclusive.
      buttonGroup1=new ButtonGroup();
      buttonGroup1.add(r_serial);
      buttonGroup1.add(r_ethernet);
      buttonGroup1.add(r_usb);

      jSeparator1=new JSeparator();

      b_accept=new JButton("OK");
      b_accept.addActionListener(this);
      b_accept.setActionCommand("accept");

      b_getEthernetDevices=new JButton("Get");
      b_getEthernetDevices.addActionListener(this);
      b_getEthernetDevices.setActionCommand("getEthernetDevices");

      // Settings are applied only after every control exists. The interface is applied last,
      // because setSerial and setUSB reselect selected_SerialPort and selected_USBDevice, which
      // must already hold the saved values.
      setSelectedSerialPort(_model.getSettings().getSerialPort());
      setSelectedSerialBaud(_model.getSettings().getSerialBaud());
      setSelectedUSBDevice(_model.getSettings().getUSBDevice());
      setSelectedUSBBaud(_model.getSettings().getUSBBaud());
      setIPAdress(_model.getSettings().getEthernetIP());
      setTCPPort(_model.getSettings().getEthernetPort());
      setSelectedInterface(_model.getSettings().getSelectedInterface());
  }

  private void setComponentsBounds() {
      setSize(500, 390);
      l_selectinterface.setBounds(10, 10, 200, 20);
      jSeparator0.setBounds(10, 30, 480, 2);
      r_serial.setBounds(20, 40, 100, 20);
      l_serialports.setBounds(140, 40, 80,20);
      c_serialports.setBounds(230, 40, 240, 20);
      l_serialbaud.setBounds(140, 70, 80,20);
      c_serialbaud.setBounds(230, 70, 240, 20);
      r_ethernet.setBounds(20, 110, 100, 20);
      l_ipadress.setBounds(140, 110, 80, 20);
      l_tcpport.setBounds(140, 140, 80, 20);
      t_ipadress.setBounds(230, 110, 140, 20);
      b_getEthernetDevices.setBounds(390, 110, 80, 20);
      t_tcpport.setBounds(230, 140, 140, 20);
      r_usb.setBounds(20, 180, 100, 20);
      l_usbdevice.setBounds(140, 180, 80,20);
      c_usbdevices.setBounds(230, 180, 240, 20);
      l_usbbaud.setBounds(140, 210, 80,20);
      c_usbbaud.setBounds(230, 210, 240, 20);
      jSeparator1.setBounds(10, 250, 480, 2);
      b_accept.setBounds(20, 260, 100, 20);
  }

  private void addComponents() {
    add(l_selectinterface);
    add(jSeparator0);
    add(r_serial);
    add(l_serialports);
    add(c_serialports);
    add(l_serialbaud);
    add(c_serialbaud);
    add(r_ethernet);
    add(l_ipadress);
    add(l_tcpport);
    add(t_ipadress);
    add(b_getEthernetDevices);
    add(t_tcpport);
    add(r_usb);
    add(l_usbdevice);
    add(c_usbdevices);
    add(l_usbbaud);
    add(c_usbbaud);
    add(jSeparator1);
    add(b_accept);
  }

  /**
   * This needs no hardware search: it only switches which controls are enabled.
   */
  private void setEthernet(){
    r_serial.setSelected(false);
    r_usb.setSelected(false);
    r_ethernet.setSelected(true);

    l_ipadress.setEnabled(true);
    l_tcpport.setEnabled(true);
    t_ipadress.setEnabled(true);
    t_tcpport.setEnabled(true);
    b_getEthernetDevices.setEnabled(true);

    l_serialports.setEnabled(false);
    c_serialports.setEnabled(false);
    l_serialbaud.setEnabled(false);
    c_serialbaud.setEnabled(false);

    l_usbdevice.setEnabled(false);
    c_usbdevices.setEnabled(false);
    l_usbbaud.setEnabled(false);
    c_usbbaud.setEnabled(false);
  }

  private void setSerial(){
    // The wait cursor covers the port search; it is reset at the end of the method.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    r_serial.setSelected(true);
    r_usb.setSelected(false);
    r_ethernet.setSelected(false);

    l_ipadress.setEnabled(false);
    l_tcpport.setEnabled(false);
    t_ipadress.setEnabled(false);
    t_tcpport.setEnabled(false);
    b_getEthernetDevices.setEnabled(false);

    l_serialports.setEnabled(true);
    l_serialbaud.setEnabled(true);
    String[] ports = null;
    try {
      // On failure the error is shown and ports stays null, which leads to the Ethernet fallback
      // below.
      ports = Rs232Connection.getSerialPorts();
    } catch (CommConnectionException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "CommConnectionException", JOptionPane.ERROR_MESSAGE);
    }
    if (null != ports) {
      c_serialports.setModel(new DefaultComboBoxModel<String>(ports));
      // The loop has no break, so the last match wins. If nothing matches, the new model keeps its
      // first port selected.
      for (int i = 0; i < c_serialports.getItemCount(); i++) {
        if (c_serialports.getItemAt(i).equals(selected_SerialPort)) {
          c_serialports.setSelectedIndex(i);
        }
      }
      c_serialports.setEnabled(true);
      c_serialbaud.setEnabled(true);
    } else {
      // no serial ports available: disable the serial option and fall back to Ethernet
      r_serial.setEnabled(false);
      setEthernet();
    }

    l_usbdevice.setEnabled(false);
    c_usbdevices.setEnabled(false);
    l_usbbaud.setEnabled(false);
    c_usbbaud.setEnabled(false);

    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  private void setUSB(){
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    r_serial.setSelected(false);
    r_usb.setSelected(true);
    r_ethernet.setSelected(false);

    l_ipadress.setEnabled(false);
    l_tcpport.setEnabled(false);
    t_ipadress.setEnabled(false);
    t_tcpport.setEnabled(false);
    b_getEthernetDevices.setEnabled(false);

    l_serialports.setEnabled(false);
    c_serialports.setEnabled(false);
    l_serialbaud.setEnabled(false);
    c_serialbaud.setEnabled(false);

    l_usbdevice.setEnabled(true);
    l_usbbaud.setEnabled(true);

    // Obtain a list of the USB devices.
    List<JD2XX.DeviceInfo> devices;
    try {
      devices = UsbConnection.getUSBDevices();
      // Walking backward lets remove(i) shift only entries that have already been checked. Devices
      // with an empty description are dropped.
      int i=devices.size();
      while (--i>=0) {
        if (devices.get(i).description.isEmpty()) {
          devices.remove(i);
        }
      }
    } catch (CommConnectionException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "CommConnectionException", JOptionPane.ERROR_MESSAGE);
      // USB is disabled for the rest of the dialog's life. The cursor is reset here because the
      // return skips the reset at the end of the method.
      r_usb.setEnabled(false);
      setEthernet();
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      return;
    }
    // Each entry reads "description (serial)": description "X" and serial "123" give "X (123)".
    // index stays 0 when the saved entry is not found, so the first device is shown. An empty list
    // uses -1, which clears the selection.
    String[] deviceList = new String[devices.size()];
    int index=0;
    if (0!=devices.size()) {
      StringBuffer tmp = new StringBuffer();
      for (int i = 0; i < devices.size(); i++) {
        tmp.setLength(0);
        tmp.append(devices.get(i).description);
        tmp.append(" (");
        tmp.append(devices.get(i).serial);
        tmp.append(")");
        deviceList[i] = tmp.toString();
        if (selected_USBDevice.equals(deviceList[i])) {
          index=i;
        }
      }
    } else {
      index=-1;
    }
    c_usbdevices.setModel(new DefaultComboBoxModel<String>(deviceList));
    c_usbdevices.setSelectedIndex(index);
    c_usbdevices.setEnabled(true);
    c_usbbaud.setEnabled(true);

    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Gives the strings stored in settings. It returns "" when no radio button is selected, for
   * example after an unknown saved interface.
   */
  private String getSelectedInterface(){
    if(r_serial.isSelected()) return "serial";
    if(r_ethernet.isSelected()) return "ethernet";
    if(r_usb.isSelected()) return "usb";
    return "";
  }

  /**
   * An unknown value selects nothing, and every control stays enabled as created.
   */
  private void setSelectedInterface(String iface){
    if(iface.equals("serial")) setSerial();
    else if(iface.equals("ethernet")) setEthernet();
    else if(iface.equals("usb")) setUSB();
  }

  /**
   * Falls back to the saved name when the port list was never loaded or is empty, so accepting
   * with another interface keeps the saved port.
   */
  private String getSelectedSerialPort(){
    if(null==c_serialports.getSelectedItem()) return selected_SerialPort;
    return (String)c_serialports.getSelectedItem();
  }

  private void setSelectedSerialPort(String port){
     selected_SerialPort=port;
  }

  private String getSelectedSerialBaud(){
    return (String)c_serialbaud.getSelectedItem();
  }

  /**
   * Uses a prefix match with no break, so the last entry that starts with the value wins. Saved
   * "2" matches "2400" and "230400" and ends on "230400". A value matching no entry, such as a
   * typed "250000", leaves the default first entry "300".
   */
  private void setSelectedSerialBaud(String baud){
    selected_SerialBaud=baud;
    for (int i = 0; i < c_serialbaud.getItemCount(); i++) {
      if (c_serialbaud.getItemAt(i).startsWith(selected_SerialBaud)) {
        c_serialbaud.setSelectedIndex(i);
      }
    }
  }

  private String getIPAdress(){
    return t_ipadress.getText();
  }

  private void setIPAdress(String ip){
    t_ipadress.setText(ip);
  }

  private int getTCPPort(){
    return Integer.parseInt(t_tcpport.getText(), 10);
  }

  /**
   * Text of zero to five digits is returned as is, including "", and anything else becomes "0".
   * The range is checked only in checkSetting, which runs for Ethernet alone.
   */
  private String getTCPPortS(){
    String port_pattern = "\\d{0,5}";
    if(Pattern.matches(port_pattern, t_tcpport.getText())){
      //port is ok
      return t_tcpport.getText();
    }
    return "0";
  }

  private void setTCPPort(String port){
    t_tcpport.setText(port);
  }

  /**
   * Falls back to the saved entry when the device list is empty or was never loaded.
   */
  private String getSelectedUSBDevice(){
    if(null==c_usbdevices.getSelectedItem()) return selected_USBDevice;
    return (String)c_usbdevices.getSelectedItem();
  }

  private void setSelectedUSBDevice(String device){
    selected_USBDevice=device;
  }

  private String getSelectedUSBBaud(){
    return (String)c_usbbaud.getSelectedItem();
  }

  /**
   * Same prefix matching as setSelectedSerialBaud: the last entry starting with the saved value is
   * selected.
   */
  private void setSelectedUSBBaud(String baud){
    selected_USBBaud=baud;
    for (int i = 0; i < c_usbbaud.getItemCount(); i++) {
      if (c_usbbaud.getItemAt(i).startsWith(selected_USBBaud)) {
        c_usbbaud.setSelectedIndex(i);
      }
    }
  }

  /**
   * Only the port is checked (1 to 5 digits, at most 65535), not the IP address. A false result
   * leaves the dialog open after the warning.
   */
  boolean checkSetting(){
    boolean validPort;
    String port_pattern = "\\d{1,5}";
    // The && makes parseInt run only on text of one to five digits, which can't overflow an int.
    // "70000" passes the pattern but fails the range check, while "65535" passes both.
    validPort=Pattern.matches(port_pattern, t_tcpport.getText()) && Integer.parseInt(t_tcpport.getText()) <= 65535;
    if(!validPort) {
      JOptionPane.showMessageDialog(this, "wrong ip port", "Error", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return true;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The commands are the action command strings set on the radio buttons and buttons in
    // initComponents.
    String command = e.getActionCommand();

    if(command.equals("accept")){
        // Only Ethernet is validated. Both branches write all seven settings, so the values for
        // the interfaces not chosen are saved as well.
        if(this.getSelectedInterface().equals("ethernet")){
          if(checkSetting()){
            _model.getSettings().setSelectedInterface(this.getSelectedInterface());
            _model.getSettings().setSerialPort(getSelectedSerialPort());
            _model.getSettings().setSerialBaud(getSelectedSerialBaud());
            _model.getSettings().setUSBDevice(getSelectedUSBDevice());
            _model.getSettings().setUSBBaud(getSelectedUSBBaud());
            _model.getSettings().setEthernetIP(getIPAdress());
            _model.getSettings().setEthernetPort(getTCPPortS());
            retval = 1;
            dispose();
          }
        }
        else {
          _model.getSettings().setSelectedInterface(this.getSelectedInterface());
          _model.getSettings().setSerialPort(getSelectedSerialPort());
          _model.getSettings().setSerialBaud(getSelectedSerialBaud());
          _model.getSettings().setUSBDevice(getSelectedUSBDevice());
          _model.getSettings().setUSBBaud(getSelectedUSBBaud());
          _model.getSettings().setEthernetIP(getIPAdress());
          _model.getSettings().setEthernetPort(getTCPPortS());
          retval = 1;
          dispose();
        }
    }
    else if(command.equals("Serial")){
      setSerial();
    }
    else if(command.equals("Ethernet")){
      setEthernet();
    }
    else if(command.equals("USB")){
      setUSB();
    }
    else if(command.equals("getEthernetDevices")){
      // The picker is modal and returns null on Cancel or close. A picked address replaces the IP
      // text and sets the port field to "10001", overwriting what was typed.
      Dialog_EthernetDevice tmp = new Dialog_EthernetDevice();
      String ip = tmp.showDialog(this);
      if(ip!=null){
        t_ipadress.setText(ip);
        t_tcpport.setText("10001");
      }
      tmp.dispose();
    }
  }
}
