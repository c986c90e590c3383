package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class supports the CMS Authenticated-data content type using streamed
 * data. If loading the content data is not possible (caused by size for instance), an
 * InputStream containing the data has to be set. See {@link ContentStream} for more information.
 *
 */

public class AuthenticatedDataStream implements EOFListener, EncodeListener, ContentStream {
	/** Indicates implicit content detached mode */
	public final static int IMPLICIT = 1;

	/** Indicates explicit content detached mode */
	public final static int EXPLICIT = 2;

	private static boolean debug = DebugCMS.getDebugMode() && AuthenticatedDataStream.debug;

	boolean decoded;

	private boolean macPrecomputed;

	DerInputStream derInput;

	byte[] mac;

	private InputStream contentStream;

	private InputStreamHashEngine hashEngine;

	private InputStreamMacEngine macEngine;

	private byte[] computedMac;

	private byte[] computedDigest;

	/**
	 * The CMS version. Defaults to 0.
	 */
	int version = 0;

	/**
	 * The initialized SecurityProvider.
	 */
	SecurityProvider securityProvider;

	/**
	 * The OriginatorInfo containing Certificates and CRLs associated with the
	 * sender.
	 */
	OriginatorInfo originatorInfo;

	/**
	 * A Vector containing the RecipientInfos
	 */
	Vector recipientInfos;

	/**
	 * The AlgorithmID used for the Mac calculation.
	 */
	AlgorithmID macAlgorithm;

	/**
	 * The AlgorithmID used for message digest creation.
	 */
	AlgorithmID digestAlgorithm;

	/**
	 * The key size in bits used for the Mac calculation.
	 */
	int keySize;

	/**
	 * The parameters used for the Mac calculation.
	 */
	AlgorithmParameterSpec macParameterSpec;

	/**
	 * The authenticated attributes.
	 */
	AttributeSet authenticatedAttributes;

	/**
	 * The unauthenticated attributes.
	 */
	AttributeSet unauthenticatedAttributes;

	/**
	 * The EncapsulatedContentInfoStream object containing the data.
	 */
	EncapsulatedContentInfoStream encapsulatedContentInfo;

	/**
	 * The OID identifying the type of content.
	 */
	ObjectID encapsulatedContentType;

	/**
	 * The key used for the calculation of the Mac.
	 */
	SecretKey macKey;

	int mode;

	int blockSize;

	boolean keyNeedsEncryption;

