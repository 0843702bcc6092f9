/*
 * Maps the displayOptions and dataOptions elements of a field. DisplayOptions reads title and
 * label text from nested value elements and exposes them through getters that return null when
 * absent. DataOptions holds validation and input settings, where every element is optional and
 * unread elements keep their field defaults.
 */
package com.beltavio.form;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

public class Options {

    @Root(name = "displayOptions")
    @Order(elements = {"title/value", "label/value", "isListLabelElement"}) 
    public static class DisplayOptions {
        // With @Path, the XML nests this as title/value; label uses the same element name under a
        // different path, so the two do not clash.
        @Path("title")
        @Element(name="value", required = false)
        public BaseDataTypes.LocalizedValue titleValue;
        @Path("label")
        @Element(name="value", required = false)
        public BaseDataTypes.LocalizedValue labelValue;
        // Kept as a Boolean so an absent element can be told apart from an explicit false.
        @Element(name="isListLabelElement", required = false)
        public Boolean isListLabelElement; // use isListLabel() for default unwrapping
        @Element(name="listPresentation", required = false)
        public String listPresentation;

        // Returns null when there is no label/value element; otherwise returns the localized
        // value's text.
        public String getLabel() {
            String retval = null;
            if (labelValue != null) {
                retval = labelValue.text;
            }
            return retval;
        }

        // Unwraps the Boolean so that an absent element counts as false.
        public boolean isListLabel() {
            boolean retval = false;
            if (isListLabelElement != null) {
                retval = isListLabelElement;
            }
            return retval;
        }

        public String getTitle() {
            String retval = null;
            if (titleValue != null) {
                retval = titleValue.text;
            }
            return retval;
        }
    }

    @Root(name = "dataOptions")
    @Order(elements = {"required", "mimeTypes", "maxSize","sources", "predefinedValueList"})
    public static class DataOptions {
        // Stays false unless a required element is present.
        @Element(name="required", required = false)
        public Boolean required = false;
        // Read from a mimeTypes wrapper element and left null when that element is missing.
        @ElementList(name="mimeTypes", required = false)
        public List<BaseDataTypes.BinaryMimeType> mimeTypes;
        @Element(name="maxSize", required = false)
        public Long maxSize;
        @ElementList(name="sources", required=false)
        public List<BaseDataTypes.DataSource> sources;
        @Element(name="predefinedValueList", required=false)
        public BaseDataTypes.PredefinedValueList predefinedValueList;
    }

}
