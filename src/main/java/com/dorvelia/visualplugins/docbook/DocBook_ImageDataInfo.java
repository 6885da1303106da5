/*
 * Describes the image view to the plugin host and supplies a table for choosing which XML
 * attribute feeds each property in DocBook_ImageData.props. The table has one row per property, in
 * props order. setElement fills the mapping column from the current style attributes and offers
 * [Default], [Content] and the grammar's attribute names as choices. getAttributes turns the
 * edited rows back into an attribute set keyed by the same property names.
 */
package com.dorvelia.visualplugins.docbook;

import com.lunatech.share.plugin.PluginViewCustomizePanel;
import com.lunatech.share.plugin.PluginViewInfo;
import com.lunatech.share.xml.XMLGrammar;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class DocBook_ImageDataInfo extends PluginViewInfo{
    
    private static boolean DEBUG = false;

    public boolean supportsCustomization(){ return true; }

    public PluginViewCustomizePanel getCustomizePanel(){
	return new CustomizePanel(this);
    }	
    
    public String getAboutString(){
	return "Author: Example Authors \u00a9 Example Company 2003.\n";
    }
    
    public String getUsage(){
	return "For usage with DocBook DTD, tag 'imagedata' or whatever.\n"
	    +"So far, implemented attributes are: fileref,entityref, width, height and scale.\n";
    }

    /**
     * The shared array keeps property indices the same in the view and in this panel.
     */
    public String[] getPropertiesNames(){
	return DocBook_ImageData.props;
    }

    static class CustomizePanel extends PluginViewCustomizePanel {
	JTable table;
	JComboBox combo;
	DefaultTableModel model;
	
	String DEFAULT_STR = "[Default]";
	String TEXT_STR = "[Content]";
	private final DocBook_ImageDataInfo info;

	CustomizePanel(DocBook_ImageDataInfo info){
	    this.info = info;
	    
	    setLayout(new BorderLayout());
	    // Only the mapping column can be edited; property names stay fixed.
	    model = new DefaultTableModel(new String[]{"Property", "Mapping"},0){
		    public boolean isCellEditable(int row, int col){ return col!=0; }
		};
	    
	    table = new JTable(model);
	    table.getTableHeader().setReorderingAllowed(false);
	    
	    combo = new JComboBox();
	    
	    JComponent pane = new JScrollPane(table);
	    add( pane, BorderLayout.CENTER );
	    
	    
	    // Row i stands for props[i], which is the index that setElement and getAttributes rely on.
	    for (int i = 0; i < DocBook_ImageData.props.length; i++){
		    model.addRow(new Object[]{DocBook_ImageData.propsName[i],""});
		}
	    table.setRowHeight(table.getRowHeight()+8);
	    pane.setPreferredSize(table.getPreferredSize());
	    layout();
	    
	}
	
	/**
	 * Quotes are removed as in the view's lookup, and an unset property leaves its cell null.
	 */
	public void setElement(String s, AttributeSet a, XMLGrammar g){
	    for (int i=0; i<DocBook_ImageData.props.length; i++){
		String attName = (String)a.getAttribute(DocBook_ImageData.props[i]);
		if (attName != null && attName.startsWith("\"")
		    && attName.endsWith("\""))
		    attName = attName.substring(1,attName.length()-1);

		model.setValueAt(attName,i,1);
	    }

	    // set up the combo box selection
	    combo.removeAllItems();
	    combo.addItem(DEFAULT_STR);
	    combo.addItem(TEXT_STR);

	    if (DEBUG) System.err.println("setElement : grammar is " + g);

	    if (DEBUG) System.err.println("setElement : name is " + s);
	    if (g != null){
		Enumeration E = g.getAttributeNames(s);
		while (E.hasMoreElements()){
		    if (DEBUG) System.err.println("setElement" + E);
		    combo.addItem(E.nextElement());
		}
	    }

	    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(combo));
	    layout();
	}
	
	/**
	 * Each non-default row becomes one entry, e.g. a Width row set to "wd" maps the width property
	 * to "wd".
	 */
	public AttributeSet getAttributes(){
	    SimpleAttributeSet att = new SimpleAttributeSet();

	    for (int i = 0; i<model.getRowCount(); i++){
		Object value = model.getValueAt(i,1);
		if (DEBUG) System.err.println("get Att:" + DocBook_ImageData.props[i] + " -> " + value);
		// Empty and [Default] mappings are left out, so the view falls back to propsDefault.
		if (value != null && !(value.equals("") ) && !value.equals(DEFAULT_STR))
		    att.addAttribute(DocBook_ImageData.props[i], value);
	    }
	    return att;
	}
    }
}
