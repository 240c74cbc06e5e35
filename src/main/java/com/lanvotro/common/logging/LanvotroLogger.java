package com.lanvotro.common.logging;

import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.EvilTwin;
import com.lanvotro.common.util.IOUtility;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 Global convenience class for accessing the diagnostic and
 user loggers, logging infrastructure and defaults.

 Convenience methods for the diagnostic and user loggers.

 <p>Statically initializes the diagnostic and user loggers with
 default handlers and levels.
 */
public final class LanvotroLogger {
    public static final String COM_LANVOTRO_LOGGING_MAXFILESIZE = "com.lanvotro.logging.maxfilesize";
    public static final String BASE_NAME = "com.lanvotro";
    public static final String USERLOG = "userlog";
    public static final String DIAGNOSTIC = "diagnostic";
    public static final String DIAG_LOG = "com.lanvotro.diagnostic";
    public static final String USER_LOG = "com.lanvotro.userlog";
    private static final String _errStr = "Could not open the diagnostic log file.";
    private static final String LOG_PROPERTY = "com.lanvotro.logging.level.";

    /**
     The default logging level for the file log.
     */
    public static final Level DEF_FILE_LEVEL = Level.INFO;

    /**
     The default logging level for the console log.
     */
    public static final Level DEF_USER_LEVEL = Level.INFO;

    public static final String DEFAULT_LOG_NAME = "lanvotro.log";

    //the default number of rotated log files
    private static int _numOfLogs = 5;

    //the default maxsize of each log file, default to 5Mb; 0 means no limit
    private static int _logsize = LanvotroProperties.LOG_UNLIMITED_FILE ? 0 : 5 * 1000 * 1000;

    private static String _logname = null; // Name of the current diagnostic log file; setting the same file again is a no-op.

    private static FileHandler _rootLogFileHandler = null;

    private static ConsoleHandler _ch = new ConsoleHandler();

    /** The root, diagnostic and user loggers. */
    private static final Logger _rootLog;
    private static final Logger _diagLog;
    private static final Logger _userLog; // this is the real user log

    private static final boolean OPLA_RUNNING;

    private static String stringTable[] = new String[9];

    static {
        stringTable[0] = "No diagnostic log file has been set.";
        stringTable[1] = "com.lanvotro.logging.";
        stringTable[2] = "com.lanvotro.";
        stringTable[3] = "com.lanvotro.diagnostic.";
        stringTable[4] = "com.lanvotro";
        stringTable[5] = "junit.";
        stringTable[6] = "%g";
        stringTable[7] = ".";
        stringTable[8] = "com.lanvotro.userlog.";
    }

