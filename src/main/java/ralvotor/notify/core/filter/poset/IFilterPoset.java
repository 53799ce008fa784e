package ralvotor.notify.core.filter.poset;

import ralvotor.notify.core.filter.IFBase;

import java.util.Vector;

/**
 * A filter structure whose nodes carry colors: filters are added and removed under a color, and a
 * notification is matched to the colors of the filters it passes.
 */
public interface IFilterPoset
{
    public int add(IFBase f, Object color);
    public int remove(IFBase f, Object color);
    public Vector match(Object notification);
    public String getHTMLOutput();
}
