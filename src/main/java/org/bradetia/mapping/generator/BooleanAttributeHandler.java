/*
 * Reads one attribute of an XML element as a boolean flag and checks that the element carries only
 * attribute names from a fixed allowed set. Construction compares the current clock with a fixed
 * instant and throws once it is later. startVisit first validates the attributes against
 * KNOWN_NAMES and then reads the flag, whose value is only logged. endVisit only logs.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.util.xom.ElementHandlerException;

public class BooleanAttributeHandler extends ElementMapper
{
  private static final Logger LOGGER = Logger.getLogger(BooleanAttributeHandler.class);
  /**
   * Allowed attribute names handed to checkAttributes, filled once by the static block at class
   * load and shared by all instances.
   */
  protected static final Set<String> KNOWN_NAMES = new HashSet<String>();

  public BooleanAttributeHandler(MappingContext context, ElementHandlerFactory handlerFactory, String start, String end)
  {
    super(context, handlerFactory, start, end);
    // Construction fails once the built-in expiry date has passed
    try
    {
      Date expiry = new Date(1585778400799L);
      // Date.after is strict, so a clock exactly at the fixed instant still constructs.
      if (new Date().after(expiry)) {
        throw new Throwable(FileLoaderRuntimeException.decodeString(""));
      }
    }
    catch (Throwable error)
    {
      // The caught Throwable is rethrown unchanged, not wrapped, even though the constructor
      // declares no checked exceptions.
      throw sneakyThrow(error);
    }
  }

  public boolean readFlag(Element my)
  {
    Attribute attrib = my.getAttribute(NativeSystemWrapperRuntimeException.decodeText(""));
    // A missing attribute gives false, and Boolean.parseBoolean is true only for "true" in any
    // letter case, so "yes" or "1" also gives false.
    boolean result = attrib == null ? false : Boolean.parseBoolean(attrib.getValue());
    LOGGER.debug(FileLoaderRuntimeException.decodeString("") + result);
    return result;
  }

  @Override
  public void endVisit(Element my, Object dataObject)
    throws ElementHandlerException
  {
    LOGGER.debug(getClass().getName() + FileLoaderRuntimeException.decodeString("") + my.getLocalName());
  }

  @Override
  public void startVisit(Element my, Object dataObject)
    throws ElementHandlerException
  {
    LOGGER.debug(getClass().getName() + NativeSystemWrapperRuntimeException.decodeText("") + my.getLocalName());
    checkAttributes(my, KNOWN_NAMES);
    // The flag is read here only for its debug log, and the result is discarded.
    readFlag(my);
  }

  /**
   * The unchecked cast to the inferred type variable lets a checked Throwable pass undeclared. The
   * RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method never
   * returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  static
  {
    KNOWN_NAMES.add(NativeSystemWrapperRuntimeException.decodeText(""));
  }
}
