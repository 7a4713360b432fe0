/*
 * Negotiates, as initiator or acceptor, one underlying GSS mechanism out of a list of candidate
 * OIDs, then hands every per-message and query call to a context for that mechanism once
 * established. The initiator sends a [0]-tagged NegTokenInit built by buildInitToken and processes
 * the [1]-tagged replies in handleTargToken. The acceptor processes both kinds of token in
 * handleInitToken and answers with [1]-tagged NegTokenResp tokens. Both roles share one
 * mechContext, which newMechContext replaces whenever another mechanism is tried, and the
 * requestFlags array, which holds the flag requests until establishment. setNegMechs must supply
 * the candidate list and the negotiation credential before the first init or accept call, and the
 * request methods work only on an initiator before that call.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSCredentialImpl;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The role is fixed by the constructor used: acceptSecContext refuses an initiator, and the
 * first-leg initSecContext refuses an acceptor.
 */
public class SPNEGOContext implements GSSContextSpi {

    // inputs
    private Provider provider;
    /**
     * Target requested by the initiator; it is null on an acceptor and after dispose.
     */
    private GSSNameSpi targetName;
    /**
     * Credential given to the constructor, checked there for usage and lifetime and used for names
     * before establishment; mech contexts draw their credentials from negCredential instead.
     */
    private GSSCredentialSpi credential;
    /**
     * Lifetime in seconds; an acceptor takes it from the credential's accept lifetime, and
     * getLifetime counts it from startTime.
     */
    private int lifetime;
    /**
     * Creation time in whole seconds since the epoch, the base of the expiry computed in
     * getLifetime.
     */
    private long startTime;
    private boolean initiator;
    /**
     * Set by dispose and checked only by the first-leg initSecContext and by acceptSecContext.
     */
    private boolean disposed;
    /**
     * Becomes true only after mechContext reports established and any MIC check has passed; every
     * per-message call is gated on it.
     */
    private boolean established;
    private boolean requestsAllowed = true; // cleared once negotiation starts

    /**
     * Shared logger created in the static block; level 4 is used for all tracing here.
     */
    private static Debug debug;
    /**
     * Compared with the string form of the peer's first mechanism OID in handleInitToken; a match
     * makes the acceptor build its real context with rawMechOidString.
     */
    private final String defaultMechOidString = strings[6];
    /**
     * OID string used for the mechanism context and its token headers when useRawMech is set.
     */
    private final String rawMechOidString = strings[5];
    /**
     * Sampled once per instance; only verifyMechListMIC reads it, while the other methods ask
     * debug.on(4) each time.
     */
    private boolean debugEnabled = debug.on(4);

    // local state copy; indexes: 0 anonymity, 1 conf, 2 deleg, 3 integ,
    // 4 mutual auth, 5 replay det, 6 sequence det
    private boolean[] requestFlags = new boolean[7];
    /**
     * Snapshot of requestFlags taken by buildInitToken before any mechanism narrows them, restored
     * before another mechanism is tried.
     */
    private boolean[] savedRequestFlags = new boolean[7];
    /**
     * Local candidate OIDs from setNegMechs. On the initiator, buildInitToken swaps the chosen one
     * to index 0, and both the list sent and the MIC use this reordered order.
     */
    private Oid[] mechs;
    /**
     * Mechanism list received in the acceptor's first token, kept so later legs check and produce
     * the MIC over the same list.
     */
    private MechTypeList peerMechList;

    /**
     * Negotiation credential; newMechContext casts it to GSSCredentialImpl and asks it for a
     * per-mechanism element.
     */
    private GSSCredential negCredential;
    /**
     * Created lazily by newMechContext from caller and reused for every mechanism tried.
     */
    private GSSManagerImpl manager;

    // state
    private GSSContextSpi mechContext;
    /**
     * Chosen mechanism; getMech reports it only once established.
     */
    private Oid negotiatedMech;
    /**
     * Set by the acceptor when the peer's first OID equals defaultMechOidString; later legs then
     * strip and re-add token headers using rawMechOidString.
     */
    private boolean useRawMech = false;
    /**
     * Given by the two-argument acceptor constructor and passed to each acceptor mech context.
     */
    private GSSContext parentContext;
    /**
     * Passed to GSSManagerImpl when manager is created, so a setCaller call after the first init
     * or accept call has no effect.
     */
    private GSSCaller caller = GSSCaller.CALLER_UNKNOWN;
    /**
     * Delegation-policy request, forwarded to the mechanism by applyRequestFlags.
     */
    private boolean delegPolicy = false;
    /**
     * Forwarded by initMech to each mech context created after it is set.
     */
    private ChannelBinding channelBinding;

    /**
     * Texts and OID strings, looked up by index in the rest of the class and filled once in the
     * static block.
     */
    private static final String[] strings;

