/*
 * Stand-in for the host editor's plug-in API: the grammar of a document, read from the
 * ATTLIST declarations of its DTD.
 */
package com.lunatech.share.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XMLGrammar {
    private final Map<String, List<String>> attributes = new HashMap<>();

    /**
     * Reads the DTD, internal subset included, of the document at this URI.
     */
    public XMLGrammar(String documentURI) throws Exception {
	DefaultHandler2 handler = new DefaultHandler2() {
		public void attributeDecl(String element, String attribute, String type,
					  String mode, String value) throws SAXException {
		    attributes.computeIfAbsent(element, e -> new ArrayList<>()).add(attribute);
		}
	    };
	SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
	parser.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
	parser.parse(documentURI, handler);
    }

    public Enumeration getAttributeNames(String elementName) {
	return Collections.enumeration(attributes.getOrDefault(elementName, List.of()));
    }
}
