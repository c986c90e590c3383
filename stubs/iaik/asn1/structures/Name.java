// Stand-in for IAIK-JCE's iaik.asn1.structures.Name (not served): a distinguished name, parsed and encoded by Bouncy Castle.
package iaik.asn1.structures;

import org.bouncycastle.asn1.x500.X500Name;

public class Name {

	private final X500Name name;

	public Name(String name) {
		this.name = new X500Name(name);
	}

	public X500Name toX500Name() {
		return name;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
