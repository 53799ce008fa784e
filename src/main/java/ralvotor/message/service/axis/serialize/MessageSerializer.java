package ralvotor.message.service.axis.serialize;

import ralvotor.message.service.Message;
import ralvotor.util.xas.XasUtil;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Axis-specific serializer using Axis mechanisms to translate
 * <code>ralvotor.message.service.Message</code> objects into
 * SOAP elements.
 * 
 * @see ralvotor.message.service.Message
 *
 */
public class MessageSerializer
    implements Serializer
{

    /**
     * Create a new message serializer.
     */
    public MessageSerializer()
    {

    }

    /**
     * Serialize the body of the given message inside an element
     * with the given name and attributes.
     */
    public void serialize(QName name,
                          Attributes attributes,
                          Object value,
                          SerializationContext context)
        throws IOException
    {
        // Null and any non-Message value are rejected with IOException.
        if (!(value instanceof Message)) {
            throw new IOException("Object "+value+" not a message");
        }

        Message msg = (Message)value;
        context.startElement(name, attributes);
        // The body events are written between the start and end of the element, so they become its
        // content.
        XasUtil.outputSequence(msg.getBody(), new SequenceConverter(context));
        context.endElement();
    }

    /**
     * Not used nor supported. 
     */
    public Element writeSchema(Class javaType, Types types)
        throws Exception
    {
        // No schema is produced; callers get null.
        return null;
    }

    /**
     * Return Axis internal mechanism descriptor.
     */
    public String getMechanismType()
    {
	return "Axis SAX Mechanism";
    }
}
