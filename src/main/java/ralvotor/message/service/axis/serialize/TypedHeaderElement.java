package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.TypedXmlSerializer;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Specialization of <code>SOAPHeaderElement</code> to include
 * value with a simple type
 */

public class TypedHeaderElement extends SOAPHeaderElement {
	protected String typeNamespace;
	protected String typeName;

	/**
	 * Instantiante with namespace, name, type, and object value.
	 * @param namespace The URI of the SOAP naming element
	 * @param name The local name of the SOAP naming element
	 * @param typeNamespace The URI of the content type
	 * @param typeName The local name of the content type
	 * @param value The object to be serialized and put as content of named tag
	 */
	public TypedHeaderElement(String namespace, String name, 
			String typeNamespace, String typeName, Object value) {
		super(namespace, name, value);
		this.typeNamespace = typeNamespace;
		this.typeName = typeName;
	}
    
	/**
	 * Only with an AxisSerializationContext is the value encoded by the typed codec under
	 * typeNamespace/typeName. Otherwise SOAPHeaderElement's own output is used, which does not use
	 * the type fields.
	 */
	protected void outputImpl(SerializationContext context) throws Exception {
		if (context instanceof AxisSerializationContext) {
			TypedXmlSerializer ser = 
				((AxisSerializationContext)context).getSerializer();
			ser.startTag(namespaceURI, name);
			// Attributes must go between startTag and the content so that they land on this
			// element.
			for (int i = 0; i < attributes.getLength(); i++)
				ser.attribute(attributes.getURI(i), attributes.getLocalName(i),
						attributes.getValue(i));
			ser.typedContent(getObjectValue(), typeNamespace, typeName);
			ser.endTag(namespaceURI, name);
		} else
			super.outputImpl(context);
	}
}
