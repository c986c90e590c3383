// Stand-in for the IAIK PKCS#11 wrapper's Attribute: one attribute of a template or of an object read from the token.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

public class Attribute {

	protected final long type;
	protected java.lang.Object value;
	protected boolean present;

	protected Attribute(long type) {
		this.type = type;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isPresent() {
		return present;
	}

	protected void set(java.lang.Object value) {
		this.value = value;
		this.present = true;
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
