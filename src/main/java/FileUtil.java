import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** General functions for common manipulation of files and directories. */
public class FileUtil
{
    static Random r = new Random();

    /** Create a subdirectory inside the temporary directory.
    The temporary directory is defined with the TEMP_DIR option in the module config file.
    The subdirectory name is a random non-negative number.
    The caller must delete this directory after usage.
    Null when the directory cannot be made, e.g. because the temporary directory is missing.
    */
    static synchronized public String createTempDir()
    {
        long rnum;
        String temp_dir;

        // Retries with another number, skipping negative ones, while the name is taken.
        while (true)
        {
            rnum=r.nextLong();
            if (rnum<0) continue;
            temp_dir=ConfigDB.getTempDir()+File.separator+rnum;
            File f=new File(temp_dir);
            if (f.exists()) continue;
            // mkdir also returns false if another process created the name first, which leads to
            // another try. A name that still does not exist could not be made.
            if (f.mkdir()) return(temp_dir);
            if (!f.exists()) return(null);
        }
    }

    /** Get the modified date of the file. */
    static public java.util.Date getDate(String fname)
    {
        File f = new File(fname);

        if (f == null) return (null);
        // File.lastModified returns 0 for a missing file, so this gives the epoch date, not null.
        return (new java.util.Date(f.lastModified()));
    }

    /** Get a formatted string with the modified date of the file. */
    static public String getDateString(String fname)
    {
        java.util.Date d = getDate(fname);
        if (d == null) return ("");
        // Day.month.year without zero padding. getMonth is zero-based and getYear counts from
        // 1900, hence the added 1 and 1900.
        return (d.getDate()+"."+(1+d.getMonth())+"."+(1900+d.getYear()));
    }

    /** Test whether file exists. */
    static public boolean fileExists(String fname)
    {
    	File f = new File(fname);
        return (f.exists() && f.isFile());
    }

    /** Test whether the directory exists. */
    static public boolean directoryExists(String fname)
    {
        File f = new File(fname);
        return (f.exists() && f.isDirectory());
    }

    /** Rename file. */
    static public boolean rename(String input, String output)
    {
        File f1 = new File(input), f2 = new File(output);

        return (f1.renameTo(f2));
    }

    /** Rename file, replacing the target; retries every second until the rename succeeds. */
    static public void renameFTP(String input, String output)
    {
        File f  = new File(input), fr = new File(output);
        
        while(true) {
        	// The target is deleted first because renameTo can fail when the target exists. This
        	// blocks as long as the source cannot be moved, e.g. while it stays locked.
        	if (fr.exists()) fr.delete();
        	if (f.renameTo(fr)) return;
        	
        	try { Thread.sleep(1000); } catch (Exception e) {}
        }
    }

    /** Delete file. */
    static public boolean deleteFile(String fname)
    {
        File f = new File(fname);

        // A missing file counts as deleted. A directory is refused and logged as an error.
        if (! f.exists())
            return (true);
        if (f.isFile())
            return (f.delete());
        Log.error("unable to delete file "+fname);
        return (false);
    }

    /** Create an empty file. */
    static public boolean createFile(String fname)
    {
        try
        {
            FileOutputStream f = new FileOutputStream(fname);
            f.close();
            return (true);
        }
        catch (Exception e) { return (false); }
    }

    /** Append a line. */
    static public boolean appendLine(String fname, String line)
    {
        try (FileOutputStream o = new FileOutputStream(fname, true))
        {
            // Lines end with CRLF. Text is encoded with the platform default charset.
            o.write((line+"\r\n").getBytes());
            o.flush();
            return (true);
        }
        catch (Exception e)
        {
            return (false);
        }
    }

    /** Create a new directory. */
    static public boolean createDirectory(String dname)
    {
        File dir = new File(dname);

        return (dir.mkdir());
    }

