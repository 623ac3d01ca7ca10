package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.CPService;

/**
 * A typed command of the service that gives a result: the service's command handling sets the
 * service it runs in, then calls execute with the words that follow the command's name.
 */
public abstract class AServiceCommand {

    /**
     * The service the command runs in.
     */
    protected CPService app;

    public void setApp(CPService app) {
        this.app = app;
    }

    /**
     * Runs the command, putting its text or error code into the result.
     * 
     * @throws CommandUsageException when the args are not the command's options and arguments
     */
    public abstract void execute(CommandResult result, String... args) throws Exception;

    /**
     * @return true when one of the args is the option (ignoring case)
     */
    protected boolean isOption(String option, String[] args) {
        for (String arg : args) {
            if (option.equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the arg at the index; null when there is none and it is not required
     * @throws CommandUsageException when a required arg is missing
     */
    protected String getArgument(int index, boolean required, String[] args) throws CommandUsageException {
        if (index < args.length) {
            return args[index];
        }
        if (required) {
            throw new CommandUsageException();
        }
        return null;
    }
}
