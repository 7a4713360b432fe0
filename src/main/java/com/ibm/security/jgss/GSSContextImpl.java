/*
 * Wraps a mechanism-level GSSContextSpi behind the GSS-API context interface, handling credential
 * selection, lifetime bookkeeping, token framing and the list of negotiable mechanisms before
 * delegating the real work. An initiator is set up completely in its constructor through
 * initialize, which picks a credential element, resolves a mechanism name for the peer and creates
 * the mechanism context. An acceptor defers that work to its first acceptSecContext call, where
 * the mechanism is taken from the incoming token header. Token exchange adds or strips TokenHeader
 * framing, except that SPNEGO tokens after the first pass unframed when RFC 2478 behavior is off.
 * Per-message and query methods first go through checkUsable, and dispose drops every reference so
 * that later calls fail.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class GSSContextImpl
        implements ExtendedGSSContext {
    /**
     * Factory for credentials, names and mechanism contexts; dispose sets it to null.
     */
    private GSSManagerImpl manager;
    /**
     * Null until initialize (initiator) or the first acceptSecContext (acceptor) creates it, and
     * null again after dispose; checkUsable rejects a null value.
     */
    private GSSContextSpi mechContext;
    private GSSCredentialImpl credential;
    /**
     * Mechanism-specific element of credential for the chosen mechanism, picked by usage with a
     * fall back to INITIATE_AND_ACCEPT.
     */
    private GSSCredentialSpi credentialSpi;
    private GSSNameSpi mechName;
    private ChannelBinding channelBinding;
    /**
     * Granted lifetime in seconds, -1 until computed; Integer.MAX_VALUE is treated as unlimited by
     * getRemainingLifetime.
     */
    private int lifetime;
    /**
     * Seconds since the epoch, set at the end of initialize for both roles, so an acceptor's
     * lifetime is counted from construction rather than from its first token.
     */
    private long startTime;
    private Oid mech;
    private final Oid defaultMech;
    private boolean initiator;
    private boolean disposed;
    private final int usageInitiateAndAccept = 0;
    private final int usageInitiateOnly = 1;
    /**
     * 0 until a mechanism context exists, then 1; acceptSecContext uses it to tell the first token
     * from later ones and toString uses it to pick the state message.
     */
    private int state;

    private static Debug debug;
    /**
     * Credential and mechanism list recorded by setNegMechs; they are passed to the mechanism
     * context on the first initSecContext or first acceptSecContext call.
     */
    private GSSCredential negCredential = null;
    private Oid[] negMechs = null;

    /**
     * Only ever moved from 0 to 1, under the instance lock, so exactly one initSecContext call is
     * treated as the first.
     */
    private int initCount = 0;
    /**
     * Message table read by position, filled once by the static initializer below.
     */
    private static final String[] strings;

    // The string table is stored scrambled and decoded once when the class is loaded.
    static {
        String[] encoded = {
                ";DS[u6Y_\034},_Y:r4I", ";DS[r7cY\026R9]N", ";DS[r7}N\026t\033_E\001y D", ";DS[};SN\005h7Bd\033p!", ";DS[\177*UO0d(YY\020x", ";DS[q=SC8u+]J\001\1770", ";DS[r7sY\020x\036_Y8y;X", ";DS[k*Y_\020Z9YG\020x", "x\020\013U", "\026UL\032h1QI\031yx]N\026t9^B\006q+\012!",
                ";DS[q=SC;s,yE6n=T", ";DS[r7~N\022Q=SC\006", ";DS[x1CJ\027p=T", ";DS[l*__;s,bN\024x!", ";DS[p1VN\001u5Ub\033x=VB\033u,U", ";DS[p1VN\001u5Ue\032r=", ";DS[y6QI\031y<", ";DS[r7tN\031y?sY\020x", ";DS[i6[E\032k6", "\037cx6s6DN\015h\021][\0312,_x\001n1^LUz9YG\020xb\020",
                "\037cx6s6DN\015h\021][\031", ";DS[o,Q_\020U6Y_\034}4YQ\020x", ";DS[o,Q_\020Y+DJ\027p1CC\020x", ";DS[x=CH\007u:U\032", ";DS[l*__'y9TR", ";DS[p1VN\001u5Ux\020\1777^O\006", ";DS[x=CH\007u:U\031", ";DS[o,Q_\020R=G", ";DS[y @B\007y<", ";DS[x1C[\032o=T",
                ";DS[r7Db\033u,YJ\031u\"UO", ";DS[~9T\177\032w=^i\000z>UY", ";DS[r-\\G!s3UE", "1^B\001O=Sh\032r,US\001&x^DUs-D[\000hxDD\036y6", "t\020D\023z+U_U", "1^B\001O=Sh\032r,US\001&x_^\001l-D\013\001s3UEUp=^L\001tx", "1^B\001O=Sh\032r,US\00141^[\000hx\\N\033{,X\013", ";DS[r7dJ\007{\026QF\020", "-^\\\007}(\030B\033l-D\013\031y6W_\035<", "q",
                ";DS[~9Tg\034z=DB\030y", ";DS[r7uS\005s*D", "1^B\001O=Sh\032r,US\001&x]N\026t9^B\006qxBN\001i*^N\021<6_\013\001s3UE", "1^B\001O=Sh\032r,US\001&xVB\007o,\020H\024p4\020\026U", "1^B\001O=Sh\032r,US\001&x]N\026t9^B\006qxDD\036y6\020G\020r?DCU", "\033BN\021y6DB\024pxEX\024{=\012\013", "\033BN\024h1^LU}x]N\026t9^B\006qx^J\030yxVD\007<", ",XNUo-@[\031u=T\013\026n=TN\033h1QG", ";DS[z7BN\034{6sY\020x", "xEX\034r?\020",
                ";DS[\177*UO;s\026QF\020", "t\020E\024q=\020_\014l=\020", "9SH\020l,_Y", "1^B\001u9DD\007", ";DS[r-\\G%y=B", "t\020F\020\1770QE\034o5\020", "\033BN\024h1^LU}xCN\026i*Y_\014<;_E\001y D\013\024ox", "\031SZ\000u*YE\022<,XNUx=VJ\000p,\020J\026\177=@_\032nxSY\020x=^_\034}4", ";DS[\177*UO6}6^D\001];SN\005h", ";DS[\177*UO6}6^D\001U6Y_\034},U",
                ",XNUx=VJ\000p,\020H\007y<UE\001u9\\", "\031SZ\000u*YE\022<,XNUx=VJ\000p,\020B\033u,YJ\001s*\020H\007y<UE\001u9\\"
        };
        // Every entry is decoded eagerly so later lookups are plain array reads.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        // Debug is created after the table, so the table is already filled when debug output first
        // uses it.
        debug = new Debug();
    }

    /**
     * XORs each character with a key that cycles through five values by position, for example
     * index 7 gives 7 % 5 = 2 and so key 43; the result is interned so equal entries share one
     * instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        // the first character is always processed, even for very short input
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Initiator constructor: resets the fields and then lets initialize build the credential
     * element, peer mechanism name and mechanism context.
     */
    GSSContextImpl(GSSManagerImpl gssManager, GSSName peerName, Oid mechOid, GSSCredential cred, int requestedLifetime)
            throws GSSException {
        this.mechContext = null;
        this.credential = null;

        this.credentialSpi = null;

        this.mechName = null;

        this.manager = null;

        this.channelBinding = null;

        this.lifetime = -1;

        this.startTime = 0L;

        this.mech = null;

        this.defaultMech = GSSManagerImpl.getKrb5Mech();

        this.initiator = true;

        this.disposed = false;

        this.state = 0;
        // A null mechanism falls back to the Kerberos mechanism reported by GSSManagerImpl.
        if (mechOid == null) {
            mechOid = this.defaultMech;
        }

        initialize(gssManager, true, peerName, mechOid, cred, requestedLifetime);
    }


    /**
     * Acceptor constructor: no peer, mechanism or lifetime is given, because the mechanism is
     * learned from the first incoming token.
     */
    GSSContextImpl(GSSManagerImpl gssManager, GSSCredential cred)
            throws GSSException {
        this.mechContext = null;
        this.credential = null;

        this.credentialSpi = null;

        this.mechName = null;

        this.manager = null;

        this.channelBinding = null;

        this.lifetime = -1;

        this.startTime = 0L;

        this.mech = null;

        this.defaultMech = GSSManagerImpl.getKrb5Mech();

        this.initiator = true;

        this.disposed = false;

        this.state = 0;

        initialize(gssManager, false, null, null, cred, 0);
    }


    /**
     * Building a context from an inter-process token is not supported: after the fields are reset
     * this constructor always throws UNAVAILABLE, matching export.
     */
    GSSContextImpl(GSSManagerImpl gssManager, byte[] interProcessToken)
            throws GSSException {
        this.mechContext = null;
        this.credential = null;

        this.credentialSpi = null;

        this.mechName = null;

        this.manager = null;

        this.channelBinding = null;

        this.lifetime = -1;

        this.startTime = 0L;

        this.mech = null;

        this.defaultMech = GSSManagerImpl.getKrb5Mech();

        this.initiator = true;

        this.disposed = false;

        this.state = 0;

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[41]);
    }


    /**
     * Shared setup for both roles: it settles the credential and checks its usage for either role,
     * but only an initiator goes on to create the mechanism context and move state to 1.
     */
    private void initialize(GSSManagerImpl gssManager, boolean asInitiator, GSSName peerName, Oid mechOid, GSSCredential cred, int requestedLifetime)
            throws GSSException {
        this.manager = gssManager;

        debug.out(Debug.OPTS_CAT_CONTEXT, strings[56] + (asInitiator ? strings[53] : strings[52]) + strings[49] + ((cred != null) ? strings[47] : strings[60]));

        // With no credential supplied, a default one with the usage matching the role is created
        // through the manager.
        if (cred == null) {
            GSSCredential newCredential;
            if (asInitiator) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[61]);
                // The requested lifetime and mechanism are passed so the default credential is
                // created for that mechanism with initiate-only usage.
                newCredential = gssManager.createCredential(null, requestedLifetime, mechOid, GSSCredential.INITIATE_ONLY);

            } else {

                debug.out(Debug.OPTS_CAT_CONTEXT, strings[57]);
                newCredential = gssManager.createCredential(GSSCredential.ACCEPT_ONLY);
            }


            this.credential = (GSSCredentialImpl) newCredential;
        } else {

            // Other GSSCredential implementations are rejected, because getCred on
            // GSSCredentialImpl is needed to pick a mechanism element.
            if (!(cred instanceof GSSCredentialImpl))
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[48]);

            this.credential = (GSSCredentialImpl) cred;

            if (this.credential.getName() == null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[50]);
            }


            // INITIATE_AND_ACCEPT passes both checks below; only the single usage opposite to the
            // role is refused.
            int usage = this.credential.getUsage();

            if (asInitiator && usage == GSSCredential.ACCEPT_ONLY) {

                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[59]);
            }


            if (!asInitiator && usage == GSSCredential.INITIATE_ONLY) {

                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[58]);
            }
        }


        debug.out(Debug.OPTS_CAT_CONTEXT, strings[45] + this.credential.getUsage());

        if (asInitiator) {

            // An INITIATE_ONLY element is preferred, then an INITIATE_AND_ACCEPT one; with neither
            // the call fails with NO_CRED for mechOid.
            this.credentialSpi = this.credential.getCred(mechOid, GSSCredential.INITIATE_ONLY);


            if (this.credentialSpi == null)
                this.credentialSpi = this.credential.getCred(mechOid, GSSCredential.INITIATE_AND_ACCEPT);
            if (this.credentialSpi == null) {

                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[6], new String[]{mechOid.toString()});
            }


            int initLifetime = this.credentialSpi.getInitLifetime();

            // A credential element with no initiate time left is refused before any lifetime is
            // computed.
            if (initLifetime <= 0) {

                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, strings[4]);
            }



            // For example a request of 0 yields the credential's full initLifetime, while a
            // request of 3600 with 600 seconds left yields 600.
            this.lifetime = computeLifetime(requestedLifetime, initLifetime);

            if (peerName == null)
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[54]);

            // A peer name from this implementation may already hold a name for mechOid, which is
            // then reused as it is.
            if (peerName instanceof GSSNameImpl) {

                this.mechName = ((GSSNameImpl) peerName).getMechName(mechOid);
            }


            // Otherwise the name is rebuilt for mechOid: an exported name from its exported bytes,
            // any other name (including one with a null type) from its string form and type.
            if (this.mechName == null) {

                String nameString = peerName.toString();
                Oid nameType = peerName.getStringNameType();

                debug.out(Debug.OPTS_CAT_CONTEXT, strings[46] + nameString + strings[51] + nameType + strings[55] + mechOid);


                GSSNameImpl nameImpl = null;
                if (nameType == null) {

                    nameImpl = (GSSNameImpl) gssManager.createName(nameString, nameType, mechOid);

                } else if (nameType.equals(GSSName.NT_EXPORT_NAME)) {


                    nameImpl = (GSSNameImpl) gssManager.createName(peerName.export(), nameType, mechOid);


                } else {

                    nameImpl = (GSSNameImpl) gssManager.createName(nameString, nameType, mechOid);
                }


                this.mechName = nameImpl.getMechName(mechOid);
            }


            // The mechanism context is created here for an initiator only; an acceptor's comes
            // later in acceptSecContext.
            this.mechContext = gssManager.createMechContext(this.mechName, this.credentialSpi, this.lifetime, mechOid);


            if (this.mechContext == null) {

                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, strings[2], new String[]{mechOid.toString()});
            }


            // A failure to set the negotiable mechanisms is ignored and the context stays usable;
            // setNegMechs values can still replace this list on the first initSecContext call.
            try {

                this.mechContext.setNegMechs(getNegotiableMechs(this.credential), this.credential);
            }
            catch (GSSException ignored) {
            }


            this.state = 1;
        }


        // For an acceptor mechOid is null here, and acceptSecContext replaces it with the
        // mechanism from the first token.
        this.mech = mechOid;

        this.startTime = System.currentTimeMillis() / 1000L;

        this.initiator = asInitiator;
    }


    /**
     * Byte-array form of initSecContext: it wraps the input and output in streams, and a null
     * buffer or len of 0 or less means no input stream.
     */
    @Override
    public byte[] initSecContext(byte[] inputBuf, int offset, int len)
            throws GSSException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayInputStream inputStream = null;

        if (inputBuf != null && len > 0) {

            // For example a 10-byte buffer with offset 4 and len 8 leaves only 6 bytes, so it
            // fails with DEFECTIVE_TOKEN.
            if (inputBuf.length - offset < len)
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[31], new Integer[]{

                        new Integer(inputBuf.length), new Integer(offset), new Integer(len)


                });



            debug.out(Debug.OPTS_CAT_CONTEXT, strings[36] + len + strings[34] + offset + ")");

            debug.out(Debug.OPTS_CAT_CONTEXT, inputBuf);


            inputStream = new ByteArrayInputStream(inputBuf, offset, len);
        }


        initSecContext(inputStream, outputStream);


        // Returns null when the mechanism produced nothing, meaning there is no token to send to
        // the peer.
        if (outputStream.size() > 0) {

            byte[] token = outputStream.toByteArray();

            debug.out(Debug.OPTS_CAT_CONTEXT, strings[35] + token.length);

            return token;
        }


        debug.out(Debug.OPTS_CAT_CONTEXT, strings[33]);

        return null;
    }


    /**
     * Returns the number of bytes written to outStream, including any TokenHeader framing, or 0
     * when the mechanism produced no token.
     */
    @Override
    public int initSecContext(InputStream inStream, OutputStream outStream)
            throws GSSException {
        boolean firstCall = false;
        byte[] token = null;


        checkUsable(false);

        if (!this.initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);


        TokenHeader header = null;


        // The check and increment happen under the lock, so only one caller gets firstCall even
        // when calls race.
        synchronized (this) {

            if (this.initCount == 0) {

                firstCall = true;
                this.initCount++;
            }
        }


        debug.out(Debug.OPTS_CAT_CONTEXT, strings[43] + firstCall);

        // The first call ignores inStream completely and asks the mechanism for an initial token
        // from empty input.
        if (firstCall) {

            // negMechs from setNegMechs replace the list set during initialize, but only at this
            // first call.
            if (this.negMechs != null) {
                try {

                    this.mechContext.setNegMechs(this.negMechs, this.negCredential);
                }
                catch (GSSException ignored) {
                }
            }


            token = this.mechContext.initSecContext(null, 0);

        } else if (inStream == null) {

            // After the first call an input token is required.
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[32]);
        } else if (!GSSUtil.isSpNegoMech(this.mech) || (GSSUtil.isSpNegoMech(this.mech) && GSSUtil.is2478Behavior())) {


            // This branch covers every non-SPNEGO mechanism and SPNEGO with RFC 2478 behavior;
            // input then carries a TokenHeader whose mechanism must match this.mech.
            int mechTokenLen = 0;

            header = new TokenHeader(inStream);

            Oid tokenMech = header.getMechanism();

            if (!tokenMech.equals(this.mech))
                I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[5], new String[]{tokenMech.toString(), this.mech.toString()});


            // The header length tells the mechanism how many bytes of inner token follow.
            mechTokenLen = header.getMechTokenLen();
            token = this.mechContext.initSecContext(inStream, mechTokenLen);


        } else {


            // SPNEGO follow-up tokens without RFC 2478 framing arrive bare, so no header is read
            // and the length hint is 0.
            token = this.mechContext.initSecContext(inStream, 0);
        }


        if (token != null) {

            debug.out(Debug.OPTS_CAT_CONTEXT, strings[44] + token.length);

        } else {


            debug.out(Debug.OPTS_CAT_CONTEXT, strings[42]);

            return 0;
        }






        // The first outgoing token is always framed, even for SPNEGO; later ones are framed under
        // the same test used for incoming tokens.
        if (firstCall || !GSSUtil.isSpNegoMech(this.mech) || (GSSUtil.isSpNegoMech(this.mech) && GSSUtil.is2478Behavior())) {



            TokenHeader outHeader = new TokenHeader(this.mech, token);

            outHeader.asn1Encode(outStream);

            // The returned count is the encoded length, header included.
            return outHeader.getEncodedLength();
        }


        // follow-up SPNEGO tokens without RFC 2478 framing are written as they are
        try {

            outStream.write(token, 0, token.length);

            outStream.flush();
        }
        catch (Exception exception) {

            // A write failure is reported as FAILURE carrying the text of the underlying
            // exception.
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new String[]{exception.toString()});
        }



        return token.length;
    }


    /**
     * Byte-array form of acceptSecContext: unlike the initiator path, a null input fails at once,
     * because an acceptor always needs a token.
     */
    @Override
    public byte[] acceptSecContext(byte[] inTok, int offset, int len)
            throws GSSException {
        byte[] result = null;

        if (inTok == null)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[32]);

        // Same bounds check as in initSecContext: the bytes after offset must cover len.
        if (inTok.length - offset < len)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[31], new Integer[]{

                    new Integer(inTok.length), new Integer(offset), new Integer(len)


            });




        ByteArrayInputStream inputStream = new ByteArrayInputStream(inTok, offset, len);


        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


        acceptSecContext(inputStream, outputStream);


        // Returns null when the mechanism produced no reply token.
        if (outputStream.size() > 0)
            result = outputStream.toByteArray();


        return result;
    }


    /**
     * The first call picks the mechanism from the token header and builds the credential element
     * and mechanism context; later calls check that each token's mechanism still matches.
     */
    @Override
    public void acceptSecContext(InputStream inStream, OutputStream outStream)
            throws GSSException {
        if (this.initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[3]);


        // follow-up SPNEGO tokens without RFC 2478 framing come as they are
        boolean raw = this.state != 0 && GSSUtil.isSpNegoMech(this.mech) && !GSSUtil.is2478Behavior();
        TokenHeader header = raw ? null : new TokenHeader(inStream);

        // For bare tokens the mechanism cannot be read, so the one already chosen is assumed.
        Oid tokenMech = raw ? this.mech : header.getMechanism();

        if (this.state == 0) {

            // The acceptor adopts whatever mechanism the initiator's first token names.
            this.mech = tokenMech;


            // An ACCEPT_ONLY element is preferred, then INITIATE_AND_ACCEPT; with neither the call
            // fails with NO_CRED.
            this.credentialSpi = this.credential.getCred(this.mech, GSSCredential.ACCEPT_ONLY);


            if (this.credentialSpi == null)
                this.credentialSpi = this.credential.getCred(this.mech, GSSCredential.INITIATE_AND_ACCEPT);
            if (this.credentialSpi == null) {

                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[6], new String[]{this.mech.toString()});
            }


            int acceptLifetime = this.credentialSpi.getAcceptLifetime();

            if (acceptLifetime <= 0)
                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, strings[4]);


            // A request of 0 makes computeLifetime return the full accept lifetime of the
            // credential element.
            this.lifetime = computeLifetime(0, acceptLifetime);


            this.mechContext = this.manager.createMechContext(this.credentialSpi, this.mech, this);


            if (this.mechContext == null)
                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[2], new String[]{this.mech.toString()});


            try {

                // Mechanisms set through setNegMechs take precedence over the list derived from
                // the credential and manager.
                if (this.negMechs != null) {

                    this.mechContext.setNegMechs(this.negMechs, this.negCredential);

                } else {

                    this.mechContext.setNegMechs(getNegotiableMechs(this.credential), this.credential);
                }

            }
            catch (GSSException ignored) {
            }


            // A channel binding stored earlier by setChannelBinding is applied now, since no
            // mechanism context existed when it was set.
            if (this.channelBinding != null) {
                this.mechContext.setChannelBinding(this.channelBinding);
            }

            this.state = 1;


        } else {


            // The usable and expiry checks run only on later tokens, because on the first token
            // the mechanism context was only just created.
            checkUsable(false);

            if (!tokenMech.equals(this.mech)) {

                I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[5], new String[]{tokenMech.toString(), this.mech.toString()});
            }
        }



        // A bare SPNEGO token is passed with a length of 0, as the initiator side does.
        byte[] token = this.mechContext.acceptSecContext(inStream, raw ? 0 : header.getMechTokenLen());


        // The test reduces to SPNEGO without RFC 2478 behavior, in which case the reply is written
        // bare; otherwise it is framed under the token's mechanism, and nothing is written when
        // the token is null.
        if (token != null)
            if (GSSUtil.isSpNegoMech(this.mech) && (!GSSUtil.isSpNegoMech(this.mech) || !GSSUtil.is2478Behavior())) {


                try {
                    outStream.write(token);
                    outStream.flush();
                } catch (Exception exception) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new String[]{exception.toString()});
                }


            } else {

                TokenHeader outHeader = new TokenHeader(tokenMech, token);

                outHeader.asn1Encode(outStream);
            }
    }


    /**
     * Reports false instead of throwing when the context is disposed, has no mechanism context
     * yet, or has expired.
     */
    @Override
    public boolean isEstablished() {
        try {
            checkUsable(false);

        } catch (Exception exception) {

            return false;
        }


        return this.mechContext.isEstablished();
    }


    /**
     * Marks the context disposed and drops all references, so later calls through checkUsable fail
     * with UNAVAILABLE; a second call finds mechContext null and skips the mechanism dispose.
     */
    @Override
    public void dispose()
            throws GSSException {
        this.disposed = true;

        if (this.mechContext != null) {

            this.mechContext.dispose();
            this.mechContext = null;
        }

        this.manager = null;
        this.mech = null;
        this.credential = null;
        this.credentialSpi = null;
        this.mechName = null;

        this.negCredential = null;
        this.negMechs = null;
    }


    @Override
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
            throws GSSException {
        // Per-message operations need a live, unexpired context; the mechanism does the work and
        // applies its own rules to the arguments.
        checkUsable(false);

        int mechLimit = this.mechContext.getWrapSizeLimit(qop, confReq, maxTokenSize);


        return mechLimit;
    }


    @Override
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        return this.mechContext.wrap(inBuf, offset, len, msgProp);
    }


    @Override
    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        this.mechContext.wrap(inStream, outStream, msgProp);
    }


    @Override
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        // Logs the unwrap input length and offset, then the raw input bytes.
        debug.out(Debug.OPTS_CAT_WRAP, strings[38] + len + strings[34] + offset + strings[39]);

        debug.out(Debug.OPTS_CAT_WRAP, inBuf);


        return this.mechContext.unwrap(inBuf, offset, len, msgProp);
    }


    @Override
    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        this.mechContext.unwrap(inStream, outStream, msgProp);
    }


    @Override
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        return this.mechContext.getMIC(inMsg, offset, len, msgProp);
    }


    @Override
    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        this.mechContext.getMIC(inStream, outStream, msgProp);
    }


    @Override
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        this.mechContext.verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
    }


    @Override
    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
            throws GSSException {
        checkUsable(false);

        this.mechContext.verifyMIC(tokStream, msgStream, msgProp);
    }


    /**
     * Context export is not supported, so this always throws UNAVAILABLE and the return below is
     * never reached.
     */
    @Override
    public byte[] export()
            throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[41]);


        return null;
    }


    /**
     * Requests for context options are accepted only from an initiator; checkUsable runs first, so
     * a disposed context fails with that error before the role is tested.
     */
    @Override
    public void requestMutualAuth(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestMutualAuth(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestReplayDet(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestReplayDet(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestSequenceDet(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestSequenceDet(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestCredDeleg(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestCredDeleg(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestAnonymity(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestAnonymity(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestConf(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestConf(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestInteg(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestInteg(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    @Override
    public void requestLifetime(int requestedLifetime)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestLifetime(requestedLifetime);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }


    /**
     * An initiator already has a mechanism context from its constructor and sets the binding
     * directly; an acceptor keeps it until its first acceptSecContext call creates one.
     */
    @Override
    public void setChannelBinding(ChannelBinding binding)
            throws GSSException {
        if (this.initiator) {

            this.mechContext.setChannelBinding(binding);

        } else {

            this.channelBinding = binding;
        }
    }


    /**
     * Records the mechanisms to offer through SPNEGO; a list holding only SPNEGO leaves any
     * earlier setting in place.
     */
    public void setNegMechs(Oid[] mechs, GSSCredential cred)
            throws GSSException {
        if (mechs == null || mechs.length == 0) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11]);
        }

        // Every entry must appear among the credential's mechanisms, and SPNEGO entries and
        // duplicates are dropped: with credential mechanisms {A, SPNEGO} the input [A, SPNEGO, A]
        // gives [A].
        if (mechs.length != 1 || !mechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
            LinkedList negotiable = new LinkedList();


            Oid[] credMechs = null;

            // With no credential given, the context's own credential supplies both the allowed
            // mechanisms and negCredential.
            if (cred == null) {
                credMechs = this.credential.getMechs();
            } else {

                credMechs = cred.getMechs();
            }


            List credMechList = Arrays.asList(credMechs);

            for (int i = 0; i < mechs.length; i++) {

                if (!credMechList.contains(mechs[i])) {

                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10]);

                } else if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO) && !negotiable.contains(mechs[i])) {

                    negotiable.addLast(mechs[i]);
                }
            }

            this.negMechs = new Oid[negotiable.size()];

            negotiable.toArray(this.negMechs);

            if (cred != null) {
                this.negCredential = cred;
            } else {

                this.negCredential = this.credential;
            }
        }
    }


    /**
     * State queries tolerate an expired context and turn any failure into false rather than an
     * exception.
     */
    @Override
    public boolean getCredDelegState() {
        try {
            checkUsable(true);

            return this.mechContext.getCredDelegState();

        } catch (Exception exception) {

            return false;
        }
    }


    @Override
    public boolean getMutualAuthState() {
        try {
            checkUsable(true);

            return this.mechContext.getMutualAuthState();

        } catch (Exception exception) {

            return false;
        }
    }


    @Override
    public boolean getReplayDetState() {
        try {
            checkUsable(true);

            return this.mechContext.getReplayDetState();

        } catch (Exception exception) {

            return false;
        }
    }


    @Override
    public boolean getSequenceDetState() {
        try {
            checkUsable(true);

            return this.mechContext.getSequenceDetState();

        } catch (Exception exception) {

            return false;
        }
    }


    @Override
    public boolean getAnonymityState() {
        try {
            checkUsable(true);

            return this.mechContext.getAnonymityState();

        } catch (Exception exception) {

            return false;
        }
    }


    /**
     * Unlike the other queries, this one lets the exception from checkUsable reach the caller.
     */
    @Override
    public boolean isTransferable()
            throws GSSException {
        checkUsable(true);

        return this.mechContext.isTransferable();
    }


    @Override
    public boolean isProtReady() {
        try {
            checkUsable(true);

            return this.mechContext.isProtReady();

        } catch (Exception exception) {

            return false;
        }
    }


    @Override
    public boolean getConfState() {
        try {
            checkUsable(true);

            return this.mechContext.getConfState();

        } catch (Exception exception) {

            return false;
        }
    }


    @Override
    public boolean getIntegState() {
        try {
            checkUsable(true);

            return this.mechContext.getIntegState();

        } catch (Exception exception) {

            return false;
        }
    }


    /**
     * Reports the mechanism's own lifetime, not the lifetime field used for expiry, and 0 on any
     * failure.
     */
    @Override
    public int getLifetime() {
        try {
            checkUsable(true);

            return this.mechContext.getLifetime();

        } catch (Exception exception) {

            return 0;
        }
    }


    /**
     * Turns the mechanism-level name into a GSSName through the manager; a missing name is
     * BAD_NAME.
     */
    @Override
    public GSSName getSrcName()
            throws GSSException {
        checkUsable(true);

        GSSNameSpi srcName = this.mechContext.getSrcName();


        if (srcName == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1]);


        return this.manager.createName(srcName);
    }

    @Override
    public GSSName getTargName()
            throws GSSException {
        checkUsable(true);

        GSSNameSpi targName = this.mechContext.getTargName();


        if (targName == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[37]);


        return this.manager.createName(targName);
    }


    @Override
    public Oid getMech()
            throws GSSException {
        checkUsable(true);

        return this.mechContext.getMech();
    }


    /**
     * Lists the credential's mechanisms in their order with SPNEGO removed; unlike
     * getNegotiableMechs, the manager's mechanisms are not added.
     */
    public Oid[] getNegMechs(GSSCredential cred)
            throws GSSException {
        List list = null;
        Oid[] result = null;

        if (cred == null) {

            list = getNonSpnegoMechs(this.credential);

        } else {

            list = getNonSpnegoMechs(cred);
        }


        result = new Oid[list.size()];
        list.toArray(result);

        return result;
    }


    /**
     * Only an acceptor can hold a delegated credential; the role is tested before checkUsable, and
     * null means nothing was delegated.
     */
    @Override
    public GSSCredential getDelegCred()
            throws GSSException {
        if (this.initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[3]);


        checkUsable(true);

        GSSCredentialSpi delegCred = this.mechContext.getDelegCred();


        if (delegCred == null) {
            return null;
        }
        return this.manager.createCredentialImpl(delegCred);
    }


    @Override
    public boolean isInitiator()
            throws GSSException {
        if (this.disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[29]);


        return this.initiator;
    }

    /**
     * A remaining lifetime of exactly 0 counts as expired.
     */
    private boolean isExpired() {
        int remaining = getRemainingLifetime();

        return (remaining <= 0);
    }

    // allowExpired skips the lifetime check, used by the state queries
    private void checkUsable(boolean allowExpired)
            throws GSSException {
        if (this.disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[29]);


        if (this.mechContext == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[30]);


        if (!allowExpired && isExpired())
            I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0, strings[28]);
    }

    /**
     * 0 means use all that is available and a negative value is rejected; otherwise the smaller
     * wins, for example (7200, 3600) gives 3600.
     */
    private int computeLifetime(int requested, int available)
            throws GSSException {
        if (requested == 0)
            return available;

        if (requested < 0)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[40]);


        return Math.min(requested, available);
    }

    /**
     * For example startTime 1000 with lifetime 300 leaves 100 seconds at time 1200; at time 1400
     * the negative result is clamped to 0.
     */
    private int getRemainingLifetime() {
        // An unlimited lifetime never counts down, so such a context never expires through
        // checkUsable.
        if (this.lifetime == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;

        long remaining = this.startTime + this.lifetime;

        remaining -= System.currentTimeMillis() / 1000L;

        if (remaining < 0L) {
            remaining = 0L;
        }
        return (int) remaining;
    }

    /**
     * Builds a localized summary from a resource bundle; each piece falls back to placeholder text
     * on its own, and any other failure yields a fixed message.
     */
    @Override
    public String toString() {
        String result;

        try {
            PropertyResource resources = PropertyResource.getGeneralInstance();

            String fallbackText = resources.getString(strings[18]);


            String sourceName = null;


            // After dispose credential is null, so the placeholder text stands in for the source
            // name.
            if (this.credential != null) {
                sourceName = this.credential.getName().toString();
            } else {

                sourceName = fallbackText;
            }


            GSSName targetName = null;

            // getTargName throws when the context is unusable, which leaves the target text as the
            // placeholder.
            try {
                targetName = getTargName();
            }
            catch (Exception exception) {

                targetName = null;
            }


            String targetNameText = null;


            if (targetName != null) {

                targetNameText = targetName.toString();

            } else {

                targetNameText = fallbackText;
            }


            String stateText = null;


            // State 1 is set as soon as a mechanism context is created, so this message is picked
            // even before the exchange completes.
            if (this.state == 1) {

                stateText = resources.getString(strings[21]);

            } else if (isEstablished()) {


                stateText = resources.getString(strings[22]);

            } else {


                stateText = resources.getString(strings[27]);
            }


            String lifetimeText = null;


            // Unlimited, positive and other lifetimes, such as -1 before the acceptor's first
            // token, each get their own message.
            if (this.lifetime == Integer.MAX_VALUE) {

                lifetimeText = resources.getString(strings[14]);

            } else if (this.lifetime > 0) {

                Integer integer = new Integer(this.lifetime);

                lifetimeText = resources.getFormattedString(strings[25], new Integer[]{integer});


            } else {


                lifetimeText = resources.getString(strings[15]);
            }


            String protReadyText = null;


            if (isProtReady()) {

                protReadyText = resources.getString(strings[24]);

            } else {


                protReadyText = resources.getString(strings[13]);
            }



            String enabledText = resources.getString(strings[16]);
            String disabledText = resources.getString(strings[12]);


            String confText = null;


            if (getConfState()) {

                confText = enabledText;

            } else {

                confText = disabledText;
            }


            String credDelegText = null;


            if (getCredDelegState()) {

                credDelegText = enabledText;

            } else {

                credDelegText = disabledText;
            }


            String integText = null;


            if (getIntegState()) {

                integText = enabledText;

            } else {

                integText = disabledText;
            }


            String mutualAuthText = null;


            if (getMutualAuthState()) {

                mutualAuthText = enabledText;

            } else {

                mutualAuthText = disabledText;
            }


            String replayDetText = null;


            if (getReplayDetState()) {

                replayDetText = enabledText;

            } else {

                replayDetText = disabledText;
            }


            String sequenceDetText = null;


            if (getSequenceDetState()) {

                sequenceDetText = enabledText;

            } else {

                sequenceDetText = disabledText;
            }



            String delegCredText = null;

            // getDelegCred throws for an initiator, so the placeholder text is used then.
            try {
                GSSCredential delegCred = getDelegCred();

                if (delegCred != null) {
                    delegCredText = delegCred.toString();
                }
                if (delegCredText == null) {

                    delegCredText = resources.getString(strings[17]);
                }

            }
            catch (Exception exception) {

                delegCredText = fallbackText;
            }



            // The summary is formatted in two parts, ten values and then two, and the parts are
            // joined.
            result = resources.getFormattedString(strings[23], new Object[]{sourceName, targetNameText, stateText, lifetimeText, protReadyText, confText, credDelegText, integText, mutualAuthText, replayDetText});



            result = result + resources.getFormattedString(strings[26], new Object[]{sequenceDetText, delegCredText});


        }
        catch (Exception exception) {

            // The failure is logged and printed, and the fixed fallback message is returned rather
            // than throwing.
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[19] + exception.toString());

            exception.printStackTrace();

            result = strings[20];
        }


        return result;
    }

    /**
     * Keeps the credential's mechanism order and drops SPNEGO; a null mechanism array gives an
     * empty list, and a GSSException from getMechs reaches the caller unchanged.
     */
    private LinkedList getNonSpnegoMechs(GSSCredential cred)
            throws GSSException {
        LinkedList mechList = new LinkedList();
        Oid[] credMechs = null;

        try {
            credMechs = cred.getMechs();
        }
        catch (GSSException gssException) {

            throw gssException;
        }


        if (credMechs != null) {

            int count = credMechs.length;

            for (int i = 0; i < count; i++) {

                if (!credMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
                    mechList.addLast(credMechs[i]);
            }
        }
        return mechList;
    }

    /**
     * Credential mechanisms come first, then manager mechanisms not already listed, all without
     * SPNEGO: credential [A, SPNEGO] and manager [SPNEGO, A, B] give [A, B].
     */
    private Oid[] getNegotiableMechs(GSSCredential cred)
            throws GSSException {
        LinkedList mechList = getNonSpnegoMechs(cred);


        Oid[] result = null;
        Oid[] managerMechs = this.manager.getMechs();

        if (managerMechs != null) {

            int count = managerMechs.length;

            for (int i = 0; i < count; i++) {

                if (!mechList.contains(managerMechs[i]) &&


                        !managerMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
                    mechList.addLast(managerMechs[i]);
            }
        }



        result = new Oid[mechList.size()];

        if (result.length > 0) {
            mechList.toArray(result);
        }


        // The list is logged only when context debugging is on, one mechanism per line.
        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {

            StringBuffer buffer = new StringBuffer();
            buffer.append(strings[9]);

            for (int i = 0; i < result.length; i++) {

                buffer.append(strings[8] + result[i].toString() + "\n");
            }


            debug.out(Debug.OPTS_CAT_CONTEXT, buffer.toString());
        }


        return result;
    }


    /**
     * Like the other state queries, it allows an expired context and reports false on any failure.
     */
    @Override
    public boolean getDelegPolicyState() {
        try {
            checkUsable(true);

            return this.mechContext.getDelegPolicyState();

        } catch (Exception exception) {

            return false;
        }
    }


    /**
     * With a security manager installed the caller needs InquireSecContextPermission for this
     * type; checkUsable is not called, so a disposed or expired context still reaches the
     * mechanism while one exists.
     */
    @Override
    public Object inquireSecContext(InquireType type)
            throws GSSException {
        SecurityManager securityManager = System.getSecurityManager();


        if (securityManager != null) {

            securityManager.checkPermission(new InquireSecContextPermission(type.toString()));
        }



        if (this.mechContext == null) {

            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, strings[2], new String[]{this.mech.toString()});
        }


        return this.mechContext.inquireSecContext(type);
    }


    /**
     * Initiator-only like the other request methods, with the same check order.
     */
    @Override
    public void requestDelegPolicy(boolean requested)
            throws GSSException {
        checkUsable(false);

        if (this.initiator) {
            this.mechContext.requestDelegPolicy(requested);

        } else {

            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
        }
    }
}
