package nlk.acl.directory;

import java.util.LinkedHashMap;

/**
 * The fields a search filter offers, in order: key -> a Vector of the values to choose from, or
 * "string" for free text.
 */
public class SearchFilterInfo extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
