package ralvotor.notify.core.filter.poset;

/**
 * Status codes shared by the filter structures.
 */
public interface FilterForest
{
    public static final int POSET_ERROR = 0;
    /** A filter whose cover id is not in the structure. */
    public static final int POSET_NOTDUPLICATE = 3;
}
