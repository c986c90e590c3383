// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc.ecdsa;

public class ECDSAParameter {
}
