/*
 * Stand-in for the host editor's plug-in API (not served by any registry): a view that the host
 * creates for one element of its document, with the host's services that the plug-ins call.
 */
package com.lunatech.share.plugin;

import com.lunatech.share.event.XtendedMultipleEvent;

import java.awt.Shape;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public abstract class PluginView extends View {
    /**
     * The Swing element's attribute that holds the DOM element behind it.
     */
    public static final String DOM_ELEMENT = "dom-element";

    private static DialogFactory dialogFactory = new DialogFactory();

    public PluginView(Element element) {
	super(element);
    }

    public org.w3c.dom.Element getDOMElement() {
	return (org.w3c.dom.Element)getElement().getAttributes().getAttribute(DOM_ELEMENT);
    }

    /**
     * Opens a file name or URL, resolved against the URI of the DOM document.
     */
    public InputStream urlToInputStream(String name) throws IOException {
	String base = getDOMElement().getOwnerDocument().getDocumentURI();
	URL url = base == null ? new File(name).toURI().toURL() : new URL(new URL(base), name);
	return url.openStream();
    }

    /**
     * Reads the stream on another thread, then hands the bytes, or null when reading failed, to
     * bytesReady on the event thread.
     */
    public void queueByteArray(final InputStream in) {
	new Thread(() -> {
	    byte[] bytes = null;
	    try {
		bytes = inputStreamToByteArray(in);
	    } catch (IOException e) {
	    }
	    final byte[] read = bytes;
	    SwingUtilities.invokeLater(() -> bytesReady(read));
	}, "PluginView reader").start();
    }

    protected void bytesReady(byte[] bytes) {
    }

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
	try (InputStream is = in) {
	    return is.readAllBytes();
	}
    }

    public static DialogFactory getDialogFactory() {
	return dialogFactory;
    }

    /**
     * The host hands its dialogs in here.
     */
    public static void setDialogFactory(DialogFactory factory) {
	dialogFactory = factory;
    }

    /**
     * Called whenever the attributes of this view's element change.
     */
    public abstract void editUpdate(XtendedMultipleEvent e, Shape allocation, ViewFactory f);

    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
	editUpdate(new XtendedMultipleEvent(e), a, f);
    }
}
