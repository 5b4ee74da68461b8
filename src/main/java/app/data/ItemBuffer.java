/*
 * Bundles a public count with a raw Vector of items, both accessed directly.
 */
package app.data;

import java.util.Vector;

final public class ItemBuffer {
	
	/*
	====	FIELDS	====
	*/
	public int count;
	public Vector items = new Vector();
}
