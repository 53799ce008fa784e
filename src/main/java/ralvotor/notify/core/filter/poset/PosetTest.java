/*
 * Tests several filter-covering structures against each other and against brute-force matching:
 * this instance as the first forest, two BalancedFilterForest instances and a Poset. The run*
 * suites set shared flags and sweep interface counts or template counts through
 * testForestAndPoset. For each replication that method builds two random template sets and fills
 * every structure with the first set. It checks matching of 100 random notifications, then
 * replaces each first-set template by the second-set template at the same index and checks again.
 * Root set sizes must agree across structures, and with forwards computation on, incremental
 * forwards sets are compared with ones recomputed from all nodes. An optional buffer layer, kept
 * per color in bufferRoots, keeps out templates already covered by a buffered root and is cleared
 * before each structure is filled.
 */
package ralvotor.notify.core.filter.poset;

import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.IFBase;
import ralvotor.notify.core.filter.merge.MergingService;
import ralvotor.notify.core.filter.poset.forwards.ForestForwardsSet;
import ralvotor.notify.core.filter.poset.forwards.ForwardsSet;
import ralvotor.notify.core.filter.poset.forwards.PosetForwardsSet;
import ralvotor.notify.core.filter.test.FilterServiceTestDriver;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Extends FilterForest so that this instance itself is the first structure under test; the
 * inherited add, remove, get, reset and testColorIndex are called on it directly. The flags below
 * are instance fields, so settings made by one suite carry over into later calls on the same
 * object.
 */
public class PosetTest extends FilterForest{

    // number of replication for different poset sizes
    public int REPLICATIONS = 4;
    // uniform/variable filter length
    public boolean VARIABLE = true;
    // replacement templates use their own interfaces (iface2_*)
    public boolean NEWIFACEADD = false;
    public String DRIVEANDPATH = null;
    // Test performance with a buffer layer
    public boolean USE_BUFFER = false;
    // Compute average / covering relations in a distributed system
    public boolean USE_DISTRIBUTED = false;
    
    // Reduce the templates of each interface to their minimal cover
    public boolean MINIMIZE_POSETS = false;
    
    // should we test forwards sets?
    public boolean COMPUTE_FORWARDS = false;
    /**
     * Checks forwards sets after every single add or replacement; it reads the incremental
     * trackers, which are only created when COMPUTE_FORWARDS is also true.
     */
    public boolean TEST_FORWARDS = false;
    
    // local clients enabled
    public boolean USE_LOCAL_CLIENTS = false;

    /**
     * Buffer layer state: maps each color (an interface name) to the HashSet of templates
     * currently held as buffer roots for it; filled by bufferLayerAdd and bufferLayerAddAfterDel
     * and emptied by resetBuffer.
     */
    HashMap bufferRoots = new HashMap();
    
    // limit number of eligible brokers to this number
    public int LIMIT_BROKERS = -1;
    
    
    /**
     * Runs the four suites on one shared instance in this order; the first suite that returns
     * false prints which one failed and ends the process with exit status 0. Each suite sets its
     * own flags at its start, since values left by the previous suite persist.
     */
    public static void main(String args[]) {
        PosetTest p = new PosetTest();
        if (!p.runHierarchicalTest(2)) {
            System.out.println("Hierarchical test failed");
            System.exit(0);
        } else {
            System.out.println("Hierarchical test ok");
        }
        // runDistTestLocal sets LIMIT_BROKERS to 4 and restores -1 before returning true, so
        // runDistTest below sees an unlimited neighbour list.
        if (!p.runDistTestLocal(2)) {
            System.out.println("Distributed (peer-to-peer) test failed");
            System.exit(0);
        } else {
            System.out.println("Distributed (peer-to-peer) test ok");
        }
        
        if (!p.runDistTest(2)) {
            System.out.println("Distributed (peer-to-peer) test failed");
            System.exit(0);
        } else {
            System.out.println("Distributed (peer-to-peer) test ok");
        }
        
        
       if (!p.runLocalTest()) {
            System.out.println("Local test failed");
            System.exit(0);
        } else {
            System.out.println("Local test ok");
        }
        
    }
    
    /**
     * Counts covering relations over all ordered pairs of each vector, each template paired with
     * itself included, and prints whether the three totals agree between orig and mod. For a pair
     * where A covers B but not the reverse, (A, B) adds one to covers and (B, A) adds one to
     * covered; two mutually covering templates add to covers and identical in both orders.
     */
    private void testCovering(Vector orig, Vector mod) {
        int covers=0;
        int covered=0;
        int identical=0;
        
        int covers2=0;
        int covered2=0;
        int identical2=0;
        
        for(int i=0;i<orig.size();i++) {
            Template t = (Template)orig.elementAt(i);
            for (int j=0;j<orig.size();j++) {
                Template t2 = (Template)orig.elementAt(j);
                if (t.covers(t2)) {
                    covers++;
                    if (t2.covers(t)) {
                        identical++;
                    }
                } else if (t2.covers(t)) {
                    covered++;
                }
            }
        }
        
        for(int i=0;i<mod.size();i++) {
            Template t = (Template)mod.elementAt(i);
            for (int j=0;j<mod.size();j++) {
                Template t2 = (Template)mod.elementAt(j);
                if (t.covers(t2)) {
                    covers2++;
                    if (t2.covers(t)) {
                        identical2++;
                    }
                } else if (t2.covers(t)) {
                    covered2++;
                }
            }
        }        
        
        System.out.println("Covers " + covers + " covered " + covered + " identical " + identical);            
        System.out.println("Covers2 " + covers2 + " covered2 " + covered2 + " identical2 " + identical2);                    
        // Only the totals are compared, so two vectors with different templates but the same
        // counts still pass.
        if ((covers==covers2) && (covered==covered2) && (identical==identical2)) {
            System.out.println("Cover test ok");
        } else {
            System.out.println("Cover test failed");
        }
        
    }
    
    /**
     * Buffered distributed suite with incremental forwards sets: 500 fixed-length templates over
     * dim value fields, with the interface count swept from 3 to 15, once with all interfaces in
     * the neighbour list and once with local clients taking one of them.
     */
    public boolean runDistTest(int dim) {
        boolean ret = true;
        System.out.println("******************************************");
        USE_BUFFER = true;
        USE_DISTRIBUTED = true;
        VARIABLE = false;
        COMPUTE_FORWARDS = true;
        USE_LOCAL_CLIENTS = false;
        // Ten replications per round; each replication draws fresh random templates and
        // notifications.
        REPLICATIONS = 10;
        System.out.println("******************************************");        
        for(int k=3; k<=15; k++) {
            System.out.println("Testing: round " + k);
            // Arguments are count 500, filter type 0, dim fields, 100 filter names, equ true
            // (which sets the driver's RANGE_ONLY) and k interfaces; with k=3 templates go to
            // iface0, iface1, iface2, iface0 and so on by index modulo 3.
            ret=testForestAndPoset(500,0,dim,100,true,k);
            if (!ret) {
                return ret;
            }            
        }
        System.out.println("******************************************");
        // With local clients on, testForestAndPoset drops one name from the neighbour list, so k=3
        // gives only iface0 and iface1 as neighbours while templates still use all three
        // interfaces.
        USE_LOCAL_CLIENTS = true;
        for(int k=3; k<=15; k++) {
            System.out.println("Testing: round " + k);
            ret=testForestAndPoset(500,0,dim,100,true,k);
            if (!ret) {
                return ret;
            }            
        }
        System.out.println("******************************************");
        return ret;
    }
    
