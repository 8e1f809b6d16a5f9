package weblogic.t3.srvr.httplog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import utils.Format;

import weblogic.common.ParamSet;
import weblogic.common.ParamSetException;
import weblogic.common.internal.LogOutputStream;
import weblogic.common.managedobject.internal.LogManagedObject;
import weblogic.event.common.EventGenerationException;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.ConfigDef;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.OutputFileProperty;
import weblogic.t3.services.StringProperty;
import weblogic.t3.srvr.HttpServerMO;
import weblogic.t3.srvr.T3Srvr;
import weblogic.time.common.Schedulable;
import weblogic.time.common.TimeRepeat;
import weblogic.time.common.TimeServicesDef;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;
import weblogic.utils.io.DoubleBufferedOutputStream;

public class LogManagerHttp {
  boolean getDebug() {
    return debug;
  }

  public boolean getEnableLogfile() {
    return logfileEnableProp.getValue();
  }

  public void setEnableLogfile(boolean val) {
    logfileEnableProp.setValue(val);
  }

  public boolean getEnableEvents() {
    return eventlogEnableProp.getValue();
  }

  public void setEnableEvents(boolean val) {
    eventlogEnableProp.setValue(val);
  }

  public static void declareProperties(ConfigDef theConfigDef)
      throws ConfigurationException {

    // Only the events switch is marked modifiable. Debug, buffer size and flush interval are
    // marked private.
    eventlogEnableProp.setModifiable(true);

    theConfigDef.addProperty(eventlogEnableProp);

    logfileDebug.setPrivate(true);
    theConfigDef.addProperty(logfileDebug);
    theConfigDef.addProperty(logfileProp);
    theConfigDef.addProperty(logfileEnableProp);
    theConfigDef.addProperty(logfileFormatProp);
    logfileBufferProp.setPrivate(true);
    theConfigDef.addProperty(logfileBufferProp);
    logfileFlushSecs.setPrivate(true);
    theConfigDef.addProperty(logfileFlushSecs);
    theConfigDef.addProperty(maxHttpLogfileSizeProp);
    theConfigDef.addProperty(logRotationTypeProp);
    theConfigDef.addProperty(dateLogRotationPeriodProp);
    theConfigDef.addProperty(logRotationTimeBeginProp);
  }

  public static LogManagerHttp getLogManager() {
    // Make sure there is only one instance of this class
    if (theSingletonLogManager == null) {
      // The class lock is taken only while the field is still null, and the field is checked
      // again under it. The new instance is stored while its own lock is held.
      synchronized (classForName("weblogic.t3.srvr.httplog.LogManagerHttp")) {
        if (theSingletonLogManager == null) {
          final LogManagerHttp temp = new LogManagerHttp();
          synchronized (temp) {
            theSingletonLogManager = temp;
          }
        }
      }
    }
    return theSingletonLogManager;
  }

  // Looks up a class by name; a missing class becomes a NoClassDefFoundError.
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private LogManagerHttp() {
    debug = logfileDebug.getValue(); // use property

    // Don't open files if we're not doing Log files
    if (!logfileEnableProp.getValue()) {
      httpLog.info("**********   HTTP LOGGING DISABLED   **********");
      return;
    }

    // initRotationType must run before initTriggers, which reads rotationType to decide whether
    // to schedule the date rotation trigger.
    initLoggers();

    initRotationType();

    initTriggers();

    // The property is in kilobytes. For example, 500 gives 512000 bytes. Zero means no size limit.
    maxSize = 1024L * maxHttpLogfileSizeProp.getValue();
  }

  private void initRotationType() {

    if (logRotationTypeProp.getValue().equals(DATE_ROTATION_PROPNAME)) {
      rotationType = DATE_BASED_ROTATION;
      httpLog.info("Log rotation is date based");
    } else if (logRotationTypeProp.getValue().equals(SIZE_ROTATION_PROPNAME)) {
      httpLog.info("Log rotation is size based");
      rotationType = SIZE_BASED_ROTATION;
    } else {
      // use default
      httpLog.error(new StringBuffer().append("Do not recognize : ")
          .append(logRotationTypeProp.getName()).append("=")
          .append(logRotationTypeProp.getValue()).append(
              "  Using default of ").append(SIZE_BASED_ROTATION).toString());
      rotationType = SIZE_BASED_ROTATION;
    }

  }

