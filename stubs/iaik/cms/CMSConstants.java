// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

public interface CMSConstants {

	int IMPLICIT = 1;
	int EXPLICIT = 2;
}
