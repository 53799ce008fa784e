package ralvotor.util;

import java.net.URL;

/**
 * Access to the program's resources.
 */
public class ExtUtil {

	/** The resource of that path on the class path, or null when there is none. */
	public static URL getResource(String name) {
		return ExtUtil.class.getClassLoader().getResource(name);
	}
}
