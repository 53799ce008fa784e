/*
 * Parses a filter string into string predicates and tests an event value against them. decompose
 * splits on "&", turns "select" clauses into the owning filter's selectivity and all other clauses
 * into StringPredicates keyed by their id; evaluateExpression requires every stored predicate to
 * match, resolving "$"-prefixed operands through the triplet table first.
 */
package ralvotor.notify.core.filter.disjuncts;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.predicates.StringPredicate;
import ralvotor.notify.util.Log;
import ralvotor.notify.util.TripletTable;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class StringDisjunct extends Disjunct 
{
	public StringDisjunct(Filter f) {super(f);}
	
	public void decompose(String fl)
	{
		String currentFilter = fl;
		// Kept across clauses, so a later select clause that fails to parse sends the earlier
		// value again, or 0 if there was none.
		int selectivity=0;
		if (currentFilter == null)
		{
			Log.writeFilter("Filter was null: "+currentFilter);
			return;
		}
		StringTokenizer st = new StringTokenizer(currentFilter,"&");
		
		while (st.hasMoreTokens())
		{
			String sub = st.nextToken();
			try{
				// The first word is the operator and the rest is rejoined with single spaces: "eq
				// foo  bar" gives op "eq" and val "foo bar".
				StringTokenizer st2 = new StringTokenizer(sub," ");
				String op;
				op = st2.nextToken();
				String val = "";
				try
				{
					val = st2.nextToken();
					while (st2.hasMoreTokens())
					{
						val = val + " " + st2.nextToken();
					}
				}
				catch(Exception e)
				{
					// A one-word clause has no value, so it becomes an existence test.
					op = "exists";
				}
				
				if (val.trim() == "")
					op = "exists";
				Log.writeFilter("Processing: "+op+" "+val);
				// Any operator containing "select" sets selectivity: "any" gives -1, "all" gives
				// -2 and "3" gives 3.
				if (op.indexOf("select") != -1)
				{	
					if (val.indexOf("any") != -1)
						selectivity = -1;
					else if(val.indexOf("all") != -1)
						selectivity = -2;
					else
					{
						Integer selInt = null;
						try
						{
							selInt = new Integer(val);
						}
						catch(Exception e)
						{
							selInt = null;
						}
						if (selInt != null)
							if (selInt.intValue()>0)
								selectivity = selInt;
					}
					if (filter != null)
						filter.setSelectivity(selectivity);
				}
				else
				{
					Log.writeFilter("Adding op:"+op+" val: "+val);

					StringPredicate sp = new StringPredicate(op.trim(),val.trim());
					this.put(sp.getId(),sp);
				}
			}catch(Exception e)
			{
				// A failing clause is printed and skipped, and the later clauses are still
				// processed.
				e.printStackTrace();
			}	
		}
		this.getCoverId();
	}
	
	public boolean evaluateExpression(EventTriplet et, TripletTable table)
	{
		String value = (String)et.getValue();
		Enumeration xsenum = elements();
		// Returns true only if every non-null predicate matches, so an empty set of predicates
		// evaluates to true.
		while (xsenum.hasMoreElements())
		{
			StringPredicate sp = (StringPredicate)xsenum.nextElement();
			String stuff = null;
			if (sp!=null)
			{
				if (sp.getValue()!=null && sp.getValue().startsWith("$"))
				{
					Log.writeFilter("Dollar detected:"+sp.getValue());
					stuff = (String)transformValue(sp.getValue().trim(),EventTriplet.STRING,table);
					Log.writeFilter("Dollar got:"+stuff);
					
					//If we can't transform this arg, this filter is not satisfied
					//because we don't know.
					if (stuff==null)
						return false;
				}
				else
				{
					stuff = sp.getValue().trim();
				}
					
				if (!sp.match(stuff,value))
					return false;
			}
		}
		Log.writeFilter("String filter returned true");
		return true;
	}

}
