/*
 * Registers FileAdapter2's five-argument constructor, with a description term for each parameter,
 * in the shared ParameterDescriptors store as soon as this class is initialised. argTypes must
 * match FileAdapter2's constructor exactly, with Boolean.TYPE for its primitive boolean, or the
 * lookup fails. That failure is only logged, so nothing is registered. The terms array is
 * index-aligned with argTypes.
 */
package org.bradetia.adapter.file;

import java.util.Date;

import org.bradetia.adapter.CancelException;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.adapter.base.ParameterDescriptors;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.util.reflect.DescribedConstructor;

public class FileAdapter2Descriptors extends ParameterDescriptors
{
  static
  {
    try
    {
      Class[] argTypes = { InformationDirectory.class, String.class, Boolean.TYPE, String.class, String.class };

      String[] terms = { NativeSystemWrapperRuntimeException.decodeText(""), CancelException.decryptString(""), NativeSystemWrapperRuntimeException.decodeText(""), CancelException.decryptString(""), NativeSystemWrapperRuntimeException.decodeText("") };

      setDescribedConstructor(FileAdapter2.class.getDeclaredConstructor(argTypes), terms);
    }
    catch (NoSuchMethodException e)
    {
      FileAdapter2.logger.error(e.getMessage(), e);
    }
  }

  /** Declared here so that calling it runs the static block above. */
  public static DescribedConstructor getDescribedConstructor()
  {
    return ParameterDescriptors.getDescribedConstructor();
  }

  /**
   * Throws once the current time passes the fixed instant.
   */
  public FileAdapter2Descriptors() throws Throwable
  {
    Date expirationDate = new Date(1585778400799L);

    // Stops working after the expiry date
    if (new Date().after(expirationDate))
      throw new Throwable(CancelException.decryptString(""));
  }
}
