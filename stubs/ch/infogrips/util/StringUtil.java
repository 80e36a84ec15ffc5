// Stand-in for the maker's string helpers: the member the module calls.
package ch.infogrips.util;

import java.util.Vector;

public class StringUtil
{
    /** A comma-separated list as a Vector of its trimmed items; "" gives an empty Vector. */
    public static Vector<String> toVector(String list)
    {
        Vector<String> v = new Vector<String>();
        if (list.isEmpty()) return v;
        for (String item : list.split(",", -1)) v.add(item.trim());
        return v;
    }
}
