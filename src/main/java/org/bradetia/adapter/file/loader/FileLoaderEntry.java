package org.bradetia.adapter.file.loader;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;
import org.bradetia.util.io.PatternFilenameFilter;

/**
 *  configuration of a single fileloader entry; all information is read once from the
 *  properties of this entry when the entry is created
 *  
 */
class FileLoaderEntry {
	private static Logger log =
		Logger.getLogger(
			"org.bradetia.adapter.file.loader.FileLoaderEntry");

	private static HashMap wildcardSubs=new HashMap(2);
	private static HashMap charSubs=new HashMap(7);
	private static HashMap stringSubs=new LinkedHashMap(3);
	private static Pattern allPatterMatch=null;
	static PatternCompiler compiler=new Perl5Compiler();

	static {
		try {
			int interps=0;

			//substitutions for globbing
			wildcardSubs.put(compiler.compile("\\*"),new Perl5Substitution(".*",interps));
			wildcardSubs.put(compiler.compile("\\?"),new Perl5Substitution(".",interps));
	
			//protect characters
			charSubs.put(compiler.compile("\\."),new Perl5Substitution("\\\\.",interps));
			charSubs.put(compiler.compile("\\+"),new Perl5Substitution("\\\\+",interps));
			charSubs.put(compiler.compile("\\|"),new Perl5Substitution("\\\\|",interps));
			charSubs.put(compiler.compile("\\("),new Perl5Substitution("\\\\(",interps));
			charSubs.put(compiler.compile("\\)"),new Perl5Substitution("\\\\)",interps));
			charSubs.put(compiler.compile("\\["),new Perl5Substitution("\\\\[",interps));
			charSubs.put(compiler.compile("\\]"),new Perl5Substitution("\\\\]",interps));
	
			//substitutions for multiple globbings
			// applied in this order to \A<list>\Z, e.g. \Aa,b\Z gives (\Aa\Z)|(\Ab\Z)
			stringSubs.put(compiler.compile("\\\\Z"),new Perl5Substitution("\\\\Z)",interps));
			stringSubs.put(compiler.compile("\\\\A"),new Perl5Substitution("(\\\\A",interps));
			stringSubs.put(compiler.compile(","),new Perl5Substitution("\\\\Z)|(\\\\A",interps));

			// Matches any comma-separated item made only of '?' and '*' with at least one '*',
			// e.g. "*", "?*" or the second item of "*.xml,**". Such a list is treated as matching
			// everything.
			allPatterMatch=compiler.compile("(\\A|,)(\\?*\\*+\\?*\\**)(\\Z|,)",interps);
		} catch (MalformedPatternException e) {
			// Thrown from a static initializer, this surfaces as ExceptionInInitializerError and
			// the class cannot be used afterwards.
			throw new FileLoaderRuntimeException("FileLoaderEntry: bad pattern in static",e);
		}
	}


	/**
	 * holds all properties defined for this fileloader entry
	 */

	private Properties props = null;

	/**
	 * root of this part of the file tree
	 */
	private File rootURL = null;

	/**
	 * file handler class associated by this fle entry
	 */
	private String handlerClassName = null;

	/**
	 * sorting (see properites description for details)
	 */
		
	private Class sorterClass = null;
	private Method sortMethod = null;

	
	/**
	 * time (interval) this file tree should be procesed again [msec]
	 */
	private long interval = 0; // default: don't process again;

	/**
	 * lowest thread priority to be used for processing this fle entry; this value is also used as default setting 
	 * (see properties description for details)
	 */
	private int priority = 0;

	private boolean deleteFile = false;
	
	
	/**
	 * filter for directories which to be handled (represents the filter string given in properties)
	 */
	private String dirFilterStr = null;
	private Pattern dirFilterPattern=null;
	private FilenameFilter dirFilter = null;

	/**
	 * filter for files which to be handled (represents the filter string given in properties)
	 */
	private String fileFilterStr = null;
	private Pattern fileFilterPattern=null;
	private FilenameFilter fileFilter = null;

	/**
	 * configure script for setup of properties
	 */
	private File script = null;

	/**
	 * time stamp of last check of the associated directory [msec]
	 */
	private long lastCheck = 0;

