// Plain stand-in for IAIK-ECC (not served): only what the iaik/ sources use.
package iaik.security.ecc;

public class ECCException extends Exception {
}
