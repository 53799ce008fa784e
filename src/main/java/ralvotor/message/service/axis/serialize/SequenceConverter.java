package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.ContentEncoder;
import ralvotor.util.xas.TypedXmlSerializer;
import ralvotor.util.xas.XmlSchemaContentEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

/**
 * A binding from the TypedXmlSerializer to the Axis SerializationContext
 * 
 */
class SequenceConverter implements TypedXmlSerializer {
    /*
     * First we define our basic operations: deferring operations inserting
     * start tags, as well as attributes, also our ContentEncoder
     */
    
    // Axis serialization context
    private SerializationContext context;

    // ContentEncoder used
    private ContentEncoder encoder;

    // The namespace and name of the start tag previously received
    // (but not put to <code>context</code> yet)
    private String startNamespace = null;

    private String startName = null;

    // Attributes received while the above start tag is present
    private AttributesImpl currentAttributes = new AttributesImpl();

    // If we have currently something on the deferment stack,
    // perform an operation related to the start tag
    private void outputStartTag() throws IOException {
        // A start tag is pending only while startName is non-null; startNamespace is set and
        // cleared together with it, and may be null for an element in no namespace.
        if (startName != null) {
            // Passes every attribute collected since startTag, so attribute() calls must come
            // before any other event that writes out the pending tag.
            context.startElement(new QName(startNamespace, startName),
                    currentAttributes);
            startNamespace = null;
            startName = null;
            // The attribute list is reused for every tag, so it is emptied here to keep one
            // element's attributes off the next.
            currentAttributes.clear();
        }
    }

    /*
     * Primary initialization
     */
    public SequenceConverter(SerializationContext context) {
        this.context = context;
        ContentEncoder ce = null;
        // Inside our own context, the codec set on its serializer is reused so typed content is
        // encoded the same way; any other context gets a default schema encoder. Both are wrapped
        // in AxisEncoder.
        if (context instanceof AxisSerializationContext) {
            TypedXmlSerializer ser = ((AxisSerializationContext) context)
                    .getSerializer();
            ce = (ContentEncoder) ser.getProperty("http://www.hiit.fi/fuego/fc/xas/typed-codec");
        } else {
            ce = new XmlSchemaContentEncoder();
        }
        this.encoder = new AxisEncoder(ce);
    }

    /*
     * Features are not supported; the only property is the typed codec
     */

    public void setFeature(String name, boolean state) {
    }

    /**
     * No features are supported, so this is always false.
     */
    public boolean getFeature(String name) {
        return false;
    }

    public void setProperty(String name, Object value) {
	    // Only the typed-codec name is recognised; other names are ignored. A value that is not a
	    // ContentEncoder, null included, is rejected. The value replaces the AxisEncoder wrapper
	    // from the constructor and is used unwrapped.
	    if ("http://www.hiit.fi/fuego/fc/xas/typed-codec".equals(name)) {
		    if (!(value instanceof ContentEncoder))
			    throw new IllegalArgumentException("Not a ContentEncoder: " + value);
		    this.encoder = (ContentEncoder)value;
	    }
    }

	/**
	 * Right after construction this returns the AxisEncoder wrapper, not the codec read from the
	 * context.
	 */
	public Object getProperty(String name) {
		if ("http://www.hiit.fi/fuego/fc/xas/typed-codec".equals(name))
			return encoder;
		else
			return null;
	}
    
    /**
     * Output always goes to the Axis context, so the stream, writer and document calls are
     * ignored.
     */
    public void setOutput(OutputStream os, String encoding) {
    }

    public void setOutput(Writer writer) {
    }

    public void startDocument(String encoding, Boolean standalone) {
    }

    public void endDocument() {
    }

    public void flush() {
    }

    /*
     * Namespace handling
     */

    // Flushes any pending start tag before registering the prefix
    public void setPrefix(String prefix, String uri) throws IOException {
        // The pending tag is written first, so the prefix is registered after it is output, not
        // before it.
        outputStartTag();
        context.registerPrefixForURI(prefix, uri);
    }

    // This we pass through
    public String getPrefix(String namespace, boolean makeUnique) {
        // makeUnique has no effect; the result is whatever the context maps the namespace to.
        return context.getPrefixForURI(namespace);
    }

    // We are currently not able to determine depth or get name/namespace
    public int getDepth() {
        return 0;
    }

    public String getNamespace() {
        return null;
    }

    public String getName() {
        return null;
    }

    /*
     * Functionality
     */

    // The start tag is deferred so that following attributes can be collected
    public XmlSerializer startTag(String ns, String name) throws IOException {
        // Writing the earlier pending tag first keeps nesting order: two startTag calls in a row
        // make the first the parent of the second.
        outputStartTag();
        startNamespace = ns;
        startName = name;
        return this;
    }

    // All attributes are CDATA
    public XmlSerializer attribute(String ns, String name, String value) {
        // No qualified name is given; every attribute is typed CDATA.
        currentAttributes.addAttribute(ns, name, "", "CDATA", value);
        return this;
    }

    public XmlSerializer endTag(String ns, String name) throws IOException {
        // The arguments are not used; the context closes its innermost open element. An empty
        // element gets its start tag written here and is then closed at once.
        outputStartTag();
        context.endElement();
        return this;
    }

    public XmlSerializer text(String s) throws IOException {
        outputStartTag();
        context.writeSafeString(s);
        return this;
    }

    public XmlSerializer text(char[] data, int offset, int length)
            throws IOException {
        outputStartTag();
        context.writeChars(data, offset, length);
        return this;
    }

    public TypedXmlSerializer typedContent(Object value, String ns, String name)
            throws IOException {
        // The encoder writes back through this converter, so its events go through the same
        // start-tag deferral. If the encoder returns false, an IOException names the value and the
        // type.
        if (encoder != null && encoder.encode(value, ns, name, this))
            return this;
        throw new IOException("Failed in encoding value " + value + " as type {"
                + ns + "}" + name);
    }

    /*
     * Unhandled methods
     */

    public void cdsect(String data) {
    }

    public void entityRef(String data) {
    }

    public void processingInstruction(String data) {
    }

    public void comment(String text) {
    }

    public void docdecl(String data) {
    }

    public void ignorableWhitespace(String text) {
    }
}
