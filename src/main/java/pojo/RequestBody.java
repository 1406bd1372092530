/*
 * Holds a single protected dataSha string, open to subclasses and the pojo package, with no
 * accessors.
 */
package pojo;

public class RequestBody {
	protected String dataSha;
}
