// Plain stand-in for IAIK S/MIME (not served): only what the iaik/ sources use.
package iaik.smime.ess;

public class ESSSecurityLabel {
}
