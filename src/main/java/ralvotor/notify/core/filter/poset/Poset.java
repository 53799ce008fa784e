/*
 * Keeps filters in a partial order by the covers relation, storing each direct edge twice: pre
 * maps a node to the nodes directly above it, anc to those directly below, roots holds nodes with
 * nothing above, and templates indexes every node by cover id. Each node carries a color list; add
 * links a new node between its immediate predecessors and successors found by walking down from
 * the roots, then strips its color from nodes below and deletes any left colorless. remove relinks
 * a deleted node's neighbours, the match methods walk down from the roots pruning below
 * non-matching nodes, and listeners hear of each change.
 */
package ralvotor.notify.core.filter.poset;

import ralvotor.notify.core.ITemplate;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.IFBase;
import ralvotor.notify.core.filter.poset.forwards.PosetChangeListener;
import ralvotor.notify.core.server.ui.ManagementUI;
import ralvotor.notify.util.TripletTable;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class Poset implements IFilterPoset
{
    /**
     * The root nodes of the poset.
     */
    private Set roots;
    /**
     * When true, add, remove and the traversals print progress to standard output, and add also
     * runs testColorIndex after each insertion.
     */
    boolean debug = false;
    /**
     * Maps each node to a Vector of the nodes directly above it, the ones covering it. It mirrors
     * anc, so an edge x->y appears as y in anc[x] and as x in pre[y]; getPre creates entries
     * lazily.
     */
    private Hashtable pre = new Hashtable();
    /**
     * Maps each node to a Vector of the nodes directly below it; getSuccessor reads it and stores
     * an empty entry on first access.
     */
    private Hashtable anc = new Hashtable();
    /**
     * When true, insert, remove, add and connectNodes run integrity checks such as testAncPreSet,
     * and many failures end the JVM through System.exit.
     */
    boolean test = false;
    /**
     * Counts covers and match tests; add, remove and the match methods reset it at their start, so
     * after one call it holds that call's cost.
     */
    int ops = 0;
    /**
     * Templates maps cover strings to templates.
     */
    public Hashtable templates = new Hashtable();
    /*
     * Return values for poset modification operations
     */
    public static int POSET_DUPLICATE = -1;
    /**
     * contains returns POSET_CONTAINED (-1) or POSET_NOT_CONTAINED (-2) for a registered cover id
     * and FilterForest.POSET_NOTDUPLICATE otherwise; POSET_DUPLICATE shares the value -1 with
     * POSET_CONTAINED.
     */
    public static int POSET_ERROR = 0;
    public static int POSET_ROOT = 1;
    public static int POSET_NOTROOT = 2;
    public static int POSET_CONTAINED = -1;
    public static int POSET_NOT_CONTAINED = -2;
    /**
     * PosetChangeListeners notified in registration order by fireEventToListeners; addListener
     * keeps each listener at most once.
     */
    private Vector listeners = new Vector();
    /**
     * Elimination of an element from the poset because a color was removed
     */
    public static String DELETE_EVENT_ELIMINATE = "delEventEliminate";
    /*
     * Collection effect: an element was deleted as a coalesced element
     */
    public static String DELETE_EVENT = "delEvent";
    /**
     * Signals that a delete process is about to begin.
     */
    public static String DELETE_EVENT_BEFORE = "delEventBefore";
    /**
     * Signals that a delete process has just been finished.
     */
    public static String DELETE_EVENT_AFTER = "delEventAfter";
    /**
     * Fired by add both when a new node is linked in and when an equivalent node already present
     * gains a new color.
     */
    public static String ADD_EVENT = "addEvent";
    public static String ADD_EVENT_BEFORE = "addEventBefore";
    public static String ADD_EVENT_AFTER = "addEventAfter";
    /**
     * Fired by clear, with a null node argument.
     */
    public static String RESET = "reset";
    /**
     * When true, eliminate_color returns at once, so colors on covered nodes are kept and add
     * never deletes nodes as a side effect.
     */
    public boolean NO_ELIMINATE = false;

    /**
     * Add a change listener to the list set.
     */
    public void addListener(PosetChangeListener cl)
    {
        // Vector.contains compares with equals, so a listener equal to one already registered is
        // not added and is notified once.
        if(!listeners.contains(cl))
            listeners.add(cl);
    }

    /**
     * Remove a change listener off of the vector.
     */
    public boolean removeListener(PosetChangeListener cl)
    {
        // Returns whether the listener was present; since addListener rejects duplicates there is
        // at most one occurrence to remove.
        return listeners.remove(cl);
    }

    /**
     * increase the number of operations
     */
    public void incOps()
    {    ops++;}

    /**
     * Returns the live table, so changes made by the caller alter the registry that add, remove
     * and contains consult.
     */
    public Hashtable getTemplates()
    {
        return templates;
    }

    public void resetOps()
    {
        ops = 0;
    }

    /**
     * Add a vector of objects that implement the IFBase interface to the poset
     * in zero order.
     */
    public synchronized int addRandomly(
            Vector pro, Vector que, Vector biglist) throws PosetException
    {
        // Each element of biglist is added with its interface as color, in list order; both
        // branches of the pro test perform the same add. add resets ops to 0 first, so cost is the
        // sum of the per-add operation counts. Elements must implement IFBase and ITemplate or the
        // casts throw.
        int i;
        int cost = 0;
        for(i = 0;i < biglist.size();i++)
        {
            IFBase f = (IFBase)biglist.elementAt(i);
            if(pro.contains(f))
            {
                if(add(f, ((ITemplate)f).getInterface())
                        == FilterForest.POSET_ERROR);
                cost = cost + ops;
            }
            else
            {
                if(add(f, ((ITemplate)f).getInterface())
                        == FilterForest.POSET_ERROR);
                cost = cost + ops;
            }
        }
        return cost;
    }

    /**
     * Lookup a vector of objects that implement the IFBase interface in the poset
     * in zero order.
     */
    public synchronized int lookupRandomly(Vector pro, Vector que, Vector biglist)
            throws PosetException
    {
        // Elements in pro have all their transitive predecessors collected, the others all their
        // transitive successors; each reached set lives for one iteration, and the method returns
        // 0 in every case.
        int i;
        for(i = 0;i < biglist.size();i++)
        {
            IFBase f = (IFBase)biglist.elementAt(i);
            if(pro.contains(f))
            {
                HashSet reached = new HashSet();
                addPredecessors(reached, f);
            }
            else
            {
                HashSet reached = new HashSet();
                addSuccessors(reached, f);
            }
        }
        return 0;
    }

    public synchronized int deleteRandomly(Vector pro, Vector que, Vector biglist
    )
            throws PosetException
    {

        // ops is zeroed before each removal and remove zeroes it again, so each term added to cost
        // is one removal's count of cover tests; the result is the total over biglist.
        int i;
        int cost = 0;
        for(i = 0;i < biglist.size();i++)
        {
            ops = 0;
            IFBase f = (IFBase)biglist.elementAt(i);
            if(pro.contains(f))
            {
                if(remove(f, ((ITemplate)f).getInterface()) == FilterForest.POSET_ERROR);
            } else
            {
                if(remove(f, ((ITemplate)f).getInterface()) == FilterForest.POSET_ERROR);
            }
            cost = cost + ops;
        }
        return cost;
    }

    /**
     *   Dispatches and event to all of the registered listeners.
     */
    public void fireEventToListeners(String event, IFBase x)
    {
        // Listeners run synchronously on the caller's thread in registration order; x is null for
        // RESET, and an exception thrown by a listener propagates into the poset operation that
        // fired it, after the changes already made.
        int i;
        for(i = 0;i < listeners.size();i++)
        {
            PosetChangeListener listener = (PosetChangeListener)
                    listeners.elementAt(i);
            listener.eventOccurred(event, x);
        }
    }

    public void sortTreesBySize()
    {}

    /**
     * Returns a vector of all templates inside the poset
     */
    public Vector getAllAsTemplates()
    {
        // Copies the values into a new Vector, so its order follows the Hashtable and changing the
        // result does not change the poset.
        Vector ret = new Vector();
        ret.addAll(templates.values());
        return ret;
    }

    public void updateOverhead()
    {}

    public int getOps()
    {
        return ops;
    }

    /**
     * Get the predecessors of a filter.
     */
    public Vector getPre(String s)
    {
        // Unlike getPre(IFBase), returns null without creating an entry when the cover id is not
        // registered or the node has no pre entry yet.
        IFBase f0 = (IFBase)templates.get(s);
        Vector v = (Vector)pre.get(f0);
        return v;
    }

    /**
     * Get the successors of a filter.
     */
    public Vector getSuccessor(String s)
    {
        // Returns null without creating an entry when the cover id is unknown or the node has no
        // anc entry, unlike getSuccessor(IFBase).
        IFBase f0 = (IFBase)templates.get(s);
        Vector v = (Vector)anc.get(f0);
        return v;
    }

    /**
     * Get the predecessors of a filter.
     */
    public Vector getPre(IFBase s)
    {
        // Never returns null: the first call for any node stores an empty Vector, so even
        // read-only queries and the test methods add keys to pre. The Vector returned is the live
        // table entry, so adding to or removing from it changes the poset.
        Vector v = (Vector)pre.get(s);
        if(v == null)
        {
            v = new Vector();
            pre.put(s, v);
        }
        return v;
    }

    /**  Return the predecessor set size of the current poset
     * of as a sum of all predecessor sets of the poset nodes.
     */
    public int getPredecessorSize()
    {
        // Each edge is counted once, in the pre list of its lower end, so the result is the number
        // of direct edges; a chain a->b->c gives 0+1+1 = 2.
        int size = 0;
        Vector v = getAllAsTemplates();
        for(int i = 0;i < v.size();i++)
        {
            int level = 0;
            IFBase t = (IFBase)v.elementAt(i);
            Vector pred = getPre(t);
            if(pred != null)
                level += pred.size();
            size += level;
        }
        return size;
    }

    /**  Return the size of the current poset as the sum of the
     * predecessor and successor set sizes of all poset nodes.
     */
    public int getSize()
    {
        // Each edge appears in one pre list and one anc list, so this is twice the edge count: the
        // chain a->b->c gives (0+1)+(1+1)+(1+0) = 4.
        int size = 0;
        Vector v = getAllAsTemplates();
        for(int i = 0;i < v.size();i++)
        {
            int level = 0;
            IFBase t = (IFBase)v.elementAt(i);
            Vector pred = getPre(t);
            Vector succ = getSuccessor(t);
            if(pred != null)
                level += pred.size();
            if(succ != null)
                level += succ.size();
            size += level;
        }
        return size;
    }

    /**
     * Get the successor of a filter.
     */
    public Vector getSuccessor(IFBase s)
    {
        // Like getPre(IFBase), never returns null and stores an empty live Vector for a node seen
        // the first time.
        Vector v = (Vector)anc.get(s);
        if(v == null)
        {
            v = new Vector();
            anc.put(s, v);
        }
        return v;
    }

    /**
     * Get the root set of the filter forest as a vector.
     */
    public Vector get()
    {
        // Copies the root set into a new Vector, so the caller may change it freely; the order
        // follows the HashSet.
        Vector root = new Vector(roots);
        return root;
    }

    public Vector getNodes()
    {
        return null;
    }

    /**
     * Reset the poset to an empty state.
     */
    public void reset()
    {
        clear();
    }

    /**
     * Place the filters covered by t inside v.
     */
    public void getCoveredNodes(IFBase t, Vector v)
    {
        // Appends only the direct successors of t, not every node below it.
        Vector succ = getSuccessor(t);
        if(succ == null)
            return;
        v.addAll(succ);
    }

    /**
     * Return true if t covers some other node
     */
    public boolean coveredNodesExist(IFBase t)
    {
        Vector succ = getSuccessor(t);
        if(succ == null || succ.isEmpty())
            return false;
        else
            return true;
    }

    /**
     * Place the filters covering t inside v.
     */
    public void getCoveringNodes(IFBase t, Vector v)
    {
        // Appends only the direct predecessors of t, not every node above it.
        Vector vz = getPre(t);
        if(vz == null)
            return;
        v.addAll(vz);
    }

    /**
     * Get the node count for the structure.
     *
     */
    public int getNodeCount()
    {
        // count walks down from the roots and skips colorless nodes, so this can differ from the
        // number of entries in templates.
        return count();
    }

    public Poset()
    {
        // roots is the only structure built here; the tables and the listener vector are
        // initialized where they are declared.
        roots = new HashSet();
    }

    /**
     * Clear the filter forest poset.
     */
    public void clear()
    {
        // All four structures are emptied before RESET fires, so listeners see an empty poset; the
        // node objects keep their own color lists.
        roots.clear();
        templates.clear();
        pre.clear();
        anc.clear();
        fireEventToListeners(RESET, null);
    }

    /**
     * Determines if a filter has no predecessor nodes.
     *
     *
     * @param s a filter object
     * @return true if s is a root node, false otherwise
     */
    public boolean isRootNode(IFBase s)
    {
        // Decided by an empty pre list, not by membership in roots; for a node never seen it
        // stores an empty entry and returns true.
        return (getPre(s).isEmpty());
    }


    /**
     * Tests if the poset is empty
     */
    private boolean empty()
    {
        // The poset counts as empty when it has no roots.
        return roots.isEmpty();
    }

    /**
     * Get an iterator across all of the roots.
     * @return iterator of a set of the roots
     */
    public Iterator getRootsIterator()
    {
        // Iterates the live set, so calling add or remove while iterating can change roots and
        // make the HashSet iterator throw ConcurrentModificationException.
        return roots.iterator();
    }

    /**
     * Insert nfilt into the filter poset below the nodes in "pre"
     * and above the nodes in "post".
     */
    public void insert(IFBase nfilt, Collection pre, Collection post)
    {
        // Diagnostic path: pre and post must be disjoint. For pre {a,b} and post {b,c}, onlyPre is
        // {a}, its size 1 differs from 2, common is {b}, and how b relates to nfilt is printed
        // before the JVM exits.
        if(test)
        {
            Vector onlyPre = new Vector(pre);
            onlyPre.removeAll(post);
            Vector onlyPost = new Vector(post);
            onlyPost.removeAll(pre);
            if(onlyPre.size() != pre.size())
            {
                Vector common = new Vector(pre);
                common.removeAll(onlyPre);
                Vector commonPost = new Vector(post);
                commonPost.removeAll(onlyPost);
                IFBase problem = (IFBase)commonPost.firstElement();
                for(int k = 0;k < common.size();k++)
                {
                    IFBase elem = (IFBase)common.elementAt(k);
                    if(elem.covers(nfilt))
                    {
                        System.out.println("Problem element covers f");
                        System.out.println("Post element" + problem);
                        System.out.println("Pre element" + elem);
                    } else
                    {
                        System.out.println("Element did not cover f");
                    }
                    if
                            (nfilt.covers(elem))
                    {
                        System.out.println("Problem element is covered by f");
                    } else
                    {
                        System.out.println("Element was not covered by f");
                    }
                    if
                            (problem == elem)
                    {
                        System.out.println("Problem element is equal to f");
                    } else
                    {
                        System.out.println("Element was not identical to f");
                    }
                }
                System.out.println("1 Intersection of pre and post not zero");
                System.out.println(
                        "Original: " + pre.size() +
                                " new " + onlyPre.size() +
                                " intersection:" + common.size());
                System.exit(0);
            }
            System.out.println("Insert Integrity check 1");
            testAncPreSet();
        }     // if test
        /*
         * Make new filter nfilt a succ of elements that are its roots
         */
        if(pre.isEmpty())
        {
            // With no predecessors nfilt becomes a root, and the nodes it covers stop being roots
            // because they now sit below it.
            roots.add(nfilt);
            roots.removeAll(post);
            if(debug)
                System.out.println("New root");
        } else
        {
            // For each predecessor x, the direct edges from x to the nodes in post are cut, since
            // after insertion those paths pass through nfilt. With edge a->c, pre {a} and post
            // {c}: a->c is removed, a->nfilt added, and the loop below adds nfilt->c.
            Iterator i = pre.iterator();
            while(i.hasNext())
            {
                IFBase x = (IFBase)i.next();
                Iterator j = post.iterator();
                while(j.hasNext())
                    disconnectNodes(x, (IFBase)j.next());
                if(!connectNodes(x, nfilt) && test)
                {
                    System.out.println("insert: pre: " + pre);
                    System.exit(0);
                }
            }
        }
        // Links nfilt above each of its successors; connectNodes also takes each of them out of
        // roots.
        Iterator j = post.iterator();
        while(j.hasNext())
        {
            IFBase y = (IFBase)j.next();
            if(!connectNodes(nfilt, y) && test)
            {
                System.out.println("insert post: " + post);
                System.exit(0);
            }
        }
        if(test)
        {
            System.out.println("Insert Integrity check 2");
            testAncPreSet();
        }
    }

    /*
     * Disconnect two nodes.
     */
    private boolean disconnectNodes(IFBase x, IFBase y)
    {
        // Removes the edge from both tables; Vector.remove leaves the list as it was when the edge
        // is absent, so pairs that were never linked may be passed. Returns true in every case.
        getSuccessor(x).remove(y);
        getPre(y).remove(x);
        return true;
    }

    /*
     * 	Test node x to see if it violates the cyclic requirement
     * of the poset structure.
     *
     */
    private boolean testIntegrity(IFBase x)
    {
        // A node that is both a direct predecessor and a direct successor of x forms a two-node
        // cycle; the JVM exits in that case, otherwise true is returned.
        Vector v = getPre(x);
        Vector v2 = getSuccessor(x);
        for(int i = 0;i < v.size();i++)
        {
            IFBase x2 = (IFBase)v.elementAt(i);
            if(v2.contains(x2))
            {
                System.out.println("Integrity failure");
                System.exit(0);
            }
        }
        return true;
    }

    /*
     * Connect node x and y.
     */
    private boolean connectNodes(IFBase x, IFBase y)
    {
        if(test)
        {
            testIntegrity(y);
            testIntegrity(x);
        }
        // A self edge is refused with false; insert and remove act on that only when test is set.
        if(x == y)
        {
            System.out.println("ConnectNodes error: x == y");
            return false;
        }
        // Records the edge in both tables; y now has a predecessor, so it can no longer be a root.
        if(getSuccessor(x).add(y))
            getPre(y).add(x);
        if(roots.contains(y))
            roots.remove(y);
        return true;
    }

    public boolean testDirectSuccessors()
    {
        // For each node n, gathers every node two or more steps below it; if one of them is also a
        // direct successor of n, that edge is redundant because a longer path reaches it. Edges
        // n->a, a->b and n->b make b both, so false is returned.
        Enumeration e = templates.elements();
        while(e.hasMoreElements())
        {
            IFBase n = (IFBase)e.nextElement();
            Vector directSuccessors = getSuccessor(n);
            HashSet seq = new HashSet();
            if(directSuccessors != null && directSuccessors.size() != 0)
            {
                // if direct successors are contained in more than one directSuccessors
                // we fail
                for(int i = 0;i < directSuccessors.size();i++)
                {
                    IFBase f = (IFBase)directSuccessors.elementAt(i);
                    Vector s = getSuccessor(f);
                    if(s != null)
                        seq.addAll(s);

                }
                // seq is drained one node at a time while each node's successors are added, so the
                // whole region below the direct successors is covered.
                while(!seq.isEmpty())
                {
                    IFBase f = (IFBase)seq.iterator().next();
                    seq.remove(f);
                    if(directSuccessors.contains(f))
                    {
                        System.out.println("testDirectSuccessors: fatal error");
                        System.out.println("DirectSuccessors contains:" + f.toString());
                        System.out.println("Problem node:" + n.toString());
                        return false;
                    } else
                    {
                        Vector s = getSuccessor(f);
                        if(s != null)
                            seq.addAll(s);
                    }
                }
            }
        }
        return true;
    }

    /*
      *   Compares the predecessor closure of every node against the set of
      *   all nodes covering it. This is expensive for large subsumption orders.
      */
    public boolean testCoverSets()
    {

        // Per node n, compares the transitive predecessors reached through pre with every other
        // registered node that covers n; the sets must be equal, so a missing edge or a covering
        // node placed elsewhere fails. Each node scans all templates, so the cost grows with the
        // square of their number.
        Set keys = templates.entrySet();
        Enumeration e = templates.elements();
        while(e.hasMoreElements())
        {
            IFBase n = (IFBase)e.nextElement();

            // set of all nodes covering n
            HashSet coverSet = new HashSet();

            // set of all predecessors from computed structure
            HashSet computedCoverSet = new HashSet();
            Vector p = getPre(n);
            if(p != null)
            {

                Vector v = new Vector();
                v.addAll(p);
                // Breadth-first walk up the pre lists with no visited set; a node reachable along
                // several paths is queued more than once, and the HashSet absorbs the repeats.
                while(!v.isEmpty())
                {
                    IFBase x = (IFBase)v.remove(0);
                    computedCoverSet.add(x);
                    p = getPre(x);
                    v.addAll(p);
                }

                Enumeration e2 = templates.elements();
                while(e2.hasMoreElements())
                {
                    IFBase n2 = (IFBase)e2.nextElement();
                    if(n2 == n)
                        continue;
                    if(n2.covers(n))
                    {
                        coverSet.add(n2);
                    }
                }
                boolean b1 = coverSet.containsAll(computedCoverSet);
                boolean b2 = computedCoverSet.containsAll(coverSet);
                if(!b1 || !b2)
                {
                    System.out.println("Problem node: " + n.toString());
                    System.out.println("testCoverSets: cover computation error");
                    System.out.println("Actual contains all computed: " + b1);
                    System.out.println("Computed contains all actual: " + b2);
                    System.out.println("-------------------------------");
                    System.out.println("Actual: " + coverSet);
                    System.out.println("Computed: " + computedCoverSet);
                    System.out.println("-------------------------------");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests the data structure for correctness with respect to the condition that
     * if x is a direct predecessor of y, no predecessor of x
     * is a direct predecessor of y.
     */
    public boolean testDirectPredecessors()
    {
        // The upward mirror of testDirectSuccessors: a direct predecessor of n that is also
        // reachable two or more steps up makes that edge redundant. With b->a, a->n and b->n, b is
        // both, so false is returned.
        Enumeration e = templates.elements();
        while(e.hasMoreElements())
        {
            IFBase n = (IFBase)e.nextElement();
            Vector directPredecessors = getPre(n);
            if(directPredecessors == null || directPredecessors.size() == 0)
                continue;
            else
            {
                HashSet seq = new HashSet();
                for(int i = 0;i < directPredecessors.size();i++)
                {
                    IFBase f = (IFBase)directPredecessors.elementAt(i);
                    Vector s = getPre(f);
                    if(s != null)
                        seq.addAll(s);

                }
                while(!seq.isEmpty())
                {
                    IFBase f = (IFBase)seq.iterator().next();
                    seq.remove(f);
                    if(directPredecessors.contains(f))
                    {
                        System.out.println("testDirectPredecessors: fatal error");
                        System.out.println("DirectPredecessors contains:" + f.toString());
                        System.out.println("Problem node:" + n.toString());
                        return false;
                    } else
                    {
                        Vector s = getPre(f);
                        if(s != null)
                            seq.addAll(s);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Tests if the Pre set and anc set data structures are correctly
     * defined, e.g. that no ancestor contains a predecessor.
     */
    public boolean testAncPreSet()
    {
        // the hashtable is used to verify that there are no duplicate specifications
        Hashtable seen = new Hashtable();
        // For each key of anc it fails when the node is its own predecessor, when a direct
        // successor is also a direct predecessor (a two-node cycle), or when a direct successor
        // also lies two steps down (a redundant edge). The seen table ends the JVM on a repeated
        // key.
        Enumeration e = anc.keys();
        while(e.hasMoreElements())
        {
            IFBase key = (IFBase)e.nextElement();
            if(seen.get(key) != null)
            {
                System.out.println("testAndPre: Duplicate entry in hash");
                System.exit(0);
            }
            seen.put(key, "true");
            Vector v = getPre(key);
            // va: the successors of key's successors
            Vector va = new Vector();
            // va holds the nodes exactly two steps below key; redundant edges spanning more steps
            // are left to testDirectSuccessors.
            for(Iterator s = getSuccessor(key).iterator();s.hasNext();)
                va.addAll(getSuccessor((IFBase)s.next()));
            if(v != null)
            {
                if(v.contains(key))
                {
                    System.out.println("testAncPre: loop detected: pre(f) contains f");
                    return false;
                }
                Vector v2 = getSuccessor(key);
                Iterator i = v2.iterator();
                while(i.hasNext())
                {
                    IFBase f = (IFBase)i.next();
                    if(v.contains(f))
                    {
                        System.out.println("testAncPre: loop detected: pre(f) contains  element of anc(f)");
                        return false;
                    } else if(va.contains(f))
                    {
                        System.out.println("testAncPre: indirect cover detected: anc(f) contains  element of anc(anc(f))");
                        return false;

                    }
                }
            }
        }
        return true;
    }

    /**
     * Tests the current root set to see if the nodes are correctly defined.
     */
    public boolean testRoots()
    {
        // Each root must have an empty pre list, and no other root may cover it, since a covered
        // node belongs below its covering root.
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase b = (IFBase)i.next();
            if(!getPre(b).isEmpty())
            {
                System.out.println("Root node has predecessors!");
                System.out.println("Node: " + b);
                System.out.println("Predecessors: " + getPre(b));
                return false;
            } else
            {
                Iterator j = roots.iterator();
                while(j.hasNext())
                {
                    IFBase c = (IFBase)j.next();
                    if(c != b && c.covers(b))
                    {
                        System.out.println("Root was covered!");
                        System.out.println("Node: " + b);
                        System.out.println("Covering node: " + c);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean printRoots()
    {

        // Prints every root with its colors and its direct predecessors and successors; returns
        // true in every case.
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase b = (IFBase)i.next();

            System.out.println("Node: " + b);
            System.out.println("Tid: " + b.getTid());
            System.out.println("Predecessors: " + getPre(b));
            System.out.println("Ancestors: " + getSuccessor(b));
            System.out.println("******************************");

        }
        return true;
    }

    public IFBase lookup(IFBase t)
    {
        // Returns t in every case: the loop returns a predecessor only when it is t itself.
        Iterator yi = getPre(t).iterator();
        while(yi.hasNext())
        {
            IFBase y = (IFBase)yi.next();
            if(y == t)
                return y;
        }
        return t;
    }

    /**
     * Test if the colored element t is in fact removable in the
     * poset.
     *
     * @param t a filter to remove. In this impl it is taken by cover id.
     * @param color the character id of the filter
     */
    public boolean removable(IFBase t, Object color)
    {
        // Looks the node up by cover id, so an equivalent filter object gives the same answer;
        // true only when the registered node still holds color.
        IFBase f = (IFBase)templates.get(t.getCoverId());
        if(f == null)
            return false;
        if(f.getTid().contains(color))
            return true;
        else
            return false;
    }

    /**
     * Remove a filter corresponding to a poset object.
     *
     * @param s a filter to remove. In this impl it is taken by cover id.
     * @param color the character id of the filter
     * @return POSET_ROOT or POSET_NOTROOT if the node was removed,
     * POSET_DUPLICATE if only the color was removed, POSET_ERROR otherwise.
     */
    public synchronized int remove(IFBase s, Object color)
    {
        // ret starts as POSET_ERROR for the not-found path; ops is reset so it counts this call's
        // cover tests in indirectSuccessorTest.
        int ret = POSET_ERROR;
        ops = 0;
        if(test)
        {        System.out.println("Integrity check 1");
            testAncPreSet();
        }
        /*
         * If the cover id was not found, f was not a poset element.
         */
        IFBase existing = (IFBase)templates.get(s.getCoverId());
        // Only the node registered for the cover id is changed; s may be any filter with the same
        // cover id.
        if(existing != null)
        {
            // A registered node with a null color list is reported as an error before anything is
            // changed.
            if(existing.getTid() == null)
            {
                System.out.println("Poset: color or tid was null");
                System.out.println("Color: " + color);
                System.out.println("Poset: " + existing);
                return POSET_ERROR;
            }
            // With a color, one occurrence is removed; if colors remain, only DELETE_EVENT fires
            // and the node stays, so colors [i1,i2] minus i1 leave [i2] and POSET_DUPLICATE. A
            // null color, as eliminate_color passes, skips this block and deletes the node
            // whatever colors it has.
            if(color != null)
            {
                if(!existing.getTid().contains(color))
                {
                    System.out.println("Poset Fatal: color "
                            + color + " not found");
                    return POSET_ERROR;
                }
                existing.getTid().remove(color);
                if(existing.getTid().size() > 0)
                {
                    /*
                     * If we are keeping the node, signal a delete event.
                     */
                    if(color != null)
                        fireEventToListeners(DELETE_EVENT, existing);
                    System.out.println("Poset remove: was duplicate");
                    return POSET_DUPLICATE;
                }
            }     // if color != null
            /*
             * If the filter was present, but had no more colors, remove it
             * from the templates table.
             */
            s = existing; // Rewire s to be the template for safety
            // Fire event about to remove
            if(color != null)
            {
                // The last color is put back for the DELETE_EVENT_BEFORE call so listeners still
                // see which color is leaving, then taken off again.
                existing.getTid().add(color);
                fireEventToListeners(DELETE_EVENT_BEFORE, s);
                existing.getTid().remove(color);
            }
            // Dropping the cover id first means add and contains no longer find the node while its
            // edges are rewired.
            templates.remove(s.getCoverId());

            /*
             * Compute the immediate successor set of the filter we are removing.
             * we need to remove this filter from the pre-set of each of its successors
             */
            Set result = new HashSet();
            // Iterates a clone of the successor list; this loop cuts every edge from s downward on
            // the successors' side only.
            for(Iterator yi = ((Vector)getSuccessor(s).clone()).iterator();
                yi.hasNext();)
            {
                IFBase y = (IFBase)yi.next();
                getPre(y).remove(s);
            }
            if(test)
            {
                System.out.println("Integrity check 2");
                testAncPreSet();
            }
            /*
             * If no predecessors of node s were computed, it must be
             * a root node in the forest.The roots set has a struct. elem.
             * for each root, and an indirect pointer to each root
             * node.
             */
            if(getPre(s).isEmpty())
            {
                // A removed root hands root status to each successor that has no other
                // predecessor; successors still below another node stay where they are.
                ret = POSET_ROOT;
                for(Iterator yi =
                            ((Vector)getSuccessor(s).clone())
                                    .iterator();yi.hasNext();)
                {
                    IFBase y = (IFBase)yi.next();
                    if(getPre(y).isEmpty())
                    {
                        roots.add(y);
                        result.add(y);
                    }
                }
                roots.remove(s);
            } else
            {
                // For a non-root s, each predecessor x loses its edge to s and gets a direct edge
                // to each successor y of s, unless another successor of x already covers y. With
                // x->s->y and x->z where z covers y, y stays reached through z and no x->y edge is
                // added.
                ret = POSET_NOTROOT;
                for(Iterator xi = ((Vector)getPre(s).clone()).iterator();
                    xi.hasNext();)
                {
                    IFBase x = (IFBase)xi.next();
                    getSuccessor(x).remove(s);
                    if(test)
                    {
                        if(getSuccessor(s).contains(x))
                            System.out.println("Fatal: anc contained x");
                        if(getPre(x).contains(s))
                            System.out.println("Fatal 2: anc contained x");
                    }
                    // getSuccessor(x) grows as edges are added, so a successor of s linked earlier
                    // is also checked against later ones, and no new edge duplicates a path
                    // through another.
                    for(Iterator yi = getSuccessor(s).iterator();
                        yi.hasNext();)
                    {
                        IFBase y = (IFBase)yi.next();
                        if(!indirectSuccessorTest(x, y))
                        {
                            // y did not exist as a succ of some other node
                            if(!connectNodes(x, y))
                            {
                                System.out.println("connectNodes error in remove");
                                if(test)
                                    System.exit(0);
                            }
                        }
                    }
                }
            }
            // Empties the lists of s so the object carries no stale edges; add clears them too
            // when the same object is added again.
            getPre(s).clear();
            getSuccessor(s).clear();
            if(test)
            {
                System.out.println("Integrity check 3");
                testAncPreSet();
            }
            // DELETE_EVENT_AFTER fires only for color removals; deletions from eliminate_color
            // were announced with DELETE_EVENT_ELIMINATE instead.
            if(color != null)
                fireEventToListeners(DELETE_EVENT_AFTER, s);
            return ret;
        } else
        {
            if(debug)
                System.out.println("Poset remove: filter not found");
            return POSET_ERROR;
        }
    }

    /**
     * Perform a set membership test
     */
    public boolean indirectSuccessorTest(IFBase x, IFBase y)
    {
        // True when some direct successor of x covers y, meaning y is already reachable below x
        // through another node; each covers test counts one op.
        Iterator i = getSuccessor(x).iterator();
        while(i.hasNext())
        {
            IFBase z = (IFBase)i.next();
            ops++;
            if(z.covers(y))
                return true;
        }
        return false;
    }

    /**
     * Returns the immediate predecessors of f, or null if a covering
     * node already has color s.
     */
    public Set getImmediatePredecessors(IFBase f, Object s)
    {
        // Finds the lowest nodes that cover f. Roots are tested first; a covering node that
        // already holds color s makes f redundant for that color, and null is returned so add
        // gives POSET_ERROR.
        LinkedList visitlist = new LinkedList();
        Set visited = new HashSet();
        Iterator i = roots.iterator();
        if(debug)
            System.out.println("Pred. iterating root set");
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            ops++;
            if(sub.covers(f))
            {
                if(debug)
                    System.out.println("Pred: Sub: " +
                            sub + " covers and "
                            + sub.getTid() +
                            " color: " + s);
                if(sub.getTid().contains(s))
                    return null;
                visitlist.addLast(sub);
            }
        }

        Set result = new HashSet();
        ListIterator li;
        if(debug)
            System.out.println("Pred. starting process");
        // cache remembers the nodes found to cover f, so a node reached again through another
        // parent needs no second covers test.
        HashSet cache = new HashSet();
        // Breadth-first over covering nodes: sub stays a candidate only if none of its direct
        // successors covers f, meaning f cannot go lower under it. Root R covers f, R's successor
        // A covers f, A's successor B does not: R is dropped because of A, and A is kept, giving
        // {A}.
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            i = getSuccessor(sub).iterator();
            boolean f_lower = false;
            if(debug)
                System.out.println("****** next level: parent: " + sub);
            while(i.hasNext())
            {
                IFBase y = (IFBase)i.next();
                // A node seen before is not tested again; its earlier outcome is read from cache
                // in the else branch.
                if(visited.add(y))
                {
                    ops++;
                    if(y.covers(f))
                    {
                        cache.add(y);
                        if(debug)
                            System.out.println("Pred 1: Sub: " +
                                    y + " covers and "
                                    + y.getTid() +
                                    " color: " + s);
                        if(y.getTid().contains(s))
                            return null;
                        f_lower = true;
                        visitlist.addLast(y);
                    }
                } else
                {        // already visited: reuse the cached cover result
                    if(!f_lower && cache.contains(y))
                    {
                        if(debug)
                            System.out.println("Pred 2: Sub: " +
                                    y + " covers and "
                                    + y.getTid() +
                                    " color: " + s);

                        f_lower = true;
                    }
                }
            }
            if(debug)
                System.out.println("f_lower:" + f_lower);
            if(!f_lower)
                result.add(sub);
        }
        return result;
    }

    /**
     * Returns the immediate predecessors of f, or null if a covering
     * node already has color s.
     */
    private Set getImmediatePredecessorsOriginal(IFBase f, Object s)
    {
        // The same search as getImmediatePredecessors, except that a successor reached a second
        // time is tested with covers again rather than looked up in a cache, costing one more op
        // each time.
        LinkedList visitlist = new LinkedList();
        Set visited = new HashSet();
        Iterator i = roots.iterator();
        if(debug)
            System.out.println("Pred. iterating root set");
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            ops++;
            if(sub.covers(f))
            {
                if(debug)
                    System.out.println("Pred: Sub: " +
                            sub + " covers and "
                            + sub.getTid() +
                            " color: " + s);
                if(sub.getTid().contains(s))
                    return null;
                visitlist.addLast(sub);
            }
        }

        Set result = new HashSet();
        ListIterator li;
        if(debug)
            System.out.println("Pred. starting process");
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            i = getSuccessor(sub).iterator();
            boolean f_lower = false;
            if(debug)
                System.out.println("****** next level: parent: " + sub);
            while(i.hasNext())
            {
                IFBase y = (IFBase)i.next();
                if(visited.add(y))
                {
                    ops++;
                    if(y.covers(f))
                    {
                        if(debug)
                            System.out.println("Pred 1: Sub: " +
                                    y + " covers and "
                                    + y.getTid() +
                                    " color: " + s);
                        if(y.getTid().contains(s))
                            return null;
                        f_lower = true;
                        visitlist.addLast(y);
                    }
                } else
                {
                    if(!f_lower)
                    {
                        ops++;
                        if(y.covers(f))
                        {
                            if(debug)
                                System.out.println("Pred 2: Sub: " +
                                        y + " covers and "
                                        + y.getTid() +
                                        " color: " + s);
                            f_lower = true;
                        }
                    }
                }
            }
            if(debug)
                System.out.println("f_lower:" + f_lower);
            if(!f_lower)
                result.add(sub);
        }
        return result;
    }

    public HashSet computeIntersection(Collection pred)
    {
        // Intersects the successor lists of all nodes in pred, seeded by the first list:
        // succ(a)={x,y} and succ(b)={y,z} give {y}; an empty pred gives an empty set.
        HashSet I = new HashSet();
        boolean first = true;

        for(Iterator i = pred.iterator();i.hasNext();)
        {
            Vector s = getSuccessor((IFBase)i.next());
            if(s == null)
                continue;
            if(first)
            {
                I.clear();
                I.addAll(s);
                first = false;
            } else
            {
                I.retainAll(s);
            }
        }
        return I;
    }

    /**
     * Returns the immediate successors of f, searched below the first
     * predecessor or from the roots if there is none.
     */
    public Set getImmediateSuccessors(IFBase f, Collection pred)
    {
        // Searches for the highest nodes that f covers. Only the region below the first
        // predecessor is searched: any node f covers is also covered by that predecessor when
        // covering is transitive, so it lies there. With no predecessors every root is a
        // candidate.
        LinkedList visitlist = new LinkedList();
        HashSet visited = new HashSet();
        if(pred == null || pred.isEmpty())
        {
            if(debug)
                System.out.println("getImmediateSuccessors: was root");
            visitlist.addAll(roots);
        } else
        {
            Iterator i = pred.iterator();
            visitlist.addLast((IFBase)i.next());
        }
        Set result = new HashSet();
        ListIterator li;
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            if(visited.contains(sub))
                continue;
            boolean coverFlag = false;
            // Predecessors of f are never tested, which also keeps the starting predecessor from
            // being taken as a successor.
            if(pred == null || !pred.contains(sub))
            {
                ops++;
                coverFlag = f.covers(sub);
            }
            if(coverFlag)
            {
                if(test)
                    if(pred.contains(sub))
                    {
                        System.out.println("Successors: tried to insert pred");
                        System.out.println("[" + f.getCoverId() + "]");
                        System.out.println("[" + sub.getCoverId() + "]");
                        if(sub.getCoverId().equals(f.getCoverId()))
                            System.out.println("identical cover id");
                        System.exit(0);
                    }     // sub will be a successor
                // Nodes below a covered node are covered too, so they are marked visited and
                // dropped from the result and the queue, keeping only the top one. If B was found
                // before A and B lies below A, finding A removes B and keeps A.
                visited.add(sub);/*
                 * compute sibling set
                 * unlink and relink
                 */
                HashSet sibs = new HashSet();
                addSuccessors(sibs, sub);
                if(debug)
                    System.out.println("Sibs set size: " + sibs.size());
                visited.addAll(sibs);
                result.removeAll(sibs);
                visitlist.removeAll(sibs);
                result.add(sub);
            } else
            {
                // A node f does not cover is passed over and its direct successors are queued,
                // since f may still cover nodes below it.
                visited.add(sub);
                Iterator i = getSuccessor(sub).iterator();
                while(i.hasNext())
                {
                    IFBase y = (IFBase)i.next();
                    visitlist.addLast(y);
                }
            }
        }
        return result;
    }

    /**
     * Returns a vector of all nodes in the poset.
     */
    public Vector getAllNodes()
    {
        // Returns the registered nodes in Hashtable order, the same content as getAllAsTemplates.
        Vector ret = new Vector();
        Enumeration e = templates.elements();
        while(e.hasMoreElements())
        {
            IFBase n = (IFBase)e.nextElement();
            ret.add(n);
        }
        return ret;
    }

    /**
     * Tests if a filter is in the poset.
     */
    public int contains(IFBase f, Object s) throws PosetException
    {
        // Found by cover id: if it holds color s, or some node above it does, the filter counts as
        // contained, matching add's rule that s is then already served; otherwise
        // POSET_NOT_CONTAINED. An unknown cover id gives FilterForest.POSET_NOTDUPLICATE.
        IFBase f0 = (IFBase)templates.get(f.getCoverId());
        if(f0 != null)
        {        // if color not contained, though template is
            // return different id
            if(!f0.getTid().contains(s))
            {
                if(containsColor(f0, s))
                    return POSET_CONTAINED;
                else
                    return POSET_NOT_CONTAINED;
            } else
                return POSET_CONTAINED;
        }
        return FilterForest.POSET_NOTDUPLICATE;
    }

    public boolean containsColor(IFBase f, Object s)
    {
        // Walks up from f's direct predecessors breadth first and returns true at the first
        // ancestor holding color s. The color is checked before the visited test, and visited is a
        // Vector, so each lookup is linear. A node with no pre entry gives false.
        Vector v = (Vector)pre.get(f);
        if(v == null)
            return false;
        Vector stack = new Vector();
        stack.addAll(v); // Direct pred of f
        Vector visited = new Vector();
        while(stack.size() > 0)
        {
            IFBase f2 = (IFBase)stack.remove(0);
            if(f2.getTid().contains(s))
            {
                if(debug)
                    System.out.println("!!!" + f2 + " contained color: " + s);
                return true;
            }
            if(visited.contains(f2))
                continue;
            v = (Vector)pre.get(f2);
            if(v != null)
                stack.addAll(v);
            visited.add(f2);
        }
        return false;
    }

    /**
     * Add a filter to the filter structure.
     */
    public int add(IFBase f, Object s)
    {
        // ret stays POSET_ERROR for the case where a covering node already holds s.
        int ret = POSET_ERROR;
        ops = 0;

        // if a equivalence already exists, we want to add color s
        // to it, using it in place of f
        IFBase f0 = (IFBase)templates.get(f.getCoverId());
        // An equivalent node with the same cover id absorbs the color instead of a second node
        // being inserted: if an ancestor already holds s nothing changes, otherwise s is stripped
        // from nodes below the equivalent and added to it. All three paths return POSET_DUPLICATE.
        if(f0 != null)
        {
            if(f == f0)
            {
                System.out.println("Fatal: tried to insert the same filter");
                return POSET_DUPLICATE;
            }
            if(!f0.getTid().contains(s))
            {
                if(containsColor(f0, s))
                    return POSET_DUPLICATE;
                // Stripping s from the nodes below keeps each color on the highest covering node
                // only; nodes left without any color are deleted through remove(sub, null).
                eliminate_color(f0, s);
                f0.addTid(s);
                fireEventToListeners(ADD_EVENT, f0);
            }
            return POSET_DUPLICATE;
        }
        // no equivalents, then perform the insertion
        if(f.getTid() != null)
            f.getTid().clear();
        // f's own colors and edge lists are reset, so an object added again after removal starts
        // empty.
        getSuccessor(f).clear();
        getPre(f).clear();
        // null means a covering node already holds s; f is then left out of templates and add
        // returns POSET_ERROR.
        Set pred = getImmediatePredecessors(f, s);
        if(pred == null)
            return ret;
        f.addTid(s);
        // Registered before linking, so later adds of an equivalent filter are routed to this
        // node.
        templates.put(f.getCoverId(), f);
        Collection c = getImmediateSuccessors(f, pred);
        if(debug)
            System.out.println("Predecessors: " + pred);
        if(debug)
            System.out.println("Successors: " + c);
        // insert wires f between pred and c; eliminate_color then strips s from every node below
        // f, so along each path only f carries s.
        insert(f, pred, c);
        eliminate_color(f, s);
        if(debug)
        {
            System.out.println("Add test color index");
            testColorIndex();
        }
        // With test set, a failed root check removes f again, reruns the predecessor search with
        // debug output and exits the JVM.
        if(test)
        {
            System.out.println("Add test color index");
            testColorIndex();
            if(!testRoots())
            {
                System.out.println("Insertion failure");
                System.out.println("Node:" + f);
                System.out.println("Successors: " + c);
                System.out.println("Predecessors: " + pred);
                remove(f, s);
                debug = true;
                pred = getImmediatePredecessors(f, s);
                System.out.println("Predecessors: " + pred);
                System.exit(0);
            }
        }
        /*
         * Now send out the activation signal
         */
        fireEventToListeners(ADD_EVENT, f);
        /*
         * Now return status
         */
        if(isRootNode(f))
            return POSET_ROOT;
        else
            return POSET_NOTROOT;
    }

    /**
     * Eliminate color s from the nodes below start, removing nodes
     * that are left without colors.
     */
    public void eliminate_color(IFBase start, Object s)
    {
        if(NO_ELIMINATE)
            return;
        // Breadth-first over the nodes below start. A node holding s loses every copy of it and
        // the walk does not go beneath it, since the minimum color rule keeps s off its
        // descendants; a node without s is passed through. With start->a->b and s only on b, a is
        // passed and b loses s.
        LinkedList visitlist = new LinkedList();
        Set visited = new HashSet();

        // add successors to start
        visitlist.addAll(getSuccessor(start));
        Vector eliminated = new Vector();
        ListIterator li;
        if(test)
        {
            System.out.println("Eliminate-color Integrity check 1");
            testAncPreSet();
        }
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            if(visited.add(sub))
            {
                if(sub.getTid().contains(s))
                {
                    /*
                     * Remove the color until it is no longer present
                     * then, at the end, remove the filter.
                     */
                    while(sub.getTid().remove(s))
                    {
                        ;
                    }
                    if(sub.getTid().isEmpty())
                    {
                        /*
                         * Listeners are notified before the node is removed
                         * without a color.
                         */
                        if(debug)
                        {
                            System.out.println("Removing sub: " + s);
                            System.out.println("Hash code: " + sub.hashCode());
                        }
                        // Listeners get DELETE_EVENT_ELIMINATE while the node is still linked;
                        // remove with a null color then deletes it whatever its colors and relinks
                        // its neighbours.
                        fireEventToListeners(DELETE_EVENT_ELIMINATE, sub);
                        remove(sub, null);
                    }
                } else
                {
                    visitlist.addAll(getSuccessor(sub));
                }

            }
        }
    }

    public TripletTable matchT(Object e)
    {
        // Only Notification events are matched; any other object gives null.
        if(!(e instanceof Notification))
            return null;
        ops = 0;
        Vector stack = new Vector();
        Set visited = new HashSet();
        boolean quit = false;
        TripletTable ret = new TripletTable();

        // Matching roots are stored under their interface and need to be Template for the cast; a
        // non-matching root has every node below it marked visited, so those nodes are skipped for
        // the rest of the walk.
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            ops++;
            visited.add(sub);
            if(sub.match(null, e))
            {
                ret.insert(((Template)sub).getInterface(), sub);
                stack.add(sub);
            } else
            {
                Vector a = getSuccessor(sub);
                addSuccessors(visited, sub);
            }
        }
        // Breadth-first over matching nodes: each matching successor is stored once per color and
        // queued only when it has successors of its own.
        while(stack.size() > 0 && !quit)
        {
            IFBase n = (IFBase)stack.remove(0);
            if(n != null)
            {
                Vector ci = getSuccessor(n);
                if(ci != null)
                {
                    Iterator k = ci.iterator();
                    while(k.hasNext())
                    {
                        IFBase n2 = (IFBase)k.next();
                        if(visited.add(n2))
                        {
                            ops++;
                            Vector a = getSuccessor(n2);
                            if(n2.match(null, e))
                            {
                                /* should match a child aswell */
                                for(int j = 0;j < n2.getTid().size();j++)
                                {
                                    Object o = n2.getTid().elementAt(j);
                                    ret.insert((String)o, n2);
                                }
                                if(a != null && a.size() > 0)
                                    stack.add(n2);
                            } else
                            {
                                addSuccessors(visited, n2);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public Vector match(IFBase e, int matchType, boolean rootOnly)
    {
        // matchType 0 accepts nodes e covers, 1 nodes that cover e, and 2 nodes that overlap e;
        // other values accept nothing. The result is the set of colors of accepted nodes, not the
        // nodes.
        ops = 0;
        Vector stack = new Vector();
        Set visited = new HashSet();
        boolean quit = false;
        HashSet result = new HashSet();
        /*
         * Iterate over roots
         */
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            boolean matchFlag = false;
            /*
             * Test colors
             */
            if(result.containsAll(sub.getTid()))
            {
                // When every color of the node is already in the result, the test is skipped and
                // the node counts as matched: it adds no new color but its successors are still
                // explored. At the first root this holds only for an empty color list, since
                // result starts empty.
                matchFlag = true;
                stack.add(sub);
            } else
            {
                ops++;
                boolean mthc = false;
                if(matchType == 0)
                {        // exact
                    if(e.covers(sub))
                    {
                        addToResults(result, sub);
                        stack.add(sub);
                        mthc = true;
                    }
                } else if(matchType == 1)
                {    // subseteq
                    if(sub.covers(e))
                    {
                        addToResults(result, sub);
                        stack.add(sub);
                        mthc = true;
                    }
                } else if(matchType == 2)
                {        // overlaps
                    if(sub.overlaps(e))
                    {
                        addToResults(result, sub);
                        stack.add(sub);
                        mthc = true;
                    }
                }
                if(mthc)
                    matchFlag = true;
            }
            // A node that did not match has every node below it marked visited, so none of them is
            // tested later.
            if(!matchFlag)
                addSuccessors(visited, sub);
        }
        // Breadth-first descent from the matched roots under the same rules; visited ensures each
        // node is tested at most once.
        while(stack.size() > 0 && !quit)
        {
            IFBase n = (IFBase)stack.remove(0);
            if(n != null)
            {
                Vector ci = getSuccessor(n);
                if(ci != null)
                {
                    Iterator k = ci.iterator();
                    while(k.hasNext())
                    {
                        IFBase n2 = (IFBase)k.next();
                        if(!visited.contains(n2))
                        {
                            visited.add(n2);
                            Vector a = getSuccessor(n2);
                            boolean matchFlag = false;

                            /*
                             * Test colors
                             */
                            if(result.containsAll(n2.getTid()))
                            {
                                matchFlag = true;
                                if(a != null && a.size() > 0)
                                    if(rootOnly &&
                                            !findRootForForwards(n2, null))
                                    {
                                        stack.add(n2);
                                    } else
                                        stack.add(n2);
                            } else
                            {
                                ops++;
                                boolean mthc = false;
                                if(matchType == 0)
                                {        // exact
                                    if(e.covers(n2))
                                    {
                                        mthc = true;
                                    }
                                } else if(matchType == 1)
                                {    // subseteq
                                    if(n2.covers(e))
                                    {
                                        mthc = true;
                                    }
                                } else if(matchType == 2)
                                {        // overlaps
                                    if(n2.overlaps(e))
                                        mthc = true;
                                }
                                if(mthc)
                                {

                                    matchFlag = true;
                                    addToResults(result, n2);

                                    if(a != null && a.size() > 0)
                                        if(rootOnly &&
                                                !findRootForForwards(n2, null))
                                        {
                                            stack.add(n2);
                                        } else
                                            stack.add(n2);
                                }
                            }
                            if(!matchFlag)
                                addSuccessors(visited, n2);
                        }
                    }
                }
            }
        }
        Vector res = new Vector(result);
        return res;
    }

    /**
     * Counts cover tests in matchSubspace across calls; unlike ops it is not reset there.
     */
    public int DF_counter = 0;

    /**
     * Get all of the filters covering e, restricted to a region of the poset.
     *
     * @param endSet The end boundary for the search (inclusive)
     * @param startSet the start boundary for the search (inclusive)
     */
    public Vector matchSubspace(IFBase e, boolean rootOnly, HashSet startSet, HashSet endSet)
    {
        // Returns the nodes themselves, not colors. Roots are accepted only if they cover e. Below
        // them a successor is considered only when startSet is null or contains it; endSet members
        // are then accepted without a covers test, others must cover e. Accepted nodes are queued;
        // rejected ones end the descent on that path but stay visited.
        ops = 0;
        Vector stack = new Vector();
        Set visited = new HashSet();
        HashSet res = new HashSet();
        /*
         * Iterate over roots
         */
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            ops++;
            DF_counter++;
            visited.add(sub);
            if(sub.covers(e))
            {
                res.add(sub);
                stack.add(sub);
            }
        }
        boolean quit = false;
        while(stack.size() > 0 && !quit)
        {
            IFBase n = (IFBase)stack.remove(0);
            if(n != null)
            {
                Vector ci = getSuccessor(n);
                if(ci != null && ci.size() > 0)
                {

                    Iterator k = ci.iterator();
                    while(k.hasNext())
                    {
                        IFBase t = (IFBase)k.next();
                        if(visited.contains(t))
                            continue;
                        else
                            visited.add(t);
                        /*
                         * Nodes in the end set are accepted without a cover test;
                         * other nodes in the start set must cover e.
                         */
                        boolean mthc = false;
                        boolean iterate = false;
                        boolean lower = false;
                        /*
                         * If it is a lower level
                         */
                        if(endSet != null &&
                                endSet.contains(t))
                            lower = true;
                        /*
                         * If we haven't matched yet to this level
                         */
                        if(startSet == null ||
                                startSet.contains(t))
                        {
                            if(lower)
                                mthc = true;
                            else
                            {
                                ops++;
                                DF_counter++;
                                if(t.covers(e))
                                    mthc = true;
                            }
                        }
                        if(mthc && !res.contains(t))
                            res.add(t);
                        if(iterate || mthc)
                            stack.add(t);
                    }
                }
            }     // for each successor
        }     // stack not empty or done
        Vector ret = new Vector(res);
        return ret;
    }

    /**
     * Checks the predecessors of f. Returns true as soon as one of them is
     * not a root; predecessors that are roots are added to root if given.
     */
    public boolean findRootForForwards(IFBase f, Vector root)
    {
        // getPre(String) returns null for an unregistered cover id, so f must be in templates.
        // Returns true at the first predecessor that itself has predecessors; until then each root
        // predecessor is appended to root when given. With predecessors [r1, x], r1 a root and x
        // not, r1 is appended and true returned.
        Vector a = getPre(f.getCoverId());
        for(int i = 0;i < a.size();i++)
        {
            IFBase x = (IFBase)a.elementAt(i);
            Vector p = getPre(x.getCoverId());
            // A predecessor whose own pre lookup is null or empty is treated as a root.
            if(p == null || p.size() == 0)
            {
                if(root != null)
                    root.add(x);
            } else
            {
                return true;
            }
        }
        return false;
    }

    public Vector match(Object e)
    {
        // The same walk as match(IFBase, int, boolean), but each node is tested with match(null,
        // e) against the notification and the colors of matching nodes are returned. A
        // non-matching root hides every node below it, while a non-matching node lower down only
        // marks its direct successors visited.
        if(!(e instanceof Notification))
            return null;
        ops = 0;
        Vector stack = new Vector();
        Set visited = new HashSet();
        boolean quit = false;
        HashSet result = new HashSet();
        /*
         * Iterate over roots
         */
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            boolean matchFlag = false;
            /*
             * Test colors
             */
            if(result.containsAll(sub.getTid()))
            {
                matchFlag = true;
                stack.add(sub);
            } else
            {
                ops++;
                if(sub.match(null, e))
                {
                    matchFlag = true;
                    addToResults(result, sub);
                    stack.add(sub);
                }
            }
            if(!matchFlag)
                addSuccessors(visited, sub);
        }
        while(stack.size() > 0 && !quit)
        {
            IFBase n = (IFBase)stack.remove(0);
            if(n != null)
            {
                Vector ci = getSuccessor(n);
                if(ci != null)
                {
                    Iterator k = ci.iterator();
                    while(k.hasNext())
                    {
                        IFBase n2 = (IFBase)k.next();
                        if(!visited.contains(n2))
                        {
                            boolean matchFlag = false;
                            visited.add(n2);
                            Vector a = getSuccessor(n2);
                            if(result.containsAll(n2.getTid()))
                            {
                                matchFlag = true;
                                if(a != null && a.size() > 0)
                                    stack.add(n2);
                            } else
                            {
                                ops++;
                                if(n2.match(null, e))
                                {
                                    matchFlag = true;
                                    addToResults(result, n2);
                                    if(a != null && a.size() > 0)
                                        stack.add(n2);
                                }
                            }
                            if(!matchFlag)
                                visited.addAll(a);
                        }
                    }
                }
            }
        }
        Vector res = new Vector(result);
        return res;
    }

    public void addToResults(HashSet result, IFBase f)
    {
        // The result is a set of colors, so a color shared by several matching nodes appears once.
        for(int j = 0;j < f.getTid().size();j++)
        {
            Object o = f.getTid().elementAt(j);
            if(!result.contains(o))
            {
                result.add(o);
            }
        }
    }

    /**
     * Add a successor set to the successor set
     */
    public void addSuccessors(Set v, IFBase b)
    {
        // Depth-first and recursive: each node below b is added to v and expanded only the first
        // time, so shared descendants are walked once. b itself is added only if it is reachable
        // from itself. Recursion depth equals the longest chain below b.
        Vector a = getSuccessor(b);
        for(int i = 0;i < a.size();i++)
        {
            IFBase z = (IFBase)a.elementAt(i);
            if(!v.contains(z))
            {
                v.add(z);
                Vector c = getSuccessor(z);
                if(c != null && c.size() > 0)
                    addSuccessors(v, z);
            }
        }
    }

    /**
     * Adds a collection of pre nodes for traversal
     */
    public void addPredecessors(Set v, IFBase b)
    {
        // The upward mirror of addSuccessors: each node above b is added to v and expanded once.
        Vector a = getPre(b);
        for(int i = 0;i < a.size();i++)
        {
            IFBase z = (IFBase)a.elementAt(i);
            if(!v.contains(z))
            {
                v.add(z);
                Vector c = getPre(z);
                if(c != null && c.size() > 0)
                    addPredecessors(v, z);
            }
        }
    }

    /**
     * Add a forest to the set.
     */
    private void addSuccessorsOld(Set v, IFBase b)
    {
        // Unlike addSuccessors, direct successors are added and expanded even when already present
        // in v; deeper levels go through addSuccessors.
        Vector a = getSuccessor(b);
        for(int i = 0;i < a.size();i++)
        {
            IFBase z = (IFBase)a.elementAt(i);
            v.add(z);
            Vector c = getSuccessor(z);
            if(c != null && c.size() > 0)
                addSuccessors(v, z);
        }
    }

    /**
     * Check that the template is connected to the root node.
     *
     */
    public boolean connectedToRoot(IFBase n)
    {
        // Climbs through the first predecessor of each node until one has none, then checks that
        // this node is in roots; other predecessors are not followed. n with pre [a], a with pre
        // [] and a in roots gives true.
        IFBase t = n;
        while(true)
        {
            Vector p = getPre(t);
            if(p == null || p.size() < 1)
                break;
            t = (IFBase)p.firstElement();
            if(t == null)
                return false;
        }
        if(roots.contains(t))
            return true;
        else
            return false;
    }

    /**
     * Tests to see that the colored nodes we encounter as we descend
     * from the target node n have minimum color. Since this structure
     * relies on colors to route information, a failure of this test
     * will result in message loss.
     */
    boolean testMinimumColor(IFBase n, Vector v, Vector route)
    {
        // Walks down from n along every path, carrying the colors seen above and the route taken.
        // Entries are taken from index 0, so the walk is breadth-first although a Stack is used,
        // and a node reachable along k paths is checked k times. Each failure prints a report and
        // ends the JVM, so it returns only true.
        Vector stack = new Stack();

        // simulate the recursive call
        Vector attrs = new Vector();
        attrs.add(n);
        attrs.add(v);
        attrs.add(route);
        stack.add(attrs);
        int c = 0;
        while(!stack.isEmpty())
        {
            Vector atr = (Vector)stack.remove(0);
            n = (IFBase)atr.elementAt(0);
            v = (Vector)atr.elementAt(1);
            route = (Vector)atr.elementAt(2);
            // start from root
            Vector cols = n.getTid();
            route.add(n);
            // Every node met must carry at least one color.
            if(cols.size() == 0)
            {
                System.out.println("Fatal: detected a node without colors");
                System.exit(0);
            }
            // if any of the colors contained in v (that is the color list of my
            // parent) is contained in my color fail
            for(int i = 0;i < v.size();i++)
            {
                // A color on any node above along this route must not reappear here, because add
                // and eliminate_color keep each color on the highest covering node. Route colors
                // [i1] with node colors [i1,i2] fail on i1.
                Object o = v.elementAt(i);
                if(cols.contains(o))
                {
                    System.out.println("Minimum color error: " + o);
                    System.out.println("Input vector" + v);
                    System.out.println("Current node colors:" + cols);
                    System.out.println("Hash code: " + n.hashCode());
                    System.out.println("Route colors: ");
                    for(int k = 0;k < route.size();k++)
                    {
                        IFBase ifb = (IFBase)(route.elementAt(k));
                        if(roots.contains(ifb))
                            System.out.println(ifb.getTid() + " hash:" + ifb.hashCode()
                                    + " [root]");
                        else
                            System.out.println(ifb.getTid() + " hash:" + ifb.hashCode());
                    }
                    System.exit(0);
                }
            }
            // n must not be its own predecessor.
            if(getPre(n).contains(n))
            {
                System.out.println("Fatal pre contained n");
                System.exit(0);
            }
            // append current set of colors to list of colors
            v.addAll(cols);
            // No direct predecessor of n may also be one of its direct successors.
            Vector ch2 = getPre(n);
            for(int i = 0;i < ch2.size();i++)
            {
                IFBase x = (IFBase)ch2.elementAt(i);
                if(getSuccessor(n).contains(x))
                {
                    System.out.println("Test: Fatal anc contained parent");
                    System.exit(0);
                }
            }
            // recurse to all ch nodes
            Vector ch = getSuccessor(n);
            if(ch != null)
            {
                for(int i = 0;i < ch.size();i++)
                {
                    if(ch.contains(n))
                    {
                        System.out.println("Fatal anc contained parent");
                        System.exit(0);
                    }
                    if(getPre(n).contains(ch.elementAt(i)))
                    {
                        System.out.println("Fatal pre contained ch");
                        System.exit(0);
                    }
                    // Each child gets its own copies of the color list, which already includes n's
                    // colors, and of the route, so sibling branches do not see each other's
                    // colors.
                    attrs = new Vector();
                    attrs.add(ch.elementAt(i));
                    attrs.add(v.clone());
                    attrs.add(route.clone());
                    stack.add(attrs);
                }
            }
        }

        return true;
    }

    public String runTests()
    {
        // Builds a text report; after a failed section ret is set back to true so the next section
        // reports on its own. Failures found directly are written to the report rather than ending
        // the JVM, though testMinimumColor and testAncPreSet can still exit.
        String myName = this.getClass().getName();
        String str = "[" + myName + "] test structure\n\n";
        boolean ret = true;
        str = str + "TEST: predecessor and successor set tests\n";
        ret = testAncPreSet();
        if(ret)
            str = str + "RESULT: predecessor and successor set tests ok\n";
        else
        {
            str = str + "RESULT: predecessor and successor set tests failed\n";
            ret = true;
        }
        str = str + "TEST: direct predecessor set test\n";
        if(testDirectPredecessors())
            str = str + "RESULT:  direct predecessor set test ok\n";
        else
            str = str + "RESULT:  direct predecessor set test failed\n";
        str = str + "TEST: direct successor set test\n";
        if(testDirectSuccessors())
            str = str + "RESULT:  direct predecessor set test ok\n";
        else
            str = str + "RESULT:  direct successor set test failed\n";
        str = str + "TEST: coverage of union of predecessor sets to root (all nodes)\n";
        if(testCoverSets())
            str = str + "RESULT:  coverage ok\n";
        else
            str = str + "RESULT:  coverage failed\n";
        str = str + "TEST: root tests\n";
        ret = testRoots();
        if(ret)
            str = str + "RESULT: root tests ok\n";
        else
        {
            str = str + "RESULT: root tests failed\n";
            ret = true;
        }
        str = str + "TEST: Minimum color property\n";
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase k = (IFBase)i.next();
            if(k.getTid().size() == 0)
            {
                str = str + "Poset: A root node was found with no color!\n";
                ret = false;
            }
            Vector route = new Vector();
            if(!testMinimumColor(k, new Vector(), route))
            {
                str = str + "Fatal: testColorIndex: minimum color property  violation\n";
                ret = false;
                break;
            }
        }
        if(ret)
            str = str + "RESULT: Minimum color property ok\n";
        else
        {
            str = str + "RESULT: Minimum color property failed\n";
            ret = true;
        }
        str = str + "TEST: Checking orphans and connections to root\n";
        // Every registered node must reach a root through first predecessors and must carry at
        // least one color.
        Enumeration e = templates.elements();
        while(e.hasMoreElements())
        {
            IFBase n = (IFBase)e.nextElement();
            if(!connectedToRoot(n))
            {
                str = str + "Found a node in templates not connected to root\n";
                ret = false;
            }
            if(n.getTid().size() == 0)
            {
                str = str + "Fatal: node with empty color set\n";
                str = str + "Probably an orphan\n";
                ret = false;
            }
        }
        if(ret)
            str = str + "RESULT: Checking orphans and connections to root ok\n";
        else
        {
            str = str + "RESULT: Checking orphans and connections to root failed\n";
            ret = true;
        }
        return str;
    }

    public boolean testColorIndex()
    {
        // Runs the structural checks in order and exits the JVM on the first failure; the return
        // value is false only if testMinimumColor returns false.
        boolean ret = true;
        System.out.println("[Poset] testColorIndex");
        if(!testAncPreSet())
        {
            System.out.println("Anc and Pre set test failure");
            System.exit(0);
        }
        if(!testDirectPredecessors())
        {
            System.out.println("Direct predecessor test failure");
            System.exit(0);
        }
        if(!testDirectSuccessors())
        {
            System.out.println("Direct predecessor test failure");
            System.exit(0);
        }
        if(!testCoverSets())
        {
            System.out.println("Node coverage test failed");
            System.exit(0);
        }
        if(!testRoots())
        {
            System.out.println("Root test failed");
            System.exit(0);
        }
        Iterator i = roots.iterator();
        while(i.hasNext())
        {
            IFBase k = (IFBase)i.next();
            if(k.getTid().size() == 0)
            {
                System.out.println("Poset: A root node was found with no color!");
                System.out.println(k);
                System.exit(0);
            }
            Vector route = new Vector();
            if(!testMinimumColor(k, new Vector(), route))
            {
                System.out.println("Fatal: testColorIndex: minimum color property  violation");
                ret = false;
                break;
            }
        }
        System.out.println("Checking orphans ************************");
        Enumeration e = templates.elements();
        while(e.hasMoreElements())
        {
            IFBase n = (IFBase)e.nextElement();
            if(!connectedToRoot(n))
            {
                System.out.println("Found a node in templates not connected to root");
                System.out.println(n);
                System.exit(0);
            }
            if(n.getTid().size() == 0)
            {
                System.out.println("Fatal: node with empty color set");
                System.out.println("Probably an orphan");
                System.out.println(n);
                System.exit(0);
            }
        }
        return ret;
    }

    public Vector match(Object e, Object x)
    {
        if(!(e instanceof Notification))
            return null;
        // Diagnostic match: prints the notification, walks breadth first through matching nodes
        // only, and for nodes holding color x prints them and whether they are registered.
        // Non-matching nodes are simply not descended from.
        Vector result = new Vector();
        Iterator i = roots.iterator();
        LinkedList visitlist = new LinkedList();
        ListIterator li;
        Set visited = new HashSet();
        System.out.println(e.toString());
        while(i.hasNext())
        {
            IFBase sub = (IFBase)i.next();
            if(sub.match(null, e))
            {
                if(x != null && sub.getTid().contains(x))
                {
                    System.out.println(sub);
                    if(templates.get(sub.getCoverId()) != null)
                        System.out.println("in templates");
                    else
                        System.out.println("Not in templates");
                }
                visited.add(sub);
                visitlist.addLast(sub);
                result.addAll(sub.getTid());
            }
        }
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            // also try out successors
            i = getSuccessor(sub).iterator();
            while(i.hasNext())
            {
                IFBase y = (IFBase)i.next();
                if(visited.add(y))
                {
                    if(y.match(null, e))
                    {
                        if(x != null && y.getTid().contains(x))
                        {
                            System.out.println(y);
                            if(templates.get(y.getCoverId()) != null)
                                System.out.println("in templates");
                            else
                                System.out.println("Not in templates");
                        }
                        visitlist.addLast(y);
                        result.addAll(y.getTid());
                    }
                }
            }
        }
        // Colors were collected with repeats; they are copied in first-seen order without
        // duplicates, so [i1,i2,i1] becomes [i1,i2].
        Vector ret = new Vector();
        for(int k = 0;k < result.size();k++)
        {
            Object o = result.elementAt(k);
            if(!ret.contains(o))
                ret.add(o);
        }
        return ret;
    }


    /**
     * Perform multiple insertions into the poset.
     */
    public synchronized int add(Vector v)
    {
        // Only the first element's type is checked; later elements are cast to Template. Each is
        // added with its interface as color, and the return value is the vector size whatever each
        // add returned.
        if(v == null || v.size() == 0 || !(v.firstElement()
                instanceof Template))
            return 0;
        for(int i = 0;i < v.size();i++)
        {
            Template ic = (Template)v.elementAt(i);
            if(add(ic, ic.getInterface()) == POSET_ERROR);
        }
        return v.size();
    }

    void printDotFull(IFBase f, PrintWriter out)
    {
        // Writes DOT statements: a node without predecessors is written on its own so that
        // isolated roots show up, and each direct edge becomes "a"->"b". Filter nodes are labelled
        // by getFilter() and others by toString(), so nodes with equal labels merge in the graph.
        Vector pre = getPre(f);
        Vector anc = getSuccessor(f);
        try
        {

            String dis = "";
            if(f instanceof Filter)
                dis = ((Filter)f).getFilter();
            else
                dis = f.toString();
            if(pre == null || pre.size() <= 0)
                out.println("\"" + dis + "\";");
            if(anc == null || anc.size() <= 0)
                return;
            for(int i = 0;i < anc.size();i++)
            {
                IFBase f2 = (IFBase)anc.elementAt(i);
                String str = "";
                if(f2 instanceof Filter)
                    str = ((Filter)f2).getFilter();
                else
                    str = f2.toString();
                out.println("\"" + dis + "\"->\"" + str + "\";");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Main method for testing code.
     */
    public static void main(String[] args)
    {
        // Builds six range filters on one field, adds each with its own color, removes f5 and
        // writes DOT statements to testposet.dat. p.ops is read after every call because add and
        // remove reset it, so ops totals the cost of all seven calls.
        Filter f1 = new Filter("field1", 0,
                "rng 200 300|rng 0 100");
        Filter f2 = new Filter("field1", 0,
                "rng 9 14");
        Filter f3 = new Filter("field1", 0,
                "rng 201 209");
        Filter f4 = new Filter("field1", 0,
                "rng 202 206");
        Filter f5 = new Filter("field1", 0,
                "rng 301 400");
        Filter f6 = new Filter("field1", 0,
                "rng 199 280");
        Poset p = new Poset();
        int ops = 0;
        p.add(f1, "koe1");
        ops = ops + p.ops;
        p.add(f2, "koe2");
        ops = ops + p.ops;
        p.add(f3, "koe3");
        ops = ops + p.ops;
        p.add(f4, "koe4");
        ops = ops + p.ops;
        p.add(f5, "koe5");
        ops = ops + p.ops;
        p.add(f6, "koe6");
        ops = ops + p.ops;
        System.out.println("Ops Total: " + ops);
        p.remove(f5, "koe5");
        ops = ops + p.ops;
        System.out.println("Ops Total: " + ops);
        try
        {
            PrintWriter fout = new PrintWriter(
                    new FileWriter("testposet.dat"), false);
            p.print(fout);
            fout.close();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        System.out.println(p.toString());
    }

    public void test()
    {
        // Four templates are built from markup strings and all added with the same color koe. With
        // one shared color, a template covered by a node still holding koe is refused, and one
        // covering earlier nodes strips koe from them and deletes them; the roots left are written
        // to poset_bug.dat.
        String s = "<name>type</name><type>3</type><filter>equ koe</filter><dlm/>" +
                "<name>val1</name><type>0</type><filter>equ 53.0</filter><dlm/>" +
                "<name>val2</name><type>0</type><filter>lt 60.0</filter><dlm/> " +
                " <nfields>*</nfields><localsend>true</localsend><expiration></expiration><id>null</id><interface>iface0</interface>" +
                "<sessionid>null</sessionid>";
        Template t = new Template(s);
        String s2 = "<name>type</name><type>3</type><filter>equ koe</filter><dlm/>" +
                "<name>val1</name><type>0</type><filter>equ 20.0</filter><dlm/>" +
                "<name>val0</name><type>0</type><filter>lt 50.0</filter><dlm/> " +
                " <nfields>*</nfields><localsend>true</localsend><expiration></expiration><id>null</id><interface>iface1</interface>" +
                "  <sessionid>null</sessionid>";
        Template t2 = new Template(s2);
        String s3 = "<name>type</name><type>3</type><filter>equ koe</filter><dlm/>" +
                "<name>val0</name><type>0</type><filter>lt 67.0</filter><dlm/> " +
                " <nfields>*</nfields><localsend>true</localsend><expiration></expiration><id>null</id><interface>iface3</interface>" +
                "<sessionid>null</sessionid>";
        Template t3 = new Template(s3);
        String s4 = "<name>type</name><type>3</type><filter>equ koe</filter><dlm/>" +
                "<name>val2</name><type>0</type><filter>neq 74.0</filter><dlm/> " +
                " <nfields>*</nfields><localsend>true</localsend><expiration></expiration><id>null</id><interface>iface2</interface>" +
                "<sessionid>null</sessionid>";
        Template t4 = new Template(s4);
        this.add(t, "koe");
        this.add(t2, "koe");
        this.add(t3, "koe");
        this.add(t4, "koe");
        try
        {
            PrintWriter fout = new PrintWriter(
                    new FileWriter("poset_bug.dat"), false);
            printRoots(fout);
            fout.close();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void printRoots(PrintWriter out) {
        // Each get() call copies the root set again; the order of the lines follows the HashSet.
        for(int i = 0; i < this.get().size(); i++)
        {
            IFBase t = (IFBase)this.get().elementAt(i);
            out.println(t.toString());
        }
    }

    /**
     * Compute the amount of nodes in the poset.
     */
    public int count()
    {
        // Counts distinct nodes reachable from the roots by a breadth-first walk; colorless nodes
        // are reported and not counted, and registered nodes unreachable from every root are never
        // seen.
        int count = 0;
        LinkedList visitlist = new LinkedList();
        Set visited = new HashSet();
        visitlist.addAll(roots);
        ListIterator li;
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            if(visited.add(sub))
            {
                if(!sub.getTid().isEmpty())
                    count++;
                else
                {
                    System.out.println("Found a colorless node in poset count");
                    System.out.println("Pre:" + getPre(sub));
                    System.out.println("------------------");
                    System.out.println("Anc:" + getSuccessor(sub));
                    System.out.println("------------------");
                    if(templates.get(sub.getCoverId()) != null)
                        System.out.println("In templates");
                    else
                        System.out.println("NOT in templates");
                }
                visitlist.addAll(getSuccessor(sub));
            }
        }
        return count;
    }

    /**
     * Render the poset as an HTML page.
     */
    public String getHTMLOutput()
    {
        // Breadth-first from the roots; visited ensures printHtml renders each node once.
        StringBuffer buf = new StringBuffer();
        buf.append("<html><body>");
        LinkedList visitlist = new LinkedList();
        Set visited = new HashSet();
        visitlist.addAll(roots);
        ListIterator li;
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            if(visited.add(sub))
            {
                printHtml(sub, buf);
                visitlist.addAll(getSuccessor(sub));
            }
        }
        buf.append("</body></html>");
        return buf.toString();
    }

    /**
     * Print out a IFBase structure one node at a time in html format.
     */
    void printHtml(IFBase n, StringBuffer buf)
    {
        // n must implement ITemplate. A node without successors is printed alone in a shaded
        // table; otherwise one table per successor shows the node, an arrow and the successor, so
        // a node appears once per outgoing edge. An exception while rendering successors is
        // printed and ends the loop for that node.
        Filter f = null;
        String s1 = "";
        ITemplate t = (ITemplate)n;
        s1 = ManagementUI.printFilterTable(t);
        Vector v = getPre(n);
        Vector b = getSuccessor(n);
        if(b == null || b.size() == 0)
        {
            buf.append("<table bgcolor=\"#AAAAAF\"><tr><td>");
            buf.append(s1 + "<br>");
            buf.append("</td></tr></table>");
        } else
        {
            try
            {
                for(int i = 0;i < b.size();i++)
                {
                    IFBase n2 = (IFBase)b.elementAt(i);
                    if(n2 instanceof ITemplate)
                    {
                        ITemplate t2 = (Template)n2;
                        String s2 = ManagementUI.printFilterTable(t2);
                        buf.append("<table><tr><td>");
                        buf.append(s1 + "</td><td>");
                        buf.append("</td><td>--></td><td>");
                        buf.append(s2);
                        buf.append("</td></tr></table>");
                    }
                }
            } catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Print out a IFBase structure one node at a time.
     */
    public void print(PrintWriter out) throws IOException
    {
        // Breadth-first from the roots; visited ensures each node's lines are written once even
        // when it has several predecessors.
        LinkedList visitlist = new LinkedList();
        Set visited = new HashSet();
        visitlist.addAll(roots);
        ListIterator li;
        while((li = visitlist.listIterator()).hasNext())
        {
            IFBase sub = (IFBase)li.next();
            li.remove();
            // if the set "visited" did not already contain this node
            if(visited.add(sub))
            {
                printDotFull(sub, out);
                visitlist.addAll(getSuccessor(sub));
            }
        }
    }

}
