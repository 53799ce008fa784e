package ralvotor.notify.core.filter.predicates;

/**
 * Compares numbers. Besides the operands of DatePredicate it has "rng low high", which accepts
 * the closed range between the two bounds.
 */
public class DoublePredicate extends AtomicPredicate {
	private double dval;
	private double dval2;

	/**
	 * The value is a number, two numbers for "rng", or a "$" reference; any other text throws
	 * NumberFormatException.
	 */
	public DoublePredicate(String operand, String value) {
		super(operand, value);
		if (val.startsWith("$") || op.equals("exists")) return;
		String[] parts = val.split("\\s+");
		dval = Double.parseDouble(parts[0]);
		dval2 = op.equals("rng") ? Double.parseDouble(parts[1]) : dval;
	}

	/** Numbers are written in one form, so "equ 53" and "equ 53.0" share an id. */
	public String getId() {
		if (val.startsWith("$") || op.equals("exists")) return super.getId();
		return op + "_" + dval + (op.equals("rng") ? "_" + dval2 : "");
	}

	/**
	 * expected is the predicate's bound and actual the event's number; "rng" tests its own two
	 * bounds. "exists" and unknown operands match any number.
	 */
	public boolean match(double expected, double actual) {
		if (op.equals("equ")) return actual == expected;
		if (op.equals("neq")) return actual != expected;
		if (op.equals("gr")) return actual > expected;
		if (op.equals("lt")) return actual < expected;
		if (op.equals("gte")) return actual >= expected;
		if (op.equals("lte")) return actual <= expected;
		if (op.equals("rng")) return actual >= dval && actual <= dval2;
		return true;
	}

	public boolean covers(IAtomicPredicate other) {
		if (!(other instanceof DoublePredicate)) return false;
		if (val.startsWith("$") || other.getValue().startsWith("$"))
			return op.equals("exists") || identical(other);
		return coversRange(op, dval, dval2, other.getOperand(), other.getDValue(), other.getDValue2());
	}

	public double getDValue() {
		return dval;
	}

	public double getDValue2() {
		return dval2;
	}

	public String getEqualityValue(int eventId) {
		return op.equals("equ") ? Double.toString(dval) : null;
	}
}