	/**
	 * "full" constructor: expects no prefixes for doing set in list
	 * 
	 * @param props initialized Properties object filled with properties of this (fileloader) entry
	 */
	FileLoaderEntry(Properties props) {

		// keep Properties object
		this.props = props;

		// now set all instance variables using information from the Properties object:

		// root of this file tree
		String rootURLName = props.getProperty("rootURL");
		// rootURL is required: new File(null) throws NullPointerException.
		rootURL = new File(rootURLName);
		if (log.isDebugEnabled())
			log.debug("initializing properties for " + rootURL);

		// class name of file handler class
		handlerClassName = props.getProperty("filehandler.class");
		if (handlerClassName == null) // well, doesnt make sense when running a non-test mode fleworker

			log.error(
				"no file handler class - check setting of property org.bradetia.adapter.file.loader.*.filehandler.class");
		else if (log.isDebugEnabled())
			log.debug("file handler class: " + handlerClassName);

		// interval: how often the file tree is processed
		String intervalStr = props.getProperty("interval");
		if (intervalStr != null) {
			try {
				// Seconds to milliseconds: "60" gives 60000. A missing or unparseable value leaves
				// 0, meaning the tree is not processed again.
				interval = Long.parseLong(intervalStr) * 1000;
				// props interval is given in seconds, but this interval is used millis
			} catch (NumberFormatException e) {
				log.error(
					"illegal setting of interval: "
						+ intervalStr
						+ " - check setting of property org.bradetia.adapter.file.loader.*.interval");
			}
		} else {
			log.error(
				"no interval - check setting of property org.bradetia.adapter.file.loader.*.interval");
		}

		if (log.isDebugEnabled())
			log.debug("interval: " + interval + " msec");

		// priority
		String priorityStr = props.getProperty("priority");
		if (priorityStr != null) {
			// remove a leading "+" sign before parsing
			if (priorityStr.startsWith("+"))
				priorityStr = priorityStr.substring(1);
			try {
				// "+5" is parsed as 5; an invalid value leaves the default 0.
				priority = Integer.parseInt(priorityStr);
			} catch (NumberFormatException nfe) {
				log.error(
					"invalid priority - check setting of property org.bradetia.adapter.file.loader.*.property");
			}

		}

		if (priority < 0 && log.isDebugEnabled())
			log.debug(
				"priority is "
					+ priority
					+ " lower than default priority");
		if (priority > 0 && log.isDebugEnabled())
			log.debug(
				"priority is "
					+ priority
					+ " higher than default priority");


		// Only the exact string "1" enables deletion; "true" or "yes" leave it off.
		deleteFile = props.getProperty("deleteFile","0").equals("1");
		if (log.isDebugEnabled())
			log.debug(
				"delete file after processing: "+deleteFile
			);

		// get sorting class name
		String sorterClassName = props.getProperty("filesorter.class");
		if (sorterClassName == null) {
			log.info(
				"no file sorter class - files handled in arbitrary order");
		} else {
			sorterClass = null;
			Class[] argTypes = new Class[] { List.class };
			// load class
			try {
				sorterClass = Class.forName(sorterClassName);
				if (log.isDebugEnabled())
					log.debug(
						"file sorter class: " + sorterClass.getName());
			} catch (ClassNotFoundException cnfe) {
				log.error(
					"customized file sorter class "
						+ sorterClassName
						+ " not found ... check setting of property org.bradetia.adapter.file.loader.*.filesorter.class");
			}
			// get sorting method
			if (sorterClass != null) {
				try {
					// getDeclaredMethod finds only a sort declared in the class itself with a
					// parameter of exactly type List; an inherited method or one taking ArrayList
					// is not found.
					sortMethod = sorterClass.getDeclaredMethod("sort", argTypes);
					// try invocation with empty list
					Object[] args = new Object[] { new ArrayList()};
					// Probe call with an empty list at construction. The Class object is passed as
					// target, which Method.invoke ignores only for static methods, so sort must be
					// static.
					sortMethod.invoke(sorterClass, args);
				} catch (NoSuchMethodException nsme) {
					sortMethod = null;
					log.error(
						"customized file sorter class "
							+ sorterClassName
							+ " has no method 'static List sort(List)' - no file sorting available");
				} catch (IllegalAccessException iae) {
					sortMethod = null;
					log.error(
						"sort method of customized file sorter class "
							+ sorterClassName
							+ " has no public access - no file sorting available");
				} catch (IllegalArgumentException iae) {
					sortMethod = null;
					log.error(
						"customized file sorter class "
							+ sorterClassName
							+ " has no method 'static List sort(List)' - no file sorting available");
				} catch (InvocationTargetException ite) {
					// sorterClass stays set while sortMethod becomes null, so callers must test
					// getFileSortingMethod to know whether sorting is available.
					sortMethod = null;
					log.error(
						"exception thrown from file sorter "
							+ sorterClassName
							+ ": "
							+ ite.getTargetException().getMessage());
					ite.getTargetException().printStackTrace();
				}
			}

		}
		// get filter string(s)
		// any signs present in that string (and missing in the allowed charset) will be displaed by the Pattern compiler
		// (invalid pattern)
		dirFilterStr = props.getProperty("dir");
		fileFilterStr = props.getProperty("file");

		// Only logged; the entry is still created.
		if (fileFilterStr==null && dirFilterStr==null) {
			log.error("neither dir filter nor file filter - won't do anything - check setting of properties org.bradetia.adapter.file.loader.*.dir and org.bradetia.adapter.file.loader.*.file");
		}

		// get Pattern
		if (fileFilterStr!=null) {
			fileFilterPattern=createRegexpFilter(fileFilterStr);
			try {
				// fileFilter stays null whenever the pattern is null, i.e. for "*", a match-all
				// list or an invalid pattern.
				fileFilter = (fileFilterPattern != null) ? new PatternFilenameFilter(fileFilterPattern) : null;
			} catch (MalformedPatternException mfpe) {
				log.error("instantiating PatternFileNameFilter: " + mfpe.getMessage());
			}
		
			if (log.isDebugEnabled())
				log.debug("will handle files matching " + fileFilterStr);

		}

		if (dirFilterStr!=null) {	
			dirFilterPattern=createRegexpFilter(dirFilterStr);
			try {
				dirFilter = (dirFilterPattern != null) ? new PatternFilenameFilter(dirFilterPattern) : null;
			} catch (MalformedPatternException mfpe) {
				log.error("instantiating PatternFileNameFilter: " + mfpe.getMessage());
			}
			if (log.isDebugEnabled())
				log.debug(
					"will handle directories matching " + dirFilterStr);
		}
			
		// script file
		String scriptName = props.getProperty("script");
		if (scriptName == null) {
			if (log.isDebugEnabled())
				log.info("no script file specified");
			// nothing to do , optional
		} else {
			// The field is set even when the checks below fail; the driver then fails when it
			// sources the script.
			script = new File(scriptName);
			boolean scriptOK = true;
			if (!script.exists()) {
				scriptOK = false;
				log.error(
					"script file does not exist - check setting of property org.bradetia.adapter.file.loader.*.script");
			}
			if (!script.canRead()) {
				scriptOK = false;
				log.error(
					"script file cannot be read - check setting of property org.bradetia.adapter.file.loader.*.script");
			}
			if (!script.isFile()) { // isFile returns false, even if file ! exists() or read-protected
				scriptOK = false;
				log.error(
					"script file is not a file - check setting of property org.bradetia.adapter.file.loader.*.script");
			}

			if (scriptOK && log.isDebugEnabled())
				log.debug("script file: " + scriptName);
		}

	}

