/*
 * Turns an XML stream into a list of Map objects. parse builds a DOM with entity expansion off
 * and, where the parser allows it, external entities disabled, then collects every "map" element
 * and hands each to parseMap. parseMap reads the id attribute and the name, description and url
 * children, using addLangValueToMap to store language-keyed text, and drops any map without a url.
 * A failure on the whole document returns null, while an exception escaping parseMap only skips
 * that one map.
 */
package com.evvaria.android.network;

import android.util.Log;

import com.evvaria.android.network.model.Map;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final public class MapsParser {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "MapsParser";
	
	private MapsParser() {
		
	}
	
	/**
	 * Returns null, not an empty list, when the stream cannot be parsed or yields no document, so
	 * callers must tell that apart from a manifest with zero maps, which gives an empty list;
	 * networkName is used only in log messages.
	 */
	public static List<Map> parse(InputStream isMaps, String networkName) {
		List<Map> maps = new ArrayList<Map>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities; not every platform parser supports these features
		dbf.setExpandEntityReferences(false);
		try {
			// Both features sit in one try, so if the first is unsupported the second is never
			// attempted; the catch lets parsing go on either way.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		Document dom;
	    try  {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A null stream makes DocumentBuilder.parse throw IllegalArgumentException, which the
			// RuntimeException branch below turns into a null result.
			dom = db.parse(isMaps);
			if (dom == null) {
				return null;
			}
	    } catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error reading or parsing maps xml", e);
			return null;
		} catch (SAXException e) {
			Log.e(LOG_TAG, "Error reading or parsing maps xml", e);
			return null;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error reading or parsing maps xml", e);
			return null;
		} catch (ParserConfigurationException e) {
			Log.e(LOG_TAG, "Error reading or parsing maps xml", e);
			return null;
		}
	    
	    NodeList mapsNodes = null;
	    try {
		    // getElementsByTagName matches descendants at any depth, not only direct children of
		    // the root, and returns them in document order.
		    mapsNodes = dom.getDocumentElement().getElementsByTagName("map");
		    if (mapsNodes == null) {
		    	return null;
		    }
	    } catch (RuntimeException e) {
	    	Log.e(LOG_TAG, "Error parsing maps xml", e);
			return null;
		}
	    
	    int mapsLength = mapsNodes.getLength();
	    for (int i = 0; i < mapsLength; i++) {
	    	Node mapsItem = mapsNodes.item(i);
	    	Map map = null;
	        try {
	        	// Catching here means one malformed entry is logged and skipped while the rest of
	        	// the list is still built.
	        	map = parseMap(mapsItem, networkName);
	        } catch (RuntimeException e) {
				Log.e(LOG_TAG, "Error parsing map from network manifest", e);
			}
			if (map != null) {
				maps.add(map);
			}
	    }
		
		return maps;
	}
	
	/**
	 * Only direct children are examined and tag names match case-insensitively; a repeated url
	 * keeps the last value, a repeated name or description with the same lang overwrites the
	 * earlier one, and id may stay null.
	 */
	private static Map parseMap(Node element, String networkName) {
		String id = null;
		java.util.Map<String, String> name = new HashMap<String, String>();
		java.util.Map<String, String> description = new HashMap<String, String>();
		String url = null;
		
		try {
			id = MapsParser.getAttribute(element, "id");
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error parsing map id for network '" + 
					(networkName != null ? networkName : "null")+ "'", e);
		}
		
		NodeList mapItems = element.getChildNodes();
		int mapItemsLength = mapItems.getLength();
		for (int j = 0; j < mapItemsLength; j++) {
			Node mapItem = mapItems.item(j);
			// Text and whitespace nodes report names like "#text", so they never match any branch
			// below.
			String propertyName = mapItem.getNodeName();
			if (propertyName.equalsIgnoreCase("name")) {
				try {
					MapsParser.addLangValueToMap(mapItem, name, false);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Error parsing map name for network '" + 
							(networkName != null ? networkName : "null") + "'", e);
				}
			} else if (propertyName.equalsIgnoreCase("description")) {
				try {
					MapsParser.addLangValueToMap(mapItem, description, false);
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Error parsing map description for network '" + 
							(networkName != null ? networkName : "null") + "'", e);
				}
			} else if (propertyName.equalsIgnoreCase("url")) {
				try {
					// An empty url element has no first child, so the resulting
					// NullPointerException is caught and logged and url keeps its previous value.
					url = mapItem.getFirstChild().getNodeValue();
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Error parsing map url for network '" + 
							(networkName != null ? networkName : "null") + "'", e);
				}
			}
		}
		
		// url is the only required field; returning null here makes parse leave the map out.
		if (url == null) {
			return null;
		}
		
		return new Map(id, name, description, url);
	}
	
	/**
	 * Returns null when the node carries no attributes or lacks the named one.
	 */
	private static String getAttribute(Node element, String attributeName) {
		NamedNodeMap attributes = element.getAttributes();
		if (attributes != null) {
			Node attributeNode = attributes.getNamedItem(attributeName);
			if (attributeNode != null) {
				String value = attributeNode.getNodeValue();
				return value;
			}
		}
		return null;
	}
	
	/**
	 * Stores nothing unless the element has both a lang attribute and a first child with a
	 * non-null value; with html true the last CDATA child wins, otherwise the first child's value
	 * is used, so <name lang="en"> City\nMap </name> stores "en" mapped to "City", a line break,
	 * then "Map".
	 */
	private static void addLangValueToMap(Node element, java.util.Map<String, String> values, boolean html) {
		NamedNodeMap attributes = element.getAttributes();
		if (attributes != null) {
			Node langAttributeNode = attributes.getNamedItem("lang");
			if (langAttributeNode != null) {
				String lang = langAttributeNode.getNodeValue();
				Node valueNode = element.getFirstChild();
				if (valueNode != null) {
					String value = null;
					if (html) {
						NodeList nodeList = element.getChildNodes();
						int nodeLength = nodeList.getLength();
						for (int i = 0; i < nodeLength; i++) {
							Node child = nodeList.item(i);
							if (child instanceof CDATASection) {
								value = child.getNodeValue();
							}
						}
					}
					if (value == null) {
						value = valueNode.getNodeValue();
					}
					if (value != null) {
						// Trimming runs before the replace, so an escaped \n at either end
						// survives as a real line break.
						value = value.trim().replace("\\n", "\n"); // remove unnecessary whitespace and replace \n with line breaks
						values.put(lang, value);
					}
				}
			}
		}
	}
}
