// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

class n extends ImplementationFactory {
}
