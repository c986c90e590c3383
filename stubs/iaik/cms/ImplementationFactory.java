// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.ObjectID;

class ImplementationFactory {

	void register(Class type, ObjectID oid, Class implementation) {
		throw new UnsupportedOperationException("ImplementationFactory stand-in");
	}

	Object create(Class type, ObjectID oid, boolean flag) throws InstantiationException {
		throw new UnsupportedOperationException("ImplementationFactory stand-in");
	}
}