  // ==========================================================================
  // LOG OUTPUT STUFF
  // ==========================================================================
  // Return the current log stream.
  OutputStream getLogStream() {
    if (logStream == null) {
      synchronized (logLock) {
        if (logStream == null) {
          // Clearing logfile makes open() read logfileProp again and create a missing parent
          // directory. If open fails, logStream stays null and the next call tries again.
          logfile = null; // forces the log file to be looked up again
          open();
        }
      }
    }
    return logStream;
  }

  LogManagedObject getMOLog() {
    // Only initialize when first called.
    if (MOLog == null) {
      synchronized (MOLogLock) {
        // The managed log is fetched once on first use and kept afterwards.
        if (MOLog == null) {
          MOLog = HttpServerMO.getHttpServerMO().getLog();
        }
      }
    }
    return MOLog;
  }

  /**
   * Callers hold logLock. Once a rename has failed, renameFailed stays set and every later
   * rotation returns here, so the current file then only grows.
   */
  private void rotateLog() throws IOException {

    if (renameFailed) { return; }
    // Close the current log file so it can be renamed
    close();
    // Rename the log file by appending the next available
    // integer to the end of the name.
    int suffix = 0; // start appending at "0001"
    File rotatedFile;
    // Find an integer suffix for the log file
    // that does not already exist.
    while ((rotatedFile = new File(filename + Format.padNumber(4, ++suffix)))
        .exists());
    // filename holds the canonical path set by open(), so the file renamed is the one that was
    // written.
    File currentFile = new File(filename); // current log file
    // Reset byteWritten count for the next log file
    bytesWritten = 0;
    // The counter reset and markRotated happen before the rename, so they take effect even if the
    // rename fails.
    logger.markRotated(true);
    if (!currentFile.renameTo(rotatedFile)) {
      renameFailed = true;
      throw new IOException(
          "Failed to rename log file on attempt to rotate logs");
    }
    // recreate the current log file
    open();
  }

  private void open() {
    try {
      if (logfile == null) {
        logfile = logfileProp.getValue();
        File logdir = new File(logfile.getParent());
        if (!logdir.exists()) {
          logdir.mkdirs();
        }
      }
      filename = logfile.getCanonicalPath();
      // Opens in append mode, so restarting the server adds to an existing log instead of
      // truncating it.
      FileOutputStream fos = new FileOutputStream(filename, true);
      int bufsize = logfileBufferProp.getValue();
      // The property is in kilobytes, range 0 to 1024. For example, 8 gives an 8192-byte buffer. 0
      // writes straight to the file stream.
      if (bufsize > 0) {
        logStream = new DoubleBufferedOutputStream(fos, 1024 * bufsize);
      } else {
        logStream = fos;
      }
    } catch (IOException e) {
      httpLog.error(new StringBuffer().append("Exception opening HTTP log file: ")
          .append(logfile).toString(), e);
    }
  }

  public void close() {
    try {
      if (logStream == null) return;
      try {
        logStream.flush();
      } finally {
        logStream.close();
      }
    } catch (IOException e) {
      // Ignore exception; upon a close, it is possible
      // that an Exception may occur.
    } finally {
      // The stream is set to null however close ends, so the next getLogStream call reopens the
      // file.
      logStream = null;
    }
  }

  public int getRequestCount() {
    return reqCount;
  }

  public int getErrorCount() {
    return reqErrUnauthCount + reqErrForbidCount + reqErrNFoundCount + reqErrServerCount;
  }

