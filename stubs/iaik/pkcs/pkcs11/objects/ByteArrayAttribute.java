// Stand-in for the IAIK PKCS#11 wrapper's ByteArrayAttribute.
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

	public ByteArrayAttribute(long type) {
		super(type);
	}

	public void setByteArrayValue(byte[] value) {
		set(value);
	}

	public byte[] getByteArrayValue() {
		return (byte[]) value;
	}
}
