/*
 * Gates trace output for the GSS package by category. Each instance keeps a BitSet indexed by the
 * OPTS_ constants, filled by loadOptions from a debug property read once in the static
 * initializer, or supplied by the caller. The out methods check on(type), which also honors the
 * OPTS_ALL bit, then print the category name, the thread name and either text or a hex dump to
 * standard output. Label and option strings are rebuilt at class load by passing encoded literals
 * through xorChars and then xorString. An exception while printing replaces the BitSet with an
 * empty one, turning all tracing off for that instance.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
    This class provides debug functions to trace the execution
    of the GSS package.  Each line of the trace has the name of the
    category it belongs, as well as the thread name.
    @see com.ibm.security.jgss.DebugPropertyAction
*/
public class Debug {

    /**
     * The OPTS_ values are bit indexes into options; OPTS_ALL and OPTS_OFF act as switches rather
     * than categories, so the out methods ignore them.
     */
    public static final int OPTS_ALL = 1;

    public static final int OPTS_OFF = 2;

    public static final int OPTS_CAT_APPLICATION = 3;

    public static final int OPTS_CAT_CONTEXT = 4;

    public static final int OPTS_CAT_CREDENTIAL = 5;

    public static final int OPTS_CAT_MARSHAL = 6;

    public static final int OPTS_CAT_MIC = 7;

    public static final int OPTS_CAT_PROVIDER = 8;

    public static final int OPTS_CAT_WRAP = 9;

    public static final int OPTS_CAT_UNMARSHAL = 10;

    public static final int OPTS_CAT_QOP = 11;

    /**
     * Initial size of each BitSet; 12 covers indexes 0 through 11, and the highest constant,
     * OPTS_CAT_QOP, is 11.
     */
    private final int optionCount = 12;

    /**
     * Set bits mark enabled categories; set and unset may replace this whole object rather than
     * just flip bits.
     */
    private BitSet options;

    private HexDumpEncoder hexEncoder;

    private static String debugProperty; // Holds the props for debug.

    // Message printed before exiting on request.
    private static String debugHeader;

    /**
     * Indexed directly by category constant, so its 12 entries must stay aligned with the OPTS_
     * values.
     */
    private static final String[] categoryNames;

