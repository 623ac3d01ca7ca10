package com.renrilin.os.posix;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Library;
import com.sun.jna.Native;

import jtux.UProcess;

/**
 * POSIX process ids and limits of this process, from the C library.
 */
public class PosixProcessCommands {

	private interface LibC extends Library {
		int getuid();

		int getgid();

		int getpid();
	}

	private static final LibC libc = Native.load("c", LibC.class);

	public static int getuid() {
		return libc.getuid();
	}

	public static int getgid() {
		return libc.getgid();
	}

	public static int getpid() {
		return libc.getpid();
	}

	/** @return the soft and hard limit of open files (RLIMIT_NOFILE) */
	public static UProcess.s_rlimit getOpenFilesLimit() {
		final int rlimitNofile = SystemProperties.isOs(Os.Linux) ? 7 : SystemProperties.isOs(Os.Solaris) ? 5 : 8;
		final UProcess.s_rlimit rlimit = new UProcess.s_rlimit();
		UProcess.getrlimit(rlimitNofile, rlimit);
		return rlimit;
	}
}
