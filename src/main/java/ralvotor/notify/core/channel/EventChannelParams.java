package ralvotor.notify.core.channel;

import ralvotor.notify.util.Auxil;

/**
 * Settings of an event channel, sent as a tag string in the style of SessionParams.
 */
public class EventChannelParams
{
	/** How many of the latest notifications the channel's history keeps. */
	public int historySize = 100;
	public boolean temporary = false;

	public String toString()
	{
		return "<hs>" + historySize + "</hs><tmp>" + temporary + "</tmp>";
	}

	/** Returns false, keeping the earlier size, when the size is not a number. */
	public boolean parse(String s)
	{
		temporary = "true".equals(Auxil.getTag(s, "tmp"));
		try
		{
			historySize = Integer.parseInt(Auxil.getTag(s, "hs"));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
