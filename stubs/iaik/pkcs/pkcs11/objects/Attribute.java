// Stand-in for the IAIK PKCS#11 wrapper's Attribute: one attribute of a template or of an object read from the token.
package iaik.pkcs.pkcs11.objects;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

public class Attribute {

	public static final Long VALUE = PKCS11Constants.CKA_VALUE;

	protected final long type;
	protected java.lang.Object value;
	protected boolean present;
	protected boolean sensitive;
	protected boolean stateKnown;

	protected Attribute(long type) {
		this.type = type;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isPresent() {
		return present;
	}

	public boolean isSensitive() {
		return sensitive;
	}

	public boolean isStateKnown() {
		return stateKnown;
	}

	protected void set(java.lang.Object value) {
		this.value = value;
		this.present = true;
		this.stateKnown = true;
	}

	CK_ATTRIBUTE toCkAttribute() {
		CK_ATTRIBUTE attribute = new CK_ATTRIBUTE();
		attribute.type = type;
		attribute.pValue = value;
		return attribute;
	}

	@Override
	public String toString() {
		return present ? String.valueOf(value) : "<not present>";
	}
}
