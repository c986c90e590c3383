// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.x509.X509Certificate;

public interface CertificateIdentifier extends KeyIdentifier {

	boolean identifiesCert(X509Certificate certificate);
}
