/*
 * Renders a notification board on an AWT canvas, redrawn by its own low-priority thread that
 * requests a repaint about every FRAME_RATE milliseconds. Each paint draws into an offscreen image
 * and then copies it to the screen. In wait mode it shows a centred waiting screen. Otherwise it
 * shows a white board with a picture, a status message and three columns of recent notifications
 * filtered by their domain field. Callers steer it through shared fields: setNotifs supplies the
 * notification vector, setNextString starts the slide-in of the newest line, setWaitMode and
 * setActiveMode switch screens, and showSyncIcon or showMeetingIcon start a fading overlay drawn
 * over either screen.
 */
package ralvotor.notify.demo;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.Notification;
import ralvotor.util.ExtUtil;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.util.Vector;

class ScrollerFrame extends Canvas implements Runnable {

    private Image fuegopic,
            image;
    private Thread thread;
    private long paintTime, statsTime;
    int frameCount;
    private String statusMessage = null;
    int frameRate, imageWidth, imageHeight, imageX, imageY;
    /**
     * FRAME_RATE is the repaint interval in milliseconds, not a rate; run adds it to its schedule
     * on each pass.
     */
    int offset = 0, offset2 = 0, TICK_SPEED = 3, FRAME_RATE = 120, ticker_width = 0, ticker_width2 = 0;

    String text = null, text2 = null, next_string = null;

    /**
     * alive and the thread field both gate the render loop; wait_mode starts true, so the waiting
     * screen shows until setActiveMode is called.
     */
    boolean alive = true, wait_mode = true, uflag = false;

    double rot_angle = 0.0;

    Font writerfont = new Font("Arial", Font.BOLD, 20), font = new Font("Arial", Font.BOLD, 88), font2 = new Font("Arial", Font.BOLD, 72), font3 = new Font("Arial", Font.PLAIN, 72);
    FontMetrics mwriterfont = getFontMetrics(writerfont), mfont1 = getFontMetrics(font), mfont2 = getFontMetrics(font2), mfont3 = getFontMetrics(font3);

    Image myImage = null, tiimalasi=null, meetingImg=null, syncImg=null;

    // overlay images
    private final int NONE=0, MEETING=1, SYNC=2;
    /**
     * overlay_state steps 0 (start timer), 1 (fade in and hold), 2 (fade out), 3 (clear back to
     * NONE).
     */
    private int OVERLAY_IMG=NONE;
    private long overlay_timer=0, overlay_state=0; // 1 fading in, 2 fading out
    /**
     * Show times are in milliseconds and are measured from the start of the fade-in, so the
     * fade-in counts toward them.
     */
    int MEETING_SHOW_TIME=30000, SYNC_SHOW_TIME=45000;

    Toolkit tk = null;

    AffineTransform atImageSpace = new AffineTransform();

    /**
     * Read by drawWriter from the last element (newest) to the first; setNotifs stores the
     * caller's vector itself.
     */
    Vector notifs;

