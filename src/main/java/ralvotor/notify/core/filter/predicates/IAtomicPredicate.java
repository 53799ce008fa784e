/*
 * Declares what every atomic filter predicate offers: an id and cost, covering and merge tests
 * against another predicate, matching of string, double and date pairs, and access to its operand
 * and to its value as text, double, Date or milliseconds.
 */
package ralvotor.notify.core.filter.predicates;

import java.util.Date;

public interface IAtomicPredicate {
	 public String getId();
	 public int getCost();
	 public boolean covers(IAtomicPredicate other);
	 public boolean overlaps(IAtomicPredicate other);
	 public boolean perfectMergeRuleForExists(IAtomicPredicate b);
	 public boolean perfectMergeRuleForModified(IAtomicPredicate b,boolean modifiedNoEqualities);
	 public boolean match(String val1, String val2);
	 public boolean match(double val1, double val2);
	 public boolean match(Date val1,Date val2);
	 public boolean identical(IAtomicPredicate ip);
	 public boolean identicalValue(IAtomicPredicate ip);
	 public String getOperand();
	 public String getValue();	
	 public double getDValue();	
	 public double getDValue2();
	 public Date getDateValue();
	 public long getTimeValue();
	 public String toString();
	 public String getEqualityValue(int eventId);
}
