/*
 * Checks SRV record handling without DNS: SrvRecord parses a record's text and sorts by priority,
 * then weight, and the private static selectHosts turns a sorted array into host:port strings,
 * reached by reflection.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class KrbServiceLocatorTest {

    // RFC 2782: lowest priority first; within a priority, weight-0 records lead the list and
    // every record is picked exactly once, in weighted random order. (No DNS: the records as
    // JNDI hands them over, then the locator's own ordering.)
    @Test
    void srvRecordsAreOrderedByPriorityThenWeight() throws Exception {
        // A record with only three fields is refused.
        assertThrows(IllegalArgumentException.class, () -> new SrvRecord("0 0 88"));
        SrvRecord[] recs = {
            new SrvRecord("10 60 88 b.example.com."), new SrvRecord("20 1 88 e.example.com."),
            new SrvRecord("10 0 88 c.example.com."), new SrvRecord("0 5 750 a.example.com."),
            new SrvRecord("10 40 88 d.example.com.")};
        Arrays.sort(recs);
        // Sorting is ascending: a's priority 0 puts it first, and c's weight 0 puts it ahead of b
        // and d within priority 10.
        assertEquals("a.example.com.:750", recs[0].hostPort);
        assertEquals("c.example.com.:88", recs[1].hostPort);
        assertEquals("e.example.com.:88", recs[4].hostPort);

        Method select = KrbServiceLocator.class.getDeclaredMethod("selectHosts", SrvRecord[].class);
        select.setAccessible(true);
        // The array is cast to Object so invoke passes it as the single argument instead of
        // spreading its elements as varargs.
        List<String> hosts = Arrays.asList((String[]) select.invoke(null, (Object) recs));
        assertEquals("a.example.com.:750", hosts.get(0));
        // Within priority 10 the order is random, so only the set of these three hosts is fixed.
        assertEquals(Set.of("b.example.com.:88", "c.example.com.:88", "d.example.com.:88"),
                Set.copyOf(hosts.subList(1, 4)));
        assertEquals("e.example.com.:88", hosts.get(4));
    }
}
