/*
 * Runs as a background thread that, on a timed cycle, fetches files listed in a feed and delivers
 * them. The thread calls initialize each cycle to set the shared static url and directory fields,
 * then calls getFiles. getFiles reads the top-level feed and, for each configured theme, canton
 * and topic, picks a matching entry and reads that entry's own feed of file links. Each new file
 * goes through downloadFile and, for zip files, can be unpacked. It is then either sent to a check
 * service through an external jar or copied to the output directory. Empty marker files in
 * temp_dir record which file versions were fully delivered, so that later cycles skip them.
 */
import ch.infogrips.util.Base64Codec;
import ch.infogrips.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;


public class GDLoaderImpl extends Thread
{
/**
 * Read once when the class loads. FETCH_DATA maps each theme name to its own Hashtable of
 * settings.
 */
static Hashtable options = ConfigDB.getOptions();

/**
 * Set by initialize at the start of each cycle and read by getFiles and downloadFile callers;
 * static, so shared by all instances.
 */
static String url;
static String output_dir;
static String temp_dir;

/**
 * Checks the configuration and logs every missing setting before returning false, not just the
 * first one. A null options table is the only case that returns at once, because every later check
 * would fail on it.
 */
public boolean initialize()
{
boolean status = true;

if( options == null )
{ Log.error("there is no GDLoader definition in appserver.opt"); return false; }

if( !options.containsKey("FETCH_DATA") )
{ Log.error("there is no GDLoader.FETCH_DATA definition in appserver.opt"); status = false; }

url = (String) options.get("URL");
if( url == null )
{ Log.error("there is no GDLoader.URL definition in appserver.opt"); status = false; }

// Paths are joined with the platform separator. This folder holds the downloads and
// one empty marker file for each downloaded item.
temp_dir = ConfigDB.getTempDir() + File.separator + "gdloader";
if( !FileUtil.directoryExists(temp_dir) )
{
 File f = new File(temp_dir);
 if( !f.mkdir() )
 { Log.error("can not create temp_dir "+temp_dir); status = false; }
}

// Tries four candidates in turn and keeps the first directory that exists. For an OUTPUT_DIR of
// "in", it tries "in", then "<dataDir>/in", then "<rootDir>/in", and finally falls back to
// "<dataDir>/upload" without checking it.
String o_dir = ConfigDB.getOptionNVL("OUTPUT_DIR","upload");
output_dir = o_dir;
if( !FileUtil.directoryExists(output_dir) )
{
 output_dir = ConfigDB.getDataDir() + File.separator + o_dir;
 if( !FileUtil.directoryExists(output_dir) )
 {
  output_dir = GDLoader.app.getRootDir() + File.separator + o_dir;
  if( !FileUtil.directoryExists(output_dir) ) output_dir = ConfigDB.getDataDir() + File.separator + "upload";
 }
}

return status;
}


/**
 * Compares canonical paths, so ".." segments and links are resolved before the prefix test. The
 * added separator keeps a sibling such as "gdloader2" from passing as inside "gdloader". Any
 * IOException counts as outside.
 */
private static boolean isInsideDirectory(String dir, String path)
{
  try
  {
    String base = new File(dir).getCanonicalPath() + File.separator;
    return new File(path).getCanonicalPath().startsWith(base);
  }
  catch(IOException ex)
  {
    return false;
  }
}

/**
 * Writes the response body to path and replaces any earlier content. Errors during the transfer
 * are logged, not thrown, and delete the file, as does a body shorter than its announced length.
 * The caller then checks whether the file exists.
 */
private void downloadFile(String urlPath, String path, String username, String password) throws IOException 
{
    InputStream inputStream = null;
    OutputStream outputStream = null;
    boolean failed = false;
    
    try
    {
            URL url = new URL(urlPath);
            URLConnection con = url.openConnection();

            // An Authorization header is sent only when the user or the password is non-blank
            // after trimming. Otherwise the request goes out with no credentials.
            if(!username.trim().isEmpty() || !password.trim().isEmpty())
            {
                String authorization = username + ":" + password;
                authorization = "Basic " + Base64Codec.encode(authorization);
                con.setRequestProperty("Authorization", authorization);
            }

            inputStream = con.getInputStream();
            File outputFile = new File(path);
            outputFile.createNewFile();
            outputStream = new FileOutputStream(outputFile, false);
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int length;
            while ((length = inputStream.read(buffer)) != -1) 
            {
                    outputStream.write(buffer, 0, length);
                    downloaded += length;
            }
            // A connection that closes early ends the body without an error.
            if (downloaded < con.getContentLengthLong())
                    throw new IOException("download ended after " + downloaded + " of " + con.getContentLengthLong() + " bytes");
    }
    catch (Exception ex) 
    {
            Log.syserr("An error occured during download", ex);
            failed = true;
    }

    // Streams are closed after the catch block, so a failure while closing still propagates to the
    // caller as an IOException.
    if (outputStream != null) 
    {
            outputStream.close();
    }
    if (inputStream != null) 
    {
            inputStream.close();
    } 
    // Removes a partial file so that the caller's existence check in getFiles treats the download
    // as failed.
    if (failed) new File(path).delete();
}

/**
 * Returns how many files were delivered in this pass, across all themes. Every failure to read the
 * top-level feed yields 0 rather than an exception.
 */
private int getFiles()
{
  List<FeedEntry> entries = null;
  try
  {
    Log.message("getting RSSFeed data from " + url);
    RSSFeedParser parser = new RSSFeedParser(url);
    Feed feed = parser.readFeed();
    Log.debug( feed.toString() );
    entries = feed.getEntries();

    if(entries == null)
    {
        Log.message("no RSSFeed data entries found at " + url);
        return 0;
    }
    
    if(entries.size() == 0)
    {
        Log.message("no RSSFeed data entries found at " + url);
        return 0;
    }

    Log.message(entries.size() + " RSSFeed data entries fetched from " + url);
  }
  catch(Exception ex)
  {
    Log.syserr("could not retrieve RSSFeed entries from " + url, ex);
    return 0;
  }

  // Each key is a theme name, and each value is that theme's settings table: USER, PASSWORD,
  // FORMATS, UNZIP, CANTONS, TOPICS and optionally CHECKSERVICE_FORWARD.
  Hashtable fetch_data = (Hashtable) options.get("FETCH_DATA");
  Enumeration themes = fetch_data.keys();
  String theme;
  String user;
  String password;
  String formats;
  String unzip;
  String cantons;
  String topics;
  String topic;
  Vector<String> cantonsList;
  Vector<String> topicsList;
  FeedEntry found;
  String fileLink;
  Hashtable theme_properties;
  String fileLinkName;
  String fileLinkNameWithoutExtension;
  String fileUpdateDateTime;
  String updateCheckSuffix;
  String updateCheckFile;
  String fileLinkExtension;
  String temp_output_directory;
  String temp_file;
  File file;
  long size;
  List<String> fileNames;
  Hashtable checkservice_options;
  String javaExecutable;
  String ricscJar;
  String command;
  Enumeration checkserviceKeys;
  String param;
  String paramValue;
  String output_file;
  File unzipDir;
  String[] fileList;
  String tmpFileExt;
  int fileCount = 0;
  boolean failed;

  
  while( themes.hasMoreElements() )
  {      
    theme = (String) themes.nextElement();
    Log.message("processing theme "+ theme +" ...");

    theme_properties = (Hashtable) fetch_data.get(theme);

    user = (String) theme_properties.get("USER");
    if( user == null ) user = "";

    password = (String) theme_properties.get("PASSWORD");
    if( password == null ) password = "";

    formats = (String) theme_properties.get("FORMATS");
    if( formats == null ) formats = "itf,xtf,zip";
    // Surrounding commas make the later indexOf tests match whole tokens only. For
    // ",itf,xtf,zip,", the extension "itf" finds ",itf," while "tf" finds no ",tf,".
    formats = "," + formats + ",";

    unzip = (String) theme_properties.get("UNZIP");
    if( unzip == null ) unzip = "on";

    cantons = (String) theme_properties.get("CANTONS");
    if( cantons == null ) cantons = "";
    // With no CANTONS or no TOPICS, the lists are empty, so the theme downloads nothing.
    cantonsList = StringUtil.toVector(cantons);

    topics = (String) theme_properties.get("TOPICS");
    if( topics == null ) topics = "";
    topicsList = StringUtil.toVector(topics);

    for( String canton : cantonsList )
    {
       Log.message("processing canton "+ canton +" ...");

       for( String configuredTopic : topicsList )
       {
          canton = canton.toLowerCase();
          topic = configuredTopic.toLowerCase();
          found = null;

          // Takes the first entry whose ident code, compared in lower case, starts with the topic
          // and ends with the canton. For topic "ab" and canton "zh", a code of "AB_x_ZH" matches.
          for( FeedEntry entry : entries )
          {
            String identCode = entry.getIdentCode().toLowerCase();
            if(identCode.startsWith(topic) && identCode.endsWith(canton))
            {
                found = entry;
                break;
            }
          }

          if(found == null)
          {
            Log.error("no entry found for canton: " + canton + " and topic: " + configuredTopic);
            continue;
          }

          String downloadLink = found.getLink();
          Log.message("processing atom feed "+ downloadLink +" ...");

          // readFeed reports errors as unchecked exceptions. They are not caught inside getFiles,
          // so one bad entry feed ends the whole cycle, and run then logs the error.
          RSSFeedParser downloadFeedParser = new RSSFeedParser(downloadLink);
          Feed downloadFeed = downloadFeedParser.readFeed();

          if(downloadFeed == null)
          {
            Log.error("feed: "+downloadLink+" not available");
            continue;
          }

          if(downloadFeed.getEntries() == null)
          {
            Log.error("feed-entries in: "+downloadLink+" empty");
            continue;
          }

          for( FeedEntry downloadFeedEntry : downloadFeed.getEntries() )
          {

          fileLink = downloadFeedEntry.getLink();
          Log.message("processing file link " + fileLink + " ...");

          // Keeps only the text after the last slash or backslash, so the name holds no directory
          // part.
          fileLinkName = fileLink.substring(Math.max(fileLink.lastIndexOf('/'), fileLink.lastIndexOf('\\'))+1);
          fileLinkNameWithoutExtension = FileUtil.getFileName(fileLinkName);
          // Only the digits of the updated value are kept, and they are joined to a suffix built
          // from topic, canton and lower-case base name. For topic "abc", canton "xy" and file
          // "Data.zip", the suffix is "_abc_xy_data".
          fileUpdateDateTime = downloadFeedEntry.getUpdated().replaceAll("[^0-9]","");
          updateCheckSuffix = "_" + topic + "_" + canton + "_" + fileLinkNameWithoutExtension.toLowerCase();
          updateCheckFile = fileUpdateDateTime + updateCheckSuffix;

          // A marker with the same digits means this exact version was already delivered.
          if(FileUtil.fileExists(temp_dir+File.separator+updateCheckFile))
          {
            Log.message("skipping "+ fileLinkName +" because file is up to date."); 
            continue;
          }

          File temp_dir_file = new File(temp_dir);
          String[] tempDirFilesList = temp_dir_file.list();
          // Clears markers of older versions of the same file, leaving at most one marker per
          // suffix once the new one is written.
          for( String tmpFile : tempDirFilesList )
          { 
            if( tmpFile.toLowerCase().endsWith(updateCheckSuffix) )
            {
              FileUtil.deleteFile(temp_dir+File.separator+tmpFile);
            }
          }

          fileLinkExtension = FileUtil.getExtension(fileLinkName);
          // Files whose extension is not in FORMATS are skipped before any download.
          if( formats.indexOf("," + fileLinkExtension + ",") < 0 ) continue;

          temp_output_directory  = temp_dir+File.separator+"output";
          temp_file = temp_dir + File.separator + fileLinkName;

          // Stops a name such as ".." from resolving outside temp_dir.
          if( !isInsideDirectory(temp_dir, temp_file) )
          {
            Log.error("skipping file link " + fileLink + " because its file name is not valid");
            continue;
          }

          try
          {
             Log.debug("downloadFile with params: fileLink=" + fileLink + " user=" + user + " password=" + (password.isEmpty() ? "" : "********"));
             downloadFile(fileLink, temp_file, user, password);

             size = 0;

             file = new File(temp_file);
             // downloadFile logs errors instead of throwing them, so the file's existence is the
             // success signal.
             if( file.exists() && file.isFile() )
             {
               size = file.length();
               Log.message(fileLinkName + " size=" + size);

               fileNames = new ArrayList<String>();

               // unzip flattens the archive into the shared output folder. Only extracted files
               // whose extensions are in FORMATS are delivered, and the archive itself is then
               // removed.
               if( fileLinkExtension.equals("zip") && unzip.equals("on") )
               {
                  ZIP.unzip(temp_file,temp_output_directory);

                  unzipDir = new File(temp_output_directory);
                  fileList = unzipDir.list();

                  for( String tmpFile : fileList )
                  {
                    tmpFileExt = FileUtil.getExtension(tmpFile);
                    if( formats.indexOf("," + tmpFileExt + ",") >= 0 ) fileNames.add(temp_output_directory + File.separator + tmpFile);
                  }

                  FileUtil.deleteFile(temp_file);
               }
               else fileNames.add(temp_file);

               failed = false;
               // failed becomes true if any single file fails. That keeps the marker from being
               // written, so the whole version is retried next cycle.
               for( String fileName : fileNames )
               {

               if( theme_properties.containsKey("CHECKSERVICE_FORWARD") )
               {
                 checkservice_options = (Hashtable) theme_properties.get("CHECKSERVICE_FORWARD");

                 javaExecutable = ConfigDB.getJavaExecutable();
                 ricscJar = ConfigDB.getSystemDir() + File.separator + "bin" + File.separator + "ricsc.jar";
                 command = javaExecutable + " -jar " + ricscJar;

                 checkserviceKeys = checkservice_options.keys();
                 while( checkserviceKeys.hasMoreElements() )
                 {
                    param = (String) checkserviceKeys.nextElement();
                    paramValue = (String) checkservice_options.get(param);
                    // Each CHECKSERVICE_FORWARD entry becomes a "-key value" pair with the key in
                    // lower case, in Hashtable enumeration order. Values are appended without
                    // quoting.
                    command += " -" + param.toLowerCase() + " " + paramValue;
                 }
                 command += " -command send";
                 command += " -file " + '"' + fileName + '"';

                 if( !SysUtil.execSync(command) )
                 {
                    Log.syserr("can not forward " + fileName + " to checkservice");
                    failed = true;
                 }
                 else
                 {
                      Log.message(fileName + " sent to checkservice.");
                      FileUtil.deleteFile(fileName);
                      fileCount++;
                 }

                 // Forwarding replaces copying, so the copy to output_dir below is skipped.
                 continue;
               }

               // The target keeps the source's base name and extension but sits in output_dir. A
               // file there with the same name is handled by FileUtil.copyFile.
               output_file = output_dir + File.separator + FileUtil.getFileName(fileName) + "." + FileUtil.getExtension(fileName);
               if( !FileUtil.copyFile(fileName, output_file) )
               {
                  Log.syserr("can not copy "+fileName+" to "+output_file);
                  failed = true;
               }
               else 
               {
                 FileUtil.deleteFile(fileName);
                 fileCount++;
                 Log.message(fileName + " copied to output directory.");
               }

               }

               // The unzip folder is removed after each file link, so the next archive starts with
               // an empty folder.
               if( FileUtil.directoryExists(temp_output_directory) )
               {
                 FileUtil.deleteDirectory(temp_output_directory);
               }

               // The marker is empty; only its name matters. It is written only when every file
               // was delivered, so a failed copy or forward is fetched again next cycle.
               File updateFile = new File(temp_dir + File.separator + updateCheckFile);
               if( !failed ) updateFile.createNewFile();
             }
          }
          catch(Exception ex)
          {
            Log.syserr("unable to download or process file: " + fileLink, ex);
          }

          }

          Log.message("atom feed "+ downloadLink +" processed.");
       }
       Log.message("canton "+ canton +" processed.");
    }
  }

  // fileCount counts both forwarded and copied files.
  if(fileCount == 0) Log.message("no files to update found at: " + url);
  Log.message("finished getting data from url: " + url);
  return fileCount;
}

/**
 * Waits the startup delay once, then repeats configuration, time-window check and fetch, sleeping
 * the interval between passes. Any exception in a pass is logged and the loop continues.
 */
public void run()
{
// An interrupt during the startup delay is ignored. Only an interrupt during the interval sleep
// stops the thread.
try { sleep( ConfigDB.getDelay()*1000 ); } catch(InterruptedException ex) { }
for(;;)
 {
 try
  {
  // If the configuration is invalid, the pass does nothing and the thread sleeps until the next
  // check.
  if( !initialize() )
   {
   }
  else
   {
   String state = ConfigDB.getOptionNVL("STATE","ON");
   if( state.equals("ON") )
    {
    String time = SysUtil.getTime();
    String start_time = ConfigDB.getStartTime();
    String end_time = ConfigDB.getEndTime();
    boolean execute = true;
    if( start_time != null )
     {
     // Times are compared as strings, so start, end and current time must use the same fixed-width
     // format for the window to hold.
     if( time.compareTo(start_time)<0 ) execute = false;
     }
    if( end_time != null )
     {
     if( time.compareTo(end_time)>0 ) execute = false;
     }
    if( execute )
     {
     getFiles();
     }
    }
   }
  }
 catch(Exception ex) { Log.error("unexpected error ",ex); }
 try { sleep( ConfigDB.getInterval()*1000 ); } catch(InterruptedException ex) { break; }
 }
}
}
