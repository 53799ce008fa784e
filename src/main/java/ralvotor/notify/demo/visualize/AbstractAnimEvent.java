/*
 * Describes one timed animation step and renders it on a Graphics2D. The code field picks the
 * effect: placing an image, moving an image or a ring, growing, shrinking or holding a ring, or
 * text that drifts and fades. The caller invokes draw repeatedly with the current time. Each call
 * checks the start time and expiry, draws one frame, and returns a status that tells the caller
 * whether to keep the event, drop it or leave its loop. Text effects keep per-frame progress in
 * tmp and rings keep their alpha in transparency; reset restores both between runs, and events
 * sort by start time.
 */
package ralvotor.notify.demo.visualize;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Ellipse2D;

public abstract class AbstractAnimEvent implements Comparable {


    /**
     * Effect codes share the int code field with the subclass, which takes 8 to 13 and -99, so new
     * codes must avoid those values.
     */
    public final static int SETPOINT      = 0;
    /**
     * Moves an image from one point to another along a linear path
     */
    public final static int MOVETO        = 1;
    /**
     * Releases a ring from a point
     */
    public final static int MOVERINGTO    = 2;
    public final static int EXPANDRING    = 3;
    public final static int DRAWRING		= 4;
    public final static int COMPRESSRING	= 5;
    public final static int RESTART     	= 14;		 
	
    public final static int SEND          = 6;
    public final static int RECEIVE       = 7;
    
    // return codes
    public final static int NOTYET 		= -1;
    public final static int EXPIRED 		= -2;
    public final static int STILLTOGO	= -3;
    
    /**
     * Status codes are a separate space from effect codes, so DONE and MOVETO share the value 1;
     * keep-or-drop outcomes are negative, and finished or exit-loop results are positive.
     */
    public final static int DONE		= 1;
    // return when reload occurs
    public final static int EXITLOOP 	= 2;

    int	image_num;
    int	code;
    /**
     * A duration of -1 disables expiry, but duration is also the divisor for the moving and ring
     * effects, so those need a positive value.
     */
    int	duration;
    /**
     * For ring effects sx, sy is the centre; EXPANDRING and COMPRESSRING instead read tx as the
     * start radius and ty as the end radius.
     */
    int	sx, sy;			// start coords
    int	tx, ty;			// target coords, optional
    int	time;
    /**
     * Frame counter for text effects, stepping by 2 between 0 and 100, used both as an upward
     * pixel offset and as a percentage for alpha.
     */
    int	tmp = 0;
    int  radius = 0;
    String	text = "";
    boolean	override_expiration = false;
    float     transparency = 0.5f;
    
    public int getDuration() {
        return duration;
    }
    public int getTime() {
        return time;
    }
     public float getTransparency() {
        return transparency;
    }
	public int getCode() {
		return code;
	}
	/**
	 * Restores the per-frame state so a finished event can play again: SEND restarts at tmp 0,
	 * RECEIVE restarts at tmp 100, and COMPRESSRING fades in from alpha 0.
	 */
	public void reset() {
        tmp = 0;
        transparency = 0.5f;
        if (code == RECEIVE) tmp = 100;   // tmp = 100%
        else if (code == COMPRESSRING) transparency = 0.0f; 
    }
     public AbstractAnimEvent() {}
	 
	public AbstractAnimEvent(int time, int code, int x, int y, String text) {

		// Text events get image 0 and duration -1, so they never expire and end only when their
		// text animation finishes.
		this(time, code, 0, -1, x, y, 0, 0);
		this.text = text;
		if (code == RECEIVE) tmp = 100;   // tmp = 100%
		else if (code == COMPRESSRING) transparency = 0.0f; 

	}
	
	 public AbstractAnimEvent(int time, int code, int image_num, int duration, int sx, int sy) {
		this(time, code, image_num, duration, sx, sy, 0, 0);
	 }
	 /**
	  * The radius given here is read only by DRAWRING and MOVERINGTO.
	  */
	 public AbstractAnimEvent(int time, int code, int image_num, int duration, int sx, int sy, int tx, int ty, int r) {
	
		this(time, code, image_num, duration, sx, sy, tx, ty);
		radius = r;
	 }
	
