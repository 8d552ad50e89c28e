// Stand-in for kafka-clients' ProducerRecord as the agent that loads this plug-in weaves it: the
// agent adds txid, mtid and stepId, set when the record is built on a thread that has a
// transaction. Only the members that this plug-in, its example and its tests call are here.
package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ProducerRecord<K, V> {
	private final String topic;
	private final K key;
	private final V value;
	private final Headers headers = new RecordHeaders();

	public long txid;
	public long mtid;
	public long stepId;

	public ProducerRecord(String topic, K key, V value) {
		this.topic = topic;
		this.key = key;
		this.value = value;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			this.txid = ctx.txid;
			this.mtid = ctx.mtid;
			this.stepId = TraceContext.getNextCallerStepId();
		}
	}

	public String topic() {
		return topic;
	}

	public K key() {
		return key;
	}

	public V value() {
		return value;
	}

	public Headers headers() {
		return headers;
	}
}
