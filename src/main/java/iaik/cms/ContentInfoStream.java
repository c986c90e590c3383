package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Streaming variant of a CMS <code>ContentInfo</code>. It holds the content type
 * and the content, either as an already created <code>ContentStream</code> or as
 * the still encoded content stream. The encoded content is only decoded on demand,
 * using the <code>ContentStream</code> implementation registered for the content type.
 * <p>
 * A <code>ContentInfoStream</code> can be written in the following way:
 * 
 * <pre>
 * ...
 * ContentInfoStream contentInfo = new ContentInfoStream(contentStream);
 * contentInfo.writeTo(out);
 * ...
 * </pre>
 */
public class ContentInfoStream
{

  private ObjectID contentType;

  private boolean contentAccessed = false;

  /**
   * Constructor.
   */
  private ContentInfoStream()
  {
  }

  /**
   * Constructs a <code>ContentInfoStream</code> object. If <code>in</code> is already an
   * <code>DerInputStream</code> object it will be used directly by this class otherwise it will
   * be wrapped into a <code>DerInputStream</code> object.
   * 
   * @param in
   *          the inputstream to read the <code>ContentInfoStream</code> from.
   *          
   * @throws IOException
   *           on io error
   * @throws CMSParsingException
   *           if <code>in</code> does not contain a valid <code>ContentInfoStream</code>
   *           object
   */
  public ContentInfoStream(InputStream in) throws CMSParsingException, IOException
  {
    this();
    // A DerInputStream is used as is, so reading continues from its current position instead of
    // opening a fresh DER parser over it.
    if (in instanceof DerInputStream) {
      decode((DerInputStream) in);
    } else {
      decode(new DerInputStream(in));
    }
  }
  
  private ContentStream content;

  private DerInputStream encodedContent;

  /**
   * Set up the <code>ContentInfoStream</code> from <code>contentStream</code>.
   * contentType of the <code>ContentInfoStream</code> is set from
   * <code>content</code>.
   * 
   * @param content
   *          the content to set
   */
  public ContentInfoStream(ContentStream content)
  {
    this();
    contentType = content.getContentType();
    this.content = content;
  }

  static Class contentStreamClass;

