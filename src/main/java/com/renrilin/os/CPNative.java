package com.renrilin.os;

import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Settings the operating system holds for the application.
 */
public class CPNative {

	/**
	 * @return the proxy auto-config (PAC) URLs the OS names: the AutoConfigURL of the Internet
	 *         settings on Windows; none elsewhere
	 */
	public String[] proxyAutoConfigUrls() {
		if (SystemProperties.isOs(Os.Windows)) {
			final String url = RegistryEditor.getLocalMachine().getValue("Software/Microsoft/Windows/CurrentVersion/Internet Settings", "AutoConfigURL");
			if (LangUtils.hasValue(url)) {
				return new String[] { url };
			}
		}
		return new String[0];
	}
}