    // Decoded texts used for messages and option matching.
    private static final String[] literals;
    static {
	
	// The 37 slots are read by fixed index throughout the class, so entries must not be reordered.
	String[] temp = new String[37];
	
	temp[0] = xorString(xorChars("\027q\031^K}{\016_\0145u\022GI7.["));
	temp[1] = xorString(xorChars("s<\025^@?4\031RX64\032Y^2mR"));
	temp[2] = xorString(xorChars("\020{\016GHsz\024_\014?{\032O\0147q\031^Ks{\013_E<z\010\021\014"));
	temp[3] = xorString(xorChars("sc\011J\\"));
	temp[4] = xorString(xorChars("2d\013"));
	temp[5] = xorString(xorChars("sd\011DZ"));
	temp[6] = xorString(xorChars("7q\031^K}u\027Gc="));
	temp[7] = xorString(xorChars("sy\032Y_;"));
	temp[8] = xorString(xorChars("sy\022H"));
	temp[9] = xorString(xorChars("se\024["));
	temp[10] = xorString(xorChars("sw\011NH"));
	temp[11] = xorString(xorChars("sw\017S"));
	temp[12] = xorString(xorChars("sa\025FM!g\023"));
	temp[13] = xorString(xorChars("7q\031^K}u\027Gc5r"));
	temp[14] = xorString(xorChars("#f\024]"));
	temp[15] = xorString(xorChars("0f\036O"));
	temp[16] = xorString(xorChars("0f\036OI=`\022J@"));
	temp[17] = xorString(xorChars("#f\024]E7q\011"));
	temp[18] = xorString(xorChars("2x\027"));
	temp[19] = xorString(xorChars("$f\032["));
	temp[20] = xorString(xorChars(";q\027["));
	temp[21] = xorString(xorChars(">q\030C"));
	temp[22] = xorString(xorChars(">}\030"));
	temp[23] = xorString(xorChars("0f\036O_"));
	temp[24] = xorString(xorChars("#f\024]E7q\011X"));
	temp[25] = xorString(xorChars("2d\013GE0u\017BC="));
	temp[26] = xorString(xorChars("<r\035"));
	temp[27] = xorString(xorChars("\1774"));
	temp[28] = xorString(xorChars("&z\026J^ |"));
	temp[29] = xorString(xorChars("0f\036OI=`\022J@ "));
	temp[30] = xorString(xorChars("&z\026J^ |\032G"));
	temp[31] = xorString(xorChars("0`\003"));
	temp[32] = xorString(xorChars(">u\011XD"));
	temp[33] = xorString(xorChars("\"{\013"));
	temp[34] = xorString(xorChars(">u\011XD2x"));
	temp[35] = xorString(xorChars("0{\025_I+`"));
	temp[36] = xorString(xorChars("&z\020EC$z"));
	
	literals = temp;

	
	temp = new String[12];
	
	temp[0] = xorString(xorChars("\010^<x\177\016"));
	temp[1] = xorString(xorChars("\010^<x\177\014U7gq"));
	temp[2] = xorString(xorChars("\010^<x\177\014[=mq"));
	temp[3] = xorString(xorChars("\010^<x\177\014U+{q"));
	temp[4] = xorString(xorChars("\010^<x\177\014W/sq"));
	temp[5] = xorString(xorChars("\010^<x\177\014W)nh\016"));
	temp[6] = xorString(xorChars("\010^<x\177\014Y:y\177\033I"));
	temp[7] = xorString(xorChars("\010^<x\177\014Y2hq"));
	temp[8] = xorString(xorChars("\010^<x\177\014D)dz\016"));
	temp[9] = xorString(xorChars("\010^<x\177\014C)j|\016"));
	temp[10] = xorString(xorChars("\010^<x\177\014A5fm\001G3v"));
	temp[11] = xorString(xorChars("\010^<x\177\014E4{q"));
	
	categoryNames = temp;
	

	try {
	    // Read once for all instances; a failure is reported and leaves the property null, which
	    // loadOptions treats as application-only tracing.
	    Debug.debugProperty = AccessController.doPrivileged(new DebugPropertyAction());

	} catch (Exception e) {
	    System.err.println(xorString(xorChars("\020{\016GHsz\024_\014!q\032O\014'|\036\013f\024G(\013H6v\016L\014#f\024[I!`\002\021\014")) + e.toString());
	    Debug.debugProperty = null;
	}

	Debug.debugHeader = xorString(xorChars("\031S(x\0147q\031^Ks{\013_E<z\010\013\004 q\013J^2`\036\013[:`\023\013O<y\026J_z.[J@?8[DJ58[CI?dW\013M#dW\013O'lW\013O!q\037\007\014>u\011XD\1774\016EA2f\010C\000sy\022H\000sc\011J\\\1774\012D\\\1774\013YC%"));

	// Compares against the same token that loadOptions maps to OPTS_ALL; a null property simply
	// fails equalsIgnoreCase.
	if (Debug.literals[18].equalsIgnoreCase(Debug.debugProperty)) {
	    System.out.println(xorString(xorChars("\031S(x\014%q\011XE<zA\013")) + getClassVersion(xorString(xorChars("0{\026\005E1yUXI0a\011BX*:\021L_ :2ia\031S(x|!{\015BH6f"))));
	}
    }


    public Debug() {
	options = new BitSet(optionCount);
	hexEncoder = new HexDumpEncoder();
	try {
	    // If loading throws, tracing starts fully off rather than partly configured.
	    loadOptions();
	} catch (Exception e) {
	    System.out.println(literals[2] + e.toString());
	    options = new BitSet(optionCount);
	}
    }


