/*
 * Runs a small shop through the plug-in's woven classes and prints what each side sees. A JDK HTTP
 * server plays the stock service. A Reactor Netty server passes each request to
 * ReactorHttpHandlerAdapter, whose body calls order() to check stock and send a Kafka record from
 * a single-thread executor. main then feeds that record to a record listener and a batch listener,
 * and last executes a jasync statement inside its own transaction. Before each woven call, its
 * body is handed in through OriginMethod.handIn. The sent field carries the record from order() to
 * the listeners, so the HTTP round trip must finish first.
 */
package valvadex.example;

import static org.mockito.Mockito.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.record.TimestampType;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.kafka.listener.adapter.BatchMessagingMessageListenerAdapter;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;

import com.github.jasync.r2dbc.mysql.Bindings;
import com.github.jasync.r2dbc.mysql.JasyncStatement;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.MySQLConnection;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.spring4_0.ValvadexRestTemplateInterceptor;

/**
 * Plays the agent that loads this plug-in: settings come from system properties, each woven method
 * gets its original body through OriginMethod, and made input drives every job. The stand-in agent
 * prints each ended transaction as a "[tx]" line.
 */
public class AgentExample {
	/**
	 * createRequest comes from InterceptingHttpAccessor, so once interceptors are registered each
	 * request passes through them; get keeps only the status code and closes the response.
	 */
	static class Accessor extends InterceptingHttpAccessor {
		int get(String uri) throws Exception {
			try (ClientHttpResponse response = createRequest(URI.create(uri), HttpMethod.GET).execute()) {
				return response.getStatusCode().value();
			}
		}
	}

	static Accessor accessor = new Accessor();
	/**
	 * There is only one thread, and order() waits on each submit, so sends run one at a time and
	 * off the HTTP thread.
	 */
	static ExecutorService kafkaScheduler = Executors.newSingleThreadExecutor(r -> new Thread(r, "reactor-kafka-scheduler"));
	@SuppressWarnings("unchecked")
	static KafkaProducer<String, String> producer = mock(KafkaProducer.class, CALLS_REAL_METHODS);
	/**
	 * order() writes this on a boundedElastic thread, and main reads it after the client's
	 * response has arrived.
	 */
	static ProducerRecord<String, String> sent;

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build stockUrl.
		com.sun.net.httpserver.HttpServer stock = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stock.createContext("/", exchange -> {
			// getFirst gives null for any header the interceptor did not add.
			System.out.println("[stock] " + exchange.getRequestURI() + " got caller=" + exchange.getRequestHeaders().getFirst(ConfMTrace._trace_mtrace_caller_key)
					+ " traceparent=" + exchange.getRequestHeaders().getFirst(ConfMTrace._trace_mtrace_traceparent_key));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		stock.start();
		// order() appends the request path, which Reactor Netty gives without its leading slash,
		// so GET /book asks for .../stock?item=book.
		String stockUrl = "http://127.0.0.1:" + stock.getAddress().getPort() + "/stock?item=";
		accessor.setRequestFactory(new SimpleClientHttpRequestFactory());
		// Both steps must be done before the first request, since order() uses accessor from a
		// server thread.
		ValvadexRestTemplateInterceptor.registerInterceptor(accessor);

		ReactorHttpHandlerAdapter adapter = new ReactorHttpHandlerAdapter();
		DisposableServer shop = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			// publishOn moves order() off the Netty event loop, where its blocking HTTP call and
			// future wait would stall the server.
			OriginMethod.handIn(() -> Mono.just(req.path()).publishOn(Schedulers.boundedElastic())
					.flatMap(item -> Mono.fromCallable(() -> order(item, stockUrl)))
					.flatMap(answer -> res.sendString(Mono.just(answer)).then()));
			return adapter.apply(req, res);
		}).bindNow();
		// send blocks until the shop answers, so order() has already set sent when main reads it
		// below.
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + shop.port() + "/book")).build(), HttpResponse.BodyHandlers.ofString());
		System.out.println("[client] GET /book -> " + answer.statusCode() + " " + answer.body());

		// The consumed record reuses the produced record's headers, so the listener can link to
		// the trace the send wrote into them.
		ConsumerRecord<String, String> received = new ConsumerRecord<>("orders", 0, 0, 0, TimestampType.CREATE_TIME, 0, 0,
				sent.key(), sent.value(), sent.headers(), Optional.empty());
		// Each listener's original onMessage gets a body that returns null, handed in just before
		// it runs.
		OriginMethod.handIn(() -> null);
		new RecordMessagingMessageListenerAdapter<String, String>() {
		}.onMessage(received, null, null);
		OriginMethod.handIn(() -> null);
		// KafkaTracingTest shows that a batch transaction takes its name and mtid from the first
		// record.
		new BatchMessagingMessageListenerAdapter<String, String>().onMessage(Arrays.asList(received,
				new ConsumerRecord<>("orders", 0, 1, "pen", "ordered"), new ConsumerRecord<>("orders", 0, 2, "ink", "ordered")), null, null);

		// startTx makes report the thread's local transaction, and the statement built next
		// captures it.
		TraceContext report = TxTrace.startTx("[example] monthly report");
		Bindings bindings = new Bindings();
		// Bound by index, these values give the step the parameter text "book,12".
		bindings.current().put(0, "book");
		bindings.current().put(1, 12);
		JasyncStatement statement = statement("select * from orders where item = ? and month = ?", bindings);
		OriginMethod.handIn(() -> Mono.empty());
		// The SQL step is recorded into report when this subscribes, so the call must come before
		// endTx.
		Mono.from(statement.execute()).subscribe();
		TxTrace.endTx(report, null);

		shop.disposeNow();
		stock.stop(0);
		kafkaScheduler.shutdown();
	}

	/** The application's handler: checks the stock, then sends an order record from the Kafka scheduler thread. */
	static String order(String item, String stockUrl) throws Exception {
		int status = accessor.get(stockUrl + item);
		ProducerRecord<String, String> record = new ProducerRecord<>("orders", item, "ordered");
		// get() waits for the send, so the record's trace headers are written before sent is set.
		kafkaScheduler.submit(() -> {
			RecordMetadata metadata = new RecordMetadata(new TopicPartition("orders", 0), 0, 0, 0, 0, 0);
			// The body is handed in on the thread that calls send; the future it returns completes
			// with metadata.
			OriginMethod.handIn(() -> CompletableFuture.completedFuture(metadata));
			return producer.send(record, null).get();
		}).get();
		sent = record;
		return "stock " + status + ", order sent";
	}

	/** The driver's constructor fills these fields; the agent leaves that body in place. */
	static JasyncStatement statement(String sql, Bindings bindings) throws Exception {
		// The database name shop is the value the SQL step's dbc is hashed from.
		Connection connection = new MySQLConnection(new Configuration("example", "localhost", 3306, null, "shop"));
		Supplier<Connection> shopDb = () -> connection;
		// The field initializer takes _ctx_ from this thread here, so the statement must be built
		// while report is local.
		JasyncStatement statement = new JasyncStatement(shopDb, sql);
		// The shown constructor sets no fields, so each one is set by reflection; the nested
		// choice maps sql to the text, bindings to the bindings and clientSupplier to shopDb.
		for (String name : new String[] { "sql", "clientSupplier", "bindings" }) {
			Field field = JasyncStatement.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(statement, name.equals("sql") ? sql : name.equals("bindings") ? bindings : shopDb);
		}
		return statement;
	}
}
