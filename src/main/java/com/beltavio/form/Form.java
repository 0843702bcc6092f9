/*
 * Root XML mapping of a whole form: version and unique name attributes, then meta, displayOptions
 * and the top-level field list. Most accessors read meta directly without a null check, so meta
 * must be present; the instance id and title getters fall back to "" and null.
 */
package com.beltavio.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(attributes = {"uniqueName", "version"}, elements = {"meta", "displayOptions", "fields" })
@Root(name = "form")
public class Form {
    @Attribute(name = "version", required = true)
    private BaseDataTypes.FormSchemaVersionType schemaVersionString;

    @Attribute(name = "uniqueName", required = true)
    private BaseDataTypes.UuidType uniqueName;

    @Element(name = "meta")
    private Meta.FormMetaData meta;

    @Element(name = "displayOptions")
    private Options.DisplayOptions displayOptions;

    @Element(name = "fields")
    private Fields.FormFields fields;


    public String getFormUniqueNameString() {
        return uniqueName != null ?
                uniqueName.uuidString
                : "";
    }

    public String getInstanceIdString() {
        return meta != null && meta.instanceId != null ?
                meta.instanceId.uuidString
                : "";
    }

    // Overwrites the form instance id with a new UuidType built from the string.
    public void setInstanceId(String instanceIdString) {
        meta.instanceId = new BaseDataTypes.UuidType(instanceIdString);
    }


    public Date getCreated(){
        return meta.created.getDate();
    }


    // A new creation time resets modified to the same instant.
    public void setCreated(Date date){
        meta.created = new BaseDataTypes.DateTimeGlobalType(date);

        //update modified
        meta.modified = new BaseDataTypes.DateTimeGlobalType(date);
    }

    public void setModified(Date date){
        meta.modified = new BaseDataTypes.DateTimeGlobalType(date);
    }


    public Date getModified(){
        return meta.modified != null ?  meta.modified.getDate() : null;
    }

    public String getModifiedString(){
        return meta.modified != null ?  meta.modified.getDateString() : null;
    }


    // Returns the live top-level field list, not a copy.
    public List<Fields.Field> getFields() {
        return fields.formFields;
    }


    public String getTitle() {
        return displayOptions != null ?
                displayOptions.getTitle()
                : null;
    }


    // Returns a new list, so changes do not reach meta; without an afterUploadActions element it
    // is empty.
    public List<PortalActions.BaseAction> getAfterUploadActions() {
        List<PortalActions.BaseAction> actions = new ArrayList<>();
        if (meta.afterUploadActions != null) {
            actions.addAll(meta.afterUploadActions.actions);
        }

        return actions;
    }


    // Returns the first SendEmail action in document order, or null when there is none.
    public PortalActions.SendEmail getSendEmailProperties() {
        if (meta.afterUploadActions != null) {
            List<PortalActions.BaseAction> actions = meta.afterUploadActions.actions;
            if (actions != null) {
                for (PortalActions.BaseAction action : actions) {
                    if (action instanceof PortalActions.SendEmail) {
                        return (PortalActions.SendEmail) action;
                    }
                }
            }
        }
        return null;
    }
}