  /**
   * Byte counting, rotation and the request counters all change under logLock, so they stay
   * consistent with each other.
   */
  private final void keepStatsAndRollIfNecessary(int status, int logBytesWritten) {
    synchronized (logLock) {
      bytesWritten += logBytesWritten;
      // if it is the right time, roll the log.  Note that time based rotation is
      // handled in RotateLogTrigger
      if (rotationType == SIZE_BASED_ROTATION) {
        try {
          // The check runs after this entry's bytes are added, so the entry that crosses the limit
          // stays in the old file. Rotation starts only when the count is strictly greater than
          // maxSize.
          if ((maxSize > 0) && (maxSize < bytesWritten)) {
            rotateLog();
          }
        } catch (IOException e) {
          httpLog.log("Error rolling log", e);
        }
      }

      // Remember stats about all requests with different types of
      // response codes.
      reqCount++;
      // Only these four codes feed getErrorCount. Other error statuses count only toward reqCount.
      switch (status) {
        case HttpServletResponse.SC_UNAUTHORIZED: // 401
          reqErrUnauthCount++;
          break;
        case HttpServletResponse.SC_FORBIDDEN: // 403
          reqErrForbidCount++;
          break;
        case HttpServletResponse.SC_NOT_FOUND: // 404
          reqErrNFoundCount++;
          break;
        case HttpServletResponse.SC_INTERNAL_SERVER_ERROR: // 500
          reqErrServerCount++;
          break;
        default:
          break;
      }
    }
  }

  public void log(ServletRequestImpl request, ServletResponseImpl response) {
    // Figure out how much to write
    int bytes = 0;
    if (logfileEnableProp.getValue())
      synchronized (logLock) { bytes = logger.log(request, response); }
    // Statistics are kept even when file logging is off, with a byte count of 0.
    keepStatsAndRollIfNecessary(response.getStatus(), bytes);
    if (eventlogEnableProp.getValue()) {
      logToEvent(request, response);
    }
  }

  // ==========================================================================
  // EVENT LOGGING
  // ==========================================================================
  private void logToEvent(ServletRequestImpl request, ServletResponseImpl response) {
    if (!eventlogEnableProp.getValue()) return;
    try {
      ParamSet pset = new ParamSet();
      // Only one of REMOTE_HOST and REMOTE_ADDR is set, depending on whether reverse DNS is
      // enabled.
      if (T3Srvr.enableReverseDNSProp.getValue()) {
        pset.setParam("REMOTE_HOST", request.getRemoteHost());
      } else {
        pset.setParam("REMOTE_ADDR", request.getRemoteAddr());
      }
      pset.setParam("RFC931", (String) null);
      pset.setParam("AUTH_USER", request.getRemoteUser());
      pset.setParam("DATE", new Date());
      pset.setParam("VIRTUAL_DOMAIN",
                    request.getServerName());
      pset.setParam("REQUEST", request.getFirstLine());
      pset.setParam("STATUS", response.getStatus());
      pset.setParam("BYTES", request.getContentLength());
      pset.setParam("REFERER",
                    request.getHeader("referer"));
      pset.setParam("USER_AGENT",
                    request.getHeader("user-agent"));
      T3Srvr.getT3Srvr().getT3Services().events().getEventMessage(
          "WEBLOGIC.LOG.HTTPD", pset).submit();
    } catch (ParamSetException e) {
      httpLog.error("Event Parameter Exception: ", e);
    } catch (EventGenerationException e) {
      httpLog.error("Event Generation Exception: ", e);
    }
  }

  // ==========================================================================
  // LOGGERS
  // ==========================================================================

  private void initLoggers() {
    // Any value other than exactly "extended", including null, selects the common format.
    if (!"extended".equals(logfileFormatProp.getValue())) {
      logger = new CLFLogger();
    } else {
      logger = new ELFLogger();
    }
  }

