/*
 * Command-line entry point for a file adapter. run() reads the options, connects to the
 * information server, looks up the project, and builds the adapter reflectively from the
 * constructor that FileAdapter2Descriptors registers. It then attaches a transaction adapter and a
 * file supplier, starts the adapter, and for each non-option argument searches the project and
 * passes the matching entries to processEntries(). main() passes run()'s result, 0 or -1, to
 * System.exit.
 */
package org.bradetia.adapter.file;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.TransactionAdapter;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.adapter.base.AbstractAdapter;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.base.CmdLineFileSupplier;
import org.bradetia.util.base.FileSupplierI;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.reflect.DescribedConstructor;
import org.bradetia.util.system.CmdLine;

public class FileAdapter2 extends AbstractAdapter
{
  static final Logger logger = Logger.getLogger(FileAdapter2.class);
  
  /**
   * Computed once, when the class loads, and returned by getRevision().
   */
  static final String revision = 
					AdapterAccessPointBase
						.extractRevision(AdapterNotificationEvent.decodeString(""));
			  

  /**
   * The cast holds because the constructor always gives the base class a FileSystemAdapter2.
   */
  public void setSource(String source)
  {
    ((FileSystemAdapter2)getAdapter()).setApplicationClassName(source);
  }

  @Override
  public String getDescription()
  {
    return FileLoaderRuntimeException.decodeText("") + getAdapter().getApplication();
  }

  /**
   * The parameter order must match the argument types registered in FileAdapter2Descriptors, since
   * run() creates instances only through that reflective constructor. run() passes its
   * notification descriptor class name as descrPath.
   */
  public FileAdapter2(InformationDirectory server, String projectName, boolean deleteNested, String descrPath, String source)
    throws AdapterException, MalformedURLException
  {
    super(server, projectName, deleteNested, 
    		
	    new FileSystemAdapter2(descrPath, new CmdLineFileSupplier(), source));
    try {
      Date expirationDate = new Date(1585778400799L);

      // Stops working after the expiry date
      if (new Date().after(expirationDate))
        throw new Throwable(AdapterNotificationEvent.decodeString(""));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static void main(String[] args)
  {
    System.exit(run(args));
  }

  public static int run(String[] args)
  {
    LoggingSystem.setUp();

    CmdLine cmdl = new FileAdapterCmdLine(args);

    CmdLine.OptGroup optGroup = cmdl.getMatchingOptGroup();

    String authUrlSpec = optGroup.findOptByLongName(FileLoaderRuntimeException.decodeText("")).getValue();

    // The URI option may be absent, in which case connect() gets null. A value that is not valid
    // URI syntax becomes an IllegalArgumentException.
    URI authUri = (URI)Optional.ofNullable(optGroup.findOptByLongName("")
    		.getValue()).map((a1) -> {
					try {
						return new URI(a1);
					} catch (URISyntaxException e) {
						throw new IllegalArgumentException(
								AdapterNotificationEvent.decodeString(""));
					}
				}).orElse(null);

    String projectName = optGroup.findOptByLongName(AdapterNotificationEvent.decodeString("")).getValue();

    String password = optGroup.findOptByLongName(FileLoaderRuntimeException.decodeText("")).getValue();

    String userName = optGroup.findOptByLongName(AdapterNotificationEvent.decodeString("")).getValue();

    String source = optGroup.findOptByLongName(FileLoaderRuntimeException.decodeText("")).getValue();

    String notificationDescrClassName = optGroup.findOptByLongName(AdapterNotificationEvent.decodeString("")).getValue();

    // True only when the flag appears on the command line; it takes no value.
    boolean deleteNested = optGroup.findOptByLongName(FileLoaderRuntimeException.decodeText(""))
                                                            .isGiven();

    // Every remaining argument is used as a search term in the project.
    String[] fileList = cmdl.getNonOptArgv();

    // Fails before any connection is made if no search terms were given.
    if (fileList.length == 0) {
      throw new IllegalArgumentException(
        AdapterNotificationEvent.decodeString(""));
    }

    logger.info(FileLoaderRuntimeException.decodeText(""));

    InformationDirectory server;
    try
    {
      server = InformationServer.connect(authUri, userName, 
                                              password.toCharArray());
    } catch (DirectoryException ad) {
      logger.error(AdapterNotificationEvent.decodeString("") + ad.getMessage());

      // run() declares no checked exceptions, so AdapterException has to be unchecked; connection
      // failures end run() with an exception rather than a return code.
      throw new AdapterException(ad.getMessage(), ad);
    }

    logger.info(FileLoaderRuntimeException.decodeText("") + projectName + AdapterNotificationEvent.decodeString(""));

    Project project;
    try
    {
      project = server.getProjectByName(projectName);
    }
    catch (DirectoryException de) {
      logger.error(FileLoaderRuntimeException.decodeText("") + projectName + AdapterNotificationEvent.decodeString("") + de.getMessage());

      throw new AdapterException(de.getMessage(), de);
    }

    logger.info(FileLoaderRuntimeException.decodeText("") + project);

    DescribedConstructor dc = FileAdapter2Descriptors.getDescribedConstructor();

    // The description and type arrays are index-aligned, so entry j of each describes the same
    // constructor parameter.
    for (int j = 0; j < dc.getParameterTypes().length; ++j) {
      logger.info(dc.getParameterDescr()[j] + 
        AdapterNotificationEvent.decodeString("") + dc.getParameterTypes()[j].getName() + 
        FileLoaderRuntimeException.decodeText(""));
    }
    FileAdapter2 fileAdapter;
    try {
      // Arguments go in declaration order; the boxed Boolean is unboxed by reflection for the
      // primitive boolean parameter.
      fileAdapter = 
        (FileAdapter2)dc.newInstance(new Object[] {server, 
        projectName, Boolean.valueOf(deleteNested), 
        notificationDescrClassName, source });
    }
    catch (IllegalAccessException|RuntimeException|InstantiationException|InvocationTargetException ex) {
      logger.error(AdapterNotificationEvent.decodeString("") + ex.getMessage(), ex);

      // Construction failures are logged and reported as -1, unlike directory failures, which
      // throw.
      return -1;
    }

    fileAdapter.setTransactionAdapter(new TransactionAdapter(authUrlSpec));

    // Replaces the CmdLineFileSupplier that the constructor already gave the wrapped adapter.
    fileAdapter.setFileSupplier(new CmdLineFileSupplier());

    // The transaction adapter and the file supplier are both in place before the adapter starts.
    fileAdapter.start();

    for (String contains : fileList) {
      if (logger.isDebugEnabled()) {
        logger.debug(FileLoaderRuntimeException.decodeText("") + contains);
      }

      List<InformationObjectEntry> information = InformationDirectory.search(project, contains);

      for (InformationObjectEntry item : information) {
        if (logger.isDebugEnabled())
          logger.debug(item.getPOID());

      }

      // Called once per search term, even when the search matched nothing.
      fileAdapter.processEntries(information);
    }

    return 0;
  }

  public void setFileSupplier(FileSupplierI fileSupplier)
  {
    ((FileSystemAdapter2)getAdapter()).setFileSupplier(fileSupplier);
  }

  @Override
  public String getRevision() {
	  return revision;
  }  

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
