/*
 * Describes the audio player plugin to the host with about and usage texts, offering no
 * customization panel and no properties.
 */
package com.dorvelia.visualplugins.docbook;

import com.lunatech.share.plugin.PluginViewCustomizePanel;
import com.lunatech.share.plugin.PluginViewInfo;

public class DocBook_AudioDataInfo extends PluginViewInfo {
    public DocBook_AudioDataInfo() {
    }

    public String getAboutString() {
        return "Sound player for docbook documents";
    }

    public String getUsage() {
        return "Use with AudioData elements";
    }

    public PluginViewCustomizePanel getCustomizePanel() {
        return null;
    }

    public boolean supportsCustomization() {
        return false;
    }
    /**
     * Returns null, not an empty array, when there are no properties.
     */
    public String[] getPropertiesNames() {
        return null;
    }
}
