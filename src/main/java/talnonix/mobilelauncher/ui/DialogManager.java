package talnonix.mobilelauncher.ui;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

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
 * Singleton. Manages a list of dialog panes which consist of different types of
 * controls like picklists, dropdown lists, text, numbers, etc.
 */
public class DialogManager {
	/**
	 * Contains the singleton instance.
	 */
	private static DialogManager instance;
	/**
	 * Contains all loaded menus.
	 */
	private HashMap<String, Menu> menuMap;
	/**
	 * Contains all registered activities.
	 */
	private HashMap<Activity, String> activities;

	/**
	 * Returns the singleton instance or creates a new one if it doesn't exist.
	 * 
	 * @return
	 */
	public static DialogManager getInstance() {
		// Lazy creation without synchronization; two threads calling this at once can each build
		// their own instance.
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/**
	 * Creates a DialogManager object.
	 */
	public DialogManager() {
		// The constructor is public, so instances other than the singleton can exist, each with
		// its own menus and activities.
		menuMap = new HashMap<String, Menu>();
		activities = new HashMap<Activity, String>();
	}

	/**
	 * Loads a Dialog XML data pack.
	 * 
	 * @param istream
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public void load(InputStream istream) throws SAXException,
			ParserConfigurationException, IOException {
		// A fresh factory and parser per call, so no parser state carries over between loads.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		XMLReader xr = sp.getXMLReader();
		// External entities are never resolved.
		xr.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity or DTD reference resolves to empty input, so parsing never
				// reads anything outside the given stream.
				return new InputSource(new StringReader(""));
			}
		});
		// Earlier menus are dropped before parsing starts; if parsing then fails partway, the map
		// keeps only the menus read before the failure.
		menuMap.clear();
		// The handler keeps a stack of open menu and description elements, and every item is added
		// to the innermost open one.
		DefaultHandler handler = new DefaultHandler() {
			/**
			 * Contains the current Menu or Description.
			 */
			private Vector<ContainerItem> currentContainer = new Vector<ContainerItem>();

			/**
			 * This method is called by the SAX parser, when an opening tag is
			 * found. It creates the dialog item objects, which are contained
			 * in the XML pack and copies their attributes.
			 * 
			 * @param uri
			 *            URI of the tag
			 * @param localName
			 *            local name of the tag
			 * @param qName
			 *            qualified name of the tag
			 * @param attributes
			 *            tag attributes
			 */
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// Tag names match case-insensitively, and unknown tags are ignored along with
				// their children's nesting, so their content attaches to the nearest enclosing
				// menu or description.
				if (localName.equalsIgnoreCase("menu")) {
					Menu menu = new Menu();
					menu.name = attributes.getValue("name");
					menu.visible = attributes.getValue("visible");
					menu.icon = attributes.getValue("icon");
					// The default size is 120, used when the size attribute is absent; a value
					// that is not an integer throws NumberFormatException and aborts the load.
					menu.size = 120;
					if (attributes.getValue("size") != null) {
						menu.size = Integer.parseInt(attributes
								.getValue("size"));
					}
					if (attributes.getValue("indent") != null) {
						menu.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					// A top-level menu has no parent and is reachable only through menuMap by
					// name.
					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items
								.add(menu);
					}

					if (attributes.getValue("autoupdate") != null) {
						// An empty autoupdate attribute leaves the default of false; any value
						// other than "true" (case-insensitive) gives false.
						if (attributes.getValue("autoupdate").length() > 0) {
							menu.autoupdate = attributes.getValue("autoupdate")
									.equalsIgnoreCase("true");
						}
					}
					if (attributes.getValue("type") != null) {
						menu.autoupdateType = attributes.getValue("type");
					}

					// A later menu with the same name replaces the earlier one in the map,
					// although both stay in their parents' item lists. A missing name is stored
					// under the null key.
					menuMap.put(menu.name, menu);
					// The menu is pushed only after it has been added to its parent, so it becomes
					// the container for the items that follow.
					this.currentContainer.add(menu);
				} else if (localName.equalsIgnoreCase("description")) {
					Description desc = new Description();
					desc.name = attributes.getValue("name");
					desc.visible = attributes.getValue("visible");
					// The default description size is 1.5 unless the size attribute overrides it.
					desc.size = 1.5f;

					if (attributes.getValue("size") != null) {
						desc.size = Float.parseFloat(attributes
								.getValue("size"));
					}

					if (attributes.getValue("indent") != null) {
						desc.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					// A description is nested like a menu but is never entered into menuMap, so it
					// can be found only through its parent.
					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items
								.add(desc);
					}

					this.currentContainer.add(desc);
				} else if (localName.equalsIgnoreCase("selection")) {
					Selection sel = new Selection();
					sel.name = attributes.getValue("name");
					sel.text = attributes.getValue("text");
					sel.visible = attributes.getValue("visible");
					// The values attribute is required; if it is missing, split is called on null
					// and throws. For example, "a,b,c" becomes three entries.
					sel.values = attributes.getValue("values").split(",");
					sel.itemtext = attributes.getValue("itemtext");

					if (attributes.getValue("indent") != null) {
						sel.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items
								.add(sel);
					}
				} else if (localName.equalsIgnoreCase("number")) {
					Number num = new Number();
					num.name = attributes.getValue("name");
					num.visible = attributes.getValue("visible");

					num.itemtext = attributes.getValue("itemtext");
					if (attributes.getValue("indent") != null) {
						num.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}
					// This becomes the empty string rather than null when the type attribute is
					// absent.
					num.type = "";
					if (attributes.getValue("type") != null) {
						num.type = attributes.getValue("type");
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(num);
					}
				} else if (localName.equalsIgnoreCase("imagenumber")) {
					ImageNumber img = new ImageNumber();
					img.name = attributes.getValue("name");
					img.text = attributes.getValue("text");
					img.visible = attributes.getValue("visible");
					if (attributes.getValue("path") != null) {
						img.path = attributes.getValue("path");
					}
					if (attributes.getValue("imagename") != null) {
						img.imagename = attributes.getValue("imagename");
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(img);
					}
				} else if (localName.equalsIgnoreCase("check")) {
					Check chk = new Check();
					chk.name = attributes.getValue("name");
					chk.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						chk.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}
					chk.itemtext = attributes.getValue("itemtext");

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(chk);
					}
				} else if (localName.equalsIgnoreCase("liveerror")) {
					LiveError err = new LiveError();
					err.name = attributes.getValue("name");
					err.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						err.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(err);
					}
				} else if (localName.equalsIgnoreCase("livechannel")) {
					LiveChannel chl = new LiveChannel();
					chl.name = attributes.getValue("name");
					chl.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						chl.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}
					if (attributes.getValue("processed") != null) {
						// Unlike autoupdate, this comparison is case-sensitive, so only exactly
						// "true" sets processed.
						if (attributes.getValue("processed").equals("true")) {
							chl.processed = true;
						}
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(chl);
					}
				} else if (localName.equalsIgnoreCase("livenumber")) {
					LiveNumber ln = new LiveNumber();
					ln.name = attributes.getValue("name");
					ln.type = attributes.getValue("type");
					ln.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						ln.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(ln);
					}
				} else if (localName.equalsIgnoreCase("livenumbertext")) {
					LiveNumberText lnt = new LiveNumberText();
					lnt.name = attributes.getValue("name");
					lnt.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						lnt.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items
								.add(lnt);
					}
				} else if (localName.equalsIgnoreCase("errorlognumber")) {
					ErrorLogNumber eln = new ErrorLogNumber();
					eln.name = attributes.getValue("name");
					eln.visible = attributes.getValue("visible");

					if (attributes.getValue("indent") != null) {
						eln.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(eln);
					}
				} else if (localName.equalsIgnoreCase("errorlogreset")) {
					ErrorLogReset elr = new ErrorLogReset();
					elr.name = attributes.getValue("name");
					elr.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						elr.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(elr);
					}
				} else if (localName.equalsIgnoreCase("sendmessagebutton")) {
					SendMessageButton smb = new SendMessageButton();
					smb.name = attributes.getValue("name");
					smb.visible = attributes.getValue("visible");
					if (attributes.getValue("indent") != null) {
						smb.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}
					if (attributes.getValue("messageid") != null) {
						// When messageid is absent, the int field keeps its default of 0.
						smb.messageID = Integer.parseInt(attributes
								.getValue("messageid"));
					}
					smb.messageData = attributes.getValue("messagedata");
					smb.postSendAction = attributes.getValue("postaction");
					// The message result defaults to the string "true" when the attribute is
					// absent.
					smb.messageresult = "true";
					if (attributes.getValue("messageresult") != null) {
						smb.messageresult = attributes
								.getValue("messageresult");
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(smb);
					}
				} else if (localName.equalsIgnoreCase("controller")) {
					Controller ctl = new Controller();
					ctl.name = attributes.getValue("name");
					ctl.visible = attributes.getValue("visible");

					if (attributes.getValue("indent") != null) {
						ctl.indent = Float.parseFloat(attributes
								.getValue("indent"));
					}

					if (!this.currentContainer.isEmpty()) {
						this.currentContainer.get(
								this.currentContainer.size() - 1).items.add(ctl);
					}
				}
			}

			/**
			 * This method is called by the SAX parser when a closing tag is
			 * found.
			 * 
			 * @param uri
			 *            URI of the tag
			 * @param localName
			 *            local name of the tag
			 * @param qName
			 *            qualified name of the tag
			 */
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Only menu and description were pushed in startElement, so only their closing
				// tags pop. Well-formed XML keeps these pops in step with the pushes.
				if (localName.equalsIgnoreCase("menu")
						|| localName.equalsIgnoreCase("description")) {
					this.currentContainer.remove(this.currentContainer.size() - 1);
				}
			}

		};
		xr.setContentHandler(handler);
		xr.parse(new InputSource(istream));
	}

	/**
	 * Returns the menu with the given name.
	 * 
	 * @param name
	 */
	public Menu getMenu(String name) {
		return menuMap.get(name);
	}

	/**
	 * Returns if a menu exists.
	 * 
	 * @param name
	 * @return
	 */
	public boolean existsMenu(String name) {
		return menuMap.containsKey(name);
	}

	/**
	 * Adds a new activity to DialogManager.
	 * 
	 * @param add
	 */
	public void addActivity(Activity add) {
		// The map is used as a set; the empty string value carries no meaning.
		this.activities.put(add, "");
	}

	/**
	 * Removes an activity from DialogManager.
	 * 
	 * @param rem
	 */
	public void removeActivity(Activity rem) {
		this.activities.remove(rem);
	}

	/**
	 * Removes all activities.
	 */
	public void removeAll() {
		this.activities.clear();
	}

	/**
	 * Returns all registered activities.
	 * 
	 * @return
	 */
	public Set<Activity> getActivities() {
		// This returns the live key view: removals through it affect the registry, and it reflects
		// later add and remove calls.
		return activities.keySet();
	}

	/**
	 * Contains tags, which are able to contain others.
	 */
	public class ContainerItem extends DialogItem {
		/**
		 * Contains all contained items.
		 */
		public Vector<DialogItem> items;

		/**
		 * Creates a ContainerItem object.
		 */
		public ContainerItem() {
			items = new Vector<DialogItem>();
		}
	}

	/**
	 * Class from tag {@code <menu>}.
	 */
	public class Menu extends ContainerItem {
		/**
		 * Link to icon in DataPack.
		 */
		public String icon;
		public int size;
		/**
		 * Indicates if this menu is updated automatically.
		 */
		public boolean autoupdate = false;
		/**
		 * Contains the type of autoupdate.
		 */
		public String autoupdateType = "";
	}

	/**
	 * Class from tag {@code <description>}.
	 */
	public class Description extends ContainerItem {
		public float size;
	}

	/**
	 * Class from tag {@code <check>}. Contains a check box.
	 */
	public class Check extends DialogItem {
		/**
		 * Contains item text.
		 */
		public String itemtext;
	}

	/**
	 * Class from tag {@code <selection>}. Contains a DropDown list.
	 */
	public class Selection extends DialogItem {
		/**
		 * Contains the selectable values.
		 */
		public String[] values;
		/**
		 * Contains item text.
		 */
		public String itemtext;
	}

	/**
	 * Class from tag {@code <number>}.
	 */
	public class Number extends DialogItem {
		/**
		 * Contains item text.
		 */
		public String itemtext;
		/**
		 * Contains type from XML entry.
		 */
		public String type;
	}

	/**
	 * Class from tag <liveerror>.
	 */
	public class LiveError extends DialogItem {
		/**
		 * Creates a LiveError object.
		 */
		public LiveError() {
		}
	}

	/**
	 * Class from tag <livenumber>.
	 */
	public class LiveNumber extends DialogItem {
		/**
		 * Contains type.
		 */
		public String type;
	}

	/**
	 * Class from tag <livenumbertext>.
	 */
	public class LiveNumberText extends DialogItem {
		/**
		 * Creates a LiveNumberText object.
		 */
		public LiveNumberText() {
		}
	}

	/**
	 * Class from tag <errorlogreset>.
	 */
	public class ErrorLogReset extends DialogItem {
		/**
		 * Creates a ErrorLogReset object.
		 */
		public ErrorLogReset() {
		}
	}

	/**
	 * Class from tag <errorlognumber>.
	 */
	public class ErrorLogNumber extends DialogItem {
		/**
		 * Creates a ErrorLogNumber object.
		 */
		public ErrorLogNumber() {
		}
	}

	/**
	 * Class from tag <livechannel>.
	 */
	public class LiveChannel extends DialogItem {
		/**
		 * Is true, if this channel is processed.
		 */
		public boolean processed = false;
	}

	/**
	 * Class from tag <imagenumber>.
	 */
	public class ImageNumber extends DialogItem {
		/**
		 * Contains image path.
		 */
		public String path;
		/**
		 * Contains image name.
		 */
		public String imagename;
	}

	/**
	 * Class from tag <sendmessagebutton>.
	 */
	public class SendMessageButton extends DialogItem {
		/**
		 * Contains the message data.
		 */
		public String messageData;
		/**
		 * Contains the message ID.
		 */
		public int messageID;
		/**
		 * Contains the postSendAction.
		 */
		public String postSendAction;
		/**
		 * Contains the message result.
		 */
		public String messageresult;
	}

	/**
	 * Class from tag <controller>.
	 */
	public class Controller extends DialogItem {
	}

	/**
	 * Base class of all dialog items.
	 */
	public class DialogItem {
		/**
		 * Contains name.
		 */
		public String name;
		/**
		 * Contains text.
		 */
		public String text;
		/**
		 * Indicates visibility.
		 */
		public String visible;
		/**
		 * Indicates indentation level.
		 */
		public float indent;

		/**
		 * Creates a new DialogItem object.
		 */
		public DialogItem() {
			// Fields start non-null, but assignments from getValue can set them back to null when
			// the attribute is absent.
			this.name = "";
			this.text = "";
			this.visible = "";
			this.indent = 0;
		}
	}
}
