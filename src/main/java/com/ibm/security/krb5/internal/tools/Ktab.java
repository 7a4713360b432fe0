/*
 * Command-line tool that adds, deletes, copies or lists entries of a Kerberos key table. main
 * first runs parseArgs, which records the chosen mode and options in instance fields. It then
 * opens the target KeyTab and dispatches on the mode to addPrincipal, deleteEntry, copyEntries or
 * listEntries, which all read those fields. Every message key and literal comes from the static
 * strings table, which a static initializer fills when the class loads. User-visible text goes
 * through PropertyResource, and failures print a message and end the process with System.exit
 * rather than throwing.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.EncryptionTypes;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ktab provides an interface for creating, administering, and
 * viewing the contents of the Kerberos Ktabs.
 *
 */

public class Ktab {

    /**
     * Table that main opens and every action except copyEntries works on; it stays null until main
     * resolves it, so the action methods must run only after that step.
     */
    KeyTab keyTab = null;
    /**
     * Selected action: 'a', 'd', 'm' or 'l', as set by parseArgs or by main when there are no
     * arguments. It stays the char zero value when no mode option is given, and main's switch then
     * prints usage.
     */
    char mode;
    /**
     * Source table path for copy mode only, with the same five-character prefix stripped as for
     * keyTabName.
     */
    String sourceFile;
    /**
     * Destination or target table path; null means main falls back to KeyTab.getInstance() with no
     * argument.
     */
    String keyTabName;
    /**
     * Principal text as typed; addPrincipal and deleteEntry parse it and supply the default realm
     * when it has none.
     */
    String principal;
    /**
     * Password from the command line, or null to make addPrincipal prompt; it is set to an empty
     * string right after addEntry.
     */
    String password;
    /**
     * Set by lowercase -e only when the mode is already list; listEntries then appends the
     * encryption type to each principal.
     */
    boolean showEncryptionType;
    /**
     * Set by lowercase -t; adds a timestamp column to the listing.
     */
    boolean showTimestamp;
    /**
     * Encryption type filter for deletion; -1 unless -e supplied a value, which parseArgs requires
     * to be greater than zero. It is passed unchanged to KeyTab.deleteEntries.
     */
    int keyType = -1;
    /**
     * Skips the interactive confirmation in deleteEntry.
     */
    boolean force = false;
    /**
     * Passed as the last argument of KeyTab.addEntry; set by the long option compared against
     * table entry 40.
     */
    boolean desOnly = false;
    // -1 selects all versions, -2 is the alternative keyword in delete mode
    int deleteVersion = -1;
    /**
     * Key version for a new entry, -1 unless -n gave a value of zero or more; passed straight to
     * KeyTab.addEntry.
     */
    int newKeyVersion = -1;

    /**
     * Entry point: chooses the mode, opens or creates the key table, then runs the action; every
     * early outcome leaves through System.exit, status 0 for usage or missing files and 1 for open
     * failures.
     */
    public static void main(String[] args) {

        Ktab ktab = new Ktab();

        // A single argument equal to table entry 7, compared ignoring case, prints usage and stops
        // before any table is touched.
        if ((args.length == 1) && (args[0].equalsIgnoreCase(strings[7]))) {
            ktab.printUsage();
            System.exit(0);
        } else if ((args == null) || (args.length == 0)) {
            // No arguments at all means list the default table.
            ktab.mode = 'l';
        } else {
            ktab.parseArgs(args);
        }

        // Resolves the table before dispatch; the branch order matters, because copy mode must
        // have both files present, and only add mode may create a default table or name a file
        // that does not exist yet.
        PropertyResource prop = PropertyResource.getGeneralInstance();
        try {
            // Copy mode checks the source first, then the destination, so a missing source is
            // reported even when both are missing.
            if ((ktab.mode == 'm') && (!new File(ktab.sourceFile).exists())) {
                System.out.println(prop.getFormattedString(strings[8], new String[] {ktab.sourceFile}));
                System.exit(0);
            } else if ((ktab.mode == 'm') && (!new File(ktab.keyTabName).exists())) {
                System.out.println(prop.getFormattedString(strings[8], new String[] {ktab.keyTabName}));
                System.exit(0);
            } else if (ktab.keyTabName == null) {
                ktab.keyTab = KeyTab.getInstance();

                // We could not get the default
                if (ktab.keyTab == null) {
                    if (ktab.mode == 'a') {
                        // Only adding may start a fresh default table; the other modes report that
                        // no default was found and exit with status 0.
                        ktab.keyTab = KeyTab.create();
                    } else {
                        System.out.println(prop.getString(strings[5]));
                        System.exit(0);
                    }
                }
            } else if ((ktab.mode != 'a') && (!new File(ktab.keyTabName).exists())) {
                System.out.println(prop.getFormattedString(strings[8], new String[] {ktab.keyTabName}));
                System.exit(0);
            } else {
                // Copy mode also reaches this branch once both files exist, but copyEntries opens
                // its own source and destination instances and does not use this one.
                ktab.keyTab = KeyTab.getInstance(ktab.keyTabName);
            }
        }
        catch (RealmException re) {
            System.out.println(prop.getFormattedString(strings[6], new String[] {re.toString()}));
            System.exit(1);
        }
        catch (IOException ioe) {
            System.out.println(prop.getFormattedString(strings[6], new String[] {ioe.toString()}));
            System.exit(1);
        }

        // A mode of zero, for example from "-k x.tab" alone, falls to default and prints usage
        // after the table was already opened.
        switch (ktab.mode) {
        case 'a':   ktab.addPrincipal();
                    break;
        case 'd':   ktab.deleteEntry();
                    break;
        case 'm':   ktab.copyEntries();
                    break;
        case 'l':   ktab.listEntries();
                    break;
        default:    ktab.printUsage();
                    System.exit(0);
        }
    }

