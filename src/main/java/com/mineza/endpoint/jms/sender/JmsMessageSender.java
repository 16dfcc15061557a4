/*
 * Contract for sending a JMS message as a Completable that signals the send's outcome.
 */
package com.mineza.endpoint.jms.sender;

import io.reactivex.rxjava3.core.Completable;

import jakarta.jms.Message;

public interface JmsMessageSender {
    Completable sendMessage(Message jmsMessage);
}
