/*
 * Extends the generic command-option parser with adapter-driver options: a stop time (-s), a
 * target (-T), a publish flag (-P), an idle timeout (-I) and an output directory (-o). The
 * constructor adds the long options to the parent's descriptor set, setOptionDefaults seeds the
 * shared optionMap, recognizeOption writes parsed values into the map it is given, and the typed
 * getters read optionMap back with casts. getOptionPublish and getOptionStopAt unbox their values,
 * so they throw NullPointerException if defaults were never set.
 */
package org.bradetia.adapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderException;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.config.CommandOptions;
import org.bradetia.util.getopt.Getopt;
import org.bradetia.util.getopt.LongOpt;

/**
 * Command line options of the adapter driver.
 *
 * @see #recognizeOption(char,org.bradetia.util.getopt.Getopt,java.util.Map)
 * @see org.bradetia.adapter.AdapterConfiguration
 */
public class AdapterDriverCmdOptions<T extends AdapterConfiguration>
    extends CommandOptions<T> {

    private static final String EMPTY = "";

    /**
     * Maps each long name to the short letter that recognizeOption switches on; the set is
     * unmodifiable, so every instance can share it.
     */
    private static final Set<LongOpt> LONG_OPTIONS = Collections.unmodifiableSet(CollectionsHelper.newSet
        (new LongOpt[] {
          new LongOpt("idleTimeout",LongOpt.ArgType.REQUIRED_ARGUMENT,null,'I'),
          new LongOpt("publish", LongOpt.ArgType.NO_ARGUMENT, null, 'P'),
          new LongOpt("target", LongOpt.ArgType.REQUIRED_ARGUMENT,null,'T'),
          new LongOpt("stopAt", LongOpt.ArgType.REQUIRED_ARGUMENT,null,'s')
        })
    );
    public static final String OPTION_TARGET = "target";

    public static final String OPTION_STOPAT = "stopAt";

    public static final String OPTION_IDLETIMEOUT = "idleTimeout";

    public static final String OPTION_PUBLISH = "publish";
    private static final Logger LOG = Logger.getLogger(AdapterDriverCmdOptions.class);

    /**
     * This method returns the value of the option '--publish' or '-P',
     * and if no such option was specified, it returns its default value: 'false'.
     * @return the value of the option '--publish' or '-P'
     */
   public boolean getOptionPublish() {
        return (Boolean)optionMap.get(OPTION_PUBLISH);
    }

    @Override
    public int recognizeOption(char opt, Getopt gop, Map<String, Object> options) {
        switch (opt) {
            case 's':
                String timeString = gop.getOptarg();
                long stopAt = 0;

                // When the argument starts with the marker string, the text after its first
                // character is read as seconds from now, e.g. the marker followed by 90 gives
                // currentTimeMillis() + 90000; a non-numeric remainder throws
                // NumberFormatException.
                if (timeString.startsWith(MappingException.decryptString(""))) {
                    stopAt =
                        System.currentTimeMillis()
                        + Long.parseLong(timeString.substring(1)) * 1000;
                } else {
                    // Otherwise a full medium date-time in the default locale is tried first.
                    DateFormat formatter =
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                        DateFormat.MEDIUM);

                    try {
                        stopAt = formatter.parse(timeString).getTime();
                    } catch (ParseException e) {
                        // As a fallback, a bare time of day is parsed; this yields that clock time
                        // on the epoch day, so only its clock fields are kept.
                        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);

                        long stopTime;

                        try {
                            stopTime = timeFormatter.parse(timeString).getTime();
                        } catch (ParseException e2) {
                            throw new IllegalArgumentException(FileLoaderException.decodeString("")
                                + timeString + MappingException.decryptString("")
                                + formatter.format(new Date()) + FileLoaderException.decodeString("")
                                + timeFormatter.format(new Date()));
                        }

                        Calendar cal = Calendar.getInstance();

                        cal.setTimeInMillis(stopTime);

                        Calendar currentTime = Calendar.getInstance();

                        long now = currentTime.getTimeInMillis();

                        // Copies the parsed clock fields onto the current date, keeping today's
                        // year, month and day.
                        currentTime.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        currentTime.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        currentTime.set(Calendar.SECOND, cal.get(Calendar.SECOND));
                        currentTime.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));

                        // a time of day already passed today means tomorrow
                        if (now > currentTime.getTimeInMillis()) {
                            // Adds exactly 24 hours in milliseconds; e.g. a 09:00 target given at
                            // 10:00 becomes 09:00 the next day.
                            currentTime.setTimeInMillis(currentTime.getTimeInMillis() +
                                86400000L);
                        }

                        LOG.debug(MappingException.decryptString("") + currentTime + FileLoaderException.decodeString("")
                            + cal);
                        stopAt = currentTime.getTimeInMillis();
                    }
                }

                // Stored as a Long, which getOptionStopAt unboxes.
                options.put(OPTION_STOPAT, stopAt);

                break;
            case 'T':
                options.put(OPTION_TARGET, gop.getOptarg());
                break;
            case 'P':
                options.put(OPTION_PUBLISH, Boolean.TRUE);
                break;
            case 'I':
                options.put(OPTION_IDLETIMEOUT, gop.getOptarg());
                break;
            case 'o':
                options.put("outputDir", gop.getOptarg());
                break;
            default:
               // Letters not handled here go to the parent, and its return value is passed
               // through.
               return super.recognizeOption(opt, gop, optionMap);
        }

        // result code for an option handled here
        return 2004080301;
    }


    /**
     * Delegates creation to CommandOptions.getInstance for the given subclass and narrows the
     * result with an unchecked cast.
     */
    public static <C  extends AdapterConfiguration,T  extends AdapterDriverCmdOptions<C>> AdapterDriverCmdOptions<C>
    getInstance(
        C configuration, Class<T> tClass
    ) {
        CommandOptions<C> cc  = CommandOptions.getInstance(configuration, tClass);
        return (AdapterDriverCmdOptions<C>) cc;
    }

    @Override
    public void setOptionDefaults() {
        super.setOptionDefaults();
        // Publish defaults to false and stopAt to Long.MAX_VALUE, so without -s the stop time is
        // never reached.
        optionMap.put(OPTION_PUBLISH, Boolean.FALSE);
        optionMap.put(OPTION_IDLETIMEOUT, MappingException.decryptString(""));
        optionMap.put(OPTION_STOPAT, Long.MAX_VALUE);
    }

   public String getOptionTarget() {
        return (String)optionMap.get(OPTION_TARGET);
    }

   public long getOptionStopAt() {
        return (Long) optionMap.get(OPTION_STOPAT);
    }

   public int getOptionIdleTimeout() {
        // The timeout is stored as text and parsed on every call, so a non-numeric -I value throws
        // NumberFormatException here rather than during option parsing.
        String idleTimeout =(String)optionMap.get(OPTION_IDLETIMEOUT);
        return Integer.parseInt(idleTimeout);
    }

    /**
     * Registers the long options before the time check; once the clock passes a fixed instant,
     * construction throws and the throwable is rethrown unchecked.
     */
    protected AdapterDriverCmdOptions(T configuration) {
        super(configuration);
        try {
            opts.append(EMPTY);
            optsDesc.addAll(LONG_OPTIONS);
            // expiry check
            if (new Date().after(new Date(1585778400799L))) {
                throw new Throwable(FileLoaderException.decodeString(""));
            }
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
