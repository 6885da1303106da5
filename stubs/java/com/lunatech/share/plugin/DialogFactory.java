/*
 * Stand-in for the host editor's dialogs, as far as the plug-ins use them.
 */
package com.lunatech.share.plugin;

import com.lunatech.share.event.CancelException;
import com.lunatech.share.url.FileInfo;

import java.awt.Component;

import javax.swing.JFileChooser;

public class DialogFactory {
    /**
     * Asks for a file to open; cancelling throws CancelException.
     */
    public FileInfo showOpenDiag(String title, String id, Component parent) throws CancelException {
	JFileChooser chooser = new JFileChooser();
	chooser.setDialogTitle(title);
	if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
	    throw new CancelException();
	return new FileInfo(chooser.getSelectedFile());
    }
}