  // ==========================================================================
  // TIME-RELATED STUFF
  // ==========================================================================
  private void initTriggers() {
    TimeServicesDef time = T3Srvr.getT3Srvr().getT3Services().time();

    // Schedule a FlushLogStreamTrigger
    try {
      // Seconds to milliseconds. For example, the default of 60 gives a 60000 ms repeat.
      time.getScheduledTrigger(new TimeRepeat(
          logfileFlushSecs.getValue() * 1000), new FlushLogStreamTrigger())
          .schedule();
    }
    catch (TimeTriggerException e) {
      // A scheduling failure aborts construction of the manager.
      throw new weblogic.common.AssertionError("Could not schedule http log flush trigger");
    }

    if (rotationType == DATE_BASED_ROTATION) {
      if (debug) System.out.println("Rotation is date based");
      // schedule log rotation trigger

      long timePeriodMillis = 1000L * 60 * dateLogRotationPeriodProp.getValue();
      try {
        // timePeriodMillis holds the minutes times 60000. For example, 1440 gives
        // 86400000.
        TimeRepeat timeRepeat = new TimeRepeat(timePeriodMillis);
        // let create a calendar object which we will use to just set the time of
        // day we want the trigger to start
        java.util.Calendar aCal = null;
        java.util.Date beginTime = null;
        java.util.Date currentDate = new Date();
        if ((logRotationTimeBeginProp.getValue() != null) &&
            (logRotationTimeBeginProp.getValue().length() >= 1)) {
          try {
            beginTime = DATE_FORMATTER.parse(logRotationTimeBeginProp.getValue());
            // A begin time in the future is used as given. A past one is moved to today's date,
            // keeping its hour, minute and second.
            if (beginTime.getTime() < currentDate.getTime()) {
              if (debug) System.out.println("Date is in the past");
              // let's set the week and day to the current date
              aCal = Calendar.getInstance();
              // Get a calendar for the past date
              Calendar pastCal = Calendar.getInstance();
              pastCal.setTime(beginTime);
              if (debug)
                System.out.println(
                    "Setting the Hour, Minute and Second of current to future calendar");
              aCal.set(Calendar.HOUR_OF_DAY, pastCal.get(Calendar.HOUR_OF_DAY));
              aCal.set(Calendar.MINUTE, pastCal.get(Calendar.MINUTE));
              aCal.set(Calendar.SECOND, pastCal.get(Calendar.SECOND));
              // Now let's adjust the calendar
              if (debug)
                System.out.println("Rotation time period is : " +
                                   dateLogRotationPeriodProp.getValue());
              // Only periods longer than 10080 minutes also take the day of week from the
              // configured date. This can still leave the time earlier than now.
              if (dateLogRotationPeriodProp.getValue() > (60 * 24 * 7)) { // One week
                if (debug)
                  System.out.println("Rotation time period is greater than a week");

                // set day of week
                aCal.set(Calendar.DAY_OF_WEEK, pastCal.get(Calendar.DAY_OF_WEEK));
              } else {
                if (debug)
                  System.out.println(
                      "Rotation time period is NOT greater than a week");

                // For periods under 1440 minutes, the time steps forward an hour at a time until
                // it is not before now. For example, with a 02:15:00 begin time and a current time
                // of 09:10, the first rotation is at 09:15:00.
                if (dateLogRotationPeriodProp.getValue() < (60 * 24)) { // one day

                  if (debug) System.out.println("Rotation time period is less than a day");

                  // catch up to the current time in steps of one hour
                  while (aCal.getTime().getTime() < currentDate.getTime()) {
                    if (debug) System.out.println("add 60 minutes");
                    aCal.add(Calendar.MINUTE, 60);
                  }

                } else {

                  // rotation time is atleast one day
                  if (debug)
                    System.out.println(
                        "Rotation time period is equal or greter than a day, rolling a day");
                  // Periods from one day up to exactly one week always move to tomorrow at the
                  // configured time of day.
                  aCal.add(Calendar.DATE, 1);

                }

              }
              beginTime = aCal.getTime();
            }
            timeRepeat.setFirstScheduleTime(beginTime.getTime());
            time.getScheduledTrigger(timeRepeat, new RotateLogTrigger()).schedule();
            httpLog.info("Log rotation scheduled to begin at : " + beginTime.toString());
            httpLog.info("Log rotation taking place every : " +
                         dateLogRotationPeriodProp.getValue() + " minutes");
          } catch (ParseException e) {
            // An unparsable begin time aborts construction instead of falling back to a default.
            throw new weblogic.common.AssertionError(new StringBuffer().append("Could not parse ").append(logRotationTimeBeginProp
                .getName()).append("=").append(logRotationTimeBeginProp
                .getValue()).append(
                " because ").append(e.getMessage()).toString());
          }
        } else {
          // just start it at the timePeriod given
          // we already have our time repeat
          beginTime = new java.util.Date(
              currentDate.getTime() +
              dateLogRotationPeriodProp.getValue() * 60L * 1000);
          // With no begin time, the first rotation comes one full period from now.
          if (debug)
            System.out.println(
                "No Date specified, so schedule rotation for next timePeriodMins which is " +
                beginTime.toString());
          timeRepeat.setFirstScheduleTime(beginTime.getTime());
          time.getScheduledTrigger(timeRepeat, new RotateLogTrigger()).schedule();
          httpLog.info("Log rotation scheduled to begin at : " + beginTime.toString());
          httpLog.info("Log rotation taking place every : " +
                       dateLogRotationPeriodProp.getValue() + " minutes");
        }
      }
      catch (TimeTriggerException e) {
        throw new weblogic.common.AssertionError("Could not schedule http log rotate trigger");
      }
    }
  }

