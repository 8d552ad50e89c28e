// Stand-in for the agent that loads this plug-in. In the agent, call() is the woven method's own
// body. Here the host side hands that body in for the current thread before it calls the woven
// method, and call() runs it once, rethrowing what it throws unchanged.
package valvadex.agent.api.weaving;

import java.util.concurrent.Callable;

public class OriginMethod {
	private static final ThreadLocal<Callable<?>> body = new ThreadLocal<Callable<?>>();

	public static void handIn(Callable<?> originalBody) {
		body.set(originalBody);
	}

	@SuppressWarnings("unchecked")
	public static <T> T call() {
		Callable<?> b = body.get();
		body.remove();
		if (b == null)
			throw new IllegalStateException("no original body was handed in on this thread");
		try {
			return (T) b.call();
		} catch (Throwable t) {
			throw OriginMethod.<RuntimeException> rethrow(t);
		}
	}

	public static <T> T callRestClientException() {
		return call();
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable t) throws E {
		throw (E) t;
	}
}