	 /**
	  * This constructor leaves tmp at 0 and transparency at 0.5; only the text constructor and
	  * reset apply the RECEIVE and COMPRESSRING starting values.
	  */
	 public AbstractAnimEvent(int time, int code, int image_num, int duration, int sx, int sy, int tx, int ty) {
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
    	
    	// ret starts as DONE, so a code without a case in the switch returns DONE without drawing
    	// anything.
    	int	ret = DONE;
    	
    	// Before its start the event returns NOTYET. The comparison is strictly greater, so the
    	// frame at exactly time plus duration is still drawn.
    	if (current_time < time) return NOTYET;
    	
    	// duration being -1 means this event will last forever
    	if (duration != -1 && current_time > time + duration && !override_expiration) {
            // the caller can stop refreshing expired events
    		return EXPIRED;
    	}
    	
    // The image is looked up for every code, including ring and text effects that never draw it,
    // so the resolver must return an image for image_num 0 too; otherwise the process exits.
    Image	i = ir.resolveImage(image_num);
    
    if (i == null) {
        System.out.println("No image found in image resolver!");
        System.exit(0);
    }
    Font	writerfont;
	FontMetrics mwriterfont;
    int	l;
    float	f;
    Ellipse2D	e;
    		GradientPaint gp;
			double        delta_x, delta_y;
			int 		  x, y;
			
    	switch(code) {
    		case AnimEvent.SETPOINT:
    			g.drawImage(i, sx + offset_x, sy + offset_y, null);
    				ret = STILLTOGO;
    		break;
    		
    		case AnimEvent.EXPANDRING:
    						
				// The radius grows linearly from tx to ty: with tx 10, ty 50, duration 40 and 20
				// units elapsed, delta is 1.0 and x is 30.
				delta_x = (double) (ty - tx) / duration;
				
				x = tx + (int) (delta_x * (current_time - time));

				if (x < tx) {
					System.out.println("Radius was below threshold");
					System.out.println("x:" + x + " tx: " + tx);
					System.exit(0);
				}
    			
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
               
    		   // The bounding box is the centre minus the radius with side 2x, so the ring stays
    		   // centred on sx, sy plus the offset.
    		   e = new Ellipse2D.Double(sx + offset_x - x, sy + offset_y - x, x * 2, x * 2);
    		   g.setStroke(new BasicStroke(8.0f));
    		   // The cyclic gradient is fixed in user space, so the white-gray banding depends on
    		   // where the ring sits, not on its size.
    		   gp = new GradientPaint(75, 75, Color.white, 95, 95, Color.gray, true);  
    		   g.setPaint(gp);
    		   g.draw(e);
	
                // Alpha is restored to opaque so later events drawn on the same Graphics2D are not
                // faded.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            // The frame that reaches or passes ty returns DONE.
            if (x < ty) ret = STILLTOGO;
    		
    		break;

    		
    		
    		
    		case AnimEvent.DRAWRING:    			
				// Alpha is |sin| of the start time, not of the current time, so it stays constant
				// for the event's whole life.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                Math.abs((float)Math.sin(time ))));
    		   e = new Ellipse2D.Double(sx + offset_x - radius, sy + offset_y - radius, radius * 2, radius * 2);
    		   g.setStroke(new BasicStroke(8.0f));
    		   gp = new GradientPaint(75, 75, Color.white, 95, 95, Color.gray, true);  
    		   g.setPaint(gp);
    		   g.draw(e);
			   g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    		   // DRAWRING never reports DONE; it stays until it expires, or forever with duration
    		   // -1.
    		   ret = STILLTOGO;
    		   // permanent for the moment
    		   
    		break;

    		case AnimEvent.COMPRESSRING:
    			
    		// The radius shrinks from tx to ty: tx 50, ty 10, duration 40 and 20 elapsed give
    		// delta 1.0 and x 30.
    		delta_x = (double) (tx - ty) / duration;
				
				x = tx - (int) (delta_x * (current_time - time));
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
    		   e = new Ellipse2D.Double(sx + offset_x - x, sy + offset_y - x, x * 2, x * 2);
    		   g.setStroke(new BasicStroke(8.0f));
    		   gp = new GradientPaint(75, 75, Color.white, 95, 95, Color.gray, true);  
    		   g.setPaint(gp);
    		   g.draw(e);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			
			  
                // Only an exact hit on ty ends the effect; otherwise the event runs until it
                // expires.
                if (x != ty) ret = STILLTOGO;		
				// Fades in by 0.1 per call, not per time unit, until alpha reaches about 0.5.
				if (transparency < 0.5) 				
					transparency += 0.1;   
				
    		break;

    		
    		case AnimEvent.MOVETO:
				// move a point from one position to another

				delta_x = (double) (tx - sx) / duration;
				delta_y = (double) (ty - sy) / duration;
		
				// Linear interpolation with truncation: sx 0, tx 100, duration 50 and 25 elapsed
				// give delta 2.0 and x 50.
				x = sx + (int) (delta_x * (current_time - time));
				y = sy + (int) (delta_y * (current_time - time));

    		   // the moving image is drawn semi-transparent
    		   g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
    	        g.drawImage(i, x + offset_x, y + offset_y, null);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

               // The effect finishes only on a frame where both truncated coordinates equal the
               // target; if rounding misses it, the event is kept until it expires.
               if (tx != x || ty != y) ret = STILLTOGO;
    		   
    		break;
    		
    		
    		case AnimEvent.MOVERINGTO:
				// move a point from one position to another for the rings

				delta_x = (double) (tx - sx) / duration;
				delta_y = (double) (ty - sy) / duration;
				
				x = sx + (int) (delta_x * (current_time - time));
				y = sy + (int) (delta_y * (current_time - time));


				// the ring
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
               
    		     // Follows the same path as MOVETO, but draws a ring of fixed radius centred on
    		     // the moving point instead of an image with its corner there.
    		     e = new Ellipse2D.Double(x + offset_x - radius, y + offset_y - radius, radius * 2, radius * 2);
    		   g.setStroke(new BasicStroke(8.0f));
    		   gp = new GradientPaint(75, 75, Color.white, 95, 95, Color.gray, true);  
    		   g.setPaint(gp);
    		   g.draw(e);
	
				
				
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

               if (tx != x || ty != y) ret = STILLTOGO;
    		   
    		break;

    		
    		
    		case AnimEvent.RESTART:
    			
    		System.out.println("Restarting demo");
    		// EXITLOOP tells the caller to stop processing events for this frame.
    		ret = EXITLOOP;
    			
    		break;
    		
    		case AnimEvent.SEND:
    			writerfont = new Font("Arial", Font.BOLD, 15);
				mwriterfont = g.getFontMetrics(writerfont);
				g.setFont(writerfont);
				// Text is centred horizontally on sx by subtracting half its pixel width.
				l = mwriterfont.stringWidth(text);
				g.setFont(writerfont);
				g.setColor(new Color(0, 0, 0));
				
				// SEND fades out as it rises: at tmp 40 the alpha is 0.6 and the text sits 40 px
				// above sy, and 50 calls take tmp to 100 and DONE.
				f = (100 - tmp) / 100f;
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
						f));
				g.drawString (text, sx - l / 2 + offset_x, sy - tmp - mwriterfont.getHeight() / 2 + offset_y);

