package ralvotor.notify.demo.visualize;

import java.awt.Graphics2D;
import java.util.Collections;
import java.util.Vector;

/**
 * A time-ordered event queue. Each animate() call drains it, draws every event, and re-queues the
 * pending ones.
 */
public class Animator  {
	
	ImageResolver	ir = null;
	
	public Vector replay = new Vector();
	public Vector anim = new Vector();

    int	offset = 0;
	
	/**
	 * Adds the current offset to the event's time and does not sort.
	 */
	public void push(AnimEvent e) {
		e.time += offset;
		anim.add(e);
	}

	/**
	 * No offset is applied; the sort keeps pop() returning the earliest event.
	 */
	public void pushReactive(AnimEvent e) {
		anim.add(e);
		sort();
	}

    public void setOffset(int offset) {
        this.offset = offset;
    }

	// store anim in replay
	public void finalizeAnim() {
		// Stores references to the same event objects, so state changed while animating carries
		// into replay().
		replay.addAll(anim);
    }
	
	public void replay() {
		anim.clear();
		anim.addAll(replay);
System.out.println("added " + replay.size());
	}
	
	public Animator(ImageResolver ir) {
		this.ir = ir;
	}
	
	public void sort() {
		Collections.sort(anim);
	}
	
	public AnimEvent pop() {
		// Returns the earliest event only if the queue is sorted.
		if (anim.size() == 0) return null;
		return (AnimEvent) anim.remove(0);
	}
	
	public void shift(int time, int value) {
		// shift all events exceeding time arg
		for (int i = 0; i < anim.size(); i++) {
			AnimEvent	e = (AnimEvent) anim.elementAt(i);
			
			// A non-negative value keeps the existing sort order, since shifted events only move
			// later.
			if (e.time >= time) e.time += value;
		}
	}
	
	/**
	 * NOTYET events are popped and re-queued every frame too, without the offset. An empty queue
	 * draws nothing.
	 */
	public void animate(int current_time, Graphics2D g, int offset_x, int offset_y) {
	  boolean	f = false;
		AnimEvent	a;
      int           i = 0,
          j =0;
    	Vector		pushback = new Vector();
		
		for (j = 0; true; j++) {
			
			a = pop();
			if (a == null) {f = true; break;}
			i = a.draw(current_time, g, offset_x, offset_y, ir);			
			// Expired events are dropped.
			if (i == AnimEvent.EXPIRED);
			else if (i == AnimEvent.NOTYET) pushback.add(a);
            else if (i == AnimEvent.STILLTOGO) pushback.add(a);
            else if (i == AnimEvent.EXITLOOP) {
        	break;
        	}
            else {
                // completed
                a.reset();     // reset coords..stays alive
            }

		}

        // Pending events are re-added only after the drain, so the loop above ends once the queue
        // is empty. They keep their times: the offset was added when they were first pushed.
        for (int k = 0; k < pushback.size(); k++) {

			a = (AnimEvent) pushback.elementAt(k);
			anim.add(a);
		}

		
	}
	
}
