package com.beltavio.form;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.strategy.VisitorStrategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Utility functions for reading a Form from XML and writing it back to disk.
 */
public class FormBuilder {

    private final static Logger log = Logger.getLogger(FormBuilder.class);
    private static final String TAG = FormBuilder.class.getSimpleName();
    public static final Format xmlFormat = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>");
    
    /**
     * Reads a Form() instance from an XML file; returns null on failure.
     */
    public static Form parseFormXml(File formXml) {
        Form f;
        try (FileInputStream fin = new FileInputStream(formXml)) {
            // The stream opened here is closed once the form has been read; the InputStream
            // overload leaves closing to its caller.
            f = parseFormXml(fin);
        }
        catch (IOException e) {
            e.printStackTrace();
            f = null;
        }
        
        return f;
    }
    
    /**
     * Reads a Form() instance from an XML stream; returns null on failure.
     */
    public static Form parseFormXml(InputStream fin) {
        Form f;
        Persister formPersister = formsPersister;
        try {
            // Strict mode is on, so any XML element or attribute that has no matching field in
            // Form makes the read fail and return null.
            f = formPersister.read(Form.class, fin, true);
        }
        catch (Exception e) {
            e.printStackTrace();
            f = null;
        }
        
        return f;
    }


    /**
     * Writes Form to disk using the shared forms persister, replacing any existing file; returns null on failure.
     */
    public static File writeFormXmlToFile(Form f, File dstFile) {
        File retval;
        Persister formPersister = formsPersister;
        try {
            // The file is deleted and recreated so a shorter document never leaves trailing bytes
            // from the old content.
            if (dstFile.exists()) {
                dstFile.delete();
            }
            // getParentFile() is null for a bare file name, which throws here and makes the method
            // return null.
            dstFile.getParentFile().mkdirs();
            dstFile.createNewFile();
            formPersister.write(f, dstFile);
            retval = dstFile;
        }
        catch (Exception e) {
            e.printStackTrace();
            retval = null;
        }
        return retval;
    }

    /**
     * Handles transforms that are not driven by annotation, e.g. enums in non-enum classes.
     */
    public static final Matcher formFieldTypeMatcher = new FormFieldTypeMatcher();

    /**
     * Base persister shared by all read and write operations.
     */
    public static final Persister formsPersister;
    static {
        // The matcher and format must be assigned before this block runs; static fields initialise
        // in order, and formFieldTypeMatcher is declared just above.
        Format format = xmlFormat;
        Matcher matcher = formFieldTypeMatcher;

        // use a strategy to ensure class attribute is omitted from any file written to disk
        FormVisitorStrategy strategy = new FormVisitorStrategy();
        // AnnotationStrategy wraps the visitor strategy so @Convert converters such as
        // MixedContentDataSourceConverter still take effect while class attributes are stripped.
        AnnotationStrategy annotationStrategy = new AnnotationStrategy(strategy);
         
        formsPersister = new Persister(annotationStrategy, matcher, format);
    }
    
    /**
     * Handles transforms that are not driven by annotation, e.g. inferred from the class type.
     */
    private static class FormFieldTypeMatcher implements Matcher {
        @SuppressWarnings("unchecked")
        public Transform match(Class type) throws Exception {
            // Returning null tells the persister this matcher has no transform for the type, so
            // normal mapping applies.
            Transform dataTypeTransform = null;
            // Each branch builds a throwaway instance only to act as the Transform for its type;
            // the constructor arguments are placeholders, not parsed values.
            if (type.equals(BaseDataTypes.UuidType.class))          { dataTypeTransform = new BaseDataTypes.UuidType((String) null); }
            else if (type.equals(BaseDataTypes.FormSchemaVersionType.class))  { dataTypeTransform = new BaseDataTypes.FormSchemaVersionType(null); }
            else if (type.equals(BaseDataTypes.DateTimeGlobalType.class)) { dataTypeTransform = new BaseDataTypes.DateTimeGlobalType.Transform(); }
            else if (type.equals(BaseDataTypes.DateTimeLocalType.class)) { dataTypeTransform = new BaseDataTypes.DateTimeLocalType(null); }
            else if (type.equals(BaseDataTypes.FieldDataType.class))      { dataTypeTransform = BaseDataTypes.FieldDataType.UNDEFINED;}
            else if (type.equals(BaseDataTypes.LanguageCodeType.class)) { dataTypeTransform = new BaseDataTypes.LanguageCodeType(null); }
            else if (type.equals(BaseDataTypes.BinaryMimeType.MimeType.class)) { dataTypeTransform = new BaseDataTypes.BinaryMimeType.MimeType.Transform(); }
            else if (type.equals(BaseDataTypes.ContentType.class)) { dataTypeTransform = BaseDataTypes.ContentType.UNDEFINED; }
            else if (type.equals(Fields.EmailField.class))         { dataTypeTransform = new Fields.EmailField(""); }

            return dataTypeTransform;
        }
    }

