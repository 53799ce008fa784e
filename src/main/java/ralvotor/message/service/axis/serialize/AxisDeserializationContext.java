/*
 * Parses a SOAP request either with the Axis parser or, when a typed parser is given, by pulling
 * typed events from it, storing the SOAP headers and the content of the `message` element in
 * message context properties, and then replaying every event into this context's own SAX handler
 * methods so Axis builds its usual structures. The constructor wraps the parser's typed-codec
 * decoder in an AxisDecoder, so XML Schema float and double are decoded before the rest of the
 * chain. During the replay, startPrefixMapping keeps that decoder's prefix table in step with the
 * namespace declarations. When debug logging is on, the replayed events are also written to a file
 * opened once per class load.
 */
package ralvotor.message.service.axis.serialize;

import ralvotor.message.service.MessageFactory;
import ralvotor.notify.core.serialization.EventCodecFactory;
import ralvotor.util.TimeMeasurer;
import ralvotor.util.xas.CoalescedEventSequence;
import ralvotor.util.xas.ContentCodecFactory;
import ralvotor.util.xas.ContentDecoder;
import ralvotor.util.xas.ContentEncoder;
import ralvotor.util.xas.DefaultXmlParser;
import ralvotor.util.xas.DefaultXmlSerializer;
import ralvotor.util.xas.Event;
import ralvotor.util.xas.EventSequence;
import ralvotor.util.xas.EventStream;
import ralvotor.util.xas.TypedEventStream;
import ralvotor.util.xas.TypedXmlParser;
import ralvotor.util.xas.TypedXmlSerializer;
import ralvotor.util.xas.XasUtil;
import ralvotor.util.xas.XmlReader;
import ralvotor.util.xas.codec.DefaultCodecFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.DeserializationContextImpl;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Axis deserialization context that parses SOAP messages with a
 * typed XML parser.
 * 
 * <p>
 * The SOAP headers and the content of the <code>message</code> element
 * inside the SOAP body are stored in the Axis message context, and the
 * parsed events are fed to Axis through its SAX-like handler methods.
 */
