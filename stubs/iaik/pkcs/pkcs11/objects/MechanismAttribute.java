// Stand-in for the IAIK PKCS#11 wrapper's MechanismAttribute: the mechanism's code as the attribute's value.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Mechanism;

public class MechanismAttribute extends LongAttribute {

	public MechanismAttribute(long type) {
		super(type);
	}

	public void setMechanism(Mechanism mechanism) {
		setLongValue(mechanism.getMechanismCode());
	}
}
