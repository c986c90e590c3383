// Stand-in for the IAIK PKCS#11 wrapper's Object: a template (only the attributes set are sent) or an object read from the token.
package iaik.pkcs.pkcs11.objects;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Object {

	private final List<Attribute> attributes = new ArrayList<>();
	private long objectHandle = -1;

	protected final LongAttribute objectClass = add(new LongAttribute(PKCS11Constants.CKA_CLASS));
	protected final BooleanAttribute token = add(new BooleanAttribute(PKCS11Constants.CKA_TOKEN));
	protected final BooleanAttribute private_ = add(new BooleanAttribute(PKCS11Constants.CKA_PRIVATE));
	protected final CharArrayAttribute label = add(new CharArrayAttribute(PKCS11Constants.CKA_LABEL));

	protected <A extends Attribute> A add(A attribute) {
		attributes.add(attribute);
		return attribute;
	}

	public LongAttribute getObjectClass() {
		return objectClass;
	}

	public BooleanAttribute getToken() {
		return token;
	}

	public BooleanAttribute getPrivate() {
		return private_;
	}

	public CharArrayAttribute getLabel() {
		return label;
	}

	public long getObjectHandle() {
		return objectHandle;
	}

	public Hashtable<Long, Attribute> getAttributeTable() {
		Hashtable<Long, Attribute> table = new Hashtable<>();
		for (Attribute attribute : attributes) {
			table.put(attribute.type, attribute);
		}
		return table;
	}

	/** The attributes set on this template, as the low-level wrapper takes them. */
	public CK_ATTRIBUTE[] toCkAttributes() {
		return attributes.stream().filter(Attribute::isPresent).map(Attribute::toCkAttribute)
				.toArray(CK_ATTRIBUTE[]::new);
	}

	/** Reads the object with this handle from the token as the class its CKA_CLASS and type name. */
	public static Object read(PKCS11 pkcs11, long session, long handle) throws TokenException {
		long objectClass = (Long) value(pkcs11, session, handle, PKCS11Constants.CKA_CLASS);
		Object object;
		// Only the object class picks the type, so every public or private key is read as RSA and
		// every certificate as X.509, whereas IAIK's Object also checks the key or certificate
		// type.
		if (objectClass == PKCS11Constants.CKO_CERTIFICATE) {
			object = new X509PublicKeyCertificate();
		} else if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY) {
			object = new RSAPublicKey();
		} else if (objectClass == PKCS11Constants.CKO_PRIVATE_KEY) {
			object = new RSAPrivateKey();
		} else if (objectClass == PKCS11Constants.CKO_SECRET_KEY) {
			object = SecretKey.of((Long) value(pkcs11, session, handle, PKCS11Constants.CKA_KEY_TYPE));
		} else {
			object = new Object();
		}
		object.objectHandle = handle;
		for (Attribute attribute : object.attributes) {
			attribute.present = false;
			attribute.value = null;
			attribute.sensitive = false;
			try {
				attribute.set(value(pkcs11, session, handle, attribute.type));
			} catch (TokenException ex) {
				// an attribute the object lacks or keeps secret stays not present
				attribute.sensitive = "CKR_ATTRIBUTE_SENSITIVE".equals(ex.getMessage());
			}
			attribute.stateKnown = true;
		}
		return object;
	}

	private static java.lang.Object value(PKCS11 pkcs11, long session, long handle, long type) throws TokenException {
		CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE() };
		template[0].type = type;
		try {
			pkcs11.C_GetAttributeValue(session, handle, template, true);
		} catch (PKCS11Exception ex) {
			throw new TokenException(ex.getMessage());
		}
		return template[0].pValue;
	}
}
