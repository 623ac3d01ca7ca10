package com.renrilin.lang;

import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The JVM options the launcher starts the program with, kept in a file, one option a line.
 */
public class JavaOptionUpdater {

	private final File file;
	private final List<String> options = new ArrayList<String>();

	public JavaOptionUpdater(File file) {
		this.file = file;
	}

	/** Reads the options; a missing file holds none. */
	public void loadFile() throws IOException {
		options.clear();
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (LangUtils.hasValue(line.trim())) {
					options.add(line.trim());
				}
			}
		}
	}

	/**
	 * Sets the option to name followed by value (e.g. -Xmx and 512m give -Xmx512m), in place of any
	 * option that starts with the name; an empty value removes it.
	 */
	public void setOption(String name, String value) {
		final int at = indexOf(name);
		final String option = LangUtils.hasValue(value) ? name + value.trim() : null;
		if (at >= 0 && option != null) {
			options.set(at, option);
		} else if (at >= 0) {
			options.remove(at);
		} else if (option != null) {
			options.add(option);
		}
	}

	private int indexOf(String name) {
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).startsWith(name)) {
				return i;
			}
		}
		return -1;
	}

	public void writeFile() throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), options, StandardCharsets.UTF_8);
	}

	/** @return the options, separated by spaces */
	public String getOptions() {
		return String.join(" ", options);
	}
}
