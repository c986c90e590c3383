// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public class RevocationInfoChoices {

	public boolean containsOtherRevocationInfos() {
		throw new UnsupportedOperationException("RevocationInfoChoices stand-in");
	}
}
