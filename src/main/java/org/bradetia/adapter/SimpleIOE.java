package org.bradetia.adapter;

import org.bradetia.binding.erm.InformationObject;

/**
 * Convenience class intended for the creation of dummy information
 * object references. 
 */

public class SimpleIOE 
extends DummyInformationObjectEntry
{
  public SimpleIOE(InformationObject io)
{
    // Adds no behaviour of its own and only passes io through.
    super(io);
  }
}
