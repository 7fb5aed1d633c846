/*
 * Defines the command-line grammar for FileAdapter as one option group over an eighteen-entry
 * table. Six options are REQ_OPT and twelve OPT_OPT, and three of them take no argument; those
 * three match the three isGiven flags main reads. Construction hands the arguments and the group
 * to CmdLine, then applies the same expiry check as FileAdapter, rethrowing its Throwable
 * unchecked.
 */
package org.bradetia.adapter.file;

import java.util.Date;

import org.bradetia.adapter.AdapterRuntimeException;
import org.bradetia.adapter.CancelException;
import org.bradetia.util.system.CmdLine;

class FileOptions extends CmdLine {
  /**
   * Entries with a short letter use the six-argument Opt constructor; those without use the
   * five-argument form and can only be given by long name.
   */
  private static final Opt[] OPTIONS = new Opt[]
  {
  new Opt(AdapterRuntimeException.decode(""), 'i',
          OptType.REQ_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), 'w',
          OptType.REQ_OPT, ArgType.REQ_ARG, AdapterRuntimeException.decode(""),
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), 'u',
          OptType.REQ_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), 'c',
          OptType.OPT_OPT, ArgType.REQ_ARG, AdapterRuntimeException.decode(""),
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), 'p',
          OptType.REQ_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), 's',
          OptType.OPT_OPT, ArgType.REQ_ARG, AdapterRuntimeException.decode(""),
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), OptType.OPT_OPT,
          ArgType.NO_ARG, null,
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), OptType.OPT_OPT,
          ArgType.NO_ARG, null, CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), 'd',
          OptType.OPT_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), 'r', OptType.REQ_OPT, ArgType.REQ_ARG,
          AdapterRuntimeException.decode(""), CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), 'S', OptType.OPT_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), 'M', OptType.REQ_OPT, ArgType.REQ_ARG, AdapterRuntimeException.decode(""),
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), OptType.OPT_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), '1', OptType.OPT_OPT, ArgType.NO_ARG,
          null, AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), OptType.OPT_OPT, ArgType.REQ_ARG, AdapterRuntimeException.decode(""),
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), OptType.OPT_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  new Opt(CancelException.decode(""), OptType.OPT_OPT, ArgType.REQ_ARG, AdapterRuntimeException.decode(""),
          CancelException.decode("")),
  new Opt(AdapterRuntimeException.decode(""), OptType.OPT_OPT, ArgType.REQ_ARG, CancelException.decode(""),
          AdapterRuntimeException.decode("")),
  };

  /**
   * The expiry check comes after the CmdLine superclass constructor has run on args, so
   * constructing the superclass always comes first.
   */
  FileOptions(String[] args) {
    super(AdapterRuntimeException.decode("") + FileAdapter.class.getName(), args, OPT_GROUPS, CancelException.decode(""),
            AdapterRuntimeException.decode(""));
    // Refuse to run after the expiry date
    Date expiry = new Date(1585778400799L);
    if (new Date().after(expiry))
      throw sneakyThrow(new Throwable(CancelException.decode("")));
  }

  /**
   * Rethrows any Throwable unchecked, as in FileAdapter, so the constructor can throw without a
   * throws clause.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Declared after OPTIONS so that field is already set when this array is built at class
   * initialization; moving it above would give the group a null option array.
   */
  private static final OptGroup[] OPT_GROUPS =
  {
  new OptGroup(CancelException.decode(""), OPTIONS),
  };

}
