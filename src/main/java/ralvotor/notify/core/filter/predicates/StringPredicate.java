package ralvotor.notify.core.filter.predicates;

/**
 * Compares texts: "equ" and "neq" by equality, "gr", "lt", "gte" and "lte" in lexicographic
 * order, and "exists" accepts any text.
 */
public class StringPredicate extends AtomicPredicate {

	public StringPredicate(String operand, String value) {
		super(operand, value);
	}

	/**
	 * expected is the predicate's value and actual the event's. Like DatePredicate, "exists" and
	 * unknown operands match any value.
	 */
	public boolean match(String expected, String actual) {
		if (actual == null) return false;
		int c = actual.compareTo(expected);
		if (op.equals("equ")) return c == 0;
		if (op.equals("neq")) return c != 0;
		if (op.equals("gr")) return c > 0;
		if (op.equals("lt")) return c < 0;
		if (op.equals("gte")) return c >= 0;
		if (op.equals("lte")) return c <= 0;
		return true;
	}

	public boolean covers(IAtomicPredicate other) {
		if (!(other instanceof StringPredicate)) return false;
		if (val.startsWith("$") || other.getValue().startsWith("$"))
			return op.equals("exists") || identical(other);
		return coversRange(op, val, val, other.getOperand(), other.getValue(), other.getValue());
	}
}
