/*
 * Collects facts about the local machine's network for diagnostics. It checks whether a
 * non-loopback interface has an address, finds a name for the computer, a local host address and a
 * LAN address, and reads the default gateway from route output. Several methods run platform tools
 * chosen by the current OS and capture stdout and stderr into buffers. Each method logs its
 * failures and returns a fallback (false, empty text or null) instead of throwing. No state is
 * shared between calls beyond the logger, and main simply runs each probe and prints the results.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Network {
	private static final Logger log = Logger.getLogger(Network.class.getName());
	private static final String LOOPBACK = "lo";
	private static final String DEFAULT_COMPUTER_NAME = "Computer";

	/**
	 * Per-OS argument vectors for netstat(). Mac and Linux use lsof, with -a ANDing the
	 * internet-socket filter with the -c command-name prefixes and -Pn keeping ports and hosts
	 * numeric. Windows and Solaris list TCP connections with netstat.
	 */
	private interface NetstatCommand {
		String[] Mac = new String[] { "lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java" };
		String[] Linux = new String[] { "lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java" };
		String[] Windows = new String[] { "netstat", "-anop", "tcp" };
		String[] Solaris = new String[] { "netstat", "-P", "tcp", "-anp" };
	}

	/**
	 * Per-OS argument vectors for ifconfig(). The Unix variants give an absolute path, so the tool
	 * is not looked up on PATH.
	 */
	private interface IfconfigCommand {
		String[] Mac = new String[] { "/sbin/ifconfig" };
		String[] Linux = new String[] { "/sbin/ifconfig" };
		String[] Windows = new String[] { "ipconfig", "/all" };
		String[] Solaris = new String[] { "/sbin/ifconfig", "-a" };
	}

	/**
	 * Returns true as soon as any interface whose name does not start with "lo" reports at least
	 * one address of any kind, including IPv6 or link-local ones. No traffic is sent. A
	 * SocketException is printed and yields false.
	 */
	public static boolean isConnected() {
		boolean connected = false;
		try {
			Enumeration<NetworkInterface> iterfaces = NetworkInterface.getNetworkInterfaces();
			while (iterfaces.hasMoreElements()) {
				NetworkInterface itef = iterfaces.nextElement();
				if (itef.getName().startsWith(LOOPBACK)) {
					continue;
				}
				Enumeration<InetAddress> addresses = itef.getInetAddresses();
				if (addresses.hasMoreElements()) {
					connected = true;
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return connected;
	}

	/**
	 * Tries each source in turn until LangUtils.hasValue accepts one: the COMPUTERNAME lookup
	 * through SystemProperties, the local host name, the COMPUTERNAME environment variable on
	 * Windows, the local host address, and finally "Computer". The result is therefore never null.
	 */
	public static String getComputerName() {
		String name = SystemProperties.getOptional("COMPUTERNAME");

		if (!LangUtils.hasValue(name)) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				// Ignore;
			}
		}
		if (!LangUtils.hasValue(name) && SystemProperties.isOs(Os.Windows)) {
			name = System.getenv("COMPUTERNAME");
		}

		if (!LangUtils.hasValue(name)) {
			name = getComputerHostAddress();
		}

		if (!LangUtils.hasValue(name)) {
			name = DEFAULT_COMPUTER_NAME;
		}

		// On macOS the name is cut at the first ".local" found after position 0, e.g.
		// "studio.local" becomes "studio". A name that starts with ".local" is left whole.
		if (SystemProperties.isOs(Os.Macintosh)) {
			int index = name.indexOf(".local");
			if (index > 0) {
				name = name.substring(0, index);
			}
		}
		return name;
	}

	/**
	 * @return returns the computer's addr, or null if not set
	 */
	public static String getComputerHostAddress() {
		// Returns the textual address resolved for the local host name. A resolution failure is
		// logged and yields null, which getComputerName treats as no value.
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.warning("Unable to get computer's host address!");
			return null;
		}
	}

	/**
	 * @return the output of the platform's connection listing command, or empty if it could not be run
	 */
	public static String netstat() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		SystemCommandRunner runner;
		// An unmatched OS leaves this empty, so nothing is run and an empty string is returned.
		// The empty array also keeps the catch block's message printable.
		String[] cmd = new String[0];

		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = NetstatCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = NetstatCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = NetstatCommand.Windows;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = NetstatCommand.Solaris;
			}

			if (cmd.length > 0) {
				runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
				runner.start();

				// Stderr text is only logged; whatever reached stdout is still returned.
				if (errBuf.length() > 0) {
					log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			// Any Throwable, including a failure to launch the command, is logged here rather than
			// propagated, and any output collected so far is still returned. The DebugException
			// only builds the message and is never thrown.
			DebugException d = new DebugException("Exception running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), e);
		}

		return outBuf.toString();
	}

	/**
	 * @return the output of the platform's interface configuration command, or empty if it could not be run
	 */
	public static String ifconfig() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		SystemCommandRunner runner;
		String[] cmd = new String[0];

		// Same flow as netstat(): the OS picks the command, an unmatched OS runs nothing, stderr
		// is only logged, and a failure leaves the output gathered up to that point.
		try {
			if (SystemProperties.isOs(Os.Macintosh)) {
				cmd = IfconfigCommand.Mac;
			} else if (SystemProperties.isOs(Os.Linux)) {
				cmd = IfconfigCommand.Linux;
			} else if (SystemProperties.isOs(Os.Windows)) {
				cmd = IfconfigCommand.Windows;
			} else if (SystemProperties.isOs(Os.Solaris)) {
				cmd = IfconfigCommand.Solaris;
			}

			if (cmd.length > 0) {
				runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
				runner.start();

				if (errBuf.length() > 0) {
					log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			DebugException d = new DebugException("Exception running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), e);
		}

		return outBuf.toString();
	}

	/**
	 * Gets the router's IP address via a netstat command call.
	 * 
	 * @return null if the IP could not be obtained
	 */
	public static String getRouterIP() {
		// Held outside the try so the finally block can destroy the child process on every path,
		// including the early return from inside the loop.
		Process result = null;
		try {
			// Send the netstat command to the Operating System
			result = Runtime.getRuntime().exec("netstat -rn");

			// Listen for interprocess communication from the other
			// process (operating system)
			BufferedReader in = new BufferedReader(new InputStreamReader(result.getInputStream()));

			// Read response from the process...the netstat results, line by line
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lowercasing lets the "default" prefix match whatever case the tool prints.
				line = line.trim().toLowerCase();

				// Unix-like netstat output...
				// Destination Gateway Flags Refs Use Netif
				// default 203.0.113.126 UGSc 198 0 en1
				// or
				// 0.0.0.0 203.0.113.145 0.0.0.0 UGHU 0 0 0 eth0
				//
				// So 2nd token in the default line
				//
				// Windows netstat output...
				// Destination Net Mask Gateway Interface Metric
				// 0.0.0.0 0.0.0.0 203.0.113.193 203.0.113.241 20
				//
				// So 3rd token in the default line
				if (line.startsWith("default") || line.startsWith("0.0.0.0")) {
					// Only the first line with either prefix is used. A matching line with too few
					// tokens makes nextToken throw NoSuchElementException, which the catch below
					// turns into a null result.
					StringTokenizer st = new StringTokenizer(line);
					// Skip the destination
					st.nextToken();

					if (SystemProperties.isOs(Os.Windows)) {
						// Skip the net mask
						st.nextToken();
					}

					String routerIP = st.nextToken();
					return routerIP;
				}
			}
		} catch (Exception e) {
			// Failures to start or read the command, as well as short matching lines, end here and
			// fall through to the null return.
			log.warning("Exception getting router ip! " + e);
		} finally {
			if (result != null) {
				try {
					result.destroy();
				} catch (Throwable e) {
					DebugException d = new DebugException("Exception destroying netstat process! " + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
		}

		return null;
	}

	/**
	 * Walks interfaces in name order and, within each one, its addresses in reverse enumeration
	 * order. It returns the first IPv4 address that is neither loopback nor link-local and answers
	 * isReachable within 250 ms. If none does, it falls back to getComputerHostAddress, so the
	 * result can still be null.
	 */
	public static String getLanHostAddress() {
		String hostAddress = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// Sort interfaces by name
			TreeMap<String, NetworkInterface> sorted = new TreeMap<String, NetworkInterface>();
			// TreeMap orders by String.compareTo, so "en0" is tried before "eth0", which is tried
			// before "wlan0".
			while (interfaces.hasMoreElements()) {
				NetworkInterface itef = interfaces.nextElement();
				sorted.put(itef.getName(), itef);
			}

			for (NetworkInterface itef : sorted.values()) {
				// Loop until we have one
				if (hostAddress != null) {
					break;
				}

				Enumeration<InetAddress> ie = itef.getInetAddresses();
				List<InetAddress> reversed = new ArrayList<InetAddress>();
				while (ie.hasMoreElements()) {
					InetAddress addr = ie.nextElement();
					reversed.add(addr);
				}
				// Reversing changes which address of an interface is probed first, and the first
				// reachable one wins.
				Collections.reverse(reversed);
				for (InetAddress addr : reversed) {
					// Skip loopback and link-local (169.254.x.x) addresses
					if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
						continue;
					}

					// Assumes not IPv6 address either...
					if (addr instanceof Inet6Address) {
						continue;
					}

					// An IOException from the probe skips only this address; the search goes on
					// with the next one.
					try {
						// Only take an address that is reachable
						if (addr.isReachable(250)) {
							hostAddress = addr.getHostAddress();
							break;
						}
					} catch (IOException e) {
						log.warning("IOException testing isReachable for addr=" + addr + ", " + e);
					}
				}
			}
		} catch (SocketException e) {
			// If enumeration fails, the host-address fallback below still runs.
			log.warning("SocketException getting network interfaces! " + e);
		}
		if (hostAddress == null) {
			hostAddress = getComputerHostAddress();
		}
		return hostAddress;
	}

	/**
	 * Manual diagnostic entry point that prints each probe's result in sequence.
	 */
	public static void main(String[] args) {
		System.out.println("\nis connected=" + isConnected());

		String result = netstat();
		System.out.println("netstat\n" + result);

		result = ifconfig();
		System.out.println("ifconfig\n" + result);

		String routerIP = getRouterIP();
		System.out.println("routerIP=" + routerIP);

		String publicHostAddress = getLanHostAddress();
		System.out.println("publicHostAddress=" + publicHostAddress);
	}
}