  static Class loadClass(String cname)
  {
    try {
      return (Class.forName(cname));
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static final ObjectID COMPRESSED_DATA = new ObjectID("1.2.840.113549.1.9.16.1.9", "CMS compressedData");

  static final ObjectID AUTH_ENVELOPED_DATA = new ObjectID("1.2.840.113549.1.9.16.1.23", "CMS authEnvelopedData");

  /**
   * Selected once at class load by the IAIK provider version; any failure while loading the
   * preferred class falls back to a plain n instance, so factory is never null afterwards.
   */
  private static ImplementationFactory factory;

  static {
    try {
      factory = Utils.getIaikProviderVersion() >= 3.17
          ? (ImplementationFactory) Class.forName("iaik.cms.bb").newInstance()
          : (ImplementationFactory) Class.forName("iaik.cms.n").newInstance();
    } catch (Throwable ex) {
      factory = new n();
    }
  }

  /**
   * Fallback class names per content type OID, consulted by create only when the factory cannot
   * produce an instance for that OID.
   */
  private static final HashMap implementations;
  static {
    implementations = new HashMap(10);
    implementations.put(ObjectID.cms_data, "iaik.cms.DataStream");
    implementations.put(ObjectID.cms_digestedData,
        "iaik.cms.DigestedDataStream");
    implementations.put(ObjectID.cms_signedData, "iaik.cms.SignedDataStream");
    implementations.put(ObjectID.cms_envelopedData,
        "iaik.cms.EnvelopedDataStream");
    implementations.put(ObjectID.cms_encryptedData,
        "iaik.cms.EncryptedDataStream");
    implementations.put(ObjectID.cms_authData,
        "iaik.cms.AuthenticatedDataStream");

    implementations.put(COMPRESSED_DATA,
        "iaik.cms.CompressedDataStream");
    implementations.put(AUTH_ENVELOPED_DATA,
        "iaik.cms.AuthEnvelopedDataStream");

    implementations.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }

  public static void register(ObjectID oid, Class impl)
  {
    // The ContentStream class is loaded lazily and cached in contentStreamClass; a missing class
    // surfaces as NoClassDefFoundError from loadClass.
    factory.register(contentStreamClass != null ? contentStreamClass
        : (contentStreamClass = loadClass("iaik.cms.ContentStream")), oid, impl);
  }

  /**
   * Writes the DER encoding of this <code>ContentInfoStream</code> to <code>out</code>.
   * 
   * @param out the output stream to write to
   * @throws CMSException if the ASN.1 object cannot be created
   * @throws IOException on an io error while writing
   */
  public void writeTo(OutputStream out) throws CMSException, IOException
  {
    DerCoder.encodeTo(toASN1Object(), out);
  }

  /**
   * Returns a string object, representing this object.
   * 
   * @param dumpContentsflag whether the content details are included
   * @return a string object, representing this object.
   */
  public String toString(boolean dumpContentsflag)
  {
    StringBuffer result = new StringBuffer();
    result.append("ContentType: " + contentType.getName() + " {\n");
    if (content == null) {
      result.append("No content!\n");
    } else {
      result.append(content.toString(dumpContentsflag) + "\n}");
    }
    return result.toString();
  }

  public String toString()
  {
    return toString(false);
  }

  /**
   * Creates the ASN.1 representation of this <code>ContentInfoStream</code>.
   * The content is parsed first if it has not been accessed yet.
   * 
   * @return the ASN.1 object
   * @throws CMSException if no content type or no content is available
   */
  public ASN1Object toASN1Object() throws CMSException
  {
    if (this.contentType == null) {
      throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");
    }
    ConstructedType seq = new SEQUENCE(true);
    seq.addComponent(this.contentType);
    // Content that was never parsed or handed out is decoded here first, so an object read from a
    // stream can be re-encoded without calling getContent.
    if (!contentAccessed) {
      try {
        parseContent();
      } catch (IOException ex) {
        throw new CMSException(ex.getMessage());
      }
    }
    if (content != null) {
      ASN1Object contentObject = new CON_SPEC(0, content.toASN1Object());
      // The [0] wrapper is always written with indefinite length, regardless of how the inner
      // content encodes itself.
      contentObject.setIndefiniteLength(true);
      seq.addComponent(contentObject);
      return seq;
    }
    // Reached when there is neither a set content nor an encoded content stream, since ContentInfo
    // without content is rejected here.
    throw new CMSException("CMS ContentInfo with empty content not allowed!");
  }

  /**
   * Sets the content; the content type is taken from <code>content</code>.
   * 
   * @param content the content to set
   */
  public void setContent(ContentStream content)
  {
    contentType = content.getContentType();
    this.content = content;
  }

  /**
   * Gets the content type of the <code>ContentInfoStream</code>.
   * 
   * @return the <code>contentType</code> identifying the type of
   *         <code>ContentInfoStream</code>
   */
  public ObjectID getContentType()
  {
    return contentType;
  }
  
  /**
   * Gets an input stream for reading the content.
   * 
   * @return the input stream to read the content
   */
  public InputStream getContentInputStream()
  {
    // Marks the raw stream as consumed so toASN1Object will not try to parse it a second time; the
    // stream is null for objects built from a ContentStream.
    this.contentAccessed = true;
    return encodedContent;
  }
  
  /**
   * Get the content of this <code>ContentInfoStream</code> as
   * <code>ContentStream</code>.
   * 
   * @return the content of this <code>ContentInfoStream</code> as
   *         <code>ContentStream</code>
   * @throws CMSParsingException
   *           if the content of the <code>ContentInfoStream</code> cannot be
   *           parsed
   * @see iaik.cms.ContentStream
   */
  public ContentStream getContent() throws CMSParsingException, IOException
  {
    if (content != null)
    {
      return content;
    }

    parseContent();
    return content;
  }

  private void parseContent() throws CMSParsingException, IOException {
    // Without an encoded stream nothing is parsed and content stays as it was, so getContent may
    // return null.
    if (this.encodedContent != null) {
      try {
        content = create(contentType);
      } catch (CMSException e) {
        throw new CMSParsingException(e.getMessage());
      }
      this.content.decode(this.encodedContent);
      this.contentAccessed = true;
    }
  }

  /**
   * Decodes the ASN.1 encoding of the content info stream from input stream <code>in</code>.
   * 
   * @param der the input stream to read the ASN.1 ContentInfoStream from
   * @throws CMSParsingException on parsing error
   */
  protected void decode(DerInputStream der)
      throws CMSParsingException,
             IOException
  {
    der = der.readSequence();

    // first read the object ID of the content type
    contentType = der.readObjectID();
    // Only the [0] wrapper is opened here; the inner content stays undecoded until parseContent or
    // getContentInputStream.
    this.encodedContent = der.readContextSpecific();
  }

  /**
   * Create the right ContentStream object, depending on <code>contentType</code>.
   * 
   * @param aContentType the content type
   * @throws CMSParsingException
   *           if <code>aContentType</code> is no valid CMS content type
   * @throws IOException on a io error while reading from <code>stream</code>
   * @return a object representing the content type
   */
  public static ContentStream create(ObjectID aContentType, InputStream stream)
      throws CMSParsingException,
             IOException
  {
    try {
      ContentStream result = create(aContentType);
      result.decode(stream);
      return result;
    } catch (CMSException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * Get an object for the <code>contentType</code>.
   *
   * @param aContentType
   *          the OID of the contentType that should be created.
   * @throws CMSException
   *           if an error occurs
   * @return a object representing the content type
   */
  public static ContentStream create(ObjectID aContentType)
      throws CMSException
            
  {
    ContentStream contentStream = null;
    try {
      Class clazz = contentStreamClass != null ? contentStreamClass
      : (contentStreamClass = loadClass("iaik.cms.ContentStream"));
    
      // Any exception from the factory, including an unregistered OID, falls through to the name
      // table below.
      contentStream = (ContentStream)factory.create(clazz, aContentType, false);
    } catch (Exception ex) {
      String clazzn = (String)implementations.get(aContentType);
      if (clazzn != null) {
        try {
          Class    clazz = iaik.cms.com.fourthpass.ClassResolver.loadClass(clazzn);
          if (clazz==null) {
            throw new CMSException("No implementation for "+ aContentType.getName());
          }

          // Registering the loaded class lets later calls for the same OID succeed through the
          // factory directly.
          register(aContentType, clazz);
          Class    clazz2 = contentStreamClass != null ? contentStreamClass
          : (contentStreamClass = loadClass("iaik.cms.ContentStream"));
          contentStream = (ContentStream)factory.create(clazz2, aContentType, false);
        } catch(ClassNotFoundException ex2) {
          throw new CMSException(ex2.toString());
        } catch(InstantiationException ex2) {
          throw new CMSException(ex2.toString());
        }
      } else {
        throw new CMSException("No implementation for "+ aContentType.getName());
      }
    }
    return contentStream;
  }

}
