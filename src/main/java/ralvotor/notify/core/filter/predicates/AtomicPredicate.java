package ralvotor.notify.core.filter.predicates;

import java.util.Date;

/**
 * What the string, number and boolean predicates share: an operand and a value text, the id
 * "op_value", the costs of DatePredicate, and covering of ordered values as ranges.
 */
public abstract class AtomicPredicate implements IAtomicPredicate {
	protected String op;
	protected String val;

	protected AtomicPredicate(String operand, String value) {
		op = operand.trim();
		val = value == null ? "" : value.trim();
	}

	public String getId() {
		return op + "_" + val;
	}

	/** Same costs as DatePredicate: 0 equ, 50 for the ranges, 100 neq and exists. */
	public int getCost() {
		if (op.equals("neq") || op.equals("exists")) return 100;
		if (op.equals("gr") || op.equals("lt") || op.equals("gte") || op.equals("lte") || op.equals("rng")) return 50;
		return 0;
	}

	/** Approximated: two predicates overlap when one covers the other. */
	public boolean overlaps(IAtomicPredicate other) {
		return covers(other) || other.covers(this);
	}

	public boolean perfectMergeRuleForExists(IAtomicPredicate b) {
		return false;
	}

	public boolean perfectMergeRuleForModified(IAtomicPredicate b, boolean modifiedNoEqualities) {
		return false;
	}

	public boolean match(String val1, String val2) {
		return false;
	}

	public boolean match(double val1, double val2) {
		return false;
	}

	public boolean match(Date val1, Date val2) {
		return false;
	}

	public boolean identical(IAtomicPredicate ip) {
		return ip != null && op.equals(ip.getOperand()) && identicalValue(ip);
	}

	public boolean identicalValue(IAtomicPredicate ip) {
		return ip instanceof AtomicPredicate && getId().substring(op.length()).equals(((AtomicPredicate) ip).getId().substring(ip.getOperand().length()));
	}

	public String getOperand() {
		return op;
	}

	public String getValue() {
		return val;
	}

	public double getDValue() {
		return 0;
	}

	public double getDValue2() {
		return 0;
	}

	public Date getDateValue() {
		return null;
	}

	public long getTimeValue() {
		return 0;
	}

	public String getEqualityValue(int eventId) {
		return op.equals("equ") ? val : null;
	}

	public String toString() {
		return op + " " + val;
	}

	/**
	 * Covering shared by ordered values: true when every value that (opB, b1, b2) accepts is
	 * accepted by (opA, a1, a2). The second bound is used by "rng" only; "$" references cover
	 * only their identical predicate, which callers test first.
	 */
	protected static boolean coversRange(String opA, Comparable a1, Comparable a2, String opB, Comparable b1, Comparable b2) {
		if (opA.equals("exists")) return true;
		if (opA.equals("neq")) {
			if (opB.equals("neq")) return a1.compareTo(b1) == 0;
			Object[] b = range(opB, b1, b2);
			return b != null && !opB.equals("exists") && !inRange(b, a1);
		}
		Object[] a = range(opA, a1, a2), b = range(opB, b1, b2);
		if (a == null || b == null) return false;
		return within(a[0], (Boolean) a[1], b[0], (Boolean) b[1], -1) && within(a[2], (Boolean) a[3], b[2], (Boolean) b[3], 1);
	}

	/** {low, low included, high, high included}; a null bound is unbounded. */
	private static Object[] range(String op, Comparable v1, Comparable v2) {
		if (op.equals("equ")) return new Object[] {v1, true, v1, true};
		if (op.equals("gr")) return new Object[] {v1, false, null, false};
		if (op.equals("gte")) return new Object[] {v1, true, null, false};
		if (op.equals("lt")) return new Object[] {null, false, v1, false};
		if (op.equals("lte")) return new Object[] {null, false, v1, true};
		if (op.equals("rng")) return new Object[] {v1, true, v2, true};
		if (op.equals("exists")) return new Object[] {null, false, null, false};
		return null;
	}

	/** Whether bound b of the inner range stays inside bound a; dir is -1 for low, 1 for high. */
	private static boolean within(Object a, boolean aIn, Object b, boolean bIn, int dir) {
		if (a == null) return true;
		if (b == null) return false;
		int c = ((Comparable) b).compareTo(a) * dir;
		return c < 0 || (c == 0 && (aIn || !bIn));
	}

	private static boolean inRange(Object[] r, Comparable v) {
		return (r[0] == null || (r[1] == Boolean.TRUE ? v.compareTo(r[0]) >= 0 : v.compareTo(r[0]) > 0))
			&& (r[2] == null || (r[3] == Boolean.TRUE ? v.compareTo(r[2]) <= 0 : v.compareTo(r[2]) < 0));
	}
}