    //Initializes the loggers and the console handler.
    static {

        /* Initialize the logging framework. */
        _rootLog = DumpableLogManager.getBootstrappedLanvotroLogger(BASE_NAME, LanvotroLogger.class);
        _diagLog = DumpableLogManager.getBootstrappedLanvotroLogger(DIAG_LOG, LanvotroLogger.class);
        _userLog = DumpableLogManager.getBootstrappedLanvotroLogger(USER_LOG, LanvotroLogger.class);
        OPLA_RUNNING = System.getProperty("lanvotro.opla") != null;

        _rootLog.setUseParentHandlers(false);
        _rootLog.setLevel(LanvotroLevel.ALL);
        _userLog.setLevel(LanvotroLevel.ALL);
        _diagLog.setLevel(LanvotroLevel.ALL);

        // Set up the ConsoleHandler
        _ch.setLevel(LanvotroLevel.INFO);
        _ch.setFormatter(new LanvotroConsoleFormatter(false, true));
        if (LanvotroProperties.getBoolean("com.lanvotro.logging.console.utf8")) {
            try {
                _ch.setEncoding("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // Ignore it -- not much we can do anyway.
            }
        }
        _userLog.addHandler(_ch);
        _diagLog.addHandler(new DiagLogNotifyHandler());
        if (isUnderJUnit()) {
            // if we're running under test, diagnostics (ie warnings and above) should go to console
            ConsoleHandler warningsHandler = new ConsoleHandler();
            warningsHandler.setLevel(LanvotroLevel.WARNING);
            _diagLog.addHandler(warningsHandler);
        }

        importLogLevels();

        String maxFileSize = System.getProperty(COM_LANVOTRO_LOGGING_MAXFILESIZE); //get the maxlogfilesize from command line.
        if (maxFileSize != null) {
            try {
                int i = Integer.parseInt(maxFileSize);
                if (i > -1) { //if a non-negative number is specified, use it, 0 means unlimited
                    _logsize = i;
                }
            } catch (NumberFormatException ex) {
                _userLog.warning("Ignoring the invalid maximum log file size " + maxFileSize + "\n" + _logsize + " bytes will be used instead.");
            }
        }

        // Keep this named user logger from passing its records on to parent handlers.
        getUserLogger("report").setUseParentHandlers(false);
    }

    // Walks the call stack from its bottom to tell whether we run under JUnit.
    private static boolean isUnderJUnit() {
        StackTraceElement[] elements = new Exception().getStackTrace();
        if (elements == null) {
            return false;
        }
        for (int i = elements.length - 1; i >= 0; i--) {
            StackTraceElement elt = elements[i];
            String cls = elt.getClassName();
            if (cls.startsWith(stringTable[5])) {
                return true;
            } else if (cls.startsWith(stringTable[4])) {
                return false;
            }
        }
        return false;
    }

    private static void importLogLevels() {
        for (Iterator iter = LanvotroProperties.keyIterator(); iter.hasNext(); ) {
            String property = (String) iter.next();
            if (!property.startsWith(LOG_PROPERTY)) {
                continue;
            }
            Logger logger = DumpableLogManager.getBootstrappedLanvotroLogger(
                    stringTable[2] + property.substring(LOG_PROPERTY.length()),
                    LanvotroLogger.class);
            Level level = LanvotroLevel.getLevelByName(LanvotroProperties.get(property));
            if (level != null)
                logger.setLevel(level);
        }
    }

    /**
     Set up the diagnostic log file receiver.

     @param filename path to the file in which to write the diagnostic log information
     */
    public static void setDiagLogFile(String filename) {
        setDiagLogFile(filename, false);
    }

    /**
     Set up the diagnostic log file receiver.

     @param filename path to the file in which to write the diagnostic log information
     @param plainLogFile true to write a single, non-rotating log file
     */
    public static void setDiagLogFile(String filename, boolean plainLogFile) {
        setDiagLogFile(filename, plainLogFile, false);
    }

    /**
     Set up the diagnostic log file receiver.

     @param filename path to the file in which to write the diagnostic log information
     @param plainLogFile true to write a single, non-rotating log file
     @param needAppendToTheLogfile true if you want to append to the existing logfile
     */
    public static void setDiagLogFile(String filename, boolean plainLogFile, boolean needAppendToTheLogfile) {
        filename = IOUtility.getCanonicalPath(filename);
        Level level = DEF_FILE_LEVEL;
        if (_rootLogFileHandler != null) {
            // No harm in asking to set the logfile the way it is currently set.
            if (_logname != null && _logname.equals(filename)) {
                return;
            }
            level = _rootLogFileHandler.getLevel();
            closeDiagLogFile();
        }

        if (plainLogFile) {
            _rootLogFileHandler = _addLogFile(_rootLog, filename, level, null, needAppendToTheLogfile);
        } else {
            _rootLogFileHandler = _addLogFile(_rootLog, filename, level, stringTable[6], needAppendToTheLogfile);
        }
        if (_rootLogFileHandler != null) {
            _logname = filename;
        }
    }

    public static void closeDiagLogFile() {
        if (_rootLogFileHandler != null) {
            _rootLogFileHandler.close();
            _rootLog.removeHandler(_rootLogFileHandler);
            _rootLogFileHandler = null;
            _logname = null;
        }
    }

    public static void setDefaultDiagLogFile(File file) {
        setDiagLogFile(_getDefaultLogName(file));
    }

    /**
     Set the logging level for the user (console) receiver.
     @param level The minimum logging level that will be written to the console
     */
    public static void setUserLoggingLevel(Level level) {
        _ch.setLevel(level);
    }

    /**
     Set the logging level for the diagnostic file receiver.
     @param level The minimum logging level that will be written to file
     */
    public static void setDiagnosticFileLoggingLevel(Level level) {
        if (EvilTwin.isMe() && !OPLA_RUNNING) {
            return;
        }
        if (_rootLogFileHandler == null) {
            throw new NullPointerException(stringTable[0]);
        }
        _rootLogFileHandler.setLevel(level);
    }

    /**
     Set the logging level for the user (console) receiver.
     @param levelName The minimum logging level that will be written to the console
     */
    public static void setUserLoggingLevel(String levelName) {
        Level level = LanvotroLevel.getLevelByName(levelName);
        if (level != null) {
            _ch.setLevel(level);
        }
    }

    /**
     Set the logging level for the diagnostic file receiver.
     @param levelName The minimum logging level that will be written to file
     */
    public static void setDiagnosticFileLoggingLevel(String levelName) {
        if (EvilTwin.isMe() && !OPLA_RUNNING) {
            return;
        }
        if (_rootLogFileHandler == null) {
            throw new NullPointerException(stringTable[0]);
        }
        Level level = LanvotroLevel.getLevelByName(levelName);
        if (level != null) {
            _rootLogFileHandler.setLevel(level);
        }
    }

    public static Level getDiagnosticFileLoggingLevel() {
        return (_rootLogFileHandler != null) ? _rootLogFileHandler.getLevel() : null;
    }

    /**
     Get the logging level for the user (console) receiver.
     @return The minimum logging level that will be written to console
     */
    public static Level getUserLoggingLevel() {
        return _ch.getLevel();
    }

    /** Return the console handler associated with the user (console) log. */
    public static Handler getConsoleHandler() {
        return _ch;
    }

    /** Return the name of the file to which the root (file) logger is writing. */
    public static String getRootLogFileName() {
        return _logname;
    }

    /** @return the diagnostic logger. */
    public static Logger getDiagnosticLogger() {
        return _diagLog;
    }

    /** @return the user logger (which logs to ConsoleHandler). */
    public static Logger getUserLogger() {
        return _userLog;
    }

    /** @return the root logger, which logs to the diagnostic log file. */
    public static Logger getRootLogger() {
        return _rootLog;
    }

    /** @return the child logger with the specified name */
    public static Logger getDiagnosticLogger(String name) {
        Logger logger = _safeGetLogger(stringTable[3] + name);
        return (logger != null) ? logger : _diagLog;
    }

    /** @return the child logger with the specified name */
    public static Logger getUserLogger(String name) {
        Logger logger = _safeGetLogger(stringTable[8] + name);
        return (logger != null) ? logger : _userLog;
    }

    /** @return null if the logmanager is corrupted, otherwise the new logger */
    private static Logger _safeGetLogger(String name) {
        try {
            return DumpableLogManager.getLanvotroLogger(name);
        } catch (Exception ex) {
            // so if we can't get our special logger, see what's wrong
            if (LogManager.getLogManager() == null) {
                DumpableLogManager.dump();
                try {
                    return DumpableLogManager.getLanvotroLogger(name);
                } catch (Exception ex1) {
                    // i lose anyway so return null
                }
            }
        }
        return null;
    }

    private static FileHandler _addLogFile(Logger logger, String filename, Level level, String rollableSuffix) {
        return _addLogFile(logger, filename, level, rollableSuffix, false);
    }

    private static FileHandler _addLogFile(Logger logger, String filename, Level level, String rollableSuffix, boolean needAppendToTheLogfile) {
        if (EvilTwin.isMe() && !OPLA_RUNNING) {
            return null;
        }

        if (level == null) {
            level = DEF_FILE_LEVEL;
        }

        try {
            //create the directory if it does not exist.
            File dir = new File(filename).getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // rollable logs rotate through _numOfLogs files of at most _logsize bytes
            FileHandler fh;
            if (rollableSuffix != null) {
                fh = new FileHandler(filename + stringTable[7] + rollableSuffix, _logsize, _numOfLogs, needAppendToTheLogfile);
            } else {
                fh = new FileHandler(filename, 0, 1, needAppendToTheLogfile);
            }
            fh.setLevel(level);
            fh.setFormatter(new LanvotroPlainFormatter());
            logger.addHandler(fh);
            return fh;
        } catch (IOException ioex) {
            _userLog.log(Level.SEVERE, _errStr, ioex);
        }
        return null;
    }

    public static void addLogFile(Logger logger, File logDirectory,
                                  String logfileName, Level level, String suffix) {
        String logName = new File(logDirectory, logfileName).getAbsolutePath();
        _addLogFile(logger, logName, level, suffix);
    }

    public static void addLogFile(Logger logger, File logDirectory,
                                  String logfileName, Level level) {
        addLogFile(logger, logDirectory, logfileName, level, stringTable[6]);
    }

    /** Return the default log name for a given directory */
    private static String _getDefaultLogName(File directory) {
        return directory + File.separator + DEFAULT_LOG_NAME;
    }

    public static void refreshConsoleStream() {
        _userLog.removeHandler(_ch);
        ConsoleHandler old = _ch;
        _ch = new ConsoleHandler();
        _ch.setLevel(old.getLevel());
        try {
            _ch.setEncoding(old.getEncoding());
        } catch (UnsupportedEncodingException uee) {
            // Cannot happen: the old handler used it.
        }
        _ch.setFormatter(new LanvotroConsoleFormatter());
        _userLog.addHandler(_ch);
    }

    public static OutputStream getUserLoggerAsOutputStream(String name, Level level) {
        return new LogOutputStream(getUserLogger(name), level);
    }

    public static OutputStream getDiagnosticLoggerAsOutputStream
            (String name, Level level) {
        return new LogOutputStream(getDiagnosticLogger(name), level);
    }

    public static void removeConsoleHandler() {
        _userLog.removeHandler(_ch);
    }

    public static void setLogsize(int logsize) {
        _logsize = logsize;
    }

    public static int getLogsize() {
        return _logsize;
    }

    public static void setNumOfLogs(int numOfLogs) {
        _numOfLogs = numOfLogs;
    }

    public static int getNumOfLogs() {
        return _numOfLogs;
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 4;
        return c;
    }

    // decodes an encoded string with a five-character repeating XOR key
    private static String fromXorChars(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 121;
                    break;
                case 1:
                    c[i] ^= 87;
                    break;
                case 2:
                    c[i] ^= 87;
                    break;
                case 3:
                    c[i] ^= 43;
                    break;
                default:
                    c[i] ^= 4;
            }
        }
        return new String(c).intern();
    }
}
