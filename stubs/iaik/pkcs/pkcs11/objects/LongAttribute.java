// Stand-in for the IAIK PKCS#11 wrapper's LongAttribute.
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

	public LongAttribute(long type) {
		super(type);
	}

	public void setLongValue(Long value) {
		set(value);
	}

	public Long getLongValue() {
		return (Long) value;
	}
}
