/*
 * Simple XML mapping classes for form and node metadata. FieldMeta holds an optional instance id
 * and modification timestamp. FormMetaData extends it with form-level ids, default language,
 * creation time and after-upload actions, and its @Order fixes the write order of these elements,
 * including the inherited instanceId. AfterUploadAction groups sendEmail actions under one
 * element.
 */
package com.beltavio.form;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

public class Meta {

    /**
     * Node metadata.
     **/
    @Root(name = "meta")
    public static class FieldMeta {
        /**
         * Optional, so it stays null when the element is absent.
         */
        @Element(name="instanceId", required=false)
        public BaseDataTypes.UuidType instanceId;

        /**
         * Timestamp of the last modification.
         */
        @Element(name="modified", required=false)
        public BaseDataTypes.DateTimeGlobalType modified;
        
        /**
         * Unwraps the timestamp wrapper into a Date, returning null when no modified element was
         * read.
         */
        public Date getModified() {
            Date retval = null;
            if (modified != null) {
                retval = modified.getDate();
            }
            return retval;
        }
    }
    
    /**
     * Actions to run after the form is uploaded.
     **/
    @Root(name = "afterUploadAction")
    @Order(attributes={"deleteAfterAction"})
    public static class AfterUploadAction{
        // The union maps only one entry name, so each inline sendEmail child element becomes a
        // SendEmail in this list.
        @ElementListUnion (value = {
                @ElementList(entry = PortalActions.SendEmail.XML_SEND_EMAIL_ACTION_ELEMENT_NAME , type=PortalActions.SendEmail.class,
                             inline=true, required=true)
        })
        public List<PortalActions.BaseAction> actions;
        // Defaults to false when the attribute is absent from the XML.
        @Attribute(name = "deleteAfterAction", required = false)
        public Boolean deleteAfterAction = false;
    }

    /**
     * Form-level metadata.
     **/
    @Order(elements={"defaultLanguage", "databaseId", "poiId", "instanceId", "created", "afterUploadAction"})
    public static class FormMetaData extends FieldMeta {
        @Element(name="databaseId", required=false)
        public BaseDataTypes.UuidType databaseId;
        @Element(name="poiId", required=false)
        public BaseDataTypes.UuidType poiId;
        @Element(name="defaultLanguage", required = false)
        public BaseDataTypes.LanguageCodeType defaultLanguage;
        @Element(name = "created", required = false)
        public BaseDataTypes.DateTimeGlobalType created;
        @Element(name = "afterUploadAction", required = false)
        public AfterUploadAction afterUploadActions;
        // Works like getModified: null when no created element was read, otherwise the wrapped
        // Date.
        public Date getCreated() {
            Date retval = null;
            if (created != null) {
                retval = created.getDate();
            }
            return retval;
        }
    }

}