    /**
     * Like the local-client half of runDistTest, but sweeps 10 to 100 interfaces in steps of 10
     * while LIMIT_BROKERS fixes the neighbour list at four names, so only the number of template
     * interfaces grows.
     */
    public boolean runDistTestLocal(int dim) {
        boolean ret = true;
        System.out.println("******************************************");
        USE_BUFFER = true;
        USE_DISTRIBUTED = true;
        VARIABLE = false;
        COMPUTE_FORWARDS = true;
        USE_LOCAL_CLIENTS = false;
        REPLICATIONS = 10;
        System.out.println("******************************************");        
        // Start local clients
        USE_LOCAL_CLIENTS = true;
        LIMIT_BROKERS=4;        
        for(int k=10; k<=100; k+=10) {
            System.out.println("Testing: round " + k);
            ret=testForestAndPoset(500,0,dim,100,true,k);
            if (!ret) {
                return ret;
            }            
        }
        System.out.println("******************************************");
        // Restores the unlimited neighbour list for later suites; an early return above would
        // leave the limit at 4.
        LIMIT_BROKERS=-1;
        return ret;
    }
    
    /**
     * Buffered distributed-style run without forwards sets: first sweeps 3 to 15 interfaces with
     * 500 templates, then keeps 4 interfaces and sweeps the template count from 100 to 500 in
     * steps of 100.
     */
    public boolean runHierarchicalTest(int dim) {
        boolean ret = true;
        System.out.println("******************************************");
        USE_BUFFER = true;
        USE_DISTRIBUTED = true;
        VARIABLE = false;
        COMPUTE_FORWARDS = false;
        USE_LOCAL_CLIENTS = false;
        REPLICATIONS = 10;
        System.out.println("******************************************");        
        for(int k=3; k<=15; k++) {
            System.out.println("Testing: round " + k);
            ret=testForestAndPoset(500,0,dim,100,true,k);
            if (!ret) {
                return ret;
            }            
        }
        System.out.println("******************************************");        
        for(int k=100; k<=500; k+=100) {
            System.out.println("Testing: round " + k);
            // Here count changes and ifaces stays at 4, so with k=100 each interface receives 25
            // templates.
            ret=testForestAndPoset(k,0,dim,100,true,4);
            if (!ret) {
                return ret;
            }            
        }
        System.out.println("******************************************");                
        return ret;
    }
    
   /**
    * Local suite with no buffer, no distributed redundancy removal and no forwards sets, where
    * replacement templates go to their own iface2_ interfaces. It runs four sweeps of k from 50 to
    * 500: one template per interface, 500 templates over k interfaces, the first sweep again with
    * three fields, and that one again with variable-length templates. NEWIFACEADD goes back to
    * false only when all sweeps pass.
    */
   public boolean runLocalTest() {

        boolean ret = true;
        
        NEWIFACEADD = true;
        REPLICATIONS = 5;
        VARIABLE = false;
        
        // Passed as equ; it turns on the driver's static RANGE_ONLY, which stays on for the rest
        // of the process because nothing here sets it back.
        boolean rangeOnly = true;

        // Don't use these in the local case
        USE_BUFFER = false; 
        USE_DISTRIBUTED = false;
        COMPUTE_FORWARDS = false;
        USE_LOCAL_CLIENTS = false;
        
        for(int k=50; k<=500; k+=50) {
            System.out.println("Testing: template count: " + k);
            // count and ifaces are both k, so every template gets its own interface and the checks
            // guarded by ifaces==temps.size() in testForestAndPoset are active.
            ret=testForestAndPoset(k,0,2,100,rangeOnly,k);
            if (!ret) {
                return ret;
            }            
        }

        for(int k=50; k<=500; k+=50) {
            System.out.println("Testing: template count: " + k);
            // Fixed 500 templates over k interfaces: k=50 puts 10 templates on each interface,
            // k=500 puts one on each.
            ret=testForestAndPoset(500,0,2,100,rangeOnly,k);
            if (!ret) {
                return ret;
            }            
        }

        for(int k=50; k<=500; k+=50) {
            System.out.println("Testing: template count: " + k);
            ret=testForestAndPoset(k,0,3,100,rangeOnly,k);
            if (!ret) {
                return ret;
            }            
        }

        // From here the driver's variable-template generator is used instead of the fixed-schema
        // one.
        VARIABLE = true;
        for(int k=50; k<=500; k+=50) {
            System.out.println("Testing: template count: " + k);
            ret=testForestAndPoset(k,0,3,100,rangeOnly,k);
            if (!ret) {
                return ret;
            }            
        }
        
        NEWIFACEADD = false;
        return ret;
    }
    
