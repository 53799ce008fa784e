/*
 * Writes an EventSequence value as Axis output by opening the named element on the context,
 * replaying the sequence's events into that same context through a SequenceConverter, and then
 * closing the element. A value of any other type raises an IOException.
 */
package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.EventSequence;
import ralvotor.util.xas.XasUtil;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Axis serializer of EventSequence objects
 */
public class XmlEventSequenceSerializer implements Serializer {
	public void serialize(QName name, Attributes attributes, Object value,
			SerializationContext context) throws IOException {
		if (value instanceof EventSequence) {
			EventSequence es = (EventSequence)value;
			context.startElement(name, attributes);
			// The converter holds back each start tag until its attributes arrive, so replayed
			// elements nest inside the element opened above.
			XasUtil.outputSequence(es, new SequenceConverter(context));
			context.endElement();
		} else 
			throw new IOException("Object " + value
					+ " not an event sequence");
	}

	/**
	 * Schema writing is not supported
	 */
	public Element writeSchema(Class javaType, Types types) {
		return null;
	}

	public String getMechanismType() {
		return "Axis SAX Mechanism";
	}
}
