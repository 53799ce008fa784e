/*
 * Checks Filter on string (type 3), number (0), boolean (1) and date (2) attributes. It covers
 * each operator, "&" conjunctions, "|" disjunctions, "$" references to other attributes and the
 * "select" clause. It also checks that a malformed clause is dropped and the rules by which one
 * filter covers another. The helpers str and num each put the tested attribute beside a second one
 * that references can name.
 */
package ralvotor.notify.core.filter;

import org.junit.jupiter.api.Test;
import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.filter.predicates.DatePredicate;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class FilterTest {

	/**
	 * The notification gets no type, only the given triplets.
	 */
	static Notification event(EventTriplet... triplets) {
		Notification n = new Notification();
		for (EventTriplet t : triplets) n.add(t);
		return n;
	}

	/**
	 * The extra attribute other = "bob" is what "$other" resolves to.
	 */
	static boolean str(String filter, String value) {
		return new Filter("s", 3, filter).match(null, event(new EventTriplet("s", value), new EventTriplet("other", "bob")));
	}

	/**
	 * lim = 10.0 is what "$lim" resolves to.
	 */
	static boolean num(String filter, double value) {
		return new Filter("n", 0, filter).match(null, event(new EventTriplet("n", 0, value), new EventTriplet("lim", 0, 10.0)));
	}

	@Test
	void stringOperators() {
		// The filter value has two spaces between the words, yet it matches "foo bar".
		assertTrue(str("equ foo  bar", "foo bar"));
		assertFalse(str("equ foo", "bar"));
		assertTrue(str("neq foo", "bar"));
		assertFalse(str("neq foo", "foo"));
		assertTrue(str("gr b", "c"));
		assertFalse(str("lt b", "c"));
		// Both bounds are inclusive, so "c" passes gte b and lte c.
		assertTrue(str("gte b&lte c", "c"));
		assertTrue(str("exists", "anything"));
		assertTrue(str("equ $other", "bob"));
		// A reference to an attribute the notification lacks makes the filter fail.
		assertFalse(str("equ $nobody", "bob"), "a reference that can't be resolved");
	}

	@Test
	void numberOperatorsConjunctionsAndDisjunctions() {
		assertTrue(num("equ 53.0", 53));
		assertTrue(num("lt 60.0", 59.9));
		assertFalse(num("lt 60.0", 60));
		assertFalse(num("neq 74.0", 74));
		assertTrue(num("gte 5&lte 5", 5));
		// gr 5 and lt 7 are both strict, so 7 fails.
		assertFalse(num("gr 5&lt 7", 7));
		// 50 falls in the second range and 300 in the first, so rng includes its upper bound; 150
		// lies in neither range.
		assertTrue(num("rng 200 300|rng 0 100", 50));
		assertTrue(num("rng 200 300|rng 0 100", 300));
		assertFalse(num("rng 200 300|rng 0 100", 150));
		assertTrue(num("lt $lim", 9));
		assertFalse(num("lt $missing", 9));
		// A number filter does not match an attribute that holds the string "1".
		assertFalse(new Filter("n", 0, "equ 1").match(null, event(new EventTriplet("n", "1"))), "attribute of another type");
	}

	@Test
	void booleanAndDateOperators() {
		// d is 60000 ms (one minute) before now, so it is earlier than "$now", which is not an
		// attribute of n.
		Notification n = event(new EventTriplet("b", 1, true), new EventTriplet("c", 1, true),
				new EventTriplet("d", 2, new Date(System.currentTimeMillis() - 60000)));
		assertTrue(new Filter("b", 1, "equ true").match(null, n));
		assertFalse(new Filter("b", 1, "neq true").match(null, n));
		assertTrue(new Filter("b", 1, "equ $c").match(null, n));
		assertTrue(new Filter("b", 1, "exists").match(null, n));
		assertTrue(new Filter("d", 2, "lt $now").match(null, n));
		assertFalse(new Filter("d", 2, "gr $now").match(null, n));
		// The two literals use the year-first and the day-first date form; d is later than both.
		assertTrue(new Filter("d", 2, "gr 2004-10-10").match(null, n));
		assertFalse(new Filter("d", 2, "lt 10.10.2004").match(null, n));
	}

	@Test
	void selectSetsSelectivityAndMalformedClausesAreSkipped() {
		// "select 5" sets the selectivity and does not count as a clause, so the size is 1;
		// "select any" gives -1.
		Filter f = new Filter("n", 0, "select 5&gr 1");
		assertEquals(5, f.getSelectivity());
		assertEquals(1, f.getSize());
		assertFalse(f.noSelectivity());
		assertEquals(-1, new Filter("s", 3, "select any").getSelectivity());
		// "gr abc" is not a number, so it is dropped and only "lt 5" stays, which 100 fails.
		Filter bad = new Filter("n", 0, "gr abc&lt 5");
		assertEquals(1, bad.getSize());
		assertTrue(bad.match(null, event(new EventTriplet("n", 0, 100.0))) == false);
	}

	@Test
	void coveringRules() {
		// One filter covers another when every value the second accepts also passes the first.
		assertTrue(new Filter("n", 0, "rng 200 300").covers(new Filter("n", 0, "rng 201 209")));
		assertFalse(new Filter("n", 0, "rng 201 209").covers(new Filter("n", 0, "rng 200 300")));
		assertTrue(new Filter("n", 0, "gr 5").covers(new Filter("n", 0, "equ 6|rng 7 9")));
		// 5 passes gte 5 but not gr 5.
		assertFalse(new Filter("n", 0, "gr 5").covers(new Filter("n", 0, "gte 5")));
		// lt 5 never lets 5 in, but lte 5 does, so only lt 5 is covered by neq 5.
		assertTrue(new Filter("n", 0, "neq 5").covers(new Filter("n", 0, "lt 5")));
		assertFalse(new Filter("n", 0, "neq 5").covers(new Filter("n", 0, "lte 5")));
		assertTrue(new Filter("n", 0, "exists").covers(new Filter("n", 0, "neq 1")));
		assertTrue(new Filter("s", 3, "gte b").covers(new Filter("s", 3, "equ c")));
		// References to different attributes have no known values, so neither covers the other.
		assertFalse(new Filter("s", 3, "equ $x").covers(new Filter("s", 3, "equ $y")));
		assertTrue(new Filter("b", 1, "neq false").covers(new Filter("b", 1, "equ true")));
		assertTrue(new Filter("d", 2, "gr 2004-01-01").covers(new Filter("d", 2, "equ 2005-01-01")));
		assertFalse(new Filter("d", 2, "lt 2004-01-01").covers(new Filter("d", 2, "lte 2004-01-01")));
		DatePredicate a = new DatePredicate("equ", "$a"), b = new DatePredicate("equ", "$b");
		assertFalse(a.identical(b) || a.identicalValue(b));
		// Filters on different attributes never cover each other.
		assertFalse(new Filter("n", 0, "gr 1").covers(new Filter("m", 0, "gr 2")));
		// "lt 2&gr 1" and "gr 1.0&lt 2" hold the same clauses in another order, with 1 written as
		// 1.0, so their cover ids match.
		assertEquals(new Filter("n", 0, "lt 2&gr 1").getCoverId(), new Filter("n", 0, "gr 1.0&lt 2").getCoverId());
	}
}
