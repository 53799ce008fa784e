package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.EventSequence;
import ralvotor.util.xas.TypedXmlSerializer;
import ralvotor.util.xas.XasUtil;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Specialization of <code>MessageElement</code> to include
 * an event sequence body with an xsi:type
 */

public class TypedMessageElement extends MessageElement {
	private static final Log log = LogFactory.getLog(TypedMessageElement.class.getName());

	protected String typeNamespace;
	protected String typeName;
	protected EventSequence body;

	/**
	 * Instantiante with namespace, name, type, and event sequence body.
	 * @param namespace The URI of the SOAP naming element
	 * @param name The local name of the SOAP naming element
	 * @param typeNamespace The URI of the content type
	 * @param typeName The local name of the content type
	 * @param body The EventSequence to be serialized as content of named tag
	 */
	public TypedMessageElement(String namespace, String name, 
			String typeNamespace, String typeName, EventSequence body) {
		super(namespace, name);
		// The guard avoids building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("new TME(" + namespace + "," + name + "," + typeNamespace
				+ "," + typeName + "," + body + ")");
		}
		this.typeNamespace = typeNamespace;
		this.typeName = typeName;
		this.body = body;
	}
    
	/**
	 * Any other context falls back to MessageElement output, which writes neither the xsi:type nor
	 * the body.
	 */
	protected void outputImpl(SerializationContext context) throws Exception {
		if (context instanceof AxisSerializationContext) {
			TypedXmlSerializer ser = 
				((AxisSerializationContext)context).getSerializer();
			ser.startTag(namespaceURI, name);
			for (int i = 0; i < attributes.getLength(); i++)
				ser.attribute(attributes.getURI(i), attributes.getLocalName(i),
						attributes.getValue(i));
			if (log.isDebugEnabled())
				log.debug("Type={" + typeNamespace + "}" + typeName);
			// The value is prefix:localName. For example, prefix "t" and typeName "Foo" give
			// "t:Foo". The prefix is the one the serializer currently maps to typeNamespace.
			ser.attribute("http://www.w3.org/2001/XMLSchema-instance", "type", 
					ser.getPrefix(typeNamespace, false)
					+ ":" + typeName);
			// The body events go between the start and end tags, after all attributes.
			XasUtil.outputSequence(body, ser);
			ser.endTag(namespaceURI, name);
		} else {
			super.outputImpl(context);
		}
	}
}
