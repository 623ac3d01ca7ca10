package com.renrilin.messaging.ui;

import com.renrilin.messaging.message.Message;

/**
 * Takes the messages that the UI clients send to a UIServer. Besides this catch-all, a receiver
 * offers a public receiveMessage overload per message class it handles; UIServer calls the one
 * whose parameter fits the message best.
 */
public interface IServerReceiver {

    void receiveMessage(Message message);
}
