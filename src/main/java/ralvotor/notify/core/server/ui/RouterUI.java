package ralvotor.notify.core.server.ui;

/**
 * This interface must be implemented by all router UIs.
 * 
 * A UI implementation provides the html string
 * that represents a router content information
 */
public interface RouterUI {

 	/**
 	 * Returns the html string that represents a
	 * channel content information
 	 */
 	public String getUI(String selectedChannel, String selectedInterface, String params);
}
