/*
 * Plain holder of a priority number and two strings, title and label.
 */
package app.data;

final public class TextRecord {
	/*
	====	FIELDS	====
	*/
	public int priority;
	
	public String title;
	
	public String label;			
}
