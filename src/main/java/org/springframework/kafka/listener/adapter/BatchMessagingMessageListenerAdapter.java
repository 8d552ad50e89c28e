/*
 * Traces one batch of consumed records as a single transaction named from the first record's topic
 * and, when enabled, the consumer group. The first record's headers supply the link to the sending
 * trace, and the shared counter WeaveConf.mtidConnectCount rations that link: for each mtid, the
 * first trace_kafka_mtid_count batches keep it, the next trace_kafka_tx_count are traced without
 * it, and later ones are not traced. Setup failures are logged under two limits, then
 * OriginMethod.call() runs and endTx receives any error it throws.
 */
package org.springframework.kafka.listener.adapter;

import java.util.Iterator;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring4_0.KafkaProfile;
import valvadex.spring4_0.WeaveConf;

@Weaving
public class BatchMessagingMessageListenerAdapter<K, V> {
	/**
	 * Shared cap of 30 setup-failure logs, checked together with Logger.checkOk.
	 */
	static int errLogCount = 30;
	
	public void onMessage(List<ConsumerRecord<K, V>> records, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		TraceContext ctx = null;
		Throwable error = null;
		try {
			String groupId = null;
			// A null list leaves ctx null, so no transaction is started.
			if (records != null) {
				int mtidCountMax = WeaveConf.trace_kafka_mtid_count;
				int traceCountMax = WeaveConf.trace_kafka_tx_count;
				// Example: limits of 5 and 10 give 15; counts 0 to 4 keep the link, 5 to 14 lose
				// it, and 15 or more are not traced.
				final int connectionCount = mtidCountMax + traceCountMax;

				// Kept, along with null headers, when the list is empty or its first record is
				// null.
				String topic = "Unkown";
				Headers headers = null;

				// only the first record names the transaction
				Iterator<ConsumerRecord<K, V>> iterator = records.iterator();
				if (iterator.hasNext()) {
					ConsumerRecord<K, V> record = iterator.next();
					if (record != null) {
						topic = record.topic();
						headers = record.headers();
					}
				}

				// Lookup failures are ignored, and the name then carries no group.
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
				builder.append("[kafka-batch] ").append(topic);
				if (groupId != null) {
					builder.append(" (").append(groupId).append(")");
				}
				ctx = TxTrace.startTx(builder.toString());
				if (ctx != null) {
					KafkaProfile.recvKafkaHeader(ctx, topic, headers);
					if (ctx.mtid != 0) {
						if (WeaveConf.mtidConnectCount != null) {
							// A full counter is wiped, so every mtid starts again from 0 and
							// regains its link.
							if (WeaveConf.mtidConnectCount.isFull()) {
								WeaveConf.mtidConnectCount.clear();
							}
							int cnt = WeaveConf.mtidConnectCount.get(ctx.mtid);
							// Below trace_kafka_mtid_count, the batch keeps its mtid link and that
							// mtid's count rises by one. Up to both limits it is still counted, but
							// traced without the link.
							if (cnt < mtidCountMax) {
								WeaveConf.mtidConnectCount.add(ctx.mtid, 1);
							} else if (cnt < connectionCount) {
								WeaveConf.mtidConnectCount.add(ctx.mtid, 1);
								ctx.mtid = 0;
							} else {
								// Over both limits the context is detached and ctx set to null, so
								// the batch still runs and endTx is passed null.
								TraceContextManager.detach();
								ctx = null;
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			if (Logger.checkOk("kafa-batch", 10)) {
				if (errLogCount > 0) {
					Logger.println("kafa-batch", t);
					errLogCount--;
				}
			}
		}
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
