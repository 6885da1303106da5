/*
 * Stand-in for the host editor's plug-in API: the change event that a plug-in view receives.
 */
package com.lunatech.share.event;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;

public class XtendedMultipleEvent {
    private final DocumentEvent change;

    public XtendedMultipleEvent(DocumentEvent change) {
	this.change = change;
    }

    /**
     * Whether the attributes of the element are among the changes: an attribute change covers
     * the range of every element whose attributes it sets.
     */
    public boolean hasChangedAttributes(Element element) {
	return change.getOffset() < element.getEndOffset()
	    && element.getStartOffset() < change.getOffset() + change.getLength();
    }
}
