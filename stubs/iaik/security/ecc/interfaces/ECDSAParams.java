// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;
import java.math.BigInteger;

public interface ECDSAParams {

	BigInteger getR();

	ECPoint getG();
}
