// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (not served): an algorithm identifier held as Bouncy Castle's.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID implements Cloneable {

	public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), "SHA256withRSA");

	private final AlgorithmIdentifier identifier;
	private final String jcaName;

	public AlgorithmID(AlgorithmIdentifier identifier, String jcaName) {
		this.identifier = identifier;
		this.jcaName = jcaName;
	}

	public AlgorithmID(DerInputStream in) throws IOException {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public AlgorithmID(ASN1Object object) throws CodingException {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return identifier;
	}

	public String getJcaName() {
		return jcaName;
	}

	public String getName() {
		return jcaName;
	}

	public ASN1Object toASN1Object() {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	public void setParameter(ASN1Object parameter) {
		throw new UnsupportedOperationException("AlgorithmID stand-in");
	}

	@Override
	public Object clone() {
		return new AlgorithmID(identifier, jcaName);
	}
}