  // =========================================================================
  // TRIGGERS
  // =========================================================================
  private class RotateLogTrigger implements Triggerable {
    public void trigger(Schedulable s) {
      if (debug) {
        httpLog.debug("RotateLogTrigger.trigger");
      }
      try {
        // Ensure all buffers have been written; there are none when the file could not be opened
        OutputStream out = getLogStream();
        if (out != null) out.flush();
        synchronized (logLock) {
          // A file with no bytes written since the last rotation is not rotated, so empty files
          // are never produced.
          if (bytesWritten > 0) rotateLog();
        }
      } catch (IOException e) {
        httpLog.error("Exception flushing HTTP log file", e);
      }
    }
  }

  private class FlushLogStreamTrigger implements Triggerable {
    public void trigger(Schedulable s) {
      if (debug) {
        httpLog.debug("Flush TRIGGER");
      }
      try {
        // just flush stream to disk
        // note that calling getLogStream ensures the stream is open.  If
        // an exception is thrown when flushing/opening the stream its is
        // logged, and there is nothing to flush when it could not be opened.
        OutputStream out = getLogStream();
        if (out != null) out.flush();
      } catch (IOException e) {
        httpLog.error("Exception flushing HTTP log file", e);
      }
    }
  }

  // ==========================================================================
  // PROPERTY VALUES
  // ==========================================================================
  private static final String DATE_ROTATION_PROPNAME = "date";
  private static final String SIZE_ROTATION_PROPNAME = "size";
  /**
   * Starts as size based. initRotationType overwrites it only when file logging is enabled.
   */
  private int rotationType = SIZE_BASED_ROTATION;
  private static final int DATE_BASED_ROTATION = 2;
  private static final int SIZE_BASED_ROTATION = 3;

  private long maxSize;

  /**
   * The k field is the hour in the range 1 to 24. The format must match the example given in
   * logRotationTimeBeginProp's description.
   */
  private static final String dateFormatStr = "MM-dd-yyyy-k:mm:ss";
  private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(dateFormatStr);

  // ==========================================================================
  // OBJECT VARIABLES
  // ==========================================================================
  private Logger logger;

  private String filename;
  private File logfile;

  private long bytesWritten; // Amount of bytes written to the current log file
  private OutputStream logStream;
  Object logLock = new Object();
  private boolean renameFailed;

  private boolean debug = false;

  // ==========================================================================
  // PROPERTIES
  // ==========================================================================
  public static final BooleanProperty logfileDebug = new BooleanProperty(
      "weblogic.debug.httpd.log",
      "Enables debug of logging of HTTP requests", false);