    /** Delete directory. All subdirectories are removed without warning. */
    static public boolean deleteDirectory(String dname)
    {
        File dir = new File(dname);

        if (! dir.exists())
            return (true);
        if (! dir.isDirectory())
        {
            Log.error("unable to delete directory "+dname);
            return (false);
        }
        String[] files = dir.list();
        // Entries are removed first because File.delete removes only empty directories. Failures
        // here are not checked; they make the final delete return false.
        for (int i = 0; i < files.length; i++)
        {
            String fname = dname+File.separator+files[i];
            File f2 = new File(fname);
            if (f2.isDirectory())
            	deleteDirectory(fname);
            else
            	deleteFile(fname);
        }
        return (dir.delete());
    }



    /** Copy file. The old file is not deleted.
    The file modified time is not changed in the destination file.
    The cp.exe file is used to copy the file.
    */
    static public boolean copyFile(String input, String output)
    {
        String[] command;

        Log.debug("copy "+input+" "+output);
        // cp is run with -p so the copy keeps the source's modified time. Each path is one
        // argument, without a shell, so paths may hold spaces.
        command=new String[] {ConfigDB.getBinDir()+File.separator+"cp.exe", "-p", input, output};
        if (SysUtil.execSync(command))
            return (true);
        Log.error("unable to copy "+input+" "+output);
        return (false);
    }
    /** Get file name without extension, in lower case. */
    static public String getFileName(String fname)
    {
        File f = new File(fname);
        String name = f.getName();
        // Splits at the first dot, e.g. "Report.tar.gz" gives "report". A name without a dot is
        // returned in its original case.
        int index = name.indexOf(".");
        if (index < 0) return(name);
        return(name.substring(0,index).toLowerCase());
    }

    /** Get file name without extension in original case. */
    static public String getFileNameInOriginalCase(String fname)
    {
        File f = new File(fname);
        String name = f.getName();
        int index = name.indexOf(".");
        if (index < 0) return(name);
        return(name.substring(0, index));
    }

    /** Get file extension. */
    static public String getExtension(String fname)
    {
        File f = new File(fname);
        String name = f.getName();
        // Splits at the last dot, e.g. "Report.tar.gz" gives "gz", so this and getFileName can
        // leave a middle part uncovered.
        int index = name.lastIndexOf(".");
        if (index < 0) return("");
        return(name.substring(index+1).toLowerCase());
    }

    /** Delete all files from temp directory. */
    static public void deleteTempFiles()
    {
        String tempDir=ConfigDB.getTempDir();
        File temp=new File(tempDir);
        if (!temp.isDirectory())
        {
            Log.error("directory "+tempDir+" does not exist");
            return;
        }
        String[] tempfiles=temp.list();

        // Only plain files are removed. Each subdirectory is left in place and logged as an error
        // by deleteFile.
        for (int i=0; i<tempfiles.length; i++)
            deleteFile(tempDir+File.separator+tempfiles[i]);
    }

    /** Write line to FileOutputStream without exception */
    static public void writeln(FileOutputStream f, String line)
    {
    	try {
            f.write(line.getBytes());
            f.write("\r\n".getBytes());
    	} catch (Exception e) {}
    }

    /** Read line from FileInputStream without exception*/
    static public String readln(FileInputStream f)
    {
    	try {
    		// The buffer doubles for lines longer than 255 characters. Each byte becomes one char,
    		// so only single-byte text reads correctly, and a trailing '\r' from CRLF lines is kept.
    		char[] buffer=new char[255];
    		int ch=0;
    		int i=0;
        
    		while (true) {
    			ch=f.read();
    			// At end of stream a partial last line is returned. Null comes back only when
    			// nothing was read.
    			if (ch < 0) { if (i>0) break; else return(null); }
    			if (ch == '\n') break;
                if (i == buffer.length) buffer = java.util.Arrays.copyOf(buffer, 2*i);
                buffer[i] = (char) ch;
                i++;
            }
    		return(new String(buffer,0,i));
    	} catch (IOException e) { return(null); }
    }
}
