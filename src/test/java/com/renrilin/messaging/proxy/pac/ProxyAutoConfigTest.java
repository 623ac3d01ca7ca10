/*
 * Checks that ProxyAutoConfig runs the FindProxyForURL function of a PAC script file for a
 * Location and returns the hosts of its PROXY entries in order. It also checks that the same
 * instance rereads the file after it is rewritten, and that a script without that function, or a
 * missing file, gives an empty list. The second test checks the standard PAC helper functions from
 * inside a script.
 */
package com.renrilin.messaging.proxy.pac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.messaging.Location;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyAutoConfigTest {

    @TempDir
    Path dir;

    @Test
    void keepsProxyRulesAndRereadsChangedFile() throws Exception {
        Path pac = dir.resolve("proxy.pac");
        Files.writeString(pac, "function FindProxyForURL(url, host) {\n"
            + "  if (shExpMatch(host, '*.intra')) return 'DIRECT';\n"
            + "  if (isInNet(host, '10.0.0.0', '255.0.0.0')) return 'PROXY a:8080; DIRECT; SOCKS s:1080; PROXY b:3128';\n"
            + "  return 'PROXY ' + url;\n"
            + "}\n");
        ProxyAutoConfig config = new ProxyAutoConfig(pac.toFile());
        assertEquals(List.of("a:8080", "b:3128"), config.getProxies(new Location("10.1.2.3:443")));
        // web.intra matches '*.intra', and a result of only DIRECT gives an empty list rather than
        // a null.
        assertEquals(List.of(), config.getProxies(new Location("web.intra:80")));
        assertEquals(List.of("11.0.0.1:80"), config.getProxies(new Location("11.0.0.1:80")));

        // The same config object is used after the rewrite, so the new rule must come from
        // rereading the file.
        Files.writeString(pac, "function FindProxyForURL(url, host) { return 'PROXY c:1'; }");
        assertEquals(List.of("c:1"), config.getProxies(new Location("10.1.2.3:443")));

        // a script without FindProxyForURL, or no file at all, gives no proxies
        Files.writeString(pac, "var x = 1;");
        assertEquals(List.of(), config.getProxies(new Location("10.1.2.3:443")));
        assertEquals(List.of(), new ProxyAutoConfig(dir.resolve("none.pac").toFile()).getProxies(new Location("h:1")));
    }

    @Test
    void pacHelperFunctions() throws Exception {
        Path pac = dir.resolve("helpers.pac");
        // every expression must be true; the result is one PROXY rule naming them
        Files.writeString(pac, "function FindProxyForURL(url, host) {\n"
            + "  return 'PROXY ' + [isPlainHostName('www'), !isPlainHostName(host),\n"
            + "    dnsDomainIs('www.x.com', '.x.com'), !dnsDomainIs('www.x.com', '.y.com'),\n"
            + "    localHostOrDomainIs('www', 'www.x.com'), !localHostOrDomainIs('www.y.com', 'www.x.com'),\n"
            + "    isResolvable('127.0.0.1'), dnsResolve('127.0.0.1') == '127.0.0.1', typeof myIpAddress() == 'string',\n"
            + "    isInNet(host, '127.0.0.0', '255.0.0.0'), !isInNet('10.2.0.1', '10.1.0.0', '255.255.0.0'),\n"
            + "    dnsDomainLevels('a.b.c') == 2, shExpMatch('http://a.com/x', 'http://*.com/*'),\n"
            + "    shExpMatch('a.c', 'a?c'), !shExpMatch('abc', 'a.c'),\n"
            + "    weekdayRange('SUN', 'SAT'), !weekdayRange('XYZ'), weekdayRange('MON', 'SUN', 'GMT'),\n"
            + "    dateRange(1, 31), dateRange('JAN', 'DEC'), dateRange(1, 'JAN', 1990, 31, 'DEC', 2999, 'GMT'),\n"
            + "    timeRange(0, 23), timeRange(0, 0, 23, 59, 'GMT'), timeRange(0, 0, 0, 23, 59, 59)].join(',');\n"
            + "}\n");
        List<String> result = new ProxyAutoConfig(pac.toFile()).getProxies(new Location("127.0.0.1:80"));
        // There are 24 expressions, so a pass is 23 "true," followed by one "true" as the single
        // proxy host. Any failing helper would show up as "false" at its position in the string.
        assertEquals(List.of("true,".repeat(23) + "true"), result);
    }
}
