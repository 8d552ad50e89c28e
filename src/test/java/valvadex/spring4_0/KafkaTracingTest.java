/*
 * Checks Kafka tracing in the producer and listener adapters. A record built inside a traced
 * request and sent from another thread ends its own transaction. That transaction is linked to the
 * builder by the txid and step id kept on the record and by its caller header. Listeners start
 * transactions linked through the received headers, named by topic, group or first record, and
 * ending with any error. Header parsing and the per-mtid limits on linked batches are checked too.
 * Each test enables multi-trace and clears TxTrace.ENDED first, so ended() sees only its own
 * transactions.
 */
package valvadex.spring4_0;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.listener.adapter.BatchMessagingMessageListenerAdapter;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

class KafkaTracingTest {
	/**
	 * Gives the record listener a group id to put in its transaction name.
	 */
	static final MockConsumer<String, String> consumer = new MockConsumer<>("earliest");

	@BeforeEach
	void settings() {
		ConfMTrace.mtrace_enabled = true;
		ConfMTrace.mtid_mtrace_enabled = true;
		ConfMTrace.mtrace_traceparent_enabled = true;
		ConfMTrace.mtrace_rate = 100;
		TxTrace.ENDED.clear();
	}

	static TraceContext ended() throws InterruptedException {
		TraceContext ctx = TxTrace.ENDED.poll(5, TimeUnit.SECONDS);
		assertNotNull(ctx, "no transaction ended");
		return ctx;
	}

	/** A record built inside GET /order and sent from another thread; returns the scheduler transaction. */
	@SuppressWarnings("unchecked")
	static TraceContext sendFromAnotherThread(ProducerRecord<String, String> record) throws Exception {
		// No constructor runs, so no broker is needed; calling real methods lets the woven send
		// run.
		KafkaProducer<String, String> producer = mock(KafkaProducer.class, CALLS_REAL_METHODS);
		RecordMetadata metadata = new RecordMetadata(new TopicPartition(record.topic(), 0), 0, 0, 0, 0, 0);
		// The outer get waits for the task to finish; sent is the future that send returned.
		Future<RecordMetadata> sent = Executors.newSingleThreadExecutor().submit(() -> {
			OriginMethod.handIn(() -> CompletableFuture.completedFuture(metadata));
			return producer.send(record, null);
		}).get();
		// The woven send wraps the original future in MyFuture, which still yields the handed-in
		// metadata.
		assertInstanceOf(KafkaProducer.MyFuture.class, sent);
		assertSame(metadata, sent.get());
		return ended();
	}

	static ProducerRecord<String, String> recordOfATracedRequest() throws Exception {
		TraceContext request = TxTrace.startTx("GET /order");
		request.mtid = 0x42;
		// The record is built while GET /order is local, so it keeps that transaction's txid and
		// step id, which are checked later.
		ProducerRecord<String, String> record = new ProducerRecord<>("orders", "k", "v");
		// The sending threads then start with nothing local.
		TraceContextManager.detach();
		return record;
	}

	static ConsumerRecord<String, String> received(ProducerRecord<String, String> record) {
		// Passing the produced headers on lets the listener read the caller and traceparent
		// headers that the send wrote.
		return new ConsumerRecord<>(record.topic(), 0, 0, 0, TimestampType.CREATE_TIME, 0, 0, record.key(), record.value(),
				record.headers(), java.util.Optional.empty());
	}

	@Test
	void sendFromAnotherThreadIsATransactionLinkedToTheRecordsBuilder() throws Exception {
		ProducerRecord<String, String> record = recordOfATracedRequest();
		TraceContext scheduler = sendFromAnotherThread(record);

		assertEquals("[reactor-kafka-scheduler] orders", scheduler.name);
		// mtid 0x42 comes from the request that built the record.
		assertEquals(0x42, scheduler.mtid);
		assertEquals(record.txid, scheduler.mcaller_txid);
		assertEquals(record.stepId, scheduler.mcaller_stepId);
		HttpcContext step = (HttpcContext) scheduler.profile.get(0);
		assertEquals("orders", step.url);
		// The caller header names the scheduler transaction and its send step.
		assertEquals(scheduler.transferMTID_CALLERTX(step.stepId),
				new String(record.headers().lastHeader(ConfMTrace._trace_mtrace_caller_key).value()));
		assertTrue(TxTrace.ENDED.isEmpty(), "the transaction ends once");
	}

