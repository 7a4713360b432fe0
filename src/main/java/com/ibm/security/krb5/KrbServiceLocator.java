/*
 * Resolves a Kerberos realm, or a service within a realm, to host names by querying a directory
 * context that JNDI supplies for the URL scheme strings[3]. The query runs inside a privileged
 * action. The answer is read from a single named attribute. The realm-only lookup returns the
 * attribute values as they are. The service lookup parses each value into an SrvRecord and sorts
 * the records. selectHosts then groups records of equal priority, and pickWeighted orders each
 * group by weighted random choice. Both lookups return null when no context exists, the query
 * fails or the attribute is absent.
 */
package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

public class KrbServiceLocator {
   /**
    * Attribute IDs read from the lookup result: srvAttribute for the service lookup, hostAttribute
    * for the realm lookup. Both are decoded once, during class initialization.
    */
   private static final String srvAttribute = decodeStrings(new String[] { "a\177P" })[0];
   private static final String hostAttribute = decodeStrings(new String[] { "fuR" })[0];
   /**
    * Indexed fragments for queries and debug messages; strings[0] prefixes every query name and
    * strings[3] is the JNDI URL scheme.
    */
   private static final String[] strings = decodeStrings(new String[] {
         "VCu}Q\035\002Y,\033@Oc5\021A\003", "a\177Pg\022]Bm2\016\022Ki5^", "\022Dhg\014WLj*^", "VCu", "o\015+y^", "\034\003", "\022Kt(\023\022]t.\021@Dr>^U_i2\016\022v", "bDe,^", "fuRg\014WNi5\032\022", "fuRg\022]Bm2\016\022Ki5^", "\010\015", "\010", "y_d\024\033@[o$\033~Be&\012]_<g" });

   private static final String[] srvAttributes = new String[] { srvAttribute };
   private static final String[] hostAttributes = new String[] { hostAttribute };
   /**
    * One generator shared by every weighted pick across all calls.
    */
   private static final Random random = new Random();
   /**
    * Declared after strings, so textual initialization order guarantees the table is already
    * decoded; the tag captures the name of whichever thread initializes the class.
    */
   private static Krb5Debug debug = new Krb5Debug(strings[12] + Thread.currentThread().getName() + strings[11]);

   private KrbServiceLocator() {
   }

   public static String[] getKerberosService(String realmName) {
      if (Krb5Debug.on(13)) {
         debug.out(13, strings[9] + realmName + "");
      }

      String[] hostNames = null;

      try {
         String serverLookup = strings[0] + realmName;
         // getURLContext returns null when no factory handles the scheme, so the instanceof test
         // fails and the method returns null.
         Context initialContext = NamingManager.getURLContext(strings[3], new Hashtable<>(0));
         if (initialContext instanceof DirContext) {
            DirContext dirContext = (DirContext) initialContext;
            Attributes attributeSet = null;

            try {
               attributeSet = AccessController
                     .doPrivileged(new HostLookupAction(dirContext, serverLookup));
            } catch (PrivilegedActionException e) {
               // Unwraps the failure so the outer catch turns it into a null result.
               throw (NamingException) e.getCause();
            }

            Attribute attribute;
            if (attributeSet != null && (attribute = attributeSet.get(hostAttribute)) != null) {
               int ncards = attribute.size();
               String[] hosts = new String[ncards];
               int j = 0;

               // Values whose read or cast throws are skipped, and j counts only stored values;
               // with three values and a failing middle one, j ends at 2.
               for (int i = 0; i < ncards; ++i) {
                  try {
                     hosts[j] = (String) attribute.get(i);
                     j++;
                  } catch (Exception e) {
                  }
               }

               // Compacts the array so no null slots remain; if every value failed, a zero-length
               // array is returned rather than null.
               if (j < ncards) {
                  String[] hostsTrimmed = new String[j];
                  System.arraycopy(hosts, 0, hostsTrimmed, 0, j);
                  hostNames = hostsTrimmed;
               } else {
                  hostNames = hosts;
               }
            }
         }
      } catch (NamingException e) {
      }

      if (hostNames != null && Krb5Debug.on(13)) {
         for (int ii = 0; ii < hostNames.length; ++ii)
            debug.out(13, strings[8] + ii + strings[10] + hostNames[ii]);
      }

      return hostNames;
   }

