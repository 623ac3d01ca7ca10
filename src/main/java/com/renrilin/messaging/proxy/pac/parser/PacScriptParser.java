/*
 * Holds what every engine-specific parser shares: the script source, the FindProxyForURL entry
 * name, and a JavaScript prelude of standard PAC helpers. The prelude needs only dnsResolve and
 * myIpAddress, which subclasses bind to the static Java methods here. evaluate reads the script
 * afresh through getScriptContent on each call.
 */
package com.renrilin.messaging.proxy.pac.parser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Runs a PAC script's FindProxyForURL(url, host). Engines put the two name-service functions, dnsResolve(host) and
 * myIpAddress(), into the script's scope and then run {@link #HELPER_SCRIPT} ahead of the PAC script; the other
 * standard PAC helper functions are written in JavaScript on top of those two.
 */
public abstract class PacScriptParser {

    /**
     * The entry point each parser invokes after loading the helpers and the PAC script.
     */
    protected static final String FIND_PROXY_FUNCTION = "FindProxyForURL";

    protected static final String HELPER_SCRIPT = """
        function isPlainHostName(host) {
            return String(host).indexOf('.') < 0;
        }
        function dnsDomainIs(host, domain) {
            host = String(host); domain = String(domain);
            return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
        }
        function localHostOrDomainIs(host, hostdom) {
            host = String(host); hostdom = String(hostdom);
            return host == hostdom || (isPlainHostName(host) && hostdom.indexOf(host + '.') == 0);
        }
        function isResolvable(host) {
            return dnsResolve(host) != null;
        }
        function pacIpToInt(ip) {
            var b = String(ip).split('.');
            if (b.length != 4) return null;
            return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        }
        function isInNet(host, pattern, mask) {
            var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host);
            if (ip == null) return false;
            var m = pacIpToInt(mask);
            return (pacIpToInt(ip) & m) == (pacIpToInt(pattern) & m);
        }
        function dnsDomainLevels(host) {
            return String(host).split('.').length - 1;
        }
        function shExpMatch(str, shexp) {
            var re = String(shexp).replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&').replace(/\\*/g, '.*').replace(/\\?/g, '.');
            return new RegExp('^' + re + '$').test(String(str));
        }
        function pacInRange(lo, value, hi) {
            return lo <= hi ? lo <= value && value <= hi : value >= lo || value <= hi;
        }
        function pacArgs(args) {
            var a = Array.prototype.slice.call(args);
            var gmt = a.length > 0 && a[a.length - 1] == 'GMT';
            if (gmt) a.pop();
            return { list: a, gmt: gmt, now: new Date() };
        }
        var PAC_DAYS = 'SUNMONTUEWEDTHUFRISAT';
        var PAC_MONTHS = 'JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC';
        function weekdayRange() {
            var p = pacArgs(arguments), a = p.list;
            if (a.length < 1 || a.length > 2) return false;
            var d1 = PAC_DAYS.indexOf(a[0]), d2 = PAC_DAYS.indexOf(a[a.length - 1]);
            if (d1 < 0 || d2 < 0 || d1 % 3 || d2 % 3) return false;
            return pacInRange(d1 / 3, p.gmt ? p.now.getUTCDay() : p.now.getDay(), d2 / 3);
        }
        function dateRange() {
            var p = pacArgs(arguments), a = p.list, n = p.now;
            // One to three values name a single date; an even count names a range, first half to second half.
            var half = a.length % 2 ? a.length : a.length / 2;
            if (half < 1 || half > 3) return false;
            function fields(values) {
                var f = {};
                for (var i = 0; i < values.length; i++) {
                    var month = PAC_MONTHS.indexOf(values[i]);
                    if (month >= 0 && month % 3 == 0) f.m = month / 3;
                    else if (Number(values[i]) > 31) f.y = Number(values[i]);
                    else f.d = Number(values[i]);
                }
                return f;
            }
            function key(f, on) {
                return (on.y != null ? f.y : 0) * 10000 + (on.m != null ? f.m : 0) * 100 + (on.d != null ? f.d : 0);
            }
            var lo = fields(a.slice(0, half)), hi = a.length % 2 ? lo : fields(a.slice(half));
            var now = p.gmt ? { d: n.getUTCDate(), m: n.getUTCMonth(), y: n.getUTCFullYear() }
                            : { d: n.getDate(), m: n.getMonth(), y: n.getFullYear() };
            return pacInRange(key(lo, lo), key(now, lo), key(hi, lo));
        }
        function timeRange() {
            var p = pacArgs(arguments), a = p.list, n = p.now;
            if (a.length == 1) a.push(a[0]);
            var half = a.length / 2;
            if (half != 1 && half != 2 && half != 3) return false;
            function seconds(values, fill) {
                return Number(values[0]) * 3600 + (half > 1 ? Number(values[1]) : fill) * 60 + (half > 2 ? Number(values[2]) : fill);
            }
            var now = p.gmt ? n.getUTCHours() * 3600 + n.getUTCMinutes() * 60 + n.getUTCSeconds()
                            : n.getHours() * 3600 + n.getMinutes() * 60 + n.getSeconds();
            return pacInRange(seconds(a.slice(0, half), 0), now, seconds(a.slice(half), 59));
        }
        """;

    private final PacScriptSource source;

    /**
     * The source is asked for the script on every evaluate, never cached here.
     */
    protected PacScriptParser(PacScriptSource source) {
        this.source = source;
    }

    /**
     * @param url the URL being looked up
     * @param host the host part of the URL
     * @return what FindProxyForURL returned, e.g. "PROXY proxy:8080; DIRECT"
     */
    public abstract String evaluate(String url, String host) throws Exception;

    protected String getScriptContent() throws IOException {
        return source.getScriptContent();
    }

    /**
     * @return the dotted IP address of the host, or null if it does not resolve
     */
    protected static String dnsResolve(String host) {
        // A literal IP address comes back unchanged. Only UnknownHostException becomes null, which
        // isResolvable and isInNet treat as not resolvable.
        try {
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Falls back to the loopback address when the local host name cannot be resolved, so scripts
     * always get a dotted address.
     */
    protected static String myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
