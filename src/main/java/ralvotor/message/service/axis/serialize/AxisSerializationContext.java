/*
 * Makes Axis serialization write through a TypedXmlSerializer: element starts, ends and text from
 * the overridden methods go to the serializer instead of an Axis writer. Both constructors replace
 * the serializer's typed-codec encoder with an AxisEncoder that wraps it. startElement opens the
 * document and starts a timer on the first element, declares the namespace mappings of the current
 * frame, writes the tag and its attributes, and pushes the namespace and local name. endElement
 * pops them, and when the stack empties it ends the document and records the timing, so start and
 * end calls must be balanced.
 */
package ralvotor.message.service.axis.serialize;

import ralvotor.util.TimeMeasurer;
import ralvotor.util.xas.ContentEncoder;
import ralvotor.util.xas.TypedXmlSerializer;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.SerializationContextImpl;
import org.apache.axis.utils.Mapping;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class AxisSerializationContext
    extends SerializationContextImpl
{
  private final static Log log =
    LogFactory.getLog(AxisSerializationContext.class.getName());

  private TypedXmlSerializer ser;

  private Object token;
  
  public AxisSerializationContext(TypedXmlSerializer ser) {
    // No writer is given to Axis; output from the overridden methods goes to ser.
    super(null);
    if (ser == null) {
      // A null serializer is rejected at construction instead of failing at the first write.
      throw new NullPointerException();
    }
    // If the serializer has no typed-codec encoder, none is installed.
    ContentEncoder enc = (ContentEncoder)ser.getProperty
      ("http://www.hiit.fi/fuego/fc/xas/typed-codec");
    if (enc != null) {
      ser.setProperty
        ("http://www.hiit.fi/fuego/fc/xas/typed-codec",
         new AxisEncoder(enc));
    }
    this.ser = ser;
  }
  
  public AxisSerializationContext(TypedXmlSerializer ser,
                                  MessageContext msgContext)
  {
    super(null, msgContext);
    if (ser == null) {
      throw new NullPointerException();
    }
    ContentEncoder enc = (ContentEncoder)ser.getProperty
      ("http://www.hiit.fi/fuego/fc/xas/typed-codec");
    if (enc != null) {
      ser.setProperty
        ("http://www.hiit.fi/fuego/fc/xas/typed-codec",
         new AxisEncoder(enc));
    }
    this.ser = ser;
  }

  /** Start the element described by the given QName and Attributes
    */
  public void startElement(QName qName, Attributes attributes)
    throws IOException
  {
    if (log.isDebugEnabled()) {
      log.debug
        ("startElement("+qName+","+attributes+")");
    }

    // startOfDocument is inherited from Axis; the token set here is consumed when the outermost
    // element ends.
    if (startOfDocument) {
      token = TimeMeasurer.getInstance().beginWall();
      ser.startDocument(null,null);
      startOfDocument = false;
    }

    Mapping map;
    // The mappings of the current nsStack frame are declared on ser before startTag, so they apply
    // to this element.
    for (map = (Mapping)nsStack.topOfFrame();
         map != null;
         map = (Mapping)nsStack.next()) {
      if (log.isDebugEnabled()) {
        log.debug
          ("PM("+map.getNamespaceURI()+
           "="+map.getPrefix()+")");
      }
      ser.setPrefix(map.getPrefix(), map.getNamespaceURI());
    }
    ser.startTag(qName.getNamespaceURI(), qName.getLocalPart());

    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        ser.attribute(attributes.getURI(i),
                                  attributes.getLocalName(i),
                                  attributes.getValue(i));
      }
    }

    // Namespace is pushed before local name, and endElement pops them in reverse order;
    // nsStack.push opens a fresh frame for mappings added for child elements.
    elementStack.push(qName.getNamespaceURI());
    elementStack.push(qName.getLocalPart());
    nsStack.push();
  }

  /** End the element described by the QName it was started with.  This
    * is removed from the stack.
    */
  public void endElement()
    throws IOException
  {
    if (log.isDebugEnabled()) {
      log.debug("endElement()");
    }

    String name = (String)elementStack.pop();
    String namespace = (String)elementStack.pop();

    nsStack.pop();

    ser.endTag(namespace, name);
    
    // An empty stack means the outermost element has closed.
    if (elementStack.empty()) {
      ser.endDocument();
      TimeMeasurer.getInstance().end(token, "fuego.timing.encode");
    }
  }

  /** Write a character array out to the underlying serializer.
    */
  public void writeChars(char[] data, int offset, int length)
    throws IOException
  {
    if (log.isDebugEnabled()) {
      log.debug("writeChars("+data+","+offset+","+length+")");
    }
    ser.text(data, offset, length);
  }

  /** Write a String out to the underlying serializer.
    */
  public void writeString(String string)
    throws IOException
  {
    if (log.isDebugEnabled()) {
      log.debug("writeString("+string+")");
    }
    // Every string ends up in ser.text(char[], int, int) through writeChars.
    char [] chars = string.toCharArray();
    writeChars(chars, 0, chars.length);
  }

  /** Write out a string; it is passed on to writeString as is.
    */
  public void writeSafeString(String string)
    throws IOException
  {
    if (log.isDebugEnabled()) {
      log.debug("writeSafeString("+string+")");
    }
    // No escaping is applied here; the string goes through writeString unchanged.
    writeString(string); 
  }

  /**
   * Return the XML serializer used behind this context.
   *
   * @return a <code>TypedXmlSerializer</code> result.
   */
  public TypedXmlSerializer getSerializer()
  {
    return ser;
  }
}
