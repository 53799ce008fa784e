/*
 * Models one comparison of a date against a stored value, named by an operand keyword such as equ,
 * neq, gr, lt, gte, lte, exists or select. A predicate is built from a double, a string or a Date,
 * and only the Date form holds the millisecond time that getTimeValue, covers and the merge rule
 * read. covers and perfectMergeRuleForExists compare this predicate with another IAtomicPredicate
 * by operand pair and then by time. match tests one value pair against the operand, and getCost
 * ranks operands by a fixed number.
 */
package ralvotor.notify.core.filter.predicates;

import java.util.Date;

public class DatePredicate implements IAtomicPredicate {
	/**
	 * Operand keyword, trimmed by every constructor. Every test compares it with equals, so an
	 * unknown keyword falls to the end of each chain: false in covers, true in match and 0 in
	 * getCost.
	 */
	private String op;
	/**
	 * Each constructor sets just one of dt, dval and val; the other two keep their defaults of
	 * null or 0.0.
	 */
	private Date dt;
	private double dval;
	private String val;

	//op  gr-lt-equ...
	// equ - equal
	// lte - less than or equal to
	// lt - less than
	// gte - greater than or equal to
	// gr - greater than
	// select SELECT
	public DatePredicate(String operand, double value) {
		// trim is called on the operand, so a null operand throws NullPointerException.
		op = operand.trim();
		dval = value;
	}
	public DatePredicate(String operand, String value) {
		op = operand.trim();
		// The string value is trimmed too, so a null value throws here.
		val = value.trim();
	}
	public DatePredicate(String operand, Date value) {
		op = operand.trim();
		dt = value;
	}
	/**
	 * The key uses the first value that is set: the string, then the date as milliseconds, then
	 * the double. For example, gr with a Date at 1000 ms gives gr_1000, and lt built from the
	 * double 5 gives lt_5.0.
	 */
	public String getId(){
		if(val != null)
			return op+"_"+val;
		else if(dt != null)
			return op+"_"+dt.getTime();
		else
			return op+"_"+dval;
	}
	/**
	 * Only equ yields a value, its millisecond time as text; the type argument is not read. For
	 * equ this needs a Date-built predicate, because getTimeValue reads dt.
	 */
	public String getEqualityValue(int type){
    	if(getOperand().equals("equ"))
    		return getTimeValue()+"";
    	else
    		return null;
    }
	 /**
	  * Returns true when this predicate admits everything that other admits. Each branch picks
	  * this side's operand, then other's operand, then compares times; any pair not handled
	  * reaches the final false.
	  */
	 public boolean covers(IAtomicPredicate other){
			//SELECT SELECT return true
			if(getDateValue() == null)
				return false;
			// Both sides must carry a Date, or covers returns false before any operand is read.
			if(other.getDateValue() == null)
				return false;
			// Two select predicates cover each other only when their values are equal strings.
			if(getOperand().equals("select") && other.getOperand().equals("select") && getValue().equals(other.getValue()))
				return true;
			if(getOperand().equals("equ")){
				//Both equal
				//mycontrat=152 other's contract contains 151
				if(other.getOperand().equals("equ")){
					// equ covers only another equ at the very same millisecond.
					if(getTimeValue() == other.getTimeValue())
						return true;
					else
						return false;
				}
				//tree contains neq,gr,lt...
				//return false
				else if(other.getOperand().equals("neq")  || other.getOperand().equals("gr") || 
						 other.getOperand().equals("lt")  || other.getOperand().equals("lte") || other.getOperand().equals("gte"))
					return false;
				//EXISTS
				else if(other.getOperand().equals("exists"))
					return false;
			}
			else if(getOperand().equals("neq")){
				//mycontract != 152
				// contains 151
				if(other.getOperand().equals("equ")){
					// neq at 152 covers equ at 151 because the two times differ, but not equ at
					// 152.
					if(getTimeValue() != other.getTimeValue())
						return true;
					else
						return false;
				}
				//tree contains neq,gr,lt...
				else if(other.getOperand().equals("neq")){
					// neq covers another neq only at the same time.
					if(getTimeValue() == other.getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("gr")){
					//mass >152 cover mass != 152
					if(getTimeValue() <= other.getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("lt")){
					// neq at 152 covers lt 152 or lt 100, since every time below those differs
					// from 152.
					if(getTimeValue() >= other.getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("lte")){
					// The test is strict here because lte admits its own time: neq 152 covers lte
					// 151 but not lte 152.
					if(getTimeValue() > other.getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("gte")){
					// Same as lte on the other side: neq 152 covers gte 153 but not gte 152.
					if(getTimeValue() < other.getTimeValue())
						return true;
					else
						return false;
				}
				//== exists
				//!= covers it too.
				else if(other.getOperand().equals("exists"))
					return true;
			}
			
			//gr
			else if(getOperand().equals("gr")){
				if(other.getOperand().equals("equ")){
					// Once the Date check has passed, this side's getValue is the digit string of
					// its time. Only other's value can start with $, and then the two values are
					// compared as strings.
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					else{
						//contract > 150 and you tree contains contract == 152
						if(other.getTimeValue() > getTimeValue())
							return true;
						else
							return false;
					}
				}
				else if(other.getOperand().equals("neq")){
					//contract > 152 and if we have neq join predicate in current
					//NO => means contract > 153 and tree contains contract != 152
					return false; 
				}
				else if(other.getOperand().equals("gr")){
					//mycontrat>152 other's contract contains > 151
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}else{
						// gr 152 covers gr 152 and gr 160, because each time above those is also
						// above 152.
						if(other.getTimeValue() >= getTimeValue())
							return true;
						else
							return false;
					}
				}
				else if(other.getOperand().equals("lt")){
					// A lower-bounded gr never covers an upper-bounded range, so lt and lte both
					// give false.
					return false;
				}
				else if(other.getOperand().equals("lte")){
					//mass >152 and neighbor= mass lte 150
					return false;
				}
				else if(other.getOperand().equals("gte")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}else{
						// Strict because gte admits its own time: gr 150 covers gte 151 but not
						// gte 150.
						if(other.getTimeValue() > getTimeValue())
							return true;
						else
							return false;
					}
				}
				else if(other.getOperand().equals("exists"))
					return true;
			}
			//lt
			else if(getOperand().equals("lt")){
				if(other.getOperand().equals("equ")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					// lt 150 covers equ 149 but not equ 150.
					if(other.getTimeValue() < getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("neq")){
					return false; 
				}
				else if(other.getOperand().equals("gr")){
					return false;
				}
				else if(other.getOperand().equals("lt")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//y<150 and your other's prdicates contains y<151
					if(other.getTimeValue() <= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("lte")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//y<150 and your other's prdicates contains y<151
					if(other.getTimeValue() < getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("gte")){
					return false;
				}
				else if(other.getOperand().equals("exists"))
					return true;
			}
			//lte
			else if(getOperand().equals("lte")){
				// lte takes the same branches as lt, but its comparisons allow equal times, since
				// it admits its own time.
				if(other.getOperand().equals("equ")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//x<=30 and other's premeicate contains x==25 return true;
					if(other.getTimeValue() <= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("neq")){
					return false; 
				}
				else if(other.getOperand().equals("gr")){
					return false;
				}
				else if(other.getOperand().equals("lt")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//Me<150 and others contains<120
					if(other.getTimeValue() <= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("lte")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//y<150 and your other's prdicates contains y<151
					if(other.getTimeValue() <= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("gte")){
					return false;
				}
				else if(other.getOperand().equals("exists"))
					return true;
			}
			//gte
			else if(getOperand().equals("gte")){
				// gte mirrors lte on the lower side: it covers equ, gr and gte whose times are at
				// or above its own.
				if(other.getOperand().equals("equ")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//y >=150 and other's predicate equ==250 return true
					if(other.getTimeValue() >= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("neq")){
					// x>=$25 and !=$25 return false
					return false; 
				}
				else if(other.getOperand().equals("gr")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					// gte 100 covers gr 100, because every time above 100 is at least 100.
					if(other.getTimeValue() >= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("lt")){
					return false;
				}
				else if(other.getOperand().equals("lte")){
					//x >=100 and lte 20 return false
					return false;
				}
				else if(other.getOperand().equals("gte")){
					if(getValue().startsWith("$") || other.getValue().startsWith("$")){
						//equality
						if(getValue().equals(other.getValue()))
							return true;
						else
							return false;
					}
					//x=>50 covers x=>100 
					if(other.getTimeValue() >= getTimeValue())
						return true;
					else
						return false;
				}
				else if(other.getOperand().equals("exists"))
					return true;
			}
			//contract = EXISTS
			else if(getOperand().equals("exists")){
				//exists covers everything
				return true;
			}
			return false;
	}
    public boolean overlaps(IAtomicPredicate other){
    	// Always false for this type.
    	return false;
    }
    public boolean perfectMergeRuleForModified(IAtomicPredicate b,boolean ignoreTrivilaEquality){
    	// Always false for this type, whatever the flag.
    	return false;
    }

	//Rule for posprocessing of optimizer. return true if an atomic predicate is subject to perfect merge.
	public boolean perfectMergeRuleForExists(IAtomicPredicate b){
		//Case with joins - return true only if both are equ = OR = != or != != 
		if(getValue() != null && (getValue().startsWith("$") || b.getValue().startsWith("$"))){
			// When either value starts with $, only equ and neq on this side can merge.
			if(!getOperand().equals("equ") && !getOperand().equals("neq"))
				return false;
		}

		// A pair merges when the two together admit every time. equ and neq on the same value do
		// so in either order. identicalValue compares the Date objects unless a $ value is
		// involved.
		if(getOperand().equals("equ") && b.getOperand().equals("neq")){

			if(identicalValue(b))
				return true;
		}
		//note other way arround now
		if(b.getOperand().equals("equ") && getOperand().equals("neq")){

			if(identicalValue(b))
				return true;
		}
		//note other way arround now
		if(getOperand().equals("lt") && b.getOperand().equals("gr")){

			// lt 200 with gr 100 merges, because every time is below 200 or above 100. lt 100 with
			// gr 100 does not, since 100 matches neither.
			if(getTimeValue() > b.getTimeValue())
				return true;
		}
		if(getOperand().equals("lt") && b.getOperand().equals("gte")){

			// lt 100 with gte 100 merges, because gte takes in the boundary time itself.
			if(getTimeValue() >= b.getTimeValue())
				return true;
		}
		if(getOperand().equals("lte") && b.getOperand().equals("gr")){

			if(getTimeValue() >= b.getTimeValue())
				return true;
		}
		if(getOperand().equals("lte") && b.getOperand().equals("gte")){

			if(getTimeValue() >= b.getTimeValue())
				return true;
		}


		//note other way arround now
		if(getOperand().equals("gr") && b.getOperand().equals("lt")){

			if(getTimeValue() < b.getTimeValue())
				return true;
		}
		//note other way arround now
		if(getOperand().equals("gr") && b.getOperand().equals("lte")){

			if(getTimeValue() <= b.getTimeValue())
				return true;
		}
		// These mirror the lt and lte pairs with the operands swapped: gte 100 with lt 100 merges,
		// while gr 100 with lt 100 does not.
		if(getOperand().equals("gte") && b.getOperand().equals("lt")){

			if(getTimeValue() <= b.getTimeValue())
				return true;
		}
		if(getOperand().equals("gte") && b.getOperand().equals("lte")){

			if(getTimeValue() <= b.getTimeValue())
				return true;
		}

		// Two neq at different times merge, because any time differs from at least one of them.
		if(getOperand().equals("neq") && b.getOperand().equals("neq")){
			if(getTimeValue() != b.getTimeValue())

				return true;
		}

		// Any other pair, including anything with exists or select, does not merge.
		return false;
	}


	//Match RULES FOR PREDICATE
	// op refers to your value...
	public boolean match(double expected, double actual){
		// expected is the predicate's value and actual is the value tested. gr with expected 10
		// passes actual 12 and fails actual 10. exists, select and unknown operands reach the
		// final true.
		if(getOperand().equals("equ")){
			if(expected==actual){
				//comfortable with i.e. matched
			}else
				return false;
		}
		else if(getOperand().equals("gr")){
			if(actual>expected){
				//comfortable with i.e. matched
			}else
				return false;
		}
		else if(getOperand().equals("lt")){
			if(actual<expected){
				//comfortable with i.e. matched
			}else
				return false;
		}
		else if(getOperand().equals("neq")){
			if(actual!=expected){
				//comfortable with i.e. matched
			}else
				return false;
		}
		else if(getOperand().equals("lte")){
			if(actual<=expected){
				//comfortable with i.e. matched

			}else
				return false;
		}
		else if(getOperand().equals("gte")){
			if(actual>=expected){
				//comfortable with i.e. matched
			}else
				return false;
		}
		else if(getOperand().equals("exists")){
			//comfortable with i.e. matched
		}
		return true;
	}

	public boolean match(String expected, String actual){
		// Every string pair fails to match for this type.
		return false;
	}
	
	/**
	 * Works like the double form on millisecond times, with val1 on the predicate's side. gr
	 * passes when val2 is later than val1. Both dates must be non-null, since getTime is called on
	 * each.
	 */
	public boolean match(Date val1, Date val2) {
        long se = val1.getTime();
        long a = val2.getTime();

        if (getOperand().equals("equ")) {
            if (se != a) {
                return false;
            }
        } else if (getOperand().equals("gr")) {
            if (a <= se) {
                return false;
            }
        } else if (getOperand().equals("lt")) {
            if (a >= se) {
                return false;
            }
        } else if (getOperand().equals("neq")) {
            if (a == se) {
                return false;
            }
        } else if (getOperand().equals("lte")) {
            if (a > se) {
                return false;
            }
        } else if (getOperand().equals("gte")) {
            if (a < se) {
                return false;
            }
        } else if (getOperand().equals("exists")) {
        }

        return true;
    }
	
	public boolean identical(IAtomicPredicate ip)
	{
		if (ip == null)return false;
		// Operands must be equal; then the values must be equal $ strings or equal Dates.
		if (getOperand().equals(ip.getOperand())){
			if(getValue() != null && (getValue().startsWith("$") || ip.getValue().startsWith("$"))){
				if(getValue().equals(ip.getValue()))
					return true;

			}
			// Dates are compared with equals, so a null Date on ip gives false here.
			if(getDateValue() != null && getDateValue().equals(ip.getDateValue()))
				return true;

		}
		return false;
	}
	/**
	 * Like identical but without the operand check, so equ 1000 and neq 1000 count as identical
	 * values.
	 */
	public boolean identicalValue(IAtomicPredicate ip)
	{
		if (ip == null)return false;
		if(getValue() != null && (getValue().startsWith("$") || ip.getValue().startsWith("$"))){
			if(getValue().equals(ip.getValue()))
				return true;

		}
		if(getDateValue() != null && getDateValue().equals(ip.getDateValue()))
			return true;
		return false;
	}

	public String getOperand() {
		return op;
	}
	public String getValue(){
		// A predicate built from a date gives its millisecond time, so the "$" tests in covers
		// can read it.
		return (val == null && dt != null) ? Long.toString(dt.getTime()) : val;
	}
	public double getDValue(){
		return dval;
	}
	public double getDValue2(){
		// Always 0; this type holds no second value.
		return 0;
	}
	public Date getDateValue(){
		return dt;
	}
	/**
	 * Needs a Date-built predicate; the string and double constructors leave dt null.
	 */
	public long getTimeValue(){
		return dt.getTime();
	}
	// 0 equ
	// 100 neq, exists
	// 50 gr, lt,gte, lte
	public int getCost() {
	
			// select and unknown operands keep this starting value of 0, the same cost as equ.
			int cost = 0;
			if(getOperand().equals("equ"))
				cost = 0;
			else if(getOperand().equals("neq"))
				cost=100;
			else if(getOperand().equals("gr"))
				cost = 50;
			else if(getOperand().equals("lt"))
				cost = 50;
			else if(getOperand().equals("lte"))
				cost = 50;
			else if(getOperand().equals("gte"))
				cost = 50;
			else if(getOperand().equals("exists"))
				cost = 100;

			return cost;
	}
	public String toString() {
		// Without a Date this returns null; otherwise it gives the operand and milliseconds, e.g.
		// gte 1000.
		if(dt == null)
			return null;
		else
		return op+" "+dt.getTime();
	}
}