    static {
        // The table below is turned into strings during class initialization, before any instance
        // exists, so instance field initializers such as defaultMechOidString can read strings.
        String[] encoded = {
            "*[LZ}61\"|[\027emk\032\032yg~N\034+c?}*X\"r[\027jezH", "*[LZ}61\"|[\027emk\032\032yg~N\034+vw_Y\177cm]\034\177\"q[\024n\"yU\013+vw_Yxgs_\032\177g{\032\024naw[\027bqr", "*[LZ}61\"kR\034+lz]\026\177k~N\020dl?Y\013nfzT\015bcs\032\020x\"qU\015+c?p>XQ?Y\013nfzT\015bcs", "*[LZ}61\"qUYhpz^\034evv[\025+kl\032\030}cvV\030inz\032\037dp?N\021n\"l_\025nak_\035+ozY\021jlvI\024", "*[LZ}61\"pJ\034yckS\026e\"qU\015+ci[\020gc}V\034+kq\032\015cg?Y\014ypzT\015+qk[\015n", "H%01\002M;,.\013J>7+\024H%01\010", "H%01\002M;,+\002I::1\013W9,-",
            "*[LZ}61\"kR\034+vpQ\034e\"vIYxjpH\015np?N\021jl?N\021n\"~T\027dwqY\034o\"s_\027lvw", "*[LZ}61\"|[\027emk\032\013nc{\032\026y\"{_\032dfz\032\015cg?T\034lmkS\030\177kpTY\177mt_\027", "*[LZ}61\"kR\034+apT\015nzk\032\020x\"qU\015+glN\030invI\021nf?[\027o\"|[\027emk\032\033n\"zB\011dpk_\035", "*[LZ}61\"|[\027emk\032\016ykk_Y\177jz\032\016yco\032\015dizTC+", "*[LZ}6+c|Y\034{vpHC+lp\032\032dorU\027+ozY\021jlvI\024'\"m_\023nakS\027l", "*[LZ}6+c|Y\034{vpHC+ozY\021jlvI\024+apT\015nzk\032\034xv~X\025bqw_\035", "*[LZ}6+c|Y\034{vpHC+qzT\035blx\0327neKU\022nlM_\012{",
            "*[LZ}6+c|Y\034{vpHC+ozY\021jlvI\024+apT\015nzk\032\027dv?C\034\177\"zI\015j`sS\012cg{", "*[LZ}6+c|Y\034{vpHC+qzV\034hvz^Yfg|R\030eklWY", "*[LZ}6+c|Y\034{vpHC+lz]*\177ck_Yja|_\011\177/|U\024{nzN\034o", "*[LZ}6+c|Y\034{vpHC+rz_\013+ozY\021jlvI\024+nvI\0151", "*[LZ}6+c|Y\034{vpHC+r~I\012blx\032\015cg?W\034hj~T\020xo?N\026`gq\032\015d\"kR\034+ozY\021jlvI\024", "*[LZ}6+c|Y\034{vpHC+rz_\013+my\\\034yg{\032\015cg?w\020hppI\026mv?q\034y`zH\026x\"Ps=0\"jI\020ee?q\034y`zH\026x\"I\017", "*[LZ}6+c|Y\034{vpHC+vw_Yfg|R\030eklWY{ppY\034xqz^Y\177jz\032\015dizT",
            "*[LZ}61\"qUYfg|R\030eklWYccl\032\033ngq\032\027nepN\020jvz^", "*[LZ}6+c|Y\034{vpHC+npY\030g\"r_\032ccqS\012f\"sS\012\1778", "*[LZ}6+c|Y\034{vpHC+kqN\034lpvN\000+ci[\020gc}V\034'\"oH\026hglI\020ee?W\034hjSS\012\177OVy", "*[LZ}6+c|Y\034{vpHC+vw_Yfg|R\030eklWYygkO\013eg{\032\027d\"kU\022nl", "*[LZ}6+c|Y\034{vpHC+vw_Y{gzH^x\"oH\034mgmH\034o\"r_\032ccqS\012f\"vIY\177jz\0324bamU\012ddk\0322np}_\013dq?u0O", "*[LZ}61\"zB\011nak_\035+c?t\034lVpQ\034ePzI\011+*D\013$\"\"kU\022nl", "*[LZ}61\"kR\034+ozY\021GklN4BA?S\012+ovI\012blx",
            "*[LZ}6+kqS\015bckU\0131\"i_\013bdfS\027l\"r_\032cNvI\015FK\\\032\026m\"", "*[LZ}61\"jT\022emhTYegxU\015bckS\026e\"lN\030\177g", "*[LZ}61\"q_\036dvv[\015bmq\032\013nhzY\015nf?X\000+vw_Yja|_\011\177mm", "*[LZ}61\"~Y\032nrkU\013+apW\011ggk_\035+uvN\021+c?W\034hj~T\020xo?U\015cgm\032\015ccq\032\015cg?J\013ndzH\013nf?U\027n", "*[LZ}6+kqS\015bckU\0131\"|U\027\177ggNYnqk[\033gklR\034o", "*[LZ}61\"kR\034+ozY\021jlvI\024+apT\015nzk\032\020x\"qU\015+glN\030invI\021nf?[\037\177gm\032\015cg?\\\020ecs\032\015dizT", "*[LZ}61\"|[\027emk\032\013nc{\032\015cg?O\027|p~JYbloO\015",
            "*[LZ}61\"kR\034+v~H\036nv?T\030fg?S\012+ljV\025", "*[LZ}61\"kR\034+am_\035nlkS\030g\"|[\027emk\032\033n\"jI\034o\"kUYblvN\020jvz", "*[LZ}61\"kR\034+lz]\026\177k~N\034o\"r_\032ccqS\012f\"{U\034x\"qU\015+qjJ\011dpk\032\020esjS\013nQzY:dlk_\001\177", "*[LZ}61\"qUYfg|R\030eklWYhmqN\034sv?C\034\177", "*[LZ}6+kqS\015bckU\0131\"Q_\036_mt_\027BlvNYfg|R\030eklW\0121", "Y", "*[LZ}61\"qUY~q~X\025n\"r_\032ccqS\012f",
            "*[LZ}61\"kR\034+c|Y\034{vpHYxgs_\032\177g{\032\030+ozY\021jlvI\024+vw[\015+u~IYemk\032\026mdzH\034o", "*[LZ}61\"kR\034+c|Y\034{vpHYok{\032\027dv?T\030fg?[Yfg|R\030eklW", "B+qjJ\011g{?[Ygcm]\034y\"}O\037mgm", "*[LZ}61\"pO\015{wk\032\033~dy_\013+vpUYxo~V\025+dpHY\177jz\032", "*[LZ}61\"hH\030{\"vT\015d\"kR\034+a~V\025np8IYiwy\\\034y", "*[LZ}61\"hH\030{\"oH\026ow|_\035+lp\032\026~voO\015", "Ti{k_Y\177mt_\027",
            "*[LZ}61\"|[\027emk\032\032yg~N\034+vw_Yfg|R\030eklWYhmqN\034sv", "*[LZ}61\"jT\034srzY\015nf?T\030fg?U\013+am_\035nlkS\030g\"|V\030xq", "*[LZ}61\"|[\027emk\032\030hsjS\013n\"~\032\032yg{_\027\177k~VYmmm\032\015cg?W\034hj~T\020xo", "*[LZ}61\"kR\034+am_\035nlkS\030g\"|[\027emk\032\033n\"jI\034o\"kUYja|_\011\177", "*[LZ}6+kqS\015bckU\0131\"qUYfg|R5bqkw0H\"7T\026\177\"m_\010~km_\035+dpHY\177jz\032\011ygy_\013yg{\032\024naw[\027bqr\023", "*[LZ}6+kqS\015bckU\0131\"kR\034+ozY\021jlvI\024+my\\\034yq?T\026+kqN\034lpvN\0000\"r_\032cNvI\015FK\\\032\020llpH\034o", "*[LZ}61\"zB\011nak_\035+c?t\034lVpQ\034eKqS\015+*D\012$\"\"kU\022nl"
        };
        // Each output keeps its input index, so strings[i] comes from encoded[i], and the key
        // restarts at position 0 for each entry.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // each character is XOR-ed with a repeating five-value key
            do {
                int mod;
                switch (pos % 5) {
                case 0: mod = 121; break;
                case 1: mod = 11; break;
                case 2: mod = 2; break;
                case 3: mod = 31; break;
                default: mod = 58;
                }
                chars[pos] = (char) (chars[pos] ^ mod);
                pos++;
            } while (pos < chars.length);
            // Interned so equal texts share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // debug is created after strings and before any instance initializer calls debug.on.
        debug = new Debug();
    }

    /**
     * Creates an acceptor context.
     */
    public SPNEGOContext(GSSCredentialSpi credential) throws GSSException {

        // An acceptor needs a credential with remaining accept lifetime and acceptor usage; each
        // failed check throws its own major code.
        if (credential == null) {
            throw new GSSException(GSSException.NO_CRED);
        }
        if (credential.getAcceptLifetime() <= 0) {
            throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
        }
        if (!credential.isAcceptorCredential()) {
            throw new GSSException(GSSException.NO_CRED, 0, strings[52]);
        }
        this.credential = credential;
        initiator = false;
        // The acceptor's lifetime comes from the credential, and requestLifetime cannot change it
        // because an acceptor may not make requests.
        lifetime = credential.getAcceptLifetime();
        startTime = (System.currentTimeMillis()/1000L);
    }

    /**
     * Acceptor that also records the enclosing GSSContext, which newMechContext hands to every
     * acceptor mech context it creates.
     */
    public SPNEGOContext(GSSCredentialSpi credential, GSSContext cx) throws GSSException {
        this(credential);
        parentContext = cx;
    }


    /**
     * Creates an initiator context.
     */
    public SPNEGOContext(GSSNameSpi targetName,
                           GSSCredentialSpi credential,
                           int lifetime) throws GSSException
    {

        // Initiator checks run in this order: a target name, a credential, a positive init
        // lifetime, then initiator usage.
        if (targetName == null) {
            throw new GSSException(GSSException.BAD_NAME, 0, strings[35]);
        }

        if (credential != null) {
            this.credential = credential;
        } else {
            throw new GSSException(GSSException.NO_CRED);
        }

        if (this.credential.getInitLifetime() <= 0) {
            throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
        }
        if (!this.credential.isInitiatorCredential()) {
            throw new GSSException(GSSException.NO_CRED, 0, strings[36]);
        }

        this.targetName = targetName;
        // Stored as given; getLifetime returns it unchanged until establishment.
        this.lifetime = lifetime;
        startTime = (System.currentTimeMillis()/1000L);
        initiator = true;
    }


    /**
     * Importing a context is not supported.
     */
    public SPNEGOContext(byte[] interProcessToken) throws GSSException {
        // Always throws, so a SPNEGO context can never be rebuilt from an exported token.
        throw new GSSException(GSSException.UNAVAILABLE, 0, strings[4]);
    }


    /**
     * Only reaches the manager when newMechContext first creates it, so call it before the first
     * init or accept call.
     */
    public void setCaller(GSSCaller caller) {
        this.caller = caller;
    }

    /*
     * Returns the negotiated mechanism once the context is established,
     * otherwise the SPNEGO mechanism.
     */
    @Override
    public Oid getMech() throws GSSException {

        // Before establishment callers see the SPNEGO OID even if a mechanism is already chosen.
        // On the acceptor, negotiatedMech is the peer's OID even when useRawMech made the real
        // context use rawMechOidString.
        if (established) {
                return negotiatedMech;
        } else
            return GSSManagerImpl.MECH_TYPE_SPNEGO;
    }


    /**
     * Only an established acceptor can return a delegated credential, taken from mechContext;
     * every other case throws UNAVAILABLE.
     */
    @Override
    public GSSCredentialSpi getDelegCred() throws GSSException {

        if (established && !initiator) {
            return mechContext.getDelegCred();
        }
        throw new GSSException(GSSException.UNAVAILABLE);
    }


