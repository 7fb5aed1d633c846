/*
 * Defines the file adapter's command-line options as a single option group and passes them, with a
 * program name built from FileAdapter2's class name, to the CmdLine base that parses argv.
 * FileAdapter2.run() reads the values back by long name from the matching group.
 */
package org.bradetia.adapter.file;

import java.util.Date;

import org.bradetia.mapping.genbase.TemplateBase;
import org.bradetia.util.system.CmdLine;

class FileAdapterCmdLine extends CmdLine
{
  /**
   * Eight options: five mandatory ones (i, w, u, p, M) and two optional ones (c, t), all taking a
   * value, plus an optional flag with no short letter and no argument.
   */
  private static final CmdLine.Opt[] options = { new CmdLine.Opt(FileAdapterUtils.decodeString(""), 'c', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, TemplateBase.decodeString(""), FileAdapterUtils.decodeString("")), new CmdLine.Opt(TemplateBase.decodeString(""), 'i', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, FileAdapterUtils.decodeString(""), TemplateBase.decodeString("")), new CmdLine.Opt(FileAdapterUtils.decodeString(""), 'w', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, TemplateBase.decodeString(""), FileAdapterUtils.decodeString("")), new CmdLine.Opt(TemplateBase.decodeString(""), 'u', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, FileAdapterUtils.decodeString(""), TemplateBase.decodeString("")), new CmdLine.Opt(FileAdapterUtils.decodeString(""), 'p', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, TemplateBase.decodeString(""), FileAdapterUtils.decodeString("")), new CmdLine.Opt(TemplateBase.decodeString(""), CmdLine.OptType.OPT_OPT, CmdLine.ArgType.NO_ARG, null, FileAdapterUtils.decodeString("")), new CmdLine.Opt(TemplateBase.decodeString(""), 'M', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, FileAdapterUtils.decodeString(""), TemplateBase.decodeString("")), new CmdLine.Opt(FileAdapterUtils.decodeString(""), 't', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, TemplateBase.decodeString(""), FileAdapterUtils.decodeString("")) };

  FileAdapterCmdLine(String[] argv)
  {
    // optGroups is read here, which is safe because static fields are set when the class loads,
    // before any instance is built.
    super(TemplateBase.decodeString("") + FileAdapter2.class.getName(), 
      argv, optGroups, FileAdapterUtils.decodeString(""), 
      TemplateBase.decodeString(""));
    try {
      Date expirationDate = new Date(1585778400799L);

      // Stops working after the expiry date
      if (new Date().after(expirationDate))
        throw new Throwable(FileAdapterUtils.decodeString(""));
    } catch (Throwable t) {
      // The throwable leaves the constructor unchanged without being declared.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Static initialisers run in textual order, so options, declared above, is already filled in
   * when this group is built; moving this field above options would give the group a null array.
   */
  private static final CmdLine.OptGroup[] optGroups = { new CmdLine.OptGroup(TemplateBase.decodeString(""), options, FileAdapterUtils.decodeString("")) };
}