    /**
     * Walks the arguments once, left to right; options that take values consume the following
     * arguments by advancing i. A value is accepted only if it does not start with "-", so a value
     * that begins with a dash always counts as missing.
     */
    void parseArgs(String[] args) {

        PropertyResource prop = PropertyResource.getGeneralInstance();

        for (int i = 0; i < args.length; i++) {
            // Only two-character arguments that start with a dash are treated as single-letter
            // options; longer ones are checked only against the long option below.
            Character option = null;

            if (args[i].length() == 2 && args[i].startsWith("-")) {
                option = Character.valueOf(args[i].charAt(1));
            }

            // The long option is compared in lowercase with Locale.US so locale casing rules
            // cannot change the match; it is tested before the single-letter switch.
            if (args[i].startsWith("-") &&
                args[i].toLowerCase(Locale.US).equals(strings[40])) {
                desOnly = true;
            } else if (option != null) {
                switch (option.charValue()) {
                case 'a':
                case 'A': mode = 'a';
                          // -a requires a principal next; an optional password may follow, and it
                          // is consumed only when present and not dash-prefixed.
                          if (i+1 < args.length && !args[i+1].startsWith("-")) {
                              principal =  args[i+1];
                          } else {
                              System.out.println(prop.getString(strings[37]));
                              printUsage();
                              System.exit(0);
                          }
                          if (i+2 < args.length && !args[i+2].startsWith("-")) {
                              password = args[i+2];
                              // This extra increment skips the password; the one below skips the
                              // principal, so "-a p pw" advances i by two.
                              i++;
                          } else {
                              password = null;
                          }
                          i++;
                          break;
                case 'd':
                case 'D': mode = 'd';
                          // -d requires a principal; any later bare arguments are read as version
                          // selectors by the final else branch.
                          if (i+1 < args.length && !args[i+1].startsWith("-")) {
                              principal = args[i+1];
                          } else {
                              System.out.println(prop.getString(strings[32]));
                              printUsage();
                              System.exit(0);
                          }
                          i++;
                          break;
                // -e depends on the mode already parsed, so it must come after -l or -d; before
                // any mode, or after -a or -m, it exits with a message naming the option and the
                // current mode.
                case 'e': if (mode == 'l') {
                              showEncryptionType = true;
                          } else if (mode == 'd') {
                              if (i+1 < args.length && !args[i+1].startsWith("-")) {
                                  try {
                                      keyType = Integer.parseInt(args[i+1]);
                                      // Zero and negative types are routed into the same handler
                                      // as unparsable text, so they give the same invalid-value
                                      // message.
                                      if (keyType <= 0)
                                          throw new NumberFormatException();
                                  } catch (NumberFormatException ne) {
                                      exitWithMessage(strings[39], new String[] {args[i+1]});
                                  }
                              } else {
                                  exitWithMessage(strings[33], null);
                              }
                              i++;
                          } else {
                              exitWithMessage(strings[35],
                                              new String[] {args[i], Character.toString(mode)});
                          }
                          break;
                case 'f':
                case 'F': force = true;
                          break;
                case 'k':
                // The table name may carry a five-character prefix that matches table entry 30
                // ignoring case; that prefix is dropped, so "PPPPP/tmp/x" with a matching prefix
                // becomes "/tmp/x".
                case 'K': if (i+1 < args.length && !args[i+1].startsWith("-")) {
                              if (args[i+1].length() >= 5 && args[i+1].substring(0,5).equalsIgnoreCase(strings[30])) {
                                  keyTabName = args[i+1].substring(5);
                              } else {
                                  keyTabName = args[i+1];
                              }
                          } else {
                              System.out.println(prop.getString(strings[31]));
                              printUsage();
                              System.exit(0);
                          }
                          i++;
                          break;
                case 'l':
                case 'L': mode = 'l';
                          break;
                case 'm':
                // Copy mode needs exactly two following values, source then destination, each with
                // the optional prefix stripped and echoed to standard output.
                case 'M': mode = 'm';
                          if (i+1 < args.length && !args[i+1].startsWith("-")) {
                              if (args[i+1].length() >= 5 && args[i+1].substring(0,5).
                                  equalsIgnoreCase(strings[30])) {
                                  sourceFile = args[i+1].substring(5);
                              } else {
                                  sourceFile = args[i+1];
                              }
                              System.out.println(strings[36] + sourceFile);
                          } else {
                              System.out.println(prop.getString(strings[31]));
                              printUsage();
                              System.exit(0);
                          }
                          if (i+2 < args.length && !args[i+2].startsWith("-")) {
                              if (args[i+2].length() >= 5 && args[i+2].substring(0,5).equalsIgnoreCase(strings[30])) {
                                  keyTabName = args[i+2].substring(5);
                              } else {
                                  keyTabName = args[i+2];
                              }
                              System.out.println(strings[28] + keyTabName);
                          } else {
                              System.out.println(prop.getString(strings[34]));
                              printUsage();
                              System.exit(0);
                          }
                          // Skips both file arguments consumed above.
                          i+=2;
                          break;
                // The new key version must parse as a non-negative int; "-n -3" exits as a missing
                // value because "-3" starts with a dash, while "-n x" exits as invalid.
                case 'n': if (i+1 < args.length && !args[i+1].startsWith("-")) {
                              try {
                                  newKeyVersion = Integer.parseInt(args[i+1]);
                                  if (newKeyVersion < 0)
                                      throw new NumberFormatException();
                              } catch (NumberFormatException ne) {
                                  exitWithMessage(strings[38], new String[] {args[i+1]});
                              }
                          } else {
                              exitWithMessage(strings[27], null);
                          }
                          i++;
                          break;
                // Only lowercase e, n and t are recognised; their uppercase forms reach default
                // and print usage.
                case 't': showTimestamp = true;
                          break;
                default:  printUsage();
                          System.exit(0);
                }
            } else {
                // Bare arguments matter only in delete mode, where two keywords map to -1 and -2
                // and anything else must be a non-negative version; in every other mode they are
                // silently ignored.
                if (mode == 'd') {
                    if (args[i].equalsIgnoreCase(strings[29])) {
                        deleteVersion = -1;
                    } else if (args[i].equalsIgnoreCase(strings[26])) {
                        deleteVersion = -2;
                    } else {
                        try {
                            deleteVersion = Integer.parseInt(args[i]);
                            if (deleteVersion < 0)
                                throw new NumberFormatException();
                        } catch (NumberFormatException ne) {
                            exitWithMessage(strings[38], new String[] {args[i]});
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the principal, obtains a password from the command line or a prompt, adds one entry
     * through KeyTab.addEntry and saves the table; any Kerberos or I/O failure prints a stack
     * trace and a message and exits with status 1.
     */
    void addPrincipal() {

        PrincipalName princ = null;
        PropertyResource prop = PropertyResource.getGeneralInstance();

        try {
            // A principal without a realm gets the default realm from Config before the key is
            // derived, so the stored name always carries a realm.
            princ = new PrincipalName(principal);
            if (princ.getRealm() == null) {
                princ.setRealm(Config.getInstance().getDefaultRealm());
            }
        } catch (KrbException e) {
            System.out.println(prop.getFormattedString(strings[2], new String[] {principal}));
            System.exit(1);
        }

        if (password == null) {
            try {
                System.out.println(prop.getFormattedString(strings[4], new String[] {princ.toString()}));
                System.out.flush();
                // Password.readPassword reads from standard input after the prompt; a null result,
                // such as at end of input, becomes an empty password rather than aborting.
                char[] passwordChars = Password.readPassword(System.in);
                password = "";
                if (passwordChars != null) {
                    password = new String(passwordChars);
                }
            } catch (IOException e) {
                System.out.println(prop.getString(strings[1]));
                System.exit(1);
            }
        }

        try {
            // newKeyVersion and desOnly pass through unchanged; only addEntry decides what -1
            // means for the version.
            keyTab.addEntry(princ, password, newKeyVersion, desOnly);
            password = "";

            // Entries are held in memory until save writes them, so a failure between addEntry and
            // save leaves the file unchanged.
            keyTab.save();
            System.out.println(prop.getString(strings[0]));
            // The confirmation names the principal as typed, not the realm-completed form shown in
            // the prompt.
            System.out.println(prop.getFormattedString(strings[3], new String[] {principal}));
        } catch (KrbException e) {
            e.printStackTrace();
            System.out.println(prop.getFormattedString(strings[2], new String[] {principal}));
            System.exit(1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(prop.getFormattedString(strings[2], new String[] {principal}));
            System.exit(1);
        }
    }

    /**
     * Prints the table name, then a table of rows built into columnData: row 0 holds headings and
     * each entry fills one row below it. Column widths are measured before anything is printed so
     * every cell can be padded.
     */
    void listEntries() {
        PropertyResource prop = PropertyResource.getGeneralInstance();
        // The heading text is looked up in the resource bundle, while the empty-table message near
        // the end is printed as is.
        System.out.println(prop.getString(strings[46]) + " " + keyTab.tabName());
        KeyTabEntry[] entries = keyTab.getEntries();

        if (entries != null && entries.length > 0) {
            // We'll get the data in columns
            String[][] columnData = new String
                    [entries.length + 1] // One extra for the headings
                    [showTimestamp ? 3 : 2]; // KVNO, Timestamp (optional), Principal

            // Fill the columns with data
            int column = 0;
            // The first heading comes from the table directly; the other headings are resource
            // lookups.
            columnData[0][column++] = strings[48];
            if (showTimestamp) {
                columnData[0][column++] = prop.getString(strings[47]);
            }
            columnData[0][column++] = prop.getString(strings[44]);

            // column is reset for each row; after the last row it equals the column count, 2 or 3,
            // which sizes maxWidth below.
            for (int entry = 0; entry < entries.length; entry++) {
                column = 0;

                // The KVNO can reside in the key object or in the keytab entry.
                // We will look for it first in the key and if not found in the keytab entry
                if (entries[entry].getKey() != null) {
                    // A key's version number takes precedence over the entry's own field, so both
                    // kinds of entry show a version.
                    columnData[entry + 1][column++] = entries[entry].getKey().getKeyVersionNumber().toString();
                } else {
                    columnData[entry + 1][column++] = new Integer(entries[entry].getKeyVersion()).toString();
                }

                if (showTimestamp) {
                    // Timestamp uses the default locale's short date and time pattern;
                    // getTimeStamp must return a non-null value when -t is set.
                    columnData[entry +1][column++] =
                            DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT,
                                    DateFormat.SHORT).format(new Date(entries[entry].getTimeStamp().getTime()));
                }
                StringBuffer buffer = new StringBuffer(entries[entry].getService().toString());
                // etype matters only when showEncryptionType is set; the key's type takes
                // precedence over the entry's, as with the version.
                int etype = -1;
                if (showEncryptionType) {
                    if (entries[entry].getKey() != null) {
                        etype = entries[entry].getKey().getEType();
                    }
                    else {
                        etype = entries[entry].getKeyType();
                    }
                    // The principal cell becomes the service name, then table entry 43, then the
                    // numeric type, a colon, its name from EncryptionTypes and a closing
                    // parenthesis.
                    buffer.append(strings[43]).append(etype).append(":").append(EncryptionTypes.getName(etype)).append(")");
                }
                columnData[entry + 1][column++] = buffer.toString();
            }

            // Work out what is the maximum length of a column so we can display it appropriately
            int maxWidth[] = new int[column];
            // Each column's width is the longest cell, heading included; for example widths 1, 16
            // and 30 across three columns keep the first positive and turn the others into -16 and
            // -30.
            for (int col = 0; col < column; col++) {
                for (int row = 0; row < entries.length + 1; row++) {
                    if (columnData[row][col].length() > maxWidth[col]) {
                        maxWidth[col] = columnData[row][col].length();
                    }
                }

                // Negative amounts mean left alignment
                if (col != 0) {
                    // A negative width placed after "%" becomes the Formatter '-' flag, so column
                    // 0 is right-aligned and the rest left-aligned.
                    maxWidth[col] = -maxWidth[col];
                }
            }
            //   Print the column headers
            for (int col = 0; col < column; col ++) {
                // The format specifier is "%" plus the signed width, completed by table entry 49.
                System.out.printf("%" + maxWidth[col] + strings[49],
                            columnData[0][col]);
            }

            // Print an underline
            System.out.println();
            // The underline uses the absolute width, so each column gets as many dashes as its
            // longest cell, followed by one space.
            for (int col = 0; col < column; col++) {
                for (int count = 0; count < Math.abs(maxWidth[col]); count++) {
                    System.out.print("-");
                }
                System.out.print(" ");
            }

            System.out.println();
            // Print each row
            for (int row = 0; row < entries.length; row ++) {
                for (int col = 0; col < column; col++) {
                    System.out.printf("%" + maxWidth[col] + strings[49],
                                      columnData[row + 1][col]);
                }
                System.out.println();
            }
        } else {
            // Printed when the table has no entries or getEntries returns null.
            System.out.println(strings[45]);
        }
    }

    /**
     * Confirms unless force is set, then removes matching entries from memory and saves the table;
     * nothing is written if the user declines or a parse or input error occurs first.
     */
    void deleteEntry() {

        PrincipalName princ = null;
        PropertyResource prop = PropertyResource.getGeneralInstance();

        try {
            // Realm completion matches addPrincipal, so a bare name in either mode refers to the
            // same default-realm principal.
            princ = new PrincipalName(principal);
            if (princ.getRealm() == null) {
                princ.setRealm(Config.getInstance().getDefaultRealm());
            }
            if (!force) {
                // The prompt shows the completed principal, the table name and a choice built from
                // two resource strings wrapped by table entry 13 and ")".
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                System.out.println(
                                   prop.getFormattedString(strings[14], new String[] {princ.toString(), keyTab.tabName(),
                                                       strings[13] + prop.getString(strings[10]) + "/" +
                                                       prop.getString(strings[9]) + ")"}));
                System.out.flush();
                String response = in.readLine();
                // Only "y" or the localized yes word from entry 10, each ignoring case, proceeds;
                // end of input (null) or any other reply exits with status 0 and no change.
                if (response == null || !response.equalsIgnoreCase("y")
                    && !response.equalsIgnoreCase(strings[10])) {
                    System.exit(0);
                }
            }
        } catch (KrbException e) {
            System.out.println(prop.getFormattedString(strings[12], new String[] {e.toString()}));
            System.exit(1);
        } catch (IOException e) {
            System.out.println(prop.getFormattedString(strings[12], new String[] {e.toString()}));
            System.exit(1);
        }

        // keyType and deleteVersion go through unchanged, so with no -e and no version the call
        // receives -1 for both.
        keyTab.deleteEntries(princ, keyType, deleteVersion);

        try {
            // Only the save can fail here; on failure the message is printed and the process exits
            // with status 1.
            keyTab.save();
        } catch (IOException ioe) {
            System.out.println(prop.getFormattedString(strings[11], new String[] {ioe.toString()}));
            System.exit(1);
        }

        System.out.println(prop.getString(strings[0]));
    }

    /**
     * Loads every entry of the source file, appends each one to the destination table in order and
     * saves the destination once; an I/O failure prints a stack trace and a message and exits with
     * status 1.
     */
    void copyEntries() {
        PropertyResource prop = PropertyResource.getGeneralInstance();

        try {
            // Both files are opened as File paths, independent of the keyTab that main opened;
            // main has already checked that both exist.
            KeyTab sourceTab = KeyTab.getInstance(new File(sourceFile));
            KeyTabEntry toAdd[] = sourceTab.getEntries();
            KeyTab destinationTab = KeyTab.getInstance(new File(keyTabName));

            for (KeyTabEntry entry : toAdd) {
                destinationTab.addEntry(entry);
            }
            // Writing happens once, after all entries are added, so a failure inside the loop
            // leaves the destination file as it was.
            destinationTab.save();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(prop.getFormattedString(strings[41], new String[] {ioe.toString()}));
            System.exit(1);
        }

        System.out.println(prop.getFormattedString(strings[42], new String[] {sourceFile, keyTabName}));
        System.out.println(prop.getString(strings[0]));
    }

    /**
     * Prints a localized message, formatted with params when they are given or looked up as a
     * plain string when params is null, then usage, and exits with status -1.
     */
    void exitWithMessage(String messageKey, String[] params)  {

        PropertyResource prop = PropertyResource.getGeneralInstance();

        if (params != null) {
            System.out.println(prop.getFormattedString(messageKey, params));
        } else {
            System.out.println(prop.getString(messageKey));
        }
        printUsage();
        System.exit(-1);
    }

    /**
     * Prints five usage lines; each formats one resource pattern with literal option text from the
     * table, and the first also receives the tool name from entry 22.
     */
    void printUsage() {

        PropertyResource prop = PropertyResource.getGeneralInstance();
        String ktabName = strings[22];

        System.out.println(prop.getFormattedString(strings[25], new String[] {ktabName, strings[16]}));

        System.out.println(prop.getFormattedString(strings[23], new String[] {strings[20]}));

        System.out.println(prop.getFormattedString(strings[21], new String[] {strings[19]}));

        System.out.println(prop.getFormattedString(strings[24], new String[] {strings[15]}));

        System.out.println(prop.getFormattedString(strings[18], new String[] {strings[17]}));
    }
    /**
     * Holds all message keys and literals the tool uses, indexed by position; it is assigned only
     * after all 50 slots are filled.
     */
    private static final String[] strings;

    // Decodes the message keys and literals used by this tool into the strings table
    static {
        // target always refers to table; slot is the index the next decoded string goes to, and
        // step chooses which branch of the switch below runs after it.
        String[] table = new String[50];
        String[] target = table;
        int slot = 0;
        String encoded = "\035pX?e\022kW8";
        // Starting at -1 makes the first decoded string hit the default branch, which stores it in
        // slot 0 and moves on to slot 1 with step 0.
        int step = -1;
        decode: while (true) {
            // current freezes the step for this string, because step is overwritten before the
            // next pass of the loop.
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input goes straight to decoding; a longer one first passes the end
            // check in state 1, which fails at position 0, so both paths decode from the first
            // character.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                // State 0 converts exactly one character: the inner loop always breaks after one
                // pass because limit is the nonzero length, then control goes back to the end
                // check.
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key depends only on the character's position modulo 5, so a string
                        // is transformed in cycles of five fixed values; positions 0 and 5 use the
                        // same key.
                        switch (pos % 5) {
                            case 0:
                                key = 118;
                                break;
                            case 1:
                                key = 4;
                                break;
                            case 2:
                                key = 57;
                                break;
                            case 3:
                                key = 93;
                                break;
                            default:
                                key = 75;
                                break;
                        }
                        // XOR with the key is applied in place in the copied char array; the
                        // encoded literal itself is left unchanged.
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once every position is done, the text is interned and the switch on current
                // stores it in slot current+1 and loads the next input; for example case 0 stores
                // slot 1 and then prepares slot 2.
                if (limit <= pos) {
                    String plain = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = plain;
                            target = table;
                            slot = 2;
                            encoded = "\035pX?e\027`]s-\027mU8/";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = plain;
                            target = table;
                            slot = 3;
                            encoded = "\035pX?e\027`]s8\027r\\9";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = plain;
                            target = table;
                            slot = 4;
                            encoded = "\035pX?e\006vV0;\002*I<8\005sV//";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = plain;
                            target = table;
                            slot = 5;
                            encoded = "\035pX?e\022a_<>\032p\0273$\002bV(%\022";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = plain;
                            target = table;
                            slot = 6;
                            encoded = "\035pX?e\032kX9e\023vK29";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = plain;
                            target = table;
                            slot = 7;
                            encoded = "[l\\1;";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = plain;
                            target = table;
                            slot = 8;
                            encoded = "\035pX?e\020mU8e\030kM;$\003j]";
                            step = 7;
                            continue decode;
                        case 7:
                            target[slot] = plain;
                            target = table;
                            slot = 9;
                            encoded = "\030k";
                            step = 8;
                            continue decode;
                        case 8:
                            target[slot] = plain;
                            target = table;
                            slot = 10;
                            encoded = "\017aJ";
                            step = 9;
                            continue decode;
                        case 9:
                            target[slot] = plain;
                            target = table;
                            slot = 11;
                            encoded = "\035pX?e\005eO8e\023vK29";
                            step = 10;
                            continue decode;
                        case 10:
                            target[slot] = plain;
                            target = table;
                            slot = 12;
                            encoded = "\035pX?e\022aU8?\023*\\/9\031v";
                            step = 11;
                            continue decode;
                        case 11:
                            target[slot] = plain;
                            target = table;
                            slot = 13;
                            encoded = "V,";
                            step = 12;
                            continue decode;
                        case 12:
                            target[slot] = plain;
                            target = table;
                            slot = 14;
                            encoded = "\035pX?e\022aU8?\023*Z2%\020mK0";
                            step = 13;
                            continue decode;
                        case 13:
                            target[slot] = plain;
                            target = table;
                            slot = 15;
                            encoded = "[`\031a;\004mW>\"\006eU}%\027i\\ck-)_\000k-)\\}w\023p@-.HY\031\006w\035rW2uVx\031<'\032$E}$\032`d";
                            step = 14;
                            continue decode;
                        case 14:
                            target[slot] = plain;
                            target = table;
                            slot = 16;
                            encoded = "[l\\1;Vx\031\006f\035$\0056.\017pX?k\030eT8u+$\005>$\033iX3/H";
                            step = 15;
                            continue decode;
                        case 15:
                            target[slot] = plain;
                            target = table;
                            slot = 17;
                            encoded = "[i\031a8\031qK>.Vo\\$?\027f\007}w\022aJ)\"\030eM4$\030$R82\002e[c";
                            step = 16;
                            continue decode;
                        case 16:
                            target[slot] = plain;
                            target = table;
                            slot = 18;
                            encoded = "\035pX?e\003wX:.XgV-2";
                            step = 17;
                            continue decode;
                        case 17:
                            target[slot] = plain;
                            target = table;
                            slot = 19;
                            encoded = "[e\031a;\004mW>\"\006eU}%\027i\\ck-8I<8\005sV//HY\031\006f\030$\0056=\030k\007\000k-)]88+";
                            step = 18;
                            continue decode;
                        case 18:
                            target[slot] = plain;
                            target = table;
                            slot = 20;
                            encoded = "[h\031\006f\023Y\031\006f\002Y";
                            step = 19;
                            continue decode;
                        case 19:
                            target[slot] = plain;
                            target = table;
                            slot = 21;
                            encoded = "\035pX?e\003wX:.Xe]9";
                            step = 20;
                            continue decode;
                        case 20:
                            target[slot] = plain;
                            target = table;
                            slot = 22;
                            encoded = "\035pX?";
                            step = 21;
                            continue decode;
                        case 21:
                            target[slot] = plain;
                            target = table;
                            slot = 23;
                            encoded = "\035pX?e\003wX:.XhP.?";
                            step = 22;
                            continue decode;
                        case 22:
                            target[slot] = plain;
                            target = table;
                            slot = 24;
                            encoded = "\035pX?e\003wX:.X`\\1.\002a";
                            step = 23;
                            continue decode;
                        case 23:
                            target[slot] = plain;
                            target = table;
                            slot = 25;
                            encoded = "\035pX?e\003wX:.";
                            step = 24;
                            continue decode;
                        case 24:
                            target[slot] = plain;
                            target = table;
                            slot = 26;
                            encoded = "\031h]";
                            step = 25;
                            continue decode;
                        case 25:
                            target[slot] = plain;
                            target = table;
                            slot = 27;
                            encoded = "\035pX?e\030*T48\005mW:";
                            step = 26;
                            continue decode;
                        case 26:
                            target[slot] = plain;
                            target = table;
                            slot = 28;
                            encoded = "2aJ)\"\030eM4$\030$R82\002e[gk";
                            step = 27;
                            continue decode;
                        case 27:
                            target[slot] = plain;
                            target = table;
                            slot = 29;
                            encoded = "\027hU";
                            step = 28;
                            continue decode;
                        case 28:
                            target[slot] = plain;
                            target = table;
                            slot = 30;
                            encoded = "0Mu\030q";
                            step = 29;
                            continue decode;
                        case 29:
                            target[slot] = plain;
                            target = table;
                            slot = 31;
                            encoded = "\035pX?e\035a@)*\024*T48\005mW:";
                            step = 30;
                            continue decode;
                        case 30:
                            target[slot] = plain;
                            target = table;
                            slot = 32;
                            encoded = "\035pX?e\022*T48\005mW:";
                            step = 31;
                            continue decode;
                        case 31:
                            target[slot] = plain;
                            target = table;
                            slot = 33;
                            encoded = "\035pX?e\023*T48\005mW:";
                            step = 32;
                            continue decode;
                        case 32:
                            target[slot] = plain;
                            target = table;
                            slot = 34;
                            encoded = "\035pX?e\033*]88\002*T48\005mW:";
                            step = 33;
                            continue decode;
                        case 33:
                            target[slot] = plain;
                            target = table;
                            slot = 35;
                            encoded = "\035pX?e\031tM4$\030*[</\033k]8";
                            step = 34;
                            continue decode;
                        case 34:
                            target[slot] = plain;
                            target = table;
                            slot = 36;
                            encoded = "%kL/(\023$R82\002e[gk";
                            step = 35;
                            continue decode;
                        case 35:
                            target[slot] = plain;
                            target = table;
                            slot = 37;
                            encoded = "\035pX?e\027*T48\005mW:";
                            step = 36;
                            continue decode;
                        case 36:
                            target[slot] = plain;
                            target = table;
                            slot = 38;
                            encoded = "\035pX?e\035rW2e\037jO<'\037`";
                            step = 37;
                            continue decode;
                        case 37:
                            target[slot] = plain;
                            target = table;
                            slot = 39;
                            encoded = "\035pX?e\023p@-.XmW+*\032m]";
                            step = 38;
                            continue decode;
                        case 38:
                            target[slot] = plain;
                            target = table;
                            slot = 40;
                            encoded = "[`\\.";
                            step = 39;
                            continue decode;
                        case 39:
                            target[slot] = plain;
                            target = table;
                            slot = 41;
                            encoded = "\035pX?e\025kI$e\023vK29";
                            step = 40;
                            continue decode;
                        case 40:
                            target[slot] = plain;
                            target = table;
                            slot = 42;
                            encoded = "\035pX?e\025kI$e\022kW8";
                            step = 41;
                            continue decode;
                        case 41:
                            target[slot] = plain;
                            target = table;
                            slot = 43;
                            encoded = "V,";
                            step = 42;
                            continue decode;
                        case 42:
                            target[slot] = plain;
                            target = table;
                            slot = 44;
                            encoded = "\035pX?e\025kUs;\004mW>\"\006eU";
                            step = 43;
                            continue decode;
                        case 43:
                            target[slot] = plain;
                            target = table;
                            slot = 45;
                            encoded = "8k\0318%\002vP88VbV(%\022$P3k\002l\\} \023}M<)";
                            step = 44;
                            continue decode;
                        case 44:
                            target[slot] = plain;
                            target = table;
                            slot = 46;
                            encoded = "\035pX?e\035a@)*\024*W<&\023";
                            step = 45;
                            continue decode;
                        case 45:
                            target[slot] = plain;
                            target = table;
                            slot = 47;
                            encoded = "\035pX?e\025kUs?\037i\\.?\027iI";
                            step = 46;
                            continue decode;
                        case 46:
                            target[slot] = plain;
                            target = table;
                            slot = 48;
                            encoded = "=Rw\022";
                            step = 47;
                            continue decode;
                        case 47:
                            target[slot] = plain;
                            target = table;
                            slot = 49;
                            encoded = "\005$";
                            step = 48;
                            continue decode;
                        case 48:
                            target[slot] = plain;
                            // Case 48 fills slot 49, the last one, then publishes the completed
                            // table and leaves the outer loop, which ends the initializer.
                            strings = table;
                            break decode;
                        // Reached only on the first pass, when current is -1.
                        default:
                            target[slot] = plain;
                            target = table;
                            slot = 1;
                            encoded = "\035pX?e\006eJ.<\031v]s.\004vV/";
                            step = 0;
                            continue decode;
                    }
                }
                // Not at the end yet, so go back to state 0 to convert the next character.
                state = 0;
            }
        }
    }
}
