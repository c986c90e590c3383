// Plain stand-in for the IAIK PKCS#11 provider (not served): only what the iaik/ sources use.
package iaik.pkcs.pkcs11.provider;

public interface PKCS11EngineClass {
}
