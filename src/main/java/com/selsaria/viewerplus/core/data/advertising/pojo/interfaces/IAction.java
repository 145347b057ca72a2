package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Map;

/**
 * What a tap on a banner does. Types: WEBPAGE and VIDEO (definition key "URL") and APP_SECTION
 * (definition key "section": SUBSCRIPTIONS, LOGIN, REGISTRATION, SETTINGS or WEBSITE).
 */
public interface IAction {

    String getType();

    Map<String, String> getDefinition();
}