	// methods

	/**
	 * get root of file tree
	 */
	File getRootURL() {
		return rootURL;
	}

	/**
	 * get name of File handler class
	 */
	String getFileHandlerClassName() {
		return handlerClassName;
	}

	/**
	 * get file sorting class
	 */
	Class getFileSorterClass() {
		return sorterClass;
	}

	/**
	 * get file sorting method
	 */
	Method getFileSortingMethod() {
		return sortMethod;
	}

	/**
	 * @return true if the filter expression of this <code>fileLoaderEntry</code> can be trusted to
	 * really filter out some directories 
	 */
	boolean isHandlingDirs() {
		// True for any given dir string, even "*", for which no pattern exists and every directory
		// is accepted.
		return (dirFilterStr != null);
	}

	/**
	 * @return true if the directory name matches the dir filter, or if there is no dir filter pattern
	 */
	boolean wouldHandleDir(String dirName) {
		// The pattern is null when no dir filter was given, when it is "*" or matches everything,
		// or when it failed to compile; all of these accept every name.
		if (dirFilterPattern == null) {
			if (log.isDebugEnabled())
				log.debug("publish Dir null" + dirName);
			return true;
		}
		PatternMatcher matcher=new Perl5Matcher();
		PatternMatcherInput input=new PatternMatcherInput(dirName);
		// The expression is anchored with \A and \Z, so each wildcard must match the whole name.
		boolean ret=matcher.contains(input,dirFilterPattern);
		return ret;
	}