	@Test
	void recordListenerRunsInATransactionLinkedToTheProducer() throws Exception {
		ProducerRecord<String, String> record = recordOfATracedRequest();
		TraceContext scheduler = sendFromAnotherThread(record);
		HttpcContext sent = (HttpcContext) scheduler.profile.get(0);
		RecordMessagingMessageListenerAdapter<String, String> adapter = new RecordMessagingMessageListenerAdapter<>() {
		};

		// The listener's original body returns null.
		OriginMethod.handIn(() -> null);
		adapter.onMessage(received(record), null, consumer);
		TraceContext ctx = ended();
		// When a consumer is given, its group id is added in parentheses.
		assertEquals("[kafka-consumer] orders (" + consumer.groupMetadata().groupId() + ")", ctx.name);
		assertEquals(0x42, ctx.mtid);
		assertEquals(scheduler.txid, ctx.mcaller_txid);
		assertEquals(sent.stepId, ctx.mcaller_stepId);

		IllegalStateException failure = new IllegalStateException("listener failed");
		// This time the original body throws; onMessage rethrows the same exception and the
		// transaction ends with it.
		OriginMethod.handIn(() -> {
			throw failure;
		});
		assertSame(failure, assertThrows(IllegalStateException.class,
				() -> adapter.onMessage(new ConsumerRecord<>("orders", 0, 1, "k", "v"), null, null)));
		ctx = ended();
		// A null consumer leaves no group in the name.
		assertEquals("[kafka-consumer] orders", ctx.name);
		assertSame(failure, ctx.error);
		assertNotEquals(0, ctx.mtid, "a record with no headers gets a new mtid");
		assertEquals(0, ctx.mcaller_txid);
	}

	@Test
	void receivedHeadersFollowTheirRules() {
		System.setProperty("trace_kafka_header_enabled", "true");
		try {
			RecordHeaders headers = new RecordHeaders();
			// Trace id 0x2a becomes the mtid, and parent id 7 becomes the caller step id.
			headers.add("traceparent", "00-0000000000000000000000000000002a-0000000000000007-01".getBytes());
			headers.add("Authorization", "secret".getBytes());
			TraceContext ctx = new TraceContext("[kafka-consumer] orders");
			KafkaProfile.recvKafkaHeader(ctx, "orders", headers);
			assertEquals(0x2a, ctx.mtid);
			assertEquals(7, ctx.mcaller_stepId);
			String recorded = ((MessageStep) ctx.profile.get(0)).desc;
			// Authorization is recorded as #, while traceparent keeps its value; each header entry
			// ends with a newline.
			assertTrue(recorded.contains("Authorization=#\n") && recorded.contains("traceparent=00-"), recorded);

			// The traceparent's step id wins over the caller header's, and the caller txid is then unknown.
			headers.add(ConfMTrace._trace_mtrace_poid_key, "other-agent".getBytes());
			headers.add(ConfMTrace._trace_mtrace_caller_key, "66,5,9".getBytes());
			ctx = new TraceContext("[kafka-consumer] orders");
			KafkaProfile.recvKafkaHeader(ctx, "orders", headers);
			// The caller header's first field, 66, replaces the mtid taken from traceparent.
			assertEquals(66, ctx.mtid);
			assertEquals(7, ctx.mcaller_stepId);
			assertEquals(0, ctx.mcaller_txid);
		} finally {
			System.clearProperty("trace_kafka_header_enabled");
		}
	}

	@Test
	void batchListenerIsNamedByItsFirstRecord() throws Exception {
		ProducerRecord<String, String> record = recordOfATracedRequest();
		sendFromAnotherThread(record);
		BatchMessagingMessageListenerAdapter<String, String> adapter = new BatchMessagingMessageListenerAdapter<>();

		OriginMethod.handIn(() -> null);
		// The second record has a different topic; only the first record names the batch.
		adapter.onMessage(Arrays.asList(received(record), new ConsumerRecord<>("other", 0, 1, "k", "v")), null, null);
		TraceContext ctx = ended();
		assertEquals("[kafka-batch] orders", ctx.name);
		assertEquals(0x42, ctx.mtid);

		OriginMethod.handIn(() -> null);
		adapter.onMessage(Collections.emptyList(), null, consumer);
		// An empty batch has no first record, so it gets this name exactly as written.
		assertTrue(ended().name.startsWith("[kafka-batch] Unkown"));
	}

	@Test
	void batchesOfOneMtidPastTheLimitsLoseTheLinkThenAreNotTraced() throws Exception {
		// With the mtid limit at 2, batches one and two keep 0x42, batch three ends with mtid 0,
		// and batch four ends nothing, so poll gives null, stored as -1.
		WeaveConf.trace_kafka_mtid_count = 2;
		WeaveConf.trace_kafka_tx_count = 1;
		// Counts left by earlier tests would shift these limits.
		WeaveConf.mtidConnectCount.clear();
		ProducerRecord<String, String> record = recordOfATracedRequest();
		sendFromAnotherThread(record);
		List<ConsumerRecord<String, String>> batch = Collections.singletonList(received(record));
		BatchMessagingMessageListenerAdapter<String, String> adapter = new BatchMessagingMessageListenerAdapter<>();

		long[] mtids = new long[4];
		for (int i = 0; i < 4; i++) {
			OriginMethod.handIn(() -> null);
			adapter.onMessage(batch, null, null);
			TraceContext ctx = TxTrace.ENDED.poll();
			mtids[i] = ctx == null ? -1 : ctx.mtid;
		}
		assertArrayEquals(new long[] { 0x42, 0x42, 0, -1 }, mtids);
		// The counter stands at 3 after four batches.
		assertEquals(3, WeaveConf.mtidConnectCount.get(0x42));
		// The untraced batch leaves no transaction attached to this thread.
		assertNull(TraceContextManager.getLocalContext());
		// Restores the values the other tests run with.
		WeaveConf.trace_kafka_mtid_count = 20;
		WeaveConf.trace_kafka_tx_count = 20;
	}
}
