/*
 * Keeps, for each root and first-level filter in a filter forest, the set of neighbours that
 * filter is forwarded to, and updates those sets as the forest reports add, delete and reset
 * events through eventOccurred. The forwards table maps a filter's cover id to its neighbour
 * vector. changeSet maps the filter object itself to the vector from its latest update, and
 * total_filters sums the sizes of those updates until it is reset. Additions recompute one node
 * from its parent's entry. Deletions recompute the deleted filter, then its children and covered
 * candidates, either in one DELETE_EVENT or split into DELETE_EVENT_BEFORE then
 * DELETE_EVENT_AFTER, with tempDelStorage carrying the nodes between the two; whenever a node two
 * or more levels deep is processed, its entry is removed.
 */
package ralvotor.notify.core.filter.poset.forwards;

import ralvotor.notify.core.filter.IFBase;
import ralvotor.notify.core.filter.poset.FilterForest;
import ralvotor.notify.core.filter.poset.Node;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class ForestForwardsSet implements PosetChangeListener {

    /**
     * The constructor registers this object as a listener on this forest, so events arrive through
     * eventOccurred.
     */
    FilterForest poset;

    /**
     * Maps a filter's cover id to the Vector of neighbours it is currently forwarded to.
     */
    Hashtable forwards;

    /**
     * The neighbour vector given to the constructor; candidate neighbours for non-root nodes are
     * taken from it.
     */
    Vector neighbours;

    /**
     * Holds, per filter being deleted, the nodes gathered in DELETE_EVENT_BEFORE until
     * DELETE_EVENT_AFTER takes them out.
     */
    Hashtable tempDelStorage;

    boolean debug = false;

    // cache of last update changes
    public Hashtable changeSet;

    /**
     * Running sum of the sizes of update results, read through getTotal and zeroed by resetTotal
     * or a RESET event.
     */
    int total_filters = 0;

    // if NONCOMPLETE is true, the cover check in computeForwardsAdd is skipped
    public static boolean NONCOMPLETE = false;

    /**
     * When true, checkForwardsCover moves a node it finds covered by a non-root node under that
     * node.
     */
    public static boolean REBALANCE_LEVEL2 = false;

    public int getTotal() {
        return total_filters;
    }

    /**
     * Sets the static flag, so it affects every instance, not just this one.
     */
    public void setApproximate(boolean val) {
        NONCOMPLETE = val;
    }

    public void resetTotal() {
        total_filters = 0;
    }

    public FilterForest getPoset() {
        return poset;
    }

    public ForestForwardsSet(FilterForest pos, Vector neighb) {
        poset = pos;
        poset.addListener(this);
        forwards = new Hashtable();
        neighbours = neighb;
        tempDelStorage = new Hashtable();
        changeSet = new Hashtable();
    }

    public Hashtable getChangeSet() {
        return changeSet;
    }

    public void resetChanges() {
        changeSet.clear();
    }

    public Hashtable get() {
        return forwards;
    }

    /**
     * Vector.equals compares element by element in order, so the same neighbours in another order
     * count as a change, as does a filter with no entry yet.
     */
    public boolean checkChange(IFBase x, Vector newForwards) {
        Vector oldForwards = (Vector) forwards.get(x.getCoverId());
        if (oldForwards == null)
            return true;
        else {
            if (oldForwards.equals(newForwards))
                return false;
            else
                return true;
        }
    }

    /**
     * Recomputes the forwards set of an added filter and records it only when it differs from the
     * stored one.
     */
    public void computeForwardsAdd(IFBase ifb) {
        if (debug) {
            System.out.println("Forwards size: " + forwards.size());
        }
        Node n = poset.lookupNode(ifb);

        if (n == null)
            return;

        // forget about local interests
        if (n.getParent() == null) {
            if (debug)
                System.out.println("computeForwardsAdd: " + ifb
                        + ": parent was null");
        } else if (n.getParent().getParent() == null) {
            // it is on first level; maybe we no longer need it in our table
            if (debug)
                System.out.println("computeForwardsAdd: " + ifb
                        + ": parent.parent was null");
        } else {
            if (debug)
                System.out.println("computeForwardsAdd: not interesting");

            // Nodes at depth two or more keep no entry; any earlier one is dropped.
            forwards.remove(ifb.getCoverId());
            return;
        }

        poset.getAsNodes();

        Vector newForwards = new Vector();
        computeForwardsAdd(n, neighbours, newForwards, NONCOMPLETE);

        // Checked before storing so an unchanged result neither enters changeSet nor adds to
        // total_filters.
        boolean b = checkChange(n.getData(), newForwards);
        // nothing changed so exit
        if (!b)
            return;

        // The same Vector object goes into both tables, so a later clear of the forwards entry
        // also empties this changeSet entry.
        changeSet.put(n.getData(), newForwards);
        forwards.put(n.getData().getCoverId(), newForwards);
        total_filters += newForwards.size();

        if (debug) {
            System.out.println("ComputeForwardsAdd: " + total_filters);
        }

        // a non-local root; check if everybody is represented


        if (n.getParent() == null && newForwards.size() < neighbours.size() - 1) {
            // A root is expected to reach at least all neighbours but one; a smaller set ends the
            // process.
            System.out.println("computeForwardsAdd: newForwards size error: "
                    + newForwards.size());
            System.exit(0);
        }

        if (newForwards.size() == 0) {
            if (debug)
                System.out.println("Empty forwards set.");
            return;
        }
    }

    /**
     * Recomputes a root or first-level node after a deletion and returns true only when its new
     * set has two or more neighbours. With a removed filter, only neighbours also present in
     * removed's changeSet entry add to total_filters: new [A,C] and removed's entry [A,B] add 1.
     */
    public boolean computeForwardsForDel(IFBase ifb, IFBase removed) {
        if (debug) {
            System.out.println("computeForwardsForDel");
        }
        Node n = poset.lookupNode(ifb);
        if (n == null) {
            if (debug)
                System.out.println("Node not found");
            return false;
        }

        if (n.getParent() == null || n.getParent().getParent() == null) {

            Vector newForwards = new Vector();
            computeForwardsAdd(n, neighbours, newForwards, NONCOMPLETE);


            changeSet.put(n.getData(), newForwards);
            forwards.put(n.getData().getCoverId(), newForwards);

            if (removed != null) {
                Vector temp = (Vector) newForwards.clone();

                Vector fw = new Vector();
                Vector temp2 = (Vector) changeSet.get(removed);
                for (int k = 0; k < newForwards.size(); k++) {
                    Object col = newForwards.elementAt(k);
                    if (temp2.contains(col)) {
                        fw.add(col);
                    }
                }

                if (debug) {
                    System.out.println("ComputeForwardsForDel: " + total_filters);
                    System.out.println("Forest unsub [delete]:" + fw);

                }
                total_filters += fw.size();

            } else {
                if (debug) {
                    System.out.println("ComputeForwardsForDel: " + total_filters);
                    System.out.println("Forest unsub [no-delete]:"
                            + newForwards);

                }
                total_filters += newForwards.size();
            }

            // a non-local root; check if everybody is represented

            if (n.getParent() == null
                    && newForwards.size() < neighbours.size() - 1) {
                // Unlike the add path, a too-small root set is only printed here.
                System.out
                        .println("computeForwardsAdd: newForwards size error: "
                                + newForwards.size());
            }

            // Sets of zero or one neighbour end here without visiting children.
            if (newForwards.size() == 0 || newForwards.size() == 1) {
                return false;
            }

            // In complete mode a root hands the recomputation on to its children; the changeSet
            // check skips children already updated this round, and since children are first-level
            // their own calls do not recurse further.
            if (!NONCOMPLETE && n.getParent() == null
                    && n.getChildren() != null) {
                for (int i = 0; i < n.getChildren().size(); i++) {
                    Node z = (Node) n.getChildren().elementAt(i);
                    if (!changeSet.containsKey(z.getData())) {
                        computeForwardsForDel(z.getData(), removed);
                    }
                }
            }
            return true;
        } else {
            if (debug)
                System.out.println("computeForwardsDel: not interesting");

            // Deeper nodes keep no entry.
            forwards.remove(ifb.getCoverId());
            return false;
        }
    }

    /**
     * Keeps only entries of nodes reached from getAsNodes at depth zero or one; roots add their
     * children to the walk so first-level nodes are checked too, and every other entry is dropped.
     */
    public void resetForwards() {
        Hashtable copy = new Hashtable();
        Vector n2 = poset.getAsNodes();
        Vector roots = (Vector) n2.clone();
        Node n2x;
        while (!roots.isEmpty()) {
            n2x = (Node) roots.remove(0);
            if (n2x.getParent() == null
                    || n2x.getParent().getParent() == null) {
                Vector v = (Vector) forwards.get(n2x.getData().getCoverId());
                if (v != null)
                    copy.put(n2x.getData().getCoverId(), v);

                if (n2x.getParent() == null) {

                    if (n2x.getChildren() != null) {

                        roots.addAll(n2x.getChildren());

                    }

                }
            }
        }
        // Clearing and refilling keeps the same Hashtable object, so a reference obtained earlier
        // through get stays valid.
        forwards.clear();
        forwards.putAll(copy);
    }

    /**
     * Recomputes a filter's forwards set for its deletion and appends covered candidate nodes to
     * candidateSet. With realUpdate the new set is stored and changeSet gets the dropped
     * neighbours: old [A,B,C] and new [C] store [C], record [A,B] and add 2 to total_filters.
     * Without it the removed entry is not put back and changeSet gets the new set itself. Returns
     * false for an unknown or deeper node, a missing set or an empty result.
     */
    public boolean computeForwardsDel(IFBase ifb, Vector candidateSet,
                                      boolean realUpdate, boolean skipCheck) {
        Node n = poset.lookupNode(ifb);

        if (n == null) {
            return false;
        }

        // break at local (cyclic) interests
        // forget about local interests
        if ((n != null) && n.getParent() == null
                || n.getParent().getParent() == null) {
            // go on
        } else {
            // Because && binds tighter than ||, the test keeps a node whose parent or grandparent
            // is null; anything deeper loses its entry.
            forwards.remove(ifb.getCoverId());
            return false;
        }

        poset.getAsNodes();
        // The entry is taken out here and put back only on a real update with a non-empty result.
        Vector newForwards = (Vector) forwards.remove(n.getData().getCoverId());

        if (newForwards == null || newForwards.size() == 0) {
            return false;
        }

        // The old set is copied before clearing because the same vector is refilled below.
        Vector oldForwards = (Vector) newForwards.clone();
        newForwards.clear();
        // skipCheck is passed as skip, so when true the cover test is bypassed.
        computeForwardsAdd(n, neighbours, newForwards, skipCheck);

        if (newForwards == null || newForwards.size() == 0) {
            return false;
        }

        if (realUpdate) {
            // A clone is stored so turning newForwards into the difference below leaves the stored
            // set intact.
            forwards.put(n.getData().getCoverId(), newForwards.clone());
            Vector temp = (Vector) newForwards.clone();
            newForwards.clear();
            newForwards.addAll(oldForwards);
            newForwards.removeAll(temp);
        }
        changeSet.put(n.getData(), newForwards);

        total_filters += newForwards.size();

        if (debug) {
            System.out.println("ComputeForwardsForDel2: " + total_filters);
            System.out.println("Set: " + newForwards + " tid: "
                    + n.getData().getTid());
        }

        // calculate candidate set and add to parameter vector
        Vector vc = getCandidates(ifb, newForwards, neighbours);
        candidateSet.addAll(vc);

        if (debug)
            System.out.println("Candidate set size:" + candidateSet.size());

        return true;
    }

    /**
     * True as soon as any element of a is found in b; an empty a gives false.
     */
    public boolean intersects(Vector a, Vector b) {
        for (int i = 0; i < a.size(); i++) {
            Object o = a.elementAt(i);
            if (b.contains(o))
                return true;
        }
        return false;
    }

    /**
     * Updates the forwards set for n. At the end this means that the forwards
     * set must cover all filters in the currently installed neighbour
     * forwarding sets. However, these neighbour sets dont have to cover the
     * filter in the forward set.
     *
     * return 0 if no change was made, 1 if (possibly) a full change return 2
     * for some non complete changes
     */
    public int computeForwardsAdd(Node n, Vector neighbours, Vector forw,
                                  boolean skip) {

        if (n == null || forw == null || neighbours == null) {
            return 0;
        }
        Node a = n.getParent();
        // A root has no parent set to subtract, so its set comes from ForwardsSet.computeForwards
        // with the full neighbour vector.
        if (a == null) {
            // what else can we do but add everything ?
            forw.clear();
            ForwardsSet.computeForwards(n.getData(), forw, neighbours);
            return 1;
        }

        Vector parentForwards = new Vector();

        parentForwards = (Vector) forwards.get(a.getData().getCoverId());

        // Candidates are the neighbours not in the parent's set: neighbours {A,B,C} and parent
        // [A,B] leave {C}. With no parent entry all neighbours stay candidates.
        HashSet cand = new HashSet();
        cand.addAll(neighbours);
        if (parentForwards != null)
            cand.removeAll(parentForwards);
        else {
            System.out.println("computeForwardsAdd: fatal error parentForwards "
                    + "was null");
        }

        // in eq.set: cand=cand&!(parentForwards);

        forw.clear();
        // Nothing left to add: forw stays empty and 1 is returned.
        if (cand.size() == 0) {
            return 1;
        } else {
            // Only one candidate is used, the first in HashSet iteration order, which is not
            // defined.
            Object fo = cand.iterator().next();
            if (fo == null) {
                System.out
                        .println("computeForwardsAdd: missing forward object");
                return 0;
            }
            // Unless skipped, the candidate is added only when no other node covers n without fo
            // in its tid; when such a cover exists forw stays empty and 2 is returned.
            if (!skip) {
                boolean r = checkForwardsCover(n, fo, neighbours);
                if (debug)
                    System.out.println("checkForwardsCover returned:" + r);
                if (!r) {
                    forw.add(fo);
                    return 1;
                }
            } else {
                // With the check skipped the candidate is always added and 2 returned.
                forw.add(fo);
            }

            return 2;
        }
    }

    /**
     * Returns true when a node other than n and its parent covers n's filter while its tid lacks
     * fo. A covering root whose tid has fo queues its children; children of other nodes are never
     * queued.
     */
    public boolean checkForwardsCover(Node n, Object fo, Vector neighbours) {
        Vector seq = new Vector();
        seq.addAll(poset.getAsNodes());
        Node x;
        IFBase f = n.getData();
        while (seq.size() > 0) {
            x = (Node) seq.remove(0);
            // n.getParent() must be non-null here; computeForwardsAdd calls this only for non-root
            // nodes.
            if (x.getData() != f && x.getData() != n.getParent().getData()) {
                if (x.getParent() == null) {
                    // incOps counts each covers test made on the forest.
                    poset.incOps();
                    if (x.getData().covers(f)) {
                        if (!x.getData().getTid().contains(fo)) {
                            return true;
                        } else {
                            seq.addAll(x.getChildren());
                        }
                    }
                } else {
                    if (!x.getData().getTid().contains(fo)) {
                        poset.incOps();
                        if (x.getData().covers(f)) {

                            // With rebalancing on, n is detached from its parent and attached
                            // under x, with addNodeEvent called before and after the move; any
                            // exception ends the process.
                            if (REBALANCE_LEVEL2) {
                                if (debug)
                                    System.out.println("Balancing node: " + n);
                                System.out.println("Balancing node: " + n
                                        + " hash: " + n.hashCode());
                                try {

                                    poset.addNodeEvent(n, neighbours);
                                    n.getParent().getChildren().remove(n);

                                    x.getChildren().add(n);
                                    n.setParent(x);

                                    poset.addNodeEvent(n, neighbours);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.exit(0);
                                }
                            }

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects nodes other than y that y covers and whose forwards entry is missing, empty or
     * shares a neighbour with newForwards. Roots whose tid has exactly one element are not tested;
     * their children are queued instead.
     */
    public Vector getCandidates(IFBase y, Vector newForwards, Vector neighbours) {
        Vector ret = new Vector();

        Vector seq = new Vector();
        seq.addAll(poset.getAsNodes());
        Node x;
        while (seq.size() > 0) {
            x = (Node) seq.remove(0);
            if (x.getData() != y) {
                if (x.getParent() == null) {
                    if (x.getData().getTid().size() == 1) {
                        seq.addAll(x.getChildren());
                        continue;
                    }
                }
                Vector f2 = (Vector) forwards.get(x.getData().getCoverId());
                boolean forward = false;
                if (f2 == null || f2.size() == 0)
                    forward = true;
                else if (intersects(newForwards, f2))
                    forward = true;
                if (forward) {
                    poset.incOps();
                    if (y.covers(x.getData())) {
                        ret.add(x);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * DELETE_EVENT_BEFORE must come before DELETE_EVENT_AFTER for the same filter, or the after
     * step finds nothing stored and does nothing.
     */
    public void eventOccurred(String event, IFBase x) {
        if (debug) {
            System.out.println("###################################");
            System.out.println("Event:" + event + " occurred");
        }
        if (event.equals(FilterForest.DELETE_EVENT_ELIMINATE)) {

            // The entry is dropped only for a filter whose tid is null or empty; clearing the
            // vector also empties a changeSet entry that shares it.
            if (x.getTid() == null || x.getTid().size() == 0) {
                Vector ft = (Vector) forwards.remove(x.getCoverId());
                if (ft != null) {
                    ft.clear();

                }
            }

        } else if (event.equals(FilterForest.DELETE_EVENT)) {
            Vector uncovered = new Vector();
            Node z = poset.lookupNode(x);

            // A real update leaves in changeSet the neighbours dropped for x, and
            // computeForwardsForDel counts each node's overlap with them.
            if (computeForwardsDel(x, uncovered, true, false)) {

                // z is non-null here because computeForwardsDel returned true for the same lookup.
                uncovered.addAll(z.getChildren());

                for (int i = 0; i < uncovered.size(); i++) {
                    Node n = ((Node) uncovered.elementAt(i));

                    if (!changeSet.containsKey(n.getData())) {
                        computeForwardsForDel(n.getData(), x);
                    }
                }
            }
        } else if (event.equals(FilterForest.DELETE_EVENT_BEFORE)) {
            if (x.getTid() == null || x.getTid().size() == 0) {
                System.out
                        .println("Fatal in ForestForwardsSet: filter did not have tid");
                System.exit(0);
            }
            Vector uncovered = new Vector();
            Node z = poset.lookupNode(x);
            // Not a real update: x's entry stays out of forwards and changeSet holds its new set,
            // which the after step uses as the removed set.
            if (computeForwardsDel(x, uncovered, false, false)) {
                uncovered.addAll(z.getChildren());
                // Candidates plus direct children are kept until the after event.
                tempDelStorage.put(x, uncovered);
            }
        } else if (event.equals(FilterForest.DELETE_EVENT_AFTER)) {
            Vector uncovered = (Vector) tempDelStorage.remove(x);

            if (uncovered == null) {
                if (debug)
                    System.out
                            .println("ForestForwardsSet: failure uncovered set missing in del");
            } else {
                for (int i = 0; i < uncovered.size(); i++) {
                    Node n = ((Node) uncovered.elementAt(i));
                    if (debug)
                        System.out.println("Forest processing: "
                                + n.getData().hashCode());
                    // Nodes already updated this round are skipped.
                    if (!changeSet.containsKey(n.getData())) {
                        if (debug)
                            System.out.println("Update " + i
                                    + " was not in change set");

                        computeForwardsForDel(n.getData(), x);
                    } else {
                        if (debug)
                            System.out.println("Update " + i
                                    + " was in change set");
                    }
                }
            }
        } else if (event.equals(FilterForest.RESET)) {

            // Clears all three tables and the counter; the poset and neighbours stay.
            forwards.clear();
            changeSet.clear();
            tempDelStorage.clear();
            resetTotal();

        } else if (event.equals(FilterForest.ADD_EVENT)) {

            // Both add events recompute the same way.
            computeForwardsAdd(x);
        } else if (event.equals(FilterForest.ADD_EVENT_AFTER)) {

            computeForwardsAdd(x);
        }
    }

}
