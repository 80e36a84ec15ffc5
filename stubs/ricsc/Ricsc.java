// Stand-in for the check service's command-line client ricsc.jar, built into <SYSTEM_DIR>/bin.
// It takes "-key value" pairs; "-command send -file F" delivers F into the folder of its own
// -inbox option, the stand-in service's inbox. Other pairs are taken and not used.
package ricsc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class Ricsc
{
    public static void main(String[] args)
    {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);

        String command = options.get("-command");
        String file = options.get("-file");
        String inbox = options.get("-inbox");
        if (!"send".equals(command)) fail("unknown command: " + command);
        if (file == null || !new File(file).isFile()) fail("no file to send: " + file);
        if (inbox == null || !new File(inbox).isDirectory()) fail("the inbox is not a folder: " + inbox);
        Path source = Paths.get(file);
        try
        {
            Files.copy(source, Paths.get(inbox).resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            fail("can not send " + file + ": " + e);
        }
        System.out.println("ricsc: sent " + file + " to " + inbox);
    }

    private static void fail(String why)
    {
        System.err.println("ricsc: " + why);
        System.exit(1);
    }
}
