/*
 * Relative web-app paths shared by implementing classes: the folder where generated HTML pages are
 * written and served, and the stylesheets linked into each page.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

public interface PathConstants {
	public static final String PATH_TO_PRINT_FOLDER = "static_includes/printFolder";
	public static final String STYLES_CSS_FILE = "static_includes/css/mdo/styles.css";
	public static final String IESTYLES_CSS_FILE = "static_includes/css/mdo/iestyles.css";
	public static final String BB_MDO_CSS_FILE = "static_includes/css/mdo/bb-mdo.css";
	public static final String MEERKAT_CSS_FILE = "static_includes/css/meerkat.css";
	public static final String PRINTVIEWSTATE_CSS_FILE = "static_includes/css/mdo/printviewState.css";
	/**
	 * initializeSb emits one link tag per entry in this order.
	 */
	public static final String[] CSS_FILES = new String[]{STYLES_CSS_FILE,IESTYLES_CSS_FILE,BB_MDO_CSS_FILE,MEERKAT_CSS_FILE,PRINTVIEWSTATE_CSS_FILE};
}
