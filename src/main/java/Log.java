/*
 * Gives the application one static logging facade. Each call goes to the main logger and, when it
 * is set, also to gdLogger. The main logger must be set with setLogger before any other call.
 * Calls to error and syserr add to a shared error count.
 */
import ch.infogrips.appserver.util.Logger;


public class Log
{
static Logger logger;
static Logger gdLogger;
/**
 * Incremented by both error and syserr overloads, but never reset here.
 */
static int    errorCount = 0;


public static void setLogger( Logger logger )
{
Log.logger = logger;
}

public static void setGDLogger( Logger logger )
{
Log.gdLogger = logger;
}

public static int getErrorCount()
{
return errorCount;
}

public static void setNestLevel( int level )
{
logger.setNestLevel( level );
if( gdLogger != null ) gdLogger.setNestLevel( level );
}

public static int getNestLevel()
{
// Reads only the main logger's level; gdLogger is assumed to follow the same changes.
return logger.getNestLevel();
}

public static void incNestLevel()
{
logger.incNestLevel();
if( gdLogger != null ) gdLogger.incNestLevel();
}

public static void decNestLevel()
{
logger.decNestLevel();
if( gdLogger != null ) gdLogger.decNestLevel();
}

public static void debug( String message )
{
logger.debug( message );
if( gdLogger != null ) gdLogger.debug( message );
}

public static void message( String message )
{
logger.message( message );
if( gdLogger != null ) gdLogger.message( message );
}

public static void warning( String message )
{
logger.warning( message );
if( gdLogger != null ) gdLogger.warning( message );
}

public static void error( String message )
{
errorCount++;

logger.error( message );
if( gdLogger != null ) gdLogger.error( message );
}

public static void error( String message, Exception e )
{
errorCount++;

logger.error( message, e );
if( gdLogger != null ) gdLogger.error( message, e );
}

public static void syserr( String message )
{
errorCount++;

logger.syserr( message );
if( gdLogger != null ) gdLogger.syserr( message );
}

public static void syserr( String message, Exception e )
{
errorCount++;

// Only the main logger receives the admin e-mail address together with the exception.
logger.syserr( message, ConfigDB.getAdminEMail(), e );
if( gdLogger != null ) gdLogger.syserr( message, e );
}

public static void security( String message )
{
logger.security( message );
if( gdLogger != null ) gdLogger.security( message );
}
}
