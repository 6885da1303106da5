/*
 * Stand-in for the host editor's plug-in API: a style property's value.
 */
package com.lunatech.share.css;

public class Value {
    private final String value;

    public Value(String value) {
	this.value = value;
    }

    public String getValueAsString() {
	return value;
    }
}
