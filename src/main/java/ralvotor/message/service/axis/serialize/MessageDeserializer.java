package ralvotor.message.service.axis.serialize;

import ralvotor.message.service.MessageFactory;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.DeserializerImpl;

/**
 * Axis-specific deserializer producing
 * <code>ralvotor.message.service.Message</code>
 * objects.
 * 
 * @see ralvotor.message.service.Message
 */
public class MessageDeserializer
    extends DeserializerImpl
{

    public MessageDeserializer() {
        
    }

    /**
     * Create the <code>Message</code> value using the message factory
     * of the deserialization context, or the root factory.
     */
    public void onEndElement(String ns,
                             String name,
                             DeserializationContext ctx)
    {
	// The root factory is used unless the context is an AxisDeserializationContext, whose factory
	// is never null.
	MessageFactory fac = MessageFactory.getRootFactory();
	if (ctx instanceof AxisDeserializationContext) {
	    AxisDeserializationContext adc = (AxisDeserializationContext)ctx;
	    fac = adc.getMessageFactory();
	}
        // createMessage takes no content; the body parsed by AxisDeserializationContext is kept in
        // the message context.
        value = fac.createMessage();
    }
}
