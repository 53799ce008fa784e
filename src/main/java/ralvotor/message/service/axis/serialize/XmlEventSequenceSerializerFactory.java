package ralvotor.message.service.axis.serialize;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

/**
 * Factory for Axis serializers from QName to XmlEventSequenceSerializer
 */
public class XmlEventSequenceSerializerFactory
		extends BaseSerializerFactory {
	public XmlEventSequenceSerializerFactory() {
		// Axis creates XmlEventSequenceSerializer instances through this factory, using its
		// no-argument constructor.
		super(XmlEventSequenceSerializer.class);
	}
}