    /**
     * Reads and writes a DataSource with mixed content: a type attribute, inline XML text and a key child element.
     */
    public static class MixedContentDataSourceConverter implements org.simpleframework.xml.convert.Converter<BaseDataTypes.DataSource> {
        @Override
        public BaseDataTypes.DataSource read(InputNode node) throws Exception {
            BaseDataTypes.DataSource dataSource = new BaseDataTypes.DataSource();
            
            /* get the type atttribute */
            InputNode typeAttributeNode = node.getAttribute("type");
            if (typeAttributeNode != null) {
                String attrValue = typeAttributeNode.getValue();
                if (attrValue != null) { dataSource.type = attrValue.trim(); }
            }
            
            /* get mixed-content as the XML string */
            String nodeValue = node.getValue();
            // Only the element's own text is taken here; an empty string leaves xmlString unset
            // rather than blank.
            if (nodeValue != null && !nodeValue.isEmpty()) { dataSource.xmlString = nodeValue.trim(); }

            /* read the key element */
            InputNode keyElementNode = node.getNext();
            if (keyElementNode != null) {
                nodeValue = keyElementNode.getValue();
                if (nodeValue != null) { dataSource.key = nodeValue.trim(); }
            }
            
            return dataSource;
        }

        @Override
        public void write(OutputNode outputNode, BaseDataTypes.DataSource dataSource) throws Exception {
            /* write the type attribute where appropriate */
            if ((dataSource.type != null) && (!dataSource.type.isEmpty())) { outputNode.setAttribute("type", dataSource.type); }

            /* write the mixed content */
            if ((dataSource.xmlString != null) && (!dataSource.xmlString.isEmpty())) {
                outputNode.setValue(dataSource.xmlString);
            }

            /* write the key element */
            if ((dataSource.getKey() != null) && (!dataSource.getKey().isEmpty())) {
                outputNode.getChild("key").setValue(dataSource.getKey());
            }
        }
    }

    /**
     * Reads an email element whose text content is the address, with an optional fixed attribute, and writes it
     * back the same way.
     */
    public static class EmptyEmailFieldElementConverter implements Converter<Fields.EmailField> {
        @Override
        public Fields.EmailField read(InputNode node) throws Exception {
            String value = node.getValue();
            // A missing text value becomes an empty address, never null.
            Fields.EmailField retval = new Fields.EmailField( value != null ? value : "");
            InputNode fixedAttrNode = node.getAttribute("fixed");
            if (fixedAttrNode != null) {
                String fixedValue = fixedAttrNode.getValue();
                if (fixedValue != null) {
                    try {
                        // parseBoolean never throws; any text other than "true" in any case gives
                        // false.
                        retval.fixed = Boolean.parseBoolean(fixedValue.trim());
                    }
                    catch (Exception e) {
                        retval.fixed = false;
                    }
                }
            }
            return retval;
        }

        @Override
        public void write(OutputNode node, Fields.EmailField email) throws Exception {
            // The class attribute is removed here too because a converter writes the node itself.
            node.getAttributes().remove("class");
            node.setValue( email.emailAddressText != null ? email.emailAddressText : "");
            // A null fixed omits the attribute; on read a missing attribute leaves fixed at the
            // field's default.
            if (email.fixed != null) {
                node.setAttribute("fixed", email.fixed.toString());
            }
        }
    }
    
    /**
     * Strips the class attribute on write and logs empty elements on read.
     */
    private static class FormVisitorStrategy extends VisitorStrategy {
        public FormVisitorStrategy() {
            super(new FormVisitor());
        }
        
        /**
         * Ensures that classname attribute is not included in serialized output.
         */
        private static class FormVisitor implements Visitor {
            public FormVisitor() {}
            
            public void write(Type type, NodeMap<OutputNode> node) throws Exception {
                // Without this, fields declared with a supertype get a class="..." attribute
                // naming the Java class.
                node.getNode().getAttributes().remove("class");
            }
            
            public void read(Type type, NodeMap<InputNode> node) throws Exception {
            }
        }
            
        @Override
        public Value read(Type type, NodeMap<InputNode> node, @SuppressWarnings("rawtypes") Map map) throws Exception {
            Value retval = super.read(type, node, map);
            InputNode elementNode = node.getNode();
            // An element with no content is only logged; the value from super.read is still
            // returned unchanged.
            if (elementNode.isEmpty()) {
                log.debug("null value element " + elementNode.getName());
            }
            return retval;

        }

        @Override
        public boolean write(Type type, Object value, NodeMap<OutputNode> node, @SuppressWarnings("rawtypes") Map map) throws Exception {
            boolean retval = super.write(type, value, node, map);
            return retval;
        }
    }
    
}
