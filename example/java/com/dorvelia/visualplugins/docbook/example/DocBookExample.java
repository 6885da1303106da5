/*
 * Shows a DocBook file read-only in a Swing pane so that the plug-in views can run outside their
 * host editor. The constructor parses the file into a DOM and fills a styled document with append.
 * Each imagedata or audiodata element becomes one object character that carries its DOM element,
 * and a custom view factory creates the plug-in views for those characters. The media map ties
 * each DOM element to its character. DOM attribute mutations and applyMapping both go through
 * setAttributes, which restyles that one character so that its view updates. show builds the
 * frame, and its menu opens the customize panels that feed applyMapping.
 */
package com.dorvelia.visualplugins.docbook.example;

import com.dorvelia.visualplugins.docbook.DocBook_AudioData;
import com.dorvelia.visualplugins.docbook.DocBook_AudioDataInfo;
import com.dorvelia.visualplugins.docbook.DocBook_ImageData;
import com.dorvelia.visualplugins.docbook.DocBook_ImageDataInfo;
import com.lunatech.share.css.Value;
import com.lunatech.share.plugin.PluginView;
import com.lunatech.share.plugin.PluginViewCustomizePanel;
import com.lunatech.share.plugin.PluginViewInfo;
import com.lunatech.share.xml.XMLGrammar;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Plays the host editor's part: shows a DocBook file's text in a JEditorPane, with one character
 * for each imagedata and audiodata element drawn by the plug-in's views, and hands DOM attribute
 * changes on to those views.
 */
public class DocBookExample {
    /**
     * Kept in insertion order, so the menu lists imagedata before audiodata. The keys are also the
     * only element names that append turns into single characters.
     */
    public final Map<String, PluginViewInfo> plugins = new LinkedHashMap<>();
    public final JEditorPane pane = new JEditorPane();
    final XMLGrammar grammar;
    /**
     * The model shown in pane. append fills it once in the constructor; after that it changes only
     * through character attributes.
     */
    final DefaultStyledDocument text = new DefaultStyledDocument();
    /**
     * Holds a Position at each plug-in element's character. A Position follows edits, so its
     * offset stays right, and the LinkedHashMap keeps document order.
     */
    final Map<Element, Position> media = new LinkedHashMap<>();
    /** For each plug-in's element, the css Values that map its view's properties. */
    final Map<String, SimpleAttributeSet> mappings = new HashMap<>();

    public DocBookExample(File file) throws Exception {
	plugins.put("imagedata", new DocBook_ImageDataInfo());
	plugins.put("audiodata", new DocBook_AudioDataInfo());
	org.w3c.dom.Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	// The grammar reads the DTD from the file's URI, apart from the DOM parse, and is used only
	// for customize panels.
	grammar = new XMLGrammar(file.toURI().toString());
	append(dom.getDocumentElement());

	// The plain StyledEditorKit factory serves as the fallback for every element that is not a
	// plug-in character.
	final ViewFactory styled = new StyledEditorKit().getViewFactory();
	pane.setEditorKit(new StyledEditorKit() {
		public ViewFactory getViewFactory() {
		    return element -> {
			// Swing takes an element's name from its ElementNameAttribute, which attributes() sets
			// on each plug-in character. These cases therefore match exactly those characters, and
			// String.valueOf keeps a null name from making the switch throw.
			switch (String.valueOf(element.getName())) {
			case "imagedata": return new DocBook_ImageData(element);
			case "audiodata": return new DocBook_AudioData(element);
			default: return styled.create(element);
			}
		    };
		}
	    });
	pane.setDocument(text);
	// setCharacterAttributes acts on the document, so restyling still works while the user cannot
	// edit.
	pane.setEditable(false);

	((EventTarget)dom).addEventListener("DOMAttrModified", e -> {
		MutationEvent change = (MutationEvent)e;
		// Only the changed attribute is merged, with replace false, so the character keeps its
		// name, DOM_ELEMENT and any mapped values.
		SimpleAttributeSet a = new SimpleAttributeSet();
		a.addAttribute(change.getAttrName(), change.getNewValue());
		// The event target is the element that owns the attribute. For an element that is not in
		// media, setAttributes does nothing.
		setAttributes((Element)change.getTarget(), a, false);
	    }, false);
    }

    /**
     * Appends the text under the node: a plug-in's element as one character, a title or para
     * ends its line.
     */
    private void append(Node node) throws BadLocationException {
	if (node.getNodeType() == Node.TEXT_NODE) {
	    // Whitespace runs collapse to one space. For example, "\n  Some   text" becomes " Some
	    // text", and at the start of a line it becomes "Some text".
	    String s = node.getNodeValue().replaceAll("\\s+", " ");
	    int end = text.getLength();
	    // end == 0 is tested first, so getText never reads before offset 0.
	    if (end == 0 || text.getText(end - 1, 1).equals("\n"))
		s = s.stripLeading();
	    text.insertString(end, s, null);
	} else if (plugins.containsKey(node.getNodeName())) {
	    Element element = (Element)node;
	    int at = text.getLength();
	    // A single object replacement character stands for the whole element. Its children are not
	    // appended; the view reaches them through the DOM element held in the attributes.
	    text.insertString(at, "\ufffc", attributes(element));
	    media.put(element, text.createPosition(at));
	} else {
	    // Any other node contributes only its children. Comments and CDATA sections have none
	    // here, so they add nothing.
	    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		append(child);
	    // The newline comes after the children, so a para's text and its media share one line. The
	    // next block then starts after a newline, which is what lets leading spaces be stripped.
	    if (node.getNodeName().equals("title") || node.getNodeName().equals("para"))
		text.insertString(text.getLength(), "\n", null);
	}
    }

