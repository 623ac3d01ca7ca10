package com.renrilin.backup.handler;

import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out backup handlers by id. The plain file handler is always known; a handler file
 * (properties: handler id = class name of an IBackupHandler) adds or replaces handlers.
 */
public class BackupHandlerFactory {

	private static final Logger log = Logger.getLogger(BackupHandlerFactory.class.getName());

	private static final Map<Short, Class<? extends IBackupHandler>> handlers = new HashMap<Short, Class<? extends IBackupHandler>>();

	static {
		handlers.put(PlainFileHandler.HANDLER_ID, PlainFileHandler.class);
	}

	/**
	 * Reads the handler file, if there is one.
	 *
	 * @param handlerFile path of the handler file; null, empty or missing keeps the built-in handlers
	 */
	public static synchronized void initialize(String handlerFile) {
		if (!LangUtils.hasValue(handlerFile) || !new File(handlerFile).isFile()) {
			log.info("Backup handlers: built-in only, handlerFile=" + handlerFile);
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(handlerFile)) {
			props.load(in);
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to read backup handler file " + handlerFile + ", " + e, e);
			return;
		}
		for (String key : props.stringPropertyNames()) {
			String className = props.getProperty(key).trim();
			try {
				short id = Short.parseShort(key.trim());
				Class<? extends IBackupHandler> c = Class.forName(className).asSubclass(IBackupHandler.class);
				handlers.put(id, c);
				log.info("Backup handler " + id + "=" + className);
			} catch (Exception e) {
				log.log(Level.WARNING, "Invalid backup handler " + key + "=" + className + ", " + e, e);
			}
		}
	}

	/**
	 * @return a new handler of that id
	 * @throws IllegalArgumentException for an unknown id
	 */
	public static IBackupHandler getHandlerInstanceById(short handlerId) {
		Class<? extends IBackupHandler> c;
		synchronized (BackupHandlerFactory.class) {
			c = handlers.get(handlerId);
		}
		if (c == null)
			throw new IllegalArgumentException("Unknown backup handler id " + handlerId);
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create backup handler " + c.getName() + ", " + e, e);
		}
	}
}
