/*
 * Copies objects from every dataset of a source repository into one new dataset of a target
 * repository, with the work per object done by a subclass. The constructor resolves the target
 * schema package first, loading it from a class-path resource if the target dictionary does not
 * know it yet. buildDataset then gathers the classes of all source datasets, keeps those allowed
 * by the optional simple-name filter, and passes each object of their extents to mapElement.
 */
package org.bradetia.mapping;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.bradetia.adapter.CancelException;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Dictionary;
import org.bradetia.dataset.DictionaryException;
import org.bradetia.dataset.Repository;
import org.bradetia.dataset.TypedElement;

abstract public class DatasetMapper2 {

   /**
    * Matched against class simple names; null lets every class through.
    */
   protected Set classNameFilter;
   protected Repository source;
   protected Repository target;
   protected WeakHashMap cache = new WeakHashMap();
   protected String label;
   protected Dictionary sourceDictionary;
   protected Dictionary targetDictionary;
   protected org.bradetia.jdict.Package schemaPackage;
   protected String contextName;
   protected org.bradetia.dataset.Object contextObject;
   protected String identifier;

   public String getIdentifier() {
      return identifier;
   }

   public Repository getTarget() {
      return target;
   }

   /**
    * Class order follows the HashSet, so the order in which objects are mapped is not fixed.
    */
   public Dataset buildDataset(String schemaName) throws MappingException {
      Dataset d = target.addDataset(schemaPackage, schemaName);
      Iterator iter = source.getDatasets().iterator();
      String startMessage = CancelException.decryptString("");
      System.out.println(startMessage);
      Set classes = new HashSet();
      // A class shared by several source datasets is collected once, so its extent is walked only
      // once.
      for (; iter.hasNext();) {
         Dataset dataset = (Dataset) iter.next();
         classes.addAll(Arrays.asList(dataset.getPackage().getClasses()));
      }
      for (iter = classes.iterator(); iter.hasNext();) {
         org.bradetia.jdict.Class _class = (org.bradetia.jdict.Class) iter
               .next();
         String simpleName = _class.getSimpleName();
         if (classNameFilter != null) {
            if (!classNameFilter.contains(simpleName)) {
               continue;
            }
         }
         String classMessage = CollectionFilterEvent.decode("") + simpleName;
         System.out.println(classMessage);
         List l = source.getExtent(_class);
         for (Iterator elementIter = l.iterator(); elementIter.hasNext();) {
            TypedElement e = (TypedElement) elementIter.next();
            org.bradetia.dataset.Object o;
            // Extent elements that are not dataset objects are skipped without notice.
            if (e instanceof org.bradetia.dataset.Object) {
               o = (org.bradetia.dataset.Object) e;
               String objectMessage = CancelException.decryptString("") + o.getId();
               System.out.println(objectMessage);
               // Every object goes into the same dataset d, created once before the loop.
               mapElement(o, d);
            }
         }
      }
      return d;
   }

   public String getContextName() {
      return contextName;
   }

   /**
    * The schema is resolved before any field but the repositories and dictionaries is set, so a
    * failure leaves the filter, identifier, context and label unset.
    */
   public DatasetMapper2(Repository from, Repository to, String targetPackage,
         Set classNameFilter, String identifier, String contextName,
         String label, org.bradetia.dataset.Object o) throws MappingException {
      source = from;
      sourceDictionary = source.getDictionary();
      target = to;
      targetDictionary = target.getDictionary();
      // Without a target dictionary no package can be found or loaded.
      if (targetDictionary == null) {
         throw new MappingException(CollectionFilterEvent
               .decode(""));
      }
      // The class-path loading below runs only when the dictionary has no package of that name.
      schemaPackage = targetDictionary.findPackage(targetPackage);
      if (schemaPackage == null) {
         try {
            URL url = ClassLoader.getSystemResource(CancelException
                  .decryptString("") + targetPackage + CollectionFilterEvent
                  .decode(""));
            if (url == null) {
               throw new MappingException(CancelException
                  .decryptString("") + targetPackage);
            }
            // Both a missing resource and a load that yields no package end in MappingException.
            schemaPackage = targetDictionary.loadSchema(url, true);
            if (schemaPackage == null) {
               throw new MappingException(CollectionFilterEvent
                     .decode("") + targetPackage + CancelException
                     .decryptString("") + targetPackage + CollectionFilterEvent
                     .decode(""));
            }
         } catch (ClassNotFoundException e) {
            // Checked load failures are rethrown as MappingException carrying the exception's
            // class name and message.
            throw new MappingException(CancelException
                  .decryptString("") + e.getClass().getName()
                  + CollectionFilterEvent.decode("") + e.getMessage());
         } catch (DictionaryException e) {
            throw new MappingException(
                  CancelException.decryptString("") + e.getClass()
                  .getName() + CollectionFilterEvent
                  .decode("") + e.getMessage());
         }
      }
      this.classNameFilter = classNameFilter;
      this.identifier = identifier;
      this.contextName = contextName;
      this.label = label;
      this.contextObject = o;
         // Construction fails once the clock passes a fixed instant; sneakyThrow lets the checked
         // Throwable escape undeclared.
         java.util.Date expiryDate;if((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))throw sneakyThrow(new Throwable(CancelException.decryptString("")));
   }

   /**
    * Subclasses must override this, since buildDataset calls it for each object and this version
    * always throws.
    */
   protected void mapElement(org.bradetia.dataset.Object o, Dataset ds)
         throws MappingException {
      throw new MappingException(CollectionFilterEvent.decode(""));
   }

   public String getLabel() {
      return label;
   }

   /**
    * Only casts; a non-String argument throws ClassCastException.
    */
   public static String decode(Object s) {
       return (String) s;
   }

   public static String decodeString(Object o) {
      String s = (String) o;
      int si = s.length();
      char[] ret = new char[si];
      // Walks from the last character backwards, XOR-ing alternate characters with k and l; for a
      // 3-character string, indices 2 and 0 use k and index 1 uses l.
      for (int i = si-1, k = 3 << 3 ^ 3, l = 2 << 3 ^ 4; i >= 0; i--) {
         ret[i] = (char) (s.charAt(i--) ^ k);
         if (i < 0) {
            break;
         }
         ret[i] = (char) (s.charAt(i) ^ l);
      }
      return new String(ret);
   }

   public Repository getSource() {
      return source;
   }

   /** Throws the given throwable without declaring it. */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets the compiler infer T as unchecked, so callers need no throws
      // clause.
      throw (T) thrown;
   }
}
