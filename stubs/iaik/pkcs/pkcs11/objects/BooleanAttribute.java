// Stand-in for the IAIK PKCS#11 wrapper's BooleanAttribute.
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

	public BooleanAttribute(long type) {
		super(type);
	}

	public void setBooleanValue(Boolean value) {
		set(value);
	}

	public Boolean getBooleanValue() {
		return (Boolean) value;
	}
}
