package iaik.cms.com.fourthpass;

import java.util.Hashtable;

/**
 * Loads classes by name. If a class cannot be found under the given name, the name is shifted character by character
 * and looked up in a table of alternative class names, which is then loaded instead.
 */
public
class ClassResolver
{
	private static java.util.Hashtable _myTable;

	// hash table containing mappings between shifted classnames and real ones.
	static {
		java.util.Hashtable local = new Hashtable();

		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");
		local.put("", "");

		_myTable = local;
	}


	private static final String shiftChars(String pClassName) {
		// convert the class name string to an array of chars.
		char[] theName = pClassName.toCharArray();
		char theChar;

		// iterate backwards through the array
		for (int i = theName.length - 1; i >= 0; i--) {
			// store the actual letter.
			theChar = theName[i];

			// don't bother to process the unshiftable chars
			if (theChar > 0x0b) {
				// only process the ascii chars

				if (0x7f == (theChar | 0x7f)) {
					// 	shift the letter by 11, wrapping within 7 bits
					theChar += 0xb;
					theChar &= 0x7f;

					theName[i] = theChar;
				}
			}
		}

		return new String(theName);
	}

	/**
	 * Load a class resolved with the resolver frontend. If the class is not found within the parent frame, then the
	 * resolver looks for a shifted classname and returns that.
	 *
	 * @param pString
	 *            the name of the class to load
	 *
	 * @return the loaded class
	 *
	 * @throws ClassNotFoundException
	 *             if neither the name nor its table entry can be loaded
	 */
	public static Class loadClass(String pString) throws ClassNotFoundException {
		Class theResult = null;

		try {
			theResult = Class.forName(pString);
		}
		catch (ClassNotFoundException e) {
			// class was not found...  check the shifted table.
			String theShiftedClassname = (String) _myTable.get(shiftChars(pString));

			if (null != theShiftedClassname) {
				// shifted classname exists.  return its class.
				theResult = Class.forName(theShiftedClassname);
			}
			else {
				// nope not there either.  return not found.
				throw e;
			}
		}

		return theResult;
	}
}
