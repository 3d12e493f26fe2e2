package com.daldevo.it.juxviewer.skin;

import xss.it.juxviewer.SidePanel;

/** One entry of the side-panel rail. */
record RailEntry(SidePanel panel, String icon, String key) {
}