    public Debug(BitSet newOptions) {
	hexEncoder = new HexDumpEncoder();
	try {
	    if (newOptions != null) {
		// The caller's BitSet is kept by reference, so bit changes on either side are seen by both
		// until set(OPTS_OFF) or unset(OPTS_ALL) replaces it here.
		this.options = newOptions;
	    } else {
		this.options = new BitSet(optionCount);
		// Only a null argument reads the debug property.
		loadOptions();
	    }
	} catch (Exception e) {
	    System.out.println(literals[2] + e.toString());
	    new BitSet(optionCount);
	}
    }


    /**
       Prints string s to stdout if the option is set for
       the corresponding category.
       
       @param type the category to print
       @param s the string to print
    */
    public void out(int type, String s) {
	String threadName = Thread.currentThread().getName();

	// OPTS_ALL and OPTS_OFF are control flags with no category label, so they are never printed.
	if ((type == OPTS_ALL) || (type == OPTS_OFF))
	    return;

	try {
	    if (on(type)) {
		// The thread name is dropped when the message already contains it; with thread main and
		// message main: start, the line is the category name, two spaces, then main: start.
		System.out.println(categoryNames[type] + " "
				   + ((s.indexOf(threadName) >= 0) ? "" : threadName)
				   + " " + s);
		System.out.flush();
	    }
	} catch (Exception e) {
	    // A bad type index or a null s ends up here; the error is printed after literals[0] and
	    // all tracing is switched off for this instance.
	    System.out.println(literals[0] + e.toString());
	    options = new BitSet(optionCount);
	}
    }


    /**
       Prints the byte array accompanied by a mini-header.

       @param category the category to print
       @param bytes the bytes to print
    */
    public void out(int category, byte[] bytes) {
	String name = Thread.currentThread().getName();
	String hexString;

	if ((category == OPTS_ALL) || (category == OPTS_OFF))
	    return;

	try {
	    if (!on(category))
		return;

	    if (bytes != null) {
		// encodeBuffer turns the whole array into its hex text, which follows the category and
		// thread name.
		hexString = hexEncoder.encodeBuffer(bytes);

		System.out.println(categoryNames[category] + " " + name + " " + hexString);
		System.out.flush();
	    } else {
		// A null array prints only the category name followed by literals[1], with no thread name.
		System.out.println(categoryNames[category] + literals[1]);
		System.out.flush();
	    }
	} catch (Throwable e) {
	    // Catches Throwable, so even errors from encoding are swallowed; nothing is printed and
	    // tracing is switched off.
	    options = new BitSet(optionCount);
	}
    }


    /**
       Prints a byte array in hexdecimal format for debug purposes.

       @param category the category to print
       @param bytes the bytes to print
       @param comment extra comment to print
    */
    void outBytes(int category, byte[] bytes, String comment) {
	// Both calls check the same category, so the comment and its dump appear together, unless the
	// first call fails and clears options.
	out(category, comment);
	out(category, bytes);

    }


    /**
       Returns true if any debug option is set.

       @return true if debug is any debugging is on
    */
    public boolean on() {
	// Tests OPTS_ALL and each category bit but not OPTS_OFF or index 0, so a BitSet holding only
	// those bits counts as off.
	if (options.get(OPTS_ALL)
	    || options.get(OPTS_CAT_APPLICATION)
	    || options.get(OPTS_CAT_CONTEXT)
	    || options.get(OPTS_CAT_CREDENTIAL)
	    || options.get(OPTS_CAT_MARSHAL)
	    || options.get(OPTS_CAT_MIC)
	    || options.get(OPTS_CAT_PROVIDER)
	    || options.get(OPTS_CAT_WRAP)
	    || options.get(OPTS_CAT_UNMARSHAL)
	    || options.get(OPTS_CAT_QOP))
	    return true;
	else
	    return false;

    }


