package talnonix.mobilelauncher.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Translates a given name into the text for the current locale.
 */
public class LocaleManager {
	/**
	 * Contains the singleton instance.
	 */
	private static LocaleManager instance = null;
	/**
	 * Contains all loaded locale data.
	 */
	private HashMap<String, String> localeData;
	/**
	 * Contains the current version information
	 */
	private String versionInfo;

	/**
	 * Returns the singleton instance or creates a new one if it doesn't exist.
	 * 
	 * @return
	 */
	public static LocaleManager getInstance() {
		if (instance == null) {
			instance = new LocaleManager();
		}
		return instance;
	}

	/**
	 * Creates a LocaleManager object.
	 */
	public LocaleManager() {
		localeData = new HashMap<String, String>();
		versionInfo = "";
	}

	/**
	 * Loads XML string data.
	 * 
	 * @param istream
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public void load(InputStream istream) throws SAXException,
			ParserConfigurationException, IOException {
		// An empty prefix is passed; the prefix is not used anywhere in the parsing code.
		this.load(istream, "");
	}

	/**
	 * Loads XML string data.
	 * 
	 * @param istream
	 * @param prefix
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public void load(InputStream istream, final String prefix) throws SAXException,
			ParserConfigurationException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		XMLReader xr = sp.getXMLReader();
		// External entities are never resolved.
		xr.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Unlike DialogManager, the existing entries are not cleared, so each load adds to earlier
		// data and replaces keys that are already present.
		DefaultHandler handler = new DefaultHandler() {
			/**
			 * Contains name of string item.
			 */
			private String name;
			/**
			 * Contains the text of the string item.
			 */
			private String text;

			/**
			 * Initializes name and text.
			 */
			{
				name = "";
				text = "";
			}

			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (localName.equalsIgnoreCase("string")) {
					// A string element without a name attribute sets name to null, and the next
					// characters call then throws NullPointerException.
					this.name = attributes.getValue("name");
				}
			}
			
			public String replace(String aInput, String aOldPattern,
					String aNewPattern) {
				// An empty pattern would match at every index and never advance, so it is
				// rejected.
				if (aOldPattern.equals("")) {
					throw new IllegalArgumentException(
							"Old pattern must have content.");
				}

				StringBuffer result = new StringBuffer();
				// startIdx and idxOld delimit various chunks of aInput; these
				// chunks always end where aOldPattern begins
				int startIdx = 0;
				int idxOld = 0;
				while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0) {
					// grab a part of aInput which does not include aOldPattern
					result.append(aInput.substring(startIdx, idxOld));
					// add aNewPattern to take place of aOldPattern
					result.append(aNewPattern);

					// reset the startIdx to just after the current match, to
					// see
					// if there are any further matches
					startIdx = idxOld + aOldPattern.length();
				}
				// the final chunk will go to the end of aInput
				result.append(aInput.substring(startIdx));
				return result.toString();
			}			


			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Trimming happens before the escape is expanded, so the newlines produced by "\n"
				// escapes at either end survive. For example, " a\\n " becomes "a\n".
				if (localName.equalsIgnoreCase("string")) {
					
					//replace \n with newlines
					localeData.put(this.name, replace(this.text.trim(),"\\n","\n"));
					
					// Resetting name stops text between string elements from being collected.
					this.name = "";
					this.text = "";
				}
			}

			public void characters(char[] ch, int start, int length)
					throws SAXException {
				String value = null;

				// The parser may deliver one text node in several calls, so the chunks are
				// appended until the closing tag.
				if (!this.name.equals("")) {
					value = new String(ch, start, length);
					this.text += value;
				}
			}
		};
		
		xr.setContentHandler(handler);
		xr.parse(new InputSource(istream));
	}
	
	/**
	 * Returns locale data for the given key.
	 * 
	 * @param key
	 * @return
	 */
	public String getText(String key) {
		String result = null;
		try {
			// HashMap accepts a null key, so this lookup does not throw; a missing key yields
			// null.
			result = this.localeData.get(key);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * @return the versionInfo
	 */
	public String getVersionInfo() {
		return versionInfo;
	}

	/**
	 * @param versionInfo the versionInfo to set
	 */
	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}
}
