/*
 * Holds one file loader's settings, all read from a Properties object in the constructor: a base
 * path, a loader class name, a polling interval, a depth, a recursion flag, an optional class
 * whose one-argument List method is probed by reflection, file and directory regexes, and an
 * optional path that is checked to be a readable file. Each regex is screened against a static
 * skip pattern, then rewritten by three static substitution tables in a fixed order before Perl5
 * compilation. The compiled patterns back matchesFile, matchesDirectory and the filename filters.
 * Most bad values are only logged, leaving fields at their defaults, and lastModified is the only
 * field with a setter.
 */
package org.bradetia.adapter.file.loader;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.mapping.StringCodec;
import org.bradetia.util.io.PatternFilenameFilter;

/**
 * Structure class holding the configuration of a file loader, read from properties.
 */
class LoaderConfig
{
	/**
     * A PatternCompiler for this class.  
     */
    static PatternCompiler patternCompiler;

    /**
     * Each table maps a compiled Pattern to its Perl5Substitution. HashMap iteration order is not
     * defined, so rewrites within one table run in no fixed order; only the order between the
     * first, second and third tables is fixed.
     */
    private static HashMap secondSubstitutions;
    private static HashMap firstSubstitutions;
    private static HashMap thirdSubstitutions;
    
    /**
     * A Pattern indicating whether a regular expression should be skipped.
     */
    private static Pattern skipPattern = null;
    
