/*
 * Shows a modal dialog in which a ClassPropertyPanel lists the generators from classMappings,
 * sorted by ClassInfoComparator, for editing name mappings. OK replaces the whole contents of the
 * caller's nameMappings with the panel's result, while Cancel leaves them unchanged. A shared
 * label at the bottom lets the panel post status messages, shown with an icon.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class NameMappingDialog extends Dialog implements ActionListener {

	private Hashtable nameMappings;

	private JButton okButton = new JButton(decodeString("")), cancelButton = new JButton(Messages.CANCEL);

	ClassPropertyPanel propertyPanel;

	JLabel messageLabel = null;

	/**
	 * This instance initializer runs only after the static field below is set at class
	 * initialization. resourceBaseClass is therefore already NameMappingDialog.class, and the
	 * classForName branch is not taken unless that field has been set to null.
	 */
	ImageIcon messageIcon = new ImageIcon((resourceBaseClass == null ? (resourceBaseClass = classForName(decodeString(""))) : resourceBaseClass).getResource(decodeString("")));

	static Class resourceBaseClass = NameMappingDialog.class;

	NameMappingDialog(Frame frame, Hashtable classMappings, Hashtable nameMappings) {
		super(frame, true);

		this.setTitle(decodeString(""));

		this.nameMappings = nameMappings;
		this.setLayout(new BorderLayout());

		JPanel titledPanel = new JPanel();
		titledPanel.setBorder(BorderFactory.createTitledBorder(decodeString("")));

		messageLabel = new JLabel("", null, JLabel.LEFT);
		messageLabel.setAlignmentX(0);
		messageLabel.setFont(new Font(decodeString(""), Font.BOLD, 10));

		// The panel receives the same label, so it can post and clear messages through it.
		propertyPanel = new ClassPropertyPanel(nameMappings, messageLabel);

		titledPanel.setLayout(new BorderLayout());
		titledPanel.add(propertyPanel, decodeString(""));

		this.add(titledPanel, decodeString(""));

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		JPanel buttonPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.fill = GridBagConstraints.BOTH;
		// This replaces the previous insets, giving the message label a 10-pixel left indent. The
		// buttons are reset to 2 pixels on all sides.
		gbc.insets = new Insets(2, 10, 2, 2);
		buttonPanel.add(messageLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.EAST;
		buttonPanel.add(cancelButton, gbc);
		gbc.gridx = 2;
		buttonPanel.add(okButton, gbc);

		this.add(buttonPanel, decodeString(""));
		this.setSize(600, 400);

		// The values are copied into a Vector so they can be sorted. They are then added to the
		// panel in that sorted order.
		Vector classInfos = new Vector(classMappings.values());
		Collections.sort(classInfos, new ClassInfoComparator(this));
		for (int i = 0, n = classInfos.size(); i < n; i++) {
			ComWrapperGenerator gen = (ComWrapperGenerator) classInfos.get(i);
			propertyPanel.addClass(gen);
		}

		this.addWindowListener(new DialogWindowListener(this));
	}

	public void displayMessage(String message) {
		messageLabel.setText(message);
		messageLabel.setIcon(messageIcon);
	}

	public void clearMessage() {
		messageLabel.setText("");
		messageLabel.setIcon(null);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// The caller's table is emptied and then refilled, so mappings the panel no longer
			// returns are dropped.
			nameMappings.clear();
			nameMappings.putAll(propertyPanel.getNameMappings());
			dispose();
		}
		else if (e.getSource() == cancelButton) {
			dispose();
		}
	}

	/**
	 * Converts the checked ClassNotFoundException into a NoClassDefFoundError with the same
	 * message, so it can be used in a field initializer.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Uses the same position-mod-5 XOR scheme as NameChangeDialog, but with its own five
	 * constants.
	 */
	private static String decodeString(String source) {// Decodes an obfuscated string constant.
		char[] chars = source.toCharArray();
		char decoder = '\0';
		for (int j = 0; j < chars.length; j++) {
			switch (j % 5) {
				case 0:
					decoder = (char) 30;
					break;
				case 1:
					decoder = (char) 115;
					break;
				case 2:
					decoder = (char) 120;
					break;
				case 3:
					decoder = (char) 100;
					break;
				case 4:
					decoder = (char) 98;
					break;
			}
			chars[j] ^= decoder;
		}
		return new String(chars);
	}

}
