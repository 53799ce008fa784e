package ralvotor.message.service.axis.serialize;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;

/**
 * Axis-specific deserializer factory producing
 * {@link MessageDeserializer} instances.
 * 
 */
public class MessageDeserializerFactory
    extends BaseDeserializerFactory
{
    /**
     * Create a new message deserializer factory.
     */
    public MessageDeserializerFactory()
    {
        // Axis creates each MessageDeserializer through its public no-argument constructor.
        super(MessageDeserializer.class);
    }
}
