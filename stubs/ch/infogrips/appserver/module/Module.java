// Stand-in for the application server's module interface: the members the host calls on a module.
package ch.infogrips.appserver.module;

public interface Module
{
    String getName();

    String getVersion();

    /** Modules are started in ascending load order. */
    int getLoadOrder();

    void init(AppServer app);

    void terminate();
}