    /**
     * Throws GSSException.NO_CONTEXT if any of the following conditions are
     * true:
     *  a) this is an acceptor initiated session
     *  b) this object has disposed itself
     */
    @Override
    public byte[] initSecContext(InputStream is, int length)
                                 throws GSSException
    {

        // Cleared first, so the request methods refuse from now on even if this call throws.
        requestsAllowed = false;

        // an init call with a null stream means it's the first leg, a
        // non-null input stream means it's a subsequent leg.
        if (is == null) {
            // The first leg needs an initiator that has not been disposed; later legs skip this
            // check.
            if (!initiator || disposed) {
                throw new GSSException(GSSException.NO_CONTEXT);
            }
            try {
                // An IOException while building the first token is reported as NO_CONTEXT, while
                // the later legs report FAILURE.
                return buildInitToken();
            } catch (IOException ie) {
                throw new GSSException(GSSException.NO_CONTEXT,
                                    0, ie.getMessage());
            } catch (GSSException ge) {
                throw ge;
            }
        } else {
            byte[] inputToken;
            try {
                // The whole stream is read regardless of length, so length only acts as a minimum.
                inputToken = readAll(is);
            } catch (IOException ie) {
                throw new GSSException(GSSException.FAILURE, 0, strings[8]);
            }

            // A token shorter than the announced length is refused and extra bytes are accepted;
            // for example, length 40 with 32 bytes read fails.
            if (inputToken.length < length)
                throw new GSSException(GSSException.FAILURE, 0, strings[7]);

            try {
                // Later legs carry the acceptor's NegTokenResp.
                return handleTargToken(inputToken);
            }  catch (IOException ie) {
                throw new GSSException(GSSException.FAILURE, 0, strings[8]);
            } catch (GSSException ge) {
                throw ge;
            }

        }
    }



    /**
     * Throws GSSException.NO_CONTEXT if any of the following conditions are
     * true:
     *  a) this is an initiator initiated session
     *  b) this object has disposed itself
     */
    @Override
    public byte[] acceptSecContext(InputStream is, int length)
                                 throws GSSException {

        requestsAllowed = false;

        // Neither an initiator nor a disposed context can accept.
        if (initiator || disposed) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }


        byte[] inputToken;
        try {
            inputToken = readAll(is);
        } catch (IOException ie) {
            throw new GSSException(GSSException.FAILURE, 0, strings[8]);
        }

        // Same minimum-length rule as in initSecContext.
        if (inputToken.length < length)
            throw new GSSException(GSSException.FAILURE, 0, strings[7]);

