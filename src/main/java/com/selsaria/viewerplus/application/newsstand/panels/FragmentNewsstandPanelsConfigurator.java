/*
 * Lets a newsstand fragment obtain its action bar label and the list of panels to show.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;

import java.util.List;

public interface FragmentNewsstandPanelsConfigurator{
    public String getActionBarLabel();
    public List<VPPanel> getPanels();
}
