/*
 * Turns a networks manifest XML stream into a NetworksManifest. parse builds a DOM, reads the
 * root's version attribute, ad settings and tickets-apps list, then walks every network element
 * below the root. It hands schedule elements to parseSchedule and language-tagged texts to
 * addLangValueToMap, and getAttribute serves as the shared attribute lookup. Ticket apps are read
 * before networks because each network links to one by id. Almost every field read has its own
 * catch, so a malformed value falls back to its default and the parse goes on. parse returns null
 * when the DOM cannot be built, the root cannot be read, or no network is kept.
 */
package com.evvaria.android.network;

import android.util.Log;

import com.evvaria.android.Configuration;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.model.TicketApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parser for reading the networks manifest XML document.
 */
public final class NetworksManifestParser {
	/**
	 * Tag used for every Log.e call in this class.
	 */
	private static final String LOG_TAG = "NetworksManifestParser";

	
	/**
	 * Suffix that is added to all images for x-x-dpi devices.
	 */
	public static final String XXDPI_NETWORK_IMAGE_SUFFIX = "@3x";
	
	/**
	 * Private so the class, which has only static members, cannot be instantiated.
	 */
	private NetworksManifestParser() {
	}

	/**
	 * Reads or parses the input stream and returns the networks manifest.
	 *
	 * @param networksIs
	 *            The network manifest input stream.
	 * @return The networks manifest object.
	 */
	public static NetworksManifest parse(InputStream networksIs) {
		// Filled as elements are accepted and handed to the NetworksManifest only if at least one
		// network survives.
		List<Network> networks = new ArrayList<Network>();
		List<TicketApp> ticketApps = new ArrayList<TicketApp>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//Reject DTDs so that no external entities get resolved, where the parser supports it
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		Document dom;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Any parse, I/O or configuration failure below is logged and turns into a null result
			// rather than an exception for the caller.
			dom = builder.parse(networksIs);
			if (dom == null) {
				return null;
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error reading or parsing networks manifest", e);
			return null;
		} catch (SAXException e) {
			Log.e(LOG_TAG, "Error reading or parsing networks manifest", e);
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error reading or parsing networks manifest", e);
			return null;
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, "Error reading or parsing networks manifest", e);
			return null;
		}
		Element root;
		try	{
			// A failure here also ends the parse with null, since everything below reads from the
			// root.
			root = dom.getDocumentElement();
		} catch(RuntimeException e) {
			Log.e(LOG_TAG, "Error parsing ticket apps manifest", e);
			return null;
		} 
		
		//First find the ticket apps node
		NodeList ticketAppsNodes = null;
		// Only direct children of the root are searched, and the first tickets-apps element wins;
		// a nested one is ignored.
		NodeList rootChildren = root.getChildNodes();
		int rootChildrenLength = rootChildren.getLength();
		for (int i = 0; i < rootChildrenLength; i++) {
			Node child = rootChildren.item(i);
			String childName = child.getNodeName();
			if ("tickets-apps".equals(childName)) {
				ticketAppsNodes = child.getChildNodes();
				break;
			}
		}
		
		NodeList networksNodes;
		float manifestVersion;
		try	{
			// Unlike the ticket apps lookup, this collects network elements at any depth under the
			// root, in document order.
			networksNodes = root.getElementsByTagName("network");
			if (networksNodes == null) {
				return null;
			}
			// The version defaults to 0 so that a missing or unparsable version attribute below
			// still leaves a usable value.
			manifestVersion = 0f;
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error parsing networks manifest", e);
			return null;
		}
		try	{
			String str = root.getAttribute("version");
			if (str != null) {
				// A non-numeric version throws here, is swallowed, and leaves manifestVersion at
				// 0.
				manifestVersion = Float.parseFloat(str);
			}
		} catch (RuntimeException e) {
		}
		// Both ad settings default to 0 when their elements are absent or unreadable.
		int adsDisplayCount = 0;
		int adsTimeImpression = 0;
		try	{
			NodeList rootChildren1 = root.getChildNodes();
			int rootChildrenLength1 = rootChildren1.getLength();
			for (int i = 0; i < rootChildrenLength1; i++) {
				Node child = rootChildren1.item(i);
				String childName = child.getNodeName();
				if ("ads-display-count".equals(childName)) {
					// The first child is expected to be the text node. An empty element makes
					// item(0) null, and the resulting exception ends this whole loop, so any later
					// ad setting is not read.
					String countStr = child.getChildNodes().item(0).getNodeValue(); //textvalue
					if (countStr != null) {
						adsDisplayCount = Integer.parseInt(countStr);
					}
				}
				if ("ads-time-impression".equals(childName)) {
					String secsStr = child.getChildNodes().item(0).getNodeValue(); //textvalue
					if (secsStr != null) {
						adsTimeImpression = Integer.parseInt(secsStr);
					}
				}
			}
		} catch (RuntimeException e) {
		}		
		
