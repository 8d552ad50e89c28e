/*
 * Traces each Kafka send as an outgoing call keyed by topic and, when the record carries a caller
 * txid, also as a separate transaction linked to that caller. send first starts the optional
 * transaction, then an outgoing-call span whose step id comes from writing the record headers. It
 * takes the future from OriginMethod.call(), wraps it in MyFuture only when a transaction was
 * started, and ends the span and transaction in its finally block. MyFuture ends the same context
 * again when get or cancel finishes.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring4_0.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {
	
	/**
	 * Delegates every Future call; cancel and both get methods also end sCtx and then null it, so
	 * later calls pass null instead of the same context.
	 */
	public static class MyFuture implements java.util.concurrent.Future<RecordMetadata> {
		Future<RecordMetadata> out;
		TraceContext sCtx;
		
		public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
			this.out = out;
			this.sCtx = sCtx;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			try {
				return this.out.cancel(mayInterruptIfRunning);
			} finally {
				// In finally, so the transaction ends even if cancel throws.
				TxTrace.endTx(this.sCtx, null);
				
				sCtx = null;
			}
		}

		@Override
		public boolean isCancelled() {
			return this.out.isCancelled();
		}

		@Override
		public boolean isDone() {
			return this.out.isDone();
		}

		@Override
		public RecordMetadata get() throws InterruptedException, ExecutionException {
			try {
				return this.out.get();
			} finally {
				// Runs whether get returns, throws ExecutionException or is interrupted.
				TxTrace.endTx(this.sCtx, null);
				sCtx = null;
			}
		}

		@Override
		public RecordMetadata get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			try {
				return this.out.get(timeout, unit);
			} finally {
				// Also runs on TimeoutException, so a timed-out get still ends the transaction.
				TxTrace.endTx(this.sCtx, null);
				sCtx = null;
			}
		}
	}
	
	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		TraceContext sCtx = null;
		// A txid of 0 means no caller link; sCtx then stays null and the plain future is returned.
		if (record.txid != 0) {
			sCtx= TxTrace.startTx("[reactor-kafka-scheduler] "+record.topic());

			if (sCtx != null) {
				// Copies the caller's link fields so the new transaction is tied back to the
				// sending trace.
				sCtx.mtid = record.mtid;
				sCtx.mcaller_txid = record.txid;
				sCtx.mcaller_stepId = record.stepId;
			}
		}
		// HTTPC Spec.
		// 1. header
		Headers header = record.headers();

		String topic = record.topic();

		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = ConfTrace.trace_kafka_name_producer;
		// Host and port are left empty because the call is identified only by its topic.
		spec.host = "";
		spec.port = 0;
		spec.url = topic;
		// The headers are passed to sendKafkaHeader, and its return value becomes the span's step
		// id.
		spec.stepId = KafkaProfile.sendKafkaHeader(header);
		HttpcContext ctx = TxHttpC.startHttpCall(spec);

		Future<RecordMetadata> out = null;
		try {
			out = OriginMethod.call();

			if (sCtx != null) {
				return new MyFuture(out, sCtx);
			}
			return out;
		} finally {
			// The call span ends, with status 0, as soon as send returns rather than when the
			// record is acknowledged.
			TxHttpC.endHttpCall(ctx, 0, null, null);
			TxTrace.endTx(sCtx, null);
		}
	}
}
