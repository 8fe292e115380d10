package com.braretec.comterm;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Hilfsfunktionen für das Layout
 */
class HelpFunction {

	/**
	 * Fügt eine Komponente mit GridBagConstraints in den Container ein. Die Komponente füllt ihre
	 * Zelle in beide Richtungen.
	 * 
	 * @param cont Container mit dem GridBagLayout gbl
	 * @param y Zeile, x Spalte, width und height die Anzahl der Spalten und Zeilen
	 * @param top, left, bottom, right Abstände (Insets)
	 * @param weightx, weighty Gewichtung beim Verteilen von freiem Platz
	 * @param ipadx, ipady innerer Abstand
	 */
	static void addComponent(Container cont, GridBagLayout gbl, Component c, int y, int x, int width, int height,
			int top, int left, int bottom, int right, double weightx, double weighty, int ipadx, int ipady) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.insets = new Insets(top, left, bottom, right);
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		gbc.ipadx = ipadx;
		gbc.ipady = ipady;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(c, gbc);
		cont.add(c);
	}
}
