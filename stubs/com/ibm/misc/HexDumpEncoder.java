/*
 * Stand-in for the platform class com.ibm.misc.HexDumpEncoder, which is not
 * available here: formats bytes as lines of an offset, 16 hex octets and their ASCII.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < buf.length; off += 16) {
            sb.append(String.format("%04X: ", off));
            StringBuilder text = new StringBuilder();
            for (int i = off; i < off + 16; i++) {
                if (i < buf.length) {
                    int b = buf[i] & 0xff;
                    sb.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
                if (i == off + 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ').append(text).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
