/* Stand-in for the host program: its message texts. The bundles i18n/gui.properties and i18n/errors.properties
 * are read from every jar or folder on the class path, so a plug-in's texts are found without naming it. */
package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

public final class I18N {

	private static final Properties GUI = load("i18n/gui.properties");

	private static final Properties ERRORS = load("i18n/errors.properties");

	private I18N() {}

	private static Properties load(String name) {
		Properties texts = new Properties();
		try {
			Enumeration<URL> urls = I18N.class.getClassLoader().getResources(name);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					texts.load(in);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return texts;
	}

	public static String getGUIMessage(String key, Object... args) {
		return format(GUI, key, args);
	}

	public static String getErrorMessage(String key, Object... args) {
		return format(ERRORS, key, args);
	}

	private static String format(Properties texts, String key, Object... args) {
		String text = texts.getProperty(key);
		return text == null ? key : MessageFormat.format(text, args);
	}
}
