package ralvotor.notify.core.filter.predicates;

/**
 * Tests a truth value with "equ", "neq" or "exists". Values are read with Boolean.valueOf, so any
 * text but "true" counts as false.
 */
public class BooleanPredicate extends AtomicPredicate {

	public BooleanPredicate(String operand, String value) {
		super(operand, value);
	}

	/** expected is the predicate's value and actual the event's. */
	public boolean match(String expected, String actual) {
		boolean same = Boolean.valueOf(expected).booleanValue() == Boolean.valueOf(actual).booleanValue();
		if (op.equals("equ")) return same;
		if (op.equals("neq")) return !same;
		return true;
	}

	/** With two values, "neq false" accepts what "equ true" accepts. */
	public boolean covers(IAtomicPredicate other) {
		if (!(other instanceof BooleanPredicate)) return false;
		if (op.equals("exists")) return true;
		if (val.startsWith("$") || other.getValue().startsWith("$")) return identical(other);
		if (other.getOperand().equals("exists")) return false;
		return accepted() == ((BooleanPredicate) other).accepted();
	}

	/** The one value an "equ" or "neq" predicate accepts. */
	private boolean accepted() {
		return Boolean.valueOf(val).booleanValue() == op.equals("equ");
	}
}