    /**
       Returns true if type is set, or if all flag is set.

       @return true if the passes in category is one of the turned on categories.
    */
    public boolean on(int type) {
	// OPTS_ALL enables every category, so with it set this is true for any non-negative type; a
	// negative type throws from BitSet.get.
	if (options.get(type) || options.get(OPTS_ALL))
	    return true;
	else
	    return false;
    }


    /**
       Turns on debugging for type.

       @param type type to be debugged
    */
    public void set(int type) {
	// OPTS_OFF swaps in a fresh BitSet instead of clearing bits, which also detaches a BitSet
	// passed to the constructor.
	if (type == OPTS_OFF)
	    options = new BitSet(optionCount);
	else
	    options.set(type);
    }


    /**
       Turns off debugging for category.
     
       @param type category to turn off.
    */
    public void unset(int type) {
	// Unsetting OPTS_OFF has nothing to undo; unsetting OPTS_ALL drops every category bit too, not
	// only bit 1.
	if (type == OPTS_OFF)
	    return;
	else if (type == OPTS_ALL)
	    options = new BitSet(optionCount);
	else
	    options.clear(type);
    }

    /**
       To string
    */
    @Override
    public String toString() {
	String s = getClass().getName();
	s += ": [";

	// OPTS_ALL and the all-off state are each reported by one localized text looked up by key;
	// otherwise each set category appends its own literal.
	if (options.get(OPTS_ALL)) {
	    PropertyResource bundle = null;
	    bundle = PropertyResource.getGeneralInstance();
	    s += bundle.getString(literals[6]);
	    s += "]";
	    return s;
	} else if (!on()) {
	    PropertyResource bundle = null;
	    bundle = PropertyResource.getGeneralInstance();
	    s += bundle.getString(literals[13]);
	    s += "]";
	    return s;
	}

	// Labels are appended in this fixed order, which differs from the numeric order of the
	// constants, and no separator is added here.
	if (options.get(OPTS_CAT_APPLICATION))
	    s += literals[4];

	if (options.get(OPTS_CAT_CONTEXT))
	    s += literals[11];

	if (options.get(OPTS_CAT_CREDENTIAL))
	    s += literals[10];

	if (options.get(OPTS_CAT_MARSHAL))
	    s += literals[7];

	if (options.get(OPTS_CAT_MIC))
	    s += literals[8];

	if (options.get(OPTS_CAT_PROVIDER))
	    s += literals[5];

	if (options.get(OPTS_CAT_WRAP))
	    s += literals[3];

	if (options.get(OPTS_CAT_UNMARSHAL))
	    s += literals[12];

	if (options.get(OPTS_CAT_QOP))
	    s += literals[9];

	s += "]";

	return s;

    }


