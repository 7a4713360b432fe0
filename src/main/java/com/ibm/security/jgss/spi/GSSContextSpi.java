/*
 * Declares what a mechanism's context must offer the generic context layer, following the RFC 2743
 * model. The request methods state the wanted features. initSecContext and acceptSecContext pass
 * inner tokens back and forth until isEstablished is true, and the get…State methods report what
 * was granted. wrap, unwrap, getMIC and verifyMIC protect messages in byte-array, stream and
 * caller-buffer forms. export and dispose end the context's use here; export hands the context on,
 * and dispose releases it.
 */
package com.ibm.security.jgss.spi;

import com.ibm.security.jgss.InquireType;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context. Context tokens in and out are the inner tokens:
 * GSSContextImpl adds and strips the RFC 2743 token header. verifyMIC takes the token
 * first; getMIC accepts a null MessageProp (QOP 0).
 */
public interface GSSContextSpi {

    Provider getProvider();

    void requestLifetime(int lifetime) throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestDelegPolicy(boolean state) throws GSSException;

    void setChannelBinding(ChannelBinding binding) throws GSSException;

    /**
     * Supplies the mechanisms to offer in negotiation, together with the credential to use for
     * them.
     */
    void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean getConfState();

    boolean getIntegState();

    boolean getDelegPolicyState();

    boolean isTransferable() throws GSSException;

    /**
     * In the GSS-API model, true once per-message protection can be used, which may be before
     * establishment completes.
     */
    boolean isProtReady();

    boolean isEstablished();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    /** A null stream starts the initiator; returns the next inner token or null. */
    byte[] initSecContext(InputStream in, int mechTokenLen) throws GSSException;

    /**
     * The acceptor's counterpart of initSecContext: it consumes the peer's inner token from in and
     * returns the next inner token, or null when there is nothing to send.
     */
    byte[] acceptSecContext(InputStream in, int mechTokenLen) throws GSSException;

    /**
     * As in GSS-API, the largest message whose wrap output still fits in maxTokenSize bytes for
     * the given QOP and confidentiality request.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    /**
     * The wrap forms differ only in where the input comes from and where the output goes. Each
     * takes the QOP and the privacy request from msgProp.
     */
    byte[] wrap(byte[] in, int offset, int len, MessageProp msgProp) throws GSSException;

    void wrap(InputStream in, OutputStream out, MessageProp msgProp) throws GSSException;

    void wrap(byte[] in, int offset, int len, OutputStream out, MessageProp msgProp)
            throws GSSException;

    int wrap(byte[] in, int offset, int len, byte[] out, int outOffset, MessageProp msgProp)
            throws GSSException;

    /**
     * The unwrap forms fill msgProp with what the token carried, such as the QOP and whether
     * confidentiality was applied, as org.ietf.jgss.MessageProp defines.
     */
    byte[] unwrap(byte[] in, int offset, int len, MessageProp msgProp) throws GSSException;

    void unwrap(InputStream in, OutputStream out, MessageProp msgProp) throws GSSException;

    int unwrap(InputStream in, byte[] out, int outOffset, MessageProp msgProp)
            throws GSSException;

    int unwrap(byte[] in, int offset, int len, byte[] out, int outOffset, MessageProp msgProp)
            throws GSSException;

    byte[] getMIC(byte[] msg, int offset, int len, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream msg, OutputStream out, MessageProp msgProp) throws GSSException;

    void verifyMIC(byte[] token, int tokOffset, int tokLen, byte[] msg, int msgOffset,
            int msgLen, MessageProp msgProp) throws GSSException;

    void verifyMIC(InputStream token, InputStream msg, MessageProp msgProp) throws GSSException;

    /**
     * Produces the token that MechanismFactory.getMechanismContext(byte[]) takes to rebuild this
     * context.
     */
    byte[] export() throws GSSException;

    void dispose() throws GSSException;

    /**
     * Returns the attribute selected by type; the runtime class of the result depends on that
     * type.
     */
    Object inquireSecContext(InquireType type) throws GSSException;
}