   public static String[] getKerberosService(String serviceName, String realmName) {
      if (Krb5Debug.on(13)) {
         debug.out(13, strings[1] + serviceName + strings[2] + realmName + "");
      }

      String[] hostNames = null;

      try {
         // The query name joins strings[0], the service, a dot and the realm.
         String serverLookup = strings[0] + serviceName + "." + realmName;
         Context initialContext = NamingManager.getURLContext(strings[3], new Hashtable<>(0));
         if (initialContext instanceof DirContext) {
            DirContext dirContext = (DirContext) initialContext;
            Attributes attributeSet = null;

            try {
               attributeSet = AccessController
                     .doPrivileged(new SrvLookupAction(dirContext, serverLookup));
            } catch (PrivilegedActionException e) {
               throw (NamingException) e.getCause();
            }

            Attribute attribute;
            if (attributeSet != null && (attribute = attributeSet.get(srvAttribute)) != null) {
               int ncards = attribute.size();
               SrvRecord[] recList = new SrvRecord[ncards];
               int j = 0;

               for (int i = 0; i < ncards; ++i) {
                  try {
                     recList[j] = new SrvRecord((String) attribute.get(i));
                     j++;
                  } catch (Exception e) {
                  }
               }

               if (j < ncards) {
                  SrvRecord[] recListTrimmed = new SrvRecord[j];
                  System.arraycopy(recList, 0, recListTrimmed, 0, j);
                  recList = recListTrimmed;
               }

               if (j > 1) {
                  Arrays.sort(recList);
               }

               // An empty record list makes selectHosts return null.
               hostNames = selectHosts(recList);
            }
         }
      } catch (NamingException e) {
      }

      return hostNames;
   }

   // Walks the sorted records; each run of equal priority is emitted in weighted random order.
   private static String[] selectHosts(SrvRecord[] recList) {
      int startDx = 0;
      String[] hostNames = null;
      int resultCount = 0;

      // hostNames is allocated only if at least one record exists, so an empty input yields null.
      for (int j = 0; j < recList.length; j++) {
         if (hostNames == null) {
            hostNames = new String[recList.length];
         }

         startDx = j;

         // Advances j to the last index of the run of equal priorities, and the outer j++ then
         // starts the next run; priorities 1,1,2 give runs [0,1] and [2,2]. Only adjacent records
         // are merged.
         for (; j < recList.length - 1 && recList[j].priority == recList[j + 1].priority; ++j) {
         }

         int endDx = j;
         int count = endDx - startDx + 1;
         // Each pick nulls the chosen record, so count picks drain the run and fill hostNames
         // completely.
         for (int k = 0; k < count; k++) {
            hostNames[resultCount] = pickWeighted(recList, startDx, endDx);
            if (Krb5Debug.on(13)) {
               debug.out(13, strings[7] + k + strings[6] + startDx + strings[5] + endDx + strings[4]
                     + hostNames[resultCount]);
            }

            resultCount++;
         }
      }

      return hostNames;
   }

   // Picks one remaining record in [start, end] by weight and removes it from the list.
   private static String pickWeighted(SrvRecord[] recList, int start, int end) {
      int totalWeight = 0;
      String hostPort = null;
      // A one-record run returns its record without nulling it, because no further pick follows.
      if (start == end) {
         return recList[start].hostPort;
      } else {
         // Cumulative weights over the records still present: weights 10 and 30 give running
         // weights 10 and 40.
         for (int i = start; i <= end; ++i) {
            if (recList[i] != null) {
               totalWeight += recList[i].weight;
               recList[i].runningWeight = totalWeight;
            }
         }

         // nextInt(total+1) yields 0..total inclusive; in the example, 0–10 picks the first record
         // and 11–40 the second. A zero total picks the first remaining record.
         int randomWeight = totalWeight == 0 ? 0 : random.nextInt(totalWeight + 1);

         for (int ix = start; ix <= end; ++ix) {
            // The last remaining record's running weight equals the total, so some record is
            // always chosen.
            if (recList[ix] != null && recList[ix].runningWeight >= randomWeight) {
               hostPort = recList[ix].hostPort;
               recList[ix] = null;
               break;
            }
         }

         return hostPort;
      }
   }

   static String[] getHostAttributes() {
      return hostAttributes;
   }

   static String[] getSrvAttributes() {
      return srvAttributes;
   }

   // XORs each character with a key cycling over five values.
   private static String[] decodeStrings(final String[] encoded) {
      // Key values for positions j%5 = 0..4. The input array is overwritten in place and returned.
      final int mask = 0x32;
      for (int i = 0; i < encoded.length; ++i) {
         final char[] ca = encoded[i].toCharArray();
         for (int j = 0, n = ca.length; j < n; ++j) {
            ca[j] = (char) (ca[j] ^ ((j % 5) == 0 ? mask : ((j % 5) == 1 ? 0x2d
                  : ((j % 5) == 2 ? 0x06 : ((j % 5) == 3 ? 0x47 : 0x7e)))));
         }
         encoded[i] = new String(ca).intern();
      }
      return encoded;
   }

}
