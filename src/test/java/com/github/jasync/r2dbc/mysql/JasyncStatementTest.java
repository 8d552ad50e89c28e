/*
 * Checks three things about a woven JasyncStatement's execute. It records its SQL step into the
 * transaction that was local when the statement was built, and it does so only once a subscriber
 * arrives, even on another thread. With no such transaction, it returns the driver's publisher
 * itself.
 */
package com.github.jasync.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Publisher;

import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.MySQLConnection;

import io.r2dbc.spi.Result;
import reactor.core.publisher.Mono;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

class JasyncStatementTest {
	static final Connection shopConnection = new MySQLConnection(new Configuration("test", "localhost", 3306, null, "shop"));
	static final Supplier<Connection> shop = () -> shopConnection;

	/** Builds the statement as the driver's constructor does. */
	static JasyncStatement statement(String sql, Bindings bindings) throws Exception {
		// _ctx_ is captured from this thread at construction; the shown constructor sets no
		// fields, so they are filled by reflection.
		JasyncStatement statement = new JasyncStatement(shop, sql);
		for (Object[] field : new Object[][] { { "sql", sql }, { "clientSupplier", shop }, { "bindings", bindings } }) {
			java.lang.reflect.Field f = JasyncStatement.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(statement, field[1]);
		}
		return statement;
	}

	static Publisher<? extends Result> execute(JasyncStatement statement, Publisher<Result> driverOwn) {
		// Hands in the driver's own publisher as the body that execute wraps.
		OriginMethod.handIn(() -> driverOwn);
		return statement.execute();
	}

	// The step is recorded once subscribe returns, after the subscriber may already have completed.
	static void subscribeOnAnotherThread(Publisher<? extends Result> publisher) throws InterruptedException {
		// join makes sure the step is recorded before the asserts read the profile.
		Thread thread = new Thread(() -> Mono.from(publisher).subscribe());
		thread.start();
		thread.join();
	}

	@Test
	void executeRecordsAnSqlStepOnTheBuildersTransactionWhenSubscribed() throws Exception {
		TraceContext ctx = TxTrace.startTx("GET /orders");
		Bindings bindings = new Bindings();
		// The values are put out of order; index order gives the parameter text "7,open".
		bindings.current().put(1, "open");
		bindings.current().put(0, 7);
		JasyncStatement bound = statement("select * from orders where id = ? and state = ?", bindings);
		JasyncStatement unbound = statement("select 1", new Bindings());
		// After the detach, no later thread has a local transaction, so steps can only reach ctx
		// through the captured _ctx_.
		TraceContextManager.detach();

		Publisher<? extends Result> first = execute(bound, Mono.empty());
		assertTrue(ctx.profile.isEmpty(), "nothing is recorded before a subscriber arrives");
		subscribeOnAnotherThread(first);
		subscribeOnAnotherThread(execute(unbound, Mono.empty()));

		SqlStepX step = (SqlStepX) ctx.profile.get(0);
		assertEquals("select * from orders where id = ? and state = ?", step.sql);
		assertEquals("7,open", step.param);
		assertEquals(HashUtil.hash("shop"), step.dbc);
		assertEquals(2, ctx.profile.size());
		// With no bindings, the parameters join to an empty string.
		assertEquals("", ((SqlStepX) ctx.profile.get(1)).param);
		// rs_async_sql keeps the step that was recorded last.
		assertSame(ctx.rs_async_sql, ctx.profile.get(1));

		Publisher<Result> driverOwn = Mono.empty();
		// This statement is built after the detach, so it has no _ctx_ and execute returns
		// driverOwn itself.
		assertSame(driverOwn, execute(statement("select 2", new Bindings()), driverOwn));
	}
}
