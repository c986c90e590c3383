// Stand-in for the IAIK PKCS#11 wrapper's CharArrayAttribute.
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

	public CharArrayAttribute(long type) {
		super(type);
	}

	public void setCharArrayValue(char[] value) {
		set(value);
	}

	public char[] getCharArrayValue() {
		return (char[]) value;
	}
}
