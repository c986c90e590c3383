// Plain stand-in for IAIK-JCE (not served): only what the iaik/ sources use.
package iaik.security.rsa;

public class RSAPrivateKey {
}
