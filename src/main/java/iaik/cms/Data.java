package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the CMS Data content type.
 */
public class Data extends DataStream implements Content
{

  /**
   * Returns a string object, representing this object.
   * 
   * @return a string object, representing this object.
   */
  @Override
  public String toString(boolean dumpContentsflag)
  {
    // With the dump flag at most the first 15 bytes are shown, followed by "..." when the data is
    // longer; e.g. 40 bytes give 15 bytes and "...".
    StringBuffer result = new StringBuffer();
    if (data != null) {
      result.append("Content: "+ data.length +" bytes");
      if (dumpContentsflag) {
        result.append(": "+Util.toString(data, 0, Math.min(data.length, 15)));
        if (data.length > 15) {
          result.append("...");
        }
      }
    } else {
      result.append("No content!");    
    }
    
    return result.toString();
  }

  @Override
  public ASN1Object toASN1Object() throws CMSException {
    // A positive block size asks for a constructed OCTET STRING split into blocks of that size;
    // the default of -1 yields a single primitive string.
    if (blockSize_ > 0) {
      return new OCTET_STRING(data,blockSize_);
    } else {
      return new OCTET_STRING(data);
    }
  }
    

  public InputStream getInputStream()
  {
    if (data != null) {
      return new ByteArrayInputStream(data);
    }
    // Null data falls back to the stream set up by DataStream, which may itself be null.
    return inputStream_;
  }

  public byte[] getEncoded() throws CMSException
  {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bout);
      return bout.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns the data part of this object.
   * 
   * @return the data part of this object.
   */
  public byte[] getData()
  {
    return data;
  }

  private void setEncapsulated(ASN1Object encoded) throws CMSParsingException
  {
    if (encoded == null) {
      throw new CMSParsingException("Cannot decode a null object!");
    }

    // the content must be an OCTET STRING
    if (!encoded.isA(ASN.OCTET_STRING)) {
      throw new CMSParsingException(
          "Encapsulated content must be an OCTET STRING!");
    }

    try {
      // getWholeValue gathers a constructed, block-split OCTET STRING into a single byte array.
      data = ((OCTET_STRING) encoded).getWholeValue();      
    } catch (Exception ex) {
      throw new CMSParsingException("Error decoding octet string: "+ex.toString());
    }
  }

  @Override
  public void decode(InputStream inputstream) throws CMSParsingException,
      IOException
  {
    DerInputStream der;
    if (inputstream instanceof DerInputStream) {
      der = (DerInputStream) inputstream;
    } else {
      der = new DerInputStream(inputstream);
    }

    // we have to consider the two following cases:
    // 1. only content OCTET STRING
    // 2. ContentInfo SEQUENCE
    int tag = der.nextTag();
    // Tag 16 is SEQUENCE, meaning a full ContentInfo; any other tag is taken to start the bare
    // OCTET STRING.
    if (tag == 16) { // SEQUENCE
      // read ContentInfo
      der = der.readSequence();

      if (der.nextTag() != ASN.OBJECT_ID) { // OBJECT IDENTIFIER
        throw new CMSParsingException(
            "First ContentInfo component must be content type OID!");
      }

      // now read the content type and check
      if (!der.readObjectID().equals(ObjectID.cms_data)) {
        throw new CMSParsingException("Content type not Data!");
      }

      // now parse the encapsulated data
      if (!der.nextIsContextSpecific()) {
        throw new CMSParsingException(
            "Second ContentInfo component must be context specfic");
      }

      der = der.readContextSpecific();
    }

    try {
      // decode the encapsulated OCTET STRING
      ASN1Object content = DerCoder.decode(der);

      setEncapsulated(content);
      // The closing end-of-contents octets are only consumed for provider version 3.18 and later;
      // older ones leave them on the stream.
      if (Utils.getIaikProviderVersion() >= 3.18) {
        der.readEOC();
      }
    } catch (CodingException ex) {
      throw new CMSParsingException("Content parsing error: "+ex.toString());
    }
  }

  public void decode(ASN1Object aobject) throws CMSParsingException {
    if (aobject == null) {
      throw new CMSParsingException("Cannot parse a null object!");
    }

    ASN1Object data;
    // aobject can be a ContentInfo
    if (aobject.isA(ASN.SEQUENCE)) {
      try {
        // both parts of the ContentInfo must be present
        if (aobject.countComponents() != 2) {
          throw new CMSParsingException(
              "ContentInfo must contain two components!");
        }

        ASN1Object temp = aobject.getComponentAt(0);
        if (!temp.isA(ASN.ObjectID)) {
          throw new CMSParsingException(
              "First ContentInfo component must be content type OID!");
        }

        // now check if contents agree
        if (!temp.equals(ObjectID.cms_data)) {
          throw new CMSParsingException("Content type not Data!");
        }

        // now parse the encapsulated data
        temp = aobject.getComponentAt(1);

        if (!temp.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException(
              "Second ContentInfo component must be context specfic");
        }
        data = (ASN1Object) temp.getValue();
      } catch (CodingException ex) {
        throw new CMSParsingException("Error parsing Data object: "+ex.toString());
      }
    } else { // aobject is the Data object itself
      data = aobject;
    } // end if ContentInfo
    setEncapsulated(data);
  }

  /**
   * Constructs a Data object.
   * 
   * @param aData
   *          the content of this Data structure
   * @param blocksize
   *          the block size used for encoding the content
   */
  public Data(byte[] aData,int blocksize)
  {
    this();
    data = aData;
    blockSize_ = blocksize;
  }

  /**
   * Constructs a <code>Data</code> object.
   * 
   * @param aData
   *          the content of this Data structure
   */
  public Data(byte[] aData)
  {
    this();
    data = aData;
  }

  /**
   * Reads a <code>Data</code> object from <code>in</code>.
   * 
   * @param in
   *          the inputstream this <code>Data</code> object is read from
   * @throws IOException
   *           if an IO error occurs while reading from the inputstream
   * @throws CMSParsingException
   *           if the inputstream does not contain a valid <code>Data</code>
   *           object
   */
  public Data(InputStream in) throws CMSParsingException, IOException
  {
    this();
    decode(in);
  }

  /**
   * Creates a <code>Data</code> object from the given ASN.1 object.
   * 
   * @param aobject
   *          the ASN.1 object to decode
   * @throws CMSParsingException
   *           if <code>aobject</code> is no valid <code>Data</code> structure
   */
  public Data(ASN1Object aobject) throws CMSParsingException
  {
    this();
    decode(aobject);
  }

  /**
   * Constructs a Data object.
   */
  protected Data()
  {
    // -1 means no block splitting when the OCTET STRING is encoded.
    blockSize_ = -1;
  }

  private byte[] data;

}
