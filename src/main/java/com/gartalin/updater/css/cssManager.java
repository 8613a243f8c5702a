/*
 * Resolves stylesheet resources stored beside this class into URL strings for a JavaFX scene;
 * GetAllStyleSheets returns only Main.css.
 */
package com.gartalin.updater.css;

import java.util.ArrayList;
import java.util.List;

public class cssManager {

	public static final List<String> GetAllStyleSheets() {
		List<String> sheets = new ArrayList<String>();
		sheets.add(cssManager.class.getResource("Main.css").toExternalForm());
		return sheets;
	}

	public static final String GetMaterialStyleSheet() {
		return cssManager.class.getResource("MaterialDesign.css").toExternalForm();
	}

}
