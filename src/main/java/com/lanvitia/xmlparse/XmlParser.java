package com.lanvitia.xmlparse;

import android.util.Log;

import com.lanvitia.device.UpdateInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the store's XML and the TV's app list. A record is an element whose child elements carry
 * its values under their names, e.g. &lt;app&gt;&lt;title&gt;Chess&lt;/title&gt;&lt;/app&gt;.
 */
public final class XmlParser {

	/**
	 * Upgrade info: every child element of the root, under the key UpdateInfo names it by
	 * (name, package_name, version_code, verison_name, enforce, desc, download_url).
	 */
	public static boolean parseUpgradeInfo(String xml, UpdateInfo info) {
		Element root = parse(xml);
		if (root == null) {
			return false;
		}
		for (Element field : children(root, null)) {
			info.put(field.getTagName(), field.getTextContent().trim());
		}
		return true;
	}

	/**
	 * Store list: &lt;list&gt;&lt;type&gt;&lt;class&gt;&lt;title/&gt;&lt;app/&gt;...&lt;/class&gt;...&lt;/type&gt;...&lt;/list&gt;,
	 * appended to types in list order.
	 */
	public static void parseSoftwareTypes(String xml, List<SoftwareType> types) {
		Element root = parse(xml);
		if (root == null) {
			return;
		}
		for (Element typeElement : children(root, "type")) {
			SoftwareType type = new SoftwareType();
			for (Element classElement : children(typeElement, "class")) {
				SoftwareClass softwareClass = new SoftwareClass();
				for (Element field : children(classElement, null)) {
					if (field.getTagName().equals("app")) {
						softwareClass.items.add(parseEntry(field));
					} else if (field.getTagName().equals("title")) {
						softwareClass.title = field.getTextContent().trim();
					}
				}
				type.classes.add(softwareClass);
			}
			types.add(type);
		}
	}

	/** App detail: every child element of the root. */
	public static void parseAppInfo(String xml, AppInfo info) {
		Element root = parse(xml);
		if (root == null) {
			return;
		}
		for (Element field : children(root, null)) {
			info.setValue(field.getTagName(), field.getTextContent().trim());
		}
	}

	/** The TV's installed apps: every &lt;app&gt; record below the root, appended in order. */
	public static void parseInstallAppList(List<Entry> list, String xml) {
		Element root = parse(xml);
		if (root == null) {
			return;
		}
		NodeList apps = root.getElementsByTagName("app");
		for (int i = 0; i < apps.getLength(); i++) {
			list.add(parseEntry((Element) apps.item(i)));
		}
	}

	private static Entry parseEntry(Element record) {
		Entry entry = new Entry();
		for (Element field : children(record, null)) {
			entry.setValue(field.getTagName(), field.getTextContent().trim());
		}
		return entry;
	}

	/** The child elements of parent, only those named tag unless tag is null. */
	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (tag == null || tag.equals(node.getNodeName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			Log.e("XmlParser", "parse error: " + e.getMessage());
			return null;
		}
	}
}