  public static final BooleanProperty logfileEnableProp = new BooleanProperty(
      "weblogic.httpd.enableLogFile",
      "Enables logging of HTTP requests", true);

  public static final OutputFileProperty logfileProp = new OutputFileProperty(
      "weblogic.httpd.logFileName",
      "Sets the HTTP request log file",
      new StringBuffer().append(T3Srvr.getT3Srvr().serverName()).append(File.separatorChar).append("access.log").toString(),
      true);

  /**
   * The minimum of 0 allows an unbuffered stream; see open().
   */
  public static final IntegerProperty logfileBufferProp = new IntegerProperty(
      "weblogic.httpd.logFileBufferKBytes",
      "Sets the buffer size of the logstream that handles HTTP requests.", 8, 0,
      1024);

  // Flush log file every n seconds (min 1, max 6 minutes)
  private static final IntegerProperty logfileFlushSecs = new IntegerProperty(
      "weblogic.httpd.logFileFlushSecs",
      "Frequency (seconds) with which the log file should be flushed", 60, 1,
      360);

  private static final StringProperty logfileFormatProp = new StringProperty(
      "weblogic.httpd.logFileFormat",
      "Defines the format of HTTP log file (common or extended)", "common");

  public static final BooleanProperty eventlogEnableProp = new BooleanProperty(
      "weblogic.httpd.enableEvents",
      "Enables logging of HTTP requests via events", false);

  /**
   * The minimum of 0 is the "no limit" value tested in keepStatsAndRollIfNecessary.
   */
  public static final IntegerProperty maxHttpLogfileSizeProp = new IntegerProperty(
      "weblogic.httpd.maxLogFileSizeKBytes",
      "Maximum access logfile size in K before rotation. 0 means no limit.  Ignored in the case of date based log rotation.",
      0, 0, Integer.MAX_VALUE);

  public static final StringProperty logRotationTypeProp = new StringProperty(
      "weblogic.httpd.logRotationType",
      "Defines how the HTTP log file is rotated.  date or size", "size");

  /**
   * The default is one day (1440 minutes), and the minimum is 1 minute.
   */
  public static final IntegerProperty dateLogRotationPeriodProp =
      new IntegerProperty
      ("weblogic.httpd.logRotationPeriodMins",
       new StringBuffer().append("Defines the period in minutes when the access.log will be rotated.  Only valid with date based rotation. See: ")
      .append(logRotationTypeProp.getName()).append(
      " " +
      " 24 hours is 1440 minutes.  One week is 10080 minutes").toString(), 24 * 60, 1, Integer.MAX_VALUE);

  public static final StringProperty logRotationTimeBeginProp =
      new StringProperty
      ("weblogic.httpd.logRotationBeginTime",
       new StringBuffer().append("Defines the date when the first rotation of access.log will begin.  The format follows java.text.SimpleDateFormat, " +
       dateFormatStr + "  see the javadocs for more details.  For example: 11-24-2000-12:30:00  \n" +
       "Note:  If not set next rotation is the next ")
       .append(dateLogRotationPeriodProp.getName()).append(".  If the date has already").append(
       " past, then the DAY_OF_WEEK, HOUR_OF_DAY, MINUTE and SECOND are used" +
       " with the current date to recalculate.").append("  Only valid with date based rotation. See: ")
       .append(logRotationTypeProp.getName()).toString(),
       "");

  // ==========================================================================
  // HTTP-REQUEST STATISTICS (SINCE INVOCATION OF THE SERVER)
  // ==========================================================================
  private static int reqErrUnauthCount;
  private static int reqErrForbidCount;
  private static int reqErrNFoundCount;
  private static int reqErrServerCount;
  private static int reqCount; // Total number of request.

  final LogOutputStream httpLog = new LogOutputStream("HTTP");

  private static LogManagerHttp theSingletonLogManager;

  private LogManagedObject MOLog;
  private Object MOLogLock = new Object();

} // end LogManagerHttp