public class AxisDeserializationContext
    extends DeserializationContextImpl
{
    /**
     * Log object.
     */
    private static Log log =
        LogFactory.getLog(AxisDeserializationContext.class.getName());

    /**
     * Stream to which all Message data is written, if debugging is
     * enabled.
     */ 
    private static OutputStream debugWriter = null;

    static {
	// The debug file is opened only if debug logging is enabled when the class loads; if opening
	// fails, debugWriter stays null, and parse then skips debug output.
	if (log.isDebugEnabled()) {
	    try {
		debugWriter =
		    new FileOutputStream("Message"+System.currentTimeMillis());
	    } catch (IOException e) {
		debugWriter = null;
	    }
	}
    }

    /**
     * Typed XML parser used to parse the body of the SOAP message.
     */
    private TypedXmlParser par = null;

    /**
     * Content decoder used to decode typed content.
     */
    private ContentDecoder dec = null;

    /**
     * Message factory used by this context.
     */
    private MessageFactory fac = null;

    /**
     * Create a new deserialization context for parsing the given input.
     *
     * @param sink an <code>InputSource</code> for the message.
     * @param par the typed parser used to parse the message. If
     * <code>null</code>, the Axis parser is used.
     * @param msgContext an Axis <code>MessageContext</code> object.
     */
    public AxisDeserializationContext(InputSource sink, TypedXmlParser par,
                                      MessageContext msgContext)
    {
        // The context is created for a "request" message.
        super(sink, msgContext, "request");
        if (par != null) {
            this.par = par;
            // When the parser has no typed-codec decoder, dec stays null and TypedEventStream gets
            // a null decoder; otherwise AxisDecoder handles float and double and defers other
            // types to the parser's decoder, after making itself that decoder's root.
            dec = (ContentDecoder)
                par.getProperty("http://www.hiit.fi/fuego/fc/xas/typed-codec");
	    if (dec != null) {
                dec = new AxisDecoder(dec);
            }
        }
        // A factory in the message context takes precedence over the root factory;
        // MessageDeserializer reads it back through getMessageFactory.
        fac = (MessageFactory)msgContext.getProperty("fuego.service.factory");
        if (fac == null) {
            fac = MessageFactory.getRootFactory();
        }
    }

    /**
     * Parse the input as a SOAP message.
     * 
     * @exception SAXException if parsing fails.
     */
    public void parse()
        throws SAXException
    {
        // The token is matched by the end call at the bottom, so the timing covers both parse
        // paths.
        Object token = TimeMeasurer.getInstance().beginWall();
        if (par == null) {
            super.parse();
        } else if (inputSource != null) {
            try {
                // The byte stream is read as ISO-8859-1, and a pull parser error is rethrown as a
                // SAXException.
                par.setInput
                    (inputSource.getByteStream(), "ISO-8859-1");
            } catch (XmlPullParserException e) {
                throw new SAXException(e);
            }

            if (log.isDebugEnabled()) {
                log.debug("Using decoder "+dec);
            }

            // Get events
            EventSequence header, body;
            Vector headers = new Vector();
            EventSequence sequence = new TypedEventStream
                (new EventStream(par), dec);
            // Combine consecutive character events
            if (par instanceof DefaultXmlParser) {
                // Adjacent character events are merged only for DefaultXmlParser, so the
                // character-data case then receives one string per run of text.
                sequence = new CoalescedEventSequence(sequence);
            }
            XmlReader xr = new XmlReader(sequence);
            // Header and Body are looked up in the SOAP envelope namespace; either may be null,
            // and both null checks below rely on that.
            header = (EventSequence)xr.nextInsideElement
                ("http://schemas.xmlsoap.org/soap/envelope/", "Header");
            body = (EventSequence)xr.nextElement
                ("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            // The header content is completed, then the reader is reset to it, and each child
            // element is collected until currentElement returns null, so headers holds one
            // EventSequence per header entry.
            if (header != null) {
                xr.reset(header);
		header = xr.completeContent
		    ("http://schemas.xmlsoap.org/soap/envelope/", "Header");
                xr.reset(header);
                while ((header = (EventSequence)xr.currentElement()) != null) {
                    headers.addElement(header);
                }
            }
            if (body != null) {
                xr.reset(body);
                // Inside Body, only the content of the unqualified `message` element (empty
                // namespace) is kept as the body.
                body = (EventSequence)xr.nextInsideElement("", "message");
                xr.reset(body);
                body = (EventSequence)xr.completeContent("", "message");
            }

	    // Headers are always stored, even when empty; body is null when there was no Body element.
	    msgContext.setProperty("fuego.service.headers", headers);
            msgContext.setProperty("fuego.service.body", body);

            ContentHandler handler = this;

            TypedXmlSerializer debugHandler = null;

            // The debug serializer's encoder is chained behind event codecs so that typed event
            // values can be written. If setOutput fails, debug output is turned off for this call
            // only.
            if (log.isDebugEnabled() && debugWriter != null) {
                debugHandler = new DefaultXmlSerializer();
                // Chain the serializer's encoder with the event codecs
                ContentEncoder enc =
                    (ContentEncoder)debugHandler.getProperty
                    ("http://www.hiit.fi/fuego/fc/xas/typed-codec");
                ContentCodecFactory ccf =
                    new EventCodecFactory(new DefaultCodecFactory());
                debugHandler.setProperty
                    ("http://www.hiit.fi/fuego/fc/xas/typed-codec",
                     ccf.getChainedEncoder(enc));
                try {
                    debugHandler.setOutput(debugWriter, "ISO-8859-1");
                } catch (IOException e) {
                    debugHandler = null;
                }

            }

            // Holds the one event read past an element's attributes; the next iteration handles it
            // before taking a new one, so that event is not lost.
            Event cachedEvent = null;
            // Maps namespace URI to prefix for building qualified names. A later mapping for the
            // same URI replaces the earlier one, and entries are never removed.
            Hashtable prefixMapping = new Hashtable();
            for (Enumeration e = sequence.events();
                 e.hasMoreElements(); ) {
                Event ev;
                if (cachedEvent != null) {
                    ev = cachedEvent;
                    cachedEvent = null;
                } else {
                    ev = (Event)e.nextElement();
                }
                // Errors while writing debug output are ignored, so they never stop the replay.
                if (debugHandler != null) {
                    try {
                        XasUtil.outputEvent(ev, debugHandler);
                    } catch (IOException ex) {}
                }
                switch (ev.getType()) {
                  case 5: // character data
                      {
		      String val = (String)ev.getValue();
		      handler.characters
                          (val.toCharArray(), 0, val.length());
                      }
                      break;
                  case 7: // prefix mapping
                      {
                          prefixMapping.put(ev.getNamespace(), ev.getValue());
                          // Because handler is this, the overridden startPrefixMapping also
                          // registers the mapping with dec.
                          handler.startPrefixMapping
                              ((String)ev.getValue(), ev.getNamespace());
                      }
                      break;
                  case 2: // element start
                      {
		      String ns = ev.getNamespace();
		      String name = ev.getName();
                      String qName = name;
		      // With no prefix, or an empty one, qName is just the local name; for example, a
		      // namespace mapped to "soapenv" with name "Body" gives "soapenv:Body".
		      String prefix = (String)prefixMapping.get(ns);
		      if (prefix != null && prefix.length() > 0) {
			  qName = prefix+":"+name;
		      }
		      AttributesImpl ats = new AttributesImpl();
		      // The attribute events (type 3) that follow an element start are gathered into ats
		      // as CDATA, because SAX needs all attributes at the startElement call.
		      ev = (Event)e.nextElement();
		      // collect the attribute events that follow
		      while (ev.getType() == 3) {
			  String ans = ev.getNamespace();
			  String aname = ev.getName();
			  String aval = (String)ev.getValue();
			  String aqname = aname;
			  String aprefix = (String)prefixMapping.get(ans);
			  if (aprefix != null && aprefix.length() > 0) {
			      aqname = aprefix+":"+aname;
			  }
			  ats.addAttribute
			      (ans, aname, aqname, "CDATA", aval);
			  ev = (Event)e.nextElement();
		      }
		      // The first event that is not an attribute goes back through cachedEvent to the top
		      // of the loop.
		      cachedEvent = ev;
		      handler.startElement(ns, name, qName, ats);
                  }
                  break;
                  case 4: // element end
                  {
		      String ns = ev.getNamespace();
                      String name = ev.getName();
                      String qName = name;
		      String prefix = (String)prefixMapping.get(ns);
		      if (prefix != null && prefix.length() > 0) {
			  qName = prefix+":"+name;
		      }
		      handler.endElement(ns, name, qName);
                  }
                  break;
                  case 0: // document start
                      handler.startDocument();
                      break;

                  case 1: // document end
                      // A newline after each document end separates the messages in the shared
                      // debug file.
                      if (debugHandler != null) {
                          try {
                              debugWriter.write('\n');
                          } catch (IOException ex) {}
                      }
                      handler.endDocument();
                      break;
                }
            }

            // Clearing inputSource makes any later call to parse skip parsing and only record the
            // timing.
            inputSource = null;
        }
        TimeMeasurer.getInstance().end(token, "fuego.timing.decode");
    }

    /**
     * Returns the AxisDecoder wrapper, or null when the parser supplied no decoder.
     */
    public ContentDecoder getDecoder() {
        return dec;
    }

    /**
     * Called from the event replay as well as by Axis. Passing the mapping to dec as (uri, prefix)
     * lets the decoder see the same prefixes as the handler.
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        super.startPrefixMapping(prefix, uri);
        if (dec != null) {
            dec.insertPrefixMapping(uri, prefix);
        }
    }
    
    /**
     * Return the message factory this context is using.
     *
     * @return a <code>MessageFactory</code> output.
     */
    public MessageFactory getMessageFactory() {
        return fac;
    }     
}
