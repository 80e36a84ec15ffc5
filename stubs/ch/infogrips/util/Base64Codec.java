// Stand-in for the maker's Base64 codec: the member the module calls, handing on to the JDK.
package ch.infogrips.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Codec
{
    /** The Base64 form of the string's UTF-8 bytes, e.g. "a:b" gives "YTpi". */
    public static String encode(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
