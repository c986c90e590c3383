// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID (not served): an algorithm identifier held as Bouncy Castle's.
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

	public static final AlgorithmID sha256WithRSAEncryption = new AlgorithmID(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), "SHA256withRSA");

	private final AlgorithmIdentifier identifier;
	private final String jcaName;

	public AlgorithmID(AlgorithmIdentifier identifier, String jcaName) {
		this.identifier = identifier;
		this.jcaName = jcaName;
	}

	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return identifier;
	}

	public String getJcaName() {
		return jcaName;
	}
}
