// Stand-in for IAIK-JCE's iaik.security.rsa.RSAPublicKey (not served): an RSA public key made from its spec by the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

/**
 * Every call goes to a key made by the JDK's RSA KeyFactory, not IAIK-JCE code.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

	private final java.security.interfaces.RSAPublicKey key;

	public RSAPublicKey(RSAPublicKeySpec spec) throws GeneralSecurityException {
		key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
