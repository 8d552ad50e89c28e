/*
 * Traces each consumed record as its own transaction named from the configured consumer name, the
 * topic and, when enabled, the consumer group. When a context is started, link data from the
 * record headers is attached to it. OriginMethod.call() then runs, and endTx records any error it
 * throws. Unlike the batch listener, it keeps no per-mtid count and has no try block around setup.
 */
package org.springframework.kafka.listener.adapter;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.spring4_0.KafkaProfile;

@Weaving
public abstract class RecordMessagingMessageListenerAdapter<K, V> {

	public void onMessage(ConsumerRecord<K, V> record, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {

		String groupId = null;
		
		// Group lookup failures are ignored, and the name then carries no group.
		if (ConfTrace.trace_kafka_group_id_enabled) {
			if (consumer != null) {
				try {
					ConsumerGroupMetadata consumerGroupMetadata = consumer.groupMetadata();
					if (consumerGroupMetadata != null) {
						if (consumerGroupMetadata.groupId() != null) {
							groupId = consumerGroupMetadata.groupId();
						}
					}
				} catch (Throwable t) {
				}
			}
		}

		StringBuilder builder = new StringBuilder();
		// Example: consumer name kafka-consumer, topic orders and group g1 give "[kafka-consumer]
		// orders (g1)".
		builder.append("[").append(ConfTrace.trace_kafka_name_consumer).append("] ").append(record.topic());
		if (groupId != null) {
			builder.append(" (").append(groupId).append(")");
		}

		TraceContext ctx = TxTrace.startTx(builder.toString());
		if (ctx != null) {
			// Headers are read only when a context was started.
			KafkaProfile.recvKafkaHeader(ctx, record.topic(), record.headers());
		}
		Throwable error = null;
		try {
			OriginMethod.call();
		} catch (Throwable t) {
			// Rethrown unchanged after being kept for endTx.
			error = t;
			throw t;
		} finally {
			TxTrace.endTx(ctx, error);
		}
	}
}