				if (tmp < 100) {
					ret = STILLTOGO;
					tmp += 2;
				}
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
				writerfont = null;
				mwriterfont = null;
    			
    		break;
    		
    		
    		
    		case AnimEvent.RECEIVE:
    			writerfont = new Font("Arial", Font.BOLD, 15);
				mwriterfont = g.getFontMetrics(writerfont);
				g.setFont(writerfont);
				l = mwriterfont.stringWidth(text);
				g.setFont(writerfont);
				g.setColor(new Color(0, 0, 0));
				// RECEIVE runs backwards from tmp 100: it starts opaque 100 px above sy and fades
				// out while falling to sy, finishing after 50 calls.
				f = tmp / 100f;
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
						f));
				g.drawString (text, sx - l / 2 + offset_x, sy - tmp - mwriterfont.getHeight() / 2 + offset_y);

				if (tmp > 0) {
					tmp -= 2;
					ret = STILLTOGO;
				}
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
				writerfont = null;
				mwriterfont = null;
    			
    		break;
    		
    		
    	}
    	return ret;
    }
    
    /**
     * Hook for subclasses; here it reports EXPIRED, so a subclass needs its own value to signal an
     * unhandled code.
     */
    public int animateExtensions(int current_time, Graphics2D g, int offset_x, int offset_y, ImageResolver ir) {
    	return EXPIRED;
    }
    
    /**
     * Orders by start time, ascending. Only AnimEvent arguments are accepted; anything else, even
     * another subclass of this type, throws ClassCastException.
     */
    public int compareTo(Object o) {
    	if (o instanceof AnimEvent) {
    		int		a = ((AnimEvent) o).getTime();
    		return (getTime() - a);
    	}
    	throw new ClassCastException();
    }
}