    public ScrollerFrame(String tx, String tx2, int x, int y) {
        setSize(x, y);

        // Can be null while the canvas is not yet displayable, which is why paint and paint2
        // create it lazily.
        image = createImage(getWidth(), getHeight());

        offset = getWidth();

        text = tx;
        text2 = tx2;

        ticker_width = mfont1.stringWidth(text);
        ticker_width2 = mfont2.stringWidth(text2);

        fuegopic = loadImage("images/hiit.jpg");
        tiimalasi = loadImage("images/tiimalasi.gif");
        meetingImg = loadImage("images/meeting.gif");
        syncImg = loadImage("images/syncxml.gif");

        if (fuegopic != null) {
            imageWidth = fuegopic.getWidth(this);
            imageHeight = fuegopic.getHeight(this);
        }
        else {
            imageWidth = 0;
            imageHeight = 0;
        }

        // Centring example: a 1024-pixel-wide canvas and a 400-pixel picture give imageX = 312.
        imageX = (getWidth() - imageWidth) / 2;
        imageY = (getHeight() - imageHeight) / 2;

        FRAME_RATE = 120;

        // The thread starts at once, and run keeps looping only while this exact thread is the one
        // stored in the field.
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void setNotifs(Vector v){
    	notifs=v;
    }

    /**
     * Resetting to state 0 makes paintOverlay begin a fresh fade-in even if an overlay is already
     * showing; forcing wait mode still shows the icon, because paint2 also draws the overlay.
     */
    public void showSyncIcon(){
    	OVERLAY_IMG=SYNC;
    	overlay_state=0; // anyway
    	if (!wait_mode){
    		System.out.println("Wait mode was false, probably a missing message");// should not appear
    		wait_mode = true;
    	}
    }
    public void showMeetingIcon(){
    	OVERLAY_IMG=MEETING;
    	overlay_state=0;
    }

    /**
     * writerSlide is the horizontal pixel offset of the newest line; writerSlideA is the step
     * subtracted each time that line is drawn.
     */
    int writerSlide=0, writerSlideA=0;

    public void drawWriter(Graphics g, int x, int y, String condition){
    	// With no notifications, nothing is drawn, not even the heading.
    	if (notifs==null || notifs.size()<1) return;
        g.setFont(writerfont);
        g.setColor(new Color(0, 0, 0));
        // Using text.height + 4 as line spacing..
        int yh = mwriterfont.getHeight() + 4;
        if (condition == null){
        g.drawString("All events", x, (y-yh) - 2);
        }
        else{
            g.drawString(condition, x, (y-yh) - 2);
        }
        // Depending on order, it might be possible to show an animation.
        // If the blocks are named differently it might a a small slide
        // animation instead of just dropping a line in a continuum..

        String firstType=null;
        // firstType is the domain of the newest notification overall; only a column whose top line
        // has this same domain animates the slide.
        Notification nz=(Notification) notifs.lastElement();
        EventTriplet etz = nz.getField(EventTriplet.formatId("domain", EventTriplet.STRING));
        if (etz!=null && etz.getValue()!=null){
        	firstType = (String) etz.getValue();
		}

        int j=0;
        // j counts lines placed so far, so each line sits yh pixels below the previous one and is
        // drawn lighter.
        for (int i=notifs.size()-1; i>=0; i--){
        	Notification n = (Notification) notifs.elementAt(i);
        	// The grey level rises by 200/size per line from 54; with 4 notifications the lines
        	// get 54, 104, 154 and 204. The step uses the whole list size, not the number passing
        	// this column's filter.
        	double c = 200.0 / notifs.size();
        	c=c*j + 54.0; // faded message starts from grey

        	// Get domain
        	String curCond=null;
            EventTriplet etx = n.getField(EventTriplet.formatId("domain", EventTriplet.STRING));
            if (etx!=null && etx.getValue()!=null){
            	// Items whose domain differs from a non-null condition are skipped without
            	// advancing j; items with no domain field pass every filter, and a null condition
            	// keeps everything.
            	if (!(((String)etx.getValue()).equals(condition)) && condition!=null){
            		continue; // to next item
            	}
            	curCond = (String) etx.getValue();

			}
            // Contents
            EventTriplet et = n.getField(EventTriplet.formatId("data", EventTriplet.STRING));
            // A notification without a data field draws nothing but still advances j, leaving a
            // blank line.
            if (et!=null){
            	// Move items horizontally
            	if (j==0 && writerSlide != 0 && curCond!=null && curCond.equals(firstType)){
            		// A negative offset is reset to 0 and drawn at x.
            		if (writerSlide > 0){
            			writerSlide-=writerSlideA;
            			// to slow down ending..
            			if (writerSlideA>1) writerSlideA--;
            		}
            		else writerSlide=0;

            		// Okay, make it a little bit brighter than it should be.
            		// As the slide moves the message to it's correct position
            		// The color goes temporarily a little bit on the brighter side.
            		c = c + writerSlide*1.8;
            		// Example: the top line (c = 54) at offset 95 gets 54 + 171 = 225; the cap
            		// keeps larger offsets a valid colour component.
            		if (c > 255) c=255;
            		g.setColor(new Color((int)c, (int)c, (int)c));

            		g.drawString((String)et.getValue(), x + writerSlide, y + (yh*j));
            	}
            	else{
	            	g.setColor(new Color((int)c, (int)c, (int)c));
	                g.drawString((String)et.getValue(), x, y + (yh*j));
            	}
            }
            j++;
        }
    }

    /**
     * Blocks until the toolkit has finished with the image, so callers can read its size right
     * away; it returns null only if the wait is interrupted.
     */
    private Image loadImage(String filename) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        Image image = toolkit.getImage(ExtUtil.getResource(filename));
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(image, 0);
        try {
            mediaTracker.waitForID(0);
            return image;
        }
        catch (InterruptedException ie) {
            System.err.println(ie);
            return null;
        }
    }

