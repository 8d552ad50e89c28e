package valvadex.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.util.context.Context;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Carries a transaction through a reactive chain. The transaction rides in the subscriber context,
 * and the operator hook makes it the thread's local context while each signal is delivered.
 */
public class HookReactive {
	static final String CONTEXT_KEY = "valvadex.trace.context";
	static boolean hooked = false;

	/**
	 * Returns the Mono carrying ctx in its subscriber context. ctx ends when the Mono completes,
	 * fails (with that error) or is cancelled.
	 */
	public static <T> Mono<T> traceSubscriber(Mono<T> mono, TraceContext ctx) {
		return mono.doOnSuccess(v -> TxTrace.endTx(ctx, null))
				.doOnError(t -> TxTrace.endTx(ctx, t))
				.doOnCancel(() -> TxTrace.endTx(ctx, null))
				.contextWrite(Context.of(CONTEXT_KEY, ctx));
	}

	/**
	 * Installs the operator hook once.
	 */
	public static synchronized void hookOperator() {
		if (hooked)
			return;
		hooked = true;
		Hooks.onEachOperator(CONTEXT_KEY, Operators.lift((scannable, subscriber) -> {
			TraceContext ctx = subscriber.currentContext().getOrDefault(CONTEXT_KEY, null);
			return ctx == null ? subscriber : new TraceSubscriber<>(subscriber, ctx);
		}));
	}

	static class TraceSubscriber<T> implements CoreSubscriber<T> {
		final CoreSubscriber<? super T> actual;
		final TraceContext ctx;

		TraceSubscriber(CoreSubscriber<? super T> actual, TraceContext ctx) {
			this.actual = actual;
			this.ctx = ctx;
		}

		@Override
		public Context currentContext() {
			return actual.currentContext();
		}

		// Attaches ctx while one signal is delivered, then puts back what the thread had.
		private void deliver(Runnable signal) {
			TraceContext prev = TraceContextManager.getLocalContext();
			TraceContextManager.attach(ctx);
			try {
				signal.run();
			} finally {
				TraceContextManager.attach(prev);
			}
		}

		@Override
		public void onSubscribe(Subscription s) {
			deliver(() -> actual.onSubscribe(s));
		}

		@Override
		public void onNext(T t) {
			deliver(() -> actual.onNext(t));
		}

		@Override
		public void onError(Throwable t) {
			deliver(() -> actual.onError(t));
		}

		@Override
		public void onComplete() {
			deliver(() -> actual.onComplete());
		}
	}
}
