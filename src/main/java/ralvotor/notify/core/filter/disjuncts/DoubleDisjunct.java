package ralvotor.notify.core.filter.disjuncts;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.predicates.DoublePredicate;
import ralvotor.notify.util.Log;
import ralvotor.notify.util.TripletTable;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Conjunction of number predicates for one attribute, such as "gr 10&lt 20" or "rng 0 100".
 */
public class DoubleDisjunct extends Disjunct
{
	public DoubleDisjunct(Filter f) {super(f);}

	/**
	 * Parses '&'-separated clauses of an operator and a value. A clause with no value becomes
	 * "exists", a "select" clause sets the filter's selectivity, and a clause whose number does
	 * not parse is printed and skipped.
	 */
	public void decompose(String fl)
	{
		if (fl == null)
		{
			Log.writeFilter("Filter was null");
			return;
		}
		int selectivity = 0;
		StringTokenizer st = new StringTokenizer(fl, "&");
		while (st.hasMoreTokens())
		{
			String clause = st.nextToken().trim();
			try
			{
				int i = clause.indexOf(' ');
				String op = i == -1 ? clause : clause.substring(0, i);
				String val = i == -1 ? "" : clause.substring(i + 1).trim();
				if (val.length() == 0) op = "exists";
				if (op.indexOf("select") != -1)
				{
					if (val.indexOf("any") != -1) selectivity = -1;
					else if (val.indexOf("all") != -1) selectivity = -2;
					else if (Integer.parseInt(val) > 0) selectivity = Integer.parseInt(val);
					if (filter != null) filter.setSelectivity(selectivity);
					continue;
				}
				Log.writeFilter("Adding op:" + op + " val: " + val);
				DoublePredicate dp = new DoublePredicate(op, val);
				put(dp.getId(), dp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every predicate must hold for the attribute's number; a "$" value that can't be resolved to
	 * a number fails the test.
	 */
	public boolean evaluateExpression(EventTriplet et, TripletTable table)
	{
		if (!(et.getValue() instanceof Number)) return false;
		double value = ((Number) et.getValue()).doubleValue();
		for (Enumeration e = elements(); e.hasMoreElements();)
		{
			DoublePredicate dp = (DoublePredicate) e.nextElement();
			double bound = dp.getDValue();
			if (dp.getValue().startsWith("$"))
			{
				Object o = transformValue(dp.getValue(), type, table);
				if (!(o instanceof Number)) return false;
				bound = ((Number) o).doubleValue();
			}
			if (!dp.match(bound, value)) return false;
		}
		return true;
	}
}