		//Read ticket apps and store in list
		if(ticketAppsNodes != null) {
			// Whitespace text between ticket app elements is also iterated. Such a node has no
			// children, so it yields a TicketApp with no package name, which is then dropped
			// below.
			int ticketAppsLength = ticketAppsNodes.getLength();
			for (int i = 0; i < ticketAppsLength; i++) {	
				try	{
					Node item = ticketAppsNodes.item(i);
					
					String id = null;
					String packageName = null;
					String action = null;
					String departureStationParameterName = null;
					Map<String, String> name = new HashMap<String, String>();
					
					NodeList properties = item.getChildNodes();
					int propertiesLength = properties.getLength();
					for (int j = 0; j < propertiesLength; j++) {
						Node property = properties.item(j);
						String propertyName = property.getNodeName();
						// Names are compared ignoring case. Whitespace text children have the node
						// name #text, so they match no branch and are skipped.
						if (propertyName.equalsIgnoreCase("id")) {
							try {
								// An empty element has no first child. The resulting exception is
								// logged and the id stays null.
								id = property.getFirstChild().getNodeValue();
							} catch (RuntimeException e) {
								Log.e(LOG_TAG, "Error parsing ticket-app id",
										e);
							}
						} else if(propertyName.equalsIgnoreCase("name")) {
							try {
								// Each lang-tagged name element adds one entry, so a ticket app
								// can carry a name per language.
								addLangValueToMap(property, name, true);
							} catch (RuntimeException e) {
							}
						} else if (propertyName.equalsIgnoreCase("package")) {
							try {
								packageName = property.getFirstChild().getNodeValue();
							} catch (RuntimeException e) {
								Log.e(LOG_TAG, "Error parsing ticket-app package",
										e);
							}
						} else if (propertyName.equalsIgnoreCase("action")) {
							try {
								action = property.getFirstChild().getNodeValue();
							} catch (RuntimeException e) {
								Log.e(LOG_TAG, "Error parsing ticket-app package",
										e);
							}
						} else if (propertyName.equalsIgnoreCase("depStationParam")) {
							try {
								departureStationParameterName = property.getFirstChild().getNodeValue();
							} catch (RuntimeException e) {
								Log.e(LOG_TAG, "Error parsing ticket-app package",
										e);
							}
						}
					}
					
					// A ticket app is kept only when a package name was found; the id, name,
					// action and parameter name may still be null.
					TicketApp ticketApp = new TicketApp(id, name, packageName, action, departureStationParameterName);
					//Don't add ticket apps without package name
					if(ticketApp.getPackageName() != null) {
						ticketApps.add(ticketApp);
					}
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Error parsing ticket-apps from network manifest",
							e);
				}
			}
		}
		
		// Each network is parsed inside its own try, so one malformed network is logged and
		// skipped without affecting the others.
		int networksLength = networksNodes.getLength();
		for (int i = 0; i < networksLength; i++) {
			try {
				Node item = networksNodes.item(i);
				boolean availableOnAndroid = false;
				String adsServerUrl = null;
				String name = null;
				long updated = 0;
				Map<String, String> shortDescription = new HashMap<String, String>();
				Map<String, String> generalDescription = new HashMap<String, String>();
				String image = null;
				String supportEmail = null;
				String supportUrl = null;
				String realTimeServerUrl = null;
				String realTimeServerUrl2 = null;
				String realTimeNetwork = null;
				List<Schedule> schedules = new ArrayList<Schedule>();
				double longitude = 0D;
				double latitude = 0D;
				int radius = 0;
				String ticketAppId = null;	
				
				// The id comes from the network element's attribute and is null when that
				// attribute is absent.
				String id = getAttribute(item, "id");
				
				NodeList properties = item.getChildNodes();
				int propertiesLength = properties.getLength();
				for (int j = 0; j < propertiesLength; j++) {
					Node property = properties.item(j);
					String propertyName = property.getNodeName();
					if (propertyName.equalsIgnoreCase("name")) {
						try {
							name = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
							Log.e(LOG_TAG, "Error parsing network name",
									e);
						}
					} else if (propertyName.equalsIgnoreCase("updated")) {
						try {
							String date = property.getFirstChild()
									.getNodeValue();
							if (date != null) {
								// A date that IsoDateUtils cannot parse returns null here and
								// leaves updated at 0.
								Date d = IsoDateUtils.parseDate(date,
										IsoDateUtils.FORMAT_EVVARIA);
								if (d != null) {
									updated = d.getTime();
								}
							}
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("supported-platforms")) {
						try {
							String supportedPlatforms = property.getFirstChild().getNodeValue();
							// This is a substring test against the whole text, so the platform id
							// counts as supported wherever it appears in the list. A missing
							// element leaves the network unavailable, and it is dropped later.
							if (supportedPlatforms.contains(Configuration.getClientPlatformId())) {
								availableOnAndroid = true;
							}
						} catch(RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("ads-server-url")) {
						try {
							adsServerUrl = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("short-description")) {
						try {
							addLangValueToMap(property, shortDescription, true);
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("general-description")) {
						try {
							addLangValueToMap(property, generalDescription, true);
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("tickets-app-id")) {
						try {
							ticketAppId = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("image")) {
						try {
							image = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
						
						//Insert the x-x-dpi suffix before the file extension
						if(image != null) {
							int pos = image.lastIndexOf('.');
							if(pos > 0) {
								String filename = image.substring(0, pos);
								String ext = image.substring(pos);
								String newImage = filename + XXDPI_NETWORK_IMAGE_SUFFIX + ext;
								image = newImage;
							}
						}
					} else if (propertyName.equalsIgnoreCase("support-email")) {
						try {
							supportEmail = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("support-url")) {
						try {
							supportUrl = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("realtime-server-url")) {
						try {
							realTimeServerUrl = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("realtime-server-url2")) {
						try {
							realTimeServerUrl2 = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("realtime-network")) {
						try {
							realTimeNetwork = property.getFirstChild().getNodeValue();
						} catch (RuntimeException e) {
						}
					} else if (propertyName.equalsIgnoreCase("schedule")) {
						Schedule schedule = null;
						try {
							// The element's own name, schedule, is passed only for use in log
							// messages. A schedule without an id or url2 comes back null and is
							// not added.
							schedule = parseSchedule(property, propertyName);
						} catch (RuntimeException e) {
							Log.e(LOG_TAG,
									"Error parsing schedule from network manifest",
									e);
						}
						if (schedule != null) {
							schedules.add(schedule);
						}
					} else if (propertyName.equalsIgnoreCase("geo")) {
						try {
							// The center and radius elements are found by name, with or without
							// whitespace between them.
							Node center = ((Element) property).getElementsByTagName("center").item(0);
							// A missing center element or coordinate attribute throws here.
							// Latitude is assigned before longitude, so a failure on lon leaves
							// the parsed latitude in place.
							latitude = Double.parseDouble(getAttribute(center, "lat"));
							longitude = Double.parseDouble(getAttribute(center, "lon"));

							Node radiusNode = ((Element) property).getElementsByTagName("radius").item(0);
							String unit = getAttribute(radiusNode, "unit");
							// The radius is assigned before the unit check. If the unit attribute
							// is missing, the equals call throws and the radius keeps its
							// unconverted number.
							radius = Integer.parseInt(radiusNode.getFirstChild().getNodeValue());

							// Example: radius 5 with unit km becomes 5000. Any other unit leaves
							// the number as written.
							if(unit.equals("km")) {
								radius *= 1000;
							}
						} catch (RuntimeException e) {
							Log.e(LOG_TAG,
									"Error parsing geo from network manifest",
									e);
						}
					}
				}
				
				//Read the network if it is supported on Android
				if(availableOnAndroid) {
					//Find the associated ticket app if available 
					TicketApp ticketAppTemp = null;
					// Ticket app ids are matched ignoring case. If several apps share the id, the
					// last one in the list wins, and an unknown id leaves the network without a
					// ticket app.
					if(ticketAppId != null) {
						for(TicketApp temp : ticketApps) {
							if(ticketAppId.equalsIgnoreCase(temp.getId())) {
								ticketAppTemp = temp;
							}
						}
					}
					
					// The network is built only after all its child elements are read, so repeated
					// elements such as name overwrite each other and the last one counts.
					Network network = new Network(
							id, 
							name, 
							updated, 
							shortDescription, 
							generalDescription, 
							image, 
							schedules, 
							longitude, 
							latitude, 
							radius,
							realTimeServerUrl,
							realTimeServerUrl2,
							realTimeNetwork,
							adsServerUrl,
							supportEmail,
							supportUrl,
							ticketAppTemp);
					networks.add(network);
					
					// parseSchedule creates each Schedule with a null network, so this back-link
					// is set only once the owning Network exists.
					for (Schedule schedule : schedules) {
						schedule.setNetwork(network);
					}
				}
			} catch (RuntimeException e) {
				Log.e(LOG_TAG,
						"Error parsing network from network manifest", e);
			}
		}
		// Ticket apps alone do not make a manifest: with no kept network the result is null.
		NetworksManifest nm = networks.size() == 0 ? null : new NetworksManifest(
				manifestVersion, 
				adsDisplayCount, 
				adsTimeImpression, 
				networks,
				ticketApps);
		return nm;
	}

	/**
	 * Builds one Schedule from a schedule element. It returns null when the element has no id
	 * attribute or no url2 child, and gives every other field a default when it is missing or
	 * malformed.
	 */
	private static Schedule parseSchedule(Node property, String parentName) {
		String id = getAttribute(property, "id");
		if (id == null) {
			return null;
		}
		float format = 0f;
		int version = 0;
		long fromDate = 0;
		long toDate = 0;
		String url = null;
		int bytes = 0;
		// hasGroups defaults to true, and only a has-groups text of exactly 0 after trimming turns
		// it off.
		boolean hasGroups = true;
		String mapBundle = null;
		int mapBytes = 0;
		long releaseDate = 0;
		Map<String, String> title = new HashMap<String, String>();
		Map<String, String> description = new HashMap<String, String>();
		try {
			String str = getAttribute(property, "format");
			// A missing or non-numeric format attribute is logged and leaves format at 0. The
			// version attribute below is handled the same way.
			format = Float.parseFloat(str);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error parsing getting schedule version for network '"
					+ (parentName == null ? "null" : parentName) + "'", e);
		}
		try {
			String str = getAttribute(property, "version");
			version = Integer.parseInt(str);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error parsing getting schedule version for network '"
					+ (parentName == null ? "null" : parentName) + "'", e);
		}

		NodeList shItems = property.getChildNodes();
		int shItemsLength = shItems.getLength();
		for (int k = 0; k < shItemsLength; k++) {
			Node shItem = shItems.item(k);
			String subProperty = shItem.getNodeName();
			if (subProperty.equalsIgnoreCase("from-date")) {
				try {
					String date = shItem.getFirstChild().getNodeValue();
					// Schedule dates use the UTC format constant, unlike the network's updated
					// date, and an unparsable value leaves the date at 0.
					Date d = IsoDateUtils.parseDate(date,
							IsoDateUtils.FORMAT_EVVARIA_UTC);
					if (d != null) {
						fromDate = d.getTime();
					}
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("to-date")) {
				try {
					String date = shItem.getFirstChild().getNodeValue();
					Date d = IsoDateUtils.parseDate(date,
							IsoDateUtils.FORMAT_EVVARIA_UTC);
					if (d != null) {
						toDate = d.getTime();
					}
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("url2")) {
				try {
					url = shItem.getFirstChild().getNodeValue();
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("bytes2")) {
				try {
					String str = shItem.getFirstChild().getNodeValue();
					bytes = Integer.parseInt(str);
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("has-groups")) {
				try {
					String groups = shItem.getFirstChild().getNodeValue();
					if("0".equals(groups.trim())) {
						hasGroups = false;
					}
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("release-date")) {
				try {
					String date = shItem.getFirstChild().getNodeValue();
					if (date != null) {
						// If parseDate returns null, calling getTime throws, and the exception is
						// swallowed with releaseDate left at 0.
						releaseDate = IsoDateUtils.parseDate(date,
							IsoDateUtils.FORMAT_ISO_8601_DATE).getTime();
					}
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("update-title")) {
				try {
					// With strip true a CDATA section wins over whitespace text in front of it.
					addLangValueToMap(shItem, title, true);
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("update-description")) {
				try {
					addLangValueToMap(shItem, description, true);
				} catch (RuntimeException e) {
				}
			} else if (subProperty.equalsIgnoreCase("maps")) {
				NamedNodeMap attributes = shItem.getAttributes();
				if (attributes != null) {
					try {
						// bytes is read before bundle, so a non-numeric bytes value throws before
						// the bundle is read, and mapBundle stays null.
						Node bytesItem = attributes.getNamedItem("bytes");
						if (bytesItem != null) {
							mapBytes = Integer.parseInt(bytesItem
									.getNodeValue());
						}
						bytesItem = attributes.getNamedItem("bundle");
						if (bytesItem != null) {
							mapBundle = bytesItem.getNodeValue();
						}
					} catch (RuntimeException e) {
						Log.e(LOG_TAG,
								"Error parsing maps attributes for network '"
										+ (subProperty == null ? "null"
												: subProperty) + "'", e);
					}
				}
			}
		}
		// The url2 value is required; a schedule without it is dropped even when all other fields
		// parsed.
		if (url == null) {
			return null;
		}
		else {
			Schedule sh = new Schedule(id, format, version, fromDate, toDate, url,
				bytes, hasGroups, releaseDate, title, description, 
				mapBytes, mapBundle, null);
			return sh;
		}
	}

	/**
	 * Stores the element's text under its lang attribute. An element without lang or without
	 * children adds nothing, and a repeated language overwrites the earlier entry.
	 */
	private static void addLangValueToMap(Node property,
			Map<String, String> map, boolean strip) {
		NamedNodeMap attributes = property.getAttributes();
		if (attributes == null) {
			return;
		}
		Node langItem = attributes.getNamedItem("lang");
		if (langItem != null) {
			String lang = langItem.getNodeValue();
			Node elementItem = property.getFirstChild();
			if (elementItem != null) {
				String value = null;
				if(strip) {
					NodeList list = property.getChildNodes();
					int listLength = list.getLength();
					for(int i = 0; i < listLength; i++) {
						Node item = list.item(i);
						// When several CDATA sections are present, the last one supplies the
						// value.
						if(item instanceof CDATASection) {
							value = item.getNodeValue();
						}
					}
				}

				if(value == null) {
					// Without a CDATA value the first child's text is used. If that child is an
					// element, its node value is null and nothing is stored.
					value = elementItem.getNodeValue();
				}
				
				if(value != null) {
					// Trims the text and turns each two-character sequence of a backslash and n
					// into a real newline, so a padded Line\nTwo is stored as two lines.
					value = value.trim().replace("\\n", "\n");
					map.put(lang, value);
				}
			}
		}
	}

	/**
	 * Returns null for nodes that have no attribute map, such as text nodes, and for absent
	 * attributes. A null node throws, which the geo branch relies on to reach its catch.
	 */
	private static String getAttribute(Node property, String attributeName) {
		NamedNodeMap attributes = property.getAttributes();
		if (attributes != null) {
			Node attributeItem = attributes.getNamedItem(attributeName);
			if (attributeItem != null) {
				return attributeItem.getNodeValue();
			}
		}
		return null;
	}
}