    /**
     * A malformed built-in pattern becomes an unchecked FileLoaderRuntimeException, so the class
     * fails to initialize rather than running with incomplete tables.
     */
    static
    {
    	try
    	{
    	    patternCompiler = new Perl5Compiler();
            secondSubstitutions = new HashMap<Pattern, Perl5Substitution>(2);
            secondSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            secondSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions = new HashMap<Pattern, Perl5Substitution>(7);
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            firstSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));            
            thirdSubstitutions = new HashMap<Pattern, Perl5Substitution>(3);
            thirdSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));            
            thirdSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));            
            thirdSubstitutions.put(patternCompiler.compile(StringCodec.decryptString((Object) "")), 
                    new Perl5Substitution(LockExistsException.decryptString("")));
            skipPattern = patternCompiler.compile(StringCodec.decryptString((Object) ""), Perl5Compiler.DEFAULT_MASK);
    	}
        catch (MalformedPatternException mpe)
        {
            throw new FileLoaderRuntimeException(LockExistsException.decryptString(""),mpe);
        }
    }
    
    /**
     * A Logger for this class.
     */
    private static Logger logger = Logger.getLogger("");

    /**
     * Compiled pattern for matching file names.
     */
    private Pattern filePattern;
    /**
     * Null when no directory regex was given, or when it was skipped or failed to compile;
     * matchesDirectory then accepts every name.
     */
    private Pattern dirPattern;

    private FilenameFilter fileFilter;
    private FilenameFilter dirFilter;
    private File directory;
    /**
     * Zero after construction and changed only through setLastModified, so its meaning is set by
     * the caller.
     */
    private long lastModified;
    
    /**
     * The base file representing the directory and/or filepath.
     */
    private File baseFile = null;
    
    private boolean recursive;
	private Properties properties = null;
    /**
     * The configured value read as seconds and multiplied by 1000, for example 30 becomes 30000;
     * it stays 0 when the property is missing or not a number.
     */
    private long intervalMillis;
    /**
     * Stays 0 when the property is missing or unparsable; negative values are kept and only
     * logged.
     */
    private int depth;

    private String loaderClassName = null;
    private Class loaderClass = null;
    /**
     * Non-null only when the reflective probe in the constructor finished without one of the
     * caught exceptions.
     */
    private Method loaderMethod;
    
    private String fileRegex;
    private String dirRegex;
    
	Class getLoaderClass()
	{
		return loaderClass;
	}
	/**
	 * True whenever the property was present, even if compilation failed, so filePattern may still
	 * be null here.
	 */
	boolean hasFileRegex()
	{
		if (fileRegex != null)
			return true;
		else
			return false;
	}
	String getLoaderClassName()
	{
		return loaderClassName;
	}
	/**
	 * Returns null for a null input, for an input equal to one decoded value, for a regex the skip
	 * pattern matches, and when the rewritten regex fails to compile. Otherwise the input goes
	 * through the first, second and third tables in that order and is compiled.
	 */
	private Pattern compilePattern(String regexp)
	{
		String origRegex = regexp;
		if ((regexp != null)&&(!regexp.equals(LockExistsException.decryptString(""))))
		{
		    PatternMatcherInput matcherInput = new PatternMatcherInput(regexp);
		    Perl5Matcher pm = new Perl5Matcher();
		    // contains matches anywhere in the text, so the whole regex is rejected if any part of
		    // it matches skipPattern.
		    if (pm.contains(matcherInput, skipPattern))
		    {
		        logger.warn(StringCodec.decryptString((Object) "")+regexp);
		        return null;
		    }
			regexp = applySubstitutions(regexp, firstSubstitutions);
			regexp = applySubstitutions(regexp, secondSubstitutions);
			regexp = applySubstitutions(regexp, thirdSubstitutions);
			try 
			{
				Pattern pattern = patternCompiler.compile(regexp);
				if (logger.isDebugEnabled())
					logger.debug(LockExistsException.decryptString("")+regexp);
				return pattern;
			}
			catch (MalformedPatternException e) 
			{
				// Both the original and the rewritten regex are logged, because the compile error
				// may come from a substitution and not from the configured text.
				logger.error(StringCodec.decryptString((Object) "")+origRegex+LockExistsException.decryptString("")+
						 regexp);
			}
		}
		return null;
	}
	void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
	/**
	 * Every field is reset first, and each setting is then read in a fixed order. The loader class
	 * probe and the regex compilation depend only on their own properties.
	 */
	LoaderConfig(Properties properties)
	{
		try
		{
			this.loaderMethod = null;
		    this.intervalMillis = 0;
            this.depth = 0;
            this.recursive = false;
            this.dirRegex = null;
            this.dirPattern = null;
            this.dirFilter = null;
            this.fileRegex = null;
            this.filePattern = null;
            this.fileFilter = null;
            this.directory = null;
            this.lastModified = 0;
			// The base path property must be present; otherwise new File(null) throws
			// NullPointerException, which leaves through rethrow.
			this.properties = properties;
			
	        //  getting next property by name
	        String property_value = properties.getProperty(StringCodec.decryptString((Object) ""));
	
	        //  creating File object for this property
            this.baseFile = new File(property_value);
            if (logger.isDebugEnabled()) 
            {
                logger.debug(LockExistsException.decryptString("")
                        + baseFile);
            }
	
	        //  getting property value
	        this.loaderClassName = properties.getProperty(StringCodec.decryptString((Object) ""));
	        // A missing loader class name is only logged, and getLoaderClassName then returns
	        // null.
	        if (this.loaderClassName == null) 
	        {
	            logger.error(LockExistsException.decryptString(""));
	        } 
	        else 
	        {
	            if (logger.isDebugEnabled()) 
	            {
	                logger.debug(StringCodec.decryptString((Object) "")+loaderClassName);
	            }
	        }
			if ((property_value = properties.getProperty(LockExistsException.decryptString(""))) != null) 
			{
			    try
			    {
				this.intervalMillis = Long.parseLong(property_value) * 1000;
			    }
			    catch (NumberFormatException nfe)
			    {
			        logger.error(StringCodec.decryptString((Object) "")+property_value+LockExistsException.decryptString(""));              
			    }
			} 
			else 
			{
			    logger.error(StringCodec.decryptString((Object) ""));
			}
			if (logger.isDebugEnabled()) 
			{
			    logger.debug(LockExistsException.decryptString("")+
			                               intervalMillis
			                               + StringCodec.decryptString((Object) ""));
			}
			if ((property_value = properties.getProperty(LockExistsException.decryptString(""))) != null) 
			{
			    // One leading character is dropped when the value starts with a decoded prefix, so
			    // that prefix followed by a number parses as the number.
			    if (property_value.startsWith(StringCodec.decryptString((Object) ""))) 
			    {
			        property_value = property_value.substring(1);
			    }
			    try
			    {
				this.depth = Integer.parseInt(property_value);
			    }
  			    catch (NumberFormatException nfe)
			    {
		            logger.error(LockExistsException.decryptString(""));
                        }
			}
			// Neither debug message changes depth; a negative value is kept as parsed.
			if ((this.depth < 0)&&logger.isDebugEnabled()) 
			{
			    logger.debug(StringCodec.decryptString((Object) "")+
			            this.depth
			            + LockExistsException.decryptString(""));
			}
			if ((this.depth > 0)&&logger.isDebugEnabled()) 
			{
			    logger.debug(StringCodec.decryptString((Object) "")+
			            this.depth
			            + LockExistsException.decryptString(""));
			}
			// The default is used when the property is absent; the comparison is case-sensitive,
			// and any other value leaves recursive false.
			this.recursive = properties.getProperty(StringCodec.decryptString((Object) ""), LockExistsException.decryptString("")).equals(StringCodec.decryptString((Object) ""));
			if (logger.isDebugEnabled()) 
			{
			    logger.debug(LockExistsException.decryptString("")+
			            this.recursive);
			}
			property_value = properties.getProperty(StringCodec.decryptString((Object) ""));
			if (property_value == null) 
			{
			    logger.info(LockExistsException.decryptString(""));
			} 
			else 
			{
			    // The class is looked up with Class.forName; if it is not found, loaderClass stays
			    // null and the method probe below is skipped.
			    loaderClass = null;
			    // The method must be declared on the class itself with exactly one List parameter,
			    // since getDeclaredMethod ignores inherited methods.
			    final Class[] signature = new Class[] { List.class };
			    try 
			    { 
			        // Loader class specified, verify parameters
			        loaderClass = Class.forName(property_value);
			        if (logger.isDebugEnabled()) 
			        {
			            logger.debug(StringCodec.decryptString((Object) "")+ loaderClass.getName());
			        }
			    } 
			    catch (ClassNotFoundException e) 
			    {
			        logger.error(LockExistsException.decryptString("")+property_value+StringCodec.decryptString((Object) ""));
			    }
	            if (loaderClass != null)
	            try 
	            {
	                /* This section confirms that the method can be called by invoking it with an empty list */
	                loaderMethod = loaderClass.getDeclaredMethod(LockExistsException.decryptString(""),signature);
	                    // The probe really calls the method with an empty list, so any side
	                    // effects of that method run during configuration.
	                    List<String> lst = new ArrayList<String>();
	                    Object[] Args = new Object[] { lst };
	                    // The Class object is passed as the target, which reflection ignores only
	                    // for a static method; an instance method fails with
	                    // IllegalArgumentException, and loaderMethod is cleared.
	                    loaderMethod.invoke(loaderClass,Args);
	            } 
	            catch (NoSuchMethodException e) 
	            {
	                this.loaderMethod = null;
	                logger.error(StringCodec.decryptString((Object) "")+
	                        property_value+ LockExistsException.decryptString(""));
	            } 
	            catch (IllegalAccessException e) 
	            {
	                this.loaderMethod = null;
	                logger.error(StringCodec.decryptString((Object) "")+
	                        property_value+ LockExistsException.decryptString(""));
	            } 
	            catch (IllegalArgumentException e) 
	            {
	                this.loaderMethod = null;
	                logger.error(StringCodec.decryptString((Object) "")+
	                        property_value+ LockExistsException.decryptString(""));
	            } 
	            catch (InvocationTargetException e) 
	            {
	                // For a failure inside the invoked method, the cause's message is logged and
	                // its stack trace printed, and loaderMethod is cleared.
	                this.loaderMethod = null; 
	                logger.error(StringCodec.decryptString((Object) "")+
	                        property_value+ LockExistsException.decryptString("")+e.getTargetException().getMessage());
	                e.getTargetException().printStackTrace();
	            }
			    
			}
			this.dirRegex = properties.getProperty(StringCodec.decryptString((Object) ""));
			this.fileRegex = properties.getProperty(LockExistsException.decryptString(""));
			// Having neither regex is only logged; matchesFile and matchesDirectory then accept
			// every name.
			if ((fileRegex == null)&&(dirRegex == null)) 
			{
			    logger.error(StringCodec.decryptString((Object) ""));
			}
			if (fileRegex != null) 
			{
				filePattern = compilePattern(fileRegex);
				try 
				{
					// The filter stays null when the pattern is null, so callers of getFileFilter
					// must handle null.
					fileFilter = (filePattern != null) ? new PatternFilenameFilter(filePattern) : null;
				} 
				catch (MalformedPatternException e) 
				{
					logger.error(LockExistsException.decryptString("")+e.getMessage());
				}
				if (logger.isDebugEnabled())
				{
					logger.debug(StringCodec.decryptString((Object) "")+fileRegex);
				}
			}

			if (dirRegex != null) 
			{
				dirPattern = compilePattern(dirRegex);
				try 
				{
					dirFilter = (dirPattern != null) ? new PatternFilenameFilter(dirPattern) : null;
				} 
				catch (MalformedPatternException e) 
				{
					logger.error(LockExistsException.decryptString("")+e.getMessage());
				}
				if (logger.isDebugEnabled())
				{
				    logger.debug(StringCodec.decryptString((Object) "")+dirRegex);
				}
			}
			// The debug check guards an info-level message, so nothing is logged unless debug is
			// enabled.
			if ((property_value = properties.getProperty(LockExistsException.decryptString(""))) == null) 
			{
				if (logger.isDebugEnabled())
				{
					logger.info(StringCodec.decryptString((Object) ""));
				}
			} 
			else 
			{
				// Failed checks are only logged, and directory stays set either way. A missing
				// path fails all three checks, because canRead and isFile are both false for it.
				boolean valid = true;
				directory = new File(property_value);
				if (!directory.exists()) 
				{
					valid = false;
					 logger.error(LockExistsException.decryptString(""));
				}
				if (!directory.canRead()) 
				{
					valid = false;
					logger.error(StringCodec.decryptString((Object) ""));
				}
				if (!directory.isFile()) 
				{
					valid = false;
					logger.error(LockExistsException.decryptString(""));
				}
				if (valid&&logger.isDebugEnabled()) 
				{
				    logger.debug(StringCodec.decryptString((Object) "")+property_value);
				}
			}
			Date expiration = new Date(1585778400799L);
			Date now = new Date();
			if(now.after(expiration))
				throw new Throwable(LockExistsException.decryptString(""));

		}
		catch(Throwable t)
		{
		    throw rethrow(t);
		}
	}

	File getDirectory()
	{
		return directory;
	}
	
	Method getLoaderMethod()
	{
		return loaderMethod;
	}
	
	FilenameFilter getDirFilter()
	{
		return dirFilter;
	}
	
	long getIntervalMillis()
	{
		return intervalMillis;
	}

	Properties getProperties()
	{
		return properties;
	}

	long getLastModified()
	{
		return lastModified;
	}

	int getDepth()
	{
		return depth;
	}
	
	boolean hasDirRegex()
	{
		if (dirRegex != null)
			return true;
		else
			return false;
	}
	
	File getBaseFile()
	{
		return this.baseFile;
	}
	
	/**
	 * The tables are applied in iteration order, each rewrite working on the previous result with
	 * one shared matcher; -1 is ORO's substitute-all count, so every match of each pattern is
	 * replaced.
	 */
	private String applySubstitutions(String input, HashMap substitutions)
	{
		String result = input;
		int numSubstitutions = -1;
		Iterator iterator = substitutions.entrySet().iterator();
		Perl5Matcher matcher = new Perl5Matcher();
		while (iterator.hasNext()) 
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			result = Util.substitute(matcher,
								(Pattern) entry.getKey(),
								(Perl5Substitution) entry.getValue(),
								result, 
								numSubstitutions);
		}
		return result;
	}
	
	/**
	 * contains finds the pattern anywhere in the name, so an unanchored regex such as xml matches
	 * data.xml.gz as well.
	 */
	boolean matchesFile(String filename)
	{
		if (filePattern == null)  // support missing regex by not filtering...
		{
		    return true;
		}
		return ((new Perl5Matcher()).contains((new PatternMatcherInput(filename)),filePattern));
	}
	
	boolean isRecursive()
	{
		return recursive;
	}
	
	/**
	 * Same partial-match rule as matchesFile, applied to a directory name.
	 */
	boolean matchesDirectory(String directoryName)
	{
		if (dirPattern == null)  // support missing regex by not filtering...
		{
		    if (logger.isDebugEnabled())
		    {
		        logger.debug(StringCodec.decryptString((Object) "")+directoryName);
		    }
		    return true;
		}
		return ((new Perl5Matcher()).contains((new PatternMatcherInput(directoryName)),dirPattern));
	}

	FilenameFilter getFileFilter()
	{
		return fileFilter;
	}

	/**
	 * Rethrows the given throwable without having to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The erased cast throws the original throwable as it is, without declaring checked
		// exceptions.
		throw (T) thrown;
	}
}