    /**
     * The switch takes effect on the next repaint; the interval stays 120 ms in both modes.
     */
    public void setWaitMode() {
        wait_mode = true;
        FRAME_RATE = 120;
        System.out.println("Wait mode is true");
    }

    public void setActiveMode() {
        wait_mode = false;
        FRAME_RATE = 120;
        System.out.println("Wait mode is false");
    }

    public void updateText(String tx, String tx2) {
        text = tx;
        text2 = tx; //disabled the 2nd writer info
        ticker_width = mfont1.stringWidth(text);
        ticker_width2 = mfont2.stringWidth(text2);
    }

    public void statusMessage(String s){
    	statusMessage = s;
    }

    public void setNextString(String next) {
        next_string = next;
        writerSlide=110;
        writerSlideA=15; // for easing
    }

    /**
     * The loop ends at its next check, after its current wait of at most one interval.
     */
    public void destroy() {
        alive = false;
    }

    /**
     * The centred position is recomputed because the new picture can have another size; null makes
     * both sizes 0.
     */
    void setImage(Image im) {
        fuegopic = im;
        if (fuegopic != null) {
            imageWidth = fuegopic.getWidth(this);
            imageHeight = fuegopic.getHeight(this);
        }
        else {
            imageWidth = 0;
            imageHeight = 0;
        }
        imageX = (getWidth() - imageWidth) / 2;
        imageY = (getHeight() - imageHeight) / 2;
    }

    /**
     * Clearing thread ends run's loop at its next check, because the running thread no longer
     * matches the field.
     */
    void reset() {
        fuegopic = null;
        thread = null;
    }

