package ralvotor.message.service.axis.serialize;

import ralvotor.util.xas.ChainedContentDecoder;
import ralvotor.util.xas.ContentDecoder;
import ralvotor.util.xas.Event;
import ralvotor.util.xas.EventList;
import ralvotor.util.xas.XmlReader;

/**
 * Content decoder for the XML Schema <code>float</code> and
 * <code>double</code> types, passing everything else to the
 * next decoder in the chain.
 *
 * @see ContentDecoder
 */
public class AxisDecoder
    extends ChainedContentDecoder
{

    /**
     * Construct a new decoder with the given next decoder
     * in the codec chain.
     *
     * <p>
     *
     * @param chain a <code>ContentDecoder</code>, normally the
     * lowest-level codec producing non-Axis values.
     *
     * @exception IllegalArgumentException if <code>chain</code>
     * is null.
     */
    public AxisDecoder(ContentDecoder chain)
    {
        // The superclass gets no chain; the argument is checked here so that a null chain raises
        // IllegalArgumentException, and only then assigned.
        super(null);
        if (chain == null) {
            throw new IllegalArgumentException
                ("Chained decoder must be non-null");
        }

        this.chain = chain;
        chain.setRoot(this);
    }

    /**
     * Decode a single <code>float</code> or <code>double</code> value.
     *
     * <p>
     *
     * Other types are handed to the chained decoder together with
     * <code>attrs</code>.
     *
     * @param ns namespace associated with the current element.
     * @param name type name associated with the current element.
     * @param reader a XmlReader object. The reader is backed up
     * if the value cannot be decoded.
     * @param attrs optional attributes attached to the
     * <code>typeName</code> event. May be <code>null</code>.
     *
     * @return a decoded object, or <code>null</code> in case
     * of failure.
     */
    public Object decode(String ns,
                         String name,
                         XmlReader reader,
                         EventList attrs)
    {
        Object ret = null;

        // The single-pass loop lets each branch break out to the shared fallback on the chained
        // decoder below.
        do {
            // Only XML Schema types are handled here; another namespace or a null name goes
            // straight to the chained decoder.
            if (!"http://www.w3.org/2001/XMLSchema".equals(ns)
                || name == null
                ) break;

            if (name.equals("float")) {
                Event evt = reader.advance();
                // character data
                if (evt.getType() == 5) {
                    try {
                        // Only character data directly after the type is parsed. On non-numeric
                        // text or any other event the reader is backed up, so the chained decoder
                        // sees the same event.
                        ret = new Float((String)evt.getValue());
                    } catch (NumberFormatException e) {
                        reader.backup();
                    }
                } else {
                    reader.backup();
                }
                break;
            }

            if (name.equals("double")) {
                Event evt = reader.advance();
                // character data
                if (evt.getType() == 5) {
                    try {
                        ret = new Double((String)evt.getValue());
                    } catch (NumberFormatException e) {
                        reader.backup();
                    }
                } else {
                    reader.backup();
                }
                break;
            }
        } while (false);

        // The chain is also consulted when a float or double failed to parse, since ret is then
        // still null.
        if (ret == null && chain != null) {
            ret = chain.decode(ns, name, reader, attrs);
        }

        return ret;
    }
}
