// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;

public interface MessageContent {

	byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;
}
