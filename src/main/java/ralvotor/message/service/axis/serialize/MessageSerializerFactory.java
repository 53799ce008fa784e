package ralvotor.message.service.axis.serialize;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

/**
 * Axis-specific serializer factory producing
 * {@link MessageSerializer} instances.
 * 
 */
public class MessageSerializerFactory
    extends BaseSerializerFactory
{
    /**
     * Create a new message serializer factory.
     */
    public MessageSerializerFactory()
    {
        // Axis creates each MessageSerializer through its public no-argument constructor.
        super(MessageSerializer.class);
    }
}
