/*
 * Parses a filter string of &-separated clauses into BooleanPredicate entries stored through put,
 * then tests a boolean event value against all of them. Each clause is an attribute token followed
 * by a value. Clauses whose attribute contains "select" set the owning filter's selectivity and
 * add no predicate. Evaluation is a conjunction: the first predicate that fails, or whose
 * $-prefixed value cannot be resolved, makes the result false.
 */
package ralvotor.notify.core.filter.disjuncts;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.predicates.BooleanPredicate;
import ralvotor.notify.util.Log;
import ralvotor.notify.util.TripletTable;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class BooleanDisjunct extends Disjunct
{
    public BooleanDisjunct (Filter f)
    {
        super(f);
    }

    /**
     *  Decomposition of a filter to this disjunct
     */
    public  void decompose(String filterString)
    {
        // Declared outside the loop, so a later select clause with an unrecognised value keeps the
        // rate set by an earlier one; with no select clause it stays 0.
        int sRate = 0;
        if(filterString == null)   {
            Log.writeFilter("Filter was null: " + filterString);
            return;
        }

        //Split the filter into clauses delimited by the & (AND) operator
        StringTokenizer filterST = new StringTokenizer(filterString, "&");
        String clause;
        while( filterST.hasMoreTokens() ){
            clause = filterST.nextToken();
            // Analyse a boolean clause
            try
             {
                StringTokenizer valueST = new StringTokenizer(clause, " ");
                // A clause made only of spaces makes nextToken throw here; the outer catch prints
                // the trace and that clause is skipped.
                String attr = valueST.nextToken();
                String value = "";
                // Remaining tokens are rejoined with single spaces, so "a   b" becomes "a b"; a
                // clause with no value token turns the attribute into "exists" and leaves the
                // value empty.
                try {
                    value = valueST.nextToken();
                    while (valueST.hasMoreTokens() ){
                        value += (" " + valueST.nextToken());
                    }
                } catch (Exception  eee) {
                    //Has attribute only
                    attr="exists";
                }
                if(value.trim() == "")
                {
                    attr = "exists";
                }

                Log.writeFilter("Processing: " + attr + " " + value);
                BooleanPredicate vf;

                // Substrings are tested in order, so a value such as "company" also yields -1
                // because it contains "any". "select 3" gives 3, while zero, negative or
                // non-numeric values leave sRate unchanged.
                if(attr.indexOf("select") != -1)
                {
                    // Decode selectivity: -1 selects any, -2 selects all
                    if(value.indexOf("any") != -1)
                    sRate = -1;
                    else
                    if(value.indexOf("all") != -1)
                    sRate = -2;
                    else
                    {
                        Integer selVal = null;
                        try {
                            selVal = new Integer(value);
                        } catch (Exception e) {
                            selVal = null;
                        }
                        if(selVal != null && selVal.intValue() > 0)
                        sRate = selVal.intValue();
                    }
                    // Set the selectivity here
                    if(filter != null)  filter.setSelectivity(sRate);

                    // Skipping here keeps selectivity clauses out of the predicate table.
                    continue;
                }

                vf = new BooleanPredicate(attr.trim(), value.trim());

                put(vf.getId(), vf);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        getCoverId();
    }

    public boolean evaluateExpression(EventTriplet et, TripletTable dm)
    {
        // The event value must be a Boolean, and it is compared through its string form "true" or
        // "false".
        boolean value = ((Boolean) et.getValue()).booleanValue();

        // Resolving external references for values
        String valEv;
        Boolean ov;

        for(Enumeration vfs = elements(); vfs.hasMoreElements();)
        {
            Object obj = vfs.nextElement();
            if(!(obj instanceof BooleanPredicate))
            {
                Log.writeFilter("Incorrect Boolean predicate: " + obj.getClass());
                return false;
            }
            BooleanPredicate bp = (BooleanPredicate) obj;

            if(bp == null)
            continue;

            // Detect and resolve dollar
            if(bp.getValue() != null  && bp.getValue().startsWith("$"))
            {
                Log.writeFilter("Dollar detected:"+bp.getValue());
                // A $-prefixed value is resolved against dm, and an unresolved reference fails the
                // whole disjunct.
                ov = (Boolean)transformValue(bp.getValue().trim(), EventTriplet.STRING, dm);
                if(ov == null)
                return false;
                valEv = ov.toString();
            }
            else
            valEv = bp.getValue();

            // Evaluate remaining
            if(!bp.match(valEv, ""+value))
            return false;
        }

        // Reached only when every predicate matched, which includes a disjunct holding no
        // predicates.
        return true;
    }
}

/* end of BooleanDisjunct.java */
