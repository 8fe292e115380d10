/*
 * A modal picker that lists network devices found by two UDP discovery calls and returns the
 * address the user chooses. showDialog gathers the entries into data, then builds either a list
 * with OK and Cancel or a "no devices found" notice. It then blocks in setVisible until dispose
 * and returns retval. retval stays null unless OK or a double-click picks an entry.
 */
package com.braretec.comterm;

import com.braretec.lib.connection.EthernetDevice;
import com.braretec.lib.connection.UdpConnection;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dialog_EthernetDevice extends JDialog implements ActionListener, MouseListener {

  private static final long serialVersionUID = 1L;

  private Logger logger = LoggerFactory.getLogger(Dialog_EthernetDevice.class);

  /**
   * Stays null on Cancel, on the notice's OK and on window close.
   */
  private String retval=null;
  private JScrollPane sp_list=new JScrollPane();
  private JList<String> mylist = new JList<>();
  /**
   * Backs the JList, so list indexes are the same as data indexes.
   */
  private Vector<String> data=new Vector<String>();

  public String showDialog(JDialog parent){
    setModalityType(JDialog.DEFAULT_MODALITY_TYPE);

    setTitle("Ethernet Devices");

    URL url = getClass().getResource(ResourceDefines.BRARETEC_ICON_FILE);
    if (null != url) {
      setIconImage(new ImageIcon(url).getImage());
    } else {
      logger.info("Error! Could not load Image Icon");
    }

    // Each discovery call has its own try, so a failure is logged and skipped without stopping the
    // other search.
    try {
      List<EthernetDevice> list_braretec = UdpConnection.getBraretecEthernetDevices(500);
      for (EthernetDevice device : list_braretec) {
        // The entries from this search read "ip (name)", while those from the second search are a
        // bare IP.
        data.add(device.getIPAddress()+" ("+device.getDeviceName()+")");
      }
    } catch (IOException e1) {
      logger.debug("list braretec devices - {}", e1.getMessage());
    }
    try {
      List<EthernetDevice> list_lantronix = UdpConnection.getLantronixEthernetDevices(500);
      for (EthernetDevice device : list_lantronix) {
        data.add(device.getIPAddress());
      }
    } catch (IOException e1) {
      logger.debug("list lantronix devices - {}", e1.getMessage());
    }

    if(data!=null&&data.size()>0){
      mylist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      mylist.addMouseListener(this);

      JButton b_ok=new JButton("OK");
      b_ok.setActionCommand("ok");
      b_ok.addActionListener(this);

      JButton b_cancel=new JButton("Cancel");
      b_cancel.setActionCommand("cancel");
      b_cancel.addActionListener(this);

      setLayout(null);

      mylist.setListData(data);
      // The first entry is preselected, so OK works without a click.
      mylist.setSelectedIndex(0);

      sp_list.setViewportView(mylist);

      GridBagLayout gbl = new GridBagLayout();
      setLayout(gbl);
      HelpFunction.addComponent(this, gbl, sp_list, 1, 0, 2, 1, 10, 10, 0, 10, 1d, 1d, 0, 0);
      HelpFunction.addComponent(this, gbl, b_ok, 2, 0, 1, 1, 10, 15, 10, 5, 1d, 0d, 0, 0);
      HelpFunction.addComponent(this, gbl, b_cancel, 2, 1, 1, 1, 10, 5, 10, 15, 1d, 0d, 0, 0);
      pack();
    } else {
      JLabel l_info=new JLabel("no devices found", JLabel.CENTER);
      JButton b_ok=new JButton("OK");
      // This OK sends "cancel", so retval stays null when no devices were found.
      b_ok.setActionCommand("cancel");
      b_ok.addActionListener(this);

      setLayout(null);
      setSize(180, 120);
      l_info.setBounds(10, 10, 160, 20);
      b_ok.setBounds(45, 50, 80, 20);
      add(l_info);
      add(b_ok);
    }

    setLocationRelativeTo(parent);
    setVisible(true);

    return retval;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    if(command.equals("ok")){
      int index=mylist.getSelectedIndex();
      if(index>=0) {
        String ip = data.get(index);
        if(ip.contains(" ")){
          ip=ip.substring(0, ip.indexOf(" "));
        }
        retval=ip;
        dispose();
      }
    }
    else if(command.equals("cancel")){
      dispose();
    }
  }

  /**
   * Registered only on the list, a double-click there does the same as OK.
   */
  public void mouseClicked(MouseEvent e) {
    if(2==e.getClickCount()) {
      int index=mylist.getSelectedIndex();
      if(index>=0) {
        String ip = data.get(index);
        if(ip.contains(" ")){
          ip=ip.substring(0, ip.indexOf(" "));
        }
        retval=ip;
        dispose();
      }
    }
  }
  /**
   * The other MouseListener methods are empty, because only clicks matter here.
   */
  public void mouseEntered(MouseEvent e) {
  }
  public void mouseExited(MouseEvent e) {
  }
  public void mousePressed(MouseEvent e) {
  }
  public void mouseReleased(MouseEvent e) {
  }
}