        try {
            DerValue ber = new DerValue(inputToken);
            // the initial token carries context tag [0], the later ones [1] (RFC 4178 4.2.2)
            if ((ber.getTag() & 0x1F) == 1) {
                // A continuation NegTokenResp is repacked as an InitNegToken with no mechanism
                // list and no flags, so handleInitToken takes its later-leg path. For example, a
                // first byte 0xA1 gives tag number 0xA1 & 0x1F = 1.
                TargNegToken resp = new TargNegToken(ber.getData());
                return handleInitToken(new InitNegToken(null, null, resp.getResponseToken(), resp.getMechListMIC()));
            }
            // Any tag number other than 0 (0xA0 & 0x1F = 0) or 1 is refused.
            if ((ber.getTag() & 0x1F) != 0)
                throw new GSSException(GSSException.FAILURE, 0, strings[55]);
            // First token: a full NegTokenInit with a mechanism list and flags.
            return handleInitToken(new InitNegToken(ber.getData()));
        }  catch (IOException ie) {
            throw new GSSException(GSSException.FAILURE, 0, strings[8]);
        } catch (GSSException ge) {
            throw ge;
        }

    }



    /**
     * Reports false before establishment even if mechContext already offers protection.
     */
    @Override
    public boolean isProtReady() {

        if (!established) {
            return false;
        } else {
            return mechContext.isProtReady();
        }
    }


    /**
     * Each wrap form delegates to mechContext and throws UNAVAILABLE until established, and again
     * after dispose, which clears established.
     */
    @Override
    public byte[] wrap(byte[] inMsg, int offset, int len, MessageProp msgProp)
                throws GSSException {

        // Check if the context is established.
        if (established) {

            return mechContext.wrap(inMsg, offset, len, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }


    @Override
    public void wrap(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException {

        // Check if the context is established.
        if (established) {

            mechContext.wrap(is, os, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }



    @Override
    public void wrap(byte[] inBuf, int offset, int len, OutputStream os,
                         MessageProp msgProp) throws GSSException {

        // Check if the context is established.
        if (established) {

            // The mechanism's token is written in one piece and flushed; a null token or a null
            // stream writes nothing.
            byte[] outMsg = mechContext.wrap(inBuf, offset, len, msgProp);

            if (outMsg != null && os != null) {
                try {
                    os.write(outMsg);
                    os.flush();
                } catch (IOException e) {
                    throw new GSSException(GSSException.FAILURE, 0, strings[10] + e.toString());
                }
            }
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }



    /**
     * Returns the number of bytes written to outBuf, or 0 when the mechanism produced nothing or
     * outBuf is null.
     */
    @Override
    public int wrap(byte[] inBuf, int offset, int len,
                             byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException {

        // Check if the context is established.
        if (!established) {
            throw new GSSException(GSSException.UNAVAILABLE, 0, strings[4]);
        }
        // Wrap and return the token
        debug.out(4, strings[46]);

        byte[] outMsg = mechContext.wrap(inBuf, offset, len, msgProp);

        if (outMsg == null || outBuf == null) {
            debug.out(4, strings[47]);
            return 0;
        }
        // Free space is outBuf.length - outOffset; a 100-byte buffer at offset 40 has 60 bytes, so
        // a 64-byte token fails and nothing is copied.
        if (outBuf.length - outOffset < outMsg.length) {
            throw new GSSException(GSSException.FAILURE, 0, strings[45] + outMsg.length + strings[48] + strings[44]);
        }
        System.arraycopy(outMsg, 0, outBuf, outOffset, outMsg.length);
        return outMsg.length;
    }



    /**
     * The unwrap forms mirror wrap: they delegate to mechContext and throw UNAVAILABLE until
     * established.
     */
    @Override
    public byte[] unwrap(byte[] inMsg, int offset, int len, MessageProp msgProp)
                throws GSSException {

        // Check if the context is established.
        if (established) {

            return mechContext.unwrap(inMsg, offset, len, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }


    @Override
    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp)
                             throws GSSException
    {

        // Check if the context is established.
        if (established) {

            mechContext.unwrap(is, os, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }


    /**
     * Reads the whole stream and unwraps it into the given buffer.
     */
    @Override
    public int unwrap(InputStream is, byte[] outBuf, int offset,
                                 MessageProp msgProp) throws GSSException {

        // Check if the context is established.
        if (!established) {
            throw new GSSException(GSSException.UNAVAILABLE);
        }

        byte[] tmpToken = null;

        try {
            // Reads to the end of the stream, so the stream must hold exactly one token.
            tmpToken = readAll(is);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, strings[34]);
        }

        // Delegates to the array form below, which checks buffer space.
        return unwrap(tmpToken, 0, tmpToken.length, outBuf, offset, msgProp);
    }



    @Override
    public int unwrap(byte[] inBuf, int offset, int len,
                               byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException {

        // Check if the context is established.
        if (!established) {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
        byte[] outMsg = mechContext.unwrap(inBuf, offset, len, msgProp);

        // As in wrap, 0 is returned when there is nothing to copy or no buffer.
        if (outMsg == null || outBuf == null) {
            return 0;
        }
        // Same space check as in wrap; the message is copied only if it fits after outOffset.
        if (outBuf.length - outOffset < outMsg.length) {
            throw new GSSException(GSSException.FAILURE, 0, strings[45] + outMsg.length + strings[48] + strings[44]);
        }
        System.arraycopy(outMsg, 0, outBuf, outOffset, outMsg.length);
        return outMsg.length;

    }


    /**
     * The state getters share one rule: before establishment they return the local flag, set by
     * the initiator's requests or copied from the peer's token by the acceptor, and afterwards the
     * mechanism's actual state. getIntegState is also read during the handshake, where it gives
     * the request as narrowed by applyRequestFlags.
     */
    @Override
    public boolean getIntegState() {

        if (!established) {
            return requestFlags[3];
        } else
            return mechContext.getIntegState();
    }


    /**
     * The getMIC and verifyMIC forms delegate to mechContext and throw UNAVAILABLE until
     * established.
     */
    @Override
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
            throws GSSException {

        // Check if the context is established.
        if (established) {

            return mechContext.getMIC(inMsg, offset, len, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    @Override
    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp)
                        throws GSSException
    {

        // Check if the context is established.
        if (established) {

            mechContext.getMIC(is, os, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    @Override
    public void verifyMIC(byte[] inToken,  int tokOffset, int tokLen,
                          byte[] inMsg,  int msgOffset, int msgLen,
                          MessageProp msgProp) throws GSSException {

        // Check if the context is established.
        if (established) {

            mechContext.verifyMIC(inToken, tokOffset, tokLen,
                                       inMsg, msgOffset, msgLen, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }


    @Override
    public void verifyMIC(InputStream  tokStream,  InputStream msgStream,
                          MessageProp msgProp) throws GSSException {

        // Check if the context is established.
        if (established) {

            mechContext.verifyMIC(tokStream, msgStream, msgProp);

        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }


    /*
     * Before establishment returns the requested confidentiality state,
     * afterwards the state of the negotiated mechanism context.
     */
    @Override
    public boolean getConfState() {

        if (!established) {
            return requestFlags[1];
        }
        else
            return mechContext.getConfState();
    }


    @Override
    public boolean getAnonymityState() {

        if (!established) {
            return requestFlags[0];
        }
        else
            return mechContext.getAnonymityState();
    }



    /**
     * Not transferable before establishment; afterwards the mechanism decides.
     */
    @Override
    public boolean isTransferable() throws GSSException  {

        if (!established) {
            return false;
        }

        return mechContext.isTransferable();
    }


    @Override
    public boolean getMutualAuthState() {

        if (!established) {
            return requestFlags[4];
        }
        else
            return mechContext.getMutualAuthState();
    }


    @Override
    public boolean getCredDelegState() {

        if (!established) {
            return requestFlags[2];
        }
        else
            return mechContext.getCredDelegState();
    }


    @Override
    public boolean getReplayDetState() {

        if (!established) {
            return requestFlags[5];
        }
        else
            return mechContext.getReplayDetState();
    }


    @Override
    public boolean getSequenceDetState() {

        if (!established) {
            return requestFlags[6];
        }
        else
            return mechContext.getSequenceDetState();
    }


    @Override
    public boolean isEstablished() {

        return established;
    }


    /**
     * Marks the context disposed and unestablished, so every per-message call then throws
     * UNAVAILABLE. The mech context is disposed and dropped, and a second call finds it null and
     * skips it.
     */
    @Override
    public void dispose() throws GSSException {

        disposed = true;
        credential = null;
        targetName = null;
        established = false;
        if (mechContext != null) {
            mechContext.dispose();
            mechContext = null;
        }
    }


    /**
     * Only the mechanism can compute the limit, so this fails until established.
     */
    @Override
    public int getWrapSizeLimit(int qop, boolean confReq, int outputSize)
                        throws GSSException {

        if (established)
            return mechContext.getWrapSizeLimit(qop, confReq, outputSize);
        else
            throw new GSSException(GSSException.UNAVAILABLE);
    }



    /**
     * Exports the mechanism's context rather than a SPNEGO one, which matches the import
     * constructor always throwing.
     */
    @Override
    public byte[] export() throws GSSException {

        if (established) {
            return mechContext.export();
        }
        throw new GSSException(GSSException.UNAVAILABLE, 0, strings[9]);
    }

    /**
     * Before establishment an initiator reports its own credential's name and an acceptor fails,
     * because the peer is not yet known.
     */
    @Override
    public GSSNameSpi getSrcName() throws GSSException  {
        if (established) {
            return mechContext.getSrcName();
        } else if (!initiator) {
            throw new GSSException(GSSException.FAILURE);
        }
        return credential.getName();
    }


    /**
     * Before establishment the initiator reports the requested target and the acceptor its own
     * credential's name.
     */
    @Override
    public GSSNameSpi getTargName() throws GSSException {
        if (established) {
            return mechContext.getTargName();
        } else if (initiator) {
            return targetName;
        } else {
            return credential.getName();
        }
    }


    @Override
    public boolean getDelegPolicyState() {

        if (!established) {
            return delegPolicy;
        }
        else
            return mechContext.getDelegPolicyState();
    }

    /**
     * After establishment the remaining lifetime is the smaller of the mechanism's value and
     * startTime + lifetime - now, all in seconds. Example: startTime 1000, lifetime 3600 and now
     * 1600 give 3000, so a mechanism value of 2000 wins. newMechContext calls this before
     * establishment and so passes the requested lifetime.
     */
    @Override
    public int getLifetime() {

        if (!established) {
            return lifetime;
        }

        // take care of inits and expirys.
        long currentTime = System.currentTimeMillis()/1000;
        long negotiatedExpiry = startTime + lifetime;
        // Zero or negative once the requested lifetime has passed.
        int effectiveLifetime = (int) (negotiatedExpiry - currentTime);

        return Math.min(mechContext.getLifetime(), effectiveLifetime);
    }

    /**
     * Each request setter writes one slot of requestFlags in the order given at that field;
     * buildInitToken later passes the flags to the mechanism through applyRequestFlags.
     */
    @Override
    public void requestAnonymity(boolean state) throws GSSException {

        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[0] = state;

    }


    @Override
    public void requestConf(boolean state) throws GSSException {

        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[1] = state;
    }


    @Override
    public void requestInteg(boolean state) throws GSSException {
        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[3] = state;
    }


    @Override
    public void requestCredDeleg(boolean state) throws GSSException {
        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[2] = state;
    }


    @Override
    public void requestMutualAuth(boolean state) throws GSSException {

        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[4] = state;
    }


    @Override
    public void requestReplayDet(boolean state) throws GSSException {

        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[5] = state;
    }

    @Override
    public void requestSequenceDet(boolean state) throws GSSException {

        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }

        requestFlags[6] = state;
    }


    /**
     * Refused with UNAUTHORIZED rather than UNAVAILABLE. The new value is what newMechContext
     * passes to the mechanism and what getLifetime counts from.
     */
    @Override
    public void requestLifetime(int lifetime) throws GSSException {

            // Only an initiator may set requests, and only before negotiation starts.
            if (!initiator || !requestsAllowed) {
                throw new GSSException(GSSException.UNAUTHORIZED);

            }

            this.lifetime = lifetime;
    }


    /**
     * Allowed until establishment; the binding is stored and applied by initMech only to mech
     * contexts created after this call.
     */
    @Override
    public void setChannelBinding(ChannelBinding binding) throws GSSException  {
        if (established) {
            throw new GSSException(GSSException.UNAVAILABLE, 0, strings[4]);
        }
        channelBinding = binding;
    }



    /**
     * Package-private and set by the code that builds the context; getProvider returns null until
     * then.
     */
    void setProvider(Provider provider) {
        this.provider = provider;
    }


    @Override
    public Provider getProvider() {
        return provider;
    }


    /*
     * set Negotiate mechanism OIDs
     */
    @Override
    public void setNegMechs(Oid[] negotiableMechs, GSSCredential
                   acceptorCredential) throws GSSException  {

        // The array is copied, so the swaps buildInitToken makes on mechs leave the caller's array
        // unchanged; a null array throws NullPointerException here.
        mechs = negotiableMechs.clone();
        // Stored as given; newMechContext and acquireCredential both read it, so it must be set
        // before the first token.
        negCredential = acceptorCredential;

    }


    /*
     * Helper function to return all the data in a stream
     */
    private byte[] readAll(InputStream is) throws IOException  {

        // Reads up to 8192 bytes per call until read returns -1; an empty stream yields an empty
        // array.
        int BLOCK = 8192; // read chunk size
        byte tmpTok[] = new byte[BLOCK];
        ByteArrayOutputStream baos;
        int readIn = 0;

        baos = new ByteArrayOutputStream(2048);

        baos.reset();
        while ((readIn = is.read(tmpTok, 0, tmpTok.length)) != -1) {

            baos.write(tmpTok, 0, readIn);
        }

        return baos.toByteArray();
    }


    /**
     * Instantiate the mech context, inquiring on the negotiation
     * credential for a real credential of the mechanism. On the
     * initiator the target name is used to create the context. The
     * channel binding set on this context goes to the mech context.
     */
    private void initMech(Oid mech) throws GSSException {
        // The channel binding is applied only after the new context exists.
        newMechContext(mech);
        if (channelBinding != null)
            mechContext.setChannelBinding(channelBinding);
    }

    /**
     * Replaces mechContext with a fresh context for mech. A credential is looked for in this
     * order: negCredential's element for the role's own usage, then its INITIATE_AND_ACCEPT
     * element, then a new credential from acquireCredential. A GSSException from a lookup or from
     * creating the context moves on to the next source.
     */
    private void newMechContext(Oid mech) throws GSSException {

        // The manager is built once per instance.
        if (manager == null) {

                try {
                manager = new GSSManagerImpl(caller);

                }

                catch (ClassCastException e) {
                        throw new GSSException(GSSException.FAILURE, 0, strings[0]);
                }
                catch (Exception e) {
                        throw new GSSException(GSSException.FAILURE, 0, strings[0]);
                }
        }

        // delete any old context
        if (mechContext != null) {
            // Only one mech context is held at a time, so the previous one is disposed before a
            // new one is made.
            mechContext.dispose();
            mechContext = null;
        }

        GSSCredentialImpl metaCred = null;
        GSSCredentialSpi  cred = null;

        try {

                // The cast is needed because getCred is called on GSSCredentialImpl.
                metaCred = (GSSCredentialImpl) negCredential;

        } catch (ClassCastException e) {
                throw new GSSException(GSSException.FAILURE, 0, strings[2]);
        }

        GSSNameImpl nameImpl = null;


        // The initiator converts the SPNEGO-level target name into a name for this mechanism,
        // canonicalizing only when no mechanism name exists yet; any failure becomes FAILURE with
        // minor code 1.
        if (initiator) {
                try {
                nameImpl = manager.createName(targetName);

                // if the mech name is not there, then canonicalize it
                if (nameImpl.getMechName(mech) == null) {

                    nameImpl.canonicalize(mech);
                }
                } catch (GSSException e) {
                        throw new GSSException(GSSException.FAILURE, 1, strings[1]);
                }

            try {
                    // check if init cred is available
                    cred =  metaCred.getCred(mech, GSSCredential.INITIATE_ONLY);
                    if (cred != null) {
                            // The target is the mechanism-specific name, and the lifetime is
                            // getLifetime(), which before establishment is the requested value.
                            mechContext = manager.createMechContext(nameImpl.getMechName(mech), cred, getLifetime(), mech);
                            return;
                    }
            } catch (GSSException e) {
                // A failed lookup or context creation falls through to the next credential source.
                cred = null;
            }

            try {
                    // check if init/accept cred is available
                    if (cred == null && (cred = metaCred.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT)) != null) {
                            mechContext = manager.createMechContext(nameImpl.getMechName(mech), cred, getLifetime(), mech);
                            return;
                    }
            } catch (GSSException e) {
                cred = null;
            }
        } else /* is acceptor */ {
            // query for an accept cred
            try {
                if ((cred = metaCred.getCred(mech, GSSCredential.ACCEPT_ONLY)) != null) {
                        // Acceptor contexts receive parentContext when the constructor was given
                        // one.
                        if (parentContext != null)
                                mechContext = manager.createMechContext(cred, mech, parentContext);
                            else
                                mechContext = manager.createMechContext(cred, mech);

                        return;
                }
            } catch (GSSException e) {
                   cred = null;
            }

            // check if init/accept cred is available
            try {
                if (cred == null && (cred = metaCred.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT)) != null) {
                        if (parentContext != null)
                                mechContext = manager.createMechContext(cred, mech, parentContext);
                            else
                                mechContext = manager.createMechContext(cred, mech);

                        return;
                }
            } catch (GSSException e) {
                   cred = null;
            }
        } // end if-else

        // Reached only when neither lookup produced a context; acquireCredential throws when no
        // credential can be created.
        if ((cred == null)) {
                cred = acquireCredential(manager, mech);
        }

        // The same context creation as above, now with the newly created credential.
        if (cred != null) {
                if (initiator) {
                        // apply the target name, and lifetime, too
                        mechContext = manager.createMechContext(nameImpl.getMechName(mech), cred, getLifetime(), mech);
                } else {
                           if (parentContext != null)
                                   mechContext = manager.createMechContext(cred, mech, parentContext);
                           else mechContext = manager.createMechContext(cred, mech);
                        }
                        return;
                }
                else
                    {
                        throw new GSSException(GSSException.FAILURE, 0, strings[3]);
                }
        }

    /**
     * Tries to create a credential for mech from the negotiation credential's names. It tries its
     * name for mech first, then its name for each of its mechanisms canonicalized to mech. The
     * first success is returned, each GSSException moves on to the next candidate, and FAILURE is
     * thrown if none succeeds.
     */
    private GSSCredentialSpi acquireCredential(GSSManagerImpl manager, Oid mech) throws GSSException {

        GSSCredentialSpi cred =  null;
        try {
            GSSNameSpi name = null;
            try {
                // Throws GSSException when negCredential has no name for mech, which sends the
                // search on to the loop.
                name = ((GSSNameImpl)negCredential.getName(mech)).getMechName(mech);
                return createCredentialFor(manager, name, mech);
            } catch (GSSException ge) {

            }
            if (cred == null) {
                // try a name taken from the credential's mechanism list
                Oid[] mechs = negCredential.getMechs();
                for (int i = 0; i < mechs.length; i++) {
                    try {
                        // Example: with mechanisms [M1, M2] and target mech T, the name for M1 is
                        // canonicalized to T and tried first, then the name for M2.
                        name =  ((GSSNameImpl) negCredential.getName(mechs[i]).canonicalize(mech)).getMechName(mech);
                        return createCredentialFor(manager, name, mech);
                    } catch (GSSException e) {
                    }
                }
            }
        } catch (ClassCastException e) {
            // A name that is not a GSSNameImpl aborts the whole search.
            throw new GSSException(GSSException.FAILURE, 0, strings[50]);
        }
        throw new GSSException(GSSException.FAILURE, 0, strings[51]);
    }

    /**
     * Creates a credential for name limited to the context's role, using getLifetime() for both
     * the init and the accept lifetime.
     */
    private GSSCredentialSpi createCredentialFor(GSSManagerImpl manager, GSSNameSpi name, Oid mech) throws GSSException {
        GSSCredentialSpi cred = null;
        int lifetime = getLifetime();
        int accLifetime = getLifetime();
        if (initiator) {
            cred = manager.createMechCredential(name, lifetime, accLifetime, GSSCredential.INITIATE_ONLY, mech);
        }
        else {
            cred = manager.createMechCredential(name, lifetime, accLifetime, GSSCredential.ACCEPT_ONLY, mech);
        }
        return cred;
    }

    /**
     * Creates mechContext directly from a given credential. The initiator path first derives the
     * target's mechanism name as newMechContext does, and a creation failure becomes FAILURE with
     * a fixed message.
     */
    private void initContextWithCred(GSSManagerImpl manager, Oid mech, GSSCredentialSpi cred) throws GSSException {

        if (initiator) {
                GSSNameImpl nameImpl = null;

                try {
                nameImpl = manager.createName(targetName);

                // if the mech name is not there, then canonicalize it
                if (nameImpl.getMechName(mech) == null)
                    nameImpl.canonicalize(mech);

                }catch (GSSException e) {
                        throw new GSSException(GSSException.FAILURE, 1, strings[1]);
                }

                try {
                        // apply the target name, and lifetime, too
                        mechContext = manager.createMechContext(nameImpl.getMechName(mech), cred, getLifetime(), mech);
                } catch (GSSException ge) {
                        throw new GSSException(GSSException.FAILURE, 0, strings[49]);
                }
        } else {
                try {
                            mechContext = manager.createMechContext(cred, mech);
                } catch (GSSException e) {
                        throw new GSSException(GSSException.FAILURE, 0, strings[49]);
                }

        }
    }


    /**
     * Builds the first initiator token. It picks the first mechanism whose context can be created
     * and can produce a first token, and moves it to the front of mechs. It then wraps the
     * mechanism token, the list, the flags and, if the mechanism is already established with
     * integrity, a MIC over the list into a NegTokenInit under context tag [0].
     */
    private byte[] buildInitToken() throws GSSException, IOException {

        boolean tryAgain;
        // Index of the mechanism last tried; -1 makes the first search start at 0.
        int nextTryMech = -1;
        byte[] nmic = null;
        byte[] genTok = null;
        DerValue token = null;

        // saving it so as to figure out which modes were turned off
        // by failed mechs

        savedRequestFlags = requestFlags.clone();

        // True when the last applyRequestFlags cleared a flag, so requestFlags must be reset
        // before the next mechanism is tried.
        boolean check = false;

        do {
            tryAgain = false;

            // reset the req flags
            if (check) {
                // Restores the flags a refusing mechanism turned off, so the next mechanism is
                // asked for all the original requests.
                requestFlags = savedRequestFlags.clone();
            }

            // The search resumes after the last index tried. Example: with mechs [A, B, C] and A
            // failing, the search returns 1 and the swap below makes [B, A, C]; if B then fails,
            // the next search starts at 2 and tries C.
            nextTryMech = findUsableMech(nextTryMech+1);

            // No mechanism could be set up, so the call fails.
            if (nextTryMech == -1) {
                throw new GSSException(GSSException.FAILURE, 0, strings[41]);
            } else if (nextTryMech > 0) {

                // so that that mech gets used
                Oid tmpMech = mechs[nextTryMech];
                // The chosen mechanism moves to index 0, the position the acceptor treats as the
                // initiator's preferred mechanism and the one handleTargToken checks the reply
                // against.
                mechs[nextTryMech] = mechs[0];
                mechs[0] = tmpMech;
            }

            // Flags this mechanism refuses are cleared in requestFlags itself, so the token below
            // advertises only what the mechanism accepted.
            check = applyRequestFlags(requestFlags);

            try {

                // A mechanism that cannot produce a first token triggers another round with the
                // next candidate.
                genTok = mechContext.initSecContext(null, 0);

                // encode inner token
                if (genTok != null)
                        genTok = (new TokenHeader(mechs[0], genTok)).asn1Encode();

            } catch (GSSException e) {
                tryAgain = true;
            }

            // The flags and the list are taken after the swap and after applyRequestFlags, so they
            // match what the chosen mechanism uses.
            ContextFlags myFlag = new ContextFlags(requestFlags);
            MechTypeList mechList = new MechTypeList(mechs);

            // getIntegState is read before establishment here, so it returns requestFlags[3]; a
            // MIC is added only when the mechanism finished in one token and integrity was kept.
            if (mechContext.isEstablished() && getIntegState()) {
                nmic = getMechListMIC();
            }

            try {
                // create token
                InitNegToken negTok = new InitNegToken(mechList, myFlag, genTok, nmic);
                // An encoding failure also retries with the next mechanism.
                token = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), negTok.encode());

            } catch (IOException e) {
                tryAgain = true;
            }

        } while (tryAgain);

        // Logs the final mechanism order sent to the peer.
        if (debug.on(4)) {
            StringBuffer msg = new StringBuffer();
            msg.append(strings[39]);
            for (int i = 0; i < mechs.length; i++)
                msg.append(strings[40] + mechs[i].toString());
            debug.out(4, msg.toString());

        }

        // token is set here, because the loop ends only after a round in which encoding succeeded.
        return token.toByteArray();
    }

    /**
     * Returns the index of the first mechanism from start onward for which initMech succeeds,
     * leaving that mechanism's context in mechContext, or -1 if none does. Failures are printed
     * only at debug level 4.
     */
    private int findUsableMech(int start) {
        int retval = -1;

        for (int i = start; i < mechs.length; i++) {
            try {

                    // Creating the context is the only test here; buildInitToken checks afterwards
                    // whether the mechanism can produce a token.
                    initMech(mechs[i]);

                    return i;
            } catch (GSSException e) {
                    if (debug.on(4))
                        e.printStackTrace();
            }
        } // end for

        return retval;
    }

    /* Handle init token */
    private byte[] handleInitToken(InitNegToken intoken) throws IOException, GSSException  {

        // get tokens/fields
        byte[] inToken = intoken.getMechToken(); // inner token
        byte[] nmic = intoken.getMechListMIC(); // neg mic
        // A null flags field leaves requestFlags unchanged, as in every later leg.
        ContextFlags cFlag = intoken.getContextFlags();
        MechTypeList mechList = intoken.getMechTypeList();

        // The acceptor copies the initiator's seven requested flags by index, so its state getters
        // report what the peer asked for until establishment.
        if (cFlag != null) {
            // set the request flags
            for (int i = 0; i < requestFlags.length; i++)
                requestFlags[i] = cFlag.isSet(i);
        }

        // A mechanism list is present only in the first token; without it this is a later leg,
        // handled after the loop with negotiatedMech.
        if (mechList != null) {
            // Kept so later legs verify and produce the MIC over the list exactly as the peer sent
            // it.
            peerMechList = mechList;

            // get the oids from the mech type list
            Oid[] inMechs = mechList.getMechTypes();

            if (debug.on(4)) {
                debug.out(4, strings[22]);
                for (int i = 0; i < mechs.length; i++)
                    debug.out(4, mechs[i].toString());
                debug.out(4, strings[17]);
                for (int i = 0; i < inMechs.length; i++)
                    debug.out(4, inMechs[i].toString());

            }

            // agreed indexes the peer's list: 0 means the peer's first choice, whose optimistic
            // token may be used, a positive value means a later common mechanism, and -1 means no
            // agreement.
            int agreed = -1;

            // agreed never reaches inMechs.length, so the loop leaves only by returning or
            // throwing; the first pass starts at index 0.
            while (agreed < inMechs.length) {

                // start is one past the previous agreed value. A failure with agreed 0 resumes at
                // 1, and setting agreed to inMechs.length - 1 makes start equal to the length, so
                // nothing is found and the peer is rejected.
                int start = agreed + 1;

                // compare mechlists: check if the desired mech is agreed upon
                // else look for another
                agreed = -1;

                // Reads the local mechs, so setNegMechs must have been called.
                List<Oid> svrList = Arrays.asList(mechs);

                // On the first pass, a peer whose first OID equals defaultMechOidString is
                // accepted without checking the local list. Otherwise, and on every later pass,
                // the first peer mechanism from start that is also local and is not SPNEGO itself
                // wins.
                if (!inMechs[0].toString().equals(defaultMechOidString) || start != 0) {
                    for (int i = start; i < inMechs.length;  i++)
                        if (svrList.contains(inMechs[i]) &&
                                !(inMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)))
                        {
                            agreed = i;
                            break;
                        }
                } else {
                    if (debug.on(4))
                        debug.out(4, strings[25]);
                    agreed = 0;
                }

                // The peer's first choice was taken, so its optimistic mechanism token, if any, is
                // processed now.
                if (agreed == 0) {
                    byte[] outToken = null;
                    byte[] outMic = null;

                    try {
                        if (inMechs[0].toString().equals(defaultMechOidString)) {
                            debug.out(4, strings[19]);
                            // Records that the context runs under rawMechOidString, so later legs
                            // rewrap with that OID.
                            useRawMech = true;
                            initMech(new Oid(rawMechOidString));
                        } else {
                            initMech(inMechs[0]);
                        }

                        // With no optimistic token, the mechanism is asked for an acceptor-first
                        // token from empty input.
                        if (inToken == null) {
                            try {
                                outToken = mechContext.acceptSecContext(null, 0);

                                if (outToken != null) {
                                    if (useRawMech)
                                        outToken = (new TokenHeader(new Oid(rawMechOidString),
                                                                outToken)).asn1Encode();
                                    else
                                        outToken = (new TokenHeader(inMechs[0],
                                                                outToken)).asn1Encode();
                                }
                            } catch (GSSException ge) {
                                if (debug.on(4))
                                    ge.printStackTrace();
                                if (ge.getMajor() == GSSException.DEFECTIVE_TOKEN
                                        || ge.getMajor() == GSSException.FAILURE)
                                    agreed = -1;
                                outToken = null;
                            }
                        } else {
                            // Strips the initiator's token header before passing the inner token
                            // to the mechanism.
                            byte[] mechToken = (new TokenHeader(inToken, true)).getMechToken();
                            debug.out(4, strings[18]);
                            outToken = mechContext.acceptSecContext(new ByteArrayInputStream(mechToken), mechToken.length);
                            debug.out(4, strings[20]);

                            if (outToken != null) {
                                if (useRawMech)
                                    outToken = (new TokenHeader(new Oid(rawMechOidString),
                                                                outToken)).asn1Encode();
                                else
                                    outToken = (new TokenHeader(inMechs[0],
                                                                outToken)).asn1Encode();
                            } else {
                                debug.out(4, strings[24]);
                            }
                        }
                        // Recorded even when the context runs under rawMechOidString.
                        negotiatedMech = inMechs[0];
                    } catch (GSSException e) {
                        if (debug.on(4))
                            e.printStackTrace();
                        // Other errors resume the search at the next peer mechanism;
                        // DEFECTIVE_TOKEN or FAILURE ends it with a reject, as traced at start.
                        if (e.getMajor() != GSSException.DEFECTIVE_TOKEN
                                && e.getMajor() != GSSException.FAILURE)
                            continue;
                        agreed = inMechs.length - 1; // search no further: reject
                        continue;
                    }

                    // With integrity, the peer's MIC over its list is checked when one was sent,
                    // and otherwise a MIC is computed. A verify failure is treated like a failed
                    // token, and a failure to compute resumes the search.
                    if (mechContext.isEstablished()) {
                        if (mechContext.getIntegState()) {
                            debug.out(4, strings[23]);
                            // The list is re-encoded from the parsed peer list.
                            byte[] in = mechList.encode();
                            if (nmic != null) {
                                try {
                                    mechContext.verifyMIC(nmic, 0, nmic.length, in, 0, in.length, new MessageProp(true));
                                } catch (GSSException e) {
                                    if (debug.on(4))
                                        e.printStackTrace();
                                    if (e.getMajor() != GSSException.DEFECTIVE_TOKEN
                                            && e.getMajor() != GSSException.FAILURE)
                                        continue;
                                    agreed = inMechs.length - 1; // search no further: reject
                                    continue;
                                }
                            } else {
                                try {
                                    outMic = mechContext.getMIC(in, 0, in.length, null);
                                } catch (Exception e) {
                                    if (debug.on(4))
                                        e.printStackTrace();
                                    continue;
                                }
                            }
                        }
                        // In the first leg this is the only place that establishes, after any MIC
                        // check has passed.
                        established = true;
                    }

                    int state;
                    // State 0 when established and 1 when more legs are needed, and the reply
                    // names the peer's first mechanism. These are RFC 4178 negState values, with 2
                    // used below for reject.
                    if (established) {
                        debug.out(4, strings[12]);
                        state = 0;
                        debug.out(4, strings[16]);
                        // An established first-leg reply carries no MIC field.
                        outMic = null;
                    } else {
                        debug.out(4, strings[14]);
                        state = 1;
                    }

                    try {
                        byte[] ntoken = new TargNegToken(new Integer(state), inMechs[0], outToken, outMic).encode();
                        // add the mandatory constructed tag before returning.
                        DerValue mytoken = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), ntoken);
                        debug.out(4, strings[13]);
                        return mytoken.toByteArray();
                    } catch (IOException e) {
                        // An encoding failure resumes the search at the next peer mechanism.
                        continue;
                    }
                }

                // A later common mechanism was chosen, so the peer's optimistic token belongs to
                // another mechanism and is not processed. The reply is always incomplete (1) and
                // names the chosen mechanism, so the initiator restarts with it.
                if (agreed > 0) {
                    try {
                        initMech(inMechs[agreed]);

                        byte[] outToken;
                        try {
                            // The mechanism may open with an acceptor token; a failure just sends
                            // no token.
                            outToken = mechContext.acceptSecContext(null, 0);
                            // Only the raw-mechanism case gets a token header here; useRawMech is
                            // set only on the agreed == 0 path.
                            if (outToken != null && useRawMech)
                                outToken = (new TokenHeader(new Oid(rawMechOidString),
                                                             outToken)).asn1Encode();
                        } catch (GSSException e) {
                            outToken = null;
                        }

                        byte[] ntoken = new TargNegToken(new Integer(1),
                                                inMechs[agreed], outToken, null).encode();
                        // add the mandatory constructed tag before returning.
                        DerValue token = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), ntoken);

                        // Recorded only after the reply has been encoded.
                        negotiatedMech = inMechs[agreed];
                        debug.out(4, strings[15] + inMechs[agreed]);
                        return token.toByteArray();

                    } catch (Exception e) {
                        // Any failure, including one from initMech, resumes the search after this
                        // index.
                        continue;
                    }
                }

                // No common mechanism: the reply has state 2 and no mechanism, any context created
                // during the search is dropped, and the context stays unestablished.
                if (agreed == -1) {
                    // reject the negotiation
                    byte[] toksend = new TargNegToken(new Integer(2), null, null, null).encode();
                    DerValue ctoken = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), toksend);

                    negotiatedMech = null;
                    if (mechContext != null) {
                        mechContext.dispose();
                        mechContext = null;
                    }
                    established = false;

                    debug.out(4, strings[11]);

                    return ctoken.toByteArray();
                }
            } // end while
            return null;
        }

        // In a later leg a mechanism must already have been chosen in the first leg.
        if (negotiatedMech == null)
            throw new GSSException(GSSException.FAILURE, 0, strings[21]);

        byte[] outMic = null;
        byte[] outToken;
        // When the context runs under rawMechOidString, the peer's token header is removed before
        // the mechanism processes it and re-added afterwards; otherwise the token goes to the
        // mechanism unchanged.
        if (useRawMech) {
            byte[] mechToken = (new TokenHeader(inToken, true)).getMechToken();
            byte[] ntk = mechContext.acceptSecContext(new  ByteArrayInputStream(mechToken), mechToken.length);
            outToken =  (new TokenHeader(new Oid(rawMechOidString), ntk)).asn1Encode();
        } else
            outToken = mechContext.acceptSecContext(new  ByteArrayInputStream(inToken), inToken.length);

        // On establishment with integrity, the peer's MIC over its original list is checked when
        // present, and a MIC over the same list is always added to the reply; a failed check
        // throws from verifyMIC.
        if (mechContext.isEstablished()) {
            if (mechContext.getIntegState()) {
                if (nmic != null) {
                    byte[] in = peerMechList.encode();
                    mechContext.verifyMIC(nmic, 0, nmic.length, in, 0, in.length, new MessageProp(true));
                }
                byte[] in = peerMechList.encode();
                outMic = mechContext.getMIC(in, 0, in.length, null);
            }
            established = true;
        }
        // With neither a token nor a MIC there is nothing to send, and the caller gets null.
        if (outToken == null && outMic == null)
            return null;
        // add the mandatory constructed tag before returning.
        return new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                new TargNegToken(null, null, outToken, outMic).encode()).toByteArray();
    }


    /**
     * Processes the acceptor's NegTokenResp on the initiator. With a negState the reply completes,
     * redirects or rejects the negotiation; without one it continues the chosen mechanism's
     * exchange. Returns the next [1]-tagged token, or null when nothing more is sent.
     */
    private byte[] handleTargToken(byte[] targTok) throws IOException, GSSException {

        // Example: a first byte 0xA1 gives tag number 1, while 0xA0, a NegTokenInit, is refused.
        DerValue ber = new DerValue(targTok);
        // the response token carries context tag [1]
        if ((ber.getTag() & 0x1F) != 1) {
            // Thrown as IOException, so initSecContext reports FAILURE.
            throw new IOException(strings[26]);
        }

        DerInputStream dis = ber.getData();
        TargNegToken ttok = new TargNegToken(dis);

        byte[] inToken;
        byte[] outToken = null;
        DerValue token;
        byte[] nmic;
        Integer intStatus;

        inToken = ttok.getResponseToken();
        nmic = null;
        // negState follows RFC 4178: 0 accept-completed, 1 accept-incomplete, 2 reject; any other
        // value, including 3, gives BAD_STATUS.
        if ((intStatus = ttok.getNegResult()) != null) {

            switch (intStatus.intValue()) {
                case 0:
                        setNegotiatedMech(ttok.getSupportedMech());

                        // Completion is accepted only for the mechanism already running, which
                        // buildInitToken placed at mechs[0].
                        if (!negotiatedMech.equals(mechs[0])) {
                                throw new GSSException(GSSException.FAILURE, 0, strings[31]);
                        }

                        if (inToken != null) {

                            // The final mechanism token arrives with a header that is stripped
                            // first, and afterwards the mechanism must be established.
                            byte[] mechToken = (new TokenHeader(inToken, true)).getMechToken();
                            mechContext.initSecContext(new ByteArrayInputStream(mechToken), mechToken.length);
                            if (! mechContext.isEstablished())
                                    throw new GSSException(GSSException.FAILURE, 0, strings[33]);

                            // established is not yet set, so getIntegState returns
                            // requestFlags[3]; verifyMechListMIC lets a missing MIC pass only when
                            // the preferred mechanism was chosen.
                            if (getIntegState()) {
                                    debug.out(4, strings[28] + ttok);
                                    verifyMechListMIC(ttok.getMechListMIC());
                            }
                            debug.out(4, strings[32]);
                            established = true;
                        } else {
                            // With no final token the context becomes established without checking
                            // the mechanism's state or a MIC.
                            established = true;
                        }
                        return null;
                case 1:
                        setNegotiatedMech(ttok.getSupportedMech());

                        // The acceptor chose a different mechanism from the list: its context is
                        // created, the original flags are restored and applied, and its first
                        // token is sent.
                        if (!negotiatedMech.equals(mechs[0])) {
                                initMech(negotiatedMech);
                                // Reset from the snapshot because the flags were narrowed for the
                                // first mechanism.
                                requestFlags = savedRequestFlags.clone();
                                // a NegTokenResp carries no reqFlags
                                applyRequestFlags(savedRequestFlags);

                                outToken = mechContext.initSecContext(null, 0);

                        } else {
                                // Same mechanism: the header is stripped and its exchange
                                // continues, which expects a response token here.
                                byte[] mechToken = (new TokenHeader(inToken, true)).getMechToken();
                                outToken = mechContext.initSecContext(new  ByteArrayInputStream(mechToken), mechToken.length);
                        }
                        // A MIC is sent once the mechanism is established with integrity.
                        if (mechContext.isEstablished() && getIntegState()) {
                                nmic = getMechListMIC();
                        }
                        token = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), new TargNegToken(null, null, outToken, nmic).encode());
                        return token.toByteArray();
                // The acceptor rejected every offered mechanism.
                case 2:
                        throw new GSSException(GSSException.FAILURE, 0, strings[30]);
                default:
                    throw new GSSException(GSSException.BAD_STATUS, 0, strings[29]);
            }// end switch status

        }

        // no status: this is a continuation of the negotiated mechanism
        if (inToken != null) {

            // Without a negState the token goes to the mechanism as received, with no header
            // processing.
            outToken = mechContext.initSecContext(new  ByteArrayInputStream(inToken), inToken.length);

            // Non-null output means another leg is needed.
            if (outToken != null) {

                if (mechContext.isEstablished() && getIntegState()) {
                    nmic = getMechListMIC();
                }

                token = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                    (byte) 1), new TargNegToken(null, null, outToken, nmic).encode());

                return token.toByteArray();
            }
            /* this is the last leg, so establish context and return null */
            if (mechContext.isEstablished()) {
                // On this last leg with integrity the acceptor's MIC is mandatory and must verify;
                // a mechanism still not established is a failure.
                if (getIntegState()) {
                    byte[] mic;
                    if ((mic = ttok.getMechListMIC()) == null)
                        throw new GSSException(GSSException.FAILURE, 0, strings[27]);

                    verifyMechListMIC(mic);
                }
                established = true;
                return null;
            }
            throw new GSSException(GSSException.FAILURE, 0, strings[33]);
        }

        // With no status and no token, only the acceptor's MIC is checked before establishment.
        verifyMechListMIC(ttok.getMechListMIC());
        established = true;
        return null;
    }


    /**
     * Checks the peer's MIC over the DER-encoded local mechs list in its current order. A missing
     * MIC passes when integrity is off or the chosen mechanism is mechs[0], and a present MIC is
     * ignored when integrity is off. Otherwise verifyMIC throws on a mismatch.
     */
    private void verifyMechListMIC(byte[] mic) throws GSSException {

        if (mic == null) {

                // the MIC may only be omitted when the preferred mechanism was chosen
                if (mechContext.getIntegState() && !mechs[0].equals(negotiatedMech)) {
                        throw new GSSException(GSSException.FAILURE, 0, strings[27]);
                }
                if (debugEnabled) debug.out(4, strings[53]);
                return;
        } else if (!mechContext.getIntegState()) {

            if (debugEnabled) debug.out(4, strings[54]);
            return;
        } else {

            byte[] mechList = null;

            try {
                // Encoded from the same mechs array, in the same order, that buildInitToken sent.
                mechList = (new MechTypeList(mechs)).encode();
            } catch (IOException e) {
                throw (new GSSException(GSSException.FAILURE, 0, e.toString()));
            }

            mechContext.verifyMIC(mic, 0, mic.length, mechList, 0, mechList.length, new MessageProp(true));
        }
    }


    /**
     * Computes a MIC over the DER encoding of mechs, so both sides cover the list as sent; callers
     * invoke it only once mechContext is established with integrity.
     */
    private byte[] getMechListMIC() throws GSSException {
        byte[] mechList = null;

        try {
                mechList = (new MechTypeList(mechs)).encode();
        } catch (IOException e) {
                throw (new GSSException(GSSException.FAILURE, 0, e.toString()));
        }

        return mechContext.getMIC(mechList, 0, mechList.length, null);

    }


    /**
     * Passes the request flags to the mech context; a requested flag the
     * mech context refuses is cleared. Returns true if any flag was cleared.
     */
    private boolean applyRequestFlags(boolean[] requestFlags) {

        // Cleared flags are written back into the array given, so callers see the narrowed set.
        // Example: if the mechanism refuses requestConf(true), requestFlags[1] becomes false and
        // true is returned; a refused false request changes nothing.
        boolean ret_val = false;

        try {
            mechContext.requestAnonymity(requestFlags[0]);
        } catch (GSSException ge) {
            if (requestFlags[0]) {
                 requestFlags[0] = false;
                 ret_val = true;
             }
        }
        try {
            mechContext.requestConf(requestFlags[1]);
        } catch (GSSException ge) {
            if (requestFlags[1]) {
                 requestFlags[1] = false;
                 ret_val = true;
             }
        }
        try {
            mechContext.requestCredDeleg (requestFlags[2]);
        } catch (GSSException ge) {
            if (requestFlags[2]) {
                 requestFlags[2] = false;
                 ret_val = true;
             }
        }
        try {
            mechContext.requestInteg(requestFlags[3]);
        } catch (GSSException ge) {
            if (requestFlags[3]) {
                 requestFlags[3] = false;
                 ret_val = true;
             }
        }
        try {
            mechContext.requestMutualAuth (requestFlags[4]);
        } catch (GSSException ge) {
            if (requestFlags[4]) {
                 requestFlags[4] = false;
                 ret_val = true;
             }
        }
        try {
            mechContext.requestReplayDet(requestFlags[5]);
        } catch (GSSException ge) {
            if (requestFlags[5]) {
                 requestFlags[5] = false;
                 ret_val = true;
             }
        }
        try {
            mechContext.requestSequenceDet(requestFlags[6]);
        } catch (GSSException ge) {
            if (requestFlags[6]) {
                 requestFlags[6] =  false;
                 ret_val = true;
             }
        }

        // The delegation policy does not affect the returned result; a refusal is only printed.
        try {
            mechContext.requestDelegPolicy(delegPolicy);
        } catch (GSSException ge) {
            ge.printStackTrace();
        }


        return ret_val;
    }

    /**
     * Checks that the acceptor's chosen mechanism is non-null and is one of the local candidates;
     * negotiatedMech is assigned before these checks.
     */
    private void setNegotiatedMech(Oid negOid) throws GSSException {

        negotiatedMech = negOid;

        if (negotiatedMech == null)
            throw new GSSException(GSSException.FAILURE, 0, strings[43]);

        List<Oid> mechList = new ArrayList<Oid>(Arrays.asList(mechs));

        if (! mechList.contains(negotiatedMech))
            throw new GSSException(GSSException.BAD_MECH, 0, strings[42]);

    }

    @Override
    public Object inquireSecContext(InquireType type)
        throws GSSException {
        // The mech context exists from the first leg on, so inquiry works before establishment;
        // before the first leg and after dispose it throws NO_CONTEXT.
        if (null == mechContext) {
            throw new GSSException(GSSException.NO_CONTEXT, -1, strings[38]);
        }
        return mechContext.inquireSecContext(type);
    }

    /**
     * Initiator-only like the other requests; applyRequestFlags sends the value, and
     * getDelegPolicyState reports it until establishment.
     */
    @Override
    public void requestDelegPolicy(boolean state) throws GSSException {

        // Only an initiator may set requests, and only before negotiation starts.
        if (!initiator || !requestsAllowed) {
            throw new GSSException(GSSException.UNAVAILABLE);

        }
        delegPolicy = state;
    }

}
