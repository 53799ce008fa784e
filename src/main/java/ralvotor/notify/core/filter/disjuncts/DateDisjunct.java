package ralvotor.notify.core.filter.disjuncts;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.predicates.DatePredicate;
import ralvotor.notify.util.Auxil;
import ralvotor.notify.util.Log;
import ralvotor.notify.util.TripletTable;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Conjunction of date predicates for one attribute; every predicate must hold for the event's
 * date.
 */
public class DateDisjunct extends Disjunct
{
    public DateDisjunct (Filter f)
    {
        super(f);
    }

    /**
     *  Decomposition of a filter to this disjunct
     */
    public  void decompose(String filterString)
    {
        int sRate = 0;
        if(filterString == null)   {
            Log.writeFilter("Filter was null: " + filterString);
            return;
        }

        //Split the filter into clauses delimited by the & (AND) operator.
        StringTokenizer filterST = new StringTokenizer(filterString, "&");
        String filterClause;

        while( filterST.hasMoreTokens() ){
            filterClause = filterST.nextToken();
            // Analyse a date clause
            try
            {
                // An attribute with no value makes the nextToken call below throw, so the whole
                // clause is dropped. BooleanDisjunct turns such a clause into "exists" instead.
                StringTokenizer valueST = new StringTokenizer(filterClause.trim(), " ");
                String attr = valueST.nextToken();
                String value = "";
                DatePredicate vf = null;
                Date dv = null;
                double dvv = 0.0;

                value = valueST.nextToken();
                while(valueST.hasMoreTokens()) {
                    value += (" " + valueST.nextToken());
                }

                // Decide if constant or external value
                // In case of external value, skip parsing
                if(value != null && value.startsWith("$") || (attr.indexOf("select") != -1))
                {
                    // Pass value to predicate, else
                }
                else
                {
                    //  Convert to Date
                    try
                    {
                        // The first parse uses the default locale's SHORT date and time style. If
                        // both parsers fail, dv stays null and the clause becomes "exists".
                        dv = DateFormat.getInstance().parse(value);
                    }
                    catch (Exception e)
                    {
                        // Second try with custom calendar parser in Auxil
                        dv = Auxil.parseDate(value);
                        if(dv == null)
                        {
                            e.printStackTrace();
                            attr = "exists"; // Non valid filter
                        }
                    }
                }
                // Selectivity constraint analysis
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
                        } catch (Exception valExc) {
                            selVal = null;
                        }
                        if(selVal != null && selVal.intValue() > 0)
                        sRate = selVal.intValue();
                    }
                    // Set the selectivity here
                    if(filter != null)  filter.setSelectivity(sRate);
                    continue;
                }
                // Create data predicate.
                if(!value.startsWith("$"))
                vf = new DatePredicate(attr.trim(), dv);
                else
                // Any date value starting with $ should be handled by predicate's transform function
                vf = new DatePredicate(attr.trim(), value);

                Log.writeFilter("Processing: " + attr + " " + value);

                put(vf.getId(), vf);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        getCoverId();
    }

    /**
     *  Evaluates the date constraints of this disjunct against an
     *  event triplet. If any constraint is not satisfied, processing
     *  terminates immediately.
     */
    public boolean evaluateExpression(EventTriplet et, TripletTable dm)
    {
        // The event value must be a non-null Date; it is compared in milliseconds since the epoch.
        Date dv = (Date) et.getValue();
        Double dvv = null;
        long ldv = dv.getTime();

        for(Enumeration vfs = elements(); vfs.hasMoreElements();)
        {
            DatePredicate vfeval = (DatePredicate) vfs.nextElement();

            if(vfeval == null)
            {
                continue;
            }

            Log.writeFilter("Evaluating:"+ldv+" "+vfeval.toString());
            long ldvf = 0;
            if(vfeval.getValue() != null  && vfeval.getValue().startsWith("$"))
            {
                Log.writeFilter("Current time");
                // Detect if current time is requested

                if(vfeval.getValue().equals("$now"))
                {
                    ldvf = System.currentTimeMillis();
                }
                else
                {
                    Log.writeFilter("External date constraint");
                    // External references resolve with this disjunct's own type; anything other
                    // than a Date fails the match.
                    Object dvo = transformValue(vfeval.getValue().trim(), type, dm);

                    if(dvo == null)
                    return false;
                    if(!(dvo instanceof Date))
                    return false;

                    ldvf = ((Date) dvo).getTime();
                }
            }
            else
            ldvf = vfeval.getDateValue().getTime();

            // The constraint time is passed first and the event time second.
            if(!vfeval.match(ldvf, ldv))
            {
                Log.writeFilter("Match returned false: compared"+ldvf+" to: "+ldv);
                return false;
            }
        }

        return true;
    }
}
/* end of DateDisjunct.java */
