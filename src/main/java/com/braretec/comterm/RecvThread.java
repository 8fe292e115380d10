package com.braretec.comterm;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RecvThread erhält Daten
 * und schickt diese an den View
 *
 */
class RecvThread extends Thread {

	private Logger logger = LoggerFactory.getLogger(RecvThread.class);

	private volatile boolean _run;
	private ICommConnection _connection;
	private View myview;
	
	/**
	 * Initialisier Thread
	 * @param connection Verbindung die Nachrichten Empfangen soll
	 * @param view View, an den die Daten geschickt werden soll
	 */
	public RecvThread(ICommConnection connection, View view) {
		_connection = connection;
		myview = view;
	}
	
	public void run() 
	{
		int c;
		_run = true;
		// The loop ends only when halt() clears _run; a receive exception alone does not stop it.
		while(_run) {
			try {
				c = _connection.recv();
				// -1 means nothing arrived within the receive timeout.
				if (-1 != c) {
					// dataAvailable tells the view whether more bytes are already waiting.
					myview.addAnswer((char)c, _connection.dataAvailable(), 0);
				}
			} catch (CommConnectionException e) {
				logger.info("recv - {}", e.getErrorDescription());
				myview.closeConnection();
				myview.errorMessage(e.getErrorDescription().replaceAll("\\.", " - ") + e.getMessage());
			}
		}
	}
	
	public void halt() {
		_run = false;
	}
}
