package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.ChainedContentEncoder;
import ralvotor.util.xas.ContentEncoder;
import ralvotor.util.xas.EventSequence;
import ralvotor.util.xas.TypedXmlSerializer;
import ralvotor.util.xas.XasUtil;

import java.io.IOException;

/**
 * Content encoder for the types decoded by {@link AxisDecoder}
 * and for XML event sequences.
 */
public class AxisEncoder
    extends ChainedContentEncoder
{
    /**
     * Construct a new encoder.
     *
     * @param chain a next encoder in the codec chain.
     */
    public AxisEncoder(ContentEncoder chain)
    {
        // The chain may be null; unhandled objects then give false.
        this.chain = chain;
    }

    /**
     * Encode a single object.
     *
     * <p>
     *
     * Objects not handled here are passed to the chained encoder.
     * If the chain is <code>null</code>, returns false.
     * 
     * @param o the object to encode.
     * @param ns the namespace associated with the type constructor.
     * @param name the identifier associated with the type constructor.
     * @param ser a XML serializer to which the value
     * should be written.
     * 
     * @return true iff successful encoding took place.
     * @exception IOException if serialization errors occur.
     */
    public boolean encode(Object o,
                          String ns,
                          String name,
                          TypedXmlSerializer ser)
        throws IOException
    {
        boolean ret = false;
        do {
            // For float or double, o must be a Float or Double, otherwise the cast throws
            // ClassCastException. A null value or another name falls through to the chain.
            if ("http://www.w3.org/2001/XMLSchema".equals(ns)) {
                String str = null;
                if (name != null) {
                    if (name.equals("float")) {
                        Float f = (Float)o;
                        if (f != null) {
                            str = f.toString();
                        }
                    } else if (name.equals("double")) {
                        Double d = (Double)o;
                        if (d != null) {
                            str = d.toString();
                        }
                    }
                    if (str != null) {
                        // The type attribute goes before the text, since attributes must come
                        // before element content.
                        putTypeAttribute(ns, name, ser);
                        ser.text(str);
                        ret = true;
                        break;
                    }
                }
            } else if ("http://www.hiit.fi/fuego/fc/xas".equals(ns) &&
                       "XmlEventSequence".equals(name)
                       ) {
                EventSequence es = (EventSequence)o;
                System.out.println("Encoding ES "+es);
                // The sequence's events are written as the element's content, after its type
                // attribute.
                putTypeAttribute(ns, name, ser);
                XasUtil.outputSequence(es, ser);
                ret = true;
                break;
            }
        } while (false);
        // The chain is used only when nothing was written here.
        if (!ret && chain != null) {
            ret = chain.encode(o, ns, name, ser);
        }
        return ret;
    }
}
