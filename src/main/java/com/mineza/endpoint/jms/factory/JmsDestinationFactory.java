/*
 * Wraps the creation of queue and topic references on a session in lazy Singles that log failures
 * with the destination name.
 */
package com.mineza.endpoint.jms.factory;

import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import lombok.CustomLog;

@CustomLog
public class JmsDestinationFactory {

    public static Single<Queue> createQueueOnSession(String queueName, Session session) {
        // createQueue and createTopic name an existing destination for the session; they do not
        // create it on the broker.
        return Single
            .fromCallable(() -> session.createQueue(queueName))
            .doOnError(e -> log.error("Failed to create queue: {}", queueName, e));
    }

    public static Single<Topic> createTopicOnSession(String topicName, Session session) {
        return Single
            .fromCallable(() -> session.createTopic(topicName))
            .doOnError(e -> log.error("Failed to create topic: {}", topicName, e));
    }
}
