/*
 * Stand-in for the host editor's plug-in API: the panel in which the user maps a view's
 * properties.
 */
package com.lunatech.share.plugin;

import com.lunatech.share.xml.XMLGrammar;

import javax.swing.JPanel;
import javax.swing.text.AttributeSet;

public abstract class PluginViewCustomizePanel extends JPanel {
    public abstract void setElement(String elementName, AttributeSet mapping, XMLGrammar grammar);

    public abstract AttributeSet getAttributes();
}
