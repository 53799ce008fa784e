package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.EventSerializer;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.message.SOAPHandler;
import org.xml.sax.Attributes;

/**
 * Axis deserializer of EventSequence objects
 */
public class XmlEventSequenceDeserializer
		extends DeserializerImpl {
	/**
	 * A new serializer is made for each element in onStartElement. All nested handlers share it,
	 * so events from every depth go into one sequence in document order.
	 */
	EventSerializer ser = null;

	/**
	 * Initialize event sequence serializer
	 */
	public void onStartElement(String namespace, String localName, String prefix,
			Attributes attributes, DeserializationContext context) {
		ser = new EventSerializer();
	}

	/**
	 * When the enclosing element is over, finish the serializer
	 */
	public void onEndElement(String namespace, String localName,
			DeserializationContext context) {
		// Stores the collected sequence in the deserializer's value, which Axis reads as the
		// result.
		value = ser.getCurrentSequence();
	}

	/**
	 * If we receive a child, it should be directed to event serializer
	 */
	public SOAPHandler onStartChild(String namespace, String localName,
			String prefix, Attributes attributes, DeserializationContext context) {
		// Each child gets its own handler but the same serializer, so its events are appended to
		// this element's sequence.
		DataHandler h = new DataHandler(ser);
		addChildDeserializer(h);
		return h;
	}

	/**
	 * If mapping is started, register it in event serializer
	 */
	public void startPrefixMapping(String prefix, String uri) {
		// Uses the serializer made in onStartElement.
		ser.setPrefix(prefix, uri);
	}

	/**
 	 * A class to pass events onto EventSerializer
 	 */
	private static class DataHandler extends DeserializerImpl {
		private EventSerializer es;
		public DataHandler(EventSerializer es) {
			this.es = es;
		}
		public void onStartElement(String namespace, String localName,
				String prefix, Attributes attributes,
				DeserializationContext context) {
			es.startTag(namespace, localName);
			// Attributes may be null here; a null list simply adds none.
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++)
					es.attribute(attributes.getURI(i),
							attributes.getLocalName(i),
							attributes.getValue(i));
			}
		}
		public SOAPHandler onStartChild(String namespace, String localName,
				String prefix, Attributes attributes,
				DeserializationContext context) {
			// Deeper children recurse the same way, sharing the same serializer.
			DataHandler h = new DataHandler(es);
			addChildDeserializer(h);
			return h;
		}
		public void onEndElement(String namespace, String localName,
				DeserializationContext context) {
			es.endTag(namespace, localName);
		}
		public void startPrefixMapping(String prefix, String uri) {
			es.setPrefix(prefix, uri);
		}
		public void characters(char[] ch, int offset, int length) {
			es.text(ch, offset, length);
		}
	}
}
