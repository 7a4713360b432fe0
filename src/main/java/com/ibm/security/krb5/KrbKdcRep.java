package com.ibm.security.krb5;

/** A reply of the KDC to a request (AS-REP or TGS-REP), checked against that request. */
abstract class KrbKdcRep extends KdcReplyChecker {
}
