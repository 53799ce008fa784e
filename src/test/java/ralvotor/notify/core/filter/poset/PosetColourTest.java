/*
 * Tests the Poset filter structure directly. Templates are added under a colour string, and
 * matching a notification or template collects the colours whose filters cover it. A covering
 * template of the same colour absorbs narrower ones. The static main is run once and must write a
 * non-empty testposet.dat.
 */
package ralvotor.notify.core.filter.poset;

import org.junit.jupiter.api.Test;
import ralvotor.notify.core.Template;

import java.io.File;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;
import static ralvotor.notify.Fixture.notification;
import static ralvotor.notify.Fixture.template;

class PosetColourTest {

	@Test
	void mainRunsAndWritesTheGraph() {
		File f = new File("testposet.dat");
		// Deleting the file first means the length check can only pass if main wrote it during
		// this run.
		f.delete();
		Poset.main(new String[0]);
		assertTrue(f.length() > 0);
		f.delete();
	}

	@Test
	void addRemoveAndMatchGiveTheInterfaces() throws PosetException {
		Poset p = new Poset();
		Template wide = template("koe", "v", "0", "rng 0 100");
		Template narrow = template("koe", "v", "0", "rng 10 20");
		Template other = template("koe", "v", "0", "gr 50");
		// The range 0 to 100 becomes a root, and 10 to 20 lies inside it so it is not a root; gr
		// 50 overlaps 0 to 100 without being contained.
		assertEquals(Poset.POSET_ROOT, p.add(wide, "a"));
		assertEquals(Poset.POSET_NOTROOT, p.add(narrow, "b"));
		p.add(other, "c");
		// 15 is in both ranges and not above 50, giving a and b; 60 gives a and c; 500 passes only
		// gr 50; -1 passes nothing.
		assertEquals(Set("a", "b"), Set(p.match(notification("koe", "v", 15.0))));
		assertEquals(Set("a", "c"), Set(p.match(notification("koe", "v", 60.0))));
		assertEquals(Set("c"), Set(p.match(notification("koe", "v", 500.0))));
		assertEquals(Set(), Set(p.match(notification("koe", "v", -1.0))));
		assertEquals(Set("a", "b"), Set(p.match(template("koe", "v", "0", "rng 12 15"), 1, false)), "the colours covering it");
		assertTrue(p.coveredNodesExist(wide));
		assertFalse(p.coveredNodesExist(narrow));
		assertEquals(Poset.POSET_CONTAINED, p.contains(narrow, "b"));
		assertNotEquals(Poset.POSET_CONTAINED, p.contains(narrow, "c"));
		p.remove(wide, "a");
		assertEquals(Set("b"), Set(p.match(notification("koe", "v", 15.0))));
		assertTrue(p.getHTMLOutput().contains("rng 10 20"));
	}

	@Test
	void aCoveringNodeOfTheSameColourEliminatesTheCoveredOne() {
		Poset p = new Poset();
		Template narrow = template("koe", "v", "0", "rng 10 20");
		p.add(narrow, "a");
		p.add(template("koe", "v", "0", "rng 0 100"), "a");
		assertFalse(p.removable(narrow, "a"));
		assertEquals(1, p.count());
		assertEquals(Poset.POSET_ERROR, p.add(template("koe", "v", "0", "rng 11 12"), "a"), "already served from above");
		// rng 0.0 100 counts as the same filter as the existing rng 0 100, so colour b joins it as
		// a duplicate.
		assertEquals(Poset.POSET_DUPLICATE, p.add(template("koe", "v", "0", "rng 0.0 100"), "b"));
		assertEquals(Set("a", "b"), Set(p.match(notification("koe", "v", 15.0))));
	}

	static java.util.Set<Object> Set(Object... o) {
		return new java.util.HashSet<>(java.util.Arrays.asList(o));
	}

	static java.util.Set<Object> Set(Vector v) {
		return new java.util.HashSet<>(v);
	}
}
