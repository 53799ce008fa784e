package ralvotor.notify.profile;

/**
 * Debug switches of the event service, toggled from the management page.
 */
public class UserProfile {
	public static boolean debugEC = false;
	public static boolean debugFilter = false;
	public static boolean debugFilterService = false;
	public static boolean debugGeneral = false;
}
