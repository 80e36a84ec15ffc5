/*
 * Gives formatted clock readings and runs external commands to completion. Both time methods build
 * a new SimpleDateFormat on each call, so no formatter is shared between threads. Every command
 * ends in the String[] overload: the String form only wraps the line in cmd /c or sh -c, depending
 * on the operating system. Any failure, a non-zero exit included, comes back as false.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

/** Clock and process functions of the module. */
public class SysUtil
{
    /** The current time as "HH:mm", 24-hour and zero-padded, the form of START_TIME and END_TIME. */
    static public String getTime()
    {
        return (new SimpleDateFormat("HH:mm").format(new Date()));
    }

    /** The current date and time for log lines, e.g. "05.03.2026 08:04:09". */
    static public String getDateAndTime()
    {
        return (new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    }

    /**
     * Runs the command line through the system shell, so callers quote arguments and redirect
     * output themselves, and waits for it. True when it exits with 0.
     */
    static public boolean execSync(String command)
    {
        if (System.getProperty("os.name").startsWith("Windows"))
            return (execSync(new String[] {"cmd", "/c", command}));
        return (execSync(new String[] {"sh", "-c", command}));
    }

    /** Runs the program with these arguments, without a shell, and waits for it. True when it exits with 0. */
    static public boolean execSync(String[] command)
    {
        try
        {
            // inheritIO sends the child's output to this process's console, and waitFor blocks
            // until the child ends.
            return (new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
        }
        catch (InterruptedException e)
        {
            // keeps the interrupt for the worker's next sleep, which then ends the worker
            Thread.currentThread().interrupt();
            return (false);
        }
        catch (Exception e)
        {
            return (false);
        }
    }
}