    /**
       Loads debug options from the debug property, if any.
    */
    private void loadOptions() {

	// Without a property, application tracing is the default.
	if (debugProperty == null) {
	    options.set(OPTS_CAT_APPLICATION);
	    return;
	}

	StringTokenizer tokens = null;
	String s = null;

	// literals[27] is the delimiter set; each token is matched ignoring case and unrecognized
	// tokens are skipped.
	tokens = new StringTokenizer(Debug.debugProperty, literals[27]);

	while (tokens.hasMoreTokens()) {
	    s = tokens.nextToken();

	    // This token empties the options and returns before the application default at the end, so
	    // tracing stays fully off and earlier tokens are discarded.
	    if (s.equalsIgnoreCase(literals[26])) {
		options = new BitSet(optionCount);
		return;
	    } else if (s.equalsIgnoreCase(literals[18])) {
		// Returns at once; category bits from earlier tokens stay set, but OPTS_ALL already makes
		// on(type) true for all of them.
		options.set(OPTS_ALL);
		return;
	    } else if (s.equalsIgnoreCase(literals[25])
		       || s.equalsIgnoreCase(literals[4])) {
		options.set(OPTS_CAT_APPLICATION);
		continue;
	    } else if (s.equalsIgnoreCase(literals[31])
		       || s.equalsIgnoreCase(literals[35])) {
		options.set(OPTS_CAT_CONTEXT);
		continue;
	    } else if (s.equalsIgnoreCase(literals[19])) {
		options.set(OPTS_CAT_WRAP);
		continue;
	    } else if (s.equalsIgnoreCase(literals[22])) {
		options.set(OPTS_CAT_MIC);
		continue;
	    } else if (s.equalsIgnoreCase(literals[34])
		       || s.equalsIgnoreCase(literals[32])) {
		options.set(OPTS_CAT_MARSHAL);
		continue;
	    } else if (s.equalsIgnoreCase(literals[28])
		       || s.equalsIgnoreCase(literals[30])) {
		options.set(OPTS_CAT_UNMARSHAL);
		continue;
	    } else if (s.equalsIgnoreCase(literals[14])
		       || s.equalsIgnoreCase(literals[17])
		       || s.equalsIgnoreCase(literals[24])
		       || s.equalsIgnoreCase(literals[21])) {
		options.set(OPTS_CAT_PROVIDER);
		continue;
	    } else if (s.equalsIgnoreCase(literals[23])
		       || s.equalsIgnoreCase(literals[16])
		       || s.equalsIgnoreCase(literals[15])
		       || s.equalsIgnoreCase(literals[29])) {
		options.set(OPTS_CAT_CREDENTIAL);
		continue;
	    } else if (s.equalsIgnoreCase(literals[33])) {
		options.set(OPTS_CAT_QOP);
		continue;
	    } else if (s.equalsIgnoreCase(literals[20])) {
		// This token prints debugHeader and ends the whole process with status 1, so later tokens
		// are never read.
		System.out.println(debugHeader);
		System.out.flush();
		System.exit(1);
	    }


	}

	// A property holding only unrecognized tokens still yields application tracing.
	if (options.isEmpty())
	    options.set(OPTS_CAT_APPLICATION);
    }


    /**
       Returns class version, if any.  The classname is obtained through
       Class.forName(class).  From that the package is obtained, and the version
       information.

       @param className
       @return the version
    */
    private static String getClassVersion(String className) {
	// literals[36] is returned when class loading fails or a null package or version causes an
	// exception.
	String stringVersion = literals[36];

	try {
	    Class cls = Class.forName(className);
	    Package pkg = cls.getPackage();
	    stringVersion = pkg.getImplementationVersion();
	    // Keeps the text after the first space, so "x y z" becomes "y z"; with no space indexOf
	    // gives -1 and the whole version is kept.
	    stringVersion = stringVersion.substring(stringVersion.indexOf(" ") + 1);
	} catch (Exception e) {
	    stringVersion = literals[36];
	}

	return stringVersion;

    }


    /******* string decoding helper methods *******/

    private static char[] xorChars(String xorString) {
	// Inputs of two or more chars pass through unchanged; a one-char input leaves the loop after
	// one pass and gets an XOR with 0x2C on top of the one xorString applies.
	char[] chars = xorString.toCharArray();
	int length;
	do {
	   length = chars.length;
	   if (length >= 2)
	      return chars;
	} while (length == 0);
	chars[0] ^= '\u002c';
	return chars;
    }

    /**
     * Modifies the array in place, XORing each char with one of five keys picked by its position
     * modulo 5, so positions 0, 5 and 10 share a key.
     */
    private static String xorString(char[] chars) {
	int len = chars.length;
	int i = 0;
	do {
	   char last = chars[i];
	   switch (i % 5) {
	   case 0:
	      chars[i] = (char)(last^'S');
	      break;
	   case 1:
	      chars[i] = (char)(last^'\u0014');
	      break;
	   case 2:
	      chars[i] = (char)(last^'{');
	      break;
	   case 3:
	      chars[i] = (char)(last^'\u002b');
	      break;
	   default:
	      chars[i] = (char)(last^'\u002c');
	   }
	   i++;
	} while (i < len);
	// Interning lets equal decoded strings share one instance.
	return new String(chars).intern();
    }


}
