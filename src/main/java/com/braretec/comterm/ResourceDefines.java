/*
 * Holds fixed resource path strings as public constants; each begins with a slash and none is
 * changed at runtime.
 */
package com.braretec.comterm;

/**
 * Pfade der Programm-Ressourcen
 */
public class ResourceDefines {
	public static final String BRARETEC_LOG_CONFIGURAION_FILE = "/log4j.properties";
	public static final String BRARETEC_ICON_FILE = "/brareTec_wellen.png";
	public static final String BRARETEC_LOGO_FILE = "/logo_braretec_trans.gif";
	public static final String DEFAULT_SETTING = "/ProgramSetting.xml";
}
