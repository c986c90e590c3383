// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class CertificateSet {

	public boolean containsOtherCertificates() {
		throw new UnsupportedOperationException("CertificateSet stand-in");
	}

	public int getAttributeCertificateType() {
		throw new UnsupportedOperationException("CertificateSet stand-in");
	}
}
