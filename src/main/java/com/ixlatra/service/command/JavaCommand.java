/*
 * Shows, and optionally changes, one JVM startup option in the service's options file through an
 * updater chosen for the current OS. It returns the resulting option string, keeps the heap
 * maximum in the service config in step with -Xmx, and can restart the service afterwards.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class JavaCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(JavaCommand.class.getName());

    public interface Option {
        String OPTION = "option";
        String RESTART = "restart";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (!isOption(Option.OPTION, args)) {
            throw new CommandUsageException();
        }
        // Name and value are read from argument positions 1 and 2. With no name, the file is only
        // read and its options returned.
        final String name = getArgument(1, false, args);
        final String value = getArgument(2, false, args);
        log.info("Running java command", name, value);
        // Values containing spaces and the classpath options are rejected before the file is
        // touched.
        if (LangUtils.hasValue(value) && value.contains(" ")) {
            log.warn("Unable to set option, value with spaces isn't supported.");
            throw new CommandUsageException();
        }
        if (LangUtils.hasValue(name) && (name.equalsIgnoreCase("-cp") || name.equalsIgnoreCase("-classpath"))) {
            log.warn("The cp and classpath options are not supported.");
            throw new CommandUsageException();
        }

        try {
            final JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory
                    .getJavaOptionUpdater(SystemProperties.getOs());
            updater.loadFile();
            if (LangUtils.hasValue(name)) {
                updater.setOption(name, value);
                updater.writeFile();
                // sync config with change in java memory
                if (LangUtils.equalsIgnoreCase(name, "-Xmx") && LangUtils.hasValue(value)) {
                    app.getConfig().javaMemoryHeapMax.setValue(value.trim().toLowerCase());
                    app.saveConfig();
                }
            }
            final String options = updater.getOptions();
            result.setResult(options);
        } catch (final Throwable e) {
            log.warn("Unable to run JavaCommand", e);
            result.setError(CPErrors.Global.SYSTEM);
        }
        // Restart is checked independently of whether the option update succeeded.
        final boolean restart = isOption(Option.RESTART, args);
        if (restart) {
            app.restart();
        }
    }
}
