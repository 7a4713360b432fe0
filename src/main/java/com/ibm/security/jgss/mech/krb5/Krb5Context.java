package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.AuthzEntry;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.CrossRealm;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Kerberos V5 implementation of a GSS-API security context.
 */
class Krb5Context implements GSSContextSpi {
	private static final int credDelegFlag = 1;
	private static final int mutualAuthFlag = 2;
	private static final int replayDetFlag = 4;
	private static final int seqDetFlag = 8;
	private static final int confFlag = 16;
	private static final int integFlag = 32;

	/**************************************************************************** 
	 * Initialization of class constants related to DER encoding. 
	 */ 
	private final static byte derSequenceTag = (byte) 0x30;
	private final static byte oidTag = (byte) 0x06;
	private final static byte integerTag = (byte) 0x02; // universal
	private final static byte octetStringTag = (byte) 0x04;
	private final static byte ia5StringTag = (byte) 0x16;

	private Krb5CredElement credElement = null;
	private Krb5CredElement delegCred = null;
	private Krb5GSSName targetName = null;
	private Krb5GSSName srcName = null;
	private GSSContext gssContext = null;
	private int lifetime = -1;
	private long startTimeSeconds = 0;

	private KrbChannelBinding channelBinding = null;

	private boolean initiator = true;
	private boolean protReady = false;
	private boolean mutualAuth = true;		
	private boolean transferable = false;
	private boolean delegPolicy = false;
	
	private final int stateInitial = 0;
	private final int stateWaitingReply = 1;
	private final int stateEstablished = 2;
	private int state = stateInitial;
	private int ctxFlags = 0;
	private boolean flagsMutable = true;

	private EncryptionKey sessionKey = null;
	private EncryptionKey localSubKey = null;
	private EncryptionKey remoteSubKey = null;

	private LocalSeqNumber localSeqNumber;
	private LocalSeqNumber remoteSeqNumber;

	private KerberosApToken token = null;
	private ReplayCache replayCache = null;
	private Credentials clientCreds = null;
	private Credentials tgtCreds = null;
	
	private static Debug debug;
	private boolean disposed = false;

	/* context flags taken from the ticket */
	private boolean[]   contextFlagsArray;
	private String authTime; 

	private AuthzEntry[] authzData;

	/* message texts and resource keys */
	private static final String[] STRINGS;

	/*
	 * Decodes the string table.
	 */
	static {
		String[] encoded = {
			"\027<c", "\027<c\016\0146", "\022+s-'\006+", "\022<c", "8\013R^\013'\001\036\012\035'\021\036\000\0321<B\031\007!", "8\013R^\013'\001\036\012\035'\021\036\010\004:\034^\037%:\012]\012\0340\021", "\007\020S\000\015'YC\037\011!\015\020\037\001>\034\020", "s\020CK\0042\015U\031H'\021Q\005H'\021UK\013&\013B\016\006'YD\002\0056Y", "8\013R^\013'\001\036\037\0010\022U\037F=\026D2\015'/Q\007\0017", "=\026^\016",
			"8\013R^\013'\001\036\012\035'\021\036\005\007\007\020S\000\015':\\\002\015=\015", "\006\027U\023\0306\032D\016\014s\034H\010\015#\015Y\004\006s\035E\031\001=\036\020\031\015#\025Q\022H7\034D\016\013'\020_\005R", "8\013R^\013'\001\036\037\0010\022U\037F1\030T*\0147\013U\030\033", "\022\014D\003\015=\015Y\010\011'\026BK\034:\024UK", "8\013R^\013'\001\036\037\0010\022U\037F:\027F\012\004:\035", "8\013R^\013'\001\036\031\015#\025Q\022", "s\020CK\0042\015U\031H'\021Q\005H'\021UK\034:\032[\016\034s\034^\017H'\020]\016H", "s\020CK\007&\015C\002\0146YD\003\015s\030\\\007\007$\034TK\013?\026S\000H \022U\034", "8\013R^\013'\001\036\012\035'\021\036\016\032!\026B", "\020\014B\031\015=\015\020\037\001>\034\020",
			"\026\027TK\0075YB\016\030?\030IK\0146\015U\010\034:\026^K\015+\032U\033\034:\026^E", "8\013R^\013'\001\036\037\0010\022U\037F6\001@\002\0326\035", "sQD\002\0138\034DK\006<\015\020\022\015'YF\012\004:\035\031", "sQD\002\0138\034DK\015+\011Y\031\0157P", "8\013R^\013'\001\036\010\004<\032[8\0036\016", "0\026^\015\0017\034^\037\0012\025Y\037\021", "8\013R^\013'\001\036\004\030'\020_\005==\030F\012\001?\030R\007\015", "8\013R^\013'\001\036\017\001 \011_\030\0157", "4\034D&!\020", "8\013R^\013'\001\036\004\030\025\030Y\007\0157",
			"8\013R^\013'\001\036\011\0355\037U\031<<\026c\006\011?\025", "$\013Q\033", "\027\034S\031\021#\015Y\004\006s\016Y\037\000s\022U\022H&\012Q\014\015sK\020\015\011:\025U\017Ss\013U\037\032*\020^\014H$\020D\003H8\034IK\035 \030W\016Hk", "8\013R^\013'\001\036\010\0326\035\036\017\0150\013I\033\034\025\030Y\007\0157", "8\013R^\013'\001\036\010\0326\035\036\000\0321<B\031\007!", "\020\013U\017\015=\015Y\012\004s\011Q\031\034s\035U\010\032*\011D\016\014", "8\013R^\013'\001\036\005\007\035\034W&\0150\021C", " \034A\036\015=\032UK\0146\015U\010\034:\026^", "7\034\\\016\0172\015U\017H0\013U\017\015=\015Y\012\004", "q\022B\011\0344\015\037",
			"!\034Q\017\001=\036\020\037\0006YY\005\030&\015\020\030\034!\034Q\006", "8\013R^\013'\001\036\034\032:\015U-\011:\025U\017", "\022\014D\003\007!\020J\012\034:\026^K\0142\015QK\030!\026S\016\033 \034T", "8\013R^\013'\001\036\005\007\020\021U\010\003 \014]", "\005\034B\002\016*\020^\014H0\021Q\005\0066\025\020\011\001=\035Y\005\017 ", "8\013R^\013'\001\036\005\007\000\034C\030\001<\027{\016\021", "\003\034U\031H:\027Y\037\0012\025\020\030\015\"\014U\005\0136Y^\036\0051\034BQH", "\037\026S\012\004s\012U\032\0356\027S\016H=\014]\011\015!C\020", "\035\026\020\010\0326\035U\005\034:\030\\K\0146\025U\014\011'\020_\005H!\034A\036\015 \015U\017", "\003\034U\031H!\034A\036\015 \015CK\005&\015E\012\004s\030E\037\0006\027D\002\0132\015Y\004\006iY",
			"8\013R^\013'\001\036\005\007\027\034\\\016\017\020\013U\017", "\007\020S\000\015'YU\005\013!\000@\037\001<\027\020\037\021#\034\012K", "\022\014D\003\015=\015Y\010\011'\026BK\005:\032B\004\0336\032_\005\014 C\020", "\027\034S\031\021#\015Y\005\017s\037_\031\0372\013T\016\014s\032B\016\0146\027D\002\011?\012", "8\013R^\013'\001\036\036\0336\013d\004= \034B", "\022\014D\003\015=\015Y\010\011'\026BK\034:\024UQH", "\022\014D\003\015=\015Y\010\011'\026BK\0146\032B\022\030'\034T", "8\013R^\013'\001\036\030\03207Q\006\015\036\020C\006\011'\032X", "\000\034C\030\001<\027\020\000\015*YD\022\0306C\020", "8\013R^\013'\001\036\011\0117:[\030\035>-I\033\015",
			"8\013R^\013'\001\036\011\0117;Y\005\014:\027W\030", "\000\034B\035\0010\034\020\037\0010\022U\037H7\034S\031\021#\015U\017", "8\013R^\013'\001\036\012\030\001\034A-\011:\025U\017", "8\013R^\013'\001\036\005\007\000\034B\035\0010\034{\016\021", "8\013R^\013'\001\036\011\0117-_\000\015=-I\033\015", "sQV\031\007>YD\003\015s\030E\037\0006\027D\002\0132\015_\031A", "\027\034S\031\021#\015U\017H'\020S\000\015'Y@\012\032'Y@\012\033 \034TK\034<Yq\036\034;#y\005\016<", "\032\027Y\037\0012\015_\031H \014R\000\015*YD\022\0306C\020", "*\034C", "8\013R^\013'\001\036\030\0342\015UE\001=\020D\002\011?",
			"'\026c\037\032:\027WK\0162\020\\\016\014iY", "8\013R^\013'\001\036\037\007\000\015B\002\0064H", "8\013R^\013'\001\036\030\0342\015UE\0372\020D\002\0064", "8\013R^\013'\001\036\037\007\000\015B\002\0064K", "8\013R^\013'\001\036\007\0015\034D\002\0056WU\023\030:\013U\017", "8\013R^\013'\001\036\007\0015\034D\002\0056WC\016\013<\027T\030", "8\013R^\013'\001\036\005\007\027\034\\\016\017\020\013U\017\015=\015Y\012\004", "\030\013R^+<\027D\016\020'", "8\013R^\013'\001\036\033\032<\015b\016\0117\000", "8\013R^\013'\001\036\033\032<\015~\004\034\001\034Q\017\021",
			"8\013R^\013'\001\036\007\0015\034D\002\0056WY\005\0146\037Y\005\001'\034", "8\013R^\013'\001\036\030\0342\015UE\015 \015Q\011\004:\012X\016\014", "=\026", "8\013R^\013'\001\036\005\007'0^\002\034\020\013U\017", "8\013R^\013'\001\036\010\0326\035u\023\030:\013U\017", "8\013R^\013'\001\036\010\0326\035~\004&2\024U", "\026\001@\016\013'\034TK\0306\034BK\0336\010E\016\0060\034\020\005\035>\033U\031Rs", "\001\034S\016\001%\034TK\0336\010E\016\0060\034\020\005\035>\033U\031Rs", "\000\034A\036\015=\032UK\0146\015U\010\034:\026^QH", "\034\025TK\007!YT\036\030?\020S\012\0346YD\004\0036\027",
			"\003\034U\031H \034A\036\015=\032UK\006&\024R\016\032s\027_\034H", "\007\026[\016\006s\030X\016\0117Y_\015H'\021UK\015+\011U\010\0346\035\020\030\015\"\014U\005\0136Y^\036\0051\034BK@4\030@B", "!\034@\007\011*YT\016\0346\032D\002\007=", "\022)\0359-\003YD\002\0056C\020", "\022)\0359-\003Y]\002\013!\026C\016\013<\027T\030H", "8\013R^\013'\001\036\012\030\001\034@E\034:\024U&\001 \024Q\037\013;", "8\013R^\013'\001\036\012\030\001\034@E\035 \034S&\001 \024Q\037\013;", "0\021U\010\003:\027WK\034;\034\020*8~+u;H'\020]\016", "\022\014D\003\015=\015Y\010\011'\026BK\034:\024UQH", "s\035Y\015\0166\013\020\015\032<\024\020\012\035'\021U\005\034:\032Q\037\007!Y]\002\013!\026C\016\013<\027T\030H",
			"\022\035T\016\014s\022U\022H<\037\020\037\021#\034\020", "\035\026\020\034\032:\015Q\011\0046Yc\036\0129\034S\037Ss\037_\031\0372\013T\016\014s-w?H=\026DK\033'\026B\016\014", "\022\035T\002\0064Y", "\022\035T\016\014s", "s\012U\031\036:\032UK\0036\000CK\034<YD\003\015s*E\011\0026\032D", "s\030\\\031\0152\035IK\001=YD\003\015s*E\011\0026\032D", "\030\034IK\0075YD\022\0306Y", "\025\026B\034\011!\035U\017H\007>dK\033'\026B\016\014s\020^K\034;\034\0208\0351\023U\010\034", "\007\020S\000\015'YC\037\007!\034TK\001=YD\003\015s*E\011\0026\032D", "?\020R\017\0155\030E\007\034 ",
			"7\034\\\016\017\014\011_\007\0010\000", "\003\026\\\002\013*YB\016\031&\020B\016\033s6{F)\000Tt.$\026>q?-hY^\004\034s\035U\007\0154\030D\002\0064", "8\013R^\013'\001\036\017\015?\034W-\011:\025U\017", "s\022U\022\033s\030T\017\0157YD\004H'\021UK;&\033Z\016\013'", "\032\027Y\037\0012\015_\031H7\034\\\016\0172\015Y\004\006s\011_\007\0010\000\012K", "8\013R\037\017'", "\021\014Y\007\014:\027WK#\001;\035(:\026=\020\015\007!Y", "\020\030^\005\007'YW\016\034s\030\020?/\007YV\031\007>YD\003\015s*E\011\0026\032DQH", "8\013R^\013'\001\036\017\015?\034W \0321<B\031\007!", "\025\026B\034\011!\035U\017H\007>dQH",
			"\001\034A\036\015 \015Y\005\017s\030\020\015\007!\016Q\031\0146\035\020?/\007", "hYQ\030\003:\027WK\034;\034\020 ,\020", "8\013R^\013'\001\036\030\015!\017Y\010\015\030\034I\030", "\006\027C\036\030#\026B\037\0157YY\005\031&\020B\016H'\000@\016", "\007\021UK\0336\032E\031\001'\000\020\010\007=\015U\023\034s\020CK\006<\015\020\016\033'\030R\007\001 \021U\017", "\022\014D\003\007!\020J\012\034:\026^K\0142\015QK\001 Y_\005\004*YQ\035\011:\025Q\011\0046YD\004H'\021UK\0110\032U\033\034<\013", "\000\034B\035\0010\034\020\037\0010\022U\037H!\034]\004\0366\035\020\015\032<\024\020\037\0006Yc\036\0129\034S\037", "8\013R^\013'\001\036\005\007'8S\010\015#\015s\031\0157", ":\027D\016\017!\020D\022", "\020?hK\037!\030@QH \034^\037H1\000\020\012\0130\034@\037\007!Y\015K",
			"8\013R^\013'\001\036\005\035?\025}\030\017\003\013_\033", "\177YC\016\011?\034TKUs", "\177YQ\010\0136\011D\004\032s\012E\011\0036\000\020VH'\013E\016", "8\013R^\013'\001\036\000\0321<B\031\007!", "\000\034B\035\0010\034\020\037\0010\022U\037H5\026E\005\014s\020^K\034;\034\0208\0351\023U\010\034iY", "8\013R^\013'\001\036\012\030\001\034@E\003!\033u\031\032<\013", "\022)\0359-\003YF\016\032:\037Y\016\014", "\024\034D\037\001=\036\020\012H \034B\035\0010\034\020\037\0010\022U\037H5\026BK", "\022)\0359-\003YT\016\013!\000@\037\0157", "\035\026\020\034\032:\015Q\011\0046Yc\036\0129\034S\037Ss\012U\031\036:\032UK\034:\032[\016\034s\027_\037H \015_\031\0157",
			"\003\034U\031H \034A\036\015=\032UK\006&\024R\016\032s\037B\004\005s8`F:\026)\012K", "8\013R^\013'\001\036\000\0321<B\031\007!-U\023\034", "\001\034S\016\001%\034TK\011=Yq;E\001<`", "8\013R^\013'\001\036\012\030\001\034AE\003!\033u\031\032<\013", "8\013R^\013'\001\036\012\030\001\034@E\0162\020\\\016\014", "\020\030^\005\007'YB\016\0117YQK\0336\013F\002\0136YD\002\0138\034DK\016!\026]K\034;\034\0208\0351\023U\010\034", ":\027Y\037\0012\015U", "8\013R^\013'\001\036\005\007'0^\002\034:\030D\004\032", "\021\014Y\007\014:\027WK\034;\034\020*8~+u:", "8\013R^\013'\001\036\016\033'\030R\007\001 \021v\012\001?\034T",
			"\020\030^\005\007'YW\016\034s\030\020\030\015!\017Y\010\015s\015Y\010\0036\015\020\015\032<\024\020\037\0006Yc\036\0129\034S\037Rs", "\022)\0359-\003YX\012\033s\027_K\0336\010E\016\0060\034\020\005\035>\033U\031", "\036\014D\036\011?YQ\036\034;\034^\037\0010\030D\002\007=C\020", "\037\026S\012\004s\020^\002\034:\030\\K\0336\010E\016\0060\034\020\005\035>\033U\031Rs", "\001\034@\007\021s\015_\000\015=Y@\012\032 \034T", "8\013R^\013'\001\036\005\007\022\011b\016\031", "\001\034Q\017H", "s\033I\037\015 Y_\015H0\026^\037\015+\015\020\037\0078\034^", "%\034B\002\016*4y(", "8\013R^\013'\001\036\005\035?\025r\002\0067\020^\014\033",
			"0\021Q\005\0066\025\020\011\001=\035Y\005\017 ", "8\013R^\013'\001\036\005\035?\025c\037\0326\030]", "?\020V\016\034:\024U", "8\013R^\013'\001\036\016\020#\020B\016\014", "8\013R^\013'\001\036\005\007')B\004\034\001\034Q\017\021", "2\032S\016\030'*U\010+<\027D\016\020'", "8\013R^\013'\001\036\011\0117<H\033\007!\015d\004\0036\027", ">\014D\036\011?YQ\036\034;\034^\037\0010\030D\002\007=", "8\013R^\013'\001\036\011\01175Y\015\015'\020]\016", ":\027Y\037\0012\015_\031H!\026\\\016",
			"8\013R^\013'\001\036\010\0326\035\036\037\0010\022U\037+<\014^\037", "=\026\020\037\0078\034^", "=\026\020\006\015 \012Q\014\015", "&\027G\031\011#C\020\007\015=\036D\003H", "&\027G\031\011#", "\177YD\004\0036\027\012", "\177Y_\015\016 \034DK", "8\013R^\013'\001\036\031\0152\035v\012\001?\034T", "8\013R^\013'\001\036\030\000<\013D?\0078\034^", "0\013U\017\015=\015Y\012\004s\035U\007\0154\030D\002\007=",
			"6\001@\004\032'", "8\013R^\013'\001\036\005\007'8S\010\015#\015_\031", "2\032S\016\030'", "\022)\0359-\002YB\016\0026\032D\016\014iY]\012\002<\013\020", "\177Y]\002\006<\013\020", "\035\026\020\034\032:\015Q\011\0046Yc\036\0129\034S\037Ss\035U\007\0154\030D\016\014s\032B\016\0146\027D\002\011?\012\020\005\007'YC\037\007!\034T", "\027\034\\\016\0172\015U\017H0\013U\017\015=\015Y\012\004 YC\037\007!\034TK\001=YD\003\015s*E\011\0026\032D"
		};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 121;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 107;
					break;
				default:
					mask = 104;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
		debug = new Debug();
	}
	
