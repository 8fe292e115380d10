/*
 * Program entry point: chooses a settings directory, makes sure a default config file exists
 * there, configures log4j from that directory or from a bundled default, then starts the view. The
 * static initializer loads build properties from a classpath resource once, and getBuildProperty
 * reads them under a lock. main must call prepareConfigurationFolder before loadLog4j, because
 * loadLog4j resolves its file against SETTING_ROOT, which prepareConfigurationFolder sets.
 */
package com.braretec.comterm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetraTerm {
	
	private static final String PROPERTY_FILENAME = "/metraTerm.properties";
	
	private static final String CONFIG_FILE = "config.xml";
	private static Properties PROGRAM_PROPERTIES = null;
	private static Lock LOCK_PROPERTIES = new ReentrantLock();

	/**
	 * Set only by prepareConfigurationFolder, and also published as the system property
	 * setting.root.
	 */
	private static File SETTING_ROOT;
	private static final String LOG4J = "log4j.properties";
	
	static {
		// Lade Einstellungen aus Properties
		PROGRAM_PROPERTIES = new Properties();
		// An IOException is only printed, so any key that was not loaded makes getBuildProperty
		// return null.
		try (InputStream in = MetraTerm.class.getResourceAsStream(PROPERTY_FILENAME)) {
			PROGRAM_PROPERTIES.load(in);
		} catch (IOException e) {
			System.out.println("Problem loading metraTerm properties - " + e.getMessage());
		}
	}

	public static String getBuildProperty(String key) {
		LOCK_PROPERTIES.lock();
		try {
			return PROGRAM_PROPERTIES.getProperty(key);
		} finally {
			LOCK_PROPERTIES.unlock();
		}
	}

	public static void main(String[] args) {
		prepareConfigurationFolder();
		loadLog4j();
		View myview = new View();
		myview.init();
	}

	private static void prepareConfigurationFolder() {
		// Verzeichnis for config suchen
		if (!new File(LOG4J).exists() && !new File(CONFIG_FILE).exists()) {
			File home = new File(System.getProperty("user.home"));
			String os = System.getProperty("os.name").toLowerCase();
			String folderName = "brareTec/metraTerm";
			// On Windows the folder goes under AppData/Local when that exists; every other branch
			// uses a hidden folder of the same name in the home directory.
			if (os.indexOf("win") >= 0) {
				File local = new File(home, "Appdata/Local");
				if (local.exists()) {
					SETTING_ROOT = new File(local, folderName);
				} else {
					SETTING_ROOT = new File(home, "." + folderName);
				}
			} else if (os.indexOf("mac") >= 0) {
				SETTING_ROOT = new File(home, "." + folderName);
			} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") >= 0) {
				SETTING_ROOT = new File(home, "." + folderName);
			} else {
				SETTING_ROOT = new File(home, "." + folderName);
			}

			if (!SETTING_ROOT.exists()) {
				SETTING_ROOT.mkdirs();
			}
		} else {
			SETTING_ROOT = new File(".");
		}
		System.setProperty("setting.root", SETTING_ROOT.getAbsolutePath());

		// Default bereitstellen
		List<String> filesToCheck = new ArrayList<>();
		
		filesToCheck.add(CONFIG_FILE);

		for (String name : filesToCheck) {
			File file = new File(SETTING_ROOT, name);
			// An existing file is never overwritten; a missing one is copied from the bundled
			// /config/ resource of the same name.
			if (!file.exists()) {
				try (InputStream in = MetraTerm.class.getResourceAsStream("/config/" + name)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Lade die log4j properties aus dem config Verzeichnis
	 */
	public static void loadLog4j() {
		Logger log = LoggerFactory.getLogger(MetraTerm.class);
		File userLog4jPropertyFile = new File(SETTING_ROOT, LOG4J);
		// A log4j.properties in the settings root takes precedence; otherwise the bundled
		// classpath default is used.
		if (userLog4jPropertyFile.exists()) {
			PropertyConfigurator.configure(userLog4jPropertyFile.getAbsolutePath());
			if (log.isInfoEnabled()) {
				log.info("Loaded log4j property file: '" + userLog4jPropertyFile + "'");
			}
		} else {
			PropertyConfigurator.configure(MetraTerm.class.getResource("/" + LOG4J));
			if (log.isDebugEnabled()) {
				log.debug("Default log configuration loaded");
			}
		}
	}
}
