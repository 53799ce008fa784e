/*
 * Extends the animation event with codes that publish a notification once their start time is
 * reached, plus a restart code that also restarts the demo frame. draw applies the same start and
 * expiry gate, then offers the code to animateExtensions. Only when that returns NO_CODE does the
 * base drawing logic run, so every drawing code still works on this type.
 */
package ralvotor.notify.demo.visualize;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.Notification;
import ralvotor.notify.demo.DemoFrame;
import ralvotor.notify.demo.MainDemo;

import java.awt.Graphics2D;

public class AnimEvent extends AbstractAnimEvent {
	
	public final static int PUB_CONTEXT	= 8;
	public final static int PUB_ARRIVAL	= 9;
	public final static int PUB_SYNC				  = 10;
    public final static int PUB_CONTEXT2              = 11;
	public final static int PUB_MEETING				  = 12;
    public final static int PUB_LUNCH				  = 13;

	
	/**
	 * Sentinel meaning the code is unhandled; it differs from every status code, so it cannot be
	 * mistaken for a result.
	 */
	public final static int NO_CODE		= -99;
	
	public AnimEvent() {}
	 
	/**
	 * Same setup as the base text constructor; these constructors assign fields directly, after
	 * the base no-argument constructor runs implicitly.
	 */
	public AnimEvent(int time, int code, int x, int y, String text) {

		this(time, code, 0, -1, x, y, 0, 0);
		this.text = text;
		if (code == RECEIVE) tmp = 100;   // tmp = 100%
		else if (code == COMPRESSRING) transparency = 0.0f; 

	}
	
	 public AnimEvent(int time, int code, int image_num, int duration, int sx, int sy) {
		this(time, code, image_num, duration, sx, sy, 0, 0);
	 }

	 public AnimEvent(int time, int code, int image_num, int duration, int sx, int sy, int tx, int ty, int r) {
	
		this(time, code, image_num, duration, sx, sy, tx, ty);
		radius = r;
	 }
	 
	 public AnimEvent(int time, int code, int image_num, int duration, int sx, int sy, int tx, int ty) {
	    this.time = time;
	    this.code = code;
	    this.image_num = image_num;
	    this.duration = duration;
	    this.sx = sx; 	
	    this.sy = sy;
		this.tx = tx;
		this.ty = ty;
	 }

    public int draw(int current_time, Graphics2D g, int offset_x, int offset_y, ImageResolver ir) {
    	
    	int	ret;
    	
    	if (current_time < time) return NOTYET;
    	
    	// duration being -1 means this event will last forever
    	if (duration != -1 && current_time > time + duration && !override_expiration) {
            // the caller can stop refreshing expired events
    		return EXPIRED;
    	}
    
    	// Publishing happens inside this call, so a publish fires on every draw that reaches it;
    	// Animator drops events that return DONE, which limits each publish to once per queue run.
    	ret = animateExtensions(current_time, g, offset_x, offset_y, ir);
		
    	// The base draw repeats the time gate, which passes again because nothing changed in
    	// between.
    	if (ret == NO_CODE) 
    		return super.draw(current_time, g, offset_x, offset_y, ir);
    	else return ret;
    }
    
	public int animateExtensions(int current_time, Graphics2D g, int offset_x, int offset_y, ImageResolver ir) {
    	// NO_CODE if the code is not handled here
	  int	ret = NO_CODE;
	  Notification	notify;
	  
	  // Each publish case builds a fresh Notification, sends it through MainDemo.mainref and
	  // returns DONE even if publishing fails, so a failure is only logged.
	  switch (code) {
		case AnimEvent.PUB_CONTEXT:

		notify = new Notification();
		notify.setType("demochannel");
		notify.add(new EventTriplet("subtype", "context-change"));
		notify.add(new EventTriplet("status", "release endpoint"));
		notify.add(new EventTriplet("user", "demo"));
		if (!MainDemo.mainref.publish(notify))
			System.out.println("Publish of context event failed");
	  	ret = DONE;
	  	break;
        case AnimEvent.PUB_CONTEXT2:

		notify = new Notification();
		notify.setType("demochannel");
		notify.add(new EventTriplet("subtype", "context-change"));
		notify.add(new EventTriplet("status", "acquire endpoint"));
		notify.add(new EventTriplet("user", "demo"));
		if (!MainDemo.mainref.publish(notify))
			System.out.println("Publish of context event failed");
	  	ret = DONE;
	  	break;
		case AnimEvent.PUB_ARRIVAL:
		
		notify = new Notification();
		notify.setType("demochannel");
		notify.add(new EventTriplet("user", "demo"));
		notify.add(new EventTriplet("subtype", "arrival"));
		if (!MainDemo.mainref.publish(notify))
			System.out.println("Publish of arrival event failed");
		  ret = DONE;
		
		break;

        
			case AnimEvent.PUB_SYNC:
				
			notify = new Notification();
			// This case uses the synchronization type, while the other publish cases use
			// demochannel.
			notify.setType("synchronization");
			notify.add(new EventTriplet("target", "meeting.txt"));
			notify.add(new EventTriplet("context", "meeting 10.10.2004"));
			notify.add(new EventTriplet("group", "demo"));
			if (!MainDemo.mainref.publish(notify))
				System.out.println("Publish of sync event failed");
			  ret = DONE;
			  
			break;
				
		case AnimEvent.PUB_MEETING:
		
		notify = new Notification();
		notify.setType("demochannel");
		notify.add(new EventTriplet("subtype", "meeting"));
		notify.add(new EventTriplet("target", "group"));
		notify.add(new EventTriplet("context", "meeting 10.10.2004"));
		if (!MainDemo.mainref.publish(notify))
			System.out.println("Publish of meeting event failed");
		  ret = DONE;
		
		break;
        case AnimEvent.PUB_LUNCH:
		
		notify = new Notification();
		notify.setType("demochannel");
		notify.add(new EventTriplet("subtype", "lunch"));
		notify.add(new EventTriplet("target", "coworkers"));
		notify.add(new EventTriplet("context", "How about pizza?"));
		if (!MainDemo.mainref.publish(notify))
			System.out.println("Publish of lunch event failed");
		  ret = DONE;
		
		break;

        // Handled here before the base switch, so the base RESTART case is never reached for this
        // type; DemoFrame.restart runs before EXITLOOP is returned.
        case AnimEvent.RESTART:
    			
        System.out.println("Restarting demo");
        ret = EXITLOOP;
        // restart DemoFrame
        DemoFrame.restart();
    			
   		break;
	  }
		return ret;
	}

}