    public void run() {
        Thread mythread = Thread.currentThread();

        // scheduled advances by FRAME_RATE each pass, and the wait is measured from paintTime, the
        // start of the last paint. Example: a paint at 1000 with scheduled 1120 waits 120 ms; if
        // the next paint starts at 1130, the next wait is 1240 - 1130 = 110 ms, keeping the 120 ms
        // grid.
        long scheduled = System.currentTimeMillis();
        statsTime = scheduled;
        paintTime = scheduled;
        frameCount = 0;
        frameRate = 0;

        while (thread == mythread && alive) {
            synchronized (this) {
                try {
                    scheduled += FRAME_RATE;

                    long delta = scheduled - paintTime;

                    // wait(0) would block indefinitely, so only wait on a positive delta
                    if (delta > 0) {
                        wait(delta);
                    }

                    repaint();
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    int wobbleCounter = 0, dY = 0, dK = 0, mode = 0;

    /**
     * Skips Canvas's default background clear; paint copies a full offscreen image over the whole
     * area, so clearing first would only add flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {

        if (wait_mode) {
            paint2(g);
            return;
        }

        // run times its waits from this value, and the frame statistics below use it too.
        paintTime = System.currentTimeMillis();

        if (image == null) {
            image = createImage(getWidth(), getHeight());
        }

        Graphics2D og = (Graphics2D) image.getGraphics();

        // sets anti-aliasing
        og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        og.setColor(new Color(255, 255, 255));
        og.fillRect(0, 0, getWidth(), getHeight());

        if (fuegopic != null) {
            // The picture is centred horizontally and aligned to the bottom edge.
            og.drawImage(fuegopic, imageX, getHeight() - fuegopic.getHeight(this), this);   
        }

        if (frameRate > 0) {
            og.setColor(new Color(0, 0, 0));   
            og.drawString("FPS = " + frameRate, 80, getHeight() - 60);
        }

        if (wobbleCounter++ > 400) {
            wobbleCounter = 0;

            if (mode == 0) {
                dY = 0;
                mode = 1;
            }
            else if (mode == 1) {
                dY = -getHeight();
                mode = 0;
            }
            else if (mode == 2) {
                dY = 32;
                mode = 0;
            }

            dK = 0;
        }

        if (mode == 1 && dY < getHeight()) {
            dY += dK;
            dK++;
        }

        if (mode == 0 && dY < 0) {
            dY += dK;
            dK++;

            if (dY > 0) dY = 0;
        }

        // Counts board frames for the rate computed at the end of paint.
        frameCount++;
        
        if (statusMessage!=null && statusMessage.length()>0){
        	og.setColor(new Color(0, 0, 0));
	    	og.setFont(font2);
	    	// Placed at the left, one font2 line height above the bottom edge.
	    	og.drawString(statusMessage, 15, getHeight() - mfont2.getHeight());
        }

            /* rule below the messages */
			og.setColor(new Color(140, 140, 140));
            og.drawLine(0, 22, 300, 22);

            // second area in the middle.
            og.drawLine(341, 22, 642, 22);

            // third area to the right.
            og.drawLine(682, 22, 1024, 22);

			// Set clip area to left,y + width,height, uses x,y 0,0 is the top left corner
			og.setClip(0, 0, (340), 600);
		    // Drawing slideable and fadeable last block
		    drawWriter(og,  0, 50, "home");
		    
		    // Set clip area to left,y + width,height, uses x,y 0,0 is the top left corner
			og.setClip(341, 0, 340, 600);
		    // Drawing slideable and fadeable last block
		    drawWriter(og,  341, 50, "work");
		    
		    // Set clip area to left,y + width,height, uses x,y 0,0 is the top left corner
			og.setClip(682, 0, 1024, 600);
		    // Drawing slideable and fadeable last block
		    drawWriter(og,  682, 50, null);
		    
		    // Reset the clip to the whole canvas
		    og.setClip(0, 0, getWidth(), getHeight());

        // The overlay is drawn last so it covers the columns; the offscreen graphics is disposed
        // before the image is copied to the screen.
        paintOverlay(og);
        og.dispose();

        g.drawImage(image, 0, 0, this);

        /* update framerate */

        int delta = (int) (paintTime - statsTime);

        // Rate is recomputed at most once per second and rounded. For example, 9 frames in 1100 ms
        // gives (9000 + 500) / 1100 = 8.
        // After a pause of ten seconds or more the count restarts without a new rate.
        if (delta > 1000) {
            if (delta < 10000) frameRate = (frameCount * 1000 + 500) / delta;
            frameCount = 0;
            statsTime = paintTime;
        }
    }

    int ovr_tmp=0;
    /**
     * Advances the active overlay one step per paint and draws its icon centred at ovr_tmp percent
     * opacity. Opacity climbs 5 per frame to 80, so at 120 ms per frame the fade-in takes 16
     * frames, about 2 seconds. After the show time it drops 5 per frame to 0, and then state 3
     * clears the overlay.
     */
    public void paintOverlay(Graphics2D g){

        if (OVERLAY_IMG == MEETING && overlay_state>=0){
            if (overlay_state == 0){
                overlay_timer = System.currentTimeMillis();
                ovr_tmp=0; // for transparency stuff
                overlay_state = 1;
            }
            else if (overlay_state == 1){
                if (ovr_tmp < 80) ovr_tmp+=5;
                else ovr_tmp=80;

                if (System.currentTimeMillis()-overlay_timer > MEETING_SHOW_TIME){
                    overlay_state = 2;
                }
            }
            else if (overlay_state == 2){
                if (ovr_tmp > 0) ovr_tmp-=5;
                else{
                    ovr_tmp=0;
                    overlay_state = 3;
                }
            }
            else if(overlay_state==3){
                // NONE ends the overlay until it is shown again.
                OVERLAY_IMG=NONE;
                overlay_state = 0;
            }

            // ovr_tmp is a percentage, so 80 gives alpha 0.8; the composite is restored to opaque
            // afterwards so later drawing with this Graphics is not faded.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ovr_tmp/100.0f));
            if (meetingImg!=null) g.drawImage(meetingImg, (getWidth() - meetingImg.getWidth(this)) / 2, (getHeight() - meetingImg.getHeight(this)) / 2, this);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f)); // done
        }

        else if (OVERLAY_IMG == SYNC && overlay_state>=0){
            // Same state machine as the meeting overlay, timed by SYNC_SHOW_TIME.
            if (overlay_state == 0){
                overlay_timer = System.currentTimeMillis();
                ovr_tmp=0; // for transparency stuff
                overlay_state = 1;
            }
            else if (overlay_state == 1){
                if (ovr_tmp < 80) ovr_tmp+=5;
                else ovr_tmp=80;

                if (System.currentTimeMillis()-overlay_timer > SYNC_SHOW_TIME){
                    overlay_state = 2;
                }
            }
            else if (overlay_state == 2){
                if (ovr_tmp > 0) ovr_tmp-=5;
                else{
                    ovr_tmp=0;
                    overlay_state = 3;
                }
            }
            else if(overlay_state==3){
                OVERLAY_IMG=NONE;
                overlay_state = 0;
            }

            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ovr_tmp/100.0f));
            if (syncImg!=null) g.drawImage(syncImg, (getWidth() - syncImg.getWidth(this)) / 2, (getHeight() - syncImg.getHeight(this)) / 2, this);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f)); // done
        }

    }

    /**
     * Uses the same offscreen draw-and-copy as paint, with the picture and text centred. The
     * overlay is still drawn on top, so an icon can show while waiting.
     */
    public void paint2(Graphics g) {

        // Updated here as well, so run keeps its schedule in wait mode.
        paintTime = System.currentTimeMillis();

        if (image == null) {
            
            image = createImage(getWidth(), getHeight());
        }

        Graphics2D og = (Graphics2D) image.getGraphics();

        // sets anti-aliasing
        og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        og.setColor(new Color(133, 133, 209));
        og.fillRect(0, 0, getWidth(), getHeight());

        String text = "Waiting for session";
        int sy = mfont3.getHeight();
        int sx = mfont3.stringWidth(text);

        if (tiimalasi!=null) og.drawImage(tiimalasi, (getWidth() - tiimalasi.getWidth(this)) / 2, (getHeight() - tiimalasi.getHeight(this)) / 2, this);
        og.setFont(font3);
        og.setColor(new Color(180, 180, 190));
        // The y passed is the text baseline, placed at (height - line height) / 2 using font3
        // metrics measured before drawing.
        og.drawString(text, (getWidth() - sx) / 2, (getHeight() - sy) / 2);

        paintOverlay(og);
        og.dispose();

        g.drawImage(image, 0, 0, this);

        /* update framerate */

        int delta = (int) (paintTime - statsTime);

        // After a pause of ten seconds or more the count restarts without a new rate.
        if (delta > 1000) {
            if (delta < 10000) frameRate = (frameCount * 1000 + 500) / delta;
            frameCount = 0;
            statsTime = paintTime;
        }
    }
}
