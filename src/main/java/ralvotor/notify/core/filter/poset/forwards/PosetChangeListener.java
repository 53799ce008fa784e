package ralvotor.notify.core.filter.poset.forwards;

import ralvotor.notify.core.filter.IFBase;

/**
 * Hears the add, delete and reset events of a poset, with the node concerned (null for reset).
 */
public interface PosetChangeListener
{
    public void eventOccurred(String event, IFBase node);
}