    /**
     * Reduces a template vector interface by interface: for each name prefix+0 to
     * prefix+(ifaces-1) it loads the templates carrying that name into a fresh FilterForest and
     * keeps what that forest's get() returns, the set this class reports as its root set.
     * Templates whose interface is outside that range are dropped. Any exception prints its trace
     * and ends the process.
     */
    public Vector getMinimalCover(Vector a, String prefix, int ifaces) {
        Vector ret = new Vector();
        
        try {
            for (int i=0;i<ifaces;i++) {
                Vector temp = new Vector();
                for (int j=0;j<a.size();j++) {
                    Template t = (Template)a.elementAt(j);
                    // Exact string equality on the full name, so with prefix iface and ifaces=3
                    // only iface0, iface1 and iface2 are collected.
                    if (t.getInterface().equals(prefix + i)) {
                        temp.add(t);
                    }
                }
                // A new forest for each interface, so each partial result depends only on that
                // interface's templates.
                FilterForest ps=new FilterForest();
                try {
                    ps.add(temp);
                } catch (PosetException pe) {
                    pe.printStackTrace();
                    System.exit(0);
                }
                ret.addAll(ps.get());
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        return ret;
    }
    
    /**
     * Core check, repeated REPLICATIONS times: builds two template sets of count each and fills
     * this forest, a BalancedFilterForest, a second BalancedFilterForest and a Poset in turn. Each
     * structure is checked for matching after the adds and after each first-set template has been
     * replaced by its second-set counterpart. type and fields shape the schema, names sets the
     * driver's FILTERNAMES, and ifaces is how many interfaces the templates are spread over. ret
     * stays true; a failed check prints a message, and for some checks it also ends the process
     * with System.exit(0).
     */
    public boolean testForestAndPoset(int count, int type, int fields, int names, boolean equ, int ifaces) {
        
        boolean ret = true;
        reset();                        
        
        Vector schema = new Vector();
        
        // Single schema template: filters val0..val{fields-1} of the given type with empty values,
        // plus a filter named type of kind 3 with a fixed value; e.g. fields=2 gives val0, val1
        // and type.
        Template tm = new Template();
        for (int i=0;i<fields; i++) {
            tm.addFilter(new Filter("val" + i,type,""));
        }
        tm.addFilter(new Filter("type",3,"koe"));
        schema.add(tm);
                
        FilterServiceTestDriver driver = new FilterServiceTestDriver(false);
        if (equ) {
            // Static driver setting; a false equ does not clear a true value left by an earlier
            // call.
            FilterServiceTestDriver.RANGE_ONLY = true;
        }
        FilterServiceTestDriver.FILTERNAMES = names;
        FilterServiceTestDriver.TEMPLATEFIELDS = fields;
        driver.populateFields();
        for (int test = 0; test < REPLICATIONS; test++) {
            System.out.println("Replication: " + test);
                        
            Vector temps = null;
            if (!VARIABLE) {
                temps = driver.createTemplatesUsingSchemas(count, schema);
            } else {
                temps = driver.createVariableTemplatesUsingSchemas(count, schema);
            }

            
            // Second set from the same generator and the same count; element i replaces element i
            // of the first set in the add/remove phases.
            Vector temps2 = null;
            if (!VARIABLE) {
                temps2 = driver.createTemplatesUsingSchemas(count, schema);
            } else {
                temps2 = driver.createVariableTemplatesUsingSchemas(count, schema);
            }
            
            for (int i = 0; i < temps.size(); i++) {
                Template t = (Template) temps.elementAt(i);
                // Interfaces are assigned round-robin by index, so element i of both sets uses
                // index i % ifaces; e.g. with ifaces=4, element 6 goes to iface2, and its
                // replacement to iface2_2 when NEWIFACEADD is on.
                t.setInterface("iface" + (i % ifaces));
                Template t2 = (Template) temps2.elementAt(i);
                if (NEWIFACEADD) {
                    t2.setInterface("iface2_" + (i % ifaces));
                } else {
                    t2.setInterface("iface" + (i % ifaces));
                }
            }            
            
            // Neighbour list for forwards-set computation, separate from the interfaces templates
            // carry: it always uses the iface prefix, even when replacements use iface2_ names.
            Vector ifaceSet = new Vector();
            int ifaceCount = ifaces;
            // Local clients take up one of the interfaces
            if (USE_LOCAL_CLIENTS) {
                ifaceCount --;
            }
            // A limit overrides the local-client reduction; e.g. ifaces=50 with local clients
            // gives 49 names, but LIMIT_BROKERS=4 gives 4.
            if (LIMIT_BROKERS>-1) {
                ifaceCount=LIMIT_BROKERS;
            }
            for(int i=0;i<ifaceCount;i++) {
                ifaceSet.add("iface" + i);
            }
            System.out.println("IfaceSet size: " + ifaceSet.size());
            
            // Minimizing is skipped when each template has its own interface, since a lone
            // template per interface cannot be reduced further.
            if ((MINIMIZE_POSETS) && (ifaces!=temps.size())) {
                temps=getMinimalCover(temps,"iface",ifaces);
                if (NEWIFACEADD) {
                    temps2 = getMinimalCover(temps2,"iface2_",ifaces);
                } else {
                    temps2 = getMinimalCover(temps2,"iface",ifaces);
                }
                // The later loops read temps2 at every index of temps, so temps must be the
                // shorter vector; after minimizing, the two sets can differ in length.
                if (temps.size()>temps2.size()) { // swap
                    Vector temps4 = temps2;
                    temps2 = temps;
                    temps = temps4;
                }
            }
            
            // 100 random notifications built from the schema
            Vector notifications = new Vector();
            // Exactly 100 notifications, matching the fixed length of ifaceTest and
            // matchCheckTable below; with a one-element schema the random index is always 0.
            for (int j=0;j<100;j++) {
                
                int i = (int)(Math.random()*schema.size());                
                Template schem = (Template) schema.elementAt(i);
                notifications.add(driver.getNotificationUsingSchema(schem));
            }
            
            reset();
            
            int poset_size1=0;
            int poset_size2=0;
            int poset_size3=0;
            int poset_size4=0;
            
            int poset_size11=0;
            int poset_size22=0;
            int poset_size33=0;
            int poset_size44=0;
            
            reset();
            // Buffer roots left from an earlier replication could keep templates out of this
            // forest, so they are cleared before its adds.
            if (USE_BUFFER) {
                resetBuffer();
            }
            
            SIBLING_PURITY_ON_ELIMINATE=false;
            SKIP_SIBLING_PURITY = true;
            
            for (int i = 0; i < temps.size(); i++) {
                Template t = (Template) temps.elementAt(i);
                // The interface is the color passed to add and the key of the buffer map, so a
                // null here ends the run before anything is added.
                if (t.getInterface()==null) {
                    System.out.println("Fatal: interface was null before addition!");
                    System.exit(0);
                }
                try {
                    if (USE_BUFFER) {
                        // The template reaches the forest only if no still-removable buffer root
                        // of the same interface covers it.
                        boolean b = bufferLayerAdd(t,this,t.getInterface());                
                        if (b) {
                            add(t, t.getInterface());
                        }
                    } else {                        
                        add(t,t.getInterface());
                    }
                } catch (PosetException pe) {
                    pe.printStackTrace();
                    System.exit(0);
                }
            }              
            
            System.out.println("Forest after add: " + get().size());
            
            // Root set size after the adds; it must equal the sizes from the second forest and the
            // Poset at the end of the replication.
            poset_size1 = get().size();
            if (!testColorIndex()) {System.exit(0);}            
            
            // Expected results by brute force: for each notification, the distinct interfaces of
            // first-set templates that match it and their count; matchTest compares every
            // structure's post-add results with these.
            Vector[] ifaceTest = new Vector[100];
            int[] matchCheckTable = new int[100];            
            for (int p = 0; p < notifications.size(); p++) {
                Notification n = (Notification) notifications.elementAt(p);
                
                Vector ifs = new Vector();
                // count separate ifaces
                for(int k = 0; k < temps.size(); k++) {
                    Template tz = (Template) temps.elementAt(k);
                    // Brute-force match over every first-set template, including any that the
                    // buffer kept out of the forest.
                    if (tz.match(null,n)) {
                        if (!ifs.contains(tz.getInterface())) {
                            ifs.add(tz.getInterface());
                        }
                    }
                }
                
                ifaceTest[p]=ifs;
                matchCheckTable[p]=ifs.size();
            }                        
            
            System.out.println("Testing matching for add");
            matchTest(notifications,this,matchCheckTable,ifaceTest);            

            System.out.println("Starting add/remove matching");
            
            // Replacement phase: removes template i and adds template i of the second set before
            // moving to i+1, so the forest holds a changing mix of both sets.
            for(int i=0;i<temps.size();i++) {

                Template t = (Template)temps.elementAt(i);

                    long size = nodes.size();
                    try {                        
                        // POSET_ERROR marks a removal that found nothing; it is reported only when
                        // each template has its own interface.
                        if (remove(t,t.getInterface())==FilterForest.POSET_ERROR) { 
                            if (ifaces==temps.size()) {
                                System.out.println("Forest: Template was not found in remove test: " + t.getInterface());
                                System.out.println(t.getTid());
                            }
                        }
                    } catch (PosetException pe) {
                         pe.printStackTrace();
                         System.exit(0);
                    }
                                
                size = nodes.size();
                
                Template t2 = (Template)temps2.elementAt(i);
                
                    try {                        
                        if (USE_BUFFER) {
                            // The after-delete buffer variant also evicts buffer roots that the
                            // replacement covers.
                            boolean b = bufferLayerAddAfterDel(t2,this,t2.getInterface());                
                            if (b) {
                                add(t2, t2.getInterface());
                            }
                        } else {                            
                            add(t2,t2.getInterface());     
                        }
                    } catch (PosetException pe) {
                         pe.printStackTrace();
                         System.exit(0);
                    }                
            }
            
                // With one template per interface or separate iface2_ interfaces, results are
                // checked against the second set directly; otherwise they are checked against the
                // templates the forest itself reports holding.
                if ((ifaces==temps2.size()) || (NEWIFACEADD)) {
                    testAddRemoveMatching(notifications,this,temps2);
                } else {
                    testAddRemoveMatching(notifications,this,getAllAsTemplates());
                }

            System.out.println("** Root after add/remove:" + get().size());                       
            
            poset_size11 = get().size();
            if (!testColorIndex()) {System.exit(0);}                        
            
            // Forest2 BEGIN
            System.out.println("Add test for forest2");            
            // Second structure; it gets REMOVE_ALL_REDUNDANCY with USE_DISTRIBUTED and
            // NO_COVERED_UPDATES with USE_BUFFER, both set before any add.
            BalancedFilterForest bff = new BalancedFilterForest();
            if (USE_DISTRIBUTED) {
                bff.REMOVE_ALL_REDUNDANCY = true;
            }
            if (USE_BUFFER) {
                // Cleared again so the buffer roots gathered while filling the first forest do not
                // gate this structure's adds.
                resetBuffer();
                bff.NO_COVERED_UPDATES = true;
            }
            
            ForestForwardsSet fw_forest = null;
            if (COMPUTE_FORWARDS) {
                // Created before the adds and given the neighbour list; NONCOMPLETE is a static
                // flag set false here and true later for the third forest, so whichever was set
                // last applies.
                fw_forest = new ForestForwardsSet(bff,ifaceSet);                                
                ForestForwardsSet.NONCOMPLETE = false;                
            }
            // total_dist_updates counts templates actually passed to the structure; temp_cost is
            // the running sum of naive forwards-set sizes that is compared with the incremental
            // total.
            int total_dist_updates=0;
            int temp_cost=0;
                    
            for (int i = 0; i < temps.size(); i++) {
                Template t = (Template) temps.elementAt(i);
                try {
                    if (USE_BUFFER) {
                        long add_time = System.currentTimeMillis();
                        boolean b = bufferLayerAdd(t,bff,t.getInterface());
                        if (b) {                            
                            total_dist_updates++;
                            bff.add(t,t.getInterface());
                        }
                    } else {                
                         bff.add(t, t.getInterface());
                    }
                    
                    // Per-add check: the forwards set of t recomputed from all nodes must equal,
                    // as a set, the incremental one stored under t's cover id, and a missing entry
                    // on either side counts as empty. Needs COMPUTE_FORWARDS, which creates
                    // fw_forest.
                    if (TEST_FORWARDS) {
                        // Run tests for this filter.
                        Hashtable forwardsSet = ForwardsSet.computeForwardsSet(bff.getAllNodes(),ifaceSet);
                        
                        Vector v = (Vector)forwardsSet.get(t);
                        // poset incr
                        Hashtable fw = fw_forest.get();
                        Vector v2 = (Vector)fw.get(t.getCoverId());
                        if (v==null) { v=new Vector(); }
                        if (v2==null) { v2 = new Vector(); }
                        // Mutual containment compares the vectors as sets, ignoring order; e.g.
                        // [iface0, iface1] and [iface1, iface0] pass.
                        if (!((v.containsAll(v2)) && (v2.containsAll(v)))) {
                            // On failure it prints the node's parent, every node covering t with
                            // its incremental forwards set, and the parent's children, then
                            // recomputes the naive set for t alone before exiting.
                            System.out.println("Forwards set error for forest");
                            System.out.println("Naive:" + v);
                            System.out.println("Forest:" + v2);
                            Node xf = bff.lookupNode(t);
                            System.out.println("Root filter: " + xf.getParent());
                            System.out.println("Failing filter:" + xf.getData());
                            if (xf.getParent()!=null) {
                                System.out.println("Root filter data: " + xf.getParent().getData());
                            }
                            System.out.println("Covering nodes");
                            Template t2 = t;
                             for (int zi=0;zi<bff.getAllNodes().size();zi++) {
                                 IFBase y = (IFBase)bff.getAllNodes().elementAt(zi);
                                 if (y.covers(t2)) {
                                     System.out.println(y);
                                     Vector v3 = (Vector)fw.get(y.getCoverId());
                                     if (y==t2) {
                                         System.out.println("Non-applicable: Forwards set:" + v3);
                                     } else {
                                         System.out.println("Applicable: Forwards set:" + v3);
                                     }
                                     System.out.println("Tid:" + y.getTid());
                                     System.out.println("---------");
                                 }
                             }
                            Vector c = xf.getParent().getChildren();
                            System.out.println("--\nChildren test -------\n");
                            System.out.println("Parent's children set contains current:"+c.contains(xf));
                            for (int zi=0;zi<c.size();zi++) {
                                Node y = (Node)c.elementAt(zi);
                                System.out.println(y.getData());
                            }
                            forwardsSet = ForwardsSet.computeForwardsSet(bff.getAllNodes(),ifaceSet, t2);
                            System.exit(0);                         
                        } else {
    
                            System.out.println("--------- FW temp cost : " + temp_cost + " / forest " + fw_forest.getTotal());
                            System.out.println("Cost v:" + v.size());
                            if (v!=null) {
                                // Running cost: after adds whose naive forwards sets have sizes 3
                                // and 2, temp_cost is 5, and the incremental total must also be 5.
                                temp_cost+=v.size();
                            }
                            if  (temp_cost!=fw_forest.getTotal()) {
                                System.out.println("Cost error");
                                System.out.println("--------- FW temp cost : " + temp_cost + " / forest " + fw_forest.getTotal());                                
                                
                                //test purity, find root filter
                                Node xf = bff.lookupNode(t);
                                System.out.println("Root filter: " + xf.getParent());
                                if (xf.getParent()!=null) {
                                    System.out.println("Root filter data: " + xf.getParent().getData());
                                }
                                System.out.println("Naive:" + v);
                                System.out.println("Forest:" + v2);
                                System.out.println("Node: " + t);
                                int xx = bff.testSiblingPurity(xf.getParent());
                                // Bench all nodes for covering
                                
                                 System.out.println("Covering nodes");
                                 Template t2 = t;
                                 for (int zi=0;zi<bff.getAllNodes().size();zi++) {
                                     IFBase y = (IFBase)bff.getAllNodes().elementAt(zi);
                                     if (y.covers(t2)) {
                                         System.out.println(y);
                                         Vector v3 = (Vector)fw.get(y.getCoverId());
                                         System.out.println("Forwards set:" + v3);
                                         System.out.println("---------");
                                     }
                                 }
                                
                                System.exit(0);                                
                            }
                        }
                    }
                } catch (PosetException pe) {
                    pe.printStackTrace();
                    System.exit(0);
                }
            }             
                            
            if (COMPUTE_FORWARDS) {
                // After all adds the forest tracker is checked in full against a fresh
                // computation, then its total is reset so the add/remove phase counts from 0, like
                // temp_cost.
                if (!compareForwardsSets(bff.getAllNodes(),ifaceSet,fw_forest,null)) {
                    System.out.println("Fatal error forest2: forwards sets differ");
                    System.out.println(fwComparisonResult);
                    System.exit(0);
                }
                fw_forest.resetTotal();
            }
            
            System.out.println("Forest2 after add: " + bff.get().size());
            
            poset_size2 = bff.get().size();
            
            // Test match after addition for forest2
            matchTest(notifications, bff, matchCheckTable, ifaceTest);     
            
            if (!bff.testColorIndex()) {System.exit(0);}                        
            
            System.out.println("Add/remove test for forest2");
            
            total_dist_updates=0;
            temp_cost=0;
            Hashtable temp_fw = new Hashtable();
            for(int i=0;i<temps.size();i++) {
                
                Template t = (Template)temps.elementAt(i);                                
                int countd=0;
                // The naive table is captured before the removal because computeForwardsSetRemove
                // receives it together with the removed template; the count it returns, countd, is
                // added to temp_cost.
                if (TEST_FORWARDS) {
                    // Brute-force remove test
                    
                    temp_fw = ForwardsSet.computeForwardsSet(bff.getAllNodes(),ifaceSet);
                }
                
                    boolean remove_ok = true;
                    try {                        
                        // remove_ok stays true unless POSET_ERROR comes back, and only a
                        // successful removal adds to temp_cost.
                        if (bff.remove(t,t.getInterface())==FilterForest.POSET_ERROR) {
                            remove_ok=false;
                            if (ifaces==temps.size()) {
                                System.out.println("Forest2: Template was not found in remove test");
                            }
                        }                        
                    }catch (PosetException pe) {
                         pe.printStackTrace();
                         System.exit(0);
                    }                                                        
                   
                    if (TEST_FORWARDS) {
                        if (remove_ok) {
                            // remove with incr:
                            countd = ForwardsSet.computeForwardsSetRemove(
                               bff.getAllNodes(), ifaceSet,
                               t,
                               temp_fw);
                            
                            temp_cost+=countd;                                
                        } 
                                                                                                                                                                                          
                        System.out.println("*****************************************");                                            
                    }

                Template t2 = (Template)temps2.elementAt(i);                

                    try {                        
                        if (USE_BUFFER) {
                            long add_time = System.currentTimeMillis();
                            // Buffered replacements go through addAfterDel; unbuffered ones
                            // through plain add.
                            boolean b = bufferLayerAddAfterDel(t2,bff,t2.getInterface());                
                            if (b) {                                
                                total_dist_updates++;
                                bff.addAfterDel(t2, t2.getInterface());
                            }
                        } else {
                            bff.add(t2,t2.getInterface());            
                        }
                    } catch (PosetException pe) {
                         pe.printStackTrace();
                         System.exit(0);
                    }
                
                // After each replacement, the running total of removal counts plus the naive
                // forwards-set sizes of new templates must equal the incremental total; e.g. a
                // removal counted as 2 followed by a replacement whose naive set has 3 neighbours
                // gives 5.
                if (TEST_FORWARDS) {
                    Hashtable forwardsSet = ForwardsSet.computeForwardsSet(bff.getAllNodes(),ifaceSet);
                    
                    Vector v = (Vector)forwardsSet.get(t2);
                    if (v!=null) {
                        temp_cost+=v.size();
                    }

                     System.out.println("--------- FW temp cost : " + temp_cost + " / forest2 " + fw_forest.getTotal());
                     System.out.println("---------------------------------------");
                     
                     if ( temp_cost!=fw_forest.getTotal()) {
                         System.out.println("Cost error for add/remove (forest2)");
                         System.out.println("countd:" + countd);
                         System.out.println("--------- FW temp cost : " + temp_cost + " / forest2 " + fw_forest.getTotal());
                         System.exit(0);
                     }                
                }
            }
            
            if (!bff.testColorIndex()) {System.exit(0);}                            
            
            if ((ifaces==temps2.size()) || (NEWIFACEADD)) {
                testAddRemoveMatching(notifications, bff, temps2);
            } else {
                testAddRemoveMatching(notifications, bff, bff.getAllAsTemplates());
            }            
            System.out.println("** forest2 root after add/remove:" + bff.get().size());
            
            poset_size22 = bff.get().size();
            
            // Forest2 END
            

            // Forest3 BEGIN
            BalancedFilterForest mergef = new BalancedFilterForest();
            // Third structure, configured like the second; with COMPUTE_FORWARDS its tracker runs
            // in NONCOMPLETE mode, and its sets are not compared, only its total is reset after
            // the replacements.
            if (USE_DISTRIBUTED) {
                mergef.REMOVE_ALL_REDUNDANCY = true;
            }
            if (USE_BUFFER) {
                resetBuffer();
                mergef.NO_COVERED_UPDATES = true;
            }           
            ForestForwardsSet fw_forest2=null;
            if (COMPUTE_FORWARDS) {
                // Create incremental forest set
                fw_forest2 = new ForestForwardsSet(mergef,ifaceSet);              
                ForestForwardsSet.NONCOMPLETE = true;                
            }
                        
            for (int i = 0; i < temps.size(); i++) {
                Template t = (Template) temps.elementAt(i);
                try {
                    if (USE_BUFFER) {
                        boolean b = bufferLayerAdd(t,mergef,t.getInterface());
                        if (b) {
                            mergef.add(t, t.getInterface());
                        }
                    } else {
                        mergef.add(t, t.getInterface());
                    }
                } catch (PosetException pe) {
                    pe.printStackTrace();
                    System.exit(0);
                }
            }             
            
            
            System.out.println("Forest3 after add: " + mergef.get().size());
            
            poset_size4 = mergef.get().size();
            
            // Test match after addition for forest3
            matchTest(notifications, mergef, matchCheckTable, ifaceTest);     
            
            if (!mergef.testColorIndex()) {System.exit(0);}                                    

            System.out.println("Add/remove test for forest3");
            
            for(int i=0;i<temps.size();i++) {
                Template t = (Template)temps.elementAt(i);                
                try {
                    if (mergef.remove(t,t.getInterface())==FilterForest.POSET_ERROR) {
                        if (ifaces==temps.size()) {
                            System.out.println("Forest3: Template was not found in remove test");
                         }
                    }                              
                } catch (PosetException pe) {
                     pe.printStackTrace();
                     System.exit(0);                
                }                              

                Template t2 = (Template)temps2.elementAt(i);                
                try {
                    if (USE_BUFFER) {
                        boolean b = bufferLayerAddAfterDel(t2,mergef,t2.getInterface());             
                        if (b) {
                            mergef.addAfterDel(t2, t2.getInterface());
                        }
                    } else {
                        mergef.add(t2, t2.getInterface());
                    }
                    
                } catch (PosetException pe) {
                    pe.printStackTrace();
                    System.exit(0);
                }
            }             
            
            if (COMPUTE_FORWARDS) {
                fw_forest2.resetTotal();                
            }
            
            if (!mergef.testColorIndex()) {System.exit(0);}                                                
            
            if ((ifaces==temps2.size()) || (NEWIFACEADD)) {
                testAddRemoveMatching(notifications, mergef, temps2);
            } else {
                testAddRemoveMatching(notifications, mergef, mergef.getAllAsTemplates());
            }            
            System.out.println("** forest3 root after add/remove:" + mergef.get().size());
            poset_size44 = mergef.get().size();
            // Forest3 END

            Poset pos = new Poset();            
            
            // Poset phase: the same add, match and replacement steps with the buffer cleared
            // first; unlike the forests, its add and remove are called without catching
            // PosetException.
            if (USE_BUFFER) {
                resetBuffer();                
            }           
            
            PosetForwardsSet fw_poset=null;
            if (COMPUTE_FORWARDS) {
                fw_poset = new PosetForwardsSet(pos,ifaceSet);
            }
            temp_cost = 0;
            total_dist_updates=0;
            for(int i=0;i<temps.size();i++) {
                
                Template t = (Template)temps.elementAt(i);                                                

                long add_time;
                if (USE_BUFFER) {
                    add_time = System.currentTimeMillis();                        
                    boolean b = bufferLayerAdd(t,pos,t.getInterface());
                    if (b) {                            
                        total_dist_updates++;
                        pos.add(t,t.getInterface());
                    }
                } else {
                    pos.add(t,t.getInterface());
                }
                
                // Same per-add check as for the second forest, against the PosetForwardsSet; on a
                // set mismatch only the two sets are printed before exiting.
                if (TEST_FORWARDS) {
                    // Run tests for this filter.
                    Hashtable forwardsSet = ForwardsSet.computeForwardsSet(pos.getAllNodes(),ifaceSet);
                    
                    Vector v = (Vector)forwardsSet.get(t);
                    // poset incr
                    Hashtable fw = fw_poset.get();
                    Vector v2 = (Vector)fw.get(t.getCoverId());
                    if (v==null) { 
                        v=new Vector(); 
                    }
                    if (v2==null) { 
                        v2 = new Vector(); 
                    }
                    if (!((v.containsAll(v2)) && (v2.containsAll(v)))) {
                        System.out.println("Forwards set error for poset");
                        System.out.println("Naive:" + v);
                        System.out.println("Poset:" + v2);
                        System.out.println("Covering nodes");
                        System.exit(0);                         
                    } else {

                        System.out.println("--------- FW temp cost : " + temp_cost + " / poset " + fw_poset.getTotal());
                        System.out.println("Cost v:" + v.size());
                        if (v!=null) {
                            temp_cost+=v.size();
                        }
                        if  (temp_cost!=fw_poset.getTotal()) {
                            System.out.println("Cost error");
                            System.out.println("--------- FW temp cost : " + temp_cost + " / poset " + fw_poset.getTotal());                                
                            System.out.println("Naive:" + v);
                            System.out.println("Poset:" + v2);
                            
                            System.exit(0);                                
                        }
                    }
                        
                }                
            }             
            
            System.out.println("Filters poset after add: " + pos.get().size());
            
            poset_size3 = pos.get().size();
            
            matchTest(notifications, pos, matchCheckTable, ifaceTest);
            
            if (COMPUTE_FORWARDS) {
                // A null forest tracker skips that side, so only the poset's two-way equality is
                // checked here.
                if (!compareForwardsSets(pos.getAllNodes(), ifaceSet, null,fw_poset)) {
                    System.out.println("Fatal error poset: forwards sets differ");
                    System.out.println(fwComparisonResult);
                    System.exit(0);
                }
                // After add
                fw_poset.resetTotal();
            }
            
            if (!pos.testColorIndex()) {System.exit(0);}                        
                    
            System.out.println("Add/remove test with filters poset"); 
            
            total_dist_updates=0;
            temp_cost=0;
            
            for(int i=0;i<temps.size();i++) {
                Template t = (Template)temps.elementAt(i);      
                int countd = 0;
                // comparison method
                if (TEST_FORWARDS) {
                    
                    // Captured before the removal for computeForwardsSetRemove, as in the second
                    // forest.
                    temp_fw = ForwardsSet.computeForwardsSet(pos.getAllNodes(),ifaceSet);

                }                
                
                long remove_time = System.currentTimeMillis();
                boolean remove_ok=true;
                // Compared against FilterForest.POSET_ERROR in the same way as the forests'
                // removals.
                if (pos.remove(t,t.getInterface())==FilterForest.POSET_ERROR) {
                    remove_ok=false;
                    if (ifaces==temps.size()) {
                        System.out.println("Poset: Template was not found in remove test");
                    }
                }
                
                if ((TEST_FORWARDS) && (remove_ok)) {
                    countd = ForwardsSet.computeForwardsSetRemove(
                            pos.getAllNodes(), ifaceSet,
                            t,
                            temp_fw);                    
                    
                    temp_cost+=countd;                                    
                }
                
                Template t2 = (Template)temps2.elementAt(i);
                
                if (USE_BUFFER) {
                    long add_time = System.currentTimeMillis();
                    boolean b = bufferLayerAddAfterDel(t2,pos,t2.getInterface());
                    if (b) {
                         total_dist_updates++;
                        pos.add(t2,t2.getInterface());
                    }
                } else {
                    pos.add(t2,t2.getInterface());
                }
                
                if (TEST_FORWARDS) {
                    Hashtable forwardsSet = ForwardsSet.computeForwardsSet(pos.getAllNodes(),ifaceSet);                
               
                    Vector v = (Vector)forwardsSet.get(t2);
                    if (v != null) {
                        temp_cost+=v.size();
                    }
                    System.out.println("--------- FW temp cost : " + temp_cost + " / poset " + fw_poset.getTotal());
                    System.out.println("---------------------------------------");
                    if (temp_cost!=fw_poset.getTotal()) {
                        System.out.println("Cost error for add/remove (poset)");
                        System.out.println("countd:" + countd);
                        System.out.println("--------- FW temp cost : " + temp_cost + " / poset " + fw_poset.getTotal());
                        System.exit(0);
                    }                                        
                }                
            }
            
            System.out.println("** Poset root after add/remove:" + pos.get().size());
            
            poset_size33 = pos.get().size();

            if ((ifaces==temps2.size()) || (NEWIFACEADD)) {
                testAddRemoveMatching(notifications, pos, temps2);
            } else {
                testAddRemoveMatching(notifications, pos, pos.getAllAsTemplates());
            }

            if (!pos.testColorIndex()) {System.exit(0);}
            
            System.out.println("Original size: " + temps.size() + 
                    " Forest size: " + getNodeCount() + " Forest temps size: " +
                    getAllNodes().size() + " Forest2 size: " + bff.getNodeCount() + " Forest2 temps size: " + bff.getAllNodes().size() + 
                    " Forest3 size: " + mergef.getNodeCount() + " Forest3 temps size: " + mergef.getAllNodes().size() + 
                    " Poset size: " + pos.getNodeCount() + " " +
                    " Poset temps size: " + pos.getAllNodes().size()
                    );
            
            // This forest's inherited templates table is the reference for node counts; the
            // comparison runs only when each template has its own interface, and a mismatch is
            // printed without stopping.
            if ((ifaces==temps.size()) && (templates.size()!=pos.getNodeCount())) {
                System.out.println("Hashtable size incorrect with filters poset: " + templates.size() + " / " + pos.getNodeCount());
            } else {
                System.out.println("Filters poset ok");
            }
            
            if ((ifaces==temps.size()) && (templates.size()!=getNodeCount())) {
                System.out.println("Hashtable size incorrect with forest: " + templates.size() + " / " + getNodeCount());
            } else {
                System.out.println("Forest ok");
            }                                          
            
            if ((ifaces==temps.size()) && (templates.size()!=bff.getAllNodes().size())) {
                System.out.println("Hashtable size incorrect with forest2: " + templates.size() + " / " + bff.getAllNodes().size());
            } else {
                System.out.println("Forest2 ok");
            }                                          
            
            // Unconditional: this forest's node count must equal its templates table size, or the
            // run ends.
            if (getNodeCount()!=templates.size()) {
                System.out.println("Forest node count error");
                System.out.println("NodeCount:" + getNodeCount());
                System.out.println("Templates:" + templates.size());
                System.exit(0);
            }
            
            // Add-phase root sizes of this forest, the second forest and the Poset must all agree.
            if (poset_size1!=poset_size2) {
                System.out.println("Add test root set size error");
                System.out.println("Forest1: " + poset_size1);
                System.out.println("Forest2: " + poset_size2);
                System.exit(0);
            }

            if (poset_size1!=poset_size3) {
                System.out.println("Add test root set size error");
                System.out.println("Forest1: " + poset_size1);
                System.out.println("Filters poset: " + poset_size3);
                System.exit(0);
            } else {
                System.out.println("Add-test root set size ok");
            }
            
            // After the replacements the poset's nodes are compared with both incremental
            // trackers; a difference is printed but does not stop the run.
            if (COMPUTE_FORWARDS) {
                System.out.println("-- testing forwards sets after add/del");
                if (!compareForwardsSets(pos.getAllNodes(), ifaceSet, fw_forest, fw_poset)) {
                    System.out.println("Fatal error: forwards sets differ");
                    System.out.println(fwComparisonResult);
                }
            } 
            
            // Add/remove root sizes are compared only between the second forest and the Poset; on
            // a mismatch, non-covered counts from MergingService and a plain-vector replay in
            // testElimination are printed before exiting.
            if (poset_size22!=poset_size33) {
                System.out.println("Add/remove test root set size error");
                System.out.println("Forest1: " + poset_size11);
                System.out.println("Forest2: " + poset_size22);                                
                System.out.println("Poset size:" + poset_size33);
                System.out.println("Forest1 size:" + templates.size());
                System.out.println("Forest2 size:" + bff.getAllNodes().size());
                System.out.println("Poset size:" + pos.getNodeCount());
                Vector set1 = getAllAsTemplates();
                Vector set2 = bff.getAllAsTemplates();
                Vector set3 = pos.getAllAsTemplates();
                Vector noncovered1 = MergingService.get().getNonCovered(set1);
                Vector noncovered2 = MergingService.get().getNonCovered(set2);
                Vector noncovered3 = MergingService.get().getNonCovered(set3);
                System.out.println("Forest1 noncovered: " + noncovered1.size());
                System.out.println("Forest2 noncovered: " + noncovered2.size());
                System.out.println("Poset size noncovered:" + noncovered3.size());
                
                testElimination(temps,temps2);
                
                System.exit(0);
            } else {
                System.out.println("Add/remove test root set size ok");
            }
            
        }

        // Always true here; problems are reported by output or by ending the process.
        return ret;
    }

    /**
     * Report text of the latest compareForwardsSets call, cleared at its start and printed by
     * callers on failure.
     */
    String fwComparisonResult="";
    
    /**
     * Recomputes forwards sets for the nodes in v against the neighbour list and checks each
     * supplied incremental tracker; a null tracker is skipped. Filters whose naive set is empty
     * are not checked at all. The forest tracker only has to contain the naive set, so extra
     * neighbours pass, while the poset tracker must be equal to it. Returns true when nothing
     * failed and leaves a readable report in fwComparisonResult.
     */
    public boolean compareForwardsSets(Vector v, Vector neighbours, ForestForwardsSet forestfw,PosetForwardsSet posetfw) {
        fwComparisonResult="";
        Hashtable forwardsSet = ForwardsSet.computeForwardsSet(v,neighbours);
        
        Hashtable ffw = null;
        if (forestfw!=null) {
            ffw = forestfw.get();                                         
        }
        
        Hashtable pfw = null;
        if (posetfw!=null) {
            pfw = posetfw.get();
        }
        
        boolean correct=true;
        Enumeration e = forwardsSet.keys();
        while (e.hasMoreElements()) {
            IFBase x = (IFBase)e.nextElement();
            Vector v1 = (Vector)forwardsSet.get(x);            
            Vector v2 = null;
            Vector v3 = null;
            if (ffw!=null) {
                // Incremental tables are keyed by cover id, while the naive table is keyed by the
                // filter object itself.
                v2 = (Vector)ffw.get(x.getCoverId());                
            }
            if (pfw!=null){
                v3 = (Vector)pfw.get(x.getCoverId());
            }
            
            if (v1==null) { v1 = new Vector(); }
            if (v2==null) { v2 = new Vector(); }
            if (v3==null) { v3 = new Vector(); }
            
            if (v1.size()>0) {
                if (forestfw!=null) {
                    if (!v2.containsAll(v1)) {
                        fwComparisonResult+="Forest forwards set error\n";
                        fwComparisonResult+="Original: " + v1 + "\n";
                        fwComparisonResult+="Forest: " + v2 + "\n";
                        fwComparisonResult+="Filter: " + x.toString() + "\n";
                        boolean b = forestfw.getPoset().get().contains(x);
                        fwComparisonResult+="Filter is a root? " + b + "\n";                        
                        fwComparisonResult+="Tid? " + x.getTid() + "\n";
                    
                        // Reassigning forwardsSet does not change which filters are checked, since
                        // the Enumeration e still walks the keys of the original table.
                        forwardsSet = ForwardsSet.computeForwardsSet(forestfw.getPoset().getAllNodes(),neighbours, x);
                        correct=false;
                    }
                }
                if (posetfw!=null) {
                    if (!(v1.containsAll(v3) && v3.containsAll(v1))) {
                        fwComparisonResult+="first: " + (v1.containsAll(v3)) + " second: " + (v3.containsAll(v1)) + "\n";                
                        fwComparisonResult+="Poset forwards set error\n";
                        fwComparisonResult+="Original: " + v1 + "\n";
                        fwComparisonResult+="Poset: " + v3 + "\n";
                        fwComparisonResult+="Filter: " + x.toString() + "\n";
                        boolean b = posetfw.getPoset().isRootNode(x);
                        fwComparisonResult+="Filter is a root? " + b + "\n";                        
                        fwComparisonResult+="Tid? " + x.getTid() + "\n";
                    
                        forwardsSet = ForwardsSet.computeForwardsSet(posetfw.getPoset().getAllNodes(),neighbours, x);                        
                        correct=false;
                    }
                }
            }
        }
        if (correct) {
            fwComparisonResult+="Forwards sets identical\n";
        } else {
            fwComparisonResult+="There were errors in forwards set computation\n";
        }
        
        return correct;
    }
    
    /**
     * Checks pos.match against a brute-force result from temps2, in which a matching template
     * contributes each element of its tid vector, or its interface when tid is null, once. The two
     * vectors must contain each other. A mismatch prints extras as false positives and missing
     * entries as false negatives, with node details for FilterForest instances, but does not end
     * the run.
     */
    private void testAddRemoveMatching(Vector notifications, IFilterPoset pos, Vector temps2) {                
        System.out.println("Testing with [" + pos.getClass().getName() + "]");
        for (int p = 0; p < notifications.size(); p++) {
            Notification n = (Notification) notifications.elementAt(p);
            // modified test to match full return set                
            Vector sortMatchRes = pos.match(n);

            Vector bench = new Vector();

            // create test by naive comparison
            for (int q = 0; q < temps2.size(); q++) {
                Template t = (Template) temps2.elementAt(q);                
                if (t.match(null,n)) {
                    // A template with no tid vector stands for its own interface; otherwise its
                    // tid entries are the colors it matches for, e.g. tid [iface1, iface3] adds
                    // both.
                    if (t.getTid()==null) {
                        if (!bench.contains(t.getInterface())) { 
                            bench.add(t.getInterface());
                        }
                        
                    } else {
                        for(int k=0;k<t.getTid().size();k++) {
                            Object obj = t.getTid().elementAt(k);
                            if (!bench.contains(obj)) {
                                bench.add(obj);
                            }
                        }
                    }
                } 
            }

            if (!sortMatchRes.containsAll(bench) || !bench.containsAll(sortMatchRes)) {
                // analyze
                System.out.println("Match error in add/remove test");
                System.out.println("Forest: " + sortMatchRes.size());
                System.out.println("Test:" + bench.size());
                // Clones keep sortMatchRes and bench intact: vv2 becomes result minus bench and
                // vv3 becomes bench minus result.
                Vector vv = (Vector)sortMatchRes.clone();
                Vector vv2 = (Vector)vv.clone();
                Vector vv3 = (Vector)bench.clone();
                vv2.removeAll(vv3);
                vv3.removeAll(vv);
                System.out.println("Forest/bench:" + vv2);
                System.out.println("Bench/forest:" + vv3);
                System.out.println("False positives");
                // lookupNode is reached through a FilterForest cast, so node details are printed
                // only when pos is one.
                if (pos instanceof FilterForest) {
                    FilterForest ff= (FilterForest)pos;
                    for(int k=0;k<vv2.size();k++) {
                        Object obj = vv2.elementAt(k);
                        System.out.println("Excess iface: " + obj);
                        for(int q=0;q<temps2.size();q++) {
                            Template t = (Template)temps2.elementAt(q);
                            if ((t.match(null,n)) && (t.getInterface().equals(obj))) {
                                Node tl = ff.lookupNode(t);
                                System.out.println("Found missing template: " + tl);
                                if (tl!=null) {
                                    System.out.println("Template: " + tl.getData());
                                    System.out.println("Colors: " + tl.getData().getTid());
                                }                                
                            }
                        }
                    }
                }
                System.out.println("False negatives");
                for(int k=0;k<vv3.size();k++) {
                    Object obj = vv3.elementAt(k);
                    System.out.println("Missing iface: " + obj);
                }
                
                if (pos instanceof FilterForest) {
                    FilterForest ff= (FilterForest)pos;
                    System.out.println("Testing if the missing matching templates are stored in the forest");
                    for(int k=0;k<vv3.size();k++) {
                        Object obj = vv3.elementAt(k);
                        for(int q=0;q<temps2.size();q++) {
                            Template t = (Template)temps2.elementAt(q);
                            // Uses the static Template.match on the notification's triplets, while
                            // the bench above used the instance form match(null, n).
                            if ((Template.match(t,n.get().getTriplets())) && (t.getInterface().equals(obj))) {
                                Node tl = ff.lookupNode(t);
                                System.out.println("Found missing template: " + tl);
                                if (tl!=null) {
                                    System.out.println("Template: " + tl.getData());
                                    System.out.println("Colors: " + tl.getData().getTid());
                                    // Separates a stored template lacking the color from one that
                                    // carries it but was still not returned by match.
                                    if (!tl.getData().getTid().contains(obj)) {
                                        System.out.println("Fatal: color not present");
                                    } else {
                                        System.out.println("Color " + obj + " is present. Why was it not matched?");
                                    }
                                    ff.printColorsFromNode(tl, null);                                    
                                }                                
                            }
                        }
                    }
                }
            }             
        } 
    }
    
    /**
     * Checks each notification's match result from pos against the precomputed interface set
     * ifaceTest[p] and count matchCheckTable[p]; indices follow the notification order, so both
     * arrays must cover every notification. A null result passes only when no interface was
     * expected. Any extra, missing or miscounted interface prints details and ends the process,
     * and the getOps values of all calls are summed and printed.
     */
    private void matchTest(Vector notifications, IFilterPoset pos, int[] matchCheckTable, Vector[] ifaceTest) {
        int total_ops=0;
        for (int p = 0; p < notifications.size(); p++) {
            Notification n = (Notification) notifications.elementAt(p);
            // modified test to match full return set                
            Vector sortMatchRes = pos.match(n);          
            total_ops+=pos.getOps();
            
            if (sortMatchRes == null) {
                if (matchCheckTable[p]!=0) {
                    System.out.println("False negative in " + pos.getClass().getName());
                    System.exit(0);
                }
            } else {
                // tempRes keeps the full result because removeAll below strips sortMatchRes down
                // to unexpected interfaces; e.g. result [iface0, iface2] against expected [iface0,
                // iface1] leaves [iface2] as extra and [iface1] as missing.
                Vector tempRes = (Vector)sortMatchRes.clone();
                int xp = sortMatchRes.size();
                sortMatchRes.removeAll(ifaceTest[p]);
                Vector missing = (Vector)ifaceTest[p].clone();
                missing.removeAll(tempRes);
                // The count is compared with xp, taken before removeAll, so a duplicate in the
                // result fails even when both set differences are empty; e.g. [iface0, iface0]
                // against an expected count of 1.
                if ((matchCheckTable[p] != xp) 
                        || (sortMatchRes.size() > 0) 
                        || (missing.size()>0)) {
                    
                    System.out.println("Interface count error in " + pos.getClass().getName());
                                     
                    System.out.println("Match check table:" + matchCheckTable[p]);
                    System.out.println("Return set size:" + xp);
                    System.out.println("Intersection of sets: " + sortMatchRes.size());
                    System.out.println("Missing: " + missing.size());
                    for(int k=0;k<missing.size();k++) {
                        Object obj = missing.elementAt(k);
                        System.out.println("Missing iface: " + obj);
                        if (pos instanceof FilterForest) {
                            ((FilterForest)pos).printAllIface(obj);
                            if (((FilterForest)pos).testMatch(n, obj)) {
                                System.out.println("Templates did match");
                            } else {
                                System.out.println("Templates did not match");
                            }                            
                        }
                        
                    }                
                   
                   System.exit(0);
                }
            }        
        }        
        
        System.out.println("Total matching ops: " + total_ops + " for " + pos.getClass().getName());        
        System.out.println("*****");
        
    }
    
    /**
     * Forgets every buffer root of every color; with buffering on it is called before each
     * structure is filled, so roots from one structure do not gate adds to another.
     */
    public void resetBuffer() {
        bufferRoots.clear();        
    }
    
    /**
     * Replays the add and replacement sequence on a plain vector for diagnostics: a template is
     * inserted unless a same-interface member covers it, and inserting removes same-interface
     * members it covers. In the replay each temps element is removed with Vector.remove, which
     * uses equals, before its temps2 counterpart is inserted by the same rule. It prints how many
     * templates MergingService reports as non-covered and the final vector size.
     */
    public void testElimination(Vector temps, Vector temps2) {
        Vector v = new Vector();        
        for(int i=0;i<temps.size();i++) {            
            IFBase t = (IFBase)temps.elementAt(i);
            boolean insert = true;
            Vector delList = new Vector();
            for(int j=0;j<v.size();j++) {
                IFBase t2 = (IFBase)v.elementAt(j);
                // Covering is only considered between templates of the same interface.
                if (((Template)t).getInterface().equals(((Template)t2).getInterface())) {
                    if (t2.covers(t)) {
                        insert = false;
                    } else if (t.covers(t2)) {
                        delList.add(t2);
                    }
                }
            }
            // Displaced members are removed after the scan, since removing inside the indexed loop
            // would shift later elements past the index.
            v.removeAll(delList);
            if (insert) {
                v.add(t);
            }
        }
        
        for(int i=0;i<temps.size();i++) {
            IFBase t = (IFBase)temps.elementAt(i);
            // Removing a template that was never inserted because it was covered leaves v
            // unchanged.
            v.remove(t);
            
            IFBase t2 = (IFBase)temps2.elementAt(i);
            boolean insert = true;
            Vector delList = new Vector();
            for(int j=0;j<v.size();j++) {
                IFBase t3 = (IFBase)v.elementAt(j);
                if (((Template)t2).getInterface().equals(((Template)t3).getInterface())) {
                    if (t3.covers(t2)) {
                        insert = false;
                    } else if (t2.covers(t3)) {
                        delList.add(t3);
                    }
                }
            }
            v.removeAll(delList);
            if (insert) {
                v.add(t2);
            }            
        }
        
        Vector notcov = MergingService.get().getNonCovered(v);
        System.out.println("** Temp root size after add/del: " + notcov.size());
        System.out.println("** Temp Set size: " + v.size());                            
    }
    
    /**
     * Decides whether t is passed on to pos: it returns false when a same-color buffer root that
     * pos still reports removable covers t; otherwise it records t as a new buffer root and
     * returns true. Roots that pos no longer reports removable under the color are dropped from
     * the set, and a color's set is created empty on first use.
     */
    public boolean bufferLayerAdd(IFBase t, IFilterPoset pos, Object color) {             
        HashSet set = (HashSet)bufferRoots.get(color);
        if (set==null) {
            set = new HashSet();
            bufferRoots.put(color,set);
        }
        boolean ret=true;
        Iterator i = set.iterator();
        // Stale roots are collected and removed after the iteration, because removing from the
        // HashSet while its iterator is in use would throw ConcurrentModificationException.
        HashSet removeList = new HashSet();
        try {
            while (i.hasNext()) {
                IFBase t2 = (IFBase)i.next();
                
                if (!pos.removable(t2,color)) {
                    // buffer root is no longer removable under this color
                    removeList.add(t2);
                    continue;
                }
                
                // The first covering root ends the scan, so stale roots later in iteration order
                // stay until a later call; e.g. roots {A}, with A removable and covering t,
                // returns false and leaves the set as {A}.
                if (t2.covers(t)) {
                    ret = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        if (ret) {            
            // The new root is added without removing roots that t itself covers; only the
            // after-delete variant evicts those.
            set.add(t);                        
        }        
        set.removeAll(removeList);
        return ret;
    }
    
    /**
     * Same as bufferLayerAdd, but used for replacements during the add/remove phase. Here a t
     * that covers an existing root replaces it as a buffer root. That case does not break, so the
     * remaining roots are still checked for removability.
     */
    public boolean bufferLayerAddAfterDel(IFBase t, IFilterPoset pos, Object color) {             
        HashSet set = (HashSet)bufferRoots.get(color);
        if (set==null) {
            set = new HashSet();
            bufferRoots.put(color,set);
        }
        boolean ret=true;
        Iterator i = set.iterator();
        HashSet removeList = new HashSet();
        try {
            while (i.hasNext()) {
                IFBase t2 = (IFBase)i.next();
                
                if (!pos.removable(t2,color)) {
                    // buffer root is no longer removable under this color
                    removeList.add(t2);
                    continue;
                }
                
                // Not added if covered by a buffer root; one it covers is no longer a root
                if (t2.covers(t)) {
                    ret = false;
                    break;
                } else if (t.covers(t2)) {
                    // The removal list is applied after the scan whether or not t is added; e.g.
                    // roots {A, B} where t covers B, nothing covers t and A is still removable
                    // leave {A, t}.
                    removeList.add(t2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        if (ret) {            
            set.add(t);
        }
        set.removeAll(removeList);
        return ret;
    }    

}
