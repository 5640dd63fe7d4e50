/*
 * Stand-in for the host program's XML element class (not the real host): a named element with
 * string attributes and child elements, as the plug-in API uses it.
 */
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SElement {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();
    private SElement parent;

    public SElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null value removes the attribute.
     */
    public void setString(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public String getString(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    public void setBool(String key, boolean value) {
        attributes.put(key, Boolean.toString(value));
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setDouble(String key, double value) {
        attributes.put(key, Double.toString(value));
    }

    /**
     * The first direct child with this name, or null.
     */
    public SElement getChild(String childName) {
        for (SElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The first element with this name below this one, searched depth first, or null.
     */
    public SElement findAnyChildWithName(String childName) {
        for (SElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
            SElement found = child.findAnyChildWithName(childName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Appends the child as the last child; a child that already has a parent is moved here.
     */
    public void addContent(SElement child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        children.add(child);
        child.parent = this;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        for (SElement child : children) {
            xml.append(child);
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
