// Plain stand-in for IAIK-CMS (not served): only what the iaik/ sources use.
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only the list operations work in this stub; the stream constructor, getAttribute and both
 * toAsn1SET overloads throw UnsupportedOperationException, where IAIK-CMS does that work.
 */
class AttributeSet {

	private final List<Attribute> attributes = new ArrayList<>();

	AttributeSet() {
	}

	AttributeSet(Attribute[] attributes) {
		this.attributes.addAll(Arrays.asList(attributes));
	}

	AttributeSet(DerInputStream in) throws CodingException, IOException {
		throw new UnsupportedOperationException("AttributeSet stand-in");
	}

	int size() {
		return attributes.size();
	}

	Attribute[] toArray() {
		return attributes.toArray(new Attribute[0]);
	}

	void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}

	void clearAll() {
		attributes.clear();
	}

	Attribute getAttribute(ObjectID type) {
		throw new UnsupportedOperationException("AttributeSet stand-in");
	}

	SET toAsn1SET() throws CodingException {
		throw new UnsupportedOperationException("AttributeSet stand-in");
	}

	SET toAsn1SET(boolean sort) throws CodingException {
		throw new UnsupportedOperationException("AttributeSet stand-in");
	}
}
