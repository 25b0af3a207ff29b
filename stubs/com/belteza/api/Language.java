// Stand-in for the host's com.belteza.api.Language: reads a plug-in's language file (key=text) from the classpath.
package com.belteza.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Language {

	private static final Map<String, Properties> bundles = new HashMap<>();

	public static synchronized String getTranslatedText(String bundle, String key) {
		Properties properties = bundles.get(bundle);
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = Language.class.getClassLoader().getResourceAsStream(bundle + ".properties")) {
				if (in != null) {
					properties.load(in);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			bundles.put(bundle, properties);
		}
		return properties.getProperty(key, key);
	}
}
