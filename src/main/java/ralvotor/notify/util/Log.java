package ralvotor.notify.util;

import ralvotor.notify.profile.UserProfile;

/**
 * Debug output; each kind prints only while its UserProfile flag is on.
 */
public class Log {

	public static void write(String s) {
		if (UserProfile.debugGeneral) System.out.println(s);
	}

	public static void writeFilter(String s) {
		if (UserProfile.debugFilter) System.out.println(s);
	}

	public static void writeFilterService(String s) {
		if (UserProfile.debugFilterService) System.out.println(s);
	}

	public static void writeEC(String s) {
		if (UserProfile.debugEC) System.out.println(s);
	}
}
