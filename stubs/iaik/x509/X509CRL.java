// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.x509;

public class X509CRL {
}
