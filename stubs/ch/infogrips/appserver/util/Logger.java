// Stand-in for the application server's logger interface: the members that the module calls.
package ch.infogrips.appserver.util;

public interface Logger
{
    void setNestLevel(int level);

    int getNestLevel();

    void incNestLevel();

    void decNestLevel();

    void debug(String message);

    void message(String message);

    void warning(String message);

    void error(String message);

    void error(String message, Exception e);

    void syserr(String message);

    void syserr(String message, Exception e);

    /** A syserr for the administrator at email. */
    void syserr(String message, String email, Exception e);

    void security(String message);
}
