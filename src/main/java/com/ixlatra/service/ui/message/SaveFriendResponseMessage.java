package com.ixlatra.service.ui.message;

/**
 * The answer to a SaveFriendMessage or a RemoveFriendMessage.
 */
public class SaveFriendResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = 4364803310772052385L;
}
