/**
 * Linked chain of key/value bindings: lookup walks from this node up through parent links and
 * returns the value of the nearest matching key, or null.
 */
public final class Scope {
	public static final Scope EMPTY = new Scope(null,"", "");
	public Scope parent;
	public String key, value;

	public Scope(Scope parent, String key, String value) {
		this.parent = parent;
		this.key = key;
		this.value = value;
	}

	public final String lookup(String name) {
		Scope scope = this;
		do {
			if (name.equals(scope.key))
				return scope.value;
		} while ((scope = scope.parent) != null);
		return null;
	}
}
