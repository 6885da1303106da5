/*
 * Stand-in for the host editor's plug-in API: what a plug-in tells the host about its view.
 */
package com.lunatech.share.plugin;

public abstract class PluginViewInfo {
    public abstract String getAboutString();

    public abstract String getUsage();

    public abstract boolean supportsCustomization();

    public abstract PluginViewCustomizePanel getCustomizePanel();

    public abstract String[] getPropertiesNames();
}
