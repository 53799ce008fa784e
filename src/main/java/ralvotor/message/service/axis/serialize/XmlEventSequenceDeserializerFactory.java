package ralvotor.message.service.axis.serialize;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

/**
 * Factory for Axis deserializers from QName to
 * XmlEventSequenceDeserializer
 */
public class XmlEventSequenceDeserializerFactory
		extends BaseDeserializerFactory {
	public XmlEventSequenceDeserializerFactory() {
		// Axis creates XmlEventSequenceDeserializer instances through this factory, using the
		// class's inherited no-argument constructor.
		super(XmlEventSequenceDeserializer.class);
	}
}
