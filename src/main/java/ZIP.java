/*
 * Runs external zip tools from the bin directory as synchronous shell commands and reports whether
 * each command succeeded.
 */
import java.io.File;
public class ZIP
{
public static boolean zip(String input, String output)
{
FileUtil.deleteFile(output);
// The ZIP option chooses the tool, and any value other than infozip selects pkzip25.
if( ConfigDB.getOptionNVL("ZIP","infozip").toLowerCase().equals("infozip") )
 return SysUtil.execSync(ConfigDB.getBinDir()+File.separatorChar+"infozip.exe" + " -q -j " + '"' + output + '"' + " " + '"' + input + '"' + " >nul 2>nul");
return SysUtil.execSync(ConfigDB.getBinDir()+File.separatorChar+"pkzip25" + " -add -silent " + '"' + output + '"' + " " + '"' + input + '"');
}

public static boolean unzip(String input, String outputdir)
{
// -o overwrites existing files without asking, and -j drops folder paths inside the archive.
return SysUtil.execSync(ConfigDB.getBinDir()+File.separatorChar+"unzip" + " -qq -o -j " + '"' + input + '"' + " -d " + '"' + outputdir + '"' + " >nul 2>nul");
}
}
