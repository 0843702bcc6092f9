/*
 * Maps the sendEmail action that an after-upload action list can hold. SendEmail extends the empty
 * BaseAction so it fits the list typed on BaseAction, and its getters unwrap localized text,
 * returning null when an element is absent.
 */
package com.beltavio.form;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

public class PortalActions {

    @Root(name = "sendEmail")
    @Order(elements = {"to", "from", "replyTo", "subject", "contentIntro", "contentType"})
    public static class SendEmail extends BaseAction {
        // Used as the entry name in Meta's union list, so it must match the @Root name.
        public static final String XML_SEND_EMAIL_ACTION_ELEMENT_NAME = "sendEmail";
        // Inline, so each recipient is a to element placed directly under sendEmail with no
        // wrapper.
        @ElementList(entry = "to", inline = true, required = false)
        public List<Fields.EmailField> toValues;
        @Element(name = "from", required = false)
        public Fields.EmailField fromValue;
        @Element(name = "replyTo", required = false)
        public Fields.EmailField replyTo;
        @Element(name = "subject", required = false)
        public BaseDataTypes.LocalizedValue subjectValue;
        @Element(name = "contentIntro", required = false)
        public BaseDataTypes.LocalizedValue contentIntroValue;
        @Element(name = "contentType", required = false)
        public BaseDataTypes.ContentType contentType;


        public String getSubject() {
            String retval = null;
            if (subjectValue != null) {
                retval = subjectValue.text;
            }
            return retval;
        }

        public String getContentIntro() {
            String retval = null;
            if (contentIntroValue != null) {
                retval = contentIntroValue.text;
            }
            return retval;
        }
    }


    /**
     * An empty common base type for actions held in after-upload lists.
     */
    public static class BaseAction {
    }
}
