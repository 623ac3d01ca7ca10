package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IRequestMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of the link: the service answers a TestRepeatMessage with one holding a list of tokens.
 */
public class TestRepeatMessage extends ValueMessage<List<String>> implements IRequestMessage {

    private static final long serialVersionUID = -4660417434561601195L;

    public TestRepeatMessage() {
    }

    public TestRepeatMessage(List<String> tokens) {
        super(new ArrayList<String>(tokens));
    }
}