	/**
	 * Encodes this AuthenticatedDataStream object writing the encoded data to
	 * the given OutputStream.
	 *
	 * @param out
	 *            the given OutputStream object.
	 * @param blockSize
	 *            The blockSize to be used
	 * @exception IOException
	 *                if any problem occurs while encoding.
	 */
	public void writeTo(OutputStream out, int blockSize) throws IOException {
		try {
			// CMS errors while building the structure are passed on as IOException with the
			// original message text.
			DerCoder.encodeTo(toASN1Object(blockSize), out);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Encodes this AuthenticatedDataStream object writing the encoded data to
	 * the given OutputStream.
	 *
	 * @param out
	 *            the given OutputStream object.
	 * @exception IOException
	 *                if any problem occurs while encoding.
	 */
	public void writeTo(OutputStream out) throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(), out);
		} catch (CMSException ex) {
			throw new IOException(ex.toString());
		}
	}

	static Class recipientInfoClass;

	/**
	 * Converts a missing class into NoClassDefFoundError so the caller does not have to handle a
	 * checked exception.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Verifies this AuthenticatedDataStream object. The Mac key to be used must
	 * have been decrypted and set before with a setupMac() method.
	 *
	 * @return <code>true</code> if the mac is OK, <code>false</code> if the
	 *         mac is <b>not</b> OK.
	 * @exception CMSMacException
	 *                if any problem occurs while verifying the mac.
	 * @see #setupMac(SecretKey)
	 * @see #setupMac(Key,X509Certificate)
	 * @see #setupMac(Key,KeyIdentifier)
	 * @see #setupMac(Key,int)
	 */
	public boolean verifyMac() throws CMSMacException {
		SecurityProvider sp = securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();

		if (macAlgorithm == null) {
			throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
		}

		if (macKey == null) {
			throw new NullPointerException("Cannot verify Mac. Mac key is null!");
		}

		// Parameter lookup failures are ignored; the previously set spec, possibly null, is then
		// used.
		try {
			this.macParameterSpec = sp.getAlgorithmParameterSpec(macAlgorithm);
		} catch (Exception ex1) {
		}

		try {

			// With authenticated attributes the check has two stages: the content digest must
			// match the message digest attribute, and then the mac is recomputed over the encoded
			// attributes.
			if (authenticatedAttributes.size() > 0) {
				Attribute contentType = authenticatedAttributes.getAttribute(CMSContentType.oid);
				if (contentType != null) {
					AttributeValue attrValue = contentType.getAttributeValue();
					if (attrValue != null) {
						CMSContentType ctAttr = attrValue instanceof CMSContentType ? (CMSContentType) attrValue
								: new CMSContentType(attrValue.toASN1Object());
						// A content type attribute that does not match the encapsulated content
						// type rejects the message before any digest is checked.
						if (!ctAttr.get().equals(encapsulatedContentType))
							throw new InvalidContentTypeException();
					}
				}

				if (digestAlgorithm == null) {
					throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when "
							+ "auth attributes are present!");
				}

				if (computedDigest == null) {
					if (hashEngine == null) {
						throw new NullPointerException("Cannot verify Mac. Digest engine not initialized!");
					}
					// The hash is taken from the engine lazily and cached; the content stream must
					// have been read to its end first.
					computedDigest = hashEngine.getHash();
				}

				if (!CryptoUtils.equalsBlock(computedDigest, getAuthenticatedDigest())) {
					throw new InvalidContentHashException();
				}

				byte[] currentMac = sp.calculateMac(macAlgorithm, macKey, macParameterSpec,
						DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoded)));
				return CryptoUtils.equalsBlock(this.mac, currentMac);
			} else {
				if (computedMac == null) {
					if (macEngine == null) {
						throw new NullPointerException("Cannot verify Mac. Mac engine not initialized!");
					}
					computedMac = macEngine.getMac();
				}
				// Without authenticated attributes the mac produced by the engine over the
				// streamed content is compared directly.
				return CryptoUtils.equalsBlock(computedMac, this.mac);
			}
		} catch (CodingException ex) {
			// Every failure, including content type and digest mismatches, is reported as
			// CMSMacException instead of a false return.
			throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
		} catch (Exception ex) {
			throw new CMSMacException(ex.toString());
		}
	}

	/**
	 * Returns a String representation of the authenticated-data.
	 *
	 * @param parseContent
	 *            if <code>true</code> the content of recipient info is also
	 *            parsed otherwise not.
	 * @return the String representation.
	 */
	public String toString(boolean parseContent) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Version: " + version + "\n");
		if (originatorInfo != null && !originatorInfo.isEmpty()) {
			buffer.append("OriginatorInfo: " + originatorInfo + "\n");
		}
		buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
		if (parseContent) {
			for (int i = 0; i < recipientInfos.size(); i++) {
				buffer.append("RecipientInfo " + (i + 1) + ": {\n");
				Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i)).toString(), true, buffer);
				buffer.append("\n}\n");
			}
		}
		buffer.append("MacAlgorithm: " + macAlgorithm + "\n");
		if (digestAlgorithm != null) {
			buffer.append("DigestAlgorithm: " + digestAlgorithm + "\n");
		}
		buffer.append("EncapsulatedContentInfo: {\n");
		if (encapsulatedContentInfo != null) {
			Utils.printIndented(encapsulatedContentInfo.toString(parseContent), true, buffer);
		}
		buffer.append("\n}\n");
		if (authenticatedAttributes.size() > 0) {
			buffer.append("Authenticated Attributes: {\n");
			Utils.printIndented(authenticatedAttributes.toString(), true, buffer);
			buffer.append("\n}\n");
		}

		buffer.append("Mac: ");
		if (mac != null) {
			// Only the first 5 bytes of the mac are shown.
			buffer.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
		}
		if (unauthenticatedAttributes.size() > 0) {
			buffer.append("Unauthenticated attributes: {\n");
			Utils.printIndented(unauthenticatedAttributes.toString(), true, buffer);
			buffer.append("\n}");
		}
		return buffer.toString();
	}

	/**
	 * Returns a String representation of the authenticated-data.
	 *
	 * @return the String representation.
	 */
	public String toString() {
		return toString(false);
	}

	protected ASN1Object toASN1Object(int blocksize) throws CMSException {
		// fall back to the block size set by the user
		if (blocksize <= 0)
			blocksize = this.blockSize;

		if (encapsulatedContentType == null) {
			throw new NullPointerException("Encapsulated content type not set.");
		}

		if (recipientInfos == null || recipientInfos.size() == 0) {
			throw new NullPointerException("No recipients specified.");
		}

		if (macAlgorithm == null) {
			throw new NullPointerException("No Mac algorithm specified.");
		}

		// Mac key encryption for every recipient happens once, at the first encoding; the flag is
		// cleared so later encodings do not encrypt it again.
		if (macKey != null && keyNeedsEncryption) {
			Enumeration enumeration = recipientInfos.elements();
			while (enumeration.hasMoreElements()) {
				RecipientInfo recipientInfo = (RecipientInfo) enumeration.nextElement();
				recipientInfo.encryptKey(macKey);
			}
			keyNeedsEncryption = false;
		}

		ConstructedType authenticatedDataASN1 = new SEQUENCE(true);

		// Version
		authenticatedDataASN1.addComponent(new INTEGER(version));

		// OriginatorInfo (optional)
		if (originatorInfo != null && !originatorInfo.isEmpty()) {
			authenticatedDataASN1.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
		}

		// RecipientInfo
		authenticatedDataASN1.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));

		// macAlgorithm
		// absent parameters are encoded as absent rather than as NULL
		if (macAlgorithm.getParameter() == null) {
			macAlgorithm.encodeAbsentParametersAsNull(false);
		}
		authenticatedDataASN1.addComponent(macAlgorithm.toASN1Object());

		// digestAlgorithm (optional)
		if (digestAlgorithm != null) {
			authenticatedDataASN1.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
		}

		// encapsulated content info -- use stream based EncapsulatedContent
		if (mode == IMPLICIT && contentStream != null) {
			encapsulatedContentInfo = new EncapsulatedContentInfoStream(contentStream, encapsulatedContentType);
			encapsulatedContentInfo.setBlockSize(blocksize);
		} else {
			encapsulatedContentInfo = new EncapsulatedContentInfoStream(encapsulatedContentType);
		}

		authenticatedDataASN1.addComponent(encapsulatedContentInfo.toASN1Object());

		// This object is registered as encode listener so the trailing fields (auth attributes,
		// mac, unauth attributes) are appended only after the content has been streamed and the
		// digest or mac is final.
		authenticatedDataASN1.addEncodeListener(this, 1, authenticatedDataASN1.countComponents() - 1);

		return authenticatedDataASN1;
	}

	/**
	 * Returns an ASN1 object representation of the this
	 * AuthenticatedDataStream object.
	 *
	 * @return the ASN1 object for the created AuthenticatedDataStream object.
	 * @exception CMSException
	 *                if any problem occurs while creating the AuthenticatedData.
	 */
	public ASN1Object toASN1Object() throws CMSException {
		return toASN1Object(-1);
	}

	/**
	 * Setups the mac key for this AuthenticatedDataStream object.
	 *
	 * @param macKey
	 *            the Mac key to be used for verying the mac.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate.
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 * @exception CMSException
	 *                if any other problem occurs.
	 */
	public void setupMac(SecretKey macKey) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
		// Computation is only initialised when a content stream is present; with detached content
		// the caller sets the stream later through setInputStream.
		this.macKey = macKey;
		if (contentStream != null) {
			initComputation(false);
		}
	}

	/**
	 * Decrypts the mac key for this AuthenticatedDataStream object. The give
	 * Key object must be the private key that matches the given recipient
	 * certificate.
	 *
	 * @param decryptionKey
	 *            the Key to be used for decrypting the symmetric Mac key.
	 * @param recipientCertIdentifier
	 *            the certificate of the recipient for which the symmetric Mac
	 *            key is decrypted.
	 * @return the decrypted Mac key as SecretKey object.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate.
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 * @exception CMSException
	 *                if any other problem occurs.
	 */
	public SecretKey setupMac(Key decryptionKey, X509Certificate recipientCertIdentifier) throws InvalidKeyException,
			NoSuchAlgorithmException, CMSException {
		RecipientInfo recipientInfo = null;
		CertificateIdentifier keyId = null;

		Enumeration enumeration = recipientInfos.elements();
		while (enumeration.hasMoreElements()) {
			recipientInfo = (RecipientInfo) enumeration.nextElement();
			// Stops at the first recipient info that matches; keyId stays null when none does.
			if ((keyId = recipientInfo.isRecipientInfoFor(recipientCertIdentifier)) != null) {
				break;
			}
		}

		if (keyId == null) {
			throw new CMSException("No recipient for the given recipient identifier included!");
		}

		this.macKey = recipientInfo.decryptKey(decryptionKey, keyId, macAlgorithm
				.getImplementationName());
		setupMac(this.macKey);
		return macKey;
	}

	/**
	 * Decrypts the mac key for this AuthenticatedDataStream object. The given
	 * Key object must be the private or secret key that matches the given
	 * recipient KeyIdentifier.
	 *
	 * @param decryptionKey
	 *            the Key to be used for decrypting the symmetric mac key.
	 * @param recipientKeyIdentifier
	 *            the KeyIdentifier for which the symmetric mac key is
	 *            decrypted.
	 * @return the decrypted Mac key as SecretKey object.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate.
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 * @exception CMSException
	 *                if any other problem occurs.
	 */
	public SecretKey setupMac(Key decryptionKey, KeyIdentifier recipientKeyIdentifier) throws InvalidKeyException,
			NoSuchAlgorithmException, CMSException {
		RecipientInfo recipientInfo = getRecipientInfo(recipientKeyIdentifier);
		if (recipientInfo == null) {
			throw new CMSException("No recipient for the given recipient identifier included!");
		}

		macKey = recipientInfo.decryptKey(decryptionKey, recipientKeyIdentifier, macAlgorithm.getImplementationName());
		setupMac(macKey);
		return macKey;
	}

	/**
	 * Decrypts the mac key for this AuthenticatedDataStream object. The given
	 * Key object must be the private or secret key that matches the given
	 * recipient info index.
	 *
	 * @param decryptionKey
	 *            the Key to be used for decrypting the symmetric mac key.
	 * @param recipientInfoIndex
	 *            the RecipientInfo index for which the symmetric mac key is
	 *            decrypted.
	 * @return the decrypted mac key as SecretKey.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate.
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 * @exception CMSException
	 *                if any other problem occurs.
	 */
	public SecretKey setupMac(Key decryptionKey, int recipientInfoIndex) throws InvalidKeyException,
			NoSuchAlgorithmException, CMSException {
		// An index out of range throws from the Vector; no identifier is passed to decryptKey.
		RecipientInfo recipientInfo = (RecipientInfo) recipientInfos.elementAt(recipientInfoIndex);
		macKey = recipientInfo
				.decryptKey(decryptionKey, null, macAlgorithm.getImplementationName());
		setupMac(macKey);
		return macKey;
	}

	/**
	 * Sets the unauthenticated attributes for this AuthenticatedDataStream
	 * object.
	 *
	 * @param unauthenticatedAttributes
	 *            the unauthenticated attributes to be set.
	 */
	public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
		this.unauthenticatedAttributes = new AttributeSet(unauthenticatedAttributes);
	}

	/**
	 * Sets the SecurityProvider for this AuthenticatedDataStream object.
	 *
	 * @param securityProvider
	 *            the SecurityProvider to be set.
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
		// set the SecurityProvider in the already present recipient infos
		if (this.recipientInfos != null) {
			Object content[] = Util.toArray(this.recipientInfos);
			for (int i = 0; i < content.length; i++) {
				RecipientInfo recipientInfo = (RecipientInfo) content[i];
				if (recipientInfo.getSecurityProvider() == null) {
					recipientInfo.setSecurityProvider(this.securityProvider);
				}
			}
		}
	}

	/**
	 * Sets the RecipientInfos for this AuthenticatedDataStream object.
	 *
	 * @param recipientInfos
	 *            the RecipientInfos to be set.
	 */
	public void setRecipientInfos(RecipientInfo recipientInfos[]) {
		// Replaces the existing recipients; each new one goes through addRecipientInfo so it
		// receives the provider.
		this.recipientInfos.removeAllElements();

		for (int i = 0; i < recipientInfos.length; i++) {
			addRecipientInfo(recipientInfos[i]);
		}
	}

	/**
	 * Sets the OriginatorInfo containing the certificates and CRLs associated
	 * with the sender.
	 *
	 * @param originatorInfo
	 *            the OriginatorInfo to be set.
	 */
	public void setOriginatorInfo(OriginatorInfo originatorInfo) {
		// The version is reset on every call and then raised from the originator info: 3 for other
		// revocation infos or other certificates, 1 for attribute certificate type 2, otherwise 0.
		version = 0;
		this.originatorInfo = originatorInfo;

		if (this.originatorInfo != null) {

			// determine the version from the originator info content
			if (this.originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
				version = 3;
				return;
			}

			CertificateSet certificateSet = this.originatorInfo.getCertificateSet();
			if (certificateSet.containsOtherCertificates()) {
				version = 3;
				return;
			}

			if (certificateSet.getAttributeCertificateType() == 2) {
				version = 1;
			}
		}
	}

	/**
	 * Sets the content input stream and, if possible, initializes the digest
	 * or mac computation on it.
	 *
	 * @param stream
	 *            InputStream used as source
	 */
	public void setInputStream(InputStream stream) {
		this.contentStream = stream;

		// Re-initialises computation for a new creation stream (no mac yet) or for decoded data; a
		// precomputed mac set by the caller is kept untouched.
		if (this.contentStream != null && (mac == null || decoded)) {
			computedDigest = computedMac = null;
			if (!decoded || macKey != null) {
				try {
					// On the decoding side no key is generated, because the mac key must come from
					// setupMac; when creating, a fresh key is generated and flagged for
					// encryption.
					initComputation(!decoded);
				} catch (Exception ex) {
					// If initialisation fails, the raw stream is restored and the error is passed
					// on.
					this.contentStream = stream;
					throw new CMSRuntimeException("Cannot init Mac computation: " + ex.toString());
				}
			}
		}
	}

	/**
	 * Set the block size for streamed encoding of this AuthenticatedDataStream
	 * object. This size will be used when setting up the ASN1Object for
	 * encoding. This method is for content data loaded in a streaming manner.
	 *
	 * @param blockSize
	 *            the block size to be used for encoding.
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Sets the authenticated attributes for this AuthenticatedDataStream
	 * object.
	 *
	 * @param authenticatedAttributes
	 *            the authenticated attributes to be set.
	 */
	public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {
		// Authenticated attributes need a digest algorithm, because the mac then covers them
		// together with a content digest.
		if (authenticatedAttributes != null && authenticatedAttributes.length > 0) {
			if (digestAlgorithm == null) {
				throw new NullPointerException("Cannot set authenticated attributes. "
						+ "Digest algorithm is null!");
			}
			this.authenticatedAttributes = new AttributeSet(authenticatedAttributes);
		} else {
			// A null or empty array clears the existing set instead of replacing it, so the set is
			// never null.
			this.authenticatedAttributes.clearAll();
		}

		// Any earlier mac or digest is dropped, as it no longer fits the new attributes, unless
		// the mac was supplied precomputed.
		if (!macPrecomputed) {
			mac = null;
			computedDigest = computedMac = null;
		}
	}

	/**
	 * NotifyEOFInputStream listener method
	 *
	 * @throws IOException
	 *             if the trailing fields cannot be parsed.
	 */
	public void notifyEOF() throws IOException {
		// parse authenticated attributes (implicitly tagged SET)
		if (derInput.nextIsContextSpecific()) {
			try {
				// The value 17 is passed as the implicit tag for the SET; only context tag 2 is
				// accepted here.
				int tag = derInput.readContextSpecific(ASN.SET);
				if (tag != 2) {
					throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag
							+ " (Expected 2).");
				}

				authenticatedAttributes = new AttributeSet(derInput);

				// digest algorithm is required when auth attributes are present
				if (digestAlgorithm == null) {
					throw new NullPointerException("Parsing error: "
							+ "Digest algorithm not allowed to be null when auth attributes are present!");
				}
			} catch (CodingException ex) {
				throw new IOException("Error parsing authenticated attributes: " + ex.getMessage());
			}
		}

		// The mac is a required OCTET STRING and is read whether or not authenticated attributes
		// were present.
		mac = derInput.readOctetStringByteArray();

		if (derInput.nextIsContextSpecific()) {
			try {
				int tag = derInput.readContextSpecific(ASN.SET);
				if (tag != 3) {
					throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag
							+ " (Expected 3).");
				}

				unauthenticatedAttributes = new AttributeSet(derInput);
			} catch (CodingException ex) {
				throw new IOException("Error parsing unauthenticated attributes: " + ex.getMessage());
			}
		}

		// read the end-of-contents octets with provider version 3.16 or later
		if (Utils.getIaikProviderVersion() >= 3.16) {
			derInput.readEOC();
		}
	}

	private void initComputation(boolean opGenerateKey) throws java.security.NoSuchAlgorithmException {
		if (macAlgorithm == null) {
			throw new NullPointerException("Cannot init Mac computation with null Mac algorithm!");
		}
		if (contentStream == null) {
			throw new NullPointerException("Cannot init Mac computation for null content data!");
		}

		SecurityProvider sp = securityProvider != null ? securityProvider : SecurityProvider.getSecurityProvider();

		if (opGenerateKey) {
			macKey = sp.generateKey(macAlgorithm, keySize);
			keyNeedsEncryption = true;
		}

		if (digestAlgorithm != null) {
			// digest the content data separately; the mac is computed over
			// the authenticated attributes
			hashEngine = sp.getInputStreamHashEngine(digestAlgorithm, contentStream);
			// The returned stream wraps the original one; the digest only becomes complete after
			// the caller has read this wrapped stream to its end.
			contentStream = hashEngine.getInputStream();
		} else {
			// no digest algorithm: compute the mac directly over the content
			try {
				this.macEngine = sp.getInputStreamMacEngine(macAlgorithm, macKey, macParameterSpec, contentStream);
				// As with the digest, the mac is only final once the wrapped stream has been fully
				// consumed.
				contentStream = macEngine.getInputStream();
			} catch (InvalidKeyException ex) {
				throw new NoSuchAlgorithmException("Invalid Mac key: " + ex.getMessage());
			} catch (InvalidAlgorithmParameterException ex) {
				throw new NoSuchAlgorithmException("Invalid Mac parameters: " + ex.getMessage());
			}
		}
	}

	/**
	 * Gets the version for this AuthenticatedDataStream object.
	 *
	 * @return the version.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Gets the unauthenticated attributes for this AuthenticatedDataStream
	 * object.
	 *
	 * @return the unauthenticated attributes.
	 */
	public Attribute[] getUnauthenticatedAttributes() {
		return unauthenticatedAttributes.toArray();
	}

	/**
	 * Gets the unauthenticated attribute that is identified by the given OID.
	 *
	 * @param oid
	 *            the OID of the unauthenticated attribute to get.
	 * @return the matching unauthenticated Attribute or <code>null</code> if no
	 *         Attribute is available for the given OID.
	 */
	public Attribute getUnauthenticatedAttribute(ObjectID oid) {
		return unauthenticatedAttributes.getAttribute(oid);
	}

	/**
	 * Gets the SecurityProvider used to initialize this
	 * AuthenticatedDataStream object.
	 *
	 * @return the SecurityProvider.
	 */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	/**
	 * Gets the RecipientInfos for this AuthenticatedDataStream object.
	 *
	 * @param type
	 *            the type of the RecipientInfos to get.
	 * @return the RecipientInfos.
	 */
	public RecipientInfo[] getRecipientInfos(int type) {
		Enumeration enumeration = recipientInfos.elements();
		Vector vector = new Vector();

		while (enumeration.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) enumeration.nextElement();
			if (recipientInfo.getRecipientInfoType() == type) {
				vector.addElement(recipientInfo);
			}
		}
		// Returns an empty array rather than null when no recipient info has the given type.
		RecipientInfo[] _recipientInfos = new RecipientInfo[vector.size()];
		vector.copyInto(_recipientInfos);
		return _recipientInfos;
	}

	/**
	 * Gets all RecipientInfos for this AuthenticatedDataStream object.
	 *
	 * @return the RecipientInfos.
	 */
	public RecipientInfo[] getRecipientInfos() {
		return (RecipientInfo[]) Util.toArray(recipientInfos,
				(recipientInfoClass != null) ? recipientInfoClass
						: (recipientInfoClass = classForName("iaik.cms.RecipientInfo")));
	}

	/**
	 * Gets the RecipientInfo for the given X509Certificate of this
	 * AuthenticatedDataStream object.
	 *
	 * @param x509Certificate
	 *            the X509Certificate used for getting the RecipientInfo.
	 * @return the RecipientInfo for the given X509Certificate if present,
	 *         <code>null</code> otherwise.
	 */
	public RecipientInfo getRecipientInfo(X509Certificate x509Certificate) {
		Enumeration enumeration = recipientInfos.elements();
		while (enumeration.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) enumeration.nextElement();
			if (recipientInfo.isRecipientInfoFor(x509Certificate) != null) {
				return recipientInfo;
			}
		}
		return null;
	}

	/**
	 * Gets the RecipientInfo for the given KeyIdentifier of this
	 * AuthenticatedDataStream object.
	 *
	 * @param keyIdentifier
	 *            the KeyIdentifier for which to get the RecipientInfo.
	 * @return the RecipientInfo for the given KeyIdentifier if present,
	 *         <code>null</code> otherwise.
	 */
	public RecipientInfo getRecipientInfo(KeyIdentifier keyIdentifier) {
		Enumeration enumeration = recipientInfos.elements();
		while (enumeration.hasMoreElements()) {
			RecipientInfo recipientInfo = (RecipientInfo) enumeration.nextElement();
			if (recipientInfo.isRecipientInfoFor(keyIdentifier)) {
				return recipientInfo;
			}
		}
		return null;
	}

	/**
	 * Returns the OriginatorInfo containing the certificates and CRLs
	 * associated with the sender.
	 *
	 * @return the OriginatorInfo.
	 */
	public OriginatorInfo getOriginatorInfo() {
		return originatorInfo;
	}

	/**
	 * Returns the mode of this AuthenticatedDataStream (implicit or explicit).
	 *
	 * @return the mode.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Returns the mac algorithm for this AuthenticatedDataStream.
	 *
	 * @return the mac algorithm.
	 */
	public AlgorithmID getMacAlgorithm() {
		return macAlgorithm;
	}

	/**
	 * Returns the mac.
	 *
	 * @return the mac.
	 */
	public byte[] getMac() {
		return mac;
	}

	/**
	 * Returns the content input stream.
	 *
	 * @return the content InputStream
	 */
	public InputStream getInputStream() {
		return contentStream;
	}

	/**
	 * Returns the encapsulated content type.
	 *
	 * @return the encapsulated content type.
	 */
	public ObjectID getEncapsulatedContentType() {
		return encapsulatedContentType;
	}

	/**
	 * Returns the digest algorithm.
	 *
	 * @return the digest algorithm.
	 */
	public AlgorithmID getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * Returns the content type of this ContentInfo: AuthenticatedData.
	 *
	 * @return the ObjectID of the content type.
	 */
	public ObjectID getContentType() {
		return ObjectID.cms_authData;
	}

	/**
	 * Get the blocksize used during streamed encoding
	 */
	public int getBlockSize() {
		return this.blockSize;
	}

	/**
	 * Returns the message digest of this AuthenticatedDataStream object.
	 *
	 * @return the message digest.
	 * @exception CMSException
	 *                if no message digest is included.
	 */
	public byte[] getAuthenticatedDigest() throws CMSException {
		byte[] messageDigest = null;
		Attribute attr = this.authenticatedAttributes.getAttribute(CMSMessageDigest.oid);

		if (attr != null) {
			try {
				// get value from attribute
				AttributeValue attrValue = attr.getAttributeValue();
				if (attrValue != null) {
					CMSMessageDigest mdAttr = attrValue instanceof CMSMessageDigest ? (CMSMessageDigest) attrValue
							: new CMSMessageDigest(attrValue.toASN1Object());
					messageDigest = mdAttr.getDigest();
				}
			} catch (CodingException ex) {
				throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
			}
		}

		// A message digest attribute that is missing or has no value raises an exception rather
		// than returning null.
		if (messageDigest == null) {
			throw new CMSException("Message digest not included in signed attributes!");
		}
		return messageDigest;
	}

	/**
	 * Gets the authenticated attributes for this AuthenticatedDataStream
	 * object.
	 *
	 * @return the authenticated attributes.
	 */
	public Attribute[] getAuthenticatedAttributes() {
		return this.authenticatedAttributes.toArray();
	}

	/**
	 * Gets the authenticated attribute that is identified by the given OID.
	 *
	 * @param oid
	 *            the OID of the authenticated attribute to get.
	 * @return the matching authenticated Attribute or <code>null</code> if no
	 *         Attribute is available for the given OID.
	 */
	public Attribute getAuthenticatedAttribute(ObjectID oid) {
		return this.authenticatedAttributes.getAttribute(oid);
	}

	// EncodeListener callback: appends authenticated attributes, mac and
	// unauthenticated attributes after the encapsulated content
	public void encodeCalled(ASN1Object ae, int currentChild) throws CodingException {
		// if auth attributes are present the mac is calculated over their
		// encoding
		SET authAttrsASN = null;

		// With authenticated attributes the mac covers their DER encoding, which includes the
		// content digest; without them the mac is taken straight from the mac engine over the
		// content.
		if (this.authenticatedAttributes.size() > 0) {

			if (digestAlgorithm == null) {
				throw new NullPointerException("Digest algorithm not allowed to be null when "
						+ "auth attributes are present!");
			}

			// check for or set message digest attribute
			if (this.authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
				// set a message digest attribute

				if (hashEngine == null) {
					throw new NullPointerException(
							"Cannot calculate MessageDigest attribute! Digest engine not set!");
				}
				byte[] hash = hashEngine.getHash();
				this.authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(hash)));
			}

			authAttrsASN = this.authenticatedAttributes.toAsn1SET(true);

			ae.addComponent(new CON_SPEC(2, authAttrsASN, true));
		}

		if (mac == null) {

			try {
				// The mac engine is only used when no digest algorithm is set; otherwise the mac
				// is computed over the encoded authenticated attributes.
				if (macEngine != null && digestAlgorithm == null) {
					mac = macEngine.getMac();
				} else {

					SecurityProvider sp = securityProvider != null ? securityProvider : SecurityProvider
							.getSecurityProvider();

					if (macKey == null) {
						throw new NullPointerException("Cannot create MAC with null key!");
					}

					if (authAttrsASN == null) {
						throw new NullPointerException("Auth attributes have to be set if digest algorithm is present!");
					}

					byte[] encodedAuthAttr = DerCoder.encode(authAttrsASN);

					// The configured parameter spec is passed here, as on the mac engine path.
					mac = sp.calculateMac(macAlgorithm, macKey, macParameterSpec, encodedAuthAttr);
				}
			} catch (Exception e) {
				throw new CodingException("Mac calculation error: " + e.toString());
			}
		}

		// message authentication code (mac)
		ae.addComponent(new OCTET_STRING(mac));

		// unauthenticated attributes (optional)
		if (this.unauthenticatedAttributes.size() > 0) {
			ae.addComponent(new CON_SPEC(3, this.unauthenticatedAttributes.toAsn1SET(), true));
		}
	}

	/**
	 * parse authenticatedData from InputStream
	 *
	 * @throws CMSParsingException
	 */
	public void decode(InputStream input) throws CMSParsingException, IOException {
		// Marks this object as decoded; this changes how attributes are encoded during
		// verification and how setInputStream initialises computation.
		decoded = true;
		DerInputStream der;
		if (input instanceof DerInputStream) {
			der = (DerInputStream) input;
		} else {
			der = new DerInputStream(input);
		}

		// parse outer SEQUENCE
		der = der.readSequence();
		// tag 6: OBJECT IDENTIFIER of a ContentInfo wrapper
		if (der.nextTag() == ASN.OBJECT_ID) {
			ObjectID objectId = der.readObjectID();

			if (!objectId.equals(ObjectID.cms_authData)) {
				throw new CMSParsingException("Content type not AutheticatedData!");
			}
			derInput = der.readContextSpecific().readSequence();
		} else // we are decoding directly
		{
			derInput = der;
		}

		// version
		this.version = derInput.readInteger().intValue();

		// originatorInfo (implicitly tagged SEQUENCE)
		if (derInput.nextIsContextSpecific()) {
			int tag = derInput.readContextSpecific(16);
			if (tag != 0) {
				throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
			}
			this.originatorInfo = new OriginatorInfo(derInput);
		}

		// recipientInfos
		RecipientInfo[] newRecipientInfos = RecipientInfo.parseRecipientInfos(derInput, this.securityProvider);
		recipientInfos = Util.getVector(newRecipientInfos);

		if (originatorInfo != null && !originatorInfo.isEmpty()) {
			// pass the originator's public key to the KeyAgreeRecipientInfo
			// to be able to decrypt the mac key
			for (int i = 0; i < newRecipientInfos.length; i++) {
				if (newRecipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
					KeyAgreeRecipientInfo keyAgreeRecipInfo = (KeyAgreeRecipientInfo) newRecipientInfos[i];
					KeyIdentifier kid = keyAgreeRecipInfo.getOriginator();
					// Key id type 4 is skipped, so only identifiers that can be cast to
					// CertificateIdentifier are looked up in the originator certificates.
					if (kid != null && kid.getKeyIdType() != 4) {
						try {
							X509Certificate originatorCert = originatorInfo
									.getCertificate((CertificateIdentifier) kid);
							if (originatorCert != null) {
								// The originator certificate's public key is handed to the
								// key-agree recipient here so its mac key can later be decrypted;
								// failures are swallowed because the key may still be supplied
								// afterwards.
								keyAgreeRecipInfo.a(originatorCert.getPublicKey(), null);
							}
						} catch (Exception ex) {
							// ignore here
							// may still be set up later
						}
					}
				}
			}
		}

		// get macAlgorithm
		this.macAlgorithm = new AlgorithmID(derInput);

		// digestAlgorithm
		if (derInput.nextIsContextSpecific()) {
			int tag = derInput.readContextSpecific(16);
			if (tag != 1) {
				throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
			}
			this.digestAlgorithm = new AlgorithmID(derInput);
		}

		// encapsulatedContentInfo
		encapsulatedContentInfo = new EncapsulatedContentInfoStream(derInput);
		encapsulatedContentType = encapsulatedContentInfo.getContentType();
		// Without embedded content the trailing fields follow at once and are parsed now; with
		// content they are parsed only when the content stream reaches EOF.
		if (!encapsulatedContentInfo.hasContent()) {
			// that's it
			mode = EXPLICIT;
			notifyEOF();
		} else {
			contentStream = encapsulatedContentInfo.getContentInputStream();
			// The content is wrapped so notifyEOF runs after the caller has read it all; until
			// then mac and attributes stay unset.
			contentStream = new NotifyEOFInputStream(contentStream);
			((NotifyEOFInputStream) contentStream).addEOFListener(this);
		}
	}

	/**
	 * Adds a RecipientInfo to this AuthenticatedDataStream object.
	 *
	 * @param recipientInfo
	 *            RecipientInfo to add
	 */
	public void addRecipientInfo(RecipientInfo recipientInfo) {
		// A recipient info that has no provider inherits this object's provider, which may also be
		// null.
		if (recipientInfo.getSecurityProvider() == null) {
			recipientInfo.setSecurityProvider(this.securityProvider);
		}
		this.recipientInfos.addElement(recipientInfo);
	}

	/**
	 * Parses the given InputStream to a AuthenticatedDataStream.
	 *
	 * @param inputStream
	 *            the InputStream for which to create the AuthenticatedDataStream
	 *            object.
	 * @param securityProvider
	 *            the SecurityProvider to be used for parsing.
	 * @exception IOException
	 *                if any problem occurs.
	 * @exception CMSParsingException
	 *                if any problem occurs.
	 */
	public AuthenticatedDataStream(InputStream inputStream, SecurityProvider securityProvider) throws IOException,
			CMSParsingException {
		this();
		this.securityProvider = securityProvider;
		decode(inputStream);
	}

	/**
	 * Parses the given InputStream to a AuthenticatedDataStream.
	 *
	 * @param inputStream
	 *            the InputStream for which to create the AuthenticatedDataStream
	 *            object.
	 * @exception IOException
	 *                if any problem occurs.
	 * @exception CMSParsingException
	 *                if any problem occurs.
	 */
	public AuthenticatedDataStream(InputStream inputStream) throws IOException, CMSParsingException {
		this(inputStream, null);
	}

	/**
	 * Creates an AuthenticatedDataStream object.
	 *
	 * @param encapsulatedContentType
	 *            the objectID identifying the type of the content.
	 * @param contentStream
	 *            the InputStream containing the data the mac is calculated on.
	 * @param macAlgorithm
	 *            the AlgorithmID used for mac calculation.
	 * @param mac
	 *            the mac.
	 * @param digestAlgorithm
	 *            the AlgorithmID used for digesting.
	 * @param mode
	 *            the mode of this AuthenticatedDataStream (implicit or
	 *            explicit).
	 */
	public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream contentStream,
			AlgorithmID macAlgorithm, byte[] mac, AlgorithmID digestAlgorithm, int mode) {
		this();

		if (encapsulatedContentType == null) {
			throw new NullPointerException("Cannot create AuthenticatedData. "
					+ "Missing encapsulated content type!");
		}
		if (macAlgorithm == null) {
			throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
		}

		if (mode != IMPLICIT && mode != EXPLICIT) {
			throw new IllegalArgumentException("Illegal mode specification: " + mode + "! " + "Expected " + IMPLICIT
					+ " (implicit) or " + EXPLICIT + " (explicit)");
		}

		this.encapsulatedContentType = encapsulatedContentType;
		this.contentStream = contentStream;
		this.macAlgorithm = macAlgorithm;
		this.mac = mac;
		this.digestAlgorithm = digestAlgorithm;
		// No key is generated for a precomputed mac, so there is nothing to encrypt for the
		// recipients.
		this.keyNeedsEncryption = false;

		this.mode = mode;

		// Marks the given mac as fixed, so setting authenticated attributes later does not discard
		// it.
		this.macPrecomputed = true;
	}

	/**
	 * Creates an AuthenticatedDataStream object. If possible and no digest
	 * algorithm is specified then the mac engine is used for creating the mac
	 * of a passed content stream.
	 *
	 * @param encapsulatedContentType
	 *            the objectID identifying the type of the content.
	 * @param contentStream
	 *            the InputStream containing the data the mac is calculated on.
	 * @param macAlgorithm
	 *            the AlgorithmID used for mac creation.
	 * @param keySize
	 *            the mac key size.
	 * @param macParameterSpec
	 *            the AlgorithmParameterSpec specifying cryptographic parameters
	 *            (e.g. IV for CBC ciphers) for calculating the mac.
	 * @param digestAlgorithm
	 *            the AlgorithmID used for digesting.
	 * @param mode
	 *            the mode of this AuthenticatedDataStream (implicit or
	 *            explicit).
	 * @param securityProvider
	 *            SecurityProvider to be used for creating this
	 *            AuthenticatedDataStream object.
	 * @exception NoSuchAlgorithmException
	 *                if the given algorithm is not supported.
	 */
	public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream contentStream, AlgorithmID macAlgorithm,
			int keySize, AlgorithmParameterSpec macParameterSpec, AlgorithmID digestAlgorithm, int mode,
			SecurityProvider securityProvider) throws NoSuchAlgorithmException {
		this();

		if (encapsulatedContentType == null) {
			throw new NullPointerException("Cannot create AuthenticatedData. "
					+ "Missing encapsulated content type!");
		}
		if (macAlgorithm == null) {
			throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
		}

		if (mode != IMPLICIT && mode != EXPLICIT) {
			throw new IllegalArgumentException("Illegal mode specification: " + mode + "! " + "Expected " + IMPLICIT
					+ " (implicit) or " + EXPLICIT + " (explicit)");
		}

		this.encapsulatedContentType = encapsulatedContentType;
		this.contentStream = contentStream;
		this.macAlgorithm = macAlgorithm;
		this.keySize = keySize;
		this.macParameterSpec = macParameterSpec;
		this.digestAlgorithm = digestAlgorithm;
		this.securityProvider = securityProvider;
		this.mode = mode;

		// Without a content stream no key is generated yet; setInputStream triggers generation
		// once a stream is given.
		if (this.contentStream != null) {
			// generate the mac key and init the digest or mac computation
			initComputation(true);
		}
	}

	/**
	 * Creates an AuthenticatedDataStream object. If possible and no digest
	 * algorithm is specified then the mac engine is used for creating the mac
	 * of a passed content stream.
	 *
	 * @param encapsulatedContentType
	 *            the objectID identifying the type of the content.
	 * @param contentStream
	 *            the InputStream containing the data the mac is calculated on.
	 * @param macAlgorithm
	 *            the AlgorithmID used for mac creation.
	 * @param keySize
	 *            the mac key size.
	 * @param macParameterSpec
	 *            the AlgorithmParameterSpec specifying cryptographic parameters
	 *            (e.g. IV for CBC ciphers) for calculating the mac.
	 * @param digestAlgorithm
	 *            the AlgorithmID used for digesting.
	 * @param mode
	 *            the mode of this AuthenticatedDataStream (implicit or
	 *            explicit).
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 */
	public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream contentStream, AlgorithmID macAlgorithm,
			int keySize, AlgorithmParameterSpec macParameterSpec, AlgorithmID digestAlgorithm, int mode)
			throws NoSuchAlgorithmException {
		this(encapsulatedContentType, contentStream, macAlgorithm, keySize, macParameterSpec, digestAlgorithm, mode,
				null);
	}

	/**
	 * Creates an AuthenticatedDataStream object. Does not use a digest
	 * algorithm therefore no authenticated attributes are allowed. If possible
	 * then the mac engine is used for creating the mac of a passed content
	 * stream.
	 *
	 * @param encapsulatedContentType
	 *            the objectID identifying the type of the content.
	 * @param contentStream
	 *            the InputStream containing the data the mac is calculated on.
	 * @param macAlgorithm
	 *            the AlgorithmID used for mac creation.
	 * @param keySize
	 *            the mac key size.
	 * @param macParameterSpec
	 *            the AlgorithmParameterSpec specifying cryptographic parameters
	 *            (e.g. IV for CBC ciphers) for calculating the mac.
	 * @param mode
	 *            the mode of this AuthenticatedDataStream (implicit or
	 *            explicit).
	 * @param securityProvider
	 *            SecurityProvider to be used for creating this
	 *            AuthenticatedDataStream object.
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 */
	public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream contentStream, AlgorithmID macAlgorithm,
			int keySize, AlgorithmParameterSpec macParameterSpec, int mode, SecurityProvider securityProvider)
			throws NoSuchAlgorithmException {
		this(encapsulatedContentType, contentStream, macAlgorithm, keySize, macParameterSpec, null, mode,
				securityProvider);
	}

	/**
	 * Creates an AuthenticatedDataStream object. Does not use a digest
	 * algorithm therefore no authenticated attributes are allowed. If possible
	 * then the mac engine is used for creating the mac of a passed content
	 * stream.
	 *
	 * @param encapsulatedContentType
	 *            the objectID identifying the type of the content.
	 * @param contentStream
	 *            the InputStream containing the data the mac is calculated on.
	 * @param macAlgorithm
	 *            the AlgorithmID used for mac creation.
	 * @param keySize
	 *            the mac key size.
	 * @param macParameterSpec
	 *            the AlgorithmParameterSpec specifying cryptographic parameters
	 *            (e.g. IV for CBC ciphers) for calculating the mac.
	 * @param mode
	 *            the mode of this AuthenticatedDataStream (implicit or
	 *            explicit).
	 * @exception NoSuchAlgorithmException
	 *                if no installed provider can create mac for this
	 *                AuthenticatedDataStream object’s Mac algorithm.
	 */
	public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream contentStream, AlgorithmID macAlgorithm,
			int keySize, AlgorithmParameterSpec macParameterSpec, int mode) throws NoSuchAlgorithmException {
		this(encapsulatedContentType, contentStream, macAlgorithm, keySize, macParameterSpec, null, mode, null);
	}

	/**
	 * Empty protected constructor.
	 */
	protected AuthenticatedDataStream() {
		recipientInfos = new Vector();
		authenticatedAttributes = new AttributeSet();
		unauthenticatedAttributes = new AttributeSet();
		blockSize = 2048;
		mode = IMPLICIT;
		decoded = macPrecomputed = false;
	}
}
