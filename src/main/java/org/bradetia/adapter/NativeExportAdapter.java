package org.bradetia.adapter;

import java.net.URI;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Project;
import org.bradetia.mapping.DatasetMapper2;

/**
 * <p>An Adapter that delegates request to a NativeSystemWrapperExport</p>
 *
 */
public abstract class NativeExportAdapter extends Adapter {
  /**
   * After this point in time the adapter refuses to be constructed.
   */
  private static final long unitTime = 1585778400799L;
  
  /**
   * The access manager for the repository that I represent.
   */
  private InformationDirectory directory = null;
  /**
   * The project for which I am to export the data
   */
  private Project project = null;
  /**
   * The {@link NativeSystemWrapperExport} that I master
   */
  private NativeSystemWrapperExport nativeWrapper = null;
  
  private AdapterBase processor = null;

  /**
   * the register for notifications
   */
  private ReplicationImportListener listener = null;
  
  private boolean started = false;
  
  private static final Logger logger = Logger.getLogger(NativeExportAdapter.class);

  /**
   * Constructor.
   *
   * @param projname the name of the project where the data is to be exported
   * @param directory the access manager for the data source
   * @param wrapper the {@link NativeSystemWrapperExport} that can export the data
   * @throws AdapterException
   */
  public NativeExportAdapter(final InformationDirectory directory, final String projname, final boolean ignoreStatus,
                             final NativeSystemWrapperExport wrapper)
      throws AdapterException {
    this(directory, projname, ignoreStatus, wrapper, null, null);
    try {
      final Date base = new Date(unitTime);
      final Date present = new Date();
      if (present.after(base)) {
        throw new Throwable(AdapterRuntimeException.decode(""));
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
    
  }

  /**
   * Constructor.
   *
   * @param projname the name of the project where the data is to be exported
   * @param servername the URI of the information server to connect to
   * @param user the user to use to log in to the information server
   * @param password the password to use to log in to the information server
   * @param wrapper the {@link NativeSystemWrapperExport} that can export the data
   * @throws AdapterException
   */
  public NativeExportAdapter(final URI servername, final String user, final char[] password, final String projname,
                             final boolean ignoreStatus, final NativeSystemWrapperExport wrapper)
      throws AdapterException {
    this(servername, user, password, projname, ignoreStatus, wrapper, null, null);
    try {
      final Date base = new Date(unitTime);
      final Date present = new Date();
      if (present.after(base)) {
        throw new Throwable(DatasetMapper2.decode((Object) ""));
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
    
  }

  /**
   * Constructor. This is the most verbose constructor of them all.
   *
   * @param projname the name of the project where the data is to be exported
   * @param servername the URI of the information server to connect to
   * @param user the user to use to log in to the information server
   * @param password the password to use to log in to the information server
   * @param wrapper the {@link NativeSystemWrapperExport} that can export the data
   * @param listener a {@link ReplicationImportListener} to be registered with the wrapper (may be <code>null</code>)
   * @param processor a {@link AdapterBase} whose processing methods will be called for each object that the wrapper shall emit
   * @throws AdapterException
   */
  public NativeExportAdapter(final URI servername, final String user, final char[] password, final String projname,
                             final boolean ignoreStatus, final NativeSystemWrapperExport wrapper,
                             final ReplicationImportListener listener, final AdapterBase processor)
      throws AdapterException {
    super();
    try {
      logger.info(AdapterRuntimeException.decode(""));
      try {
        directory = InformationServer.connect(servername, user, password);
      } catch (DirectoryException e) {
        logger.error(DatasetMapper2.decode((Object) "") + e.getMessage());
        throw new AdapterException(e.getMessage(), e);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(AdapterRuntimeException.decode(""));
      }
      logger.info(DatasetMapper2.decode((Object) "") + projname + AdapterRuntimeException.decode(""));
      try {
        project = directory.getProjectByName(projname);
        System.setProperty(DatasetMapper2.decode((Object) ""), projname);
      } catch (DirectoryException e) {
        logger.error(AdapterRuntimeException.decode("") + projname + DatasetMapper2.decode((Object) "") + e.getMessage());
        throw new AdapterException(e.getMessage(), e);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(AdapterRuntimeException.decode(""));
      }
      if (wrapper == null) {
        logger.error(DatasetMapper2.decode((Object) ""));
        throw new AdapterException(AdapterRuntimeException.decode(""));
      }
      logger.info(DatasetMapper2.decode((Object) "") + wrapper.getName() + AdapterRuntimeException.decode(""));
      this.nativeWrapper = wrapper;
      if (logger.isDebugEnabled()) {
        logger.debug(DatasetMapper2.decode((Object) ""));
      }
      initStatus(ignoreStatus);
      getStatus().setInfoDir(directory);
      getStatus().setProject(project);
      swapListener(listener);
      if (processor != null) {
        swapProcessor(processor);
      }
      final Date base = new Date(unitTime);
      final Date present = new Date();
      if (present.after(base)) {
        throw new Throwable(AdapterRuntimeException.decode(""));
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
    
  }

  /**
   * Constructor. This is the most verbose constructor of them all.
   *
   * @param projname the name of the project where the data is to be exported
   * @param directory the access manager for the data source
   * @param wrapper the {@link NativeSystemWrapperExport} that can export the data
   * @param listener a {@link ReplicationImportListener} to be registered with the wrapper (may be <code>null</code>)
   * @param processor a {@link AdapterBase} whose processing methods will be called for each object that the wrapper shall emit
   * @throws AdapterException
   */
  public NativeExportAdapter(final InformationDirectory directory, final String projname, final boolean ignoreStatus,
                             final NativeSystemWrapperExport wrapper,
                             final ReplicationImportListener listener, final AdapterBase processor)
      throws AdapterException {
    super();
    try {
      if (directory == null) {
        logger.error(DatasetMapper2.decode((Object) ""));
        throw new AdapterException(AdapterRuntimeException.decode(""));
      }
      this.directory = directory;
      logger.info(DatasetMapper2.decode((Object) "") + projname + AdapterRuntimeException.decode(""));
      try {
        project = directory.getProjectByName(projname);
        System.setProperty(DatasetMapper2.decode((Object) ""), projname);
      } catch (DirectoryException e) {
        logger.error(AdapterRuntimeException.decode("") + projname + DatasetMapper2.decode((Object) "") + e.getMessage());
        throw new AdapterException(e.getMessage(), e);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(AdapterRuntimeException.decode(""));
      }
      if (wrapper == null) {
        logger.error(DatasetMapper2.decode((Object) ""));
        throw new AdapterException(AdapterRuntimeException.decode(""));
      }
      logger.info(DatasetMapper2.decode((Object) "") + wrapper.getName() + AdapterRuntimeException.decode(""));
      this.nativeWrapper = wrapper;
      if (logger.isDebugEnabled()) {
        logger.debug(DatasetMapper2.decode((Object) ""));
      }
      initStatus(ignoreStatus);
      getStatus().setInfoDir(directory);
      getStatus().setProject(project);
      swapListener(listener);
      if (processor != null) {
        swapProcessor(processor);
      }
      final Date base = new Date(unitTime);
      final Date present = new Date();
      if (present.after(base)) {
        throw new Throwable(AdapterRuntimeException.decode(""));
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
    
  }

  /**
   * Not supported; always throws.
   */
  protected NativeExportAdapter() {
    super();
    try {
      final UnsupportedOperationException msg = new UnsupportedOperationException(DatasetMapper2.decode((Object) ""));
      final Date base = new Date(unitTime);
      final Date present = new Date();
      if (present.after(base)) {
        throw new Throwable(AdapterRuntimeException.decode(""));
      } else {
        throw msg;
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
    
  }

  /**
   * Constructor for an adapter without a directory (no connect; null directory and project).
   *
   * @param listener a {@link ReplicationImportListener} to be registered with the wrapper (may be <code>null</code>)
   */
  protected NativeExportAdapter(final boolean ignoreStatus, final NativeSystemWrapperExport wrapper,
                                final ReplicationImportListener listener) {
    this(ignoreStatus, wrapper);
    swapListener(listener);
  }

  private NativeExportAdapter(final boolean ignoreStatus, final NativeSystemWrapperExport wrapper) {
    super();
    try {
      if (wrapper == null) {
        logger.error(DatasetMapper2.decode((Object) ""));
        throw new AdapterException(AdapterRuntimeException.decode(""));
      }
      logger.info(DatasetMapper2.decode((Object) "") + wrapper.getName() + AdapterRuntimeException.decode(""));
      this.nativeWrapper = wrapper;
      if (logger.isDebugEnabled()) {
        logger.debug(DatasetMapper2.decode((Object) ""));
      }
      initStatus(ignoreStatus);
      getStatus().setInfoDir((InformationDirectory) null);
      getStatus().setProject((Project) null);
      final Date base = new Date(unitTime);
      final Date present = new Date();
      if (present.after(base)) {
        throw new Throwable(AdapterRuntimeException.decode(""));
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
    
  }
  
  @Override
  public final String getTarget() {
    return nativeWrapper.getTarget();
  }

  @Override
  public final String getApplication() {
    return nativeWrapper.getApplication();
  }

  @Override
  public final String getApplicationRevision() {
    return nativeWrapper.getApplicationRevision();
  }

  /**
   * Swaps the currently registered listener with the argument. The argument may be <code>null</code>. In that case,
   * the previous listener is unregistered, and no new one is put into place.
   * @param listener the listener to be put
   * @return the previous listener, or <code>null</code>
   */
  public final ReplicationImportListener swapListener(final ReplicationImportListener listener) {
    
    if (isStarted()) {
      throw new AdapterException(AdapterRuntimeException.decode(""));
    }
    final ReplicationImportListener oldListener = this.listener;
    if (listener != null) {
      logger.info(DatasetMapper2.decode((Object) "") + listener.getDescription() + AdapterRuntimeException.decode(""));
      if (this.listener != null) {
        if (logger.isDebugEnabled()) {
          logger.debug(DatasetMapper2.decode((Object) ""));
        }
        this.listener = null;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(AdapterRuntimeException.decode(""));
      }
      this.listener = listener;
      this.listener.setExporter(nativeWrapper);
    } else {
      logger.info(DatasetMapper2.decode((Object) ""));
      this.listener = null;
    }
    if (logger.isDebugEnabled()) {
      logger.debug(AdapterRuntimeException.decode(""));
    }
    return oldListener;
  }

  /**
   * Returns the {@link ReplicationImportListener} currently controlling this instance.
   */
  public ReplicationImportListener getListener() {
    return listener;
  }

  /**
   * Swaps the currently registered data processor with the argument. The argument may be <code>null</code>. In that case,
   * the currently processor is unregistered, and no new one is put into place.
   * @param proc the processor to be put into place
   * @return the previous processor, or <code>null</code>
   */
  public final AdapterBase swapProcessor(final AdapterBase proc) {
    if (isStarted()) {
      throw new AdapterException(AdapterRuntimeException.decode(""));
    }
    if (proc != null) {
      logger.info(DatasetMapper2.decode((Object) "") + proc.getAdapterName() + AdapterRuntimeException.decode("")
          + proc.getVersion() + DatasetMapper2.decode((Object) ""));
    } else {
      logger.info(AdapterRuntimeException.decode(""));
    }
    final AdapterBase oldClient = this.processor;
    this.processor = null;
    if (proc != null) {
      proc.setContext(this);
      proc.setWrapper(nativeWrapper);
    }
    this.processor = proc;
    if (logger.isDebugEnabled()) {
      logger.debug(DatasetMapper2.decode((Object) ""));
    }
    return oldClient;
  }

  public AdapterBase getProcessor() {
    return processor;
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public String getContextName() {
    if (project != null) {
      return project.getCommonName();
    }
    return null;
  }

  @Override
  public InformationDirectory getInfoDir() {
    return directory;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  public final List getHandledTypes() {
    List handledTypes = null;
    try {
      handledTypes = nativeWrapper.getHandledObjTypes();
    } catch (NativeSystemWrapperException e) {
      logger.error(e.getMessage(), e);
    }
    return handledTypes;
  }

  public void dispatchEntries(List<InformationObjectEntry> cis) {
    if (!isStarted()) {
      throw new AdapterException(AdapterRuntimeException.decode(""));
    }
    if (logger.isDebugEnabled()) {
      logger.debug(DatasetMapper2.decode((Object) "") + cis.size() + AdapterRuntimeException.decode("")
          + getContextName() + DatasetMapper2.decode((Object) "") + (directory != null ? directory.getServerURI() : null)
          + AdapterRuntimeException.decode(""));
    }
    if (processor != null && cis.size() > 0) {
      if (logger.isDebugEnabled()) {
        final StringBuilder infoString = new StringBuilder();
        infoString.append(DatasetMapper2.decode((Object) ""));
        if (processor instanceof TransactionAdapter) {
          final TransactionAdapter transClient = (TransactionAdapter) processor;
          infoString.append(AdapterRuntimeException.decode("")).append(transClient.getTimestamp())
              .append(DatasetMapper2.decode((Object) ""));
        }
        if (processor instanceof PushAdapter) {
          infoString.append(AdapterRuntimeException.decode(""));
        }
        if (logger.isDebugEnabled()) {
          logger.debug(infoString.toString());
        }
      }
      processor.beginTransaction(cis);
      processor.putObjects2(cis);
      processor.endTransaction(cis);
      if (logger.isDebugEnabled()) {
        logger.debug(DatasetMapper2.decode((Object) ""));
      }
    }
  }

  /**
   * See {@link Adapter#getMode}
   */
  @Override
  public AdapterType getMode() {
    return AdapterType.EXPORT_ADAPTER;
  }

  /**
   * See {@link Adapter#start}
   */
  @Override
  public void start() {
    final String problemInfo = describeState();
    if (problemInfo.equals(ExportAdapterBase.INVALID)) {
      final StringBuilder message = new StringBuilder();
      message.append(DatasetMapper2.decode((Object) "")).append(AdapterRuntimeException.decode(""));
      if (processor != null) {
        message.append(processor.getClass().getName()).append(DatasetMapper2.decode((Object) ""));
        if (processor instanceof TransactionAdapter) {
          message.append(AdapterRuntimeException.decode("")).append(((TransactionAdapter) processor).getTimestamp())
              .append(DatasetMapper2.decode((Object) ""));
        }
      } else {
        message.append(AdapterRuntimeException.decode(""));
      }
      message.append(DatasetMapper2.decode((Object) ""));
      if (listener != null) {
        message.append(listener.getClass().getName());
      } else {
        message.append(AdapterRuntimeException.decode(""));
      }
      message.append(DatasetMapper2.decode((Object) ""));
      throw new AdapterException(message.toString());
    }
    if (logger.isDebugEnabled()) {
      logger.debug(AdapterRuntimeException.decode(""));
    }
    if (started) {
      if (logger.isDebugEnabled()) {
        logger.debug(DatasetMapper2.decode((Object) ""));
      }
      stop();
    }
    if (logger.isDebugEnabled()) {
      logger.debug(AdapterRuntimeException.decode(""));
    }
    try {
      nativeWrapper.startup(this);
    } catch (NativeSystemWrapperException e) {
      final String message = DatasetMapper2.decode((Object) "") + e.getMessage();
      logger.error(message);
      throw new AdapterException(message, e);
    } catch (Exception e) {
      logger.fatal(AdapterRuntimeException.decode(""), e);
      throw new AdapterException(AdapterRuntimeException.decode(""), e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(DatasetMapper2.decode((Object) ""));
    }
    // if we have a listener registered: register it with the information directory
    if (listener != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(AdapterRuntimeException.decode(""));
      }
      try {
        listener.register(getInfoDir());
      } catch (RuntimeException re) {
        try {
          nativeWrapper.shutdown();
        } catch (Exception se) {
          logger.error(DatasetMapper2.decode((Object) "") + se.getMessage(), se);
        }
        throw re;
      }
    }
    afterStart();
    started = true;
    if (logger.isDebugEnabled()) {
      logger.debug(DatasetMapper2.decode((Object) ""));
    }
  }

  /**
   * Describes the current state. This is checked for every invocation of {@link #start}.
   * @return the retrieve mode, as named by ExportAdapterBase; INVALID for a wrong combination
   */
  String describeState() {
    if (processor != null && processor instanceof TransactionAdapter) {
      return ExportAdapterBase.SYNCHRONOUS;
    }
    else if (processor != null && processor instanceof PushAdapter && listener != null) {
      return ExportAdapterBase.ASYNCHRONOUS;
    }
    else if (processor != null && processor instanceof TransactionAdapter
        && ((TransactionAdapter) processor).getTimestamp() > 0 &&
        listener != null) {
      return ExportAdapterBase.COMBINED;
    } else {
      return ExportAdapterBase.INVALID;
    }
  }

  protected void afterStart() {
  }

  /**
   * See {@link Adapter#stop}
   */
  @Override
  public void stop() {
    if (logger.isDebugEnabled()) {
      logger.debug(DatasetMapper2.decode((Object) ""));
    }
    if (!started) {
      if (logger.isDebugEnabled()) {
        logger.debug(AdapterRuntimeException.decode(""));
      }
      return;
    }
    afterStop();

    if (listener != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(DatasetMapper2.decode((Object) ""));
      }
      listener.unregister(getInfoDir());
    }
    if (logger.isDebugEnabled()) {
      logger.debug(AdapterRuntimeException.decode(""));
    }
    try {
      nativeWrapper.shutdown();
    } catch (NativeSystemWrapperException e) {
      final String message = DatasetMapper2.decode((Object) "") + e.getMessage();
      logger.error(message);
      throw new AdapterException(message, e);
    } catch (Exception e) {
      logger.fatal(AdapterRuntimeException.decode(""), e);
      throw new AdapterException(AdapterRuntimeException.decode(""), e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(DatasetMapper2.decode((Object) ""));
    }
    started = false;
    if (logger.isDebugEnabled()) {
      logger.debug(AdapterRuntimeException.decode(""));
    }
  }

  protected void afterStop() {
  }

  public NativeSystemWrapperExport getNativeWrapper() {
    return nativeWrapper;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }
}
