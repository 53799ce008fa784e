package ralvotor.notify.core.filter.poset;

/**
 * A failed operation on a filter poset.
 */
public class PosetException extends Exception
{
    public PosetException(String message)
    {
        super(message);
    }
}