    /**
     * The name picks the view in the factory, and DOM_ELEMENT lets getDOMElement find the node.
     * The current mapping for the element name adds the view's property values.
     */
    private AttributeSet attributes(Element element) {
	SimpleAttributeSet a = new SimpleAttributeSet();
	a.addAttribute(AbstractDocument.ElementNameAttribute, element.getNodeName());
	a.addAttribute(PluginView.DOM_ELEMENT, element);
	AttributeSet mapping = mappings.get(element.getNodeName());
	if (mapping != null)
	    a.addAttributes(mapping);
	return a;
    }

    /**
     * Changing a Swing element's attributes makes its view get editUpdate.
     */
    private void setAttributes(Element element, AttributeSet a, boolean replace) {
	Position at = media.get(element);
	if (at != null)
	    text.setCharacterAttributes(at.getOffset(), 1, a, replace);
    }

    /**
     * Makes the customize panel's result the css Values of every element of that name; a property
     * left out goes back to its default.
     */
    public void applyMapping(String elementName, AttributeSet result) {
	// Any panel value is turned into a string and wrapped in a Value. customizePanel unwraps it
	// with getValueAsString, so a round trip keeps the string.
	SimpleAttributeSet mapping = new SimpleAttributeSet();
	for (Enumeration<?> names = result.getAttributeNames(); names.hasMoreElements(); ) {
	    Object name = names.nextElement();
	    mapping.addAttribute(name, new Value(String.valueOf(result.getAttribute(name))));
	}
	// An earlier mapping is replaced wholesale, which is how a property left out returns to its
	// default.
	mappings.put(elementName, mapping);
	for (Element element : media.keySet())
	    if (element.getNodeName().equals(elementName))
		setAttributes(element, attributes(element), true);
    }

    /**
     * The customize panel, set up with the current mapping as strings and the DTD's grammar.
     */
    public PluginViewCustomizePanel customizePanel(String elementName) {
	// elementName must be a key of plugins.
	PluginViewCustomizePanel panel = plugins.get(elementName).getCustomizePanel();
	SimpleAttributeSet current = new SimpleAttributeSet();
	// Before any applyMapping, the panel starts from an empty set.
	AttributeSet mapping = mappings.getOrDefault(elementName, new SimpleAttributeSet());
	for (Enumeration<?> names = mapping.getAttributeNames(); names.hasMoreElements(); ) {
	    Object name = names.nextElement();
	    // The cast holds because applyMapping stores only Value objects.
	    current.addAttribute(name, ((Value)mapping.getAttribute(name)).getValueAsString());
	}
	panel.setElement(elementName, current, grammar);
	return panel;
    }

    private void showInfo(JFrame frame, String elementName) {
	PluginViewInfo info = plugins.get(elementName);
	String about = info.getAboutString() + "\n" + info.getUsage();
	if (!info.supportsCustomization()) {
	    JOptionPane.showMessageDialog(frame, about, elementName, JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	Object[] choices = {"Customize...", "Close"};
	// Close is the default choice. Any answer but the first, including closing the dialog
	// (CLOSED_OPTION, -1), leaves without customizing.
	if (JOptionPane.showOptionDialog(frame, about, elementName, JOptionPane.DEFAULT_OPTION,
					 JOptionPane.INFORMATION_MESSAGE, null, choices, choices[1]) != 0)
	    return;
	PluginViewCustomizePanel panel = customizePanel(elementName);
	// Only OK applies the panel's attributes; cancelling discards the panel.
	if (JOptionPane.showConfirmDialog(frame, panel, "Customize " + elementName,
					  JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
	    == JOptionPane.OK_OPTION)
	    applyMapping(elementName, panel.getAttributes());
    }

    public void show(String title) {
	JFrame frame = new JFrame(title);
	JMenu menu = new JMenu("Plug-ins");
	for (String elementName : plugins.keySet())
	    menu.add(elementName).addActionListener(e -> showInfo(frame, elementName));
	JMenuBar bar = new JMenuBar();
	bar.add(menu);
	frame.setJMenuBar(bar);
	frame.add(new JScrollPane(pane));
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.setSize(640, 400);
	frame.setVisible(true);
    }

    public static void main(String[] args) throws Exception {
	File file = new File(args[0]);
	// Everything is built and shown on the event thread. A checked exception is wrapped here, and
	// invokeAndWait then rethrows it from main inside an InvocationTargetException.
	SwingUtilities.invokeAndWait(() -> {
		try {
		    new DocBookExample(file).show(file.getName());
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
    }
}
