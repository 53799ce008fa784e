package ralvotor.notify.core;

import ralvotor.notify.util.Auxil;

import java.util.Date;

/**
 * One attribute of a notification: a name, a type code and a value. The value is a Double for
 * NUMBER, a Boolean for BOOLEAN, a Date for DATE and a String for STRING.
 */
public class EventTriplet {

	public static final int NUMBER = 0;
	public static final int BOOLEAN = 1;
	public static final int DATE = 2;
	public static final int STRING = 3;

	private String name;
	private int type;
	private Object value;

	/** A string attribute. */
	public EventTriplet(String name, String value) {
		this(name, STRING, value);
	}

	public EventTriplet(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/** The id a notification files this attribute under, e.g. "status:3". */
	public static String formatId(String name, int type) {
		return name + ":" + type;
	}

	public static String getTypeString(int type) {
		switch (type) {
		case NUMBER: return "number";
		case BOOLEAN: return "boolean";
		case DATE: return "date";
		case STRING: return "string";
		default: return "unknown";
		}
	}

	/**
	 * Reads a value written by getValueAsString back into the class the type code names; null
	 * when the text does not fit the type.
	 */
	public static Object parseValue(int type, String s) {
		try {
			switch (type) {
			case NUMBER: return Double.valueOf(s);
			case BOOLEAN: return Boolean.valueOf(s);
			case DATE: return Auxil.parseDate(s);
			default: return s;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getId() {
		return formatId(name, type);
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/** Dates are written as milliseconds since the epoch. */
	public String getValueAsString() {
		if (value instanceof Date) return Long.toString(((Date) value).getTime());
		return String.valueOf(value);
	}

	public String toString() {
		return name + "(" + getTypeString(type) + ")=" + getValueAsString();
	}
}
