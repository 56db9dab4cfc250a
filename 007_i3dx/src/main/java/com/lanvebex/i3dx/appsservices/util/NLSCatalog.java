package com.lanvebex.i3dx.appsservices.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to read a NLS catalog file (translation file)
 */
public class NLSCatalog {
	
	private static final Logger logger = LoggerFactory.getLogger(NLSCatalog.class);

	/** name of the catalog (e.g. activation) */
	private String name;
	/** Locale of the catalog (e.g. en_GB) */
	private Locale locale;
	/** ResourceBundle object retrieved form locale and name (e.g. activation_en_GB.properties) */
	private ResourceBundle resourceBundle;
	
	/**
	 * Construct a object to read catalog with name and locale
	 * 
	 * @param _name		name of the catalog
	 * @param _locale	locale to use for this catalog
	 */
	public NLSCatalog(String _name,Locale _locale) {
		name = _name;
		locale = _locale!=null ? _locale : Locale.getDefault();
		resourceBundle = null;
		
		// A bare "zh" locale is mapped to simplified Chinese, so the zh_CN bundle is looked up.
		if(locale.getLanguage().equals("zh") && locale.getCountry().isEmpty()) {
			// special case
			locale = Locale.SIMPLIFIED_CHINESE;
		}
		
		// A missing bundle is logged, not thrown. Later lookups then return NO_CATALOG(name.key).
		try {
			resourceBundle = ResourceBundle.getBundle(name,locale);
			logger.debug("Loaded catalog {} for locale {}",name,locale);
		} catch (MissingResourceException e) {
			logger.error("MissingResourceException for catalog "+name+" and locale "+locale,e);
		}
	}

	/**
	 * Construct a object to read catalog with name (uses default locale)
	 * 
	 * @param _name		name of the catalog
	 */
	public NLSCatalog(String _name) {
		this(_name, Locale.getDefault());
	}
	
	/**
	 * Get the locale used in this catalog
	 * @return
	 */
	public Locale getLocale() {
		return locale;
	}
	
	
	/**
	 * Get an entry from catalog
	 * 
	 * @param key	name of the key to read
	 * @return		value for this key 	
	 */
	public String getMessage(String key) {
		// Returns the raw text without MessageFormat, so apostrophes and braces are unchanged.
		return getCatalogMessage(key);
	}
	
	
	/**
	 * Get an entry from catalog, applying message formatting
	 * 
	 * @param key	name of the key to read
	 * @param args	arguments for formatting
	 * @return		value for this key 	
	 */
	public String getMessage(String key, Object... args) {
		// Doubling apostrophes makes MessageFormat keep them literally. "l'{0}" becomes "l''{0}",
		// and with argument x gives "l'x". Without doubling, the quote would open a quoted section
		// and {0} would not be replaced.
		String msg = getCatalogMessage(key).replace("'", "''"); // Apostrophe must be duplicated in the file and unescaped in input string.
		try {
			msg = MessageFormat.format(msg, args);
		} catch (IllegalArgumentException e) {
			msg = "FMT_ERROR("+name+"."+key+")";
		}
		return msg;
	}
	
	/**
	 * get catalog message (without argument application)
	 * 
	 * @param key
	 * @return
	 */
	private String getCatalogMessage(String key) {
		// Never returns null and never throws; a missing catalog or key gives a marker string.
		if (resourceBundle == null) {
			logger.warn("Try to get NLS key {} from catalog {} but catalog is not loaded",key,name);
			return "NO_CATALOG("+name+"."+key+")";
		} else {
			String msg = null;
			try {
				msg = resourceBundle.getString(key);
			} catch (Exception e) {
				return "UNKNOWN_KEY("+name+"."+key+")";
			}
				
			if (msg != null)
				return msg;
			else
				return "UNKNOWN_KEY("+name+"."+key+")";
		}
	}
	

}
