/*
 * Stand-in for the host editor's plug-in API: a plug-in view that shows a Swing component in the
 * text, laid out and painted by a javax.swing.text.ComponentView.
 */
package com.lunatech.share.plugin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.View;

public abstract class ComponentPluginView extends PluginView {
    private final ComponentView delegate;

    public ComponentPluginView(Element element) {
	super(element);
	delegate = new ComponentView(element) {
		protected Component createComponent() {
		    return ComponentPluginView.this.createComponent();
		}
	    };
    }

    public abstract Component createComponent();

    public void setParent(View parent) {
	super.setParent(parent);
	delegate.setParent(parent);
    }

    public void paint(Graphics g, Shape a) {
	delegate.paint(g, a);
    }

    public float getPreferredSpan(int axis) {
	return delegate.getPreferredSpan(axis);
    }

    public float getAlignment(int axis) {
	return delegate.getAlignment(axis);
    }
}