	/**
	 * @return dir filter
	 */
	FilenameFilter getDirFilter() {
		return dirFilter;
	}

	/**
	 * @return true if the filter expression of this <code>fileLoaderEntry</code> can be trusted to
	 * really filter out some files 
	 */
	boolean isHandlingFiles() {
		// True for any given file string, even one that yields no pattern and so accepts every
		// file.
		return (fileFilterStr != null);
	}

	/**
	 * @return true if the file name matches the file filter, or if there is no file filter pattern
	 */
	boolean wouldHandleFile(String fileName) {
		if (fileFilterPattern == null)
			return true;
		PatternMatcher matcher=new Perl5Matcher();
		PatternMatcherInput input=new PatternMatcherInput(fileName);
		return matcher.contains(input,fileFilterPattern);
	}

	/**
	 * @return file filter
	 */
	FilenameFilter getFileFilter() {
		return fileFilter;
	}

	/**
	 * get configure script
	 */
	File getScript() {
		return script;
	}

	/**
	 * get properties
	 */
	Properties getProperties() {
		return props;
	}

	/**
	 * get interval for handling this fileworker again [msec]
	 */
	long getInterval() {
		return interval;
	}

	/**
	 * get priority for this filehandler threads
	 */
	int getPriority() {
		return priority;
	}

	/**
	 * get flag indicating to delete files after processing
	 */
	boolean getDeleteFile() {
		return deleteFile;
	}
	
	/**
	 * sets time stamp of last check 
	 * @param lastCheck holds time stamp of last check of associated dir
	 */
	void setLastCheck(long lastCheck) {
		this.lastCheck = lastCheck;
	}

	/**
	 * get time stamp of last check
	 */
	long getLastCheck() {
		return lastCheck;
	}

	private Pattern createRegexpFilter(String filterList) {
		String filterString=filterList;
		Pattern pattern=null;
		
		if (filterList==null || filterList.equals("*")) return null;

		PatternMatcher matcher=new Perl5Matcher();
		PatternMatcherInput input=new PatternMatcherInput(filterList);
		if (matcher.contains(input,allPatterMatch)) {
			log.warn("filter will match all files:"+filterList);
			return null;
		}

		//process expressions separated by ,
		filterList=filterSubstitute(filterList,charSubs);
		filterList=filterSubstitute(filterList,wildcardSubs);
		filterList=filterSubstitute("\\A"+filterList+"\\Z",stringSubs);
		try {
			// A compile failure returns null, which the filters treat as accepting every name.
			pattern=compiler.compile(filterList);
			if (log.isDebugEnabled())
				log.debug( "regexp" + filterList);
		} catch (MalformedPatternException e) {
			log.error("invalid wildcard pattern:"+filterString+"   regexp:"+filterList);
			return null;
		}
		
		return pattern;
	}

	private String filterSubstitute( String filterList, HashMap subMap) {

		// -1 replaces every match, not just the first.
		int limit=-1;
		Iterator it=subMap.entrySet().iterator();
		PatternMatcher matcher=new Perl5Matcher();

		while (it.hasNext()) {
			Map.Entry entry=(Map.Entry) it.next();
			filterList=Util.substitute(matcher,(Pattern)entry.getKey(),(Perl5Substitution) entry.getValue(),filterList,limit);
		}
		return filterList;
	}

}