	/****************************************************************************
	 * Constructs an initiator context for the specified target and with the
	 * specified time duration.
	 * @param name  The name of the target. 
	 * @param cred  The Krb5 Credential element. This is the callers credential.
	 * @param reqLifetime  The requested lifetime for the context.
	 * @throws GSSException  One of the following occurs:
	 *                        (1) The lifetime has expired
	 *                        (2) The Krb5 credentials used does not contain a
	 *                                name.
	 *                        (3) The supplied credentials were not acquired for
	 *                                initiation.
	 */
	public Krb5Context(Krb5GSSName name, Krb5CredElement cred, int reqLifetime) 
		throws GSSException {
		// no credential supplied, use the default one
		if (cred == null) {
			// for initiation need name that can be used as initiator 
			cred = new Krb5CredElement(null, reqLifetime, reqLifetime, 
				GSSCredential.INITIATE_ONLY);
		} else {
		
			if (cred.getName() == null)
				I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, STRINGS[85]);
			
			if (!cred.isInitiatorCredential()) 
				I18NException.throwGSSException(GSSException.NO_CRED, 0, STRINGS[83]);
		}

		int credTimeLeft = cred.getInitLifetime();
		if (credTimeLeft <= 0)
			I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, STRINGS[84]);
		
		// context creation time in seconds so remaining time can be computed
		this.startTimeSeconds = System.currentTimeMillis() / 1000;

		this.lifetime = minLifetime(reqLifetime, credTimeLeft);
		this.credElement = cred;
		this.targetName = name;
		this.initiator = true; // client context
		this.state = stateInitial;
	}

	/**************************************************************************** 
	 * Constructs an acceptor context using the credential specified.
	 * Use null if the default should be used.
	 * @param cred  The Krb5CredElement of the acceptor.
	 * @throws GSSException  Thrown when the credentials supplied are not for
	 *                       accept.
	 */
	public Krb5Context(Krb5CredElement cred) throws GSSException {
		this(cred, null);
	}
	
	/****************************************************************************
	 * This version of the constructor has a gssContext parameter which is the 
	 * gssContext in use for this context. 
	 * @param cred  This is the callers credential. If the credential is null, 
	 *              a default acceptor credential is used.
	 * @throws GSSException  One of the following occured:
	 *                          (1) The credential supplied was not for 
	 *                                  accept
	 *                          (2) The lifetime provide has expired
	 *                          (3) The Krb5 credential associated does not 
	 *                                  contain a name
	 */
	public Krb5Context(Krb5CredElement cred, GSSContext ctx) throws GSSException {
		this.gssContext = ctx;
		// no credential supplied, use the default one
		if (cred == null) {
			cred = new Krb5CredElement(GSSCredential.ACCEPT_ONLY); 
		} else {			
			if (cred.getName() == null)
				I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, STRINGS[85]);
			
			if (!cred.isAcceptorCredential()) 
				I18NException.throwGSSException(GSSException.NO_CRED, 0, STRINGS[127]);
		}			
			
		int credTimeLeft = cred.getAcceptLifetime();
		if (credTimeLeft <= 0)
			I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, STRINGS[84]);

		// context creation time in seconds so remaining time can be computed
		this.startTimeSeconds = System.currentTimeMillis() / 1000;

		this.lifetime = minLifetime(0, credTimeLeft);
		this.credElement = cred;
		this.initiator = false; 
		this.state = stateInitial;
	}

	/******************************************************************************
	 * Constructs a context from an externalized byte array generated by the
	 * export() method. Only the outer tag and length are read.
	 * @param bytes  The external representation of the context.
	 * @throws GSSException  Thrown if the byte array does not start with a
	 *                       DER sequence.
	 */
	public Krb5Context(byte[] bytes) throws GSSException {
		ByteArrayInputStream str = new ByteArrayInputStream(bytes);
		
		// tag value of external context.
		if ((byte) str.read() != derSequenceTag)
			I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, STRINGS[166]);
		// total length of context.
		readDerLength((byte) str.read(), str);
	}

	/******************************************************************************
	 * Initializes a context to be established with the target name.
	 * @param inToken  The input token.
	 * @param offset  The offset into the token.
	 * @param len     The length of the token.
	 * @return  byte[]  The output token, null if none are generated.
	 */
	private byte[] initToken(byte[] inToken, int offset, int len) 
		throws GSSException {

		if (srcName == null) {
			// Store in context
			srcName = (Krb5GSSName)credElement.getName();
		}

		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, STRINGS[27]);
		
		if (!initiator)	 
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[147]);
		if (state == stateInitial) {
			debug.out(4, STRINGS[148]);
			String principalName = targetName.toString();
			/* tgt client/server service name */
			PrincipalName serviceName = targetName.getPrincipalName();

			/*
			 * Check for the service permission and throw
			 * a security exception if not allowed.
			 */
			checkServicePermission(principalName, STRINGS[146]);
			
			try {
				tgtCreds = credElement.getCredentials();

				debug.out(4, STRINGS[137] + principalName);

				try {	
					// check for and read in service ticket
					try {
						if (GSSManagerImpl.useSubjectCredsOnly()) {					
							KerberosTicket kTkt = null;
							AccessControlContext acc;

							acc = AccessController.getContext();
							try {
								kTkt = AccessController.doPrivileged(
										new GetTicketAction(
										this, serviceName, acc));

							} catch (PrivilegedActionException e) {
								if(debug.on(4)) {

									debug.out(4, STRINGS[145]);
								}
							}

							if (kTkt != null) {
								// converts ticket to creds and gets session key
								if(debug.on(4)) {
									debug.out(4, STRINGS[134] + kTkt);
								}

								clientCreds = Krb5Util.ticketToCreds(kTkt);
							}
						} 					
					} catch (Exception gsse) {
						if (debug.on(4)) {
							debug.out(4, STRINGS[150] + gsse + 
								STRINGS[121]);
						}				
						clientCreds = null;

					}

					if (clientCreds == null) 
						clientCreds = tgtCreds.acquireSvcCreds(
							serviceName, null, null);	            
					
					sessionKey = clientCreds.getSessionKey();
					
					// add ticket to subject if in use
					if (GSSManagerImpl.useSubjectCredsOnly()) {
						AccessControlContext acc = AccessController.getContext();
						Subject subject = 
							(Subject) AccessController.doPrivileged(
												new GetSubjectAction(this, acc));
						if (subject == null || subject.isReadOnly()) {
							debug.out(4, STRINGS[139]);
						} else {
							KerberosKey[] kk = null; 
							
							KerberosTicket kTkt = 
								new KerberosTicket(clientCreds.getEncoded(), 
										new KerberosPrincipal(clientCreds.getClient().toString()), 
										new KerberosPrincipal(clientCreds.getServer().toString()), 
										sessionKey.getBytes(), sessionKey.getEType(), 
										clientCreds.getFlags(), clientCreds.getAuthTime(), 
										clientCreds.getStartTime(), clientCreds.getEndTime(), 
										clientCreds.getRenewTill(), clientCreds.getClientAddresses()); 
								
								// Also need to add the service keys to the subject
								EncryptionKey[] skeys = clientCreds.getServiceKeys();
								if (skeys != null) {
									kk = new KerberosKey[skeys.length];
									for (int i = 0; i < skeys.length; i++) {
										Integer kvno = skeys[i].getKeyVersionNumber();
										kk[i] = new KerberosKey(new KerberosPrincipal(clientCreds.getClient().toString()), 
											skeys[i].getBytes(), 
											skeys[i].getEType(),
											kvno != null ? kvno.intValue() : 0);
									} 
								}

								final KerberosTicket finaltkt=kTkt;
								
								final Subject fsubject = subject;
								
								AccessController.doPrivileged(
									new AddTicketAction(this,
										fsubject,finaltkt));
							
								if (kk != null) {
									if (debug.on(4)) {
										debug.out(4, STRINGS[102] + kk.length + 
											STRINGS[104]);
									}
									
									int addKey = 0;
									Set privCreds = fsubject.getPrivateCredentials();
									synchronized(privCreds) {

										for (int i = 0; i < kk.length; i++) {
											 if (!privCreds.add(kk[i])) {
												 if (debug.on(4)) {
													 debug.out(4, 
														STRINGS[106] + 
														EncryptedData.encTypeToString(kk[i].getKeyType()) + 
														STRINGS[105]);
												 }
												 
											} else {
												++addKey;
												
												if (debug.on(4)) {
													debug.out(4, STRINGS[100] + 
													EncryptedData.encTypeToString(kk[i].getKeyType()));
												}
											}
										}
										
										if (debug.on(4)) {
											debug.out(4, STRINGS[103] + addKey + 
													STRINGS[113]);
										}
									}									
								}
									
								debug.out(4, STRINGS[108]);	
						}							
					}
				} catch (Exception e) {	
					e.printStackTrace();	
					I18NException.throwException(STRINGS[149], 
						new String[] { e.toString() });
				}

				debug.out(4, STRINGS[58] + 
					EncryptedData.encTypeToString(sessionKey.getEType()));
				// if no localSubKey was set generate one
				if (localSubKey == null) { 
					localSubKey = generateSubKey(sessionKey);
				}

				KRBCred delegatedCred = null;
				
				// If we are not forwardable, we can not delegate
				if (!tgtCreds.isForwardable()){
					requestCredDeleg(false);
					requestDelegPolicy(false);					
				} else {
					if (getCredDelegState()) {
						if (getDelegPolicyState()) { // check delegation policy
							if (!clientCreds.checkDelegate()) 
								requestDelegPolicy(false);
						}
					} else {
						if (getDelegPolicyState()) {
							if (clientCreds.checkDelegate())
								requestCredDeleg(true);
							else
								requestDelegPolicy(false);
						}
					}
				}
				
				if (getCredDelegState()) {
					checkDelegPermission(targetName); // enough rights to delegate
					delegatedCred = delegateCreds(targetName, tgtCreds, clientCreds);
				}
				
				APOptions apOptions = new APOptions();
				apOptions.set(2, mutualAuth);
				requestMutualAuth(mutualAuth); // based on APOptions setting
				debug.out(4, STRINGS[152] + mutualAuth);
				int tmpCtxFlags = ctxFlags;

				localSeqNumber = new LocalSeqNumber();
				initSeqNumber(localSeqNumber);
				debug.out(4, STRINGS[153] + localSeqNumber.current());				
				
				// create AP-REQ with Mutual Bit set in apOptions
				token = new KerberosApToken(1, apOptions, 
					clientCreds, localSeqNumber.current(), channelBinding, 
					tmpCtxFlags, delegatedCred, localSubKey);

				/*
				 * populate the gss-krb5 mechanism specific data in the context
				 */				
				setContextFlags(clientCreds.getFlags());
				setAuthTime(new KerberosTime(clientCreds.getAuthTime()).toString());
				
				state = stateWaitingReply;				
				if (! mutualAuth) { // no reply needed so we have generated a token
					protReady = true;
					state = stateEstablished;
				}				

				return token.encode();

			} catch (KrbException e) {
				I18NException.throwGSSException(GSSException.FAILURE,
					e.returnCode(), STRINGS[143], 
						new String[] { e.toString() });
			} catch (GSSException e) {
				throw e;
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, 
					STRINGS[149], new String[] { e.toString() });
			}
		} else { // not in initial state
			if (state == stateWaitingReply && getMutualAuthState()) {
			
				try {
					/* read the reply and verify it against the stored information */
					KerberosApToken tmpToken = new KerberosApToken(
						2, inToken, offset, len);
					tmpToken = (KerberosApToken) tmpToken.nextToken();
					
					debug.out(4, STRINGS[154]);					
					int tokenType = tmpToken.getType();
					if (tokenType == KerberosApToken.STATE_REP) {
						debug.out(4, STRINGS[142]);
						APRep aprep = tmpToken.getApRep();
						byte[] encApRepPartBytes = null;
						if(EncryptedData.isDesEncType(sessionKey.getEType())) {
							// need to reset to empty if already decrypted
							byte[] tmpText = aprep.encPart.decrypt(sessionKey, 12);
							encApRepPartBytes = aprep.encPart.reset(tmpText, true);						
						} else
						if(EncryptedData.isAES128EncType(sessionKey.getEType())){
							// need to reset to empty if already decrypted
							byte[] tmpText = aprep.encPart.decrypt(sessionKey, 12);
							encApRepPartBytes = aprep.encPart.reset(tmpText, true);						
						} else
						if(EncryptedData.isAES256EncType(sessionKey.getEType())){
							// need to reset to empty if already decrypted
							byte[] tmpText = aprep.encPart.decrypt(sessionKey, 12);
							encApRepPartBytes = aprep.encPart.reset(tmpText, true);							
						} else {
							encApRepPartBytes = aprep.encPart.decrypt(sessionKey, 12);
						}
						debug.out(4, STRINGS[138]);

						EncAPRepPart encAPRepPart = new EncAPRepPart(encApRepPartBytes);

						if (token != null) {
							checkApRepPart(token.getAuthenticator(), encAPRepPart);
							debug.out(4, STRINGS[136]);

							if (encAPRepPart.getSeqNumber() != null) {
								remoteSeqNumber = new 
									LocalSeqNumber(encAPRepPart.getSeqNumber());

								debug.out(4, 
									STRINGS[140] + encAPRepPart.getSeqNumber());
							} else {
								debug.out(4, STRINGS[151]);
							}

							remoteSubKey = encAPRepPart.getSubKey();
						} else {  // token == null
							I18NException.throwGSSException(GSSException.FAILURE,
								0, STRINGS[155]);
						}

						// at this point we are established and can receive
						// messages
						protReady = true;
						state = stateEstablished;
					} else if(tokenType == KerberosApToken.STATE_ERROR) {
						KRBError krbError = tmpToken.getError();

						// format error info if present
						String errMsg = null;
						PropertyResource pr = PropertyResource.getExceptionInstance();
						if (krbError.eText != null) errMsg = pr.getFormattedString(
							STRINGS[141], new Object[] { krbError.sname,
								krbError.realm, new Integer(krbError.errorCode),
								krbError.eText});
						else errMsg = pr.getFormattedString(STRINGS[133], 
								new Object[] { krbError.sname, krbError.realm,
									new Integer(krbError.errorCode)});

						debug.out(4, errMsg);

						I18NException.throwGSSException(GSSException.FAILURE,
								krbError.errorCode, errMsg, true);

					} else { // bad token type
						I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
												0, STRINGS[64], new Integer[] 
												{new Integer(tokenType)});
					}

				} catch (KrbException e) {
					I18NException.throwGSSException(GSSException.FAILURE,
									e.returnCode(), STRINGS[135], 
									new String[] {e.toString()});

				} catch (GSSException e) {
					throw e;
				} catch (Exception e) {
					I18NException.throwGSSException(GSSException.FAILURE, 0,
									STRINGS[144], new String[] {e.toString()});
				}
			} // state == waitReply
		} // state != init state

		return null;
	}

	/**************************************************************************
	 * Initialize or continue an initialization of a context.
	 * @param	is    The input stream to read from.
	 * @param	len   The length to read from stream.
	 * @return  The output token, or null.
	 */
	@Override
	public byte[] initSecContext(InputStream is, int len) throws GSSException {
		if ((state != stateInitial) && (is != null) && (len != 0)) {
			try {
				byte[] inToken = readFully(is, len);
				debug.out(4, STRINGS[156] + inToken.length + 
					STRINGS[157]);
				debug.out(4, inToken);
					return initToken(inToken, 0, len);
			} catch (GSSException e) {
				throw e; // maintain major code
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[149], new String[] { e.toString() });
				return null;
			}
		}
		// in state init OR is = null OR len = 0
		return initToken(null, 0, 0);
	}
	
	/**************************************************************************
	 * Accept token.
	 * @param inToken  The token to accept.
	 * @param offset  The offset into the token.
	 * @param len  The length of the token.
	 * @return  The new token.
	 */
	private byte[] acceptToken(byte[] inToken, int offset, int len) 
						throws GSSException {

		byte[] retVal = null;
		
		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, STRINGS[27]);
		
		if (initiator)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[181]);
		
		try {
			if (state == stateInitial) {
				String principalName = credElement.getName().toString();
				/*
				 * Check for the service permission and throw
				 * a security exception if not allowed.
				 */
				checkServicePermission(principalName, STRINGS[182]);

				replayCache = ReplayCache.getOrCreate(principalName);	

				localSeqNumber = new LocalSeqNumber();
				
				initSeqNumber(localSeqNumber);
				debug.out(4, STRINGS[153] + localSeqNumber.current());
				
			}   
			KerberosApToken kap = (KerberosApToken)(new KerberosApToken(
				2, inToken, offset, len)).nextToken();
			
			byte[] outToken = null;
			
			try {
				outToken = processApReq(kap);
				
			} catch (GSSException e) {
				if (!mutualAuth) throw e; // mutual auth not requested so throw it up
				
				try {	
					debug.out(4, STRINGS[183] + e.getMajor() +
						STRINGS[184] + e.getMinor() + "\n" + e);

					I18NException.throwGSSException(e.getMajor(), e.getMinor(), 
						e.getMessage());				
					return outToken;
				} catch (RuntimeException ke) {
					I18NException.throwException(STRINGS[149], 
						new String[] { e.toString()});
				}
			}	// catch (GSSException e) 
			
			protReady = true;
			state = stateEstablished;
			return outToken;
		
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[149], new String[] { e.toString() });
		}
		return retVal;
	}
	
	/**
	 * Accept a received token
	 * @param	is    Token to accept.
	 * @param	len   The length to read in.
	 * @return  The output token.
	 */
	@Override
	public byte[] acceptSecContext(InputStream is, int len) throws GSSException {
		try {
			byte[] inToken = readFully(is, len);
			return acceptToken(inToken, 0, len);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, 
				STRINGS[29], new String[] { STRINGS[165], e.toString() });
		}

		return null;
	}
	
	/**
	 * Returns true when the context is fully established.
	 * @return true if the context creation process is complete, false
	 *         otherwise. 
	 */
	@Override
	public boolean isEstablished() {
		if (!disposed)
			return (state == stateEstablished);
		return false;
	}
	
	/**
	 * A routine to correctly close a context.
	 */
	@Override
	public void dispose() throws GSSException {
		
		/*
		 * Explicitly remove any cached Krb5 credentials from 
		 * the user's Subject.
		 */

		if (removeTicketFromSubject()) {
			debug.out(4, STRINGS[126]);		
		}
			
		this.disposed = true;
		this.credElement = null;
		this.tgtCreds = null;
		this.delegCred = null;
		this.clientCreds = null;
		this.channelBinding = null;
		this.targetName = null;
		this.token = null;
		this.sessionKey = null;
		this.localSubKey = null;
		this.remoteSubKey = null;
		this.replayCache = null;
		
	}
	
	/**
	 * Returns the largest message size whose wrap token fits in maxTokenSize.
	 * @param qop  Quality of protection value used by wrap.
	 * @param confReq  True if confidentialy should be requested
	 * @param maxTokenSize Size the window in bytes.
	 * @return  The maximum size in bytes.
	 */	
	@Override
	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) 
		throws GSSException {
		checkContext();
		int etype = getEffectiveKey().getEType();
		// RFC 4121: header; sealed, also confounder and encrypted header; HMAC
		if (etype == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128
				|| etype == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
			return Math.max(0, maxTokenSize - (confReq ? 60 : 28));
		// RFC 1964/4757: RFC 2743 framing (at most 17), header, SND_SEQ, SGN_CKSUM,
		// confounder and padding (at most 8)
		return Math.max(0, maxTokenSize - 17 - 16 - (etype == EncryptedData.ETYPE_DES3_CBC_SHA1 ? 20 : 8) - 16);
	}
	

	/**
	 * Wraps all data read from the input stream and writes the token to the
	 * output stream.
	 */
	@Override
	public void wrap(InputStream inBuf, OutputStream outBuf, MessageProp msgProp) 
		throws GSSException {
		try {
			byte[] indata = readAll(inBuf);
			byte[] outdata = wrap(indata, 0, indata.length, msgProp);
			if (outBuf != null) {
				outBuf.write(outdata);
				outBuf.flush();
			}
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[31], e.toString() });
		}
	}
	
	/**
	 * Wrap a given message.
	 * @param inBuf The message to wrap.
	 * @param offset  The offset into the buffer.
	 * @param len  The length of the buffer.
	 * @param msgProp  Message properties.
	 */
	@Override
	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) 
		throws GSSException {
		checkContext();
		if (msgProp == null) 
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[130]);

		try {
			EncryptionKey wrapKey = getEffectiveKey();
			// AES keys use the CFX token format
			if ((wrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128) ||
			(wrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
				) {
				
				byte[] cfxFlags = new byte[1];
				byte cfxByte = 0;
				if (!initiator) cfxByte |= CfxFlags.KRB_CFX_B_FLAG_ACCEPTOR_SENDING[0];
				if (msgProp.getPrivacy()) cfxByte |= CfxFlags.KRB_CFX_B_FLAG_SEALED[0];
				cfxByte |= CfxFlags.KRB_CFX_B_FLAG_ACCEPTOR_SUBKEY[0];
				
				cfxFlags[0] = cfxByte;
				
				if (debug.on(9)) 
					debug.out(9, STRINGS[129] + 
						!initiator + STRINGS[131] + 
						msgProp.getPrivacy() + STRINGS[132]);
				IVData ivToken = IVData.parseFromBytes(1, cfxFlags, inBuf,
				offset, len, msgProp, this.localSeqNumber.current(), initiator, 
				wrapKey);
				this.localSeqNumber.step();
				return ivToken.encode();
			} else {
				TOUData touToken = TOUData.parseFromBytes(1,
					inBuf, offset, len, msgProp, this.localSeqNumber.current(),
						initiator, wrapKey);
				this.localSeqNumber.step();
				return touToken.encode();
			}	
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[31], e.toString() });
		}
		return null;
	}

	
	/**
	 * This routine fully wraps a message and reads the result into the out buffer.
	 */
	@Override
	public int wrap(byte[] in_buf, int off, int len, byte[] out_buf, int 
				out_off, MessageProp msgProp) throws GSSException {
		
		byte[] tmpbuf = wrap(in_buf, off, len, msgProp);
		
		if (tmpbuf != null && out_buf != null) {
			if((out_buf.length - out_off) < tmpbuf.length) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[30], new Integer[] {
					new Integer(tmpbuf.length) });
			}
			
			System.arraycopy(tmpbuf, 0, out_buf, out_off, tmpbuf.length);
			
			return tmpbuf.length;
		} else return 0;
	}
	
	
	/**
	 * This routine wraps bytes into the stream. 
	 * @param in_buf  The message to wrap.
	 * @param off  The offset into the buffer.
	 * @param len  The length of the message to wrap.
	 * @param outputStream  The output stream where the wrapped message is placed.
	 * @param msgProp The message properties.
	 */
	@Override
	public void wrap(byte[] in_buf, int off, int len, OutputStream outputStream, 
		MessageProp msgProp) throws GSSException {
		
		byte[] tmpbuf = wrap(in_buf, off, len, msgProp);
		
		if ((tmpbuf != null) && (outputStream != null)) {
			try {
				outputStream.write(tmpbuf);
				outputStream.flush();
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[41], new String[] { e.toString() });
			}
		}
	}
	
	/**
	 * This routine will unwrap a message contained within the stream. 
	 * @param inputStream  The inputstream to unwrap
	 * @param outputStream  The OutputStream where the unwrapped message will be
	 *                      placed.
	 * @param msgProp  Message properties
	 */
	@Override
	public void unwrap(InputStream inputStream, OutputStream outputStream, 
			MessageProp msgProp) throws GSSException {

		checkContext();
		if (inputStream == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, 
				STRINGS[161]);
		if (msgProp == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, 
				STRINGS[130]);
		try {

			EncryptionKey unwrapKey = getEffectiveKey();
			
			if ((unwrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128) ||
				(unwrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
				) {
				IVData ivToken = IVData.parseFromStream(
						2,
						null,
						 inputStream,
						 msgProp,
					         0, 
						initiator,
						unwrapKey
				);
				
				ivToken = (IVData) ivToken.nextToken();
			
				checkSequence(msgProp, ivToken.getSeqNum());
						
				byte [] clearData = ivToken.getPayload();
				
				if((clearData != null) && (outputStream != null)) {
					outputStream.write(clearData);
					outputStream.flush();			
				}
			} else {
				TOUData touToken = TOUData.parseFromStream(
					2, inputStream, msgProp, 
					0, initiator, unwrapKey
				);
				touToken = (TOUData) touToken.nextToken();
			
				checkSequence(msgProp, touToken.getSeqNum());
			
				byte[] bytes = touToken.getChecksum();
				if (bytes != null && outputStream != null) {
					outputStream.write(bytes);
					outputStream.flush();
				}
			}	
		} catch (GSSException gsse) {  
			throw gsse;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[31], e.toString() });
		}
	}

	/**
	 * Unwrap a message given a byte array containing the message.
	 * @param in_buf  The message to unwrap.
	 * @param offset  The offset into the buffer.
	 * @param len  The length of the buffer.
	 * @param msgProp  Message properties to be updated to reflect processing 
	 *      results.
	 */
	@Override
	public byte[] unwrap(byte[] in_buf, int offset, int len, MessageProp 
			msgProp) throws GSSException {
		checkContext();
		if (msgProp == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[130]);
		try {
			debug.out(9, STRINGS[173] + len + 
				STRINGS[176] + offset + STRINGS[175]);
			debug.out(9, in_buf);
			EncryptionKey unwrapKey = getEffectiveKey();
			byte[] outbuf;
			if ((unwrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128) ||
				(unwrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
				) {
				IVData ivToken = IVData.parseFromBytes(2, 
					null,
					in_buf, offset, len, msgProp, 0, 
					initiator, unwrapKey);
				ivToken = (IVData) ivToken.nextToken();
				checkSequence(msgProp, ivToken.getSeqNum());
				
				outbuf = ivToken.getPayload();
			} else {			
				TOUData touToken = TOUData.parseFromBytes(2,
					in_buf, offset, len, msgProp, 0,
					initiator, unwrapKey);
				touToken = (TOUData) touToken.nextToken();
			
				checkSequence(msgProp, touToken.getSeqNum());
			
				outbuf = touToken.getChecksum();
			}
			return outbuf;
		} catch (GSSException gsse) {
			throw gsse;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[174], e.toString() });
		}
		return null;
	}
	
	/**
	 * This routine unwraps a message into the out buffer.
	 */
	@Override
	public int unwrap(byte[] in_buf, int off, int len, byte[] out_buf, int 
				out_off, MessageProp msgProp) throws GSSException {
		
		byte[] tmpbuf = unwrap(in_buf, off, len, msgProp);
		
		if (tmpbuf != null && out_buf != null) {
			if((out_buf.length - out_off) < tmpbuf.length) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[30], new Integer[] {
					new Integer(tmpbuf.length) });
			}
			
			System.arraycopy(tmpbuf, 0, out_buf, out_off, tmpbuf.length);
			
			return tmpbuf.length;
		} else return 0;
	}
	
	/**
	 * Unwrap a message given an input stream containing the message.
	 */
	@Override
	public int unwrap(InputStream in_buffer, byte[] out_buf, int out_off, 
			MessageProp msgProp) throws GSSException {
		byte[] outbuf = null;
		TOUData touToken = null;
		IVData ivToken = null;
		checkContext();
		if (msgProp == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[130]);
		EncryptionKey unwrapKey = getEffectiveKey();	
		if ((unwrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128) ||
			(unwrapKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
				) {
			ivToken = IVData.parseFromStream(2, 
				null,
				in_buffer, msgProp, 0, 
				initiator, unwrapKey);
			ivToken = (IVData) ivToken.nextToken();
			checkSequence(msgProp, ivToken.getSeqNum());	
			outbuf = ivToken.getPayload();
		} else {
			touToken = TOUData.parseFromStream(2,
				in_buffer, msgProp, 0,
				initiator, 
				unwrapKey);
			touToken = (TOUData) touToken.nextToken();
			checkSequence(msgProp, touToken.getSeqNum());
				
			outbuf = touToken.getChecksum();	
		}				
		
		if (out_buf != null && outbuf != null) {
			int len = outbuf.length;
			if (out_buf.length - out_off < len)
				I18NException.throwGSSException(GSSException.FAILURE, 0, 
					STRINGS[30], new Integer[] { 
					new Integer(len) });
			System.arraycopy(outbuf, 0, out_buf, out_off, len);
			return len;
		} else return 0;
	}	
	
	/**
	 * This routine will return the MIC token for a given message.
	 * @param in_buf  Message for which a MIC token should be returned.
	 * @param off  The offset into the message.
	 * @param len  The length of the message.
	 * @param msgProp  The message properties to be update.
	 */
	@Override
	public byte[] getMIC(byte[] in_buf, int off, int len, 
		MessageProp msgProp) throws GSSException {
		
		checkContext();
		byte[] retVal = null;
		
		try {
			if (msgProp == null)
				msgProp = new MessageProp(false);
			EncryptionKey getMICKey = getEffectiveKey();
			if ((getMICKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128)  ||
				(getMICKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
				) {			
			
				BitArray sendFlags = new BitArray(3);
				sendFlags.set(1, true);
				
				if (initiator)
					sendFlags.set(0, false); 
				else	
					sendFlags.set(0, true); 
				sendFlags.set(2, true);
				
				CfxMicToken cfxToken = CfxMicToken.parseFromBytes(
						1,
						in_buf,
						off,
						len,
						msgProp,
						this.localSeqNumber.current(),
						initiator,
						getMICKey,
						sendFlags.toByteArray()
				);
				
				this.localSeqNumber.step();

				return cfxToken.encode();
				
			} else {
				MicToken micToken = MicToken.parseFromBytes(1, in_buf, 
					off, len, msgProp, this.localSeqNumber.current(), initiator, 
					getMICKey);
				this.localSeqNumber.step();
				return micToken.encode();
			}
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[28], e.toString() });
		}
		return retVal;
	}
	
	/**
	 * Generate an MIC Token for a message that is read in.
	 */
	@Override
	public void getMIC(InputStream inStream, OutputStream outputStream, 
			MessageProp msgProp) throws GSSException {
		byte[] buf;
		try {
			buf = readAll(inStream);
			byte[] outbuf = getMIC(buf, 0, buf.length, msgProp);
			if (outbuf != null && outputStream != null) {
				outputStream.write(outbuf);
				outputStream.flush();
			}
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[28], e.toString() });
		}
	}
	
	/**
	 * Verify the integrity of a message contained in a byte array.
	 * @param in_buf  The message.
	 * @param off  The offset into the message.
	 * @param len  The length of the message.
	 * @param token  The MIC token for the message.
	 * @param tok_off  The offset into the token.
	 * @param tok_len  The length of the token.
	 * @param msgProp  The message properties to be updated.
	 */
	@Override
	public void verifyMIC(byte[] in_buf, int off, int len, byte[] token, 
		int tok_off, int tok_len, MessageProp msgProp) throws GSSException {
		
		checkContext();
		
		try {
			EncryptionKey verifyMICKey = getEffectiveKey();
			if ((verifyMICKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128)  ||
				(verifyMICKey.getEType() == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
				){

				CfxMicToken cfxToken = CfxMicToken.parseFromBytes(
					2,
					in_buf,
					off,
					len,
					msgProp,
					this.localSeqNumber.current(), 
					initiator,
					verifyMICKey,
					null  // send flags are already part of the token
				);
				CfxMicToken cfxVerifier = (CfxMicToken) cfxToken.nextToken();
				
				cfxVerifier.verify(token, tok_off, tok_len);
				
				checkSequence(msgProp, cfxVerifier.getChecksum());
			} else {
				MicToken micToken = MicToken.parseFromBytes(2, in_buf, 
				off, len, msgProp, this.localSeqNumber.current(), initiator, 
				verifyMICKey);
				micToken = (MicToken) micToken.nextToken();
				micToken.verify(token, tok_off, tok_len);
				checkSequence(msgProp, micToken.getChecksum());
			}
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[158], e.toString() });
		}
	} // verifyMIC
	 
	/**
	 * Verify a MIC token for a given message.
	 * @param inStream The message.
	 * @param tokStream  The MIC token.
	 * @param msgProp  The message properties to be updated.
	 */
	@Override
	public void verifyMIC(InputStream inStream, InputStream tokStream, 
						MessageProp msgProp) throws GSSException {
		 
		try {
			byte[] token = readAll(tokStream);
			byte[] buf = readAll(inStream);
			if (token == null) I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[158], STRINGS[171] });
			if (buf == null) I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[158], STRINGS[172] });
			verifyMIC(buf, 0, buf.length, token, 0, token.length, msgProp);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[158], e.toString() });		
		}
	}
		
	/**
	 * Exports the context as a DER encoded byte array. After an export the
	 * context flags can no longer be changed.
	 * @return The exported context.
	 */
	@Override
	public byte[] export() throws GSSException {
		byte[] retVal = null;

		try {			
			DerOutputStream ctxFlagsSeq = new DerOutputStream();
			DerOutputStream ctxFlagsInt = new DerOutputStream();
			DerOutputStream ctxFlagsFlags = new DerOutputStream();
			DerOutputStream credTicket = new DerOutputStream();
			DerOutputStream credContext = new DerOutputStream();
			DerOutputStream credTicketTemp = new DerOutputStream();

			ctxFlagsFlags.putBoolean(getConfState());
			ctxFlagsInt.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -96), ctxFlagsFlags);
			ctxFlagsFlags.reset();
			
			ctxFlagsFlags.putBoolean(getCredDelegState());
			ctxFlagsInt.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -95), ctxFlagsFlags);
			ctxFlagsFlags.reset();
			
			ctxFlagsFlags.putBoolean(getIntegState());
			ctxFlagsInt.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -94), ctxFlagsFlags);
			ctxFlagsFlags.reset();
			
			ctxFlagsFlags.putBoolean(getMutualAuthState());
			ctxFlagsInt.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -93), ctxFlagsFlags);
			ctxFlagsFlags.reset();
			
			ctxFlagsFlags.putBoolean(getReplayDetState());
			ctxFlagsInt.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -92), ctxFlagsFlags);
			ctxFlagsFlags.reset();
			
			ctxFlagsFlags.putBoolean(getSequenceDetState());
			ctxFlagsInt.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -91), ctxFlagsFlags);
			
			ctxFlagsSeq.write(derSequenceTag, ctxFlagsInt);

			DerOutputStream contextSeq = new DerOutputStream();
			DerOutputStream contextSeqElements = new DerOutputStream();
			DerOutputStream singleInt = new DerOutputStream();

			byte[] tempBytes = getMech().getDER();
			singleInt.putOID(new DerValue(tempBytes).getOID());
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -96), singleInt);
			singleInt.reset();
			if (srcName != null) {
				singleInt.putIA5String(srcName.toString());
				contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
					(byte) -95), singleInt);
				singleInt.reset();
			}
			if (targetName != null) {
				singleInt.putIA5String(targetName.toString());
				contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
					(byte) -94), singleInt);
				singleInt.reset();
			}
			singleInt.putInteger(state);
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -93), singleInt);
			singleInt.reset();

			singleInt.putInteger(lifetime);
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -92), singleInt);
			singleInt.reset();
			singleInt.putBoolean(protReady);
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -91), singleInt);			
			singleInt.reset();
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -90), ctxFlagsSeq);
			singleInt.putBoolean(initiator);			
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -89), singleInt);
			singleInt.reset();

			// need to export contents of cred, session key, sub keys
			byte[] ticketBytes = null;			
			byte[] serviceKeyBytes = null;
			int keyType = -1;
			String clientName;
			String serverName;
			Credentials tempcred;
			if (!credElement.isAcceptorCredential()){
				tempcred = credElement.getCredentials();
				ticketBytes = tempcred.getEncoded();
				clientName = tempcred.getClient().toString();
				serverName = tempcred.getServer().toString();
			} else { // acceptor
				tempcred = credElement.getCredentials();
				clientName = tempcred.getClient().toString();
				serverName = tempcred.getServer().toString();
				serviceKeyBytes = tempcred.getServiceKey().getBytes();
				keyType = tempcred.getServiceKey().getEType();	
			}	
				
			credContext.putOctetString(ticketBytes);
			credTicketTemp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -96), credContext);
			credContext.reset();

			credContext.putIA5String(clientName);
			credTicketTemp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -95), credContext);				
			credContext.reset();

			credContext.putIA5String(serverName);
			credTicketTemp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -94), credContext);				
			credContext.reset();
				
			credContext.putOctetString(serviceKeyBytes);
			credTicketTemp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -93), credContext);				
			credContext.reset();

			credContext.putInteger(keyType);
			credTicketTemp.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -92), credContext);				
			
			credTicket.write(derSequenceTag, credTicketTemp);			
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -88), credTicket);
			
			if (sessionKey != null) {
				singleInt.putOctetString(sessionKey.getBytes());
			} else {
				singleInt.putOctetString(null);
			}
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -87), singleInt);
			singleInt.reset();

			if (sessionKey != null) {
				singleInt.putOctetString(sessionKey.getBytes());
			} else {
				singleInt.putOctetString(null);
			}
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -86), singleInt);		
			singleInt.reset();

			if (localSubKey != null) {
				singleInt.putOctetString(localSubKey.getBytes());
			} else {
				singleInt.putOctetString(null);
			}
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -85), singleInt);		
			singleInt.reset();

			if (remoteSubKey != null) {
				singleInt.putOctetString(remoteSubKey.getBytes());
			} else {
				singleInt.putOctetString(null);
			}
			contextSeqElements.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
				(byte) -84), singleInt);		
			
			contextSeq.write(derSequenceTag, contextSeqElements);

			retVal = contextSeq.toByteArray();
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, 
				STRINGS[29], new String[] { STRINGS[180], e.toString() });
		}	
		
		flagsMutable = false; 
		return retVal;
	}

	/**
	 * Indicate that mutual authentication is desired.
	 * @param b  True if mutual authentication is desired.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestMutualAuth(boolean b) throws GSSException {
		
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
						STRINGS[26], 
									new String[] { STRINGS[167] });
		} else {
			if (b)
				ctxFlags |= mutualAuthFlag;
			else ctxFlags &= ~(mutualAuthFlag);

			mutualAuth = b;
		}
	}

	/**
	 * Indicates that replay detection is desired.
	 * @param b  True if replay detection is desired.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestReplayDet(boolean b) throws GSSException {
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[26], new String[] { 
							STRINGS[92] });
		} else if (b)
			ctxFlags |= replayDetFlag;
		else ctxFlags &= ~(replayDetFlag );
	}

	/**
	 * Indicates that out-of-sequence detection is desired.
	 * @param b  True if out-of-sequence detection is desired.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestSequenceDet(boolean b) throws GSSException {
		
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[26], new String[] { 
						STRINGS[37] });
		} else 
			if (b)			
				ctxFlags |= seqDetFlag;
			else ctxFlags &= ~(seqDetFlag);
	}

	/**
	 * Indicates that delegation of credentials is desired.
	 * @param b True is credential delegation is desired.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestCredDeleg(boolean b) throws GSSException {
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[26], new String[] { 
						STRINGS[179] });
		} else if (b)
			ctxFlags |= credDelegFlag;
		else ctxFlags &= ~(credDelegFlag);
	}

	/**
	 * Anonymity is not supported; the request is ignored.
	 * @param b True of anonymity is desired.
	 */
	@Override
	public void requestAnonymity(boolean b) throws GSSException {
	}

	/**
	 * Indicates that confidentiallity is desired. Requesting confidentiality
	 * also requests integrity.
	 * @param b True if confidentialiy is desired.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestConf(boolean b) throws GSSException {
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[26], new String[] { 
						STRINGS[25] });
		} else if (b) {
			ctxFlags |= confFlag;
			ctxFlags |= integFlag;
		} else ctxFlags &= ~(confFlag);
	}

	/**
	 * Indicates that message integrity is desired. Turning integrity off
	 * also turns confidentiality off.
	 * @param b True if integrity is desired.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestInteg(boolean b) throws GSSException {

		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				STRINGS[26], new String[] { STRINGS[128] });
		} else if (b) 
			ctxFlags |= integFlag;
		else {
			ctxFlags &= ~(integFlag);
			ctxFlags &= ~(confFlag);
		}
	}

	/**
	 * Sets the requested lifetime of the context.
	 * @param reqLifetime  The lifetime of the context.
	 * @exception GSSException Thrown if the context was disposed or the
	 *                         option can no longer be set.
	 */
	@Override
	public void requestLifetime(int reqLifetime) throws GSSException {
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				STRINGS[26], new String[] { STRINGS[162] } );
		} else lifetime = reqLifetime;
	}

	/**
	 * Set the channel binding information for the context.
	 * @param bindings The channel bindings.
	 * @exception GSSException Thrown if the context was disposed, the
	 *                         option can no longer be set or the bindings
	 *                         are null.
	 */
	@Override
	public void setChannelBinding(ChannelBinding bindings) throws GSSException {
		if (disposed || !flagsMutable || (state != stateInitial)) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[26], new String[] { 
						STRINGS[160] });
		} else {
			if (bindings == null)
				I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[159]);
			channelBinding = new KrbChannelBinding(bindings);
		}
	}

	/**
	 * Returns the state of delegation.
	 * @return true if the context will allow credential delegation,
	 *          false otherwise.
	 */
	@Override
	public boolean getCredDelegState() {
		if (!disposed)
			return ((ctxFlags & credDelegFlag) == credDelegFlag);
		return false;
	}

	/**
	 * Returns the mutual authentication state of this context.
	 * @return  true if the context will allow mutual authentication,
	 *           false otherwise.
	 */
	@Override
	public boolean getMutualAuthState() {
		if (!disposed)
			return ((ctxFlags & mutualAuthFlag) == mutualAuthFlag);
		return false;
	}

	/**
	 * Returns the replay detection state of the context.
	 * @return  true if the context will use replay detection,
	 *           false otherwise.
	 */
	@Override
	public boolean getReplayDetState() {
		if (!disposed)
			return ((ctxFlags & replayDetFlag) == replayDetFlag);
		return false;
	}

	/**
	 * Returns the sequence detect state of the context.
	 * @return true if the context will use out-of-sequence detection,
	 *          false otherwise.
	 */
	@Override
	public boolean getSequenceDetState() {
		if (!disposed)
			return ((ctxFlags & seqDetFlag) == seqDetFlag);
		return false;
	}

	/**
	 * Anonymity is not supported.
	 * @return false.
	 */
	@Override
	public boolean getAnonymityState() {
		return false;
	}

	/**
	 * Returns whether the context can be transfered to another process by
	 * using the export method.
	 * @return  true if the context can be transfered.
	 */
	@Override
	public boolean isTransferable() throws GSSException {
		if (!disposed)
			return transferable;
		return false;
	}

	/**
	 * Returns whether the per-message functions can be called for the context.
	 * @return  true if the per-message functions are available.
	 */
	@Override
	public boolean isProtReady() {
		if (!disposed)
			return protReady;
		return false;
	}

	/**
	 * This method returns the confidentiality status of the context.
	 * @return  true if confidentiality is requested and is available 
	 *          for use on the context.
	 *          false if confidentiality is not available for use on the context.
	 */
	@Override
	public boolean getConfState() {
		if (!disposed)
			return ((ctxFlags & confFlag) == confFlag);
		return false;
	}

	/**
	 * This method returns the integrity status of the context.
	 * @return  true if integrity is requested and is available for use on the
	 *          context.
	 *          false if integrity is not available for use on the context.
	 */
	@Override
	public boolean getIntegState() {
		if (!disposed)
			return ((ctxFlags & integFlag) == integFlag);
		return false;
	}

	/**
	 * This method queries the local context lifetime. No exceptions are
	 * thrown.
	 * @return The number of seconds of context lifetime left.
	 */
	@Override
	public int getLifetime() {
		if (disposed)
			return 0;
		if (lifetime == GSSContext.INDEFINITE_LIFETIME) 
			return GSSContext.INDEFINITE_LIFETIME;  
		// subtract elapsed seconds
		long timeRemaining = lifetime + startTimeSeconds - 
				(System.currentTimeMillis() / 1000);
		
		if (timeRemaining < 0) 
			timeRemaining = 0; // never negative
		return (int) timeRemaining;
	}

	/**
	 * This method retrieves the source name for this context.
	 * @return The name of the context initiator
	 */
	@Override
	public GSSNameSpi getSrcName() throws GSSException {
		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
				STRINGS[27]);
		return srcName;
	}

	/**
	 * This method retrieves the target name for this context.
	 * @return The name of the context target
	 */
	@Override
	public GSSNameSpi getTargName() throws GSSException {
		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
				STRINGS[27]);
		return targetName;
	}

	/**
	 * This method retrieve's the mechanism for this GSSContext.
	 * @return Always returns OID for Kerberos v5 mechanism.
	 */
	@Override
	public Oid getMech() throws GSSException {
		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
				STRINGS[27]);
		return Krb5MechFactory.getMechOid();
	}
	
	/**
	 * This method retrieves a delegated credential. This method is only
	 * valid for context acceptors. It is only valid after isEstablished()
	 * has returned true.
	 * @return The delegated credential
	 */
	@Override
	public GSSCredentialSpi getDelegCred() throws GSSException {
		if (disposed || initiator || !isEstablished()) {
			if (disposed)
				I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
					STRINGS[27]);
			else I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[26], new String[] { STRINGS[38] } );
			return null;
		}
		return delegCred;

	}

	/**
	 * This method returns the local role in this context. 
	 * @return true indicates initiator, false acceptor. 
	 */
	public boolean isInitiator() throws GSSException {
		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
				STRINGS[27]);
		else 
		if (state != stateWaitingReply && state != stateEstablished)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				STRINGS[26], 
				new String[] { STRINGS[169] });
		return initiator;
	}
	
	/**
	 * This method returns the mechanism provider.
	 * @return the mechanism provider.
	 */
	@Override
	public Provider getProvider() {
		return Krb5MechFactory.getProviderInstance();
	}
	
	/**
	 * Checks the sequence number of a received token and updates the
	 * supplementary states of the message properties.
	 * @param prop the msg prop
	 * @param seqNum the received sequence number
	 */
	private void checkSequence(MessageProp prop, int seqNum) throws GSSException {
		
		debug.out(4, STRINGS[88] + getSequenceDetState());
		if ((getSequenceDetState()) && (remoteSeqNumber != null)) {
			debug.out(4, STRINGS[86] + remoteSeqNumber.current());
			debug.out(4, STRINGS[87] + seqNum);
			
			int expSeq = remoteSeqNumber.current();
			if (seqNum == expSeq) {
				remoteSeqNumber.step();
				debug.out(4, STRINGS[90] + remoteSeqNumber.current());
			} else if (seqNum < expSeq) { // old token
				debug.out(4, STRINGS[89]);	
				prop.setSupplementaryStates(false, false, true, 
					false, 0, null);

			} else { // Ahead of expected seq		
				debug.out(4, STRINGS[91]);							
				prop.setSupplementaryStates(false, false, false,
					true, 0, null);
			}
		}
	}
	
	/**
	 * Read in an inputstream and return a byte array representation.
	 * @param is  The inputstream containing the bytes to read in.
	 * @return  A byte array representation of the input stream.
	 */
	private byte[] readAll(java.io.InputStream is) throws GSSException {
		try {
			// we do not know how many bytes we will have to read, so read 2K 
			// chunks and create a new array to read more in.
			int fullLength = 0;
			byte[] inputBytesFull = new byte[2048];
			byte[] newInputBytesFull = null;
			int bytesReadShort = -1;
			
			// when we don't get a full chunk then we are done.
			while ((bytesReadShort = is.readNBytes(inputBytesFull, 
						fullLength * 2048, 2048)) == 2048) {
				fullLength++;
				newInputBytesFull = inputBytesFull;
				inputBytesFull = new byte[fullLength * 2048 +
											2048];

				// copy the old content and add a new chunk
				System.arraycopy(newInputBytesFull, 0, inputBytesFull, 0, 
												fullLength * 2048);
			}	

			// make sure that the last chunk that we may have read is included
			int sizeOfByteArray = fullLength * 2048 + 
						((bytesReadShort > 0) ? bytesReadShort : 0);
			
			//	create an array to hold all the readable bytes
			newInputBytesFull = inputBytesFull;
			inputBytesFull = new byte[sizeOfByteArray];

			//	copy all the bytes, exclude trailing extra zeroes  
			System.arraycopy(newInputBytesFull, 0, inputBytesFull, 0, 
					sizeOfByteArray);

			return inputBytesFull;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, 
				STRINGS[29], new Object[] { STRINGS[40], e.toString() });
		}
		return null;
	}
	
	/***********************************************************************
	 * Read an input stream to fill a byte array.
	 * @param is The input stream to read from.
	 * @param len The length to read from the stream.
	 * @return A byte array representation of the input stream.
	 */
	private byte[] readFully(InputStream is, int len) throws GSSException {
		byte[] bytebuf = new byte[len];
		int realLen = 0;  // actual number of readable bytes if < len

		try {
			realLen = is.readNBytes(bytebuf, 0, len);
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
				STRINGS[177], new String[] { e.toString() });
		}

		if (realLen != len) 
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
				STRINGS[178], new Integer[] { new Integer(len), 
				new Integer(realLen) });
		return bytebuf;
	}

	/***********************************************************************
	 * Process message with encapsulated Kerberos data.
	 * @param ktoken the KerberosApToken containing the AP-REQ
	 * @return the token to send to the client, maybe null if no mutual auth
	 * is requested.
	 */
	private byte[] processApReq(KerberosApToken ktoken) throws GSSException {
		try {
			int type = ktoken.getType();

			if (type != KerberosApToken.STATE_REQ) 
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, 
					STRINGS[64], new Integer[] { new Integer(type) } );
	
			APReq apReq = ktoken.getApReq();
			APOptions options = apReq.getOptions();
			Ticket serviceTicket = apReq.getTicket();

			EncryptedData authEncData = apReq.getEncryptedAuthenticator();

			this.mutualAuth = options.get(2);
			debug.out(4, STRINGS[49] + mutualAuth);

			if (options.get(1)) 
				I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					STRINGS[54]);

			EncryptedData encData = serviceTicket.getEncryptedPart();
			
			if (debug.on(4)) {
				debug.out(4, STRINGS[51] + 
					encData.encTypeToString());
			}
			
			EncryptionKey[] skeys = getServiceKeys(encData.getEType());
			if (skeys == null)
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
					STRINGS[63], new String[] { 
					encData.encTypeToString() });
        
			Integer encVno = serviceTicket.encPart.getKeyVersionNumber();        
			EncryptionKey serviceKey = EncryptionKey.findKey(encData.getEType(), encVno, skeys);
			if (serviceKey == null)
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
					STRINGS[63], new String[] { 
					encData.encTypeToString() });
			
			byte[] encPart = null;			
			if(encData.isDesEncType()) {
				byte[] tmpEncPart = encData.decrypt(serviceKey, 2); 
				encPart = encData.reset(tmpEncPart, true); 
			} else if(encData.isAES128EncType()) {
				byte[] tmpEncPart = encData.decrypt(serviceKey, 2); 
				encPart = encData.reset(tmpEncPart, true); 
			} else if(encData.isAES256EncType()) {
				byte[] tmpEncPart = encData.decrypt(serviceKey, 2); 
				encPart = encData.reset(tmpEncPart, true); 
			} else { 				
				try {
					encPart = encData.decrypt(serviceKey, 2);				
				} catch (KrbException ke) {
					// retry with the alternate key usage
					debug.out(4, STRINGS[32]);

					encPart = encData.decrypt(serviceKey, 8);				
				}
			}

			debug.out(4, STRINGS[61]);

			/* hand the decrypted ticket part to AuthZInfo for this context */
			AuthZInfo authZInfo = AuthZInfo.getReference();
			if(authZInfo != null) {
				if(gssContext != null) {
					authZInfo.put(gssContext, encPart);      
										
					debug.out(4, STRINGS[66]);
					
					authZInfo.releaseReference();
				}
			}
			EncTicketPart encTicketPart = new EncTicketPart(encPart);

			sessionKey = encTicketPart.getEncryptionKey();
			if (sessionKey == null) 
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
					0, STRINGS[45]);

			debug.out(4, STRINGS[58] + 
				EncryptedData.encTypeToString(sessionKey.getEType()));

			/*
			 * Set the realm for the service principal, if necessary.
			 */	
			PrincipalName serviceName = serviceTicket.getServer();
			if (serviceName.getRealm() == null) {
				serviceName.setRealm(serviceTicket.getRealm());
			}

			/* get client name */
			PrincipalName clientName = encTicketPart.getClient();
			if (clientName.getRealm() == null) {
				clientName.setRealm(encTicketPart.getClientRealm());
			}
			
			if (this.srcName == null) {
				srcName = new Krb5GSSName(clientName);
			} else {
				Krb5GSSName tmp = new Krb5GSSName(clientName);
				if (!this.srcName.equals(tmp)) {
					I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						STRINGS[57], new String[] { tmp.toString(), 
						srcName.toString() });
				}
			}
			
			if (this.targetName == null)
				targetName = new Krb5GSSName(serviceName);

			byte[] authExp = null;

			/* get the authenticator value */
			boolean desEncType = EncryptedData.isDesEncType(sessionKey.getEType());
			if(desEncType) {
				// need to reset to empty if already decrypted
				byte[] tmpText = authEncData.decrypt(sessionKey, 11);
				authExp = authEncData.reset(tmpText, true);
			} else 
			if(EncryptedData.isAES128EncType(sessionKey.getEType())){
				// need to reset to empty if already decrypted
				byte[] tmpText = authEncData.decrypt(sessionKey, 11);
				authExp = authEncData.reset(tmpText, true);
			} else 
			if(EncryptedData.isAES256EncType(sessionKey.getEType())){
				// need to reset to empty if already decrypted
				byte[] tmpText = authEncData.decrypt(sessionKey, 11);
				authExp = authEncData.reset(tmpText, true);
			} else { 	
				authExp = authEncData.decrypt(sessionKey, 11);
			}
			debug.out(4, STRINGS[56]);
			
			Authenticator authenticator = new Authenticator(authExp);
				
			// update the gss-krb5 data based on the ticket and authenticator contents
			setContextFlags(encTicketPart.getTicketFlags().toBooleanArray());
			setAuthTime(encTicketPart.getAuthTime().toString());
         
			AuthorizationData authzData = authenticator.getAuthzData();
			if (authzData == null) {
				setAuthzData(null);
			} else {
				AuthzEntry[] asn1authzdata = new AuthzEntry[authzData.count()];
				for (int cnt=0; cnt<authzData.count(); cnt++) {
					asn1authzdata[cnt] = new AuthzEntry(  authzData.item(cnt).adType,
						authzData.item(cnt).adData);
				}
				setAuthzData(asn1authzdata);
			}
                                                                        
            debug.out(4, STRINGS[42]);
			remoteSubKey = authenticator.getSubKey();
        	if (remoteSubKey != null) {
				debug.out(4, STRINGS[67] + 
					EncryptedData.encTypeToString(remoteSubKey.getEType()));
			}

			KRBCred cred = null;
			
			if (authenticator.getChecksum() == null) {
				I18NException.throwGSSException(GSSException.FAILURE, 
					50, STRINGS[43]);
			} else {
				
				// check for correct checksum type
				int cksumType = authenticator.getChecksum().getType();

				if (cksumType != KerberosApToken.CHECKSUM_TYPE)
					I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						STRINGS[59], new Integer[] { new Integer(cksumType) });

				// read in the checksum and get the context flags
				ktoken.parse(authenticator.getChecksum().getBytes());
				ctxFlags = ktoken.getFlags();
				
				checkAuthenticator(authenticator, encTicketPart);

				if (getCredDelegState()) {
					cred = ktoken.getKrbCred();
					if (cred == null) {
						I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, 
							STRINGS[50]);
					}
					Credentials delegatedCreds = null;
					debug.out(4, STRINGS[53]);
					EncryptionKey ssk = getSessionKey();
					try {
						delegatedCreds = decryptCredCreds(cred, ssk);
					} catch (GSSException ee) {							
						// retry with the effective key if it differs
						EncryptionKey esk = getEffectiveKey();
						if (esk != null) {
							if (!esk.equals(ssk)) {
								delegatedCreds = decryptCredCreds(cred, esk);
							} else throw ee;
						} else throw ee;
					}					
					if (delegatedCreds != null) {
						delegCred = new Krb5CredElement(delegatedCreds);
						
						storeCredsInSubject(delegatedCreds);						
					}
				} else {
					debug.out(4, STRINGS[48]);
				}

				byte[] chbytes = ktoken.getEncodedChecksum();

				debug.out(4, STRINGS[44]);
				if (!(KrbChannelBinding.verifyBinding(this.channelBinding, chbytes)))
					I18NException.throwGSSException(GSSException.BAD_BINDINGS, 0,
						STRINGS[60]);
			}

			KerberosTime kerberosTime;	

			if (authenticator.getSeqNumber() != null) {
				remoteSeqNumber = new LocalSeqNumber(
					authenticator.getSeqNumber().intValue());
				debug.out(4, STRINGS[46] + 
					remoteSeqNumber.current() + STRINGS[65]);
				if (!mutualAuth) // no AP-REP: go on from the initiator's number
					localSeqNumber.init(remoteSeqNumber.current());
			}
						
			if (mutualAuth) {
				kerberosTime = authenticator.getTime();
				debug.out(4, STRINGS[55] + 
					kerberosTime.toGeneralizedTimeString());
				debug.out(4, STRINGS[52] + 
					authenticator.getMicroSeconds());
				debug.out(4, STRINGS[47] + 
					localSeqNumber.current());
				
				EncAPRepPart encAPRepPart = 
					new EncAPRepPart(kerberosTime,
						 authenticator.getMicroSeconds(),
						 remoteSubKey,
						 new Integer(localSeqNumber.current()));

				EncryptedData repEncData;
				
				if(desEncType) {
					repEncData = new EncryptedData(sessionKey, 
						encAPRepPart.asn1Encode(), 12);
				} else if(EncryptedData.isAES128EncType(sessionKey.getEType())){
					repEncData = new EncryptedData(sessionKey, 
						encAPRepPart.asn1Encode(), 12);
				} else if(EncryptedData.isAES256EncType(sessionKey.getEType())){
					repEncData = new EncryptedData(sessionKey, 
						encAPRepPart.asn1Encode(), 12);
				} else {
					repEncData = new EncryptedData(sessionKey, 
						encAPRepPart.asn1Encode(), 12);
				}
				APRep apRep = new APRep(repEncData);
				return new KerberosApToken(1, apRep).encode();
			}
			return null;
			
		} catch (GSSException e) {
			if (debug.on(4)) 		
				e.printStackTrace();
			throw e;
		} catch (KrbException e) {
			if (debug.on(4)) 
				e.printStackTrace();
			I18NException.throwGSSException(GSSException.FAILURE,
				e.returnCode(), STRINGS[62], 
				new String[] { e.toString() });
		} catch (Exception e) {
			if (debug.on(4)) 
				e.printStackTrace();
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[62], new String[] { e.toString() });
		}			
		return null;
	}
	
	/***********************************************************************
	 * Returns the service keys of the given encryption type from the
	 * context credential.
	 * @param  eType the encryption type.
	 */
	private EncryptionKey[] getServiceKeys(int eType) throws GSSException {                                  

		 try {
              return (credElement.getCredentials()).getServiceKeys(eType);
            
        } catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[122], new String[] { e.toString() });
        }
  		return null;
    }

	/**
	 * Create a delegated credential (KRB-CRED) to be sent to the peer.
	 * @param target  The target for the credential.  
	 * @param tgtCreds  The client's credentials. 
	 * @param clientCreds the service ticket credentials.
	 * @return The delegated credential, or null if the policy denies
	 *         delegation.
	 */
	private KRBCred delegateCreds(Krb5GSSName target, Credentials 
		tgtCreds, Credentials clientCreds) throws GSSException {
		
		try { 
			/*
			 * Check the application initiator delegation policy
			 * against the ticket to see if we should delegate credentials.
			 */
			Config localConf = Config.getInstance();
			int appInitPolicy = localConf.getDefaultIntValue(
					STRINGS[110], 
					STRINGS[109]);

			debug.out(4, STRINGS[114] + appInitPolicy);

			if ((appInitPolicy == 1) && (!clientCreds.checkDelegate())) {
				ctxFlags &= ~credDelegFlag;
				debug.out(4, STRINGS[111]);
				return null;
			}
			
			debug.out(4, STRINGS[120]);

			KDCOptions kdcOptions = new KDCOptions();
			kdcOptions.set(2, true);
			kdcOptions.set(1, true);
			if (tgtCreds.isRenewable()) 
				kdcOptions.set(8, true);
			
			/*
			 * Create the ticket-granting service principal for credential
			 * forwarding in the client's realm.
			 */
			String realm = tgtCreds.getClient().getRealmString();

			ServiceName localHostTGPrincipalName = new ServiceName(STRINGS[115],
				realm, realm);
			Krb5GSSName localHostTGPrincipal = new Krb5GSSName(localHostTGPrincipalName);
			
			PrincipalName targetPrincipal = target.getPrincipalName();

			HostAddresses targetAddress = null;
			
			try {
				targetAddress = new HostAddresses(targetPrincipal);
			} catch (Exception e) {}

			Credentials localHostTgtCreds = null;

			try {
				if (GSSManagerImpl.useSubjectCredsOnly()) {
					Krb5CredElement cred =  new Krb5CredElement(
						credElement.getName(),
						localHostTGPrincipal,
						lifetime,
						lifetime,
						GSSCredential.INITIATE_ONLY);
					Credentials c = cred.getCredentials();
					localHostTgtCreds = c.getTicket() == null ? null : c;
				} 				

			} catch (Exception e) {
					
				if (debug.on(4)) { 
					debug.out(4, STRINGS[117] + e + STRINGS[121]);
				}
				localHostTgtCreds = null;
			}

			if (localHostTgtCreds == null) {
				localHostTgtCreds = new CrossRealm().getLocalCredentials(localHostTGPrincipalName, tgtCreds,
					kdcOptions, targetAddress);
			}
			// store the obtained ticket in the subject
			if (GSSManagerImpl.useSubjectCredsOnly()) {
				AccessControlContext acc = AccessController.getContext();
				Subject subject = (Subject) AccessController.doPrivileged(
							new GetDelegSubjectAction(this, acc));
				if (subject == null || subject.isReadOnly()) {
					debug.out(4, STRINGS[101]);
				} else {
					KerberosKey[] kk = null;
					KerberosTicket finalkTkt = new KerberosTicket(localHostTgtCreds.getEncoded(), 
						new KerberosPrincipal(localHostTgtCreds.getClient().toString()), 
						new KerberosPrincipal(localHostTgtCreds.getServer().toString()), 
						localHostTgtCreds.getSessionKey().getBytes(), localHostTgtCreds.getSessionKey().getEType(), 
						localHostTgtCreds.getFlags(), localHostTgtCreds.getAuthTime(), 
						localHostTgtCreds.getStartTime(), localHostTgtCreds.getEndTime(), 
						localHostTgtCreds.getRenewTill(), localHostTgtCreds.getClientAddresses());
					debug.out(4, STRINGS[119] + finalkTkt.toString());
					
					// Also need to add the service keys to the subject
					EncryptionKey[] skeys = clientCreds.getServiceKeys();
					if (skeys != null) {
						kk = new KerberosKey[skeys.length];
						for (int i = 0; i < skeys.length; i++) {
							Integer kvno = skeys[i].getKeyVersionNumber();
							kk[i] = new KerberosKey(new KerberosPrincipal(clientCreds.getClient().toString()), 
								skeys[i].getBytes(), 
								skeys[i].getEType(),
								kvno != null ? kvno.intValue() : 0);

							} //for
						} // if skeys
						
					final Subject fsubject = subject;					
					final KerberosTicket finaltkt=finalkTkt;
					
					AccessController.doPrivileged(
						new AddTicketToSubjectAction(this,
							fsubject,finaltkt));
					if (kk != null) {
						if (debug.on(4)) {
							debug.out(4, STRINGS[102] + kk.length + 
								STRINGS[104]);
						}
						
						int addKey = 0;
						Set privCreds = fsubject.getPrivateCredentials();
						synchronized(privCreds) {

							for (int i = 0; i < kk.length; i++) {
 								 if (!privCreds.add(kk[i])) {
									 if (debug.on(4)) {
										 debug.out(4, 
											STRINGS[106] + 
											EncryptedData.encTypeToString(kk[i].getKeyType()) + 
											STRINGS[105]);
									 }
									
								 } else {
									 ++addKey;
									 
									 if (debug.on(4)) {
										 debug.out(4, STRINGS[100] + 
										 EncryptedData.encTypeToString(kk[i].getKeyType()));
									 }
								 }
							 }
							 
							 if (debug.on(4)) {
								 debug.out(4, STRINGS[103] + addKey + 
										 STRINGS[113]);
							 }
						 }									
					 }
						
					 debug.out(4, STRINGS[108]);	
					 debug.out(4, STRINGS[107]);	
				}
			}
				
			debug.out(4, STRINGS[116] + target);
			return buildKrbCred(targetAddress, localHostTgtCreds);
		} catch (KrbException e) {
			if (debug.on(4)) {
				e.printStackTrace();
			}
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), 
				STRINGS[118], new Integer[] { new Integer(e.returnCode()) });
		} catch (Exception e) {
			if (debug.on(4)) {
				e.printStackTrace();
			}
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[112], new String[] { e.toString() });
		}	

		return null;
	}
	
	/**
	 * Returns the credentials for a given Kerberos ticket.
	 * @param  tkt the ticket to read.
	 * @param  skey the key needed to read the ticket.
	 * @return  The <code> Credentials </code> for the ticket.
	 * @throws GSSException Thrown when there is an problem reading the ticket.
	 */
	public static Credentials decryptTicketCreds(Ticket tkt, EncryptionKey skey) 
		throws GSSException {
		PrincipalName cname;
		try {
			EncryptedData encData = tkt.getEncryptedPart();
			byte[] encPart = null;

			if(EncryptedData.isDesEncType(skey.getEType())) {
				// need to reset to empty if already decrypted
				byte[] tmpText = encData.decrypt(skey, 2);
				encPart = encData.reset(tmpText, true);
			} else if(EncryptedData.isAES128EncType(skey.getEType())) {
				// need to reset to empty if already decrypted
				byte[] tmpText = encData.decrypt(skey, 2);
				encPart = encData.reset(tmpText, true);
			} else if(EncryptedData.isAES256EncType(skey.getEType())) {
				// need to reset to empty if already decrypted
				byte[] tmpText = encData.decrypt(skey, 2);
				encPart = encData.reset(tmpText, true);
			} else {
				try {
					encPart = encData.decrypt(skey, 2);
				} catch (KrbException e) {
					// retry with the alternate key usage
					debug.out(4, STRINGS[32]);
					encPart = encData.decrypt(skey, 8);   
				}
			}
            	
			debug.out(4, STRINGS[35]);
            
			EncKrbCredPart encPartCred = new EncKrbCredPart(encPart);
			
			cname = encPartCred.ticketInfo[0].pname;
			PrincipalName sname = encPartCred.ticketInfo[0].sname;

			cname.setRealm(encPartCred.ticketInfo[0].prealm);
			sname.setRealm(encPartCred.ticketInfo[0].srealm);
        
			return new Credentials(
				tkt,
				cname,
				sname,
				encPartCred.ticketInfo[0].key,
				encPartCred.ticketInfo[0].flags,
				encPartCred.ticketInfo[0].authtime,
				encPartCred.ticketInfo[0].starttime,
				encPartCred.ticketInfo[0].endtime,
				encPartCred.ticketInfo[0].renewTill,
				encPartCred.ticketInfo[0].caddr);
        
		    } catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), 
				STRINGS[34], new String[] { e.toString() });
		    } catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[33], new String[] { e.toString() } );
			}
			return null;
	}
	
	/**
	 * Decrypt a KRB-CRED and return the credential contained within it.
	 * @param c The KRB-CRED object to decrypt
	 * @param skey The key used to decrypt it.
	 */ 
	private static Credentials decryptCredCreds(KRBCred c, EncryptionKey skey) 
		throws GSSException {
		
		// one and only one ticket
		if (c.tickets.length != 1) 
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				STRINGS[170], new Integer[] { new Integer(
				c.tickets.length) } );
		try {
			byte[] credInfoBytes = null;
			
			if(EncryptedData.isDesEncType(skey.getEType())) {
				try {
					byte[] tmpText = c.encPart.decrypt(skey, 14); 
					// need to reset to empty if already decrypted
					credInfoBytes = c.encPart.reset(tmpText, true);
				} catch(Exception e) {
					credInfoBytes = c.encPart.getBytes();
				}
			} else if(EncryptedData.isAES128EncType(skey.getEType())) {
				byte[] tmpText = c.encPart.decrypt(skey, 14);
				// need to reset to empty if already decrypted
				credInfoBytes = c.encPart.reset(tmpText, true);
			} else if(EncryptedData.isAES256EncType(skey.getEType())) {
				byte[] tmpText = c.encPart.decrypt(skey, 14);
				// need to reset to empty if already decrypted
				credInfoBytes = c.encPart.reset(tmpText, true);
			} else {
				credInfoBytes = c.encPart.decrypt(skey, 14);
			}
            
			debug.out(4, STRINGS[35]);
            
			EncKrbCredPart encPart = new EncKrbCredPart(credInfoBytes);
			
			PrincipalName cname = encPart.ticketInfo[0].pname;
			PrincipalName sname = encPart.ticketInfo[0].sname;
			cname.setRealm(encPart.ticketInfo[0].prealm);
			sname.setRealm(encPart.ticketInfo[0].srealm);
        
			return new Credentials(
				c.tickets[0],
				cname,
				sname,
				encPart.ticketInfo[0].key,
				encPart.ticketInfo[0].flags,
				encPart.ticketInfo[0].authtime,
				encPart.ticketInfo[0].starttime,
				encPart.ticketInfo[0].endtime,
				encPart.ticketInfo[0].renewTill,
				encPart.ticketInfo[0].caddr);
        
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), 
				STRINGS[34], new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[33], new String[] { e.toString() });			
		}
		return null;
	}

    /**
	 * Check time, temporal, client info and address in the AP-REQ
	 * authenticator
	 * @param authenticator contains AP-REQ data
	 * @param encTicketPart contains the encrypted part of the ticket.
	 */
	private void checkAuthenticator(Authenticator authenticator, EncTicketPart encTicketPart)
                                    	throws GSSException {
		KerberosTime kerberosTime = authenticator.getTime();
		PrincipalName clientName = authenticator.getClient();

		try {
			kerberosTime.setMicroSeconds(authenticator.getMicroSeconds());

			if (clientName.getRealm() == null) {
				clientName.setRealm(authenticator.getRealm());
			}
		} 
		catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), 
				STRINGS[4], new String[] {e.toString()});			
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[18],
				new String[] {e.toString()});						
		}

		PrincipalName ticketsClientName = encTicketPart.getClient();
		if (!clientName.equals(ticketsClientName)) {
			String tcn = null;
			if (ticketsClientName != null)  
				tcn = ticketsClientName.toString();
			if (tcn != null)	
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
					36, STRINGS[5],
				new String[]{clientName.toString(), tcn});
			else 
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
					36, STRINGS[10],
					new String[]{clientName.toString()});
		}
				
		if (kerberosTime.inClockSkew() == false) {
			debug.out(4, 
				STRINGS[13] + kerberosTime.toDate() + STRINGS[17]);
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
				37, STRINGS[24],
				new Date[]{kerberosTime.toDate()});
		}

		/* Validate the ticket start and end times. */
		KerberosTime startTime = encTicketPart.getStartTime();
		if (startTime == null) 
			startTime = encTicketPart.getAuthTime();
		KerberosTime currentTime = new KerberosTime(true);		
		if (startTime.greaterThanWRTClockSkew(currentTime) == true) {
			debug.out(4, STRINGS[6] + startTime.toDate() + 
				STRINGS[7] + currentTime.toDate() + STRINGS[22]);
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
				33, STRINGS[8],
				new Date[]{startTime.toDate(), currentTime.toDate()});	
		}

		if ( currentTime.greaterThanWRTClockSkew(encTicketPart.getEndTime()) == true) {
			debug.out(4, STRINGS[19] + currentTime.toDate() +  
				STRINGS[16] + encTicketPart.getEndTime().toDate() + STRINGS[23]);
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
				32, STRINGS[21],
				new Date[]{currentTime.toDate(),
				encTicketPart.getEndTime().toDate()});			
		}

		TicketFlags ticketFlags = encTicketPart.getTicketFlags();
		if (ticketFlags != null && ticketFlags.get(7)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
				33, STRINGS[14]);			
		}

		// Use the address from the channel binding to check the addresses
		// in the ticket.
		if (this.channelBinding != null) {
			HostAddress chAddress = this.channelBinding.getAddress();
			if (chAddress != null) {

				HostAddresses tktAddresses = encTicketPart.getClientAddresses();
				if(tktAddresses != null) {
					if (!tktAddresses.inList(chAddress)) {
						InetAddress tmp = null;
						try {
							tmp = chAddress.getInetAddress();
						} catch (Exception e) { }
						
						String addrString = (tmp != null) ? tmp.toString() : STRINGS[9];
						I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
							38, STRINGS[12],
							new String [] {addrString});		
					}
				}
			}
		}

		if (getReplayDetState()) {
			try {
				synchronized(replayCache) {
					replayCache.setCurrentTime(currentTime);

					if (replayCache.checkReplay(authenticator)) 
						I18NException.throwGSSException(GSSException.UNSEQ_TOKEN,
							34, STRINGS[15]);
				}
			} catch (RuntimeException re) {
				System.out.println(STRINGS[11]);
				re.printStackTrace();
				System.out.println(STRINGS[20]);
				throw re;
			}
		} 
	}
	
	/**
	 * Checks that the data in the AP-REP message matches the data sent in the 
	 * Authenticator.
	 * @param authenticator contains the data from the Authenticator message
	 * @param encAPRepPart contains the data from the EncAPRepPart message
	 */
	private void checkApRepPart(Authenticator authenticator, EncAPRepPart encAPRepPart)
								throws GSSException {
		
		KerberosTime returnedTime = encAPRepPart.getTime();
		KerberosTime originalTime = authenticator.getTime();
		
		debug.out(4, STRINGS[93] + returnedTime.toGeneralizedTimeString());	
		debug.out(4, STRINGS[98] + originalTime.toGeneralizedTimeString());	

		try {
			returnedTime.setMicroSeconds(encAPRepPart.getMicroSeconds());
			originalTime.setMicroSeconds(authenticator.getMicroSeconds());
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[29], new String[] { STRINGS[97] });	
		}
		
		// encAPRepPart.getTime() value should equal authenticator.getTime() 
		if (!returnedTime.equals(originalTime)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
				46, STRINGS[95],
				new Date[] { returnedTime.toDate(), originalTime.toDate() });			
		}
		
		// encAPRepPart.getMicroSeconds() value should equal authenticator.getMicroSeconds()
		if (encAPRepPart.getMicroSeconds() != authenticator.getMicroSeconds()) {
			debug.out(4, STRINGS[94] + encAPRepPart.getMicroSeconds() + 
				STRINGS[99] + authenticator.getMicroSeconds());	
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
				46, STRINGS[96]);			
		}
	}	

    private int minLifetime(int lifetime1, int lifetime2) throws GSSException {
		// default requested lifetime takes the other
		if (lifetime1 == GSSContext.DEFAULT_LIFETIME) 
			return lifetime2;
		if (lifetime1 < 0)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
				STRINGS[168]);
		
		return Math.min(lifetime1, lifetime2);
	}
	
	/*************************************************************************** 
	 * Computes and returns the remaining lifetime in seconds.
	 * @return An int which gives the remaining lifetime in seconds.
	 */    
	private int getRemainingLifetime() {
		if (lifetime == GSSContext.INDEFINITE_LIFETIME) 
			return GSSContext.INDEFINITE_LIFETIME;  
		// subtract elapsed seconds
		long timeRemaining = lifetime + startTimeSeconds - 
			(System.currentTimeMillis() / 1000);
		
		if (timeRemaining < 0) 
			timeRemaining = 0; // never negative
		return (int) timeRemaining;
	}

	/**************************************************************************** 
	 * Return the string representation of the context properties.
	 */  
	@Override
	public String toString() {
		String retString = ""; 
		try {
			PropertyResource propertyResource = PropertyResource.getGeneralInstance();
			String none = propertyResource.getString(STRINGS[9]);
			String credStr = null;
			String targStr = null;
			String stateStr = null;
			String lifetimeStr = null;
			String protReadyStr;
			String confStateStr;
			String credDelegStateStr;
			String integStateStr;
			String mutualAuthStateStr;
			String replayDetStateStr;
			String seqDetStateStr;
			String delegCredStr = null;
			
			if (credElement != null) 
				credStr = credElement.getName().toString();
			else credStr = none;
			if (targetName != null) 
				targStr = targetName.toString();
			else targStr = none;
			if (state == stateWaitingReply) 
				stateStr = propertyResource.getString(STRINGS[72]);
			else if (state == stateEstablished) 
				stateStr = propertyResource.getString(STRINGS[81]);
			else stateStr = propertyResource.getString(STRINGS[69]);
			if (lifetime == GSSContext.INDEFINITE_LIFETIME) 
				lifetimeStr = propertyResource.getString(STRINGS[80]);
			else if (lifetime > 0) 
				lifetimeStr = propertyResource.getFormattedString(STRINGS[75], 
					new Integer[] {new Integer(lifetime)});
			else lifetimeStr = propertyResource.getString(STRINGS[74]);
			if (isProtReady()) protReadyStr = propertyResource.getString(STRINGS[78]);
			else protReadyStr = propertyResource.getString(STRINGS[79]);
			String yesStr = propertyResource.getString(STRINGS[68]);
			String noStr = propertyResource.getString(STRINGS[82]);
			confStateStr = getConfState() ? yesStr : noStr; 
			credDelegStateStr = getCredDelegState() ? yesStr : noStr; 
			integStateStr = getIntegState() ? yesStr : noStr; 
			mutualAuthStateStr = getMutualAuthState() ? yesStr : noStr; 
			replayDetStateStr = getReplayDetState() ? yesStr : noStr; 
			seqDetStateStr = getSequenceDetState() ? yesStr : noStr; 
			try {
				GSSCredentialSpi tempCred = getDelegCred();
				if (tempCred != null) delegCredStr = tempCred.toString();
				if (delegCredStr == null) 
					delegCredStr = propertyResource.getString(STRINGS[76]);
			} catch (Exception e) {
				delegCredStr = none; // no peer cred
			}
			retString += propertyResource.getFormattedString(STRINGS[71], new Object[] {
				credStr, targStr, stateStr, lifetimeStr, protReadyStr, 
					confStateStr, credDelegStateStr, integStateStr, 
					mutualAuthStateStr, replayDetStateStr});

			retString += propertyResource.getFormattedString(STRINGS[73], new Object[] {
				seqDetStateStr, delegCredStr});
			
		} catch (Exception e) {
			debug.out(4, STRINGS[70] + e.toString());
			retString = STRINGS[77];
		}
		return retString;
	}

	/**
	 * Initializes the sequence number with a random value if it is zero.
	 * @param sequenceNumber the sequence number to initialize
	 */
	private void initSeqNumber(LocalSeqNumber sequenceNumber) {

		int lSeq = sequenceNumber.current();
		if (lSeq == 0) lSeq = (int) (Math.random() * 16384.0);
		
		sequenceNumber.init(Math.abs(lSeq));
	}

	/*****************************************************************************
	 * Checks the state of the context before any per-message operation:
	 * not disposed, ready for protection and not expired.
     */
	private void checkContext() throws GSSException {
		
		if (disposed)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, 
				STRINGS[27]);
		if (!protReady) 
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
				STRINGS[164]);
		if (getRemainingLifetime() <= 0) 
			I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0,
				STRINGS[163]);
	}

	/**************************************************************************** 
	 * Checks that delegation of Kerberos credentials to the target principal
	 * is permitted by the security manager, if one is installed.
	 * @param target - The delegation target.
	 */
	private void checkDelegPermission(Krb5GSSName target) {
		
		// No check if no Security Manager installed
		SecurityManager se = Krb5MechFactory.getSecurityManager();
		if (se == null) return;

		String delegTarget = "\"" +  target.toString() + "\"";

		String serviceRealm = target.getRealm();

		String servicePrin = STRINGS[39] + serviceRealm + "@" + 
			serviceRealm + "\"";

		se.checkPermission(new DelegationPermission(delegTarget + " " + servicePrin));
	}

	/*****************************************************************************
	 * Checks the service permission for the given service principal and action,
	 * if a security manager is installed.
	 * @param targetServiceName - Name of the service principal.
	 * @param action - The action to check.
	 */
	private void checkServicePermission(String targetServiceName, String action) {
        
		//no check if no Security Manager installed

		SecurityManager se = Krb5MechFactory.getSecurityManager();
		if (se == null) return;
		se.checkPermission(new ServicePermission(targetServiceName, action));
	}

	private EncryptionKey getEffectiveKey() {
		//
		// The initiator prefers the remote subkey, then its own subkey;
		// the acceptor prefers its own subkey, then the remote subkey.
		// Without any subkey the session key from the service ticket is used.
		//
		EncryptionKey key;
		if (this.initiator) {  // this is the initiator
			if (this.remoteSubKey != null)
				key = this.remoteSubKey;
			else
				if(     this.localSubKey != null)
					key = this.localSubKey;
				else // neither subkey exists
					key = this.sessionKey;
		} else { // this is the acceptor
			if (this.localSubKey != null)
				key = this.localSubKey;
			else
				if(     this.remoteSubKey != null)
					key = this.remoteSubKey;
				else // neither subkey exists
					key = this.sessionKey;
		}
		return key;
	}
	
	/**************************************************************************** 
	 * Returns the session key for the context.
	 */
	private EncryptionKey getSessionKey() {
		EncryptionKey retKey = null;
		if (sessionKey != null) retKey = sessionKey;
		return retKey;
	}	

	/**************************************************************************** 
	 * Builds the KRB-CRED message from the given credentials.
	 * @param addresses - Addresses for the target of the delegation.
	 * @param rcCreds  - The credentials to forward.
	 * @return The KRB-CRED message.
	 */
	private KRBCred buildKrbCred(HostAddresses addresses, Credentials rcCreds) 
		throws KrbException, UnknownHostException, Exception {
		
		Date authTime = rcCreds.getAuthTime();
		Date startTime = rcCreds.getStartTime();
		Date endTime = rcCreds.getEndTime();
		Date renewTill = rcCreds.getRenewTill();
		KrbCredInfo credInfo[] = new KrbCredInfo[1];
		credInfo[0] = new KrbCredInfo(
			rcCreds.getSessionKey(), 
			rcCreds.getClient().getRealm(), 
			rcCreds.getClient(), 
			rcCreds.getTicketFlags(),
			(authTime != null) ? new KerberosTime(authTime) : null,
			(startTime != null) ? new KerberosTime(startTime) : null,
			(endTime != null) ? new KerberosTime(endTime) : null,
			(renewTill != null) ? new KerberosTime(renewTill) : null,
	
			rcCreds.getTicket().getRealm(),

			rcCreds.getTicket().getServer(),
	
			new HostAddresses(rcCreds.getClientAddresses()));
		
		Ticket tickets[] = new Ticket[1];
		tickets[0] = rcCreds.getTicket();
		
		KerberosTime timeStamp = new KerberosTime(true);
		
		EncKrbCredPart credPart = new EncKrbCredPart(
			credInfo,
			timeStamp,
			new Integer(timeStamp.getMicroSeconds()),
			new Integer((int)timeStamp.getTime()),
			new HostAddress(),
			null);
		
		EncryptionKey skey = getSessionKey();

		EncryptedData encData;
		if(EncryptedData.isDesEncType(skey.getEType())) {
			encData = new EncryptedData(EncryptionKey.NULL_KEY,
				credPart.asn1Encode(), 14);
		} else {
			encData = new EncryptedData(skey, credPart.asn1Encode(), 
				14);
		}
		
		return new KRBCred(tickets, encData);
	}
		
	/*************************************************************************** 
     * Generates a random subkey of the same encryption type as the given key.
	 * @param encKey	The key whose type and key version number are used.
	 * @return The new encryption key.
	 * @exception Exception Thrown if there is a problem generating the key.
	 */    
	private EncryptionKey generateSubKey(EncryptionKey encKey) 
		throws Exception {
        EncryptionKey retVal = null;

		int etype = encKey.getEType();
		String algName = null;
		if(EncryptedData.isRc4HMacEncType(etype))
			algName = STRINGS[2];
		else 
			if(etype == EncryptedData.ETYPE_DES3_CBC_SHA1)
                algName = STRINGS[1];
			else 
				if (etype == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128)
					algName = STRINGS[3];
				else 
					if (etype == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
						algName = STRINGS[3];
					else
						algName = STRINGS[0];
	
		KeyGenerator keygen = KeyGenerator.getInstance(algName);
		if(etype == EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256)
			keygen.init(256, new SecureRandom());
		else if(EncryptedData.isRc4HMacEncType(etype))
			keygen.init(encKey.getBytes().length << 3, new SecureRandom());
		else
			keygen.init(new SecureRandom());

		SecretKey skey = keygen.generateKey();
		retVal = new EncryptionKey(skey.getEncoded(), etype, encKey.getKeyVersionNumber());

		return retVal;
	}	
	
	/**************************************************************************** 
	* Not supported by this mechanism.
	* @param mechs  The desired mechanisms.
	* @param cred The credential
	*/
	@Override
	public void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException {
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
			STRINGS[36]);
	}
	
	/********************************************************************************
	 * Reads in the length field of an ASN.1 DER encoded item. Short form
	 * lengths are returned as 0.
	 * @param firstByte  The first length byte that was retrieved from the input
	 *                   stream.
	 * @param buff  The input stream.
	 * @return  The length of the item.
	 */
	static int readDerLength(byte firstByte, InputStream buff) throws GSSException {
		int r = -1 ;
		
		if ((firstByte & 0x80) == 0) 
			r = 0 ;
		else {
			int n = firstByte & 0x7f;
			if (!(n >= 0 && n <= 4))
				I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, 
					STRINGS[166]);

			try {	
				r = 0;
				while( n > 0 ) {
					r <<= 8;
					r += (0xFF & buff.read());
					n--;
				}
			} catch (Exception e) {	
				I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, 
					STRINGS[166]);
			}
		}
		return r;
	}
		
	/*****************************************************************************
	 * Removes the Krb5 service ticket from the user subject.
	 * @return TRUE on success. FALSE on failure.
	 */
	private boolean removeTicketFromSubject() {
		boolean removed = false;
		if ((clientCreds != null) && !disposed) {
                
			AccessControlContext acc = AccessController.getContext();
			Subject subject = (Subject) AccessController.doPrivileged(
						new GetSubjectForRemoveAction(this, acc));
                         
			if (subject == null || subject.isReadOnly()) {
				return removed;
			}
                         
			/*
			 * Find and remove the service ticket from the user's 
			 * private credential set.
			 */
			Set privCreds = subject.getPrivateCredentials();
			synchronized (privCreds) {
				for (Object cred : privCreds) {
					if (!(cred instanceof KerberosTicket))
						continue;
                                                
					KerberosTicket ticket = (KerberosTicket)cred;

					if (ticket.getClient().toString().equals(clientCreds.getClient().toString()) &&
					ticket.getServer().toString().equals(clientCreds.getServer().toString())) {
						privCreds.remove(ticket);
						removed = true;
						break;
					}
				}
				return removed;
			}
		}
		return false;
	}
	
	/***********************************************************************
	 * See GSSContextSpi
	 */
	@Override
	public Object inquireSecContext(InquireType type)
	throws GSSException {
		if (!isEstablished()) {
			throw new GSSException(GSSException.NO_CONTEXT, -1,
				STRINGS[124]);
		}
        switch (type) {
		case KRB5_GET_SESSION_KEY:
			return new Krb5ContextKey(getEffectiveKey());
		case KRB5_GET_CONTEXT_FLAGS:
			return contextFlagsArray.clone();
		case KRB5_GET_AUTHZ_DATA:
			if (isInitiator()) {
				throw new GSSException(GSSException.UNAVAILABLE, -1, STRINGS[125]);
			}
			return (authzData == null ? null : authzData.clone());
		case KRB5_GET_AUTHTIME:
			return authTime;
		default:
			throw new GSSException(GSSException.UNAVAILABLE, -1, STRINGS[123]);
        }
	}
	
	@Override
	public void requestDelegPolicy(boolean state_flag) throws GSSException{
		if (disposed || !flagsMutable || !initiator || (state != stateInitial)) {
			;// options can no longer be set
		} else {		
			delegPolicy = state_flag;
		}
	}
	
	@Override
	public boolean getDelegPolicyState(){
		return delegPolicy;
	}
	
	public void setContextFlags(boolean [] flagsArray){
		this.contextFlagsArray = flagsArray;
	}

	public void setAuthTime(String authTime){
		this.authTime = authTime;
	}

	public void setAuthzData(AuthzEntry[] authzData){
		this.authzData = authzData;
	}

	private void storeCredsInSubject(Credentials clientCreds) {
		
		if (GSSManagerImpl.useSubjectCredsOnly()) {
			AccessControlContext acc = AccessController.getContext();
			Subject subject = (Subject) AccessController.doPrivileged(
						new GetSubjectForCredsAction(this, acc));
			if (subject == null || subject.isReadOnly()) {
				debug.out(4, STRINGS[185]);
			} else {
				KerberosKey[] kk = null;
				KerberosTicket kTkt = Krb5Util.credsToTicket(clientCreds);

				// Also need to add the service keys to the subject
				EncryptionKey[] skeys = clientCreds.getServiceKeys();
				if (skeys != null) {
					kk = new KerberosKey[skeys.length];
					for (int i = 0; i < skeys.length; i++) {
						Integer kvno = skeys[i].getKeyVersionNumber();
						kk[i] = new KerberosKey(new KerberosPrincipal(clientCreds.getClient().toString()), 
							skeys[i].getBytes(), 
							skeys[i].getEType(),
							kvno != null ? kvno.intValue() : 0);
						
					}
				}
				
				final KerberosTicket finaltkt=kTkt;
				
				final Subject fsubject = subject;
				
				AccessController.doPrivileged(
					new AddCredsTicketAction(this,
						fsubject,finaltkt));
						
				if (kk != null) {
					if (debug.on(4)) {
						debug.out(4, STRINGS[102] + kk.length + 
							STRINGS[104]);
					}
										
					int addKey = 0;
					Set privCreds = fsubject.getPrivateCredentials();
					synchronized(privCreds) {

						for (int i = 0; i < kk.length; i++) {
							if (!privCreds.add(kk[i])) {
								if (debug.on(4)) {
									debug.out(4, 
										STRINGS[106] + 
										EncryptedData.encTypeToString(kk[i].getKeyType()) + 
										STRINGS[105]);
								}
							 
							} else {
								++addKey;
							 
								if (debug.on(4)) {
									debug.out(4, STRINGS[100] + 
									EncryptedData.encTypeToString(kk[i].getKeyType()));
								}
							}
						}
						 
						if (debug.on(4)) {
							debug.out(4, STRINGS[103] + addKey + 
								STRINGS[113]);
						}
					}
				}
				debug.out(4, STRINGS[186]);							
			}
		}
	}
	
	
	static Krb5GSSName srcNameOf(Krb5Context ctx) {
		return ctx.srcName;
	}
	
	static Debug getDebug() {
		return debug;
	}
}
